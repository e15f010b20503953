// Stand-in for AdMobAdapter of the Google Mobile Ads SDK (play-services-ads), an outside SDK that can't be had here.
// Only its class is used: the key under which a request carries AdMob's own network extras (e.g. "npa").
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {}
}
