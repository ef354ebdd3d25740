// Stand-in for Google Mobile Ads 19.x rewarded API (not served here): no ad is filled unless a test's own call fills the next one.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/**
 * A rewarded ad that loads only when a test called fillNext before loadAd (the next load takes
 * that fill); otherwise loadAd reports "no fill". Results come on the main thread. Showing a
 * loaded ad uses it up and, once watched, earns its reward.
 */
public class RewardedAd {
    private static RewardItem nextFill;
    private RewardItem reward;

    public RewardedAd(Context context, String adUnitId) {
    }

    /** A test's own call: the next loadAd fills with an ad that earns amount of type. */
    public static synchronized void fillNext(String type, int amount) {
        nextFill = new RewardItem() {
            public String getType() {
                return type;
            }

            public int getAmount() {
                return amount;
            }
        };
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        synchronized (RewardedAd.class) {
            reward = nextFill;
            nextFill = null;
        }
        RewardItem filled = reward;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) {
                return;
            }
            if (filled != null) {
                callback.onRewardedAdLoaded();
            } else {
                callback.onRewardedAdFailedToLoad(new LoadAdError(3, "No fill."));
            }
        });
    }

    public boolean isLoaded() {
        return reward != null;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        RewardItem earned = reward;
        reward = null;
        if (earned != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onUserEarnedReward(earned));
        }
    }
}
