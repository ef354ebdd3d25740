// Stand-in for Google Play Billing 4.x (not served here): the shop lists the three subscriptions and answers unpaid (connection OK, no purchases unless a test adds one).
package com.android.billingclient.api;

/** The outcome of a billing call. */
public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "BillingResult(responseCode=" + responseCode + ")";
    }
}
