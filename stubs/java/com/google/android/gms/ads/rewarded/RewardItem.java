// Stand-in for Google Mobile Ads 19.x rewarded API (not served here): no ad is ever filled.
package com.google.android.gms.ads.rewarded;

/** The reward of a watched rewarded ad. The stand-in never grants one. */
public interface RewardItem {
    String getType();

    int getAmount();
}
