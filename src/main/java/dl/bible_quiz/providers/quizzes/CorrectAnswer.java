/*
 * Holds one correct_answers row, which links a question id to an answer id under its own row id.
 * All three ids take part in equality and hashing, so two instances are equal only when every id
 * matches.
 */
package dl.bible_quiz.providers.quizzes;

import java.io.Serializable;
import java.util.Arrays;

@SuppressWarnings({
    "PublicInnerClass",
})
public final class CorrectAnswer implements Serializable {
    private static final long serialVersionUID = 0L;

    public final long id;
    public final long questionId;
    public final long answerId;

    public CorrectAnswer(long id, long questionId, long answerId) {
        this.id = id;
        this.questionId = questionId;
        this.answerId = answerId;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new long[] {
            id,
            questionId,
            answerId
        });
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof CorrectAnswer)
            && (((CorrectAnswer) o).id == id)
            && (((CorrectAnswer) o).questionId == questionId)
            && (((CorrectAnswer) o).answerId == answerId)
        ;
    }

}
