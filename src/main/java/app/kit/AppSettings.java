/*
 * Reads and writes app-wide values through SimpleSettings, each under a fixed string key, with a
 * default returned when nothing is stored. The outer class keeps usage counters and the rating and
 * ad-removal flags. Api holds the last update time and the selected country. Ads holds ad display
 * settings, the AdMob consent status and a time-limited ad block. Counters are updated by reading,
 * adding one and writing back. The outer class's increment methods are static synchronized, so two
 * such calls cannot both read the same old value. Ad blocking stores an absolute deadline that
 * isBlocked compares with the current clock.
 */
package app.kit;

import android.content.Context;
import android.util.Log;

import app.App;
import app.R;

import com.google.ads.consent.ConsentStatus;

import d.sp.simplesettings.SimpleSettingsProvider.SimpleSettings;

/**
 * Interface to application specific settings and configuration.
 * <p/>
 */
public final class AppSettings
{
    /**
     * Stored as an int and read with default 0, so the first incrementAppStartCount call returns
     * 1.
     */
    private static final String KEY_APP_START_COUNT = "app.start_count";

    public static final int SHOW_RATING_FRAGMENT_AT_APP_START = 3;


    /**
     * Groups settings whose keys all start with "api.", for example "api.last_updated".
     */
    public static final class Api
    {
        private static final String KEY_PREFIX = "api";

        private static final String KEY__LAST_UPDATED = KEY_PREFIX + ".last_updated";
        private static final String KEY__COUNTRY_ID = KEY_PREFIX + ".country_id";
        private static final String KEY__CATEGORY_ID = KEY_PREFIX + ".category_id";


        public static long getLastUpdated( Context ctx )
        {
            // Returns 0 when no update time has been stored yet.
            return SimpleSettings.getLong( ctx, Api.KEY__LAST_UPDATED, 0 );
        }


        public static void setLastUpdated( Context ctx, long timeMillis )
        {
            SimpleSettings.setValue( ctx, Api.KEY__LAST_UPDATED, timeMillis );
        }


        public static long getCountryId( Context ctx )
        {
            // Returns -1 when no country has been stored, so -1 marks an unset country.
            return SimpleSettings.getLong( ctx, Api.KEY__COUNTRY_ID, -1 );
        }


        public static void setCountryId( Context ctx, long id )
        {
            SimpleSettings.setValue( ctx, Api.KEY__COUNTRY_ID, id );
        }


        private Api()
        {
        }


        /**
         * 30 × 60 × 1000 = 1,800,000 milliseconds; the product is computed in int and fits easily
         * within its range.
         */
        public static final long MIN_UPDATE_PERIOD = 30 * 60 * 1000;// 30 minutes
    }


    private static final String KEY_SONG_VIEW_COUNT = "app.song_view_count";

    private static int getAppStartCount( Context ctx )
    {
        return SimpleSettings.getInt( ctx, KEY_APP_START_COUNT, 0 );
    }


    /**
     * static synchronized locks the AppSettings class, so the read and the write of one call
     * cannot interleave with another call to this method or to the other synchronized counters.
     * Returns the new count, starting at 1.
     */
    public static synchronized int incrementAppStartCount( Context ctx )
    {
        int newHit = getAppStartCount( ctx ) + 1;
        SimpleSettings.setValue( ctx, KEY_APP_START_COUNT, newHit );
        return newHit;
    }


    public static int getSongViewCount( Context ctx )
    {
        return SimpleSettings.getInt( ctx, KEY_SONG_VIEW_COUNT, 0 );
    }


    /**
     * Same read, add and write as incrementAppStartCount, on its own key; returns the new count.
     */
    public static synchronized int incrementSongViewCount( Context ctx )
    {
        int newCount = getSongViewCount( ctx ) + 1;
        SimpleSettings.setValue( ctx, KEY_SONG_VIEW_COUNT, newCount );
        return newCount;
    }


    private static final String KEY_USER_ACCEPTED_TO_RATE_APP = "user.accepted_to_rate_app";

    /**
     * @param ctx context instance.
     *
     * @return <code>true</code>, if user already has rated app in the google-play app-page.
     */
    public static boolean didUserAcceptToRateApp( Context ctx )
    {
        // Returns false until setUserAcceptedToRateApp stores a value.
        return SimpleSettings.getBoolean( ctx, KEY_USER_ACCEPTED_TO_RATE_APP, false );
    }


    /**
     * Sets the user state for rating app in the google-play app-page.
     *
     * @param ctx context instance.
     *
     * @param state updated user state for rating app in the google-play app-page.
     */
    public static void setUserAcceptedToRateApp( Context ctx, boolean state )
    {
        SimpleSettings.setValue( ctx, KEY_USER_ACCEPTED_TO_RATE_APP, state );
    }


