/*
 * Exercises audio downloading and playback with StandInServers serving the sound files and
 * ShadowMediaPlayer given a fixed medium per file. Each test reaches AudioPlayer and
 * CloudFileDownloader through their queued service starts, which runService builds by hand, then
 * waits on Player and the file system through Start. Setup moves the local clock to just after
 * midnight so that stop times can be placed ahead or behind; tearDown stops playback and clears
 * static state that would carry into the next test. Helpers find fragments, recycler rows and
 * views, and set the stop time through the timer dialog as a user would.
 */
package app;

import static app.Start.run_for;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.activities.AudioPlayerActivity;
import app.activities.AudioPlayerEntranceActivity;
import app.activities.HomeAsUpActivity;
import app.activities.MainActivity;
import app.adapters.AdapterOfBookCloudSoundFiles;
import app.fragments.FragmentAudioPlayer;
import app.fragments.FragmentBook;
import app.fragments.FragmentBookChapter;
import app.fragments.FragmentFileDownloader;
import app.fragments.FragmentOfBookCloudSoundFiles;
import app.fragments.FragmentOfChapterCloudSoundFiles;
import app.kit.CloudSoundFile;
import app.kit.LocaleMap;
import app.kit.Player;
import app.providers.Bible;
import app.providers.CSFiles;
import app.services.AudioPlayer;
import app.services.CloudFileDownloader;
import d.fad7.fragments.RecyclerViewFragment;
import d.net.Net;
import d.sp.SimpleContract;
import stubs.server.StandInServers;

