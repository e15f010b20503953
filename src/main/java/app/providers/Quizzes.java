/*
 * Serves a quiz database through a content provider and offers static helpers that query it
 * through the ContentResolver. loadQuestionsAndAnswers draws up to fifty random questions,
 * optionally for one testament, then fetches all their answers in one IN query and pairs each
 * question with its answer set. loadCorrectAnswers uses the same id list to map question ids to
 * answer ids. The provider side names a database file per locale and copies it from a raw resource
 * into the app's database directory when it is missing. It calls restart when the default locale
 * changes. Nested interfaces declare the tables and columns through annotations.
 */
package app.providers;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.App;
import app.R;
import app.providers.quizzes.Answer;
import app.providers.quizzes.Limit;
import app.providers.quizzes.Question;
import app.providers.quizzes.Testament;

import d.res.Ru;
import d.sp.SimpleContract;
import d.sp.SimpleProvider;
import d.sp.annotation.Column;
import d.sp.annotation.Table;
import d.sp.database.BaseTable;
import d.sp.database.BaseTimingTable;
import d.sp.utils.Strings;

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

public final class Quizzes extends SimpleProvider {

    /**
     * true - the DB file is always replaced by the raw resource<br>
     * false - the DB file is copied from the raw resource only when it does not exist yet
     */
    private static final boolean SHOULD_UPDATE_DB_FILE = false;

    /**
     * Prefix for this provider's log messages.
     */
    private static final String ID = "4b195b01-133e049c-d10b2c36-9633aa0b.Quizzes";


    /**
     * Returns only questions that have at least one answer, so the map can hold fewer than the
     * fifty questions drawn; a null testament draws from every testament.
     */
    public static Map<Question, Set<Answer>> loadQuestionsAndAnswers(Context context, Testament testament) {
        return loadAnswersAndMerge(context, loadRandomQuestions(context, testament, null));
    }

    /**
     * Builds Question objects from up to limit.limit rows picked by SQLite's RANDOM() ordering. A
     * null limit means FIFTY, and a null testament means no selection.
     */
    private static List<Question> loadRandomQuestions(Context context, Testament testament, Limit limit) {
        limit = Limit.defaultOr(limit);

        List<Question> questions = new ArrayList<>(limit.limit);

        // Testament ids come from enum constants, so concatenating them into the selection needs
        // no argument binding; for example, NEW gives testament_id=2.
        String selection = testament == null ? null : Questions.COLUMN_TESTAMENT_ID + "=" + testament.id;

        Uri baseUri = SimpleContract.getContentUri(context, Quizzes.class, Questions.class);
        // The row cap travels as a query parameter on the questions URI, keyed by the string
        // shown.
        Uri uri = baseUri.buildUpon()
            .appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.limit", Integer.toString(limit.limit))
            .build();

        // The cursor is closed by try-with-resources; a null or empty cursor yields an empty list.
        try (Cursor c = context.getContentResolver()
                .query(uri, null, selection, null, "RANDOM()")) {
            if (c != null) {
                if (c.moveToFirst()) {
                    final int kId = c.getColumnIndex("_id");
                    final int kTestamentId = c.getColumnIndex(Questions.COLUMN_TESTAMENT_ID);
                    final int kQuestion = c.getColumnIndex(Questions.COLUMN_QUESTION);
                    final int kComment = c.getColumnIndex(Questions.COLUMN_COMMENT);

                    do {
                        questions.add(new Question(c.getLong(kId), c.getLong(kTestamentId), c.getString(kQuestion),
                            c.getString(kComment)));
                    } while (c.moveToNext());
                }
            }
        }

        return questions;
    }

