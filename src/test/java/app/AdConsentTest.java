package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.view.Menu;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.activities.MainActivity;
import app.ads.AdMob;
import app.kit.AppSettings;
import stubs.server.StandInServers;

/** Job 18: consent form at the first start, the stored status in the ad requests, the drawer item to change it. */
@RunWith(RobolectricTestRunner.class)
public class AdConsentTest {

    @Test
    public void consentFormStoresTheStatusThatAdRequestsCarry() throws Exception {
        StandInServers.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.until(5000, () -> AppSettings.Ads.getAdMobConsentStatus(main) != ConsentStatus.UNKNOWN);
        assertEquals(ConsentStatus.NON_PERSONALIZED, AppSettings.Ads.getAdMobConsentStatus(main));
        assertEquals("1", AdMob.newAdRequest(main).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        AppSettings.Ads.setAdMobConsentStatus(main, ConsentStatus.PERSONALIZED);
        assertNull(AdMob.newAdRequest(main).getNetworkExtrasBundle(AdMobAdapter.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation)).getMenu();
        drawer.performIdentifierAction(R.id.action__change_ad_consent, 0);
        Start.until(5000, () -> AppSettings.Ads.getAdMobConsentStatus(main) == ConsentStatus.NON_PERSONALIZED);
    }

    @Test
    public void aKnownStatusIsStoredWithoutTheForm() throws Exception {
        StandInServers.start();
        Application app = RuntimeEnvironment.getApplication();
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED); // what the consent server knows
        Robolectric.buildActivity(MainActivity.class).setup();
        Start.until(5000, () -> AppSettings.Ads.getAdMobConsentStatus(app) == ConsentStatus.PERSONALIZED);
        assertNull(AdMob.newAdRequest(app).getNetworkExtrasBundle(AdMobAdapter.class));
    }
}
