/*
 * Holds the global flag that makes SimpleProvider log every query.
 */
package d.sp;

public final class Sp {

    public static boolean DEBUG = false;


    private Sp()
    {
        // disable
    }
}
