/*
 * Holds app-wide constants: a settable DEBUG flag, a log tag, and action strings built by
 * appending names to a private prefix. The private constructor stops instantiation.
 */
package dl.bible_quiz;

public final class D{

    /**
     * Static and not final, so it starts false and any code can set it at runtime.
     */
    public static boolean DEBUG;

    //------------------------------------------------------

    public static final String TAG = "bible-quiz";

    //------------------------------------------------------

    private static final String ID = "eba98d94-eeca5e3f-08c8b920-592ebefc.bible-quiz";

    //------------------------------------------------------

    public static final String GI3_ACTION__RATE_APP = ID + ".GI3_ACTION__RATE_APP";

    public static final String GI3_ACTION__SHOW_INTERSTITIAL_AD = ID + ".GI3_ACTION__SHOW_INTERSTITIAL_AD";

    //------------------------------------------------------

    private D(){}

}
