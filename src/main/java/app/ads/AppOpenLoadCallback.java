package app.ads;

import android.util.Log;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Writes load results straight into the owner's package-private fields. A loaded ad is used by the
 * next show().
 */
class AppOpenLoadCallback
	extends AppOpenAd.AppOpenAdLoadCallback
{
	final DkAppOpen owner;

	AppOpenLoadCallback(DkAppOpen owner)
	{ this.owner = owner; }

	@Override
	public void onAppOpenAdLoaded(AppOpenAd ad)
	{
		Log.i("BIBLE::ui1#44-1.2.0", "DkAppOpen -> onAppOpenAdLoaded()");
		owner.ad = ad;
	}

	@Override
	public void onAppOpenAdFailedToLoad(LoadAdError loadAdError)
	{
		owner.err = loadAdError;
		Log.e("BIBLE::ui1#44-1.2.0", "DkAppOpen -> onAppOpenAdFailedToLoad() -> " + loadAdError);
	}

	/**
	 * This deprecated overload only logs and leaves owner.err untouched.
	 */
	@Override
	@Deprecated
	public void onAppOpenAdFailedToLoad(int errorCode)
	{
		Log.e("BIBLE::ui1#44-1.2.0", "DkAppOpen -> onAppOpenAdFailedToLoad() -> " + errorCode);
	}
}
