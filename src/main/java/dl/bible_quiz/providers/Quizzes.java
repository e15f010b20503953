/*
 * Serves quiz data from a bundled SQLite database through a content provider, and offers static
 * helpers that query it. loadQuestionsAndAnswers first draws a randomly ordered, size-capped batch
 * of questions, optionally from one testament. It then reads every answer for those question ids
 * in one IN query and groups the answers per question; loadCorrectAnswers maps question ids to
 * correct answer ids through the same IN clause. The database file name follows a locale string
 * resource, and the file is copied from a raw resource when it is absent. A change of the default
 * locale calls restart().
 */
package dl.bible_quiz.providers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import d.res.Ru;
import d.sp.SimpleContract;
import d.sp.SimpleProvider;
import d.sp.annotation.Column;
import d.sp.annotation.Table;
import d.sp.database.BaseTable;
import d.sp.database.BaseTimingTable;
import d.sp.utils.Strings;

import dl.bible_quiz.D;
import dl.bible_quiz.R;
import dl.bible_quiz.providers.quizzes.Answer;
import dl.bible_quiz.providers.quizzes.Limit;
import dl.bible_quiz.providers.quizzes.Question;
import dl.bible_quiz.providers.quizzes.Testament;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings({
    "UtilityClass",
    "FinalClass",
})
public final class Quizzes extends SimpleProvider {
    // Prefix for this provider's log messages.
    private static final String ID = "4b195b01-133e049c-d10b2c36-9633aa0b.Quizzes";

    private static final boolean SHOULD_UPDATE_DB_FILE = false;

    // QUERY

    public static Map<Question, Set<Answer>> loadQuestionsAndAnswers(
            Context context,
            Testament testament
    ) {
        // A null limit makes loadRandomQuestions fall back to Limit.FIFTY, so at most 50 questions
        // are drawn, or 5 in debug builds.
        List<Question> questions = loadRandomQuestions(context, testament, null);
        // The merge sorts this list in place and removes entries from it while grouping.
        return loadAnswersAndMerge(context, questions);
    }

    // Returns up to limit.limit questions in random order, or an empty list when the query gives
    // no cursor or no rows.
    private static List<Question> loadRandomQuestions(
            Context context,
            Testament testament,
            Limit maybeLimit
    ) {
        Limit limit = Limit.defaultOr(maybeLimit);
        List<Question> result = new ArrayList<>(limit.limit);
        String selection = null;
        // A null testament passes no selection, so questions of every testament qualify; otherwise
        // the filter reads like testament_id=2 for NEW.
        if ((testament != null)) {
            selection = Questions.COLUMN_TESTAMENT_ID + '=' + testament.id;
        }

        Uri.Builder builder = SimpleContract.getContentUri(
                context,
                Quizzes.class,
                Questions.class
        ).buildUpon();
        // The row cap is sent as a query parameter on the content URI rather than in the
        // selection.
        Uri uri = builder.appendQueryParameter(
                "4210a3a5-141f0147-11609534-6f7cc523.limit",
                Integer.toString(limit.limit)
        ).build();
        // RANDOM() as the sort order shuffles rows in SQLite, so each call can return a different
        // batch.
        Cursor cursor = context.getContentResolver().query(
                uri,
                null,
                selection,
                null,
                "RANDOM()"
        );
        try {
            if (null == cursor || !cursor.moveToFirst()) {
                return result;
            }
            // Column indexes are looked up once, before the loop, and reused for every row.
            int colId = cursor.getColumnIndex("_id");
            int colTestamentId = cursor.getColumnIndex(Questions.COLUMN_TESTAMENT_ID);
            int colQuestion = cursor.getColumnIndex(Questions.COLUMN_QUESTION);
            int colComment = cursor.getColumnIndex(Questions.COLUMN_COMMENT);
            do {
                Question question = new Question(
                        cursor.getLong(colId),
                        cursor.getLong(colTestamentId),
                        cursor.getString(colQuestion),
                        cursor.getString(colComment)
                );
                result.add(question);
            } while (cursor.moveToNext());
        }
        finally {
            if ((null != cursor)) {
                cursor.close();
            }
        }
        return result;
    }

