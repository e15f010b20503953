package dla.ads;

/**
 * A full-screen ad: load it, then show it once isLoaded() is true.
 */
public interface Interstitial {
    String name();

    void setEventListener(InterstitialEventListener eventListener);

    void load();
    boolean isLoaded();
    void show();
    void destroy();
}
