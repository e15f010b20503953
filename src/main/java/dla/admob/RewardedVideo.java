/*
 * Adapts the Google Mobile Ads rewarded video to the dla RewardedVideo interface. The constructor
 * only stores the context, the consent status and the unit ID, and obtains the platform ad from
 * MobileAds. No platform listener exists until setEventListener installs one. That listener is
 * bound to the given RewardedVideoEventListener and forwards load, open, start, close, reward,
 * failure and completion events. loadAd resolves the unit ID on each call and skips the request if
 * it is null. show() follows a successful load, while resume, pause and destroy forward the host's
 * lifecycle.
 */
package dla.admob;

import android.content.Context;
import android.util.Log;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import app.ads2.AdUnitId;

import dla.ads.RewardedVideoEventListener;

public final class RewardedVideo implements dla.ads.RewardedVideo {

    private final Context context;
    private final ConsentStatus consentStatus;
    /**
     * Kept unresolved here and resolved at every loadAd, whereas the banner and interstitial
     * resolve their IDs once in the constructor.
     */
    private final AdUnitId adUnitId;
    private final RewardedVideoAd ad;
    /**
     * Only used to detect a repeated set; the platform listener captures its own reference.
     */
    private RewardedVideoEventListener eventListener;

    public RewardedVideo(final Context context,
                         final ConsentStatus consentStatus,
                         final AdUnitId adUnitId) {
        this.context = context;
        this.consentStatus = consentStatus;
        this.adUnitId = adUnitId;
        ad = MobileAds.getRewardedVideoAdInstance(context);
    }

    @Override
    public String name() {
        return "AdMob RewardedVideoAd";
    }

    @Override
    public void setEventListener(final RewardedVideoEventListener listener) {
        // Setting the same listener again returns early and keeps the installed platform listener.
        if (this.eventListener == listener) return;
        this.eventListener = listener;
        if (listener == null) {
            // Removes the platform listener, so no events reach the previous listener.
            ad.setRewardedVideoAdListener(null);
        } else {
            // The anonymous listener captures the effectively final parameter, not the field, so
            // the callbacks below need no null checks. Each new listener replaces the previous
            // platform listener.
            ad.setRewardedVideoAdListener(new RewardedVideoAdListener() {

                @Override
                public void onRewardedVideoAdLoaded() {
                    if (AdMob.DEBUG) {
                        Log.d("dla-admob::24ac2662::0.11.3", RewardedVideo.this.getClass() +
                                "::RewardedVideoAdListener::onRewardedVideoAdLoaded()");
                    }
                    listener.onLoaded();
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    if (AdMob.DEBUG) {
                        Log.d("dla-admob::24ac2662::0.11.3", RewardedVideo.this.getClass() +
                                "::RewardedVideoAdListener::onRewardedVideoAdOpened()");
                    }
                    listener.onOpened();
                }

                @Override
                public void onRewardedVideoStarted() {
                    if (AdMob.DEBUG) {
                        Log.d("dla-admob::24ac2662::0.11.3", RewardedVideo.this.getClass() +
                                "::RewardedVideoAdListener::onRewardedVideoStarted()");
                    }
                    listener.onStarted();
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    if (AdMob.DEBUG) {
                        Log.d("dla-admob::24ac2662::0.11.3", RewardedVideo.this.getClass() +
                                "::RewardedVideoAdListener::onRewardedVideoAdClosed()");
                    }
                    listener.onClosed();
                }

                @Override
                public void onRewarded(RewardItem rewardItem) {
                    if (AdMob.DEBUG) {
                        Log.d("dla-admob::24ac2662::0.11.3", RewardedVideo.this.getClass() +
                                "::RewardedVideoAdListener::onRewarded()");
                    }
                    // The RewardItem from the platform is passed on unchanged.
                    listener.onRewarded(rewardItem);
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                    // Leaving the application is only logged and is not forwarded to the listener.
                    if (AdMob.DEBUG) {
                        Log.d("dla-admob::24ac2662::0.11.3", RewardedVideo.this.getClass() +
                                "::RewardedVideoAdListener::onRewardedVideoAdLeftApplication()");
                    }
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    // Failures are logged whether or not AdMob.DEBUG is set, and then forwarded.
                    Log.e("dla-admob::24ac2662::0.11.3", RewardedVideo.this.getClass() +
                            "::RewardedVideoAdListener::onRewardedVideoAdFailedToLoad() -> " + errorCode);
                    listener.onFailedToLoad(errorCode);
                }

                @Override
                public void onRewardedVideoCompleted() {
                    if (AdMob.DEBUG) {
                        Log.d("dla-admob::24ac2662::0.11.3", RewardedVideo.this.getClass() +
                                "::RewardedVideoAdListener::onRewardedVideoCompleted()");
                    }
                    listener.onCompleted();
                }

            });
        }
    }

    @Override
    public void resume() {
        ad.resume();
    }

    @Override
    public void pause() {
        ad.pause();
    }

    @Override
    public void destroy() {
        ad.destroy();
    }

    @Override
    public void loadAd() {
        // This local shadows the field: the field holds the AdUnitId, and the local holds the
        // resolved string.
        final String adUnitId = AdMob.getRewardedVideoAdUnitId(context, this.adUnitId);
        // With a null ID, no request is made and no onFailedToLoad is sent, so the listener hears
        // nothing from this call.
        if (adUnitId == null) {
            Log.e("dla-admob::24ac2662::0.11.3", getClass() + "::loadAd() -> ad unit ID is null");
        } else {
            ad.loadAd(adUnitId, AdMob.newAdRequest(context, consentStatus));
        }
    }

    @Override
    public boolean isLoaded() {
        return ad.isLoaded();
    }

    @Override
    public void show() {
        // Meant to be called once isLoaded() is true.
        ad.show();
    }

}
