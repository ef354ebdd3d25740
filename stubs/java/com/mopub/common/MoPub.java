// Stand-in for the MoPub SDK (not served here): no ad is ever filled.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Initialization always succeeds; the listener hears it on the main thread. */
public final class MoPub {
    private static volatile boolean initialized;

    private MoPub() {
    }

    public static boolean isSdkInitialized() {
        return initialized;
    }

    public static void initializeSdk(Context context, SdkConfiguration configuration,
            SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            if (listener != null) {
                listener.onInitializationFinished();
            }
        });
    }
}
