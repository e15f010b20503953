package app;

import static app.Start.run_for;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import java.util.Calendar;
import java.util.TimeZone;
import d.fad7.fragments.RecyclerViewFragment;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.activities.AudioPlayerActivity;
import app.activities.AudioPlayerEntranceActivity;
import app.activities.MainActivity;
import app.fragments.FragmentAudioPlayer;
import app.fragments.FragmentOfBookCloudSoundFiles;
import app.fragments.FragmentOfChapterCloudSoundFiles;
import app.kit.Player;
import app.providers.Bible;
import app.providers.CSFiles;
import app.services.AudioPlayer;
import app.services.CloudFileDownloader;
import d.sp.SimpleContract;
import stubs.server.StandInServers;

/** Job 12: the audio screens, the download and play services, the player tab and the player bar. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    final Application app = RuntimeEnvironment.getApplication();

    final TimeZone zone = TimeZone.getDefault();

    /** Puts the local time at 00:xx (a fixed-offset zone), so that 23:59 is ahead and 00:00 behind. */
    @Before public void setUp() throws Exception {
        StandInServers.start();
        int h = (int) (System.currentTimeMillis() / 3600000 % 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", h <= 12 ? -h : 24 - h)));
    }

    @After public void tearDown() { AudioPlayer.stop(app); TimeZone.setDefault(zone); }

    @Test
    public void audio_job() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.action__downloaded_audios, 0);
        Intent entrance = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioPlayerEntranceActivity.class.getName(), entrance.getComponent().getClassName());
        Robolectric.buildActivity(AudioPlayerEntranceActivity.class, entrance).setup();
        run_for(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.cmd__ok).performClick();
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());

        FragmentActivity audio = Robolectric.buildActivity(AudioPlayerActivity.class, player).setup().get();
        run_for(1000);
        RecyclerView books = recycler(audio, FragmentOfBookCloudSoundFiles.class);
        row(books, Bible.getBookName(app, 1)).findViewById(R.id.image__icon).performClick();
        runService(CloudFileDownloader.class);
        for (int c = 1; c <= 3; c++) {
            File f = Bible.getSoundFile(app, 1, c);
            waitFor(f::isFile);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(f)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }

        row(books, Bible.getBookName(app, 1)).performClick();
        run_for(500);
        RecyclerView chapters = recycler(audio, FragmentOfChapterCloudSoundFiles.class);
        row(chapters, app.getString(R.string.fmt__chapter_x, 2)).performClick();
        runService(AudioPlayer.class);
        waitFor(() -> Uri.fromFile(Bible.getSoundFile(app, 1, 2)).equals(Player.uri()));
        run_for(1000);
        View tab = fragment(audio, FragmentAudioPlayer.class).getView(), bar = audio.findViewById(R.id.player);
        assertEquals("Génesis, Capítulo 2", ((TextView) tab.findViewById(R.id.text__title)).getText().toString());
        assertEquals(View.VISIBLE, bar.getVisibility());
        tab.findViewById(R.id.player__cmd__play).performClick();
        assertFalse(Player.is_playing());
        tab.findViewById(R.id.player__cmd__play).performClick();
        assertTrue(Player.is_playing());
        tab.findViewById(R.id.player__cmd__play_next).performClick();
        waitFor(() -> Uri.fromFile(Bible.getSoundFile(app, 1, 3)).equals(Player.uri()));
        tab.findViewById(R.id.player__cmd__play_last).performClick();
        waitFor(() -> Uri.fromFile(Bible.getSoundFile(app, 1, 2)).equals(Player.uri()));

        tab.findViewById(R.id.cmd__like).performClick();
        try (Cursor c = app.getContentResolver().query(SimpleContract.getContentUri(app, CSFiles.class, CSFiles.Files.class),
                new String[] {"book_id", "chapter", "liked"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("1/2/1", c.getLong(0) + "/" + c.getInt(1) + "/" + c.getInt(2));
        }

        tab.findViewById(R.id.cmd__timer).performClick();
        run_for(300);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker time = find(picker.getWindow().getDecorView(), TimePicker.class);
        time.setHour(23);
        time.setMinute(59);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run_for(500);
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 23); at.set(Calendar.MINUTE, 59); at.set(Calendar.SECOND, 0); at.set(Calendar.MILLISECOND, 0);
        assertEquals(at.getTimeInMillis(), AudioPlayer.stop_time());
        assertNotEquals(app.getString(R.string.symbol__no_timer), ((TextView) tab.findViewById(R.id.text__timer)).getText().toString());

        bar.findViewById(R.id.player__cmd__stop).performClick();
        run_for(500);
        assertFalse(Player.is_working());
        assertEquals(View.GONE, bar.getVisibility());
    }

    static Fragment fragment(FragmentActivity a, Class<? extends Fragment> c) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.getClass() == c) return f;
        throw new AssertionError(c);
    }

    static <T> T find(View v, Class<T> c) {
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
            if (t != null && t.getText().toString().endsWith(title)) return rv.getChildAt(i);
        }
        throw new AssertionError(title);
    }

    void runService(Class<? extends android.app.Service> c) {
        Intent i;
        do i = shadowOf(app).getNextStartedService(); while (!c.getName().equals(i.getComponent().getClassName()));
        Robolectric.buildService(c, i).create().startCommand(0, 1);
    }

    static void waitFor(BooleanSupplier ok) throws InterruptedException {
        for (int t = 0; t < 100 && !ok.getAsBoolean(); t++) run_for(100);
        assertTrue(ok.getAsBoolean());
    }
}
