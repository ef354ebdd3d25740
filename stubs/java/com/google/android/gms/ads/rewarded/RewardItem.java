// Stand-in for Google Mobile Ads 19.x rewarded API (not served here): no ad is filled unless a test's own call fills the next one.
package com.google.android.gms.ads.rewarded;

/** The reward of a watched rewarded ad. */
public interface RewardItem {
    String getType();

    int getAmount();
}
