/*
 * Holds one true/false question with its text, boolean answer and comment. Equality and hashing
 * use only id, so two instances with the same id are equal even when their text, answer or comment
 * differ.
 */
package dl.bible_quiz.providers.quizzes;

import java.io.Serializable;
import java.util.Arrays;

@SuppressWarnings({
    "PublicInnerClass",
})
public final class TrueFalseQuestion implements Serializable {
    private static final long serialVersionUID = 0L;

    public final long id;
    public final String question;
    public final boolean answer;
    public final String comment;

    public TrueFalseQuestion(long id, String question, boolean answer, String comment) {
        this.id = id;
        this.question = question;
        this.answer = answer;
        this.comment = comment;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new long[] {
            id,
        });
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof TrueFalseQuestion)
            && (((TrueFalseQuestion) o).id == id)
        ;
    }
}