    // Builds a map from each question to its answers by walking answer rows sorted by question_id
    // alongside the questions sorted the same way. Questions with no answer rows are left out of
    // the map. Example: questions 3, 7 and 9 with answer rows for 3, 3, 7, 9 and 9 map 3 to two
    // answers, 7 to one and 9 to two.
    private static Map<Question, Set<Answer>> loadAnswersAndMerge(
            Context context,
            List<Question> questions
    ) {
        Map<Question, Set<Answer>> result = new HashMap<>(null == questions ? 0 : questions.size());
        // Returning before the query also keeps a null id list out of the selection.
        if ((null == questions || questions.isEmpty())) {
            return result;
        }
        // Descending by id, so that removing from the end yields questions in ascending id order.
        Collections.sort(questions, (lhs, rhs) -> {
            // A positive result when lhs.id is smaller puts larger ids first; only the sign of the
            // Byte constants matters.
            if ((lhs.id < rhs.id)) {
                return Byte.MAX_VALUE;
            }
            if ((lhs.id == rhs.id)) {
                return 0;
            }
            return Byte.MIN_VALUE;
        });
        // Answers are ordered by question_id so that the rows of one question sit next to each
        // other, which the grouping loop relies on.
        Cursor cursor = context.getContentResolver().query(
                SimpleContract.getContentUri(context, Quizzes.class, Answers.class),
                null,
                Strings.join(
                        Answers.COLUMN_QUESTION_ID,
                        "IN",
                        makeSelectionOfQuestionIds(questions)
                ),
                null,
                Answers.COLUMN_QUESTION_ID
        );
        try {
            if ((null == cursor || !cursor.moveToFirst())) {
                return result;
            }
            int colId = cursor.getColumnIndex("_id");
            int colQuestionId = cursor.getColumnIndex(Answers.COLUMN_QUESTION_ID);
            int colAnswer = cursor.getColumnIndex(Answers.COLUMN_ANSWER);
            // The AtomicReferences serve only as mutable holders for the current question and its
            // answer set across iterations.
            AtomicReference<Question> currentQuestion = new AtomicReference<>(null);
            AtomicReference<Set<Answer>> answers = new AtomicReference<>(null);
            do {
                // The next question comes from the end of the descending list, which holds the
                // smallest remaining id. Once no questions are left, the remaining answer rows are
                // ignored.
                if (currentQuestion.get() == null) {
                    if ((questions.isEmpty())) {
                        break;
                    }
                    currentQuestion.set(questions.remove(questions.size() - 1));
                }
                if ((null == answers.get())) {
                    answers.set(new HashSet<>(4));
                }
                Answer answer = new Answer(
                        cursor.getLong(colId),
                        cursor.getLong(colQuestionId),
                        cursor.getString(colAnswer)
                );
                // In the example, both rows for 3 match question 3. The row for 7 does not match,
                // so it stores question 3 with its two answers and starts a new set that holds the
                // answer of 7.
                if ((answer.questionId == currentQuestion.get().id)) {
                    answers.get().add(answer);
                }
                else {
                    // A new question_id closes the current group, stored if it has answers. The holder
                    // is cleared, and the questions below this answer's, which have no answer rows, are
                    // skipped, so the next row takes this answer's question from the list.
                    if (!answers.get().isEmpty()) {
                        result.put(currentQuestion.get(), answers.getAndSet(new HashSet<>(4)));
                    }
                    currentQuestion.set(null);
                    // Both sides ascend, so any question whose id is below this answer's
                    // question_id has no answer rows and is dropped. With questions 7 and 5 left
                    // and an answer for 7, question 5 is removed and the next pop yields 7.
                    while (!questions.isEmpty() && questions.get(questions.size() - 1).id < answer.questionId) {
                        questions.remove(questions.size() - 1);
                    }
                    answers.get().add(answer);
                }
            } while (cursor.moveToNext());
            // The open set is stored after the last row. It goes to currentQuestion if one is set.
            // Otherwise the last row started a new group, and the next popped question is accepted
            // only if its id equals the set's question_id.
            Set<Answer> lastAnswers = answers.getAndSet(null);
            if ((null != lastAnswers) && !lastAnswers.isEmpty()) {
                if ((currentQuestion.get() != null)) {
                    result.put(currentQuestion.getAndSet(null), lastAnswers);
                }
                else {
                    Question question = null;
                    if (!questions.isEmpty()) {
                        question = questions.remove(questions.size() - 1);
                    }
                    if ((null != question) && (question.id == lastAnswers.iterator().next().questionId)) {
                        result.put(question, lastAnswers);
                    }
                }
            }
        }
        finally {
            if ((null != cursor)) {
                cursor.close();
            }
        }
        return result;
    }

