// Stand-in for AppOpenAd of the Google Mobile Ads SDK (play-services-ads), an outside SDK that can't be had here.
// Nothing here loads one (the app's app-open loading is switched off), so only the types exist.
package com.google.android.gms.ads.appopen;

import android.app.Activity;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class AppOpenAd {
    public abstract void show(Activity activity, FullScreenContentCallback callback);

    public abstract static class AppOpenAdLoadCallback {
        public void onAppOpenAdLoaded(AppOpenAd ad) {}

        public void onAppOpenAdFailedToLoad(LoadAdError error) {}

        @Deprecated
        public void onAppOpenAdFailedToLoad(int errorCode) {}
    }
}
