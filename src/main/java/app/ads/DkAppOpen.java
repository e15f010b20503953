/*
 * Tries to show an app-open ad when the whole process returns to the foreground, on the activity
 * most recently started or resumed. The constructor registers for activity callbacks and the
 * process lifecycle, so ON_START drives each attempt. Loading is stubbed out, so show has an ad
 * only when ad was set elsewhere, such as by AppOpenLoadCallback; otherwise each start just calls
 * load.
 */
package app.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.App;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DkAppOpen
	implements Application.ActivityLifecycleCallbacks, LifecycleObserver
{
	private static final String ID = "DkAppOpen";
	/**
	 * Static, so every instance shares the flag that blocks overlapping shows.
	 */
	private static final AtomicBoolean IS_SHOWING = new AtomicBoolean(false);

	private final Application application;
	AppOpenAd ad;
	LoadAdError err;
	private Activity frontActivity;

	public DkAppOpen(Application application)
	{
		this.application = application;
		application.registerActivityLifecycleCallbacks(this);
		ProcessLifecycleOwner.get()
			.getLifecycle()
			.addObserver(this);
	}

	// App open ads are disabled: loading only logs and reports failure
	private boolean load()
	{
		Log.i(App.TAG, ID + "::load() -> is_enabled=" + false);
		return false;
	}


	private boolean isLoaded()
	{ return ad != null; }

	private boolean show()
	{
		if (ad == null)
		{
			load();
			return false;
		}
		final Activity activity = frontActivity;
		// With no front activity, or an ad already on screen, the show is skipped and the current
		// ad is kept.
		if (activity == null || IS_SHOWING.get()) return false;
		ad.show(activity, new FullScreenContentCallback()
		{
			@Override
			public void onAdShowedFullScreenContent()
			{
				Log.i(App.TAG, ID + " -> onAdShowedFullScreenContent()");
				IS_SHOWING.set(true);
			}

			@Override
			public void onAdDismissedFullScreenContent()
			{
				Log.i(App.TAG, ID + " -> onAdDismissedFullScreenContent()");
				// A shown app-open ad is used up, so it is dropped, the flag is cleared and a new
				// load is requested.
				DkAppOpen.this.ad = null;
				IS_SHOWING.set(false);
				load();
			}

			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError)
			{
				// A failed show leaves ad set and IS_SHOWING false, so the next start tries the
				// same ad again.
				Log.e(App.TAG, ID + " -> onAdFailedToShowFullScreenContent() -> " + adError);
			}
		});
		return true;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{}

	@Override
	public void onActivityStarted(Activity activity)
	{
		frontActivity = activity;
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		frontActivity = activity;
	}

	@Override
	public void onActivityPaused(Activity activity)
	{}

	@Override
	public void onActivityStopped(Activity activity)
	{}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{}

	@Override
	public void onActivityDestroyed(Activity activity)
	{ frontActivity = null; }

	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void onStart()
	{
		Log.i(App.TAG, ID + "::onStart()");
		show();
	}
}
