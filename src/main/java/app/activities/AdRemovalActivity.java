/*
 * Hosts a non-cancellable AdRemovalFragment on top of AdActivity, with the toolbar not used as the
 * action bar.
 */
package app.activities;

import android.os.Bundle;

import app.fragments.AdRemovalFragment;

public final class AdRemovalActivity extends AdActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        assignIntentBuilder().setUseToolbarAsActionBar(false);
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            new AdRemovalFragment()
                    .setCancellable(false)
                    .show(getSupportFragmentManager());
        }
    }

    /**
     * Back presses are ignored entirely, so only the fragment's own controls lead away.
     */
    @Override
    public void onBackPressed() {
    }
}
