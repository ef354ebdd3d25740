// Stand-in for Google Mobile Ads 19.x rewarded API (not served here): no ad is filled unless a test's own call fills the next one.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

/** Load result of a rewarded ad. Both callbacks do nothing unless overridden. */
public class RewardedAdLoadCallback {

    public RewardedAdLoadCallback() {
    }

    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(LoadAdError error) {
    }
}
