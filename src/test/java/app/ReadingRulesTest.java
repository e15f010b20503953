/*
 * Checks, under Robolectric, the rules beneath the reading screens: the book search on the main
 * screen, the chapter and verse counts of the Bible provider, the stored last place, the limits on
 * the stored text size and the stored theme. Screens are started and read through static helpers
 * of ReadingJobsTest. Time is let pass with Start.run_for so background loads and the main looper
 * settle before each assertion. After each test, ReadingJobsTest's closeAll runs and
 * FirebaseAnalytics.EVENTS is emptied.
 */
package app;

import static app.ReadingJobsTest.APP;
import static app.ReadingJobsTest.openAt;
import static app.ReadingJobsTest.shownBooks;
import static app.ReadingJobsTest.shownChapter;
import static app.ReadingJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.activities.HomeAsUpActivity;
import app.activities.MainActivity;
import app.adapters.AdapterOfBookChapterVerses;
import app.fragments.FragmentBookChapter;
import app.fragments.FragmentOfTextSizes;
import app.kit.Theme;
import app.providers.Bible;
import d.sp.simplesettings.SimpleSettingsProvider;

/** The rules the reading jobs rest on: book search, Bible counts, the last place, text size limits, the theme value. */
@RunWith(RobolectricTestRunner.class)
public class ReadingRulesTest {

    @After
    public void clearEvents() {
        new ReadingJobsTest().closeAll();
        // Emptying the recorded events means the night-mode count in the theme test sees only that
        // test's events.
        FirebaseAnalytics.EVENTS.clear();
    }