    /**
     * How often we ask user to rate the app.
     */
    public static final int APP_START_COUNT_ASK_USER_TO_RATE_APP_PERIOD = 3;


    private static final String KEY_USER_BOUGHT_AD_REMOVAL = "user.bought_ad_removal";

    /**
     * Returns user state of buying ad-removal functionality.
     *
     * @param ctx context instance.
     *
     * @return <code>true</code>, if user bought ad-removal functionality.
     */
    public static boolean user_bought_ad_removal( Context ctx )
    {
        // Returns false until set_user_bought_ad_removal stores true.
        return SimpleSettings.getBoolean( ctx, KEY_USER_BOUGHT_AD_REMOVAL, false );
    }


    /**
     * Sets user state of ad-removal functionality.
     *
     * @param ctx context instance.
     * @param state <code>true</code>, if user bought ad-removal functionality,
     *              <code>false</code>, otherwise.
     */
    public static void set_user_bought_ad_removal( Context ctx, boolean state )
    {
        SimpleSettings.setValue( ctx, KEY_USER_BOUGHT_AD_REMOVAL, state );
    }



    private static final String KEY_USER_VERSE_AUDIO_PLAY_COUNT = "user.verse_audio_play_count";


    private static int getUserVerseAudioPlayCount(Context ctx)
    {
        return SimpleSettings.getInt(ctx, KEY_USER_VERSE_AUDIO_PLAY_COUNT, 0);
    }


    /**
     * Counts on its own key with the same locked read, add and write; the first call returns 1.
     */
    public static synchronized int incrementUserVerseAudioPlayCount(Context ctx)
    {
        int newCount = getUserVerseAudioPlayCount(ctx) + 1;
        SimpleSettings.setValue(ctx, KEY_USER_VERSE_AUDIO_PLAY_COUNT, newCount);
        return newCount;
    }


    private AppSettings()
    {
    }


    /**
     * Application related ads configuration-settings.
     */
    public static final class Ads
    {
        /**
         * Prefix for the log messages written by block and unblock.
         */
        private static final String ID = "0d10f07b-460f9dd4-a812458b-7efc5251.Ads";

        private static final String KEY_PREFIX = "ads";

        private static final String KEY__LAST_SERVER_SYNCED = KEY_PREFIX + ".last_server_synced";

        /**
         * Popup native (simple native) ads.
         */
        private static final String KEY__POPUP_NATIVE__ENABLED = KEY_PREFIX + ".popup_native.enabled";

        /**
         * Interstitial.
         */
        private static final String KEY__INTERSTITIAL__START_AT = KEY_PREFIX + ".interstitial.start_at";
        private static final String KEY__INTERSTITIAL__FREQUENCY = KEY_PREFIX + ".interstitial.frequency";
        private static final String KEY__INTERSTITIAL__SHOWN_COUNT = KEY_PREFIX + ".interstitial.shown_count";

        /**
         * Popup before app exit.
         */
        private static final String KEY__BACK_BUTTON_EXIT__POPUP__ENABLED =
            KEY_PREFIX + ".back_button_exit.popup.enabled";

        private static final String KEY__EXIT_MENU_ITEM__POPUP__ENABLED =
            KEY_PREFIX + ".exit_menu_item.popup.enabled";

        /**
         * Block/unblock time for ads.
         */
        private static final String KEY__BLOCK_TIME = KEY_PREFIX + ".block_time";


        /**
         * Returns 0 when no sync time has been stored.
         */
        public static long getLastServerSynced( Context ctx )
        {
            return SimpleSettings.getLong( ctx, KEY__LAST_SERVER_SYNCED, 0 );
        }


        public static void setLastServerSynced( Context ctx, long timeMillis )
        {
            SimpleSettings.setValue( ctx, KEY__LAST_SERVER_SYNCED, timeMillis );
        }


        public static boolean isPopupNativeEnabled( Context ctx )
        {
            // Returns true when nothing is stored, so popup native ads start enabled.
            return SimpleSettings.getBoolean( ctx, KEY__POPUP_NATIVE__ENABLED, true );
        }


        public static void setPopupNativeEnabled( Context ctx, boolean on )
        {
            SimpleSettings.setValue( ctx, KEY__POPUP_NATIVE__ENABLED, on );
        }


        public static int getInterstitialStartAt( Context ctx )
        {
            // Returns 1 when no start value has been stored.
            return SimpleSettings.getInt( ctx, KEY__INTERSTITIAL__START_AT, 1 );
        }


        public static void setInterstitialStartAt( Context ctx, int startAt )
        {
            SimpleSettings.setValue( ctx, KEY__INTERSTITIAL__START_AT, startAt );
        }


        public static int getInterstitialFrequency( Context ctx )
        {
            // Returns 3 when no frequency has been stored.
            return SimpleSettings.getInt( ctx, KEY__INTERSTITIAL__FREQUENCY, 3 );
        }


