/*
 * Holds one row linking a question to its correct answer. Equality and hash cover all three ids,
 * so rows that differ in any id are distinct; loadCorrectAnswers returns plain id pairs instead of
 * this type.
 */
package app.providers.quizzes;

import java.io.Serializable;
import java.util.Arrays;

public final class CorrectAnswer implements Serializable {

    public final long id;
    public final long questionId;

    public final long answerId;

    private static final long serialVersionUID = 0L;


    public CorrectAnswer(long id, long questionId, long answerId) {
        this.id = id;
        this.questionId = questionId;
        this.answerId = answerId;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new long[] {this.id, this.questionId, this.answerId});
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CorrectAnswer && ((CorrectAnswer) o).id == this.id
            && ((CorrectAnswer) o).questionId == this.questionId && ((CorrectAnswer) o).answerId == this.answerId;
    }
}
