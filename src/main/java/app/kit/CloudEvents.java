package app.kit;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.App;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import d.sp.simplesettings.SimpleSettingsProvider.SimpleSettings;

import dl.ad_settings.AdPlace;

/**
 * Statistics events sent to the clouds:
 * <ul>
 * <li>firebase</li><br/>
 * <li>facebook</li><br/>
 * </ul>
 *
 * Event names are described by class {@link Event},
 * one-time event names by class {@link OneTimeEvent}.
 */
public final class CloudEvents
{
    /**
     * ID is also part of every one-time flag key below. Changing it makes each one-time event send
     * again.
     */
    private static final String ID = "8d20cc8f-7c9a6bc4-4f6b03d6-10cf443c.CloudEvents";

    private static final String NO_FIREBASE_ERR_MSG = "no-firebase (current store might be Huawei)";


    /**
     * Main class for describing events.
     */
    public enum Event
    {
        /**
         * eventName goes to both clouds exactly as written and nothing shortens it, so keep each
         * name within MAX_EVENT_NAME_LEN (40) characters. The longest here,
         * native_versiculos_diarios_ad_clicked_2, has 38.
         */
        USER_PLAYS_AUDIO("user_plays_audio"),


        // ==============================================================
        // AD EVENTS
        // ==============================================================
        IMAGE_INTERSTITIAL_AD_CLICKED_2("image_inters_ad_clicked_2"),
        AUDIO_PLAYED_INTERSTITIAL_AD_CLICKED_2("audio_played_inters_ad_clicked_2"),
        VERSE_TAP_INTERSTITIAL_AD_CLICKED_2("verse_tap_inters_ad_clicked_2"),
        NATIVE_TESTAMENTS_AD_CLICKED_2("native_testaments_ad_clicked_2"),
        NATIVE_CHRISTIAN_IMAGES_AD_CLICKED_2("native_christian_images_ad_clicked_2"),
        NATIVE_HORIZONTAL_SLIDING_AD_CLICKED_2("native_horizontal_sliding_ad_clicked_2"),
        NATIVE_VERSICULOS_DIARIOS_AD_CLICKED_2("native_versiculos_diarios_ad_clicked_2"),

        AD_CLICKED_2_PLUS_WITHIN_30_SECONDS("ad_clicked_2_plus_within_30_seconds"),


        // ==============================================================
        // USE-CASE EVENTS
        // ==============================================================
        USER_OPENS_A_CHAPTER("user_opens_a_chapter"),
        USER_CHANGES_TO_NIGHT_MODE("user_changes_to_night_mode"),
        USER_PLAYING_AN_AUDIO_1M_PLUS("user_playing_an_audio_1m_plus"),


        USER_CLICKS_MORNING_NOTIFICATION("user_clicks_morning_notification"),
        USER_CLICKS_NIGHT_NOTIFICATION("user_clicks_night_notification"),

        USER_READING_A_BOOK_1M_PLUS("user_reading_a_book_1m_plus"),
        USER_READING_A_BOOK_2M_PLUS("user_reading_a_book_2m_plus"),
        USER_READING_A_BOOK_3M_PLUS("user_reading_a_book_3m_plus"),
        USER_READING_A_BOOK_5M_PLUS("user_reading_a_book_5m_plus"),

        USER_CHANGES_FONT_SIZE("user_changes_font_size"),


