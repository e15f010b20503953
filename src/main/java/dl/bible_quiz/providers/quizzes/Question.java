/*
 * Holds one question row with its testament id, text and comment, and serves as the key of the
 * answer map. Equality and hashing rest only on id and testamentId, so text and comment do not
 * affect lookups, and equal ids with different testament ids make distinct keys.
 */
package dl.bible_quiz.providers.quizzes;

import java.io.Serializable;
import java.util.Arrays;

@SuppressWarnings({
    "PublicInnerClass",
})
public final class Question implements Serializable {
    private static final long serialVersionUID = 0L;

    public final long id;
    public final long testamentId;
    public final String question;
    public final String comment;

    public Question(long id, long testamentId, String question, String comment) {
        this.id = id;
        this.testamentId = testamentId;
        this.question = question;
        this.comment = comment;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new long[] {
            id,
            testamentId
        });
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Question)
            && (((Question) o).id == id)
            && (((Question) o).testamentId == testamentId)
        ;
    }
}
