/*
 * Holds a version string, a log tag built from it and a mutable debug switch.
 */
package app.cyrenor;

public final class D {
    public static final String VERSION = "0.2.1";
    public static final String TAG = "SH::" + D.VERSION;
    public static boolean DEBUG = false;

    private D()
    {
        // disable
    }
}
