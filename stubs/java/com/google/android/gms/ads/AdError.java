// Stand-in for AdError of the Google Mobile Ads SDK (play-services-ads), an outside SDK that can't be had here.
package com.google.android.gms.ads;

public class AdError {
}
