/*
 * Runs the reading features end to end under Robolectric by finding views and tapping them as a
 * user would. Every activity is built through open, which records its controller in OPENED so that
 * closeAll can tear it down after each test. launch adds time for loading through Start.run_for.
 * next polls the application's shadow for the activity the app asked to start and asserts its
 * class. startApp goes from the launcher intent through SplashActivity to MainActivity, and openAt
 * reaches the book screen through FragmentBook.startWithActivity. texts and clickText walk view
 * trees for shown TextViews by id, and pick drives the chapter and verse picker dialogs.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.activities.HomeAsUpActivity;
import app.activities.MainActivity;
import app.activities.SplashActivity;
import app.fragments.FragmentBook;
import app.fragments.FragmentBookChapter;
import app.fragments.FragmentOfBookGroups;
import app.fragments.FragmentOfBooks;
import app.kit.Theme;
import stubs.server.StandInServers;

/** Jobs 1, 2, 3, 5, 6 and 7 as a user runs them: start, browse, read, bookmark, text size, theme. */
@RunWith(RobolectricTestRunner.class)
public class ReadingJobsTest {

    /**
     * The Robolectric application, used for building intents, reaching the package manager and
     * reading the shadow's started activities.
     */
    static final Application APP() { return RuntimeEnvironment.getApplication(); }