        // ==============================================================
        // HAMBURGER MENU ITEM CLICK EVENTS
        // ==============================================================
        USER_CLICKS_MENU_BIBLE("user_clicks_menu_bible"),
        USER_CLICKS_MENU_CHRISTIAN_IMAGES("user_clicks_menu_christian_images"),
        USER_CLICKS_MENU_IMAGE_CATEGORIES("user_clicks_menu_image_categories"),
        USER_CLICKS_MENU_FAVORITE_IMAGES("user_clicks_menu_favorite_images"),
        USER_CLICKS_MENU_DAILY_VERSES("user_clicks_menu_daily_verses"),
        USER_CLICKS_MENU_FAVORITE_VERSES("user_clicks_menu_favorite_verses"),
        USER_CLICKS_MENU_ADDED_NOTES("user_clicks_menu_added_notes"),
        USER_CLICKS_MENU_DOWNLOADED_AUDIOS("user_clicks_menu_downloaded_audios"),
        USER_CLICKS_MENU_QUIZZES("user_clicks_menu_quizzes"),
        USER_CLICKS_MENU_THEMES("user_clicks_menu_themes"),
        USER_CLICKS_MENU_SHARE("user_clicks_menu_share"),
        USER_CLICKS_MENU_CONTACT_SUPPORT("user_clicks_menu_contact_support"),
        USER_CLICKS_MENU_CHANGE_AD_CONSENT("user_clicks_menu_change_ad_consent"),
        USER_CLICKS_MENU_PRIVACY_POLICY("user_clicks_menu_privacy_policy")
        ;


        private final String eventName;
        Event( String eventName )
        {
            this.eventName = eventName;
        }
    }



    /**
     * One-time event is sent once.
     */
    public enum OneTimeEvent
    {
        /**
         * eventName also forms the settings key that records the send. Changing a constant's
         * string makes that event go out once more.
         */
        USER_KEPT_APP_3_DAYS("user_kept_app_3_days"),
        USER_KEPT_APP_7_DAYS("user_kept_app_7_days"),


        USER_PLAYED_3_VERSICLES("user_played_3_versicles"),

        USER_IN_VERSICLE_SCREEN_1PLUS_MINS("user_in_versicle_screen_1plus_mins"),


        // ==============================================================
        // AD EVENTS
        // ==============================================================
        SHOWED_5_INTERSTITIALS("showed_5_interstitials"),

        SHOWED_10_INTERSTITIALS("showed_10_interstitials"),


        // ==============================================================
        // USE-CASE EVENTS
        // ==============================================================
        USER_PAID_TO_REMOVE_ADS("user_paid_to_remove_ads")
        ;

        private final String eventName;
        OneTimeEvent( String eventName )
        {
            this.eventName = eventName;
        }
    }



    /**
     * Sets where we send the event:
     * <ul>
     *     <li>firebase,</li>
     *     <li>facebook</li>
     * </ul>
     */
    private enum Cloud
    {
        /**
         * Declaration order sets send order: values() yields FIREBASE before FACEBOOK.
         */
        FIREBASE,

        FACEBOOK;



        /**
         * Sends an event (
         * <ul>
         * <li> FIREBASE,</li>
         * <li> FACEBOOK</li>
         * </ul>
         * )with sub-param encoded in string.
         *
         * @param paramName optional parameter name.
         * @param paramData optional parameter data.
         */
        private void sendWithData( Context ctx, Event event, String paramName, String paramData )
        {
            switch (this)
            {
                case FIREBASE:
                    CloudEvents.sendFirebaseEventWithData( ctx, event, paramName, paramData );
                    break;

                case FACEBOOK:
                    CloudEvents.sendFacebookEventWithData( ctx, event, paramName, paramData );
                    break;

                default:
                    break;
            }
        }



        /**
         * Sends an event (
         * <ul>
         * <li> FIREBASE,</li>
         * <li> FACEBOOK</li>
         * </ul>
         * )without parameters.
         */
        private void send( Context ctx, Event event )
        {
            sendWithData( ctx, event, null, null );
        }


        /**
         * @see #sendOnce(Context, OneTimeEvent)
         *
         * @param paramName optional parameter name.
         * @param paramData optional parameter data.
         */
        private void sendOnceWithData( Context ctx, OneTimeEvent event, String paramName, String paramData )
        {
            switch (this)
            {
                case FIREBASE:
                    CloudEvents.sendFirebaseOneTimeEventWithData( ctx, event, paramName, paramData );
                    break;

                case FACEBOOK:
                    // Facebook takes no parameter here, so paramName and paramData are dropped.
                    CloudEvents.sendFacebookOneTimeEvent( ctx, event );
                    break;

                default:
                    break;
            }
        }


