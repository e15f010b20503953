/*
 * Drives the quiz through its screens under Robolectric. openQuizFromDrawer sets up the main
 * screen, fires the drawer's quiz item and builds a HomeAsUpActivity from the intent that item
 * recorded. The tests then tap answers and read the text views and the quiz fragment's arguments
 * Bundle. The static fields main, quizScreen and quiz are shared by every helper here and by
 * RatingDialogTest, so openQuizFromDrawer must run before any other helper. answer uses the
 * question list, the current index and the right-answer map stored in that Bundle to choose which
 * answer view to tap. Tests also write into the Bundle to steer the quiz, for example by
 * backdating a question's start time.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.activities.HomeAsUpActivity;
import app.activities.MainActivity;
import d.sp.SimpleContract;
import dl.bible_quiz.providers.Quizzes;
import dl.bible_quiz.providers.quizzes.Answer;
import dl.bible_quiz.providers.quizzes.Question;
import stubs.server.StandInServers;

/** Job 14: the Bible quiz from the drawer, and the rules of its scoring and timer. */
@RunWith(RobolectricTestRunner.class)
public class BibleQuizTest {

    /** The main screen, and the quiz opened from its drawer item (the main screen stopped beneath). */
    static ActivityController<MainActivity> main;
    /**
     * Kept so a test can recreate or destroy the quiz activity; quiz must be reassigned after a
     * recreate, because the text helpers read through that field.
     */
    static ActivityController<HomeAsUpActivity> quizScreen;
    static HomeAsUpActivity quiz;

    /**
     * StandInServers must be running before MainActivity is set up, and the drawer action must
     * report that it was handled.
     */
    static void openQuizFromDrawer() throws Exception {
        StandInServers.start();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        NavigationView nav = main.get().findViewById(R.id.navigation);
        // Robolectric records the started intent on the activity's shadow instead of opening
        // anything, so the quiz only exists once the next lines build it from that intent.
        assertTrue(nav.getMenu().performIdentifierAction(R.id.action__quizzes, 0));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Pausing the main screen before the quiz is set up, and stopping it afterwards, follows
        // the order of a real hand-over between activities.
        main.pause();
        quiz = (quizScreen = Robolectric.buildActivity(HomeAsUpActivity.class, intent).setup()).get();
        main.stop();
        // Waits for the questions to load: at most 100 rounds of Start.run_for(100) until the
        // content view is visible. If it never shows, the loop simply ends and the later
        // assertions fail.
        for (int i = 0; i < 100 && quiz.findViewById(R.id.dl_bible_quiz__content).getVisibility() != View.VISIBLE; i++)
            Start.run_for(100);
    }

    /**
     * Throws if the id is absent or is not a TextView.
     */
    static String text(int id) {
        return ((TextView) quiz.findViewById(id)).getText().toString();
    }

    /**
     * The quiz fragment keeps its state under FragmentQuiz.* keys in this Bundle, and the tests
     * both read it and write into it.
     */
    static Bundle quizState() {
        return quiz.getSupportFragmentManager().findFragmentById(R.id.fragment__quiz).getArguments();
    }

    /** Taps a right or a wrong answer of the question shown; returns the title of the result dialog. */
    static String answer(boolean right) {
        RecyclerView answers = quiz.findViewById(R.id.dl_bible_quiz__recycler__of_answers);
        Bundle state = quizState();
        // The current question is the list entry at the stored index; its id is the key into the
        // map from question id to right answer id.
        Question question = ((List<Question>) state.getSerializable("FragmentQuiz.questions"))
                .get(state.getInt("FragmentQuiz.question_index"));
        // Unboxing to long throws if the map has no entry for this question.
        long rightId = ((Map<Long, Long>) state.getSerializable("FragmentQuiz.correct_answers")).get(question.id);
        int i = 0;
        while (i < answers.getChildCount() && (answers.getChildItemId(answers.getChildAt(i)) == rightId) != right) i++;
        answers.getChildAt(i).performClick();
        return dismissResult();
    }

    /**
     * Used both after a tap and after a timeout. The title is read before the positive button is
     * tapped, because the tap closes the dialog.
     */
    static String dismissResult() {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(R.id.dl_bible_quiz__text__title)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame: the next answers are laid out
        return title;
    }

