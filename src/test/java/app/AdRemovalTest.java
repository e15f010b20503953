/*
 * Runs the ad-removal purchase end to end: AdRemovalActivity shows its dialog, OK starts
 * IabActivity for a result, IabActivity is built from that request and run to its end, and its
 * result is handed back to AdRemovalActivity through its shadow. BillingClient.PURCHASED_SKUS
 * decides whether the product is owned. The first test owns nothing and expects an error toast
 * with the ads kept; the second owns the product and expects the purchase to count only when the
 * time check passes, after which a restarted MainActivity shows no ads.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.Menu;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.activities.AdRemovalActivity;
import app.activities.MainActivity;
import app.fragments.AdRemovalFragment;
import app.kit.AppSettings;
import billing.iab.IabActivity;
import stubs.server.StandInServers;

/** Job 17: ad removal through AdRemovalActivity, IabActivity and the billing stand-in; the purchase check. */
@RunWith(RobolectricTestRunner.class)
public class AdRemovalTest {

    @After
    public void unpaid() {
        // PURCHASED_SKUS is static, so without this an owned product would carry into the next
        // test.
        BillingClient.PURCHASED_SKUS.clear();
    }

    @Test
    public void removeAdsFromTheDrawerEndsUnpaidAndTheAdsStay() throws Exception {
        StandInServers.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation)).getMenu();
        assertTrue(drawer.findItem(R.id.action__remove_ads).isVisible());
        drawer.performIdentifierAction(R.id.action__remove_ads, 0);

        AdRemovalActivity removal = purchase(shadowOf(main).getNextStartedActivity(), null);
        // With nothing owned the purchase ends in the generic error toast and AdRemovalActivity
        // closes itself.
        assertEquals(main.getString(R.string.msg__unknown_error_try_again), ShadowToast.getTextOfLatestToast());
        assertTrue(removal.isFinishing());
        assertFalse(AppSettings.user_bought_ad_removal(main));
        // A fresh MainActivity proves the unpaid state outlives the purchase screen: the drawer
        // item and the shown native ad row are both still there.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.run_for(500);
        assertTrue(((NavigationView) again.findViewById(R.id.navigation)).getMenu().findItem(R.id.action__remove_ads).isVisible());
        assertTrue(AdsTest.find(again.getWindow().getDecorView(), UnifiedNativeAdView.class) != null);
    }

    @Test
    public void paidOnlyThroughTheTestHookAndOnlyWithAVerifiedClock() throws Exception {
        StandInServers.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, AdRemovalActivity.class);
        BillingClient.PURCHASED_SKUS.add("remove_ads");

        // The time-verification server extra names a place where nothing answers, so the purchase
        // is not recorded even though the product is owned.
        purchase(start, "https://127.0.0.1:1"); // no clock: the time check fails
        assertFalse(AppSettings.user_bought_ad_removal(app));

        // Without the extra the check passes and the owned product is recorded as bought.
        AdRemovalActivity removal = purchase(start, null); // owned: RESULT_EXISTED
        assertTrue(AppSettings.user_bought_ad_removal(app));
        // On success AdRemovalActivity starts MainActivity; building it from that intent checks
        // the paid screen: no drawer item, no native row, no banner fragment.
        Intent restart = shadowOf(removal).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        Start.run_for(500);
        assertFalse(((NavigationView) main.findViewById(R.id.navigation)).getMenu().findItem(R.id.action__remove_ads).isVisible());
        assertNull(AdsTest.find(main.getWindow().getDecorView(), UnifiedNativeAdView.class));
        assertNull("no banner", main.getSupportFragmentManager().findFragmentById(R.id.fragment__ad__container));
    }

    /** AdRemovalActivity from the given intent, OK in its dialog, IabActivity run to its end, its result handed back. */
    private static AdRemovalActivity purchase(Intent intent, String clock) throws Exception {
        assertEquals(AdRemovalActivity.class.getName(), intent.getComponent().getClassName());
        AdRemovalActivity removal = Robolectric.buildActivity(AdRemovalActivity.class, intent).setup().get();
        // Lets the dialog fragment be added before it is looked up.
        Start.run_for(200);
        DialogFragment dialog = null;
        for (androidx.fragment.app.Fragment f : removal.getSupportFragmentManager().getFragments())
            if (f instanceof AdRemovalFragment) dialog = (DialogFragment) f;
        dialog.getDialog().findViewById(R.id.cmd__ok).performClick();
        ShadowActivity.IntentForResult request = shadowOf(removal).getNextStartedActivityForResult();
        // The extra goes on the same intent that builds IabActivity below, so it reaches the
        // purchase.
        if (clock != null) request.intent.putExtra(IabActivity.EXTRA_TIME_VERIFICATION_SERVER, clock);
        IabActivity iab = Robolectric.buildActivity(IabActivity.class, request.intent).setup().get();
        Start.until(10000, iab::isFinishing);
        // The request's intent identifies which request the result answers, with IabActivity's
        // result code and data delivered as they were set.
        shadowOf(removal).receiveResult(request.intent, shadowOf(iab).getResultCode(), shadowOf(iab).getResultIntent());
        return removal;
    }
}
