/*
 * Drives the AdMob consent flow through MainActivity and checks where the chosen status ends up.
 * The first test answers the form shown at first start, reopens it from the drawer to switch to
 * non-personalised ads, then dismisses it with back; after each step it reads the status from
 * AppSettings.Ads and inspects the AdMobAdapter extras of a fresh ad request. The second test puts
 * a status into ConsentInformation beforehand and expects it in the settings without any form. The
 * helpers wait for the form and pick an option by its label.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.view.Menu;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.material.navigation.NavigationView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.activities.MainActivity;
import app.ads.AdMob;
import app.kit.AppSettings;
import stubs.server.StandInServers;

/** Job 18: consent form at the first start, the stored status in the ad requests, the drawer item to change it. */
@RunWith(RobolectricTestRunner.class)
public class AdConsentTest {

    @Test
    public void consentFormStoresTheUsersChoiceThatAdRequestsCarry() throws Exception {
        StandInServers.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        choose("Personalised ads");
        assertEquals(ConsentStatus.PERSONALIZED, AppSettings.Ads.getAdMobConsentStatus(main));
        // With personalised consent the request carries no AdMobAdapter extras bundle at all, so
        // null is expected rather than an empty bundle.
        assertNull(AdMob.newAdRequest(main).getNetworkExtrasBundle(AdMobAdapter.class));

        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation)).getMenu();
        drawer.performIdentifierAction(R.id.action__change_ad_consent, 0);
        choose("Non-personalised ads");
        assertEquals(ConsentStatus.NON_PERSONALIZED, AppSettings.Ads.getAdMobConsentStatus(main));
        // Non-personalised consent must reach AdMob as the extra npa set to "1".
        assertEquals("1", AdMob.newAdRequest(main).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        drawer.performIdentifierAction(R.id.action__change_ad_consent, 0);
        shownForm().onBackPressed(); // closed without a choice: the status stays
        // Runs the callbacks posted by the dismissal, so a status written late would already show
        // in the next assertion.
        ShadowLooper.idleMainLooper();
        assertEquals(ConsentStatus.NON_PERSONALIZED, AppSettings.Ads.getAdMobConsentStatus(main));
    }

    /** Waits for the consent form to show, and returns it. */
    private static AlertDialog shownForm() throws Exception {
        Start.until(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for the consent form and taps the option it shows under label. */
    private static void choose(String label) throws Exception {
        AlertDialog form = shownForm();
        assertEquals(Arrays.asList("Personalised ads", "Non-personalised ads"), Arrays.asList(shadowOf(form).getItems()));
        // The assertion just before ensures the label is listed, so indexOf cannot return -1 here.
        shadowOf(form).clickOnItem(Arrays.asList(shadowOf(form).getItems()).indexOf(label));
        ShadowLooper.idleMainLooper();
        assertFalse(form.isShowing());
    }

    @Test
    public void aKnownStatusIsStoredWithoutTheForm() throws Exception {
        StandInServers.start();
        Application app = RuntimeEnvironment.getApplication();
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED); // what the consent server knows
        Robolectric.buildActivity(MainActivity.class).setup();
        // The settings are polled, as the copy may land after setup returns.
        Start.until(5000, () -> AppSettings.Ads.getAdMobConsentStatus(app) == ConsentStatus.PERSONALIZED);
        assertNull(AdMob.newAdRequest(app).getNetworkExtrasBundle(AdMobAdapter.class));
    }
}
