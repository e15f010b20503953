package dla.admob;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import app.ads2.AdUnitId;

/**
 * AdMob glue of the ad wrappers: requests that follow the user's consent, ad unit ids, the publisher
 * id and the filling of native ad views. Test devices and plain requests come from app.ads2.AdMob.
 */
public class AdMob extends app.ads2.AdMob {

    public static boolean DEBUG = false;

    protected AdMob() {
    }

    /**
     * Without consent to personalized ads (NON_PERSONALIZED or UNKNOWN), AdMob is asked for
     * non-personalized ones ("npa" = "1").
     */
    public static AdRequest newAdRequest(Context context, ConsentStatus consentStatus) {
        if (consentStatus == ConsentStatus.PERSONALIZED)
            return newAdRequest();
        return newAdRequest(builder -> {
            final Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        });
    }

    /**
     * The publisher id ("pub-..." part) of the AdMob app id in the manifest's meta-data
     * com.google.android.gms.ads.APPLICATION_ID; null if there is no valid one.
     */
    public static String getPublisherId(Context context) {
        String appId = null;
        try {
            final Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) appId = metaData.getString("com.google.android.gms.ads.APPLICATION_ID");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dla-admob::24ac2662::0.11.3", e.getMessage(), e);
        }
        if (appId == null || !appId.matches(REGEX_APP_IDS)) return null;
        return appId.substring("ca-app-".length(), appId.indexOf('~'));
    }

    public static String getBannerAdUnitId(Context context, AdUnitId adUnitId) {
        return AdUnitId.getId(context, adUnitId);
    }

    public static String getInterstitialAdUnitId(Context context, AdUnitId adUnitId) {
        return AdUnitId.getId(context, adUnitId);
    }

    public static String getNativeAdAdvancedAdUnitId(Context context, AdUnitId adUnitId) {
        return AdUnitId.getId(context, adUnitId);
    }

    public static String getRewardedVideoAdUnitId(Context context, AdUnitId adUnitId) {
        return AdUnitId.getId(context, adUnitId);
    }

    public static void printMediationAdapterName(com.google.android.gms.ads.AdView adView) {
        Log.d("dla-admob::24ac2662::0.11.3", "AdView mediation adapter: " + adView.getMediationAdapterClassName());
    }

    public static void printMediationAdapterName(com.google.android.gms.ads.InterstitialAd ad) {
        Log.d("dla-admob::24ac2662::0.11.3", "InterstitialAd mediation adapter: " + ad.getMediationAdapterClassName());
    }

    /**
     * A null placement keeps the SDK's default AdChoices corner.
     */
    public static NativeAdOptions buildNativeAdAdvancedOptions(Integer adChoicesPlacement) {
        final NativeAdOptions.Builder builder = new NativeAdOptions.Builder();
        if (adChoicesPlacement != null) builder.setAdChoicesPlacement(adChoicesPlacement);
        return builder.build();
    }

    /**
     * Puts the ad's headline, body and call to action into the view's text views of those ids
     * (each optional in a layout), registers them as the ad's asset views, then hands the ad to
     * the view.
     */
    public static void populateUnifiedNativeAdView(UnifiedNativeAdView view, DikUna nativeAd) {
        final UnifiedNativeAd ad = nativeAd.ad;
        view.setHeadlineView(setText(view, R.id.dl_ad_mob__025f9c20__headline, ad.getHeadline()));
        view.setBodyView(setText(view, R.id.dl_ad_mob__025f9c20__body, ad.getBody()));
        view.setCallToActionView(setText(view, R.id.dl_ad_mob__025f9c20__call_to_action, ad.getCallToAction()));
        view.setNativeAd(ad);
    }

    /**
     * Empties the asset text views, so the layout shows its blank placeholder until an ad fills it.
     */
    public static void showPlaceholders(UnifiedNativeAdView view) {
        setText(view, R.id.dl_ad_mob__025f9c20__headline, null);
        setText(view, R.id.dl_ad_mob__025f9c20__body, null);
        setText(view, R.id.dl_ad_mob__025f9c20__call_to_action, null);
    }

    private static View setText(View root, int id, CharSequence text) {
        final View view = root.findViewById(id);
        if (view instanceof TextView) ((TextView) view).setText(text);
        return view;
    }
}
