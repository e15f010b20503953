/*
 * Offers the question counts a quiz can draw. defaultOr maps null to FIFTY, and debug builds set
 * every constant to 5.
 */
package dl.bible_quiz.providers.quizzes;

import dl.bible_quiz.D;

@SuppressWarnings({
    "PublicInnerClass",
})
public enum Limit {
    FIFTY(50),
    ONE_HUNDRED(100),
    ;
    public final int limit;

    public static Limit defaultOr(Limit maybeLimit) {
        return (null == maybeLimit) ? Limit.FIFTY : maybeLimit;
    }

    Limit(int _limit) {
        limit = (D.DEBUG) ? 5 : _limit;
    }
}
