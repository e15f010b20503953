// Stand-in for ConsentForm of the Google Consent SDK (consent-library), an outside SDK that can't be had here.
// Its form is a plain dialog listing the options the app asked for; the one the user taps is stored in
// ConsentInformation and reported to the listener, as a real closing form does. Back closes it without a choice:
// the stored status stays and is reported.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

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
            // Loading fetches nothing: only a null privacy URL makes it fail.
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
            final List<ConsentStatus> options = new ArrayList<>();
            if (personalizedOption) options.add(ConsentStatus.PERSONALIZED);
            if (nonPersonalizedOption) options.add(ConsentStatus.NON_PERSONALIZED);
            final String[] labels = new String[options.size()];
            for (int i = 0; i < labels.length; i++)
                labels[i] = options.get(i) == ConsentStatus.PERSONALIZED ? "Personalised ads" : "Non-personalised ads";
            // A plain dialog with fixed English labels stands in for the real form's web page;
            // privacyUrl is checked for null but never loaded or shown.
            new AlertDialog.Builder(context)
                    .setTitle("Ads consent")
                    .setItems(labels, (dialog, which) -> close(options.get(which)))
                    .setOnCancelListener(dialog -> close(null))
                    .show();
            if (listener != null) listener.onConsentFormOpened();
        });
    }

    private void close(ConsentStatus choice) {
        final ConsentInformation information = ConsentInformation.getInstance(context);
        if (choice != null) information.setConsentStatus(choice);
        // userPrefersAdFree is always false here, since the dialog offers no ad-free choice.
        if (listener != null) listener.onConsentFormClosed(information.getConsentStatus(), false);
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
