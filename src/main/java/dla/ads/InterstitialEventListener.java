package dla.ads;

/**
 * A callback implemented by clients to handle ad events.
 */
public interface InterstitialEventListener {
    /**
     * Reports a load failure; values of code are not defined here.
     */
    void onFailedToLoad(int code);    
    void onOpened();
    void onLoaded();
    void onClicked();
    void onClosed();
}
