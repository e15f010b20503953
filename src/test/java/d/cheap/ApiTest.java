/*
 * Exercises the cross-promotion card. MainActivity places a FragmentCheap in its ad container with
 * the title and subtitle from the servers, and its show and click reports reach
 * StandInServers.CHEAP_REPORTS as "kind package country" strings. One test builds the card
 * directly from a message map to check how message keys match the device language. Another calls
 * Api's background threads directly: while the country sources disagree, no download callback
 * fires and no click report goes out.
 */
package d.cheap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.Start;
import app.activities.MainActivity;
import stubs.server.StandInServers;

/** Job 22: the cross-promotion card of the cheap server in the main screen, with its show and click reports. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    /**
     * The package name that every expected report string contains, between the report kind and the
     * country.
     */
    private static final String APP = "com.example.la_biblia_reina_valera";
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandInServers.start();
        // Cleared before and after each test so the contains checks only see reports sent during
        // the test.
        StandInServers.CHEAP_REPORTS.clear();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        StandInServers.CHEAP_REPORTS.clear();
    }

    @Test
    public void theCardAppearsInTheMainScreenAndReportsShowAndClick() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.until(15000, () -> main.getSupportFragmentManager().findFragmentById(R.id.fragment__ad__container) instanceof FragmentCheap);
        View card = main.getSupportFragmentManager().findFragmentById(R.id.fragment__ad__container).getView();
        assertEquals("Bible Quiz", ((TextView) card.findViewById(R.id.d_cheap__text__title)).getText().toString());
        assertEquals("Play and learn", ((TextView) card.findViewById(R.id.d_cheap__text__subtitle)).getText().toString());
        Start.until(15000, () -> StandInServers.CHEAP_REPORTS.contains("show " + APP + " US"));

        // Drains earlier starts so the next started activity is the one from the card's click.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        card.findViewById(R.id.d_cheap__cmd__main).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        // The click opens a view intent to the promoted app's store details page, and a click
        // report must follow.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.bible_quiz", store.getDataString());
        Start.until(15000, () -> StandInServers.CHEAP_REPORTS.contains("click " + APP + " US"));
    }

    @Test
    @Config(qualifiers = "es")
    public void aMessageKeyWithARegionMatchesTheDeviceLanguage() throws Exception {
        HashMap<String, HashSet<Msg>> messages = new HashMap<>();
        messages.put("en", new HashSet<>(Collections.singleton(new Msg(Msg.Kind.TITLE, "Bible Quiz"))));
        messages.put("es-ES", new HashSet<>(Collections.singleton(new Msg(Msg.Kind.TITLE, "Preguntas de la Biblia"))));
        FragmentCheap card = new FragmentCheap();
        // new_args packs the message map into the arguments before the fragment is added and shows
        // its title.
        card.setArguments(FragmentCheap.new_args(messages));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card).commitNow();
        assertEquals("Preguntas de la Biblia", ((TextView) card.getView().findViewById(R.id.d_cheap__text__title)).getText().toString());
        // A card built by hand also sends its show report, with country US.
        Start.until(15000, () -> StandInServers.CHEAP_REPORTS.contains("show " + APP + " US"));
    }

    @Test
    public void withoutAnAgreedCountryCodeNothingIsAsked() throws Exception {
        // the telephony says DE, the GeoIP cookie and the country service say US: no country code
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");
        AtomicBoolean called = new AtomicBoolean();
        // The callback only sets the flag, so it records whether a download result was ever
        // delivered.
        Api.start_thread_to_download_messages(app, (Class<? extends Fragment> c, android.os.Bundle args) -> called.set(true));
        Api.start_thread_to_send_report(app, Report.CLICK);
        // The sleep gives both threads time to finish, since the absence of a call cannot be
        // waited for with Start.until.
        Thread.sleep(3000);
        assertTrue(!called.get() && !StandInServers.CHEAP_REPORTS.toString().contains("click"));

        // when they agree, the same report goes out
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        // Once telephony also says US the sources agree, and the same click report is sent.
        Api.start_thread_to_send_report(app, Report.CLICK);
        Start.until(15000, () -> StandInServers.CHEAP_REPORTS.contains("click " + APP + " US"));
    }
}
