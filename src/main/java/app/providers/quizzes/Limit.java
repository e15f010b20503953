/*
 * Lists the question counts a quiz may draw; defaultOr turns null into FIFTY, which is 50.
 */
package app.providers.quizzes;

public enum Limit {

    FIFTY(50),
    ONE_HUNDRED(100);


    public final int limit;


    public static Limit defaultOr(Limit or) {
        return or == null ? FIFTY : or;
    }

    Limit(int limit) {
        this.limit = limit;
    }

}
