/*
 * Holds one answer row. Equality and hash use only id and questionId, so the text is ignored and a
 * HashSet keeps one answer per id pair.
 */
package app.providers.quizzes;

import java.io.Serializable;
import java.util.Arrays;

public final class Answer implements Serializable {

    public final long id;
    public final long questionId;

    public final String answer;

    private static final long serialVersionUID = 0L;


    public Answer(long id, long questionId, String answer) {
        this.id = id;
        this.questionId = questionId;
        this.answer = answer;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new long[] {this.id, this.questionId});
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Answer && ((Answer) o).id == this.id && ((Answer) o).questionId == this.questionId;
    }
}
