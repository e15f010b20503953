/*
 * Holds one question row with its text and comment. Equality and hash use only id and testamentId
 * and ignore the text, so a Question can serve as the map key in loadAnswersAndMerge.
 */
package app.providers.quizzes;

import java.io.Serializable;
import java.util.Arrays;

public final class Question implements Serializable {

    public final long id;
    public final long testamentId;

    public final String question;
    public final String comment;

    private static final long serialVersionUID = 0L;


    public Question(long id, long testamentId, String question, String comment) {
        this.id = id;
        this.testamentId = testamentId;
        this.question = question;
        this.comment = comment;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new long[] {this.id, this.testamentId});
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Question && ((Question) o).id == this.id && ((Question) o).testamentId == this.testamentId;
    }
}