/**
 * Jobs 12 (the audio screens, the download and play services, the player tab and the player bar) and 13 (chapter
 * audio from the reading screen), and the rules they rest on. The sounds come from the stand-in media server; as
 * Robolectric's MediaPlayer decodes nothing, each sound file is given to ShadowMediaPlayer as a 60 s medium.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Kept so tearDown can restore the zone each test changes.
     */
    final TimeZone zone = TimeZone.getDefault();

    /** Puts the local time at 00:xx (a fixed-offset zone), so that 23:59 is ahead and 00:00 behind. */
    @Before public void setUp() throws Exception {
        StandInServers.start();
        int h = (int) (System.currentTimeMillis() / 3600000 % 24);
        // h is the current UTC hour. The offset is -h up to noon and 24 - h after it, which both
        // put the local time at 00:xx: at 05:xx UTC the zone is GMT-5, at 15:xx UTC it is GMT+9
        // (15 + 9 = 24).
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", h <= 12 ? -h : 24 - h)));
    }

    /** Static state kept between tests: the playing job, the books' "all downloaded" cache, the analytics lists. */
    @After public void tearDown() throws Exception {
        // Stopping first keeps a playing job of this test from running into the next one.
        AudioPlayer.stop(app);
        TimeZone.setDefault(zone);
        Field cache = AdapterOfBookCloudSoundFiles.class.getDeclaredField("CACHE_OF_DOWNLOADED_BOOK_IDS");
        cache.setAccessible(true);
        // The LocaleMap's get() may return null, when there is nothing to clear.
        Map<?, ?> downloaded = (Map<?, ?>) ((LocaleMap<?>) cache.get(null)).get();
        if (downloaded != null) downloaded.clear();
        FirebaseAnalytics.EVENTS.clear();
        AppEventsLogger.EVENTS.clear();
    }

    @Test
    public void audio_job() throws Exception { // job 12
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation)).getMenu();
        drawer.performIdentifierAction(R.id.action__downloaded_audios, 0);
        // The first visit goes through the entrance dialog; its OK opens AudioPlayerActivity.
        Intent entrance = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioPlayerEntranceActivity.class.getName(), entrance.getComponent().getClassName());
        Activity dialog = Robolectric.buildActivity(AudioPlayerEntranceActivity.class, entrance).setup().get();
        run_for(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.cmd__ok).performClick();
        assertTrue(dialog.isFinishing());
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
        // A second drawer tap skips the entrance and opens the player screen at once.
        drawer.performIdentifierAction(R.id.action__downloaded_audios, 0);
        assertEquals(AudioPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        FragmentActivity audio = Robolectric.buildActivity(AudioPlayerActivity.class, player).setup().get();
        run_for(1000);
        RecyclerView books = recycler(audio, FragmentOfBookCloudSoundFiles.class);
        // Tapping the book's icon queues the download of its chapters; runService then starts the
        // downloader.
        row(books, Bible.getBookName(app, 1)).findViewById(R.id.image__icon).performClick();
        Service downloader = runService(CloudFileDownloader.class);
        // The test expects chapters 1 to 3 of book 1; each is given to ShadowMediaPlayer once it
        // is on disk so it can be played later.
        for (int c = 1; c <= 3; c++) {
            File f = Bible.getSoundFile(app, 1, c);
            Start.until(10000, f::isFile);
            media(f);
        }
        // The downloader is expected to stop itself once the queue is done.
        Start.until(10000, () -> shadowOf(downloader).isStoppedBySelf());

        // Tapping the row itself, not its icon, opens the chapter list.
        row(books, Bible.getBookName(app, 1)).performClick();
        run_for(500);
        RecyclerView chapters = recycler(audio, FragmentOfChapterCloudSoundFiles.class);
        row(chapters, app.getString(R.string.fmt__chapter_x, 2)).performClick();
        runService(AudioPlayer.class);
        // Playback has started once Player's current uri is chapter 2's file.
        Start.until(10000, () -> Uri.fromFile(Bible.getSoundFile(app, 1, 2)).equals(Player.uri()));
        run_for(1000);
        View tab = fragment(audio, FragmentAudioPlayer.class).getView(), bar = audio.findViewById(R.id.player);
        // The title shows the Spanish book name and chapter, in line with the es folder the sound
        // files are kept in.
        assertEquals("Génesis, Capítulo 2", ((TextView) tab.findViewById(R.id.text__title)).getText().toString());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The play button toggles: the first click pauses, the second resumes.
        tab.findViewById(R.id.player__cmd__play).performClick();
        assertFalse(Player.is_playing());
        tab.findViewById(R.id.player__cmd__play).performClick();
        assertTrue(Player.is_playing());
        // Next moves to chapter 3 and last back to chapter 2, each awaited through Player's uri.
        tab.findViewById(R.id.player__cmd__play_next).performClick();
        Start.until(10000, () -> Uri.fromFile(Bible.getSoundFile(app, 1, 3)).equals(Player.uri()));
        tab.findViewById(R.id.player__cmd__play_last).performClick();
        Start.until(10000, () -> Uri.fromFile(Bible.getSoundFile(app, 1, 2)).equals(Player.uri()));

        tab.findViewById(R.id.cmd__like).performClick();
        try (Cursor c = app.getContentResolver().query(SimpleContract.getContentUri(app, CSFiles.class, CSFiles.Files.class),
                new String[] {"book_id", "chapter", "liked"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // One row for book 1, chapter 2, liked 1, joined as "1/2/1" for a single comparison.
            assertEquals("1/2/1", c.getLong(0) + "/" + c.getInt(1) + "/" + c.getInt(2));
        }

        pickStopTime(tab, 23, 59);
        // 23:59 today is ahead of the 00:xx clock set in setUp, so the picker accepts it; the
        // stored stop time has zero seconds and milliseconds.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 23); at.set(Calendar.MINUTE, 59); at.set(Calendar.SECOND, 0); at.set(Calendar.MILLISECOND, 0);
        assertEquals(at.getTimeInMillis(), AudioPlayer.stop_time());
        // A pending timer replaces the no-timer symbol in the tab.
        assertNotEquals(app.getString(R.string.symbol__no_timer), ((TextView) tab.findViewById(R.id.text__timer)).getText().toString());

        bar.findViewById(R.id.player__cmd__stop).performClick();
        run_for(500);
        // The bar's stop ends the player entirely and hides the bar.
        assertFalse(Player.is_working());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void chapter_audio_job() throws Exception { // job 13: first downloaded, then played; later played at once
        File f = Bible.getSoundFile(app, 19, 1);
        // Registered before the file exists, as ShadowMediaPlayer keys media by data source, not
        // by file content.
        media(f);
        FragmentBook.startWithActivity(app, 19, 1, 1);
        FragmentActivity book = Robolectric.buildActivity(HomeAsUpActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        run_for(1500);
        View page = null;
        for (Fragment c : book.getSupportFragmentManager().getFragments())
            if (c instanceof FragmentBookChapter && c.getArguments().getInt(FragmentBookChapter.EXTRA_CHAPTER) == 1) page = c.getView();
        // The first play has no local file, so it downloads before playing.
        page.findViewById(R.id.player__cmd__play).performClick();
        Start.until(10000, f::isFile);
        assertEquals(new File(app.getFilesDir(), "sounds/es/19/1"), f);
        // The saved file is as large as the size CloudSoundFile records.
        assertEquals(CloudSoundFile.find(app, 19, 1).size, f.length());
        runService(AudioPlayer.class);
        Start.until(10000, () -> Uri.fromFile(f).equals(Player.uri()));
        run_for(500);
        // The page's own player control hides while playback runs and returns once it stops.
        assertEquals(View.GONE, page.findViewById(R.id.player).getVisibility());

        AudioPlayer.stop(app);
        run_for(500);
        assertEquals(View.VISIBLE, page.findViewById(R.id.player).getVisibility());
        // Now the file is there, so play starts with no download and plays the same file.
        page.findViewById(R.id.player__cmd__play).performClick();
        runService(AudioPlayer.class);
        run_for(500);
        assertEquals(Uri.fromFile(f), Player.uri());
        assertEquals(f, AudioPlayer.current_file().local_file(app));
    }

    /** The download queue, a chapter the media server lacks (404), and the size limit. */
    @Test
    public void download_rules() throws Exception {
        CloudSoundFile c1 = CloudSoundFile.find(app, 1, 1), c2 = CloudSoundFile.find(app, 1, 2);
        List<CloudFileDownloader.DownloadItem> queue = new ArrayList<>(Arrays.asList(item(c1)));
        // Two items built from the same chapter compare equal, which is what lets the queue spot a
        // duplicate.
        assertTrue("a chapter already queued is found", queue.contains(item(c1)));
        assertFalse(queue.contains(item(c2)));

        File missing = Bible.getSoundFile(app, 19, 3);
        FragmentActivity a = Robolectric.buildActivity(HomeAsUpActivity.class, new Intent(app, HomeAsUpActivity.class)).setup().get();
        FragmentFileDownloader.newDefaultDialog(Bible.buildSoundUri(app, 19, 3), missing).show(a.getSupportFragmentManager());
        // A sound the media server lacks ends in the generic error toast.
        Start.until(10000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.msg__unknown_error_try_again), ShadowToast.getTextOfLatestToast());
        // A failed download leaves nothing in the chapter's folder.
        assertArrayEquals(new String[0], missing.getParentFile().list());
        Files.write(missing.toPath(), new byte[8101]); // a copy from an earlier download outlives a failed one
        // Cleared so the wait below sees only the second attempt's toast.
        ShadowToast.reset();
        FragmentFileDownloader.newDefaultDialog(Bible.buildSoundUri(app, 19, 3), missing).show(a.getSupportFragmentManager());
        Start.until(10000, () -> ShadowToast.getTextOfLatestToast() != null);
        // Gives the failed attempt time to finish before the folder is listed; the older file must
        // remain.
        run_for(200);
        assertArrayEquals(new String[] {"3"}, missing.getParentFile().list());

        String uri = Bible.buildSoundUri(app, 1, 1);
        // A limit equal to the file's size passes, and one byte less fails with the size error.
        assertEquals(c1.size, Net.downloadAsBytes(uri, null, (byte) 6, (int) c1.size, null).length);
        try {
            Net.downloadAsBytes(uri, null, (byte) 6, (int) c1.size - 1, null);
            fail();
        } catch (IOException e) {
            assertEquals("Data size exceeded max allowed", e.getMessage());
        }
    }

    /** The like toggles back off, a stop time in the past is refused, a pending one cleared, and one that passes stops playback. */
    @Test
    public void player_tab_rules() throws Exception {
        File f = Bible.getSoundFile(app, 1, 1);
        // A local file is written so play needs no download.
        Files.write(f.toPath(), new byte[8101]);
        media(f);
        AudioPlayer.play(app, CloudSoundFile.find_book(app, 1), CloudSoundFile.find(app, 1, 1), null);
        runService(AudioPlayer.class);
        FragmentActivity audio = Robolectric.buildActivity(AudioPlayerActivity.class, new Intent(app, AudioPlayerActivity.class)).setup().get();
        ((ViewPager) audio.findViewById(R.id.pager)).setCurrentItem(2);
        // Waits until AudioPlayer has a current file, so the tab has something to like.
        Start.until(10000, () -> AudioPlayer.current_file() != null);
        View tab = fragment(audio, FragmentAudioPlayer.class).getView();
        Uri likes = SimpleContract.getContentUri(app, CSFiles.class, CSFiles.Files.class);
        tab.findViewById(R.id.cmd__like).performClick();
        run_for(500);
        tab.findViewById(R.id.cmd__like).performClick();
        run_for(500);
        try (Cursor c = app.getContentResolver().query(likes, null, null, null, null)) {
            // Liking twice removes the row again, leaving the table empty.
            assertEquals(0, c.getCount());
        }

        // At 00:xx local time, 00:00 is not in the future, so the picked time is refused with a
        // toast.
        pickStopTime(tab, 0, 0);
        assertEquals(app.getString(R.string.msg__pick_a_time_in_future), ShadowToast.getTextOfLatestToast());
        // Long.MIN_VALUE is what stop_time() reports with no stop time set.
        assertEquals(Long.MIN_VALUE, AudioPlayer.stop_time());

        AudioPlayer.set_stop_time(System.currentTimeMillis() + 60000);
        // With a stop time pending, a timer tap clears it.
        tab.findViewById(R.id.cmd__timer).performClick();
        assertEquals(Long.MIN_VALUE, AudioPlayer.stop_time());

        AudioPlayer.set_stop_time(System.currentTimeMillis() + 500);
        // Half a second later the stop time passes and the player stops working.
        Start.until(10000, () -> !Player.is_working());
    }

    /** A downloaded sound that cannot be opened is not played, and leaves no player behind. */
    @Test
    public void sound_that_cannot_be_opened() throws Exception {
        File f = Bible.getSoundFile(app, 1, 1);
        Files.write(f.toPath(), new byte[8101]);
        // Robolectric throws this IOException when the player is given this file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(f)), new IOException("corrupt"));
        AudioPlayer.play(app, CloudSoundFile.find_book(app, 1), CloudSoundFile.find(app, 1, 1), null);
        runService(AudioPlayer.class);
        run_for(1000);
        assertFalse(Player.is_working());
    }

    CloudFileDownloader.DownloadItem item(CloudSoundFile c) {
        return new CloudFileDownloader.DownloadItem(c, Bible.getBookName(app, c.book_id),
                Bible.buildSoundUri(app, c.book_id, c.chapter), c.local_file(app));
    }

    void media(File f) {
        // Each file is a 60000 ms medium with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(f)), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Sets the player's stop time as a user does: the timer button, then the time picker it opens. */
    static void pickStopTime(View tab, int hour, int minute) throws Exception {
        tab.findViewById(R.id.cmd__timer).performClick();
        run_for(300);
        // The timer button opens an androidx AlertDialog holding the TimePicker.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker time = find(picker.getWindow().getDecorView(), TimePicker.class);
        time.setHour(hour);
        time.setMinute(minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run_for(500);
    }

    static Fragment fragment(FragmentActivity a, Class<? extends Fragment> c) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.getClass() == c) return f;
        throw new AssertionError(c);
    }

    static <T> T find(View v, Class<T> c) {
        // Unlike AdsTest.find, visibility is not checked; the first match in depth-first order
        // wins.
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    static RecyclerView recycler(FragmentActivity a, Class<? extends Fragment> c) {
        return ((RecyclerViewFragment) fragment(a, c)).getRecyclerView();
    }

    static View row(RecyclerView rv, String title) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.text__title);
            // Only rows laid out as children are searched; a title ending with the given text
            // counts.
            if (t != null && t.getText().toString().endsWith(title)) return rv.getChildAt(i);
        }
        throw new AssertionError(title);
    }

    Service runService(Class<? extends Service> c) {
        Intent i;
        // Skips queued starts of other services until one for c appears; with none left, the null
        // intent throws and fails the test.
        do i = shadowOf(app).getNextStartedService(); while (!c.getName().equals(i.getComponent().getClassName()));
        // Flags 0 and start id 1 stand for a first start of the service.
        return Robolectric.buildService(c, i).create().startCommand(0, 1).get();
    }
}
