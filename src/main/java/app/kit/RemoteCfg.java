/*
 * Reads four ad-related limits from Firebase Remote Config, prefixing each key with a string
 * resource. The two time values are returned as the config value times 1,000. dbg logs all four at
 * info level.
 */
package app.kit;

import android.content.Context;
import android.util.Log;

import app.App;
import app.R;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public final class RemoteCfg {
    private RemoteCfg() {
        // static access only
    }

    private static String prefix(final Context context, String key)
    {
        // The key is the resource text followed by the name; for example, a prefix "p_" with
        // "ad_block_period" gives "p_ad_block_period".
        return context.getString(R.string.firebase__remote_config__key_prefix) + key;
    }

    private static final String KEY_SINGLE_AD_CLICK_LIMIT = "single_ad_click_limit";
    public static long singleAdClickLimit(final Context context) {
        // getLong yields 0 when the key has neither a fetched value nor a default.
        return FirebaseRemoteConfig.getInstance().getLong(prefix(context, KEY_SINGLE_AD_CLICK_LIMIT));
    }

    private static final String KEY_CLICK_LIMIT_OF_ALL_ADS = "click_limit_of_all_ads";
    public static long clickLimitOfAllAds(final Context context) {
        return FirebaseRemoteConfig.getInstance().getLong(prefix(context, KEY_CLICK_LIMIT_OF_ALL_ADS));
    }

    private static final String KEY_CLICK_LIMIT_OF_ALL_ADS_MIN_TIME = "click_limit_of_all_ads_min_time";
    public static long clickLimitOfAllAdsMinTime(final Context context) {
        // The remote value is scaled by 1,000, so a config value of 30 returns 30,000.
        return FirebaseRemoteConfig.getInstance().getLong(prefix(context, KEY_CLICK_LIMIT_OF_ALL_ADS_MIN_TIME)) * 1_000;
    }

    private static final String KEY_AD_BLOCK_PERIOD = "ad_block_period";
    public static long adBlockPeriod(final Context context) {
        // Same scaling as above: a config value of 3600 returns 3,600,000.
        return FirebaseRemoteConfig.getInstance().getLong(prefix(context, KEY_AD_BLOCK_PERIOD)) * 1_000;
    }


    private static final String ID = "f583d913-a6c78a8b-7b55e674-a05350e3.RemoteCfg";

    public static void dbg(final Context context)
    {
        // %,d inserts the default locale's grouping separators, so 30000 prints as "30,000" in an
        // English locale.
        Log.i(App.TAG,
                ID
                + String.format(
                        " -> single_ad_click_limit=%,d, click_limit_of_all_ads=%,d, click_limit_of_all_ads_min_time=%,d, ad_block_period=%,d",
                        singleAdClickLimit(context),
                        clickLimitOfAllAds(context),
                        clickLimitOfAllAdsMinTime(context),
                        adBlockPeriod(context)
                )
        );
    }
}
