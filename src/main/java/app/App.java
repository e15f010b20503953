/*
 * Application subclass that prepares process-wide services when the app starts. MultiDex is
 * installed in attachBaseContext, which runs before onCreate. onCreate then logs the default
 * charset, turns off several static debug flags, starts the Mobile Ads SDK when the ads support
 * check passes, calls a setup routine, and starts the Facebook SDK only if an app id is
 * configured. The static helpers read the locale resource and the package's last update time, and
 * the tag string is shared for logging.
 */
package app;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import d.arch.D;
import d.sp.Sp;

import dla.admob.AdMob;

import java.nio.charset.Charset;
import java.util.Map;

public final class App
	extends Application
{
	/**
	 * Prefix for the log lines written by the ads initialization callback; it ends with the simple
	 * class name of App.
	 */
	private static final String ID =
		"059a0f7b-1941ccf5-2b919fba-c82ac6bc." + App.class.getSimpleName();

	/**
	 * With the BuildConfig values shown (FLAVOR_LAST "ui1", VERSION_CODE 44, VERSION_NAME
	 * "1.2.0"), this evaluates to "BIBLE::ui1#44-1.2.0".
	 */
	public static final String TAG =
		"BIBLE::" + BuildConfig.FLAVOR_LAST + "#" + BuildConfig.VERSION_CODE + "-" +
			BuildConfig.VERSION_NAME;

	public static final String URL_GOOGLE_PLAY_STORE_APP =
		"https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID;

	public static final int RAW_CERT_ID =
		R.raw.cert;

	public static final char[] RAW_CERT_PASSPHRASE =
		"RAW_CERT_PASSPHRASE_PLACEHOLDER".toCharArray();

	/*
		Returns the locale of the application based on the 'locale' string-key defined as resource.
	*/
	public static String getLocale(Context const_context)
	{
		return const_context.getString(R.string.locale);
	}

	/*
		Returns the last update considered by Android for the app.

		R: long    Time in milliseconds; or 0 on error;
	*/
	public static long getLastUpdate(Context const_context)
	{
		// Any Throwable, including a missing package, is logged and turned into 0, so callers must
		// read 0 as "unknown" rather than as a real time.
		try
		{
			return
				const_context.getPackageManager().getPackageInfo(BuildConfig.APPLICATION_ID, 0).
					lastUpdateTime;
		}
		catch (Throwable exc)
		{
			Log.e(TAG, exc.getMessage(), exc);

			return 0;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		Log.i(TAG, "Default Charset: " + Charset.defaultCharset());

		final Context appContext = getApplicationContext();

		// These static flags are cleared at the start of onCreate, before the ads, setup and
		// Facebook calls below run.
		D.DEBUG = false;
		Sp.DEBUG = false;
		dl.ad_settings.D.DEBUG = false;
		dl.bible_quiz.D.DEBUG = false;
		AdMob.DEBUG = false;

		// The listener runs asynchronously once initialization finishes, and it only logs results.
		if (app.ads.AdMob.isSupported(/** const */this))
		{
			MobileAds.initialize
			(
				appContext,
				new OnInitializationCompleteListener()
					{
						@Override
						public void onInitializationComplete(/** nullable */InitializationStatus status)
						{
							// A null status, a null adapter map and null adapter entries are each
							// logged as "null" instead of being dereferenced.
							if (status == null)
								Log.i(TAG, ID + " -> AdMob Initialization Status: null");
							else
							{
								final Map<String, AdapterStatus> adapterStatusMap =
									status.getAdapterStatusMap();

								if (adapterStatusMap != null)
								{
									Log.i
									(
										TAG,
										ID + " -> AdMob Initialization Status: " +
											"adapterStatuses=" + adapterStatusMap.size()
									);

									for (final Map.Entry<String, AdapterStatus> entry
												: adapterStatusMap.entrySet())
									{
										final AdapterStatus adStatus = entry.getValue();

										Log.i
										(
											TAG,
											ID + " -> " +
												entry.getKey() + ": " +
												(
													adStatus == null ?
														"null"
													:
														adStatus.getDescription() + " -> " +
															adStatus.getInitializationState()
												)
										);
									}
								}
								else
									Log.i(TAG, ID + " -> AdMob Initialization Status: adapterStatuses=null");
							}
						}
					}
			);
		}

		d.cheap.D.setup(/** const */this);

		final String facebookSdkAppId = getString(R.string.facebook_sdk__app_id);

		// An empty or missing facebook_sdk__app_id string resource skips both Facebook SDK calls.
		if (!TextUtils.isEmpty(facebookSdkAppId))
		{
			FacebookSdk.sdkInitialize(appContext, null);
			AppEventsLogger.activateApp(/** const */this, facebookSdkAppId);
		}
	}

	@Override
	protected void attachBaseContext(Context newContext)
	{
		super.attachBaseContext(newContext);

		// Installing here, right after the base context is attached and before onCreate, lets
		// classes from secondary dex files load during startup.
		MultiDex.install(this);
	}
}