        public static void setInterstitialFrequency( Context ctx, int frequency )
        {
            SimpleSettings.setValue( ctx, KEY__INTERSTITIAL__FREQUENCY, frequency );
        }


        public static int incrementInterstitialShownCount( Context ctx )
        {
            // Reads the stored count (0 if none), adds one and writes it back, so the first call
            // returns 1.
            int count = SimpleSettings.getInt( ctx, KEY__INTERSTITIAL__SHOWN_COUNT, 0 );
            count += 1;
            SimpleSettings.setValue( ctx, KEY__INTERSTITIAL__SHOWN_COUNT, count );
            return count;
        }


        public static boolean isPopupEnabledForBackButtonExit( Context ctx )
        {
            // The boolean resource acts as a master switch. When it is false, the method returns
            // false without reading the stored flag, and setPopupEnabledForBackButtonExit cannot
            // turn the popup on.
            boolean masterFlag = ctx.getResources().getBoolean( R.bool.ads__master__popup_on_back_button_exit__enabled );
            return masterFlag && SimpleSettings.getBoolean( ctx, KEY__BACK_BUTTON_EXIT__POPUP__ENABLED, true );
        }


        public static void setPopupEnabledForBackButtonExit( Context ctx, boolean on )
        {
            SimpleSettings.setValue( ctx, KEY__BACK_BUTTON_EXIT__POPUP__ENABLED, on );
        }


        public static boolean isPopupEnabledForExitMenuItem( Context ctx )
        {
            // No resource switch is checked here, unlike the back-button variant; the default is
            // true.
            return SimpleSettings.getBoolean( ctx, KEY__EXIT_MENU_ITEM__POPUP__ENABLED, true );
        }


        public static void setPopupEnabledForExitMenuItem( Context ctx, boolean on )
        {
            SimpleSettings.setValue( ctx, KEY__EXIT_MENU_ITEM__POPUP__ENABLED, on );
        }


        private static final String KEY__AD_MOB__CONSENT_STATUS = "ads.admob.consent_status";

        public static ConsentStatus getAdMobConsentStatus( Context ctx )
        {
            // The stored text is matched against each ConsentStatus name, ignoring case.
            // equalsIgnoreCase returns false for a null argument, so a missing or unrecognized
            // value yields UNKNOWN.
            String value = SimpleSettings.getValue( ctx, KEY__AD_MOB__CONSENT_STATUS );

            for (ConsentStatus status : ConsentStatus.values() )
                if (status.name().equalsIgnoreCase( value ))
                    return status;

            return ConsentStatus.UNKNOWN;
        }


        public static void setAdMobConsentStatus( Context ctx, ConsentStatus status )
        {
            // status must be non-null. Its name() is what getAdMobConsentStatus matches against.
            SimpleSettings.setValue( ctx, KEY__AD_MOB__CONSENT_STATUS, status.name() );
        }



        /**
         * Accepts only 1 to 600,000 ms (ten minutes). Out-of-range values are logged and leave any
         * existing block time untouched. A valid call stores an absolute deadline: at clock time T
         * with mSecs 60,000 it stores T + 60,000.
         */
        public static void block( Context ctx, long mSecs )
        {
            if (( mSecs <= 0 ) || ( mSecs > 10 * 60 * 1000 ))
            {
                Log.e
                (
                    App.TAG,
                    ID + " -> invalid time for blocking ads: " + mSecs
                );

                return;
            }
            else
            {
                Log.i
                (
                    App.TAG,
                    ID + String.format( " -> blocking ads in: %,d", mSecs )
                );

                SimpleSettings.setValue( ctx, KEY__BLOCK_TIME, System.currentTimeMillis() + mSecs );
            }
        }


        public static void unblock( Context ctx )
        {
            Log.i
            (
                App.TAG,
                ID + " -> unblocking ads"
            );

            // Storing 0 ends the block, because isBlocked compares it with the current time, which
            // is positive.
            SimpleSettings.setValue( ctx, KEY__BLOCK_TIME, 0L );
        }


        public static boolean isBlocked( Context ctx )
        {
            // The >= keeps the block in force at the exact deadline millisecond. With no stored
            // value, unblockTime gives 0 and the result is false.
            return Ads.unblockTime( ctx ) >= System.currentTimeMillis();
        }


        public static long unblockTime( Context ctx )
        {
            // Absolute time in milliseconds, or 0 when ads were never blocked or have been
            // unblocked.
            return SimpleSettings.getLong( ctx, KEY__BLOCK_TIME, 0 );
        }


        /**
         * 1,800,000 ms, the same value as Api.MIN_UPDATE_PERIOD.
         */
        public static final long SERVER_SYNC_MIN_PERIOD = 30 * 60 * 1000;// 30 minutes


        private Ads()
        {
        }
    }
}
