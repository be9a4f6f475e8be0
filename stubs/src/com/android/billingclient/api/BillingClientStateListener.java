/*
 * Stand-in written for this project for the Play Billing library (1.x API), which is not served.
 * Only what the app calls is here. It answers unpaid: the service connects with
 * BILLING_UNAVAILABLE, no SKU details and no purchases are returned, and a purchase flow is
 * refused.
 */
package com.android.billingclient.api;

/**
 * Stand-in: told the outcome of BillingClient.startConnection.
 */
public interface BillingClientStateListener {

    void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode);
}
