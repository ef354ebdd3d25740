// Stand-in for the MoPub SDK (not served here): no ad is ever filled.
package com.mopub.mobileads;

/** Why a MoPub ad failed. The stand-in only ever reports NO_FILL. */
public enum MoPubErrorCode {
    NO_FILL(3, "No ads found.");

    private final int intCode;
    private final String message;

    MoPubErrorCode(int intCode, String message) {
        this.intCode = intCode;
        this.message = message;
    }

    public int getIntCode() {
        return intCode;
    }

    @Override
    public String toString() {
        return message;
    }
}
