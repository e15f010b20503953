/*
 * Holds a log tag that embeds the version string, the version itself, and an ID.
 */
package app.ads2;

public final class D {

    private D() {
    }

    public static final String TAG = "ADS::0.6.5";
    public static final String VERSION = "0.6.5";

    public static final String ID = "cb945999-aeb5b53e-08a044e0-f5994ded";
}
