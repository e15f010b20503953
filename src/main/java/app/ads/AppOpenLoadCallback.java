/*
 * Stores a loaded app-open ad, or the load error, in the owning DkAppOpen's package-private
 * fields, where its show method reads the ad.
 */
package app.ads;

import android.util.Log;

import app.App;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

class AppOpenLoadCallback
	extends AppOpenAd.AppOpenAdLoadCallback
{
	final DkAppOpen owner;

	AppOpenLoadCallback(DkAppOpen owner)
	{ this.owner = owner; }

	@Override
	public void onAppOpenAdLoaded(AppOpenAd ad)
	{
		Log.i(App.TAG, "DkAppOpen -> onAppOpenAdLoaded()");
		owner.ad = ad;
	}

	@Override
	public void onAppOpenAdFailedToLoad(LoadAdError loadAdError)
	{
		owner.err = loadAdError;
		Log.e(App.TAG, "DkAppOpen -> onAppOpenAdFailedToLoad() -> " + loadAdError);
	}

	@Override
	@Deprecated
	public void onAppOpenAdFailedToLoad(int errorCode)
	{
		// The deprecated integer overload only logs and records nothing on the owner.
		Log.e(App.TAG, "DkAppOpen -> onAppOpenAdFailedToLoad() -> " + errorCode);
	}
}
