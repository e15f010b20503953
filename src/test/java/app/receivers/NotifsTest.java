/*
 * Checks that the daily verse alarms are set for 10:00 and 21:00 local time, both when the app
 * starts and after a boot broadcast. It also checks that the notification from the morning alarm
 * opens the verse its title names. Each test shifts the JVM's default time zone so the current
 * local hour is a chosen value, which fixes whether each alarm falls today or tomorrow. The steps
 * the platform takes on a device, such as delivering service starts and firing alarms, are
 * replayed by hand with Robolectric's shadows, and Start.until waits for the expected state.
 */
package app.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.Start;
import app.activities.MainActivity;
import app.activities.SplashActivity;
import app.fragments.FragmentBook;
import app.providers.Bible;
import d.fad7.ActivityWithFragments;
import d.sp.SimpleContract;
import d.wls.FgService;
import stubs.server.StandInServers;

/** Job 20: the daily-verse notifications at 10:00 and 21:00, scheduled by the app and on boot. */
@RunWith(RobolectricTestRunner.class)
public class NotifsTest {
    /**
     * Captured when the test object is built, so tearDown can restore the default zone that zoneAt
     * replaces.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** A zone where it is now 15:xx, so 10:00 is tomorrow and 21:00 today. */
    private static ZoneId zoneAt(int hour) {
        // h is the whole-hour UTC offset that puts local time at the given hour, kept within
        // -12..11; adding 36 keeps the dividend positive. Example: hour 15 at 09:xx UTC gives (15
        // - 9 + 36) % 24 - 12 = 6, and UTC+6 reads 15:xx.
        int h = (hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 36) % 24 - 12;
        ZoneId r = ZoneOffset.ofHours(h);
        // The default zone changes as well, so code that reads TimeZone.getDefault sees the same
        // local hour as the test.
        TimeZone.setDefault(TimeZone.getTimeZone(r));
        return r;
    }

    /** Plays Android's part: delivers the started FgService intent to the service. */
    private void runStartedFgService() {
        Intent intent;
        // Skips started services until FgService; if there is none, the null intent makes this
        // throw.
        do intent = shadowOf(app).getNextStartedService();
        while (!FgService.class.getName().equals(intent.getComponent().getClassName()));
        // Runs the service's start command with flags 0 and start id 1, as the system would for
        // its first start.
        Robolectric.buildService(FgService.class, intent).create().startCommand(0, 1);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void theAppSchedulesBothAndTheTapOpensTheVerse() throws Exception {
        StandInServers.start();
        ZoneId zone = zoneAt(15);
        Robolectric.buildActivity(MainActivity.class).setup();
        runStartedFgService();
        Start.until(15000, () -> alarms().size() == 2);
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms()) times.add(a.triggerAtTime);
        LocalDate today = LocalDate.now(zone);
        // At 15:xx, 10:00 has already passed, so that alarm must fall tomorrow, while 21:00 is
        // still ahead today.
        assertTrue(times.contains(today.plusDays(1).atTime(LocalTime.of(10, 0)).atZone(zone).toInstant().toEpochMilli()));
        assertTrue(times.contains(today.atTime(LocalTime.of(21, 0)).atZone(zone).toInstant().toEpochMilli()));

        // the 10:00 alarm fires: CommonReceiver -> FgService -> notification
        ShadowAlarmManager.ScheduledAlarm morning = alarms().get(0).triggerAtTime > alarms().get(1).triggerAtTime ? alarms().get(0) : alarms().get(1);
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(morning);
        // Idling the main looper lets the receiver handle the fired alarm's intent, which starts
        // FgService.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedFgService();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] shown = new Notification[1];
        Start.until(15000, () -> {
            for (Notification n : shadowOf(nm).getAllNotifications())
                if (Notification.CATEGORY_ALARM.equals(n.category)) shown[0] = n;
            return shown[0] != null;
        });
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel(shown[0].getChannelId()).getImportance());
        String title = shown[0].extras.getString(Notification.EXTRA_TITLE);
        // The title ends with ": book chapter:verse". The greedy group 1 keeps a book name that
        // contains spaces, and groups 2 and 3 take the numbers before the end of the title.
        Matcher m = Pattern.compile(": (.+) (\\d+):(\\d+)$").matcher(title);
        assertTrue(title, m.find());

        // the tap opens SplashActivity, then MainActivity, which opens that verse of that book
        while (shadowOf(app).getNextStartedActivity() != null) { }
        shown[0].contentIntent.send();
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        // the splash hands over to MainActivity (the app's message screen may start meanwhile)
        Intent[] main = new Intent[1];
        Start.until(15000, () -> {
            for (Intent i; main[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (MainActivity.class.getName().equals(i.getComponent().getClassName())) main[0] = i;
            return main[0] != null;
        });
        Robolectric.buildActivity(MainActivity.class, main[0]).setup();
        Intent book;
        do book = shadowOf(app).getNextStartedActivity();
        while (!book.hasExtra(ActivityWithFragments.EXTRA_FRAGMENT_INFO_LIST));
        ActivityWithFragments.FragmentInfo<?> info = book.<ActivityWithFragments.FragmentInfo<?>>getParcelableArrayListExtra(
            ActivityWithFragments.EXTRA_FRAGMENT_INFO_LIST).get(0);
        assertEquals(FragmentBook.class, info.cls);
        assertEquals(Integer.parseInt(m.group(2)), info.args.getInt(FragmentBook.EXTRA_CHAPTER));
        assertEquals(Integer.parseInt(m.group(3)), info.args.getInt(FragmentBook.EXTRA_VERSE));
        // Looks up the book id from the fragment arguments so its name can be compared with the
        // book in the title.
        try (Cursor c = app.getContentResolver().query(SimpleContract.getContentUri(app, Bible.class, Bible.Books.class),
                new String[] {Bible.Books.COLUMN_NAME}, "_id=" + info.args.getLong(FragmentBook.EXTRA_BOOK_ID), null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(m.group(1), c.getString(0));
        }
    }

    @Test
    public void bootSchedulesBothForTomorrowWhenBothArePast() throws Exception {
        // At 22:xx both 10:00 and 21:00 have passed, so both alarms must fall tomorrow.
        ZoneId zone = zoneAt(22);
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedFgService();
        Start.until(15000, () -> alarms().size() == 2);
        LocalDate tomorrow = LocalDate.now(zone).plusDays(1);
        for (ShadowAlarmManager.ScheduledAlarm a : alarms())
            assertTrue(a.triggerAtTime == tomorrow.atTime(10, 0).atZone(zone).toInstant().toEpochMilli()
                || a.triggerAtTime == tomorrow.atTime(21, 0).atZone(zone).toInstant().toEpochMilli());
        // Both alarms must be at different times, so the two checks above cannot both pass on one
        // time.
        assertTrue(alarms().get(0).triggerAtTime != alarms().get(1).triggerAtTime);
    }
}
