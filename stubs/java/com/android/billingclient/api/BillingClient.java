// Stand-in for Google Play Billing 4.x (not served here): the shop lists the three subscriptions and answers unpaid (connection OK, no purchases unless a test adds one).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A billing client whose shop lists the app's three subscriptions and sells nothing: the
 * connection succeeds, product queries answer from CATALOG, purchase queries answer the
 * purchases a test added with addTestPurchase (none otherwise), a purchase flow ends as cancelled
 * by the user. Every answer comes on the main thread.
 */
public class BillingClient {
    private static final int USER_CANCELED = 1;
    /** productId, type, title, description, price, subscriptionPeriod. */
    private static final String[][] CATALOG = {
        {"student", SkuType.SUBS, "Student", "All features, with banner ads", "$9.99", "P1Y"},
        {"pro_monthly", SkuType.SUBS, "Pro monthly", "All features, no ads", "$2.99", "P1M"},
        {"pro_annually", SkuType.SUBS, "Pro yearly", "All features, no ads", "$19.99", "P1Y"},
    };
    private static final List<String> purchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Unlike Play Billing 4.x, whose build throws IllegalArgumentException without a listener
         * or without enablePendingPurchases, this build checks neither.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Product types. */
    public static final class SkuType {
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    /** Response codes. */
    public static final class BillingResponseCode {
        public static final int OK = 0;

        private BillingResponseCode() {
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always succeeds and never calls onBillingServiceDisconnected, unlike the Play library, which
     * binds to the Play Store service and can fail.
     */
    public void startConnection(BillingClientStateListener listener) {
        main.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    /** A test's own purchase of sku: auto-renewing, purchased now, not yet acknowledged. */
    public static synchronized void addTestPurchase(String sku) throws JSONException {
        purchases.add(new JSONObject().put("productId", sku).put("purchaseToken", UUID.randomUUID().toString())
                .put("purchaseTime", System.currentTimeMillis()).put("autoRenewing", true)
                .put("acknowledged", false).put("purchaseState", Purchase.PurchaseState.PURCHASED).toString());
    }

    public static synchronized void clearTestPurchases() {
        purchases.clear();
    }

    /**
     * Answers OK even before startConnection, where the Play library reports SERVICE_DISCONNECTED.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        ArrayList<SkuDetails> found = new ArrayList<>();
        try {
            for (String[] p : CATALOG) {
                if (params.skus.contains(p[0]) && p[1].equals(params.skuType)) {
                    found.add(new SkuDetails(new JSONObject().put("productId", p[0]).put("type", p[1])
                            .put("title", p[2]).put("description", p[3]).put("price", p[4])
                            .put("subscriptionPeriod", p[5]).toString()));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        ArrayList<Purchase> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            try {
                for (String json : purchases) {
                    Purchase purchase = new Purchase(json);
                    for (String[] p : CATALOG) {
                        if (purchase.getSkus().contains(p[0]) && p[1].equals(skuType)) {
                            found.add(purchase);
                        }
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        main.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    /**
     * Ignores params and shows no purchase screen: every flow ends as cancelled by the user, with
     * a null purchase list.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                new BillingResult(USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * Answers OK but leaves the stored purchase unacknowledged for later queries, unlike the Play
     * library.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener listener) {
        main.post(() -> listener.onAcknowledgePurchaseResponse(
                new BillingResult(BillingResponseCode.OK)));
    }
}
