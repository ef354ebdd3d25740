// Stand-in for Google Play Billing 4.x (not served here): the shop answers unpaid (connection OK, no products, no purchases). behaviour: issue [upgrade]
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
