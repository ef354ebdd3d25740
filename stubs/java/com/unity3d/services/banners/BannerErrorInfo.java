// Stand-in for Unity Ads 3.x banners (not served here): no banner is ever filled.
package com.unity3d.services.banners;

/** Why a banner failed to load. */
public class BannerErrorInfo {
    private final String message;

    BannerErrorInfo(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "BannerErrorInfo(" + message + ")";
    }
}
