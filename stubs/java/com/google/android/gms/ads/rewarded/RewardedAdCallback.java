// Stand-in for Google Mobile Ads 19.x rewarded API (not served here): no ad is ever filled.
package com.google.android.gms.ads.rewarded;

/** Events of a shown rewarded ad. The stand-in never shows one, so this is never called. */
public abstract class RewardedAdCallback {

    public RewardedAdCallback() {
    }

    public abstract void onUserEarnedReward(RewardItem reward);
}
