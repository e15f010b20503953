/*
 * Holds static library constants, a tag built from the version, and a mutable debug switch.
 */
package d.fad7;

public final class D {

    private D() {
    }

    public static final String ID = "06a04e4f-348c1179-d98b93f3-01244f60";
    public static final String VERSION = "0.20.1";
    public static final String TAG = "FAD7" + "::" + VERSION;
    public static boolean DEBUG;

}
