/*
 * Hosts the audio player as tabs over a ViewPager that AdapterOfAudioFragments fills. Any code
 * with a Context can ask for a given fragment's tab by calling switch_to_tab, which sends a Gi3
 * broadcast carrying the fragment class. This activity registers for that action in shouldUseGi3
 * and hands the class to the adapter with the pager. Back moves one page left before leaving.
 */
package app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.App;
import app.R;
import app.adapters.AdapterOfAudioFragments;

import com.google.android.material.tabs.TabLayout;

import d.gi3.Gi3;
import d.res.Views;

public final
class AudioPlayerActivity
	extends HomeAsUpActivity
{
	private static final String ID = "AudioPlayerActivity";
	
	private static final String GI3_ACTION_SWITCH_TO_TAB = ID + ".GI3_ACTION_SWITCH_TO_TAB";
	private static final String GI3_EXTRA_FRAGMENT_CLASS = ID + ".GI3_EXTRA_FRAGMENT_CLASS";
	
	
	
	private TabLayout tab_layout;
	private ViewPager pager;
	
	
	
	@Override
	protected
	void onCreate(Bundle savedInstanceState)
	{
		// The builder is set before super.onCreate so that the layout holding tab_layout and pager
		// is in place for the findById calls below.
		assignIntentBuilder().setUseToolbarAsActionBar(true)
				.setLayoutId(R.layout.activity__audio_player);
		super.onCreate(savedInstanceState);
		
		tab_layout = Views.findById(this, R.id.tab_layout);
		pager = Views.findById(this, R.id.pager);
		tab_layout.setupWithViewPager(pager);
		pager.setAdapter(new AdapterOfAudioFragments(this, getSupportFragmentManager()));
	}
	
	
	
	@Override
	public
	void onBackPressed()
	{
		try {
			if (pager != null) {
				int current_item = pager.getCurrentItem();
				// For example, on page 2 back shows page 1; on page 0 the normal back handling
				// runs.
				if (current_item > 0) {
					pager.setCurrentItem(current_item - 1);
					return;
				}
			}
		}
		catch (Throwable x) {
			Log.e(App.TAG, x.getMessage(), x);
		}
		super.onBackPressed();
	}
	
	
	
	/**
	 * Static, so callers need no activity instance; the request is handled only by a live instance
	 * registered for this Gi3 action.
	 */
	public static
	void switch_to_tab(Context context, Class<? extends Fragment> fragment_class)
	{
		Gi3.sendBroadcast(context, new Intent(GI3_ACTION_SWITCH_TO_TAB)
				.putExtra(GI3_EXTRA_FRAGMENT_CLASS, fragment_class));
	}
	
	
	
	@Override
	protected
	IntentFilter shouldUseGi3()
	{
		return Gi3.newIntentFilter(null, GI3_ACTION_SWITCH_TO_TAB);
	}
	
	@Override
	protected
	void onReceiveGi3Broadcast(BroadcastReceiver receiver, Intent intent, String action, Uri data)
	{
		super.onReceiveGi3Broadcast(receiver, intent, action, data);
		if (TextUtils.isEmpty(action)) {
			return;
		}
		
		switch (action) {
		case GI3_ACTION_SWITCH_TO_TAB:
			// The cast of the extra is unchecked, so a wrong extra type or a missing adapter is
			// logged here instead of crashing.
			try {
				((AdapterOfAudioFragments) pager.getAdapter()).switch_to_tab( //
						(Class<? extends Fragment>) intent.getSerializableExtra(
								GI3_EXTRA_FRAGMENT_CLASS), pager);
			}
			catch (Throwable x) {
				Log.e(App.TAG, x.getMessage(), x);
			}
			break;
		}
	}
}
