/*
 * A banner style counts as active when its integer resource equals the default banner resource;
 * isSupported always returns true.
 */
package app.ads;

import android.content.Context;

import app.R;

import d.res.Ru;

public class Ads
{
	public static final int INTERSTITIAL_AD_THREADS = 1;

	public static boolean isUsingNormalBanner(Context context)
	{ return Ru.sameInt(context, R.integer.ads__banner__default, R.integer.ads__banner__normal); }

	public static boolean isUsingNativeBanner(Context context)
	{ return Ru.sameInt(context, R.integer.ads__banner__default, R.integer.ads__banner__native); }

	public static final boolean isSupported(Context context)
	{
		return true;
	}

	protected Ads()
	{}
}
