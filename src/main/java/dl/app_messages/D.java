/*
 * Version, log tag and debug switch for the app-messages module.
 */
package dl.app_messages;

public final class D {
    public static final String VERSION = "0.7.1";
    public static final String TAG = "dl-am::" + VERSION;
    public static boolean DEBUG = false;

    private D() {}
}
