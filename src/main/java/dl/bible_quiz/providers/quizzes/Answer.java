/*
 * Holds one answer row: its id, the id of the question it belongs to, and its text. Equality and
 * hashing use only the two ids, so in the answer sets built per question, two instances with equal
 * ids count as one whatever their text.
 */
package dl.bible_quiz.providers.quizzes;

import java.io.Serializable;
import java.util.Arrays;

@SuppressWarnings({
    "PublicInnerClass",
})
public final class Answer implements Serializable {
    private static final long serialVersionUID = 0L;

    public final long id;
    public final long questionId;
    public final String answer;

    public Answer(long id, long questionId, String answer) {
        this.id = id;
        this.questionId = questionId;
        this.answer = answer;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new long[] {
            id,
            questionId
        });
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Answer)
            && (((Answer) o).id == id)
            && (((Answer) o).questionId == questionId)
        ;
    }

}
