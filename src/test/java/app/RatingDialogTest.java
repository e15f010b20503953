/*
 * Checks when the main screen shows the dialog of its RatingFragment and where a rating leads.
 * ratingDialog finds the fragment among the main screen's fragments, and showsRating asks whether
 * its dialog is on screen. rate sets the stars, taps OK and returns the intent the shadow
 * recorded. Each start() builds a new MainActivity within the same test, which is how a second
 * start is reached. The last test reuses BibleQuizTest's static helpers and fields to reach the
 * end of the quiz.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.activities.MainActivity;
import app.fragments.RatingFragment;
import stubs.server.StandInServers;

/** Job 16: the rating dialog, on the second start and from the quiz's "rate us". */
@RunWith(RobolectricTestRunner.class)
public class RatingDialogTest {

    /** The dialog of the main screen's RatingFragment, or null when it has none. */
    static AlertDialog ratingDialog(MainActivity main) {
        // The cast assumes the first RatingFragment found holds an AlertDialog.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof RatingFragment) return (AlertDialog) ((RatingFragment) f).getDialog();
        return null;
    }

    static boolean showsRating(MainActivity main) {
        // A missing fragment or a fragment without a dialog both count as not showing.
        return ratingDialog(main) != null && ratingDialog(main).isShowing();
    }

    /**
     * Runs create, start and resume and never destroys the activity, so each call here acts as one
     * more start of the app.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Gives the shown rating dialog that many stars, taps OK and returns what it starts. */
    static Intent rate(MainActivity main, int stars) {
        AlertDialog dialog = ratingDialog(main);
        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(stars);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog must close on OK whatever the number of stars.
        assertFalse(dialog.isShowing());
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void showsOnTheSecondStartOnly() throws Exception {
        StandInServers.start();
        // No dialog on the first start, a shown dialog on the second, none again on the third.
        assertFalse(showsRating(start()));
        assertTrue(showsRating(start()));
        assertFalse(showsRating(start()));
    }

    @Test
    public void fourStarsOpenTheStorePageFewerWriteToSupport() throws Exception {
        StandInServers.start();
        start();
        MainActivity main = start();
        Intent store = rate(main, 4);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Four stars open the store page for this package.
        assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(), store.getDataString());

        // Shows the dialog again by hand to try a lower rating on the same screen.
        new RatingFragment().show(main.getSupportFragmentManager());
        ShadowLooper.idleMainLooper();
        // Three stars lead instead to a send-to intent addressed to the support e-mail.
        Intent email = rate(main, 3);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(main.getString(R.string.about__support_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void rateUsAtTheQuizEndShowsRatingOnTheMainScreen() throws Exception {
        BibleQuizTest.openQuizFromDrawer();
        BibleQuizTest.quizState().putInt("FragmentQuiz.question_index", 49); // on to the last question
        ((RecyclerView) BibleQuizTest.quiz.findViewById(R.id.dl_bible_quiz__recycler__of_answers)).getChildAt(0).performClick();
        BibleQuizTest.dismissResult();
        BibleQuizTest.clickEndCommand(1); // rate us
        assertTrue(BibleQuizTest.quiz.isFinishing());
        BibleQuizTest.main.restart().resume(); // back on the main screen
        ShadowLooper.idleMainLooper();
        // The rating shows on the main screen once it is resumed, not in the quiz where rate us
        // was chosen.
        assertTrue(showsRating(BibleQuizTest.main.get()));
    }
}
