// Stand-in for Unity Ads 3.x banners (not served here): no banner is ever filled.
package com.unity3d.services.banners;

/** A banner size in dp. */
public class UnityBannerSize {
    private final int width;
    private final int height;

    public UnityBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