    /** The end-of-quiz dialog's command button at position. */
    static void clickEndCommand(int position) {
        // Takes the latest dialog, so the end-of-quiz dialog must be the last one shown; in these
        // tests position 0 is share and position 1 is rate us.
        RecyclerView commands = ShadowDialog.getLatestDialog().findViewById(R.id.fad7_f5f48ccd__fragment__recycler_view__recycler);
        commands.getChildAt(position).performClick();
        // Idling lets the command's started intent and the finishing of the quiz become visible to
        // the assertions.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void quizFromDrawerToSharedScore() throws Exception {
        openQuizFromDrawer();
        // A fresh quiz shows question 1 of 50, and its clock starts above 30 seconds.
        assertEquals("1/50", text(R.id.dl_bible_quiz__text__question_index));
        assertTrue(Integer.parseInt(text(R.id.dl_bible_quiz__text__clock)) > 30);
        int score = 0;
        // Even turns answer right and odd turns answer wrong, so 50 turns give 25 right, counted
        // from the result dialog's title.
        for (int i = 0; i < 50; i++)
            if (answer(i % 2 == 0).equals(quiz.getString(R.string.dl_bible_quiz__correct))) score++;
        assertEquals(25, score);
        // After the 50th answer the index stays at 50/50, and the counters read 25 right and 25
        // wrong.
        assertEquals("50/50 25 25", text(R.id.dl_bible_quiz__text__question_index) + " "
                + text(R.id.dl_bible_quiz__text__correct_answers) + " " + text(R.id.dl_bible_quiz__text__wrong_answers));

        clickEndCommand(0); // share score
        // The share text is the formatted score with the website string, and sharing also finishes
        // the quiz.
        Intent share = shadowOf(quiz).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(quiz.getString(R.string.dl_bible_quiz__fmt__share_score, 25, quiz.getString(R.string.dl_bible_quiz__about__app_website)),
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void rightAnswerScoresWrongAndTimedOutDoNot() throws Exception {
        openQuizFromDrawer();
        // One right and one wrong answer move the index to 3/50, with one of each counted.
        assertEquals(quiz.getString(R.string.dl_bible_quiz__correct), answer(true));
        assertEquals(quiz.getString(R.string.dl_bible_quiz__wrong), answer(false));
        assertEquals("3/50 1 1", text(R.id.dl_bible_quiz__text__question_index) + " "
                + text(R.id.dl_bible_quiz__text__correct_answers) + " " + text(R.id.dl_bible_quiz__text__wrong_answers));

        // The third question's 40 s run out while nobody answers.
        quizState().putLong("FragmentQuiz.question_start_time", System.currentTimeMillis() - 40_100L);
        // With the start time 40.1 s in the past, 700 ms of running lets the quiz's clock see the
        // expired question and show a timed-out result.
        Start.run_for(700);
        assertEquals(quiz.getString(R.string.dl_bible_quiz__text__timed_out), dismissResult());
        // A timeout counts as wrong: 4/50 with 1 right and 2 wrong, while the score stays at 1.
        assertEquals("4/50 1 2", text(R.id.dl_bible_quiz__text__question_index) + " "
                + text(R.id.dl_bible_quiz__text__correct_answers) + " " + text(R.id.dl_bible_quiz__text__wrong_answers));
        assertEquals(quiz.getString(R.string.dl_bible_quiz__fmt__score_x, 1), text(R.id.dl_bible_quiz__text__score));
        Start.run_for(400);
        assertTrue(Integer.parseInt(text(R.id.dl_bible_quiz__text__clock)) > 30); // the next question's clock starts afresh
    }

    @Test
    public void aRecreatedQuizKeepsItsQuestionAndScore() throws Exception {
        openQuizFromDrawer();
        // One right answer before recreating, so the restored screen must read 2/50, 1 right and 0
        // wrong.
        answer(true);
        String question = text(R.id.dl_bible_quiz__text__question);
        quiz = quizScreen.recreate().get(); // the phone is turned
        // The same question text must come back after the recreate, which shows that the question
        // is restored rather than drawn again.
        Start.run_for(1000);
        assertEquals("2/50 1 0 " + question, text(R.id.dl_bible_quiz__text__question_index) + " "
                + text(R.id.dl_bible_quiz__text__correct_answers) + " " + text(R.id.dl_bible_quiz__text__wrong_answers)
                + " " + text(R.id.dl_bible_quiz__text__question));
        quizScreen.pause().stop().destroy(); // its clock stops
    }

    @Test
    public void questionsLoadWithoutAQuestionsAnswersAndForAScreenLeftMeanwhile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Deletes every answer of question 2 through the content provider before the quiz loads.
        app.getContentResolver().delete(SimpleContract.getContentUri(app, Quizzes.class, Quizzes.Answers.class), "question_id=2", null);
        openQuizFromDrawer();
        Bundle state = quizState();
        List<Question> questions = (List<Question>) state.getSerializable("FragmentQuiz.questions");
        List<List<Answer>> answers = (List<List<Answer>>) state.getSerializable("FragmentQuiz.answers");
        // The question without answers is dropped, leaving 49 of the 50, and each answer list must
        // belong to the question at the same index.
        assertEquals(49, questions.size());
        for (int i = 0; i < questions.size(); i++)
            for (Answer a : answers.get(i)) assertEquals(questions.get(i).id, a.questionId);
        quizScreen.pause().stop().destroy();

        Robolectric.buildActivity(HomeAsUpActivity.class, quiz.getIntent()).create().destroy(); // left while its questions load
        // Lets the loading run past an activity already destroyed; the test passes as long as
        // nothing throws.
        Start.run_for(1000);
    }
}
