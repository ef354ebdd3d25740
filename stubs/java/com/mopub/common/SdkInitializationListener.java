// Stand-in for the MoPub SDK (not served here): no ad is ever filled.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
