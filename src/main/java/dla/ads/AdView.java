package dla.ads;

import android.view.View;

/**
 * An ad shown as a view (banner or native), as the ad wrappers offer it.
 */
public interface AdView {
    String name();

    void setEventListener(AdViewEventListener eventListener);

    View getView();

    /**
     * The width the view wants in its container: a layout width such as WRAP_CONTENT.
     */
    int getWidth();

    void resume();
    void pause();
    void destroy();

    void loadAd();
    boolean isLoaded();

    /**
     * Fills the view again with the ad already loaded.
     */
    void fillAdContent();
}
