package dl.app_messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.R;
import app.Start;
import app.activities.ActivityOfAppMessages;
import app.activities.MainActivity;
import d.sp.SimpleContract;
import stubs.server.StandInServers;

/** Job 21: app messages from the messages server, stored, announced and opened in ActivityOfAppMessages. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private static final String APP = "com.example.la_biblia_reina_valera";
    /**
     * JUnit builds a fresh instance for each test, so this is the list as it stood before this
     * test added anything.
     */
    private final List<String[]> saved = new ArrayList<>(StandInServers.MESSAGES);
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandInServers.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        StandInServers.MESSAGES.clear();
        StandInServers.MESSAGES.addAll(saved);
    }

    /**
     * One server row: id, app id, start and end as decimal strings, the fixed language "en", the
     * title, the title wrapped in a paragraph as body, and an empty last field.
     */
    private static String[] message(String id, long start, long end, String title) {
        return new String[] {id, APP, Long.toString(start), Long.toString(end), "en", title, "<p>" + title + "</p>", ""};
    }

    /**
     * Only notifications whose channel id starts with the tag are counted, so other notifications
     * the app posts don't affect the waits.
     */
    private List<Notification> shown() {
        List<Notification> r = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (n.getChannelId().startsWith(D.TAG)) r.add(n);
        return r;
    }

    /** The titles of the message notifications (a download re-announces the current messages). */
    private Set<String> titles() {
        Set<String> r = new HashSet<>();
        for (Notification n : shown()) r.add(n.extras.getString(Notification.EXTRA_TITLE));
        return r;
    }

    private int stored() {
        // Counts every row, with no projection or filter; the cursor is closed by
        // try-with-resources.
        try (Cursor c = app.getContentResolver().query(SimpleContract.getContentUri(app, MessageProvider.class, MessageProvider.Messages.class),
                null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void eachNotificationOpensItsMessage() throws Exception {
        // With the entry already listed, this makes two current messages, so the wait below is for
        // two distinct titles.
        StandInServers.MESSAGES.add(message("second", -3600, 3600, "Second"));
        Robolectric.buildActivity(MainActivity.class).setup();
        Start.until(15000, () -> titles().size() == 2);
        for (Notification n : shown()) {
            // Drains the queue of started activities so the next one read is the one this
            // notification's intent starts.
            while (shadowOf(app).getNextStartedActivity() != null) { }
            n.contentIntent.send();
            Activity a = Robolectric.buildActivity(ActivityOfAppMessages.class, shadowOf(app).getNextStartedActivity()).setup().get();
            assertEquals(n.extras.getString(Notification.EXTRA_TITLE), a.getTitle().toString());
            // ok opens the message's link, if it has one, and closes
            a.findViewById(R.id.cmd__ok).performClick();
            Intent link = shadowOf(app).getNextStartedActivity();
            assertEquals("Welcome".contentEquals(a.getTitle()) ? "https://example.org/" : null, link == null ? null : link.getDataString());
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void onlyCurrentMessagesAreShownAndAnEmptyReplyDeletesAll() throws Exception {
        StandInServers.MESSAGES.add(message("later", 3600, 7200, "Later"));
        StandInServers.MESSAGES.add(message("expired", -7200, -3600, "Expired"));
        // Builds the intent and notification by hand so downloadMessages can be called without
        // MainActivity.
        MsgIntent msgIntent = new MsgIntent(ActivityOfAppMessages.newIntent(app), MsgIntent.Type.ACTIVITY);
        Notif notif = new Notif(R.drawable.ic__stat__main, R.mipmap.launcher_icon,
            PendingIntent.getActivity(app, 0, msgIntent.intent, PendingIntent.FLAG_UPDATE_CURRENT));
        Start.until(15000, () -> {
            // A download is started only while nothing is stored, so polls don't pile up
            // downloads; three rows means the later and expired messages are stored too, beside
            // the one already listed.
            if (stored() == 0) Jobs.downloadMessages(app, notif, msgIntent);
            return stored() == 3 && !shown().isEmpty();
        });
        StandInServers.MESSAGES.clear();
        Start.until(15000, () -> {
            // Downloads on each poll, because the row count stays above zero until a download of
            // the empty reply has removed all rows.
            Jobs.downloadMessages(app, notif, msgIntent);
            return stored() == 0;
        });
        // Earlier notifications stay posted; only "Welcome" was ever announced, as "Later" and
        // "Expired" are not current.
        assertEquals(Collections.singleton("Welcome"), titles());
    }

    @Test
    public void aServerWithAnotherCertificateSerialIsRefused() throws Exception {
        // setupHttps is looked up with getDeclaredMethod and made accessible; it is invoked with a
        // null receiver, so it is static.
        Method setup = Jobs.class.getDeclaredMethod("setupHttps", HttpsURLConnection.class);
        setup.setAccessible(true);
        HttpsURLConnection ours = (HttpsURLConnection) setup.invoke(null, new URL("https://127.0.0.1:"
            + System.getProperty("app.messages_port") + "/all-messages-for-one-app").openConnection());
        // Any HTTP status shows the handshake passed; this request is expected to get 400.
        assertEquals(400, ours.getResponseCode());
        HttpsURLConnection other = (HttpsURLConnection) setup.invoke(null, new URL(System.getProperty("app.media_server")).openConnection());
        // The media server's certificate is refused during the handshake, before any status is
        // read.
        assertThrows(SSLHandshakeException.class, other::getResponseCode);
    }
}
