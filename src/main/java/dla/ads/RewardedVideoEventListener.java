package dla.ads;

import com.google.android.gms.ads.reward.RewardItem;

/**
 * A callback implemented by clients to handle rewarded video events.
 */
public interface RewardedVideoEventListener {
    void onLoaded();
    void onOpened();
    void onStarted();
    void onClosed();
    void onRewarded(RewardItem rewardItem);
    /**
     * Reports a load failure; values of code are not defined here.
     */
    void onFailedToLoad(int code);
    void onCompleted();
}
