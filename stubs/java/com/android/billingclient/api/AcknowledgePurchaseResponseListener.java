// Stand-in for Google Play Billing 4.x (not served here): the shop lists the three subscriptions and answers unpaid (connection OK, no purchases unless a test adds one).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
