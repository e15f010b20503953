// Stand-in for FacebookSdk of the Facebook Android SDK (facebook-core), an ad-attribution service's SDK that is not run here.
// Initializing only reports that it is done.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {}

    public static synchronized void sdkInitialize(Context applicationContext, InitializeCallback callback) {
        if (callback != null) callback.onInitialized();
    }

    public interface InitializeCallback {
        void onInitialized();
    }
}
