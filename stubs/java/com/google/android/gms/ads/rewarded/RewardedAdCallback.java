// Stand-in for Google Mobile Ads 19.x rewarded API (not served here): no ad is filled unless a test's own call fills the next one.
package com.google.android.gms.ads.rewarded;

/** Events of a shown rewarded ad. */
public abstract class RewardedAdCallback {

    public RewardedAdCallback() {
    }

    public abstract void onUserEarnedReward(RewardItem reward);
}
