// Stand-in for Unity Ads 3.x (not served here): never ready, no ad is ever shown.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Initialization always fails: every registered listener hears onUnityAdsError on the main
 * thread, and the SDK stays uninitialized. No placement is ever ready; show reports an error.
 */
public final class UnityAds {
    private static final Set<IUnityAdsListener> listeners = new LinkedHashSet<>();

    private UnityAds() {
    }

    /** How a shown ad ended. Never reported by the stand-in. */
    public enum FinishState {
    }

    public enum UnityAdsError {
        INITIALIZE_FAILED,
        SHOW_ERROR
    }

    public static boolean isInitialized() {
        return false;
    }

    public static boolean isReady(String placementId) {
        return false;
    }

    public static synchronized void addListener(IUnityAdsListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public static synchronized void removeListener(IUnityAdsListener listener) {
        listeners.remove(listener);
    }

    public static void initialize(Activity activity, String gameId, boolean testMode,
            boolean enablePerPlacementLoad) {
        reportError(UnityAdsError.INITIALIZE_FAILED, "Unity Ads is not available");
    }

    public static void show(Activity activity, String placementId) {
        reportError(UnityAdsError.SHOW_ERROR, "Placement " + placementId + " is not ready");
    }

    private static void reportError(UnityAdsError error, String message) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ArrayList<IUnityAdsListener> copy;
            synchronized (UnityAds.class) {
                copy = new ArrayList<>(listeners);
            }
            for (IUnityAdsListener listener : copy) {
                listener.onUnityAdsError(error, message);
            }
        });
    }
}
