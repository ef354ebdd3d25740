// Stand-in for Google Mobile Ads (not served here): no ad is ever filled.
package com.google.android.gms.ads;

/** An ad request; the stand-in carries nothing in it. */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
