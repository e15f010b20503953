// Stand-in for AppEventsLogger of the Facebook Android SDK (facebook-core), an ad-attribution service's SDK that is not run here.
// It sends nothing: each event it is given is kept in EVENTS, where a test can read it.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppEventsLogger {
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

    private AppEventsLogger() {}

    /** Nothing to send: there is no app-events server here. */
    public static void activateApp(Application application, String applicationId) {}

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        EVENTS.add(eventName);
    }
}
