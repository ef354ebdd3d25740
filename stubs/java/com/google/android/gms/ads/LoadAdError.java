// Stand-in for Google Mobile Ads (not served here): no ad is ever filled.
package com.google.android.gms.ads;

/** Why an ad failed to load. The stand-ins only ever report code 3, "No fill.". */
public final class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LoadAdError(code=" + code + ", message=" + message + ")";
    }
}
