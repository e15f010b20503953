/*
 * Holds one true-or-false question with its answer and comment. Equality and hash use the id
 * alone, so two objects with the same id count as equal whatever their text or answer.
 */
package app.providers.quizzes;

import java.io.Serializable;
import java.util.Arrays;

public final class TrueFalseQuestion implements Serializable {

    public final long id;

    public final String question;
    public final boolean answer;
    public final String comment;

    private static final long serialVersionUID = 0L;


    public TrueFalseQuestion(long id, String question, boolean answer, String comment) {
        this.id = id;
        this.question = question;
        this.answer = answer;
        this.comment = comment;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new long[] {this.id});
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TrueFalseQuestion && ((TrueFalseQuestion) o).id == this.id;
    }
}