        /**
         * Sends event only once (at first time, and won't be send any more).
         * <p/>
         *
         * @param ctx context instance.
         * @param event one-time event.
         */
        private void sendOnce( Context ctx, OneTimeEvent event )
        {
            sendOnceWithData( ctx, event, null, null );
        }
    }



    public static final int MAX_EVENT_NAME_LEN = 40;

    public static final int MAX_LEN__EVENT_NAME = 40;

    public static final int MAX_PARAM_NAME_LEN = 40;
    public static final int MAX_LEN__PARAM_NAME = 40;
    public static final int MAX_STRING_PARAM_LEN = 100;
    public static final int MAX_LEN__STRING_PARAM = 100;


    /**
     * Sends an event (
     * <ul>
     * <li> FIREBASE,</li>
     * <li> FACEBOOK</li>
     * </ul>
     * )with sub-param encoded in string.
     *
     * @param paramName optional parameter name.
     * @param paramData optional parameter data.
     */
    public static void sendWithData( Context ctx, Event event, String paramName, String paramData )
    {
        // Each cloud is called in turn on the calling thread. An exception from the Firebase call
        // means Facebook never receives the event.
        for (Cloud stat : Cloud.values())
            stat.sendWithData( ctx, event, paramName, paramData );
    }


    /**
     * Sends an event (
     * <ul>
     * <li> FIREBASE,</li>
     * <li> FACEBOOK</li>
     * </ul>
     * )without parameters.
     */
    public static void send( Context ctx, Event event )
    {
        sendWithData( ctx, event, null, null );
    }



    /**
     * Sends AD-clicked-2 event
     *
     * @param ctx Context
     * @param place ad-place
     */
    public static void sendAdClicked2Event( Context ctx, AdPlace place )
    {
        // A null place sends nothing.
        if (place == null)
            return;

        // The switch has no default, so a place without a case here sends no event.
        switch (place)
        {
            case IMAGE_INTERSTITIAL:
                send( ctx, Event.IMAGE_INTERSTITIAL_AD_CLICKED_2 );
                break;


            case    AUDIO_PLAYED_INTERSTITIAL:
                send( ctx, Event.AUDIO_PLAYED_INTERSTITIAL_AD_CLICKED_2 );
                break;


            case VERSE_TAP_INTERSTITIAL:
                send( ctx, Event.VERSE_TAP_INTERSTITIAL_AD_CLICKED_2 );
                break;


            case    NATIVE_TESTAMENTS:
                send( ctx, Event.NATIVE_TESTAMENTS_AD_CLICKED_2 );
                break;


            case    NATIVE_CHRISTIAN_IMAGES:
                send( ctx, Event.NATIVE_CHRISTIAN_IMAGES_AD_CLICKED_2 );
                break;


            case    NATIVE_HORIZONTAL_SLIDING:
                send( ctx, Event.NATIVE_HORIZONTAL_SLIDING_AD_CLICKED_2 );
                break;


            case    NATIVE_VERSICULOS_DIARIOS:
                send( ctx, Event.NATIVE_VERSICULOS_DIARIOS_AD_CLICKED_2 );
                break;
        }
    }



    // FIREBASE
    // ======================================================================================
    /**
     * Sends a firebase event with an optional parameter.
     *
     * @param ctx   context instance
     *
     * @param paramName optional parameter name.
     * @param paramData optional parameter data, truncated to {@link #MAX_STRING_PARAM_LEN} chars.
     */
    private static void sendFirebaseEventWithData( Context ctx, Event event, String paramName, String paramData )
    {
        String paramValue = paramData;

        // Null and short values pass unchanged. A 155-character value keeps its first 100.
        if (paramValue != null && paramValue.length() > MAX_STRING_PARAM_LEN)
        {
            paramValue = paramValue.substring( 0, MAX_STRING_PARAM_LEN );
        }


        Bundle ext = new Bundle();
        {
            // The parameter is added only when both name and value are non-null. Otherwise the
            // event goes out with an empty bundle.
            if (paramName != null && paramValue != null)// additional info
            {
                ext.putString( paramName, paramValue );
            }
        }


        FirebaseAnalytics fbEvents = FirebaseAnalytics.getInstance( ctx );
        {
            Log.i( App.TAG, ID + " -> sending firebase event: " + event.eventName );
            fbEvents.logEvent( event.eventName, ext );
        }
    }



