// Stand-in for ConsentInfoUpdateListener of the Google Consent SDK (consent-library), an outside SDK that can't be had here.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
