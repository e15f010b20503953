/*
 * Checks the ad places with StandInServers running: the main screen keeps working when no ad is
 * filled, the splash interstitial follows a per-place switch downloaded by SyncService, and ad
 * clicks over the Remote Config limit block ads and restart MainActivity. The switches, the
 * Firebase event list and the click counts are static and cleared after each test. The helpers
 * sync, assertMain and find are shared within the package; AdRemovalTest also uses find.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.activities.AdActivity;
import app.activities.MainActivity;
import app.activities.SplashActivity;
import app.ads.AdClicks;
import app.fragments.AdFragment;
import app.kit.AppSettings;
import dl.ad_settings.AdPlace;
import dl.ad_settings.SyncService;
import stubs.server.StandInServers;

/** Job 19: ads through the ad stand-in (no fill), per-place switches from the ad-settings server, click limits. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @After
    public void reset() {
        StandInServers.AD_SWITCHES.clear();
        FirebaseAnalytics.EVENTS.clear();
        AdClicks.clear();
    }

    @Test
    public void mainScreenAdsGetNoFillAndTheAppGoesOn() throws Exception {
        StandInServers.start();
        // Stopping at start lets the banner fragment be checked before later steps may swap it
        // out.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).create().start();
        Fragment banner = screen.get().getSupportFragmentManager().findFragmentById(R.id.fragment__ad__container);
        assertTrue(banner instanceof AdFragment); // the banner, till the cross-promotion card takes its place
        MainActivity main = screen.postCreate(null).resume().visible().get();
        TypedValue floating = new TypedValue();
        main.getTheme().resolveAttribute(android.R.attr.windowIsFloating, floating, true);
        // A data of 0 means windowIsFloating resolves to false in the main screen's theme.
        assertEquals("the exit popup's dialog style stays off the screen's theme", 0, floating.data);
        Start.run_for(500);
        assertNotNull("the books list keeps its native row, blank", find(main.getWindow().getDecorView(), UnifiedNativeAdView.class));
        // With no fill nothing is loaded, so showing the interstitial must report false.
        assertFalse(main.isInterstitialAdLoaded(AdPlace.INTERSTITIAL));
        assertFalse(main.showInterstitialAd(AdPlace.INTERSTITIAL, null));
        main.onBackPressed(); // exit from the Bible content: no native ad loaded, so no exit popup
        Start.run_for(200);
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            assertFalse(f instanceof AdActivity.NativeAdFragment);
        assertTrue(main.isFinishing());
    }

    @Test
    public void syncedSwitchTurnsTheSplashInterstitialOffAndOn() throws Exception {
        StandInServers.start();
        Application app = RuntimeEnvironment.getApplication();
        // The server key is built per place, so only SPLASH_INTERSTITIAL is switched.
        String key = AdPlace.SPLASH_INTERSTITIAL.makeServerKey(app);

        StandInServers.AD_SWITCHES.put(key, false);
        sync(app);
        assertFalse(AdPlace.SPLASH_INTERSTITIAL.isEnabled(app));
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertMain(shadowOf(app).getNextStartedActivity()); // at once, no interstitial to wait for

        StandInServers.AD_SWITCHES.put(key, true);
        sync(app);
        assertTrue(AdPlace.SPLASH_INTERSTITIAL.isEnabled(app));
        Robolectric.buildActivity(SplashActivity.class).setup();
        Start.run_for(1000);
        assertNull("waits for its interstitial", shadowOf(app).getNextStartedActivity());
        // peek leaves the intent queued, so the next line still reads it.
        Start.until(10000, () -> shadowOf(app).peekNextStartedActivity() != null); // no fill: goes on after the wait
        assertMain(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void clicksOverTheRemoteConfigLimitBlockAdsAndRestart() throws Exception {
        StandInServers.start();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup(); // sets the Remote Config defaults: 3 clicks a place
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Three clicks on one place stay within the limit: ads are not blocked and nothing
        // restarts, yet both click events are logged.
        for (int i = 0; i < 3; i++) AdClicks.report(app, AdPlace.NATIVE_TESTAMENTS);
        assertFalse(AppSettings.Ads.isBlocked(app));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(FirebaseAnalytics.EVENTS.stream().anyMatch(e -> e.first.equals("native_testaments_ad_clicked_2")));
        assertTrue(FirebaseAnalytics.EVENTS.stream().anyMatch(e -> e.first.equals("ad_clicked_2_plus_within_30_seconds")));

        // The fourth click crosses the limit, sets the block and restarts MainActivity.
        AdClicks.report(app, AdPlace.NATIVE_TESTAMENTS);
        assertTrue(AppSettings.Ads.isBlocked(app));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertMain(restart);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        Start.run_for(500);
        // After the restart a blocked user gets no shown native ad row.
        assertNull("no ad rows while blocked", find(main.getWindow().getDecorView(), UnifiedNativeAdView.class));
    }

    /** Starts the ad-settings sync as MainActivity does, runs the started service and waits for its download. */
    static void sync(Application app) throws Exception {
        // Robolectric queues the service start without running it, so the loop builds each queued
        // SyncService from its intent; queued starts of other services are consumed and skipped.
        SyncService.start(app);
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(SyncService.class.getName()))
                Robolectric.buildService(SyncService.class, i).create().startCommand(0, 1);
        // SYNCING is read by reflection; the wait ends once it turns false.
        Field syncing = SyncService.class.getDeclaredField("SYNCING");
        syncing.setAccessible(true);
        Start.until(10000, () -> {
            try {
                return !((AtomicBoolean) syncing.get(null)).get();
            } catch (IllegalAccessException e) {
                // Reflection failures become a test failure, as the lambda cannot throw the
                // checked exception.
                throw new AssertionError(e);
            }
        });
    }

    private static void assertMain(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Only shown views count, so a hidden or detached ad view is treated as absent; the search
        // is depth first and returns the first match.
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

}