    // FACEBOOK
    // ======================================================================================
    /**
     * Sends a facebook event; the parameter is not sent.
     *
     * @param ctx   context instance
     *
     * @param paramName optional parameter name.
     * @param paramData optional parameter data.
     */
    private static void sendFacebookEventWithData( Context ctx, Event event, String paramName, String paramData )
    {
        Log.i( App.TAG, ID + " -> sending facebook event: " + event.eventName );

        AppEventsLogger
            .newLogger( ctx )
            .logEvent( event.eventName );
    }


    // -------------------------------------------------------------------------
    //
    // ONE-TIME EVENTS
    //
    // -------------------------------------------------------------------------
    /**
     * @see #sendOnce(Context, OneTimeEvent)
     *
     * @param paramName optional parameter name.
     * @param paramData optional parameter data.
     */
    public static void sendOnceWithData( Context ctx, OneTimeEvent event, String paramName, String paramData )
    {
        for (Cloud cloud : Cloud.values())
            cloud.sendOnceWithData( ctx, event, paramName, paramData );
    }



    /**
     * Sends event only once (at first time, and won't be send any more).
     * <p/>
     *
     * @param ctx context instance.
     * @param event one-time event.
     */
    public static void sendOnce( Context ctx, OneTimeEvent event )
    {
        for (Cloud cloud : Cloud.values())
            cloud.sendOnce( ctx, event );
    }



    /**
     * @see #sendOnceWithData(Context, OneTimeEvent, String, String)
     */
    private static void sendFirebaseOneTimeEventWithData
        (
            Context ctx,
            OneTimeEvent event,
            String paramName, String paramData
        )
    {
        // One flag per event, built from ID and eventName, for example ID +
        // ".user_kept_app_3_days.sent".
        String key = ID + "." + event.eventName + ".sent";
        // Once the flag is true the call returns before logging anything, so every later call does
        // nothing.
        if (SimpleSettings.getBoolean( ctx, key, false ))
            return;


        Bundle ext = null;
        {
            // Without both parameter parts, ext stays null and the event is logged with no bundle.
            if ( paramName != null && paramData != null )
            {
                ext = new Bundle();
                // Math.min keeps substring within bounds. A 12-character value is kept whole and a
                // 160-character one is cut to 100.
                ext.putString( paramName, paramData.substring( 0, Math.min( paramData.length(), MAX_STRING_PARAM_LEN ) ) );
            }
        }


        FirebaseAnalytics fbEvents = FirebaseAnalytics.getInstance( ctx );
        {
            Log.i
            (
                App.TAG,
                ID + " -> sending one-time firebase event: " + event.eventName
            );

            fbEvents.logEvent( event.eventName, ext );
        }

        // Set only after logEvent returns. If logEvent throws, the flag stays false and the next
        // call tries again.
        SimpleSettings.setValue( ctx, key, true );
    }



    /**
     * @see #sendOnce(Context, OneTimeEvent)
     */
    private static void sendFacebookOneTimeEvent( Context ctx, OneTimeEvent event )
    {
        String key = ID + "." + event.eventName + ".sent.facebook";
        if (SimpleSettings.getBoolean( ctx, key, false ))
            return;


        Log.i
        (
            App.TAG,
            ID + " -> sending one-time facebook event: " + event.eventName
        );

        AppEventsLogger.newLogger( ctx ).logEvent( event.eventName );


        // Set only after logEvent returns. If logEvent throws, the next call sends again.
        SimpleSettings.setValue( ctx, key, true );
    }


    private CloudEvents()
    {
    }
}
