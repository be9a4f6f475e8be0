/*
 * Stand-in written for this project for the Play Billing library (1.x API), which is not served.
 * Only what the app calls is here. It answers unpaid: the service connects with
 * BILLING_UNAVAILABLE, no SKU details and no purchases are returned, and a purchase flow is
 * refused. Only a test, through BillingClient.setPurchaseForTest, can make one purchase appear.
 */
package com.android.billingclient.api;

/**
 * Stand-in: what BillingClient.launchBillingFlow is asked to sell, a SKU and its SkuType.
 */
public class BillingFlowParams {

    private final String sku;
    private final String skuType;

    private BillingFlowParams(String sku, String skuType) {
        this.sku = sku;
        this.skuType = skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String sku;
        private String skuType;

        private Builder() {
        }

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(String skuType) {
            this.skuType = skuType;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku, skuType);
        }
    }
}