    // Formats the ids as an SQL list such as (3,7,9) for the IN selections, and returns null for
    // null or empty input. Ten characters per id is only the builder's starting capacity.
    private static String makeSelectionOfQuestionIds(Collection<Question> questions) {
        if ((null == questions || questions.isEmpty())) {
            return null;
        }
        StringBuilder questionIds = new StringBuilder(questions.size() * 10);
        for (Question question : questions) {
            // An empty builder marks the first id, which gets the opening parenthesis instead of a
            // comma.
            if ((questionIds.length() == 0)) {
                questionIds.append('(');
            }
            else {
                questionIds.append(',');
            }
            questionIds.append(Long.toString(question.id));
        }
        questionIds.append(')');
        return questionIds.toString();
    }

    // Maps question id to correct answer id for the given questions. It returns an empty map for
    // null or empty input, or when no rows come back. If a question has several rows, the row read
    // last wins, because put replaces the earlier value.
    public static Map<Long, Long> loadCorrectAnswers(
            Context context,
            Collection<Question> questions
    ) {
        Map<Long, Long> result = new HashMap<>(null == questions ? 0 : questions.size());
        if ((null == questions || questions.isEmpty())) {
            return result;
        }
        Cursor cursor = context.getContentResolver().query(
                SimpleContract.getContentUri(context, Quizzes.class, CorrectAnswers.class),
                null,
                Strings.join(
                        CorrectAnswers.COLUMN_QUESTION_ID,
                        "IN",
                        makeSelectionOfQuestionIds(questions)
                ),
                null,
                null
        );
        try {
            if ((null == cursor || !cursor.moveToFirst())) {
                return result;
            }
            int colQuestionId = cursor.getColumnIndex(CorrectAnswers.COLUMN_QUESTION_ID);
            int colAnswerId = cursor.getColumnIndex(CorrectAnswers.COLUMN_ANSWER_ID);
            do {
                result.put(
                        cursor.getLong(colQuestionId),
                        cursor.getLong(colAnswerId)
                );
            } while (cursor.moveToNext());
        }
        finally {
            if ((null != cursor)) {
                cursor.close();
            }
        }
        return result;
    }

    // DATABASE

