/*
 * Holds the app's ad unit ids, each built from a string resource, and maps an AdPlace to the
 * matching id. The static block runs once when the class loads, adding test device ids to the
 * inherited TEST_DEVICE_IDS collection before building the ids. Only ID_NATIVE and ID_BANNER are
 * public; other code reaches the rest through getAdUnitId. The class also narrows the parent's
 * support check and request builder to this app's settings.
 */
package app.ads;

import android.content.Context;

import app.R;
import app.kit.AppSettings;

import com.google.android.gms.ads.AdRequest;

import app.ads2.AdUnitId;

import dl.ad_settings.AdPlace;

public final class AdMob
    extends dla.admob.AdMob
{
    private static final AdUnitId ID_NATIVE_CHAPTER;
    private static final AdUnitId ID_NATIVE_TESTAMENTS;
    private static final AdUnitId ID_SPLASH_INTERSTITIAL;
    private static final AdUnitId ID_INTERSTITIAL;
    private static final AdUnitId ID_IMAGE_INTERSTITIAL;
    private static final AdUnitId ID_CHAPTER_INTERSTITIAL;
    private static final AdUnitId ID_CHAPTER_INTERSTITIAL_2;
    private static final AdUnitId ID_NATIVE_CHRISTIAN_IMAGES;
    private static final AdUnitId ID_NATIVE_HORIZONTAL_SLIDING;
    private static final AdUnitId ID_NATIVE_VERSICULOS_DIARIOS;
    private static final AdUnitId ID_NATIVE_QUIZ;
    private static final AdUnitId ID_INTERSTITIAL_FOR_CLICK_OF_DAILY_VERSES;
    private static final AdUnitId ID_QUIZ_INTERSTITIAL;
    /**
     * Public so list adapters can use it as their native unit without an AdPlace; DefaultAdOptions
     * returns it.
     */
    public static final AdUnitId ID_NATIVE;
    private static final AdUnitId ID_BANNER_TEXT;
    public static final AdUnitId ID_BANNER;
    private static final AdUnitId ID_NATIVE_EXIT_POPUP;
    private static final AdUnitId ID_AUDIO_PLAYED_INTERSTITIAL;
    private static final AdUnitId ID_AUDIO_PLAY_INTERSTITIAL;
    private static final AdUnitId ID_VERSE_TAP_INTERSTITIAL;

    static {
        // The device ids arrive in two batches through identical loops, four ids in total.
        String[] firstIds = {"F26A7D3B90125D909B1CD35564D30010",
            "C0E833EF2300BD4AA9966F6B631787A7"};
        int i = 0;
        while (i < firstIds.length) {
            TEST_DEVICE_IDS.add(firstIds[i]);
            ++i;
        }
        String[] secondIds = {"CB9A67A9BEBFB24FC4F68B5906B14EB3",
            "ED4216265BAAE7E1D4EECE206FA59DED"};
        i = 0;
        while (i < secondIds.length) {
            TEST_DEVICE_IDS.add(secondIds[i]);
            ++i;
        }
        // Every id pairs a null first argument with a string resource, so changing a unit means
        // editing that resource, not this class.
        ID_BANNER = new AdUnitId(null, R.string.admob__id__banner);
        ID_BANNER_TEXT = new AdUnitId(null, R.string.admob__id__banner_text);
        ID_NATIVE = new AdUnitId(null, R.string.admob__id__native);
        ID_NATIVE_CHAPTER = new AdUnitId(null, R.string.admob__id__native_chapter);
        ID_NATIVE_TESTAMENTS = new AdUnitId(null, R.string.admob__id__native_testaments);
        ID_NATIVE_CHRISTIAN_IMAGES = new AdUnitId(null, R.string.admob__id__native_christian_images);
        ID_NATIVE_HORIZONTAL_SLIDING = new AdUnitId(null, R.string.admob__id__native_horizontal_sliding
        );
        ID_NATIVE_VERSICULOS_DIARIOS = new AdUnitId(null, R.string.admob__id__native_versiculos_diarios
        );
        ID_NATIVE_QUIZ = new AdUnitId(null, R.string.admob__id__native_quiz);
        ID_NATIVE_EXIT_POPUP = new AdUnitId(null, R.string.admob__id__native_exit_popup);
        ID_SPLASH_INTERSTITIAL = new AdUnitId(null, R.string.admob__id__splash_interstitial);
        ID_INTERSTITIAL = new AdUnitId(null, R.string.admob__id__interstitial);
        ID_IMAGE_INTERSTITIAL = new AdUnitId(null, R.string.admob__id__image_interstitial);
        ID_AUDIO_PLAYED_INTERSTITIAL = new AdUnitId(null, R.string.admob__id__audio_played_interstitial
        );
        ID_AUDIO_PLAY_INTERSTITIAL = new AdUnitId(null, R.string.admob__id__audio_play_interstitial
        );
        ID_VERSE_TAP_INTERSTITIAL = new AdUnitId(null, R.string.admob__id__verse_tap_interstitial);
        ID_CHAPTER_INTERSTITIAL = new AdUnitId(null, R.string.admob__id__chapter_interstitial);
        ID_CHAPTER_INTERSTITIAL_2 = new AdUnitId(null, R.string.admob__id__chapter_interstitial_2
        );
        ID_INTERSTITIAL_FOR_CLICK_OF_DAILY_VERSES
            = new AdUnitId(null, R.string.admob__id__interstitial_for_click_of_daily_verses);
        ID_QUIZ_INTERSTITIAL = new AdUnitId(null, R.string.admob__id__quiz_interstitial);
    }

    /**
     * Returns defValue when adPlace is null or has no case here; each case returns one fixed id,
     * so a place always maps to the same unit. Example: EXIT_POPUP yields the native exit-popup
     * unit, not an interstitial.
     */
    public static AdUnitId getAdUnitId(AdPlace adPlace, AdUnitId defValue)
    {
        // The null guard is needed because switching on a null enum throws NullPointerException.
        if (adPlace != null) switch (adPlace) {
            case INTERSTITIAL:
                return ID_INTERSTITIAL;
            case SPLASH_INTERSTITIAL:
                return ID_SPLASH_INTERSTITIAL;
            case IMAGE_INTERSTITIAL:
                return ID_IMAGE_INTERSTITIAL;
            case AUDIO_PLAYED_INTERSTITIAL:
                return ID_AUDIO_PLAYED_INTERSTITIAL;
            case AUDIO_PLAY_INTERSTITIAL:
                return ID_AUDIO_PLAY_INTERSTITIAL;
            case VERSE_TAP_INTERSTITIAL:
                return ID_VERSE_TAP_INTERSTITIAL;
            case CHAPTER_INTERSTITIAL:
                return ID_CHAPTER_INTERSTITIAL;
            case CHAPTER_INTERSTITIAL_2:
                return ID_CHAPTER_INTERSTITIAL_2;
            case INTERSTITIAL_FOR_CLICK_OF_DAILY_VERSES:
                return ID_INTERSTITIAL_FOR_CLICK_OF_DAILY_VERSES;
            case QUIZ_INTERSTITIAL:
                return ID_QUIZ_INTERSTITIAL;
            case NATIVE_TESTAMENTS:
                return ID_NATIVE_TESTAMENTS;
            case NATIVE_CHRISTIAN_IMAGES:
                return ID_NATIVE_CHRISTIAN_IMAGES;
            case NATIVE_HORIZONTAL_SLIDING:
                return ID_NATIVE_HORIZONTAL_SLIDING;
            case NATIVE_VERSICULOS_DIARIOS:
                return ID_NATIVE_VERSICULOS_DIARIOS;
            case NATIVE_QUIZ:
                return ID_NATIVE_QUIZ;
            case NATIVE_CHAPTER:
                return ID_NATIVE_CHAPTER;
            case BANNER:
                return ID_BANNER;
            case BANNER_TEXT:
                return ID_BANNER_TEXT;
            case EXIT_POPUP:
                return ID_NATIVE_EXIT_POPUP;
        }
        // Any place without a case falls through to the caller's default.
        return defValue;
    }

    /**
     * Both the app-level check in Ads, which returns true, and the parent class check must pass.
     */
    public static final boolean isSupported(Context context)
    {
        return Ads.isSupported(context) && dla.admob.AdMob.isSupported();
    }

    /**
     * Fills in the stored consent status so callers need only a Context; the two-argument overload
     * is inherited.
     */
    public static AdRequest newAdRequest(Context context)
    { return newAdRequest(context, AppSettings.Ads.getAdMobConsentStatus(context)); }

    private AdMob() {}
}
