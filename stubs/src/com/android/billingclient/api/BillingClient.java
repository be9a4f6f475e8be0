/*
 * Stand-in written for this project for the Play Billing library (1.x API), which is not served.
 * Only what the app calls is here. It answers unpaid: the service connects with
 * BILLING_UNAVAILABLE, no SKU details and no purchases are returned, and a purchase flow is
 * refused. Only a test, through setPurchaseForTest, can make one purchase appear.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in: the client of the billing service. Nothing is on sale and nothing has been bought, so
 * the service connects with BILLING_UNAVAILABLE and a client that is not connected refuses every
 * request with SERVICE_DISCONNECTED. Answers that the real service gives later are posted to the
 * main thread.
 */
public class BillingClient {

    /** Response codes of the billing service. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_NOT_OWNED = 8;
    }

    /** Kinds of product: one-time purchase or subscription. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** The one purchase a test has put in place, and its SkuType; null when there is none. */
    private static Purchase testPurchase;
    private static String testPurchaseType;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected = false;

    /**
     * For tests only: makes one purchase of this SKU (of this SkuType) appear. While it is there the
     * service connects with OK and lists it; consuming its token takes it away. A null sku takes it
     * away too. Everything else still answers unpaid.
     */
    public static void setPurchaseForTest(String skuType, String sku, String purchaseToken) {
        if (sku == null) {
            testPurchase = null;
            testPurchaseType = null;
        } else {
            testPurchase = new Purchase(sku, purchaseToken);
            testPurchaseType = skuType;
        }
    }

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        /** Purchases made through a purchase flow would be told to this listener; none ever is here. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    /** Connects to the service; the answer comes to listener.onBillingSetupFinished. */
    public void startConnection(final BillingClientStateListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connected = testPurchase != null;
                listener.onBillingSetupFinished(connected ? BillingResponse.OK : BillingResponse.BILLING_UNAVAILABLE);
            }
        });
    }

    /** Lists what has been bought of this SkuType: nothing, unless a test has put a purchase in place. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected)
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);

        List<Purchase> purchases = new ArrayList<>();
        if (testPurchase != null && skuType.equals(testPurchaseType))
            purchases.add(testPurchase);
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    /** Nothing is on sale, so no SKU details are found for the SKUs asked for. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected)
                    listener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, null);
                else
                    listener.onSkuDetailsResponse(BillingResponse.OK, new ArrayList<SkuDetails>());
            }
        });
    }

    /** Nothing is on sale, so the purchase flow is refused; the code says why. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected)
            return BillingResponse.SERVICE_DISCONNECTED;
        return BillingResponse.ITEM_UNAVAILABLE;
    }

    /** Consumes the purchase with this token, so that it is no longer listed. */
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int responseCode;
                if (!connected) {
                    responseCode = BillingResponse.SERVICE_DISCONNECTED;
                } else if (testPurchase != null && testPurchase.getPurchaseToken().equals(purchaseToken)) {
                    testPurchase = null;
                    testPurchaseType = null;
                    responseCode = BillingResponse.OK;
                } else {
                    responseCode = BillingResponse.ITEM_NOT_OWNED;
                }
                listener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }
}
