/*
 * Pairs each testament with the id that loadRandomQuestions matches against testament_id, and with
 * the string resource for its name.
 */
package app.providers.quizzes;

import app.R;

public enum Testament {

    OLD(1, R.string.text__old_testament),
    NEW(2, R.string.text__new_testament);


    public final long id;
    public final int resName;


    Testament(long id, int resName) {
        this.id = id;
        this.resName = resName;
    }

}
