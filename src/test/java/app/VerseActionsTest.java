/*
 * Drives the popup on a verse row of an opened chapter through each of its items: the clipboard,
 * the share intent, the favourite flag, and the note as the chapter reads it back. Static helpers
 * open a book in HomeAsUpActivity, tap a verse row, read or click the popup's list, and find a
 * resumed fragment anywhere in the fragment tree. Favourites and notes change through a started
 * service. runStartedService takes the CPOExecutor intent from Robolectric's queue and runs it, so
 * each such click must be followed by that call before the popup is read again.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.activities.HomeAsUpActivity;
import app.fragments.FragmentBook;
import app.fragments.FragmentBookChapter;
import d.fad7.fragments.InputDialog;
import d.sp.services.CPOExecutor;
import stubs.server.StandInServers;

/** Job 4: the popup on a verse of a chapter (copy, share, favourite, note); the chapter's bookmark as a stored setting. */
@RunWith(RobolectricTestRunner.class)
public class VerseActionsTest {

    @Test
    public void verse_popup_copies_shares_favours_and_notes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FragmentActivity book = openBook(app, 1, 1);

        // For a verse not yet favoured the third item offers adding; the titles are compared as
        // one string, so their order matters too.
        assertEquals("[Copiar, Compartir, Añadir a favoritos, Añadir nota]", popupOnVerse(book, 1).toString());
        clickPopupItem(R.id.action__copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("EN el principio"));

        popupOnVerse(book, 1);
        clickPopupItem(R.id.action__share);
        // Share starts an ACTION_SEND activity, which Robolectric only queues, so the intent is
        // taken from that queue.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("EN el principio"));

        popupOnVerse(book, 1);
        clickPopupItem(R.id.action__add_to_favorites);
        // The flag is written only when the service is run; reading the popup before this could
        // still show the old flag.
        runStartedService(app);
        // After the write the third item flips to remove, and clicking it flips the item back once
        // the service runs again.
        assertEquals("[Copiar, Compartir, Quitar de favoritos, Añadir nota]", popupOnVerse(book, 1).toString());
        clickPopupItem(R.id.action__remove_from_favorites);
        runStartedService(app);
        assertTrue(popupOnVerse(book, 1).contains("Añadir a favoritos"));

        clickPopupItem(R.id.action__add_to_notes);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(d.fad7.R.id.fad7_f5f48ccd__edit)).setText("  mi nota  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click is let settle before the service is run, so the save intent is already queued.
        Start.run_for(300);
        runStartedService(app);
        // the dialog opens again on the note that the chapter's own query read back
        popupOnVerse(book, 1);
        clickPopupItem(R.id.action__add_to_notes);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is filled from the stored note, so the trimmed text proves the save and
        // reload round trip.
        assertEquals("mi nota", ((EditText) dialog.findViewById(d.fad7.R.id.fad7_f5f48ccd__edit)).getText().toString());

        // the note dialog keeps a caller's line limit, and its OK button is enabled again when a validator is cleared
        InputDialog input = find(book.getSupportFragmentManager(), InputDialog.class);
        // setMaxLines on an already shown dialog reaches its EditText at once.
        input.setMaxLines(3);
        assertEquals(3, ((EditText) dialog.findViewById(d.fad7.R.id.fad7_f5f48ccd__edit)).getMaxLines());
        // A digits-only validator rejects the current note text, so OK is disabled.
        input.setRegexValidator("\\d+");
        assertTrue(!dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Passing null removes the check and OK is enabled again.
        input.setRegexValidator(null);
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    /** Opens a book as the app does, in its HomeAsUpActivity, and lets the chapter load. */
    static FragmentActivity openBook(Application app, long bookId, int chapter) throws Exception {
        StandInServers.start();
        // startWithActivity only queues an intent, since Robolectric launches no activity itself,
        // so the activity is built from that intent below.
        FragmentBook.startWithActivity(app, bookId, chapter, 1);
        Intent intent = shadowOf(app).getNextStartedActivity();
        FragmentActivity activity = Robolectric.buildActivity(HomeAsUpActivity.class, intent).setup().get();
        // 1500 ms lets the chapter's verses load before rows are searched.
        Start.run_for(1500);
        return activity;
    }

    /** Taps the row of the verse and returns the titles of the popup's items. */
    static List<String> popupOnVerse(FragmentActivity activity, int verse) throws Exception {
        RecyclerView rv = find(activity.getSupportFragmentManager(), FragmentBookChapter.class).getRecyclerView();
        // Only rows attached to the RecyclerView are searched, so the verse must be laid out; the
        // match is on the row's index text.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            TextView index = row.findViewById(R.id.text__index);
            if (index != null && index.getText().toString().equals(Integer.toString(verse))) {
                // The click shows the popup, and 100 ms lets it appear before its list is read.
                row.performClick();
                Start.run_for(100);
                List<String> titles = new ArrayList<>();
                ListView list = popupList();
                for (int p = 0; p < list.getAdapter().getCount(); p++)
                    titles.add(((MenuItem) list.getAdapter().getItem(p)).getTitle().toString());
                return titles;
            }
        }
        // No laid-out row carries that number.
        throw new AssertionError("no verse " + verse);
    }

    static void clickPopupItem(int id) throws Exception {
        ListView list = popupList();
        // Items are matched by menu id, not by title, and clicked through the ListView at their
        // position.
        for (int p = 0; p < list.getAdapter().getCount(); p++)
            if (((MenuItem) list.getAdapter().getItem(p)).getItemId() == id) {
                list.performItemClick(null, p, p);
                Start.run_for(100);
                return;
            }
        throw new AssertionError("no item " + id);
    }

    private static ListView popupList() {
        // The application's latest popup is taken; it must still be showing, and its content view
        // is cast to the ListView of menu items.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ListView) popup.getContentView();
    }

    /** Plays Android's part: delivers the intent the app started to CPOExecutor, then lets cursors refresh. */
    static void runStartedService(Application app) throws Exception {
        Intent intent;
        // Services started earlier are skipped until one aimed at CPOExecutor is found; an empty
        // queue gives null, and the loop then fails on it.
        do intent = shadowOf(app).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(CPOExecutor.class.getName()));
        // The service is built and handleIntent runs directly on the test thread; 500 ms then let
        // cursors reload.
        Robolectric.buildIntentService(CPOExecutor.class, intent).create().handleIntent();
        Start.run_for(500);
    }

    /**
     * Depth-first search: each fragment of the manager is tested, then its child fragments, and
     * the first match wins; null when there is none.
     */
    static <T extends Fragment> T find(FragmentManager fm, Class<T> clazz) {
        for (Fragment f : fm.getFragments()) {
            // Only resumed fragments count, so a matching fragment that is not resumed is passed
            // over and its children are searched instead.
            if (clazz.isInstance(f) && f.isResumed())
                return clazz.cast(f);
            T child = find(f.getChildFragmentManager(), clazz);
            if (child != null)
                return child;
        }
        return null;
    }
}
