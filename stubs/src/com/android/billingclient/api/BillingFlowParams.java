/*
 * Stand-in written for this project for the Play Billing library (1.x API), which is not served.
 * Only what the app calls is here. It answers unpaid: the service connects with
 * BILLING_UNAVAILABLE, no SKU details and no purchases are returned, and a purchase flow is
 * refused.
 */
package com.android.billingclient.api;

/**
 * Stand-in: what BillingClient.launchBillingFlow is asked to sell, a SKU and its SkuType. Nothing
 * is on sale, so neither is kept.
 */
public class BillingFlowParams {

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private Builder() {
        }

        public Builder setSku(String sku) {
            return this;
        }

        public Builder setType(String skuType) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
