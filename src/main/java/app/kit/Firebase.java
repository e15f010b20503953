/*
 * Sends Firebase Analytics events that are meant to fire once: each enum constant holds an event
 * name, and sendWithData checks a boolean flag in SimpleSettings for that constant, logs the event
 * with an optional single string parameter, then sets the flag. Later calls return early once the
 * flag is set. send is the form with no parameter. Of the three length constants, only
 * MAX_STRING_PARAM_LEN is applied in this file.
 */
package app.kit;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.App;

import com.google.firebase.analytics.FirebaseAnalytics;

import d.sp.simplesettings.SimpleSettingsProvider;

public final class Firebase {
    private static final String ID = "f5920b32-65f4c183-844dfe7c-9543c483.Firebase";

    public static final int MAX_EVENT_NAME_LEN = 40;
    public static final int MAX_PARAM_NAME_LEN = 40;
    public static final int MAX_STRING_PARAM_LEN = 100;

    private Firebase() {
        // static access only
    }


    public enum OneTimeEvent {
        USER_SAW_3_INTERSTITIALS("user_saw_3_interstitials"),
        USER_SAW_5_INTERSTITIALS("user_saw_5_interstitials"),
        USER_SAW_10_INTERSTITIALS("user_saw_10_interstitials"),
        USER_KEPT_APP_FOR_3PLUS_DAYS("user_kept_app_for_3plus_days"),
        USER_KEPT_APP_FOR_10PLUS_DAYS("user_kept_app_for_10plus_days"),
        USER_KEPT_APP_OPEN_5_MINS("user_kept_app_open_5_mins"),
        USER_KEPT_APP_OPEN_10_MINS("user_kept_app_open_10_mins"),
        USER_ADD_FAVORITE_CHORD("user_add_favorite_chord"),
        USER_OPEN_APP_3RD_TIME("user_open_app_3rd_time"),
        ;

        private final String eventName;

        OneTimeEvent(final String eventName)
        {
            this.eventName = eventName;
        }

        public void sendWithData(
                final Context context,
                final String commaSeparatedParamsKeyValue,
                final String value
        )
        {
            // The flag key joins the class ID with the event name, so each constant has its own
            // flag; for example, USER_OPEN_APP_3RD_TIME uses ID + ".user_open_app_3rd_time.sent".
            String key = ID + "." + eventName + ".sent";
            boolean alreadySent = SimpleSettingsProvider.SimpleSettings.getBoolean(context, key, false);
            if (alreadySent) {
                return;
            }
            final Bundle params;
            // A parameter is attached only when both key and value are non-null; otherwise the
            // event is logged with a null Bundle.
            if (commaSeparatedParamsKeyValue == null || value == null) {
                params = null;
            } else {
                params = new Bundle();
                // The value is cut to at most 100 characters: a 150-character value keeps
                // characters 0 to 99, and a shorter one is kept whole.
                String paramValue = value.substring(0, Math.min(value.length(), MAX_STRING_PARAM_LEN));
                params.putString(commaSeparatedParamsKeyValue, paramValue);
            }
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
            Log.d(App.TAG, ID + " -> sending event: " + eventName);
            analytics.logEvent(eventName, params);
            // The flag is written only after logEvent returns, so if logEvent throws, the flag
            // stays unset and a later call tries again.
            SimpleSettingsProvider.SimpleSettings.setValue(context, key, true);
        }

        public void send(final Context context) {
            sendWithData(context, null, null);
        }
    }
}
