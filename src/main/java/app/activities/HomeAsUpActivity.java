/*
 * Turns on home-as-up and lets the starting intent choose a per-activity night mode through
 * EXTRA_LOCAL_NIGHT_MODE, which then replaces the app-wide theme mode.
 */
package app.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

public
class HomeAsUpActivity
	extends AdActivity
{
	private static final String ID = "HomeAsUpActivity";
	
	public static final String EXTRA_LOCAL_NIGHT_MODE = ID + ".EXTRA_LOCAL_NIGHT_MODE";
	
	
	
	@Override
	protected
	void onCreate(Bundle savedInstanceState)
	{
		assignIntentBuilder().setHomeAsUp(true);
		int mode = getIntent().getIntExtra( //
				EXTRA_LOCAL_NIGHT_MODE, Integer.MIN_VALUE);
		// A missing extra reads as Integer.MIN_VALUE, which matches no case, so only a recognised
		// AppCompat mode is applied, before super.onCreate.
		switch (mode) {
		case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM:
		case AppCompatDelegate.MODE_NIGHT_AUTO_TIME:
		case AppCompatDelegate.MODE_NIGHT_NO:
		case AppCompatDelegate.MODE_NIGHT_YES:
		case AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY:
			getDelegate().setLocalNightMode(mode);
		}
		super.onCreate(savedInstanceState);
	}
	
	
	
	@Override
	protected
	void fk_night_mode()
	{
		// Any extra present, even one with an unrecognised value, skips the app-wide mode.
		if (!getIntent().hasExtra(EXTRA_LOCAL_NIGHT_MODE)) {
			super.fk_night_mode();
		}
	}
}
