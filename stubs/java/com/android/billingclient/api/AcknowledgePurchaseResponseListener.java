// Stand-in for Google Play Billing 4.x (not served here): the shop answers unpaid (connection OK, no products, no purchases). behaviour: issue [upgrade]
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
