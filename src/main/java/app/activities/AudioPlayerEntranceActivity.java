/*
 * Shows FragmentAudioPlayerEntrance as a non-cancellable dialog on a screen without a toolbar
 * action bar, and ignores the back key.
 */
package app.activities;

import android.os.Bundle;

import app.fragments.FragmentAudioPlayerEntrance;

public final
class AudioPlayerEntranceActivity
	extends AdActivity
{
	@Override
	protected
	void onCreate(Bundle savedInstanceState)
	{
		assignIntentBuilder().setUseToolbarAsActionBar(false);
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the dialog, so it is shown only on first
		// creation.
		if (savedInstanceState != null) {
			return;
		}
		new FragmentAudioPlayerEntrance().setCancellable(false) //
				.show(getSupportFragmentManager());
	}
	
	
	
	@Override
	public
	void onBackPressed()
	{}
}
