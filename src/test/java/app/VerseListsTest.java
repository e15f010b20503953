/*
 * Checks the three lists FragmentOfVerses shows from the main screen's drawer: daily verses with
 * search and share, favourite verses with their order and row click, and notes edited through the
 * app's InputDialog. Data is seeded before the app starts by writing the favorite and text_note
 * columns of verse rows through the content resolver. The splash and main activities are then
 * built from the launcher intent. Rows come from calling the adapter's onCreateViewHolder and
 * onBindViewHolder for each verse item, so every row can be read whether or not it is laid out. It
 * ends by checking that data handed over from another thread is shown, and that the list becomes
 * visible once an empty adapter gains a row.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.activities.HomeAsUpActivity;
import app.activities.MainActivity;
import app.activities.SplashActivity;
import app.adapters.AdapterOfVerses;
import app.fragments.FragmentOfVerses;
import app.providers.Bible;
import d.fad7.RvAdapter;
import d.sp.SimpleContract;
import stubs.server.StandInServers;

/** Job 8: daily verses, favourite verses and notes, the three modes of FragmentOfVerses, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class VerseListsTest {

    @Test
    public void daily_favourite_and_note_lists() throws Exception {
        StandInServers.start();
        Application app = RuntimeEnvironment.getApplication();
        mark(app, 1, "favorite", 1);
        // The pause separates the two favourite writes, so the later one, verse 3, can sort first
        // in the favourites list.
        Thread.sleep(5);
        mark(app, 3, "favorite", 1);
        // Verse 2 gets a note and no favourite flag, so it shows only in the notes list.
        mark(app, 2, "text_note", "nota vieja");
        Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Start.run_for(1000);
        // MainActivity is built from the intent the splash queued during the second it was given.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Start.run_for(1000);

        List<View> rows = open(main, R.id.action__daily_verses);
        // The daily list holds 50 verse rows before any search.
        assertEquals(50, rows.size());
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action__search).getActionView();
        // The query is set without submitting (false), yet the list narrows, so filtering follows
        // the typed text.
        search.setQuery("expansión", false);
        Start.run_for(500);
        rows = rows(main);
        // More than one and fewer than 50 rows match, and each contains the searched word.
        assertTrue(rows.size() > 1 && rows.size() < 50);
        for (View row : rows)
            assertTrue(text(row, R.id.text__content).contains("expansión"));
        // Queued activities are cleared so the next one taken is the share intent, not an earlier
        // start.
        shadowOf(app).clearNextStartedActivities();
        rows.get(0).findViewById(R.id.cmd__share).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text equals the row's shown content exactly.
        assertEquals(text(rows.get(0), R.id.text__content), share.getStringExtra(Intent.EXTRA_TEXT));

        rows = open(main, R.id.action__favorite_verses);
        // Verse 3, marked after verse 1, is listed first, so favourites come newest first.
        assertEquals("Génesis 1:3 Génesis 1:1", text(rows.get(0), R.id.text__hint) + " " + text(rows.get(1), R.id.text__hint));
        assertEquals(2, rows.size());
        rows.get(0).performClick();
        // A row click opens the verse in HomeAsUpActivity.
        assertEquals(HomeAsUpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        rows = open(main, R.id.action__favorite_verse_notes);
        assertEquals(1, rows.size());
        assertEquals("nota vieja", text(rows.get(0), R.id.text__content));
        // The edited note replaces the old one, and the row still shows its place, Génesis 1:2,
        // for verse id 2.
        assertEquals("nota nueva Génesis 1:2", editNote(main, "nota vieja", "nota nueva"));
        // a note left blank is taken off the list
        assertEquals("", editNote(main, "nota nueva", "   "));

        // a list handed over from another thread, then rows inserted into an empty adapter, are shown
        FragmentOfVerses fragment = (FragmentOfVerses) main.getSupportFragmentManager().findFragmentById(R.id.content);
        List<RvAdapter.Item> notes = new ArrayList<>(Collections.singletonList(new AdapterOfVerses.Verse(2, 1, "Génesis", 1, 2, "texto", "nota")));
        // setData runs on a new thread and is awaited; run_for then lets any work it posted to the
        // main looper run before the row is read.
        FutureTask<Void> task = new FutureTask<>(() -> ((AdapterOfVerses) fragment.getRecyclerView().getAdapter()).setData(notes), null);
        new Thread(task).start();
        task.get();
        Start.run_for(200);
        assertEquals("nota", text(rows(main).get(0), R.id.text__content));
        int[] count = {0};
        fragment.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public int getItemCount() { return count[0]; }
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) { return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { }; }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
        });
        // A bare adapter with zero items replaces the list's adapter, and the recycler is then
        // hidden.
        assertTrue(!fragment.getRecyclerView().isShown());
        count[0] = 1;
        fragment.getRecyclerView().getAdapter().notifyItemInserted(0);
        // Raising the count and announcing an insert shows the recycler again, so visibility
        // follows adapter changes and not only setAdapter.
        assertTrue(fragment.getRecyclerView().isShown());
    }

    /** Edits the first note of the list with the app's InputDialog; returns the first row's note and place after. */
    private static String editNote(MainActivity main, String old, String text) throws Exception {
        // Taps the edit button of the first row; the dialog must open on the old note.
        rows(main).get(0).findViewById(R.id.cmd__edit).performClick();
        Start.run_for(200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(d.fad7.R.id.fad7_f5f48ccd__edit);
        assertEquals(old, edit.getText().toString());
        edit.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.run_for(200);
        // The save goes through the CPOExecutor service, which is delivered by hand before the
        // rows are read again.
        VerseActionsTest.runStartedService((Application) main.getApplicationContext());
        List<View> rows = rows(main);
        // An empty list gives an empty string, which is how a note cleared to blank is seen as
        // taken off.
        return rows.isEmpty() ? "" : text(rows.get(0), R.id.text__content) + " " + text(rows.get(0), R.id.text__hint);
    }

    private static void mark(Application app, long verseId, String column, Object value) {
        ContentValues values = new ContentValues();
        // The value is stored in its string form, so the favourite flag 1 is written as the text
        // "1".
        values.put(column, value.toString());
        // Only the one verse row at the provider's item URI for verseId is updated.
        app.getContentResolver().update(SimpleContract.getContentItemUri(app, Bible.class, Bible.Verses.class, verseId), values, null, null);
    }

    /** Picks the drawer item as a user does and returns the rows of the list that opens. */
    private static List<View> open(MainActivity main, int item) throws Exception {
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(item, 0);
        // A second lets the fragment switch and its list load.
        Start.run_for(1000);
        return rows(main);
    }

    /** The verse rows of the shown list, each bound by its adapter. */
    private static List<View> rows(MainActivity main) {
        FragmentOfVerses fragment = (FragmentOfVerses) main.getSupportFragmentManager().findFragmentById(R.id.content);
        RecyclerView rv = fragment.getRecyclerView();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int p = 0; p < adapter.getItemCount(); p++)
            if (adapter.getItemViewType(p) == AdapterOfVerses.Verse.class.hashCode()) {
                // A new holder is made and bound for each position, whatever the RecyclerView has
                // laid out.
                RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(rv, adapter.getItemViewType(p));
                adapter.onBindViewHolder(holder, p);
                rows.add(holder.itemView);
            }
        return rows;
    }

    private static String text(View row, int id) {
        // The view must exist in the row and be a TextView, or this throws.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