    /**
     * Pairs each question with the answers whose question_id matches it and leaves out questions
     * with no answers. The given list is sorted in place and drained, so callers must not reuse
     * it. Example: questions 7, 3, 9 become 9, 7, 3. Answer rows for 3, 3, 9 give question 3 its
     * two answers, question 7 is dropped by the skip loop, and question 9's answer is stored after
     * the loop.
     */
    private static Map<Question, Set<Answer>> loadAnswersAndMerge(Context context, List<Question> questions) {
        // Capacity is the question count, or 0 for null, as each question gains at most one entry.
        final Map<Question, Set<Answer>> result = new HashMap<>(questions != null ? questions.size() : 0);

        if (questions != null && !questions.isEmpty()) {
            // Descending by id, so that removing from the end yields questions in ascending order
            Collections.sort(questions, (q1, q2) -> {
                // Only the signs matter: a smaller id sorts later, so ids 3, 9, 7 become 9, 7, 3.
                if (q1.id < q2.id) {
                    return 127;
                } else if (q1.id == q2.id) {
                    return 0;
                } else {
                    return -128;
                }
            });

            Uri uri = SimpleContract.getContentUri(context, Quizzes.class, Answers.class);
            // For ids 9, 7, 3 the id list passed here is "(9,7,3)".
            String selection = Strings.join(Answers.COLUMN_QUESTION_ID, "IN", makeSelectionOfQuestionIds(questions));
            // Ascending question ids keep each question's answers together and match the order in
            // which questions are popped from the end, which the grouping loop relies on.
            String sortOrder = Answers.COLUMN_QUESTION_ID;

            try (Cursor c = context.getContentResolver().query(uri, null, selection, null, sortOrder)) {
                if (c != null) {
                    if (c.moveToFirst()) {
                        final int kId = c.getColumnIndex("_id");
                        final int kQuestionId = c.getColumnIndex(Answers.COLUMN_QUESTION_ID);
                        final int kAnswer = c.getColumnIndex(Answers.COLUMN_ANSWER);

                        // Plain holders for the current question and the set being filled; nothing
                        // outside this loop touches them.
                        final AtomicReference<Question> aQuestion = new AtomicReference<>(null);
                        final AtomicReference<Set<Answer>> aAnswers = new AtomicReference<>(null);

                        // A listed question may have no answers. The answer that starts a new
                        // group goes into a set that is credited to the next popped question,
                        // which is its own, as questions without answers are passed over.
                        do {
                            // A null question means this is the first row or the previous answer
                            // started a new group; the lowest remaining id is popped.
                            if (aQuestion.get() == null) {
                                // With no questions left, there is nothing to credit further
                                // answers to, so the rest of the cursor is skipped.
                                if (questions.isEmpty()) {
                                    break;
                                }

                                aQuestion.set(questions.remove(questions.size() - 1));
                            }

                            if (aAnswers.get() == null) {
                                aAnswers.set(new HashSet<>(4));
                            }

                            final Answer answer =
                                    new Answer(c.getLong(kId), c.getLong(kQuestionId), c.getString(kAnswer));

                            if (answer.questionId == aQuestion.get().id) {
                                aAnswers.get().add(answer);

                            } else {
                                // Stores the finished group, if it has answers, and clears the
                                // question. Questions without answers are dropped from the end of
                                // the list, so the next pass pops this answer's own question.
                                if (!aAnswers.get().isEmpty()) {
                                    // getAndSet hands the finished set to the map and installs an
                                    // empty set for the answer that starts the next group.
                                    result.put(aQuestion.get(), aAnswers.getAndSet(new HashSet<>(4)));
                                }
                                aQuestion.set(null);
                                // With questions 7 and 9 left and an answer for 9, question 7 is
                                // removed and 9 stays at the end.
                                while (!questions.isEmpty() && questions.get(questions.size() - 1).id != answer.questionId) {
                                    questions.remove(questions.size() - 1);
                                }

                                aAnswers.get().add(answer);
                            }
                        } while (c.moveToNext());

                        // The loop never stores the last group, so it is handled here.
                        final Set<Answer> answers = aAnswers.getAndSet(null);
                        if (answers != null && !answers.isEmpty()) {
                            // The question is still set only if the last answer matched it, so the
                            // set belongs to that question.
                            if (aQuestion.get() != null) {
                                result.put(aQuestion.getAndSet(null), answers);

                            } else {
                                // Otherwise the set holds answers of one question that has not
                                // been popped yet; it is stored only if the popped id equals the
                                // question_id of its answers.
                                final Question question = questions.isEmpty() ? null : questions.remove(questions.size() - 1);

                                if (question != null && question.id == answers.iterator().next().questionId) {
                                    result.put(question, answers);
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Turns the question ids into a parenthesised list for an IN clause, e.g. ids 9 and 3 give
     * "(9,3)". Null or empty input returns null, which both callers avoid by checking first.
     */
    private static String makeSelectionOfQuestionIds(Collection<Question> questions) {
        if (questions != null && !questions.isEmpty()) {
            // Ten characters per id is only a starting capacity; the builder grows as needed.
            final StringBuilder sb = new StringBuilder(questions.size() * 10);

            for (Question question : questions) {
                // An empty builder marks the first id, which gets the opening parenthesis instead
                // of a comma.
                if (sb.length() == 0) {
                    sb.append('(');
                } else {
                    sb.append(',');
                }

                sb.append(Long.toString(question.id));
            }

            return sb.append(')').toString();
        }

        return null;
    }

    /**
     * Maps each question id to the answer id stored for it. Null or empty input gives an empty map
     * without a query, and questions with no row are absent.
     */
    public static Map<Long, Long> loadCorrectAnswers(Context context, Collection<Question> questions) {
        final Map<Long, Long> result = new HashMap<>(questions != null ? questions.size() : 0);

        if (questions != null && !questions.isEmpty()) {
            Uri uri = SimpleContract.getContentUri(context, Quizzes.class, CorrectAnswers.class);
            String selection = Strings.join(CorrectAnswers.COLUMN_QUESTION_ID, "IN", makeSelectionOfQuestionIds(questions));

            try (Cursor c = context.getContentResolver().query(uri, null, selection, null, null)) {
                if (c != null) {
                    if (c.moveToFirst()) {
                        final int kQuestionId = c.getColumnIndex(CorrectAnswers.COLUMN_QUESTION_ID);
                        final int kAnswerId = c.getColumnIndex(CorrectAnswers.COLUMN_ANSWER_ID);

                        do {
                            // If two rows share a question id, the later row's answer id replaces
                            // the earlier one.
                            result.put(c.getLong(kQuestionId), c.getLong(kAnswerId));
                        } while (c.moveToNext());
                    }
                }
            }
        }

        return result;
    }


    /**
     * Locale seen at creation or at the last change, compared in onConfigurationChanged to detect
     * a switch.
     */
    private final AtomicReference<Locale> locale = new AtomicReference<>(Locale.getDefault());


    @Override
    protected String getDatabaseFileName() {
        // The locale text picks a separate file per locale: text L gives quizzes-L.sqlite, and
        // empty text gives quizzes.sqlite.
        final String locale = Strings.toString(App.getLocale(getContext()), true);
        final String name   = "quizzes" + (TextUtils.isEmpty(locale) ? "" : "-" + locale);

        return name + ".sqlite";
    }

    @Override
    protected void onPrepareDatabase() {
        super.onPrepareDatabase();

        final Context context = getContext();

        // Resolved in the app's database directory under the locale-dependent name, so a new
        // locale gets its own copy.
        final File   file     = context.getDatabasePath(getDatabaseFileName());
        final boolean exists = file.isFile();
        final long   lastModified;

        if (exists) {
            lastModified = file.lastModified();

        } else {
            lastModified = -1L;
        }

        // The update time and lastModified serve only the log line below; neither affects whether
        // the file is copied.
        final long appLastUpdate = App.getLastUpdate(context);

        // With the flag false, an existing file is kept even after an app update.
        boolean doIt = SHOULD_UPDATE_DB_FILE || !exists;
        if (doIt) {
            Log.i(App.TAG, ID + String.format(": DB file last modified: %,d, app last updated: %,d",
                lastModified, appLastUpdate));

            final File parent = file.getParentFile();
            // The copy writes into the database directory, which may not exist yet.
            if (!parent.isDirectory()) {
                parent.mkdirs();
            }

            try {
                Ru.copyRawResToFile(context, R.raw.quiz_db__sqlite, file);

            } catch (Throwable th) {
                Log.e(App.TAG, th.getMessage(), th);
                // A partial copy is removed and the error passed on, so no database is opened in
                // its place and the next query copies the file again.
                file.delete();
                throw new RuntimeException(th);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final Locale locale = Locale.getDefault();

        // Wrapping both locales in one-element arrays makes the comparison null-safe, as
        // Arrays.equals compares elements with equals and treats two nulls as equal.
        if (!Arrays.equals(new Object[]{this.locale.get()}, new Object[]{locale})) {
            Log.i(App.TAG, ID + " -> locale changed, restarting...");

            // Stored before restart, so a repeat of the same configuration does not trigger
            // another restart.
            this.locale.set(locale);

            restart();
        }
    }


    /**
     * Each nested interface declares one table through its annotations, and its *_id columns are
     * foreign keys to another table's _id. Questions rows link to a testament through
     * testament_id, which loadRandomQuestions filters on.
     */
    @Table(Questions.TABLE_NAME)
    public interface Questions extends BaseTable {

        String TABLE_NAME = "questions";


        @Column(type = Column.Type.TEXT, notNull = true)
        String COLUMN_QUESTION = "question";
        @Column(type = Column.Type.TEXT, notNull = true)
        String COLUMN_COMMENT = "comment";
        @Column(type = Column.Type.INTEGER, notNull = true, foreignKey = true,
                foreignKeyReferenceColumn = "_id", foreignKeyReferenceTable = Testaments.class)
        String COLUMN_TESTAMENT_ID = "testament_id";

    }

    /**
     * Answers rows belong to a question through question_id; loadAnswersAndMerge groups them by
     * that column.
     */
    @Table(Answers.TABLE_NAME)
    public interface Answers extends BaseTimingTable {

        String TABLE_NAME = "answers";


        @Column(type = Column.Type.TEXT, notNull = true)
        String COLUMN_ANSWER = "answer";
        @Column(type = Column.Type.INTEGER, notNull = true, foreignKey = true,
                foreignKeyReferenceColumn = "_id", foreignKeyReferenceTable = Questions.class)
        String COLUMN_QUESTION_ID = "question_id";

    }

    /**
     * Each row links a question to one answer id; loadCorrectAnswers reads both columns.
     */
    @Table(CorrectAnswers.TABLE_NAME)
    public interface CorrectAnswers extends BaseTimingTable {

        String TABLE_NAME = "correct_answers";


        @Column(type = Column.Type.INTEGER, notNull = true, foreignKey = true,
                foreignKeyReferenceColumn = "_id", foreignKeyReferenceTable = Questions.class)
        String COLUMN_QUESTION_ID = "question_id";
        @Column(type = Column.Type.INTEGER, notNull = true, foreignKey = true,
                foreignKeyReferenceColumn = "_id", foreignKeyReferenceTable = Answers.class)
        String COLUMN_ANSWER_ID = "answer_id";

    }

    /**
     * Name is the only column in these tables that allows null.
     */
    @Table(Testaments.TABLE_NAME)
    public interface Testaments extends BaseTable {

        String TABLE_NAME = "testaments";


        @Column(type = Column.Type.TEXT)
        String COLUMN_NAME = "name";

    }

    /**
     * Stands alone with no foreign key and stores its answer as an INTEGER column.
     */
    @Table(TrueFalseQuestions.TABLE_NAME)
    public interface TrueFalseQuestions extends BaseTable {

        String TABLE_NAME = "true_false_questions";


        @Column(type = Column.Type.TEXT, notNull = true)
        String COLUMN_QUESTION = "question";
        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_ANSWER = "answer";
        @Column(type = Column.Type.TEXT, notNull = true)
        String COLUMN_COMMENT = "comment";

    }
}
