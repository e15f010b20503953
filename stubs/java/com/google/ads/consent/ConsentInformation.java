// Stand-in for ConsentInformation of the Google Consent SDK (consent-library), an outside SDK that can't be had here.
// No consent server: it answers the status stored on this device (UNKNOWN until one is set), kept in SharedPreferences.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    private static final String PREFS = "com.google.ads.consent.stand_in";
    private static final String KEY_STATUS = "consent_status";

    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** All instances share the stored status, so a fresh one per call holds no stale Context. */
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    /** Test devices only change what the consent server answers; there is none here. */
    public void addTestDevice(String deviceId) {}

    /** Answers the stored status on the main thread; publisher ids must look like "pub-<digits>". */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (publisherIds == null || publisherIds.length == 0) {
                listener.onFailedToUpdateConsentInfo("No publisher ids given.");
                return;
            }
            for (String id : publisherIds)
                if (id == null || !id.matches("^pub-[0-9]+$")) {
                    listener.onFailedToUpdateConsentInfo("Invalid publisher id: " + id);
                    return;
                }
            listener.onConsentInfoUpdated(getConsentStatus());
        });
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString(KEY_STATUS, status.name()).apply();
    }
}
