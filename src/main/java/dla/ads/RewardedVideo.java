package dla.ads;

/**
 * A rewarded video ad: load it, then show it once isLoaded() is true.
 */
public interface RewardedVideo {
    String name();

    void setEventListener(RewardedVideoEventListener eventListener);

    void resume();
    void pause();
    void destroy();

    void loadAd();
    boolean isLoaded();
    void show();
}
