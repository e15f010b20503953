// Stand-in for RewardItem of the Google Mobile Ads SDK (play-services-ads), an outside SDK that can't be had here.
// No reward is ever given here.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