    /**
     * Static state shared across tests, so closeAll must empty it after every test.
     */
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    /** Closes the activities a test opened, so none of them lives on into the next test, and resets the night mode. */
    @After
    public void closeAll() {
        // Closes the newest activity first. An activity that finished during the test may throw
        // when driven again; that error is ignored so the rest still close.
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            try { OPENED.get(i).pause().stop().destroy(); } catch (RuntimeException ignored) { /* already finished */ }
        }
        OPENED.clear();
        // Night mode is a process-wide default, so without this reset a theme test would leave the
        // next test in night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    /**
     * Every activity a test opens should go through here, or closeAll will not tear it down.
     */
    static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        OPENED.add(controller);
        return controller;
    }

    /** The next activity the app starts, waiting as a phone would (the splash may wait for its ad). */
    static Intent next(Class<? extends Activity> expected) throws Exception {
        Intent next = null;
        // Polls every 100 ms for at most 10 s. Intents of other classes are read and dropped, so
        // only the first matching one is returned.
        for (int t = 0; (next == null || !next.getComponent().getClassName().equals(expected.getName())) && t < 10000; t += 100) {
            Start.run_for(100);
            next = shadowOf(APP()).getNextStartedActivity();
        }
        // If the wait ends with nothing started, or with another class, the test fails here.
        assertNotNull("nothing started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Gives the activity 1200 ms after setup to load its content before the caller checks views.
     */
    static <T extends Activity> T launch(Class<T> cls, Intent intent) throws Exception {
        T activity = open(cls, intent).get();
        Start.run_for(1200);
        return activity;
    }

    /** Launcher intent -> SplashActivity -> the activity it hands over to. */
    static MainActivity startApp() throws Exception {
        StandInServers.start();
        // The package manager's launch intent reaches SplashActivity the way the home screen
        // would.
        Intent launcher = APP().getPackageManager().getLaunchIntentForPackage(APP().getPackageName());
        open(SplashActivity.class, launcher);
        // The main screen is built from the intent that the splash handed over.
        return launch(MainActivity.class, next(MainActivity.class));
    }

    /** The book list of the shown testament tab. */
    static RecyclerView shownBooks(MainActivity main) {
        // The main content fragment holds one FragmentOfBooks per testament tab as child
        // fragments; the shown one is found through isMenuVisible, which relies on the pager
        // marking only its current page's menu as visible.
        Fragment groups = main.getSupportFragmentManager().findFragmentById(R.id.content);
        for (Fragment f : groups.getChildFragmentManager().getFragments())
            if (f instanceof FragmentOfBooks && f.isMenuVisible()) return ((FragmentOfBooks) f).getRecyclerView();
        throw new AssertionError("no book list shown");
    }

    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        // Depth-first walk; views that are hidden, or that sit under a hidden parent, fail isShown
        // and are skipped.
        if (root.getId() == id && root instanceof TextView && root.isShown()) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i), id));
        return out;
    }

    static void clickText(View root, int id, String text) {
        // root must be a RecyclerView, and only its laid-out children are searched, so an item
        // scrolled out of view is missed; that is why the browse test searches for the book before
        // clicking it.
        RecyclerView rv = (RecyclerView) root;
        for (int i = 0; i < rv.getChildCount(); i++)
            if (texts(rv.getChildAt(i), id).contains(text)) { rv.getChildAt(i).performClick(); return; }
        throw new AssertionError(text + " not shown");
    }

    /** Picks a number in the number picker dialog shown last; returns how many numbers it offered. */
    static int pick(String title, int number) throws Exception {
        // Reads the latest dialog, and the title check makes sure it is the picker the caller
        // expects.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.text__title)).getText().toString());
        RecyclerView numbers = dialog.findViewById(R.id.fad7_f5f48ccd__fragment__recycler_view__recycler);
        // Numbers start at 1 and positions at 0, so picking 28 scrolls to position 27. The scroll
        // and the 100 ms that follow bring that holder into layout, so the lookup on the next
        // lines finds it.
        numbers.scrollToPosition(number - 1);
        Start.run_for(100);
        numbers.findViewHolderForAdapterPosition(number - 1).itemView.performClick();
        Start.run_for(300);
        // Read after the click, this gives how many numbers the picker offered, for example 16
        // chapters.
        return numbers.getAdapter().getItemCount();
    }

    /** The book screen at a place, started the way the app's own links start it. */
    static HomeAsUpActivity openAt(long bookId, int chapter, int verse) throws Exception {
        StandInServers.start();
        // Uses the app's own start method with the application context, then waits for the
        // HomeAsUpActivity it starts.
        FragmentBook.startWithActivity(APP(), bookId, chapter, verse);
        return launch(HomeAsUpActivity.class, next(HomeAsUpActivity.class));
    }

    static String currentTab(HomeAsUpActivity book) {
        ViewPager pager = book.findViewById(R.id.pager);
        // The title of the current pager page, which tests compare with fmt__chapter_x for the
        // expected chapter.
        return pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString();
    }

    /** The chapter page shown. */
    static View shownChapter(HomeAsUpActivity book) {
        ViewPager pager = book.findViewById(R.id.pager);
        // For a fragment pager adapter, instantiateItem at the current position gives back the
        // fragment it already holds, so this reads the view of the page on screen.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    @Test
    public void start_shows_the_main_screen_with_the_books_of_the_old_testament() throws Exception {
        MainActivity main = startApp();
        assertTrue(main.findViewById(R.id.toolbar).isShown());
        assertTrue(main.findViewById(R.id.bottom_navigation).isShown());
        assertTrue(main.findViewById(R.id.navigation) instanceof NavigationView);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof FragmentOfBookGroups);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(main.getString(R.string.text__old_testament), tabs.getTabAt(0).getText().toString());
        assertEquals(main.getString(R.string.text__new_testament), tabs.getTabAt(1).getText().toString());
        // The old testament tab is selected at start, so its book list shows Génesis.
        assertEquals(0, tabs.getSelectedTabPosition());
        assertTrue(texts(shownBooks(main), R.id.text__title).contains("Génesis"));
    }

    @Test
    public void exit_item_of_the_main_menu_leaves_from_any_section() throws Exception {
        StandInServers.start();
        MainActivity main = launch(MainActivity.class, new Intent(APP(), MainActivity.class));
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.action__daily_verses, 0);
        Start.run_for(300);
        // clickMenuItem is true only when the item was handled, and exit must finish the main
        // screen.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action__exit));
        assertTrue(main.isFinishing());
    }

    @Test
    public void browse_picks_a_book_a_chapter_and_a_verse_and_opens_the_book_there() throws Exception {
        MainActivity main = startApp();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        Start.run_for(300);
        ReadingRulesTest.search(main, "Romanos");
        clickText(shownBooks(main), R.id.text__title, "Romanos");
        Start.run_for(300);
        // Chapter 8 is picked from 16 and verse 28 from 39; the book screen then opens on the
        // chapter 8 tab, and that verse is in the shown page.
        assertEquals(16, pick(main.getString(R.string.text__select_chapter), 8));
        assertEquals(39, pick(main.getString(R.string.text__select_verse), 28));
        HomeAsUpActivity book = launch(HomeAsUpActivity.class, next(HomeAsUpActivity.class));
        assertEquals(book.getString(R.string.fmt__chapter_x, 8), currentTab(book));
        assertTrue(texts(shownChapter(book), R.id.text__content).contains(
                "Y sabemos que á los que á Dios aman, todas las cosas les ayudan á bien, es á saber, á los que conforme al propósito son llamados."));
    }

    @Test
    public void read_shows_the_chapter_verses_and_jumps_to_another_chapter() throws Exception {
        // Book 43 at chapter 3, verse 16 has 21 chapter tabs and shows the verse that starts with
        // the quoted words.
        HomeAsUpActivity book = openAt(43, 3, 16);
        TabLayout tabs = book.findViewById(R.id.tab_layout);
        assertEquals(21, tabs.getTabCount());
        assertEquals(book.getString(R.string.fmt__chapter_x, 3), currentTab(book));
        assertTrue(texts(shownChapter(book), R.id.text__content).stream().anyMatch(t -> t.startsWith("Porque de tal manera amó Dios")));

        // The page's own select-chapter command runs the same two pickers; choosing chapter 1 of
        // 21 and verse 5 of 51 finishes this screen and starts another book screen on chapter 1.
        shownChapter(book).findViewById(R.id.cmd__select_chapter).performClick();
        Start.run_for(300);
        assertEquals(21, pick(book.getString(R.string.text__select_chapter), 1));
        assertEquals(51, pick(book.getString(R.string.text__select_verse), 5));
        assertTrue(book.isFinishing());
        HomeAsUpActivity other = launch(HomeAsUpActivity.class, next(HomeAsUpActivity.class));
        assertEquals(book.getString(R.string.fmt__chapter_x, 1), currentTab(other));
    }

    @Test
    public void bookmark_of_a_chapter_opens_it_again_from_the_last_reading_bar() throws Exception {
        HomeAsUpActivity book = openAt(1, 2, 1);
        // Bookmarking chapter 2 of book 1 confirms with a toast; the next main screen then shows a
        // last-reading bar reading Génesis 2:1, and tapping it reopens chapter 2.
        assertTrue(shadowOf(book).clickMenuItem(R.id.action__bookmark));
        Start.run_for(300);
        assertEquals(book.getString(R.string.text__bookmarked), ShadowToast.getTextOfLatestToast());

        MainActivity main = launch(MainActivity.class, new Intent(APP(), MainActivity.class));
        View bar = main.findViewById(R.id.container__last_reading);
        assertTrue(bar.isShown());
        assertEquals("Génesis 2:1", ((TextView) main.findViewById(R.id.text__last_reading)).getText().toString());
        bar.performClick();
        HomeAsUpActivity again = launch(HomeAsUpActivity.class, next(HomeAsUpActivity.class));
        assertEquals(again.getString(R.string.fmt__chapter_x, 2), currentTab(again));
    }

    @Test
    public void text_size_from_the_chapter_menu_applies_to_the_open_chapters() throws Exception {
        HomeAsUpActivity book = openAt(1, 1, 1);
        // Sizes are compared in pixels through scaledDensity: 16 sp at start, and 18 sp after two
        // taps on increment, within 0.01 to absorb float rounding.
        float sp = book.getResources().getDisplayMetrics().scaledDensity;
        TextView verse = shownChapter(book).findViewById(R.id.text__content);
        assertEquals(16 * sp, verse.getTextSize(), 0.01);
        assertTrue(shadowOf(book).clickMenuItem(R.id.action__text_size));
        Start.run_for(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cmd__increment).performClick();
        dialog.findViewById(R.id.cmd__increment).performClick();
        Start.run_for(300);
        ViewPager pager = book.findViewById(R.id.pager);
        assertTrue(pager.getChildCount() >= 2); // the shown chapter and the one beside it
        // Every page the pager holds must take the new size, not only the one on screen.
        for (int i = 0; i < pager.getChildCount(); i++)
            assertEquals(18 * sp, ((TextView) pager.getChildAt(i).findViewById(R.id.text__content)).getTextSize(), 0.01);
    }

    @Test
    public void theme_item_of_the_drawer_restarts_the_app_in_the_night_theme() throws Exception {
        MainActivity main = startApp();
        NavigationView nav = main.findViewById(R.id.navigation);
        // The drawer's theme item names the current theme, which is day at start.
        String day = main.getString(R.string.fmt__theme_x, main.getString(R.string.theme__day__name));
        assertEquals(day, nav.getMenu().findItem(R.id.action__theme).getTitle().toString());
        // Choosing the item finishes the main screen and restarts at SplashActivity with
        // FLAG_ACTIVITY_CLEAR_TASK, so the whole task is replaced.
        nav.getMenu().performIdentifierAction(R.id.action__theme, 0);
        assertTrue(main.isFinishing());
        Intent restart = next(SplashActivity.class);
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        open(SplashActivity.class, restart);
        // The night default is in effect by the time the splash has been set up from the restart
        // intent, before the main screen follows.
        assertEquals(Theme.NIGHT.mode, AppCompatDelegate.getDefaultNightMode());
        MainActivity night = launch(MainActivity.class, next(MainActivity.class));
        String nightTitle = night.getString(R.string.fmt__theme_x, night.getString(R.string.theme__night__name));
        assertEquals(nightTitle, ((NavigationView) night.findViewById(R.id.navigation)).getMenu().findItem(R.id.action__theme).getTitle().toString());
    }

    @Test
    public void theme_item_of_the_chapter_menu_reopens_the_same_chapter_in_the_night_theme() throws Exception {
        // From a chapter, the theme item restarts through the splash and the main screen, after
        // which a book screen is started again on chapter 2.
        HomeAsUpActivity book = openAt(1, 2, 1);
        assertTrue(shadowOf(book).clickMenuItem(R.id.action__theme));
        assertTrue(book.isFinishing());
        open(SplashActivity.class, next(SplashActivity.class));
        assertEquals(Theme.NIGHT.mode, AppCompatDelegate.getDefaultNightMode());
        launch(MainActivity.class, next(MainActivity.class));
        HomeAsUpActivity again = launch(HomeAsUpActivity.class, next(HomeAsUpActivity.class));
        assertEquals(again.getString(R.string.fmt__chapter_x, 2), currentTab(again));
    }
}
