// Stand-in for AdapterStatus of the Google Mobile Ads SDK (play-services-ads), an outside SDK that can't be had here.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    String getDescription();

    State getInitializationState();

    enum State {
        NOT_READY,
        READY
    }
}
