// Stand-in for ConsentStatus of the Google Consent SDK (consent-library), an outside SDK that can't be had here.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
