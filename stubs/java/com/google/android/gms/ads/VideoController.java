// Stand-in for VideoController of the Google Mobile Ads SDK (play-services-ads), an outside SDK that can't be had here.
// No video ever plays here, so the callbacks are never called.
package com.google.android.gms.ads;

public final class VideoController {
    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {}

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {}
    }
}
