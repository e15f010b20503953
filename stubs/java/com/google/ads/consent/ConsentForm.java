// Stand-in for ConsentForm of the Google Consent SDK (consent-library), an outside SDK that can't be had here.
// There is no form UI: once loaded, show() reports it opened and at once closed with the outcome a user who
// declines personalisation gives: NON_PERSONALIZED when that option is offered (else PERSONALIZED, else UNKNOWN).
// That status is stored in ConsentInformation, as a real closing form does.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public final class ConsentForm {
    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final boolean personalizedOption;
    private final boolean nonPersonalizedOption;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loaded;

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener;
        personalizedOption = builder.personalizedOption;
        nonPersonalizedOption = builder.nonPersonalizedOption;
    }

    public void load() {
        handler.post(() -> {
            if (privacyUrl == null) {
                if (listener != null) listener.onConsentFormError("No privacy policy URL.");
                return;
            }
            loaded = true;
            if (listener != null) listener.onConsentFormLoaded();
        });
    }

    public void show() {
        handler.post(() -> {
            if (!loaded) {
                if (listener != null) listener.onConsentFormError("Consent form is not ready to be displayed.");
                return;
            }
            if (listener != null) listener.onConsentFormOpened();
            final ConsentStatus status = nonPersonalizedOption ? ConsentStatus.NON_PERSONALIZED
                    : personalizedOption ? ConsentStatus.PERSONALIZED : ConsentStatus.UNKNOWN;
            ConsentInformation.getInstance(context).setConsentStatus(status);
            if (listener != null) listener.onConsentFormClosed(status, false);
        });
    }

    public static final class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalizedOption;
        private boolean nonPersonalizedOption;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
