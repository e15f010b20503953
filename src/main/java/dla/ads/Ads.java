/*
 * Static identifying constants for the ads plugin, all fixed literals with nothing computed at
 * runtime.
 */
package dla.ads;

public final class Ads {
    /**
     * Name of the plugin.
     */
    public static final String NAME = "Ads";

    /**
     * Joins CODE_NAME, the first UUID segment and VERSION with double colons.
     */
    public static final String TAG = "dl-ads::791990ad::0.2.0";

    public static final String VERSION = "0.2.0";

    public static final String UUID = "791990ad-6a48-4d69-a4af-07f293f76e72";

    public static final String CODE_NAME = "dl-ads";

    public static final String RELEASE_DATE = "January 14th, 2021";

    protected Ads() {
    }
}
