/*
 * Library-wide constants: identity strings, a log tag built as the code name, two colons and the
 * version, and a mutable static debug flag that defaults to false.
 */
package d.res;

public final class D {
    public static final String CODE_NAME = "res";
    public static final String NAME = "Res";
    public static final String VERSION_NAME = "0.1.24";
    public static final String ID = "5d25fcbf-f676241a-ec1d415a-87343c27";
    public static final String RELEASE_DATE = "May 9th, 2021";

    public static final String TAG = CODE_NAME + "::" + VERSION_NAME;

    public static boolean DEBUG;

    private D() {
    }
}
