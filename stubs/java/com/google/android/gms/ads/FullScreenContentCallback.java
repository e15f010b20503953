// Stand-in for FullScreenContentCallback of the Google Mobile Ads SDK (play-services-ads), an outside SDK that can't be had here.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {}

    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError adError) {}
}
