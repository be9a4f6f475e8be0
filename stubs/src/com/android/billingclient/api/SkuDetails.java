/*
 * Stand-in written for this project for the Play Billing library (1.x API), which is not served.
 * Only what the app calls is here. It answers unpaid: the service connects with
 * BILLING_UNAVAILABLE, no SKU details and no purchases are returned, and a purchase flow is
 * refused.
 */
package com.android.billingclient.api;

/**
 * Stand-in: a product on sale, with its price as the store shows it. The stand-in has nothing on
 * sale, so it never hands one out.
 */
public class SkuDetails {

    private final String sku;
    private final String price;

    /**
     * The library parses SkuDetails from JSON instead.
     */
    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
