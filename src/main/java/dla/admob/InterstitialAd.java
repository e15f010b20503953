/*
 * Adapts a Google Mobile Ads full-screen interstitial to the dla Interstitial interface. The
 * constructor creates the platform ad and sets its unit ID. It registers a single AdListener that
 * forwards failure, load, open, click and close events to the current InterstitialEventListener.
 * The expected order is load(), then waiting for onLoaded or for isLoaded() to turn true, then
 * show(). The listener can be swapped or cleared at any time, because each callback reads the
 * field anew.
 */
package dla.admob;

import android.content.Context;
import android.util.Log;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;

import app.ads2.AdUnitId;

import dla.ads.Interstitial;
import dla.ads.InterstitialEventListener;

public final class InterstitialAd implements Interstitial {

    private final Context context;
    private final ConsentStatus consentStatus;
    private final com.google.android.gms.ads.InterstitialAd ad;
    /**
     * Null means events are dropped; callbacks copy it to a local so the check and the call see
     * one value.
     */
    private InterstitialEventListener eventListener;

    public InterstitialAd(final Context context,
                          final ConsentStatus consentStatus,
                          final AdUnitId adUnitId) {
        this.context = context;
        this.consentStatus = consentStatus;
        ad = new com.google.android.gms.ads.InterstitialAd(context);
        // The unit ID is resolved once at construction from the given AdUnitId.
        ad.setAdUnitId(AdMob.getInterstitialAdUnitId(this.context, adUnitId));
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Because the class is final, InterstitialAd.class names the same class that
                // getClass() would.
                Log.e("dla-admob::24ac2662::0.11.3", InterstitialAd.class + "::onAdFailedToLoad() -> " + errorCode);
                final InterstitialEventListener listener = eventListener;
                if (listener != null) listener.onFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                if (AdMob.DEBUG) Log.e("dla-admob::24ac2662::0.11.3", InterstitialAd.class + "::onAdLoaded()");
                // The mediation adapter name is printed only after a successful load, when the
                // serving adapter is known.
                AdMob.printMediationAdapterName(ad);
                final InterstitialEventListener listener = eventListener;
                if (listener != null) listener.onLoaded();
            }

            @Override
            public void onAdOpened() {
                if (AdMob.DEBUG) Log.e("dla-admob::24ac2662::0.11.3", InterstitialAd.class + "::onAdOpened()");
                final InterstitialEventListener listener = eventListener;
                // onOpened signals that the full-screen ad is now covering the app.
                if (listener != null) listener.onOpened();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                final InterstitialEventListener listener = eventListener;
                if (listener != null) listener.onClicked();
            }

            @Override
            public void onAdClosed() {
                if (AdMob.DEBUG) Log.e("dla-admob::24ac2662::0.11.3", InterstitialAd.class + "::onAdClosed()");
                final InterstitialEventListener listener = eventListener;
                // onClosed marks the end of the display; a further show needs a new load().
                if (listener != null) listener.onClosed();
            }
        });
    }

    @Override
    public String name() {
        return "AdMob InterstitialAd";
    }

    @Override
    public void setEventListener(final InterstitialEventListener eventListener) {
        // Reassigning the same listener is a no-op; null is allowed.
        if (this.eventListener != eventListener) this.eventListener = eventListener;
    }

    @Override
    public void load() {
        // Each load builds a new request from the stored consent status.
        ad.loadAd(AdMob.newAdRequest(context, consentStatus));
    }

    @Override
    public boolean isLoaded() {
        // Readiness comes straight from the platform ad.
        return ad.isLoaded();
    }

    @Override
    public void show() {
        // Meant to be called once isLoaded() reports true.
        ad.show();
    }

    @Override
    public void destroy() {}

}
