package d.arch;

public final class D {

    private D() {
    }

    /**
     * Mutable and starts false.
     */
    public static boolean DEBUG;

}
