// Stand-in for the MoPub SDK (not served here): no ad is ever filled.
package com.mopub.common.logging;

/** MoPub logging; only the level passed to SdkConfiguration is needed. */
public final class MoPubLog {

    private MoPubLog() {
    }

    public enum LogLevel {
        NONE
    }
}
