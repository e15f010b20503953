/*
 * Checks that a drawer click and the kept-the-app event each reach both the Firebase Analytics and
 * the AppEventsLogger event lists exactly once, across two starts of MainActivity. Both lists are
 * static and cleared after the test.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.Menu;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.activities.MainActivity;
import stubs.server.StandInServers;

/** Job 23: events into the analytics stand-ins; once-only events kept once. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @After
    public void reset() {
        FirebaseAnalytics.EVENTS.clear();
        AppEventsLogger.EVENTS.clear();
    }

    @Test
    public void drawerClicksAreLoggedAndTheKeptAppEventOnlyOnce() throws Exception {
        StandInServers.start();
        Application app = RuntimeEnvironment.getApplication();
        // Backdates the install by four days (4 × 86,400,000 ms), past the three days the kept-app
        // event is named for, so it is due at the first start.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - 4 * 86_400_000L;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation)).getMenu();
        drawer.performIdentifierAction(R.id.action__daily_verses, 0);
        Robolectric.buildActivity(MainActivity.class).setup(); // a second start

        // Two starts but one count each: the second start must not log the once-only event again,
        // and the click was made once.
        assertEquals(1, firebase("user_clicks_menu_daily_verses"));
        assertEquals(1, AppEventsLogger.EVENTS.stream().filter("user_clicks_menu_daily_verses"::equals).count());
        assertEquals(1, firebase("user_kept_app_3_days"));
        assertEquals(1, AppEventsLogger.EVENTS.stream().filter("user_kept_app_3_days"::equals).count());
    }

    private static long firebase(String name) {
        // Firebase entries are pairs whose first item is the event name.
        return FirebaseAnalytics.EVENTS.stream().filter(e -> e.first.equals(name)).count();
    }
}