    /**
     * Types the query into the toolbar's search view and submits it (the second argument is true).
     * It then lets 600 ms pass so the filtered list has loaded before the caller reads it.
     */
    static void search(MainActivity main, String query) throws Exception {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action__search).getActionView()).setQuery(query, true);
        Start.run_for(600);
    }

    @Test
    public void search_narrows_the_books_of_the_tab_and_an_empty_query_shows_all_again() throws Exception {
        MainActivity main = ReadingJobsTest.startApp();
        // The unfiltered count is kept so the last step can check that a blank query brings the
        // whole list back.
        int all = shownBooks(main).getAdapter().getItemCount();
        // An upper-case query that matches inside the word finds exactly one book, so matching
        // ignores case and is not limited to a prefix.
        search(main, "XOD");
        assertEquals(Arrays.asList("Éxodo"), texts(shownBooks(main), R.id.text__title));
        search(main, "Juan"); // a book of the other testament
        assertEquals(0, shownBooks(main).getAdapter().getItemCount());
        search(main, "d'a"); // a quote in the query is text, not SQL
        assertEquals(0, shownBooks(main).getAdapter().getItemCount());
        // Two spaces count as an empty query, so the count returns to the one taken before any
        // search.
        search(main, "  ");
        assertEquals(all, shownBooks(main).getAdapter().getItemCount());
    }

    @Test
    public void bible_counts_chapters_and_verses_and_gives_zero_for_what_it_lacks() {
        Context context = APP();
        // A book has its chapter count, and an id with no book gives 0 rather than an error; the
        // same holds for a chapter past the end in getVerseCount.
        assertEquals(50, Bible.getChapterCount(context, 1));
        assertEquals(0, Bible.getChapterCount(context, 999));
        assertEquals(31, Bible.getVerseCount(context, 1, 1));
        assertEquals(36, Bible.getVerseCount(context, 43, 3));
        assertEquals(0, Bible.getVerseCount(context, 43, 22));
    }

    @Test
    public void bookmark_keeps_the_first_fully_shown_verse_and_a_second_press_clears_it() throws Exception {
        // Nothing is stored at the start, so getLastPlace returns null rather than a default
        // place.
        assertNull(FragmentBookChapter.getLastPlace(APP()));
        HomeAsUpActivity book = openAt(43, 3, 16);
        RecyclerView verses = shownChapter(book).findViewById(R.id.fad7_f5f48ccd__fragment__recycler_view__recycler);
        // Opening at verse 16 scrolls the list, so the first fully visible row is past position 0,
        // as the assert below checks.
        int first = ((LinearLayoutManager) verses.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // The verse number is read from that row, because the bookmark keeps the first completely
        // visible row rather than the verse passed to openAt.
        String shown = ((TextView) verses.findViewHolderForAdapterPosition(first).itemView.findViewById(R.id.text__index)).getText().toString();
        assertTrue(first > 0);

        // The first press stores book, chapter and the shown row's verse number.
        shadowOf(book).clickMenuItem(R.id.action__bookmark);
        FragmentBookChapter.LastPlace place = FragmentBookChapter.getLastPlace(APP());
        assertEquals(43, place.bookId);
        assertEquals(3, place.chapter);
        assertEquals(shown, Integer.toString(place.verse));

        // A second press on the same item removes the stored place and shows the unbookmarked
        // toast.
        shadowOf(book).clickMenuItem(R.id.action__bookmark);
        assertEquals(book.getString(R.string.text__unbookmarked), ShadowToast.getTextOfLatestToast());
        assertNull(FragmentBookChapter.getLastPlace(APP()));
    }

    @Test
    public void text_size_stays_within_12_and_36_sp() throws Exception {
        Context context = APP();
        // 11 and 37 lie just outside the 12 to 36 range and are refused with false.
        assertFalse(AdapterOfBookChapterVerses.saveTextSizeSp(context, 11));
        assertFalse(AdapterOfBookChapterVerses.saveTextSizeSp(context, 37));
        // 40 is written straight into settings, past saveTextSizeSp's check, to test the load path
        // on its own.
        SimpleSettingsProvider.SimpleSettings.setValue(context, "495480fc-d8d0a0f1-b52b2e25-94136d2b.AdapterOfBookChapterVerses.text_size_sp", 40);
        assertEquals(16, AdapterOfBookChapterVerses.loadTextSizeSp(context)); // a stored size out of range counts as the default
        // 36, the upper end, is accepted, so the dialog opens on the maximum.
        assertTrue(AdapterOfBookChapterVerses.saveTextSizeSp(context, 36));

        HomeAsUpActivity activity = ReadingJobsTest.open(HomeAsUpActivity.class, null).get();
        FragmentOfTextSizes.showAsDialog(activity.getSupportFragmentManager());
        Start.run_for(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Incrementing at the maximum leaves the size at 36.
        dialog.findViewById(R.id.cmd__increment).performClick();
        assertEquals(36, AdapterOfBookChapterVerses.loadTextSizeSp(context));
        dialog.findViewById(R.id.cmd__decrement).performClick();
        dialog.findViewById(R.id.cmd__decrement).performClick();
        Start.run_for(300);
        assertEquals(34, AdapterOfBookChapterVerses.loadTextSizeSp(context));
        // Two decrements take 36 to 34, and the seek bar's progress is the size minus 12, so 34
        // shows as progress 22.
        assertEquals(34 - 12, ((SeekBar) dialog.findViewById(R.id.seek_bar)).getProgress());
    }

    @Test
    public void theme_switches_between_day_and_night_and_reports_only_night() {
        Context context = APP();
        // DUSK is neither DAY nor NIGHT; writing it directly checks how load treats an unknown
        // value.
        SimpleSettingsProvider.SimpleSettings.setValue(context, "1f70f6d5-fad2899e-84b733b8-9330438f.Theme.theme", "DUSK");
        assertEquals(Theme.DAY, Theme.load(context)); // an unknown stored value counts as day
        // Each switch returns true, and two switches go from day to night and back to day.
        assertTrue(Theme.switchTheme(context));
        assertEquals(Theme.NIGHT, Theme.load(context));
        assertTrue(Theme.switchTheme(context));
        assertEquals(Theme.DAY, Theme.load(context));
        // Only the move to night logs user_changes_to_night_mode, so two switches give one such
        // event.
        assertEquals(1, FirebaseAnalytics.EVENTS.stream().filter(e -> e.first.equals("user_changes_to_night_mode")).count());
    }
}
