/*
 * Loads a Google unified native ad and renders it into an inflated UnifiedNativeAdView, which the
 * host shows through getView(). The constructor inflates the layout and builds an AdLoader. Its
 * native-ad callback wraps the ad in a DikUna, hooks video end, populates the view and reports
 * onLoaded. Its AdListener handles failures by releasing the ad, clearing the wrapper and showing
 * placeholders, and it forwards clicks. The nativeAdWrapper field is the shared state: non-null
 * means an ad has been stored, and isLoaded, fillAdContent and destroy all read it.
 */
package dla.admob;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import app.ads2.Layout;

import dla.ads.AdViewEventListener;

public final class NativeAdView implements dla.ads.AdView {

    /**
     * Ready-made layouts for the constructor; any layout passed in must inflate to a
     * UnifiedNativeAdView, or the cast in the constructor throws.
     */
    public static final Layout BIG_LAYOUT =
            new Layout(R.layout.dl_ad_mob__025f9c20__ad_mob__native_ad__unified, null);
    public static final Layout SMALL_LAYOUT_FOR_LISTS =
            new Layout(R.layout.dl_ad_mob__025f9c20__ad_mob__native_ad__unified__for__lists, null);

    private final Context context;
    private final ConsentStatus consentStatus;
    private final UnifiedNativeAdView unifiedNativeAdView;
    private final AdLoader adLoader;
    /**
     * Holds the most recent ad; it is replaced on each successful load and set to null on failure.
     */
    private DikUna nativeAdWrapper;
    private AdViewEventListener eventListener;

    public NativeAdView(final Context context,
                        final ConsentStatus consentStatus,
                        final Layout layout,
                        final Integer adChoicesPlacement) {
        this.context = context;
        this.consentStatus = consentStatus;
        // The view is inflated with no parent, so the host is responsible for attaching it.
        unifiedNativeAdView =
                (UnifiedNativeAdView) LayoutInflater.from(context).inflate(layout.resId, null);

        final AdLoader.Builder builder = new AdLoader.Builder(
                this.context, AdMob.getNativeAdAdvancedAdUnitId(this.context, layout.adUnitId));
        builder.forUnifiedNativeAd(ad -> {
            // Stored before populating, so isLoaded() and fillAdContent() already see this ad when
            // the listener's onLoaded runs below. The ad it replaces is destroyed first.
            destroy();
            nativeAdWrapper = new DikUna(ad);
            // The video callback is registered per ad, so onVideoEnded refers to the ad currently
            // shown.
            ad.getVideoController().setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                    final AdViewEventListener listener = eventListener;
                    if (listener != null) listener.onVideoEnded();
                }
            });
            AdMob.populateUnifiedNativeAdView(unifiedNativeAdView, nativeAdWrapper);
            final AdViewEventListener listener = eventListener;
            if (listener != null) listener.onLoaded();
        });

        // adChoicesPlacement is a boxed Integer, so null can be passed through to the options
        // builder.
        builder.withNativeAdOptions(AdMob.buildNativeAdAdvancedOptions(adChoicesPlacement));

        adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("dla-admob::24ac2662::0.11.3", NativeAdView.this.getClass() +
                        "::AdListener::onAdFailedToLoad() -> " + errorCode);
                // Releases the current ad, then nulls the wrapper so that isLoaded() turns false
                // and fillAdContent() does nothing. Placeholders then replace the stale content.
                NativeAdView.this.destroy();
                nativeAdWrapper = null;
                showPlaceholders();
                final AdViewEventListener listener = eventListener;
                if (listener != null) listener.onFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                Log.d("dla-admob::24ac2662::0.11.3", NativeAdView.this.getClass() + "::AdListener::onAdLoaded()");
                // Repopulates the view from the stored wrapper; the guard inside makes this a
                // no-op when no ad is held.
                fillAdContent();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                final AdViewEventListener listener = eventListener;
                if (listener != null) listener.onClicked();
            }
        }).build();
    }

    @Override
    public String name() {
        return "AdMob NativeAdView";
    }

    @Override
    public void setEventListener(final AdViewEventListener eventListener) {
        // Same listener returns early; null clears forwarding.
        if (this.eventListener == eventListener) return;
        this.eventListener = eventListener;
    }

    @Override
    public View getView() {
        return unifiedNativeAdView;
    }

    @Override
    public int getWidth() {
        return WRAP_CONTENT;
    }

    @Override
    public void resume() {}

    @Override
    public void pause() {}

    @Override
    public void destroy() {
        // Releases the wrapped ad but keeps the reference, so isLoaded() stays true until the next
        // load or failure replaces it.
        if (nativeAdWrapper != null) nativeAdWrapper.destroy();
    }

    @Override
    public void loadAd() {
        adLoader.loadAd(AdMob.newAdRequest(context, consentStatus));
    }

    @Override
    public boolean isLoaded() {
        return nativeAdWrapper != null;
    }

    @Override
    public void fillAdContent() {
        try {
            // Returns silently when no ad has been stored yet.
            if (unifiedNativeAdView == null || nativeAdWrapper == null) return;
            AdMob.populateUnifiedNativeAdView(unifiedNativeAdView, nativeAdWrapper);
        } catch (Throwable t) {
            Log.e("dla-admob::24ac2662::0.11.3", t.getMessage(), t);
        }
    }

    /**
     * Also used by the failure path; it is public so callers can reset the view themselves.
     */
    public void showPlaceholders() {
        AdMob.showPlaceholders(unifiedNativeAdView);
    }

}
