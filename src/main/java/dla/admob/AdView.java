/*
 * Wraps a Google Mobile Ads banner view behind the dla.ads.AdView interface. The constructor
 * builds the platform view and sets its unit ID and size. It also installs one AdListener that
 * forwards failure, load and click callbacks to whichever AdViewEventListener is set when the
 * callback fires. Callers attach a listener, place getView() in a layout, then call loadAd.
 * Resume, pause and destroy pass straight through to the platform view.
 */
package dla.admob;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;

import app.ads2.AdUnitId;
import d.ads.admob.DSize;

import dla.ads.AdViewEventListener;

public final class AdView implements dla.ads.AdView {

    private final Context context;
    private final ConsentStatus consentStatus;
    private final com.google.android.gms.ads.AdView adView;
    /**
     * Mutable and possibly null; each callback copies it to a local first, so the null check and
     * the call use the same reference.
     */
    private AdViewEventListener eventListener;

    public AdView(final Context context,
                  final ConsentStatus consentStatus,
                  final AdUnitId adUnitId,
                  final DSize size) {
        this.context = context;
        this.consentStatus = consentStatus;
        adView = new com.google.android.gms.ads.AdView(this.context);
        // The unit ID is resolved once, here, from the context and the given AdUnitId.
        adView.setAdUnitId(AdMob.getBannerAdUnitId(this.context, adUnitId));
        // A null size falls back to DSize.getDefault(), so callers may omit the size.
        adView.setAdSize(size == null ? DSize.getDefault().adSize(context) : size.adSize(context));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Failures are always logged, while the load log below only appears when
                // AdMob.DEBUG is set.
                Log.e("dla-admob::24ac2662::0.11.3", AdView.this.getClass() + "::onAdFailedToLoad() -> " + errorCode);
                final AdViewEventListener listener = eventListener;
                if (listener != null) listener.onFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                if (AdMob.DEBUG) Log.e("dla-admob::24ac2662::0.11.3", AdView.this.getClass() + "::onAdLoaded()");
                AdMob.printMediationAdapterName(adView);
                final AdViewEventListener listener = eventListener;
                if (listener != null) listener.onLoaded();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                final AdViewEventListener listener = eventListener;
                if (listener != null) listener.onClicked();
            }
        });
    }

    @Override
    public String name() {
        return "AdMob AdView";
    }

    @Override
    public void setEventListener(final AdViewEventListener eventListener) {
        // Setting the same listener again changes nothing; null is accepted and silences
        // forwarding, because every callback skips a null listener.
        if (this.eventListener != eventListener) this.eventListener = eventListener;
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public int getWidth() {
        // WRAP_CONTENT is a layout-params constant rather than a pixel count, so the banner takes
        // the width of its ad size.
        return WRAP_CONTENT;
    }

    @Override
    public void resume() {
        adView.resume();
    }

    @Override
    public void pause() {
        adView.pause();
    }

    @Override
    public void destroy() {
        adView.destroy();
    }

    @Override
    public void loadAd() {
        // Each call builds a new request from the stored consent status.
        adView.loadAd(AdMob.newAdRequest(context, consentStatus));
    }

    @Override
    public boolean isLoaded() {
        // Answers true without asking the platform view.
        return true;
    }

    @Override
    public void fillAdContent() {}

}
