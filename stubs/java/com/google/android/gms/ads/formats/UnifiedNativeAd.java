// Stand-in for UnifiedNativeAd of the Google Mobile Ads SDK (play-services-ads), an outside SDK that can't be had here.
// The stand-in loader never delivers one (every load ends in "no fill").
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

public abstract class UnifiedNativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract VideoController getVideoController();

    public abstract void destroy();

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
