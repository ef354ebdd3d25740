// Stand-in for Google Mobile Ads (not served here): no ad is ever filled.
package com.google.android.gms.ads;

import android.content.Context;

/** A banner size in dp. */
public final class AdSize {
    private final int widthDp;
    private final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /**
     * An anchored adaptive banner for the given width in dp: 15% of the width,
     * kept between 50 and 90 dp high.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        int height = Math.round(widthDp * 0.15f);
        height = Math.max(50, Math.min(90, height));
        return new AdSize(widthDp, height);
    }

    public int getHeightInPixels(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(heightDp * density);
    }

    @Override
    public String toString() {
        return widthDp + "x" + heightDp + "_as";
    }
}
