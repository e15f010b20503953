/*
 * Lists the two testaments, each with the id used in testament_id filters and a string resource id
 * in resName.
 */
package dl.bible_quiz.providers.quizzes;

import dl.bible_quiz.R;

@SuppressWarnings({
    "PublicInnerClass",
})
public enum Testament {
    OLD(1, R.string.dl_bible_quiz__text__old_testament),
    NEW(2, R.string.dl_bible_quiz__text__new_testament),
    ;

    public final long id;
    public final int resName;

    Testament(long _id, int _resName) {
        id = _id;
        resName = _resName;
    }
}
