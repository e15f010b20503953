/*
 * Callbacks an ad view uses to report load results, video completion and clicks.
 */
package dla.ads;

public interface AdViewEventListener {
    void onFailedToLoad(int code);
    void onLoaded();
    
    void onVideoEnded();

    void onClicked();
}
