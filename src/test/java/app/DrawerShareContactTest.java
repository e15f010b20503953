/*
 * Sets up the main screen and fires three drawer items in turn, checking each intent that the
 * Robolectric shadow recorded. Share gives a send intent whose text ends with the store page for
 * the running package. Contact gives a mailto send-to intent addressed to the support e-mail
 * string, with the app name as subject. Privacy policy gives a view intent on the policy URI
 * string. Each getNextStartedActivity call takes one recorded intent, so each check must follow
 * its own item's action.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.activities.MainActivity;
import stubs.server.StandInServers;

/** Job 15: the drawer's "share the app", "contact by e-mail" and "privacy policy" items. */
@RunWith(RobolectricTestRunner.class)
public class DrawerShareContactTest {

    @Test
    public void shareContactAndPrivacyItemsStartTheirApps() throws Exception {
        // Must be running before the main screen is set up.
        StandInServers.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation)).getMenu();

        assertTrue(drawer.performIdentifierAction(R.id.action__share, 0));
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Built from getPackageName, so the expected text follows whichever package runs the test.
        assertEquals("Biblia para Android: https://play.google.com/store/apps/details?id=" + main.getPackageName(),
                share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(drawer.performIdentifierAction(R.id.action__contact_email, 0));
        Intent email = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        assertArrayEquals(new String[] {main.getString(R.string.about__support_email)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(main.getString(R.string.main_app_name), email.getStringExtra(Intent.EXTRA_SUBJECT));

        assertTrue(drawer.performIdentifierAction(R.id.action__privacy_policy, 0));
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(main.getString(R.string.about__privacy_policy_uri), privacy.getDataString());
    }
}