    private static long getLastUpdate(Context context) {
        // Reads the last install or update time of this app's package, in milliseconds since the
        // epoch; any failure is logged and yields 0.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    0
            );
            return packageInfo.lastUpdateTime;
        }
        catch (Throwable error) {
            Log.e(D.TAG, error.getMessage(), error);
        }
        return 0L;
    }

    @Override
    protected String getDatabaseFileName() {
        // The locale comes from a string resource, so the file name follows the active resource
        // configuration. A value of en gives dl.bible_quiz.quizzes-en.sqlite, and an empty value
        // gives dl.bible_quiz.quizzes.sqlite.
        String locale = Strings.toString(getContext().getString(R.string.dl_bible_quiz__locale), true);
        return "dl.bible_quiz.quizzes" + (TextUtils.isEmpty(locale) ? "" : "-" + locale) + ".sqlite";
    }

    // Copies the bundled raw database into the app's databases directory when no file exists under
    // the current name.
    @Override
    protected void onPrepareDatabase() {
        super.onPrepareDatabase();
        Context context = getContext();
        File dbFile = context.getDatabasePath(getDatabaseFileName());
        final boolean exists = dbFile.isFile();
        final long dbFileLastModified;
        if ((exists)) {
            dbFileLastModified = dbFile.lastModified();
        }
        else {
            dbFileLastModified = -1L;
        }
        final long appLastUpdate = getLastUpdate(context);
        // An existing file is kept as it is, whatever its age.
        if (exists) {
            return;
        }
        Log.i(D.TAG, ID + String.format(": DB file last modified: %,d, app last updated: %,d", dbFileLastModified, appLastUpdate));
        // The parent directory is created first because the copy writes into it.
        final File dbDir = dbFile.getParentFile();
        if (!dbDir.isDirectory()) {
            dbDir.mkdirs();
        }
        try {
            // A failed copy is only logged, so preparation ends without a database file.
            Ru.copyRawResToFile(
                    context,
                    R.raw.dl_bible_quiz__quiz_db__sqlite,
                    dbFile
            );
        }
        catch (Throwable error) {
            Log.e(D.TAG, error.getMessage(), error);
        }
    }

    // CONFIGURATION CHANGED: Recreate on locale change.

    private final AtomicReference<Locale> locale = new AtomicReference<>(Locale.getDefault());

    // locale holds the default locale seen at construction or at the last change, and each
    // configuration change compares the current default against it.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Locale _locale = Locale.getDefault();
        // Arrays.equals over one-element arrays gives a null-safe equality check. Only a different
        // locale updates the stored value and calls restart().
        if (!Arrays.equals(new Object[] {locale.get()}, new Object[] {_locale})) {
            Log.i(D.TAG, ID + " -> locale changed, restarting...");
            locale.set(_locale);
            restart();
        }
    }

    // Each question belongs to one testament through testament_id, whose values match Testament.id
    // as used in the selection of loadRandomQuestions.
    @SuppressWarnings({
        "ClassNamingConvention",
    })
    @Table(Questions.TABLE_NAME)
    public interface Questions extends BaseTable {
        String TABLE_NAME = "questions";

        @Column(
                foreignKey = true,
                foreignKeyReferenceColumn = "_id",
                foreignKeyReferenceTable = Testaments.class,
                notNull = true,
                type = Column.Type.INTEGER
        )
        String COLUMN_TESTAMENT_ID = "testament_id";

        @Column(notNull = true, type = Column.Type.TEXT)
        String COLUMN_QUESTION = "question";

        @Column(notNull = true, type = Column.Type.TEXT)
        String COLUMN_COMMENT = "comment";
    } // interface Questions

    // Several answer rows share one question_id; loadAnswersAndMerge groups them by that column.
    @SuppressWarnings({
        "ClassNamingConvention",
    })
    @Table(Answers.TABLE_NAME)
    public interface Answers extends BaseTimingTable {
        String TABLE_NAME = "answers";

        @Column(
                foreignKey = true,
                foreignKeyReferenceColumn = "_id",
                foreignKeyReferenceTable = Questions.class,
                notNull = true,
                type = Column.Type.INTEGER
        )
        String COLUMN_QUESTION_ID = "question_id";

        @Column(notNull = true, type = Column.Type.TEXT)
        String COLUMN_ANSWER = "answer";
    } // interface Answers

    // Links a question to its correct answer by id; loadCorrectAnswers reads both columns.
    @SuppressWarnings({
        "ClassNamingConvention",
    })
    @Table(CorrectAnswers.TABLE_NAME)
    public interface CorrectAnswers extends BaseTimingTable {
        String TABLE_NAME = "correct_answers";

        @Column(
                foreignKey = true,
                foreignKeyReferenceColumn = "_id",
                foreignKeyReferenceTable = Questions.class,
                notNull = true,
                type = Column.Type.INTEGER
        )
        String COLUMN_QUESTION_ID = "question_id";

        @Column(
                foreignKey = true,
                foreignKeyReferenceColumn = "_id",
                foreignKeyReferenceTable = Answers.class,
                notNull = true,
                type = Column.Type.INTEGER
        )
        String COLUMN_ANSWER_ID = "answer_id";
    }

    @SuppressWarnings({
        "ClassNamingConvention",
    })
    @Table(Testaments.TABLE_NAME)
    public interface Testaments extends BaseTable {
        String TABLE_NAME = "testaments";

        @Column(type = Column.Type.TEXT)
        String COLUMN_NAME = "name";
    } // interface Testaments

    // True/false questions stand alone, with no link to testaments or answers, and keep their
    // answer in an INTEGER column.
    @SuppressWarnings({
        "ClassNamingConvention",
    })
    @Table(TrueFalseQuestions.TABLE_NAME)
    public interface TrueFalseQuestions extends BaseTable {
        String TABLE_NAME = "true_false_questions";

        @Column(notNull = true, type = Column.Type.TEXT)
        String COLUMN_QUESTION = "question";

        @Column(notNull = true, type = Column.Type.INTEGER)
        String COLUMN_ANSWER = "answer";

        @Column(notNull = true, type = Column.Type.TEXT)
        String COLUMN_COMMENT = "comment";
    } // interface TrueFalseQuestions

}
