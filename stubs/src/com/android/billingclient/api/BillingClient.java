/*
 * Stand-in written for this project for the Play Billing library (1.x API), which is not served.
 * Only what the app calls is here. It answers unpaid: the service connects with
 * BILLING_UNAVAILABLE, no SKU details and no purchases are returned, and a purchase flow is
 * refused.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in: the client of the billing service. Nothing is on sale and nothing has been bought, so
 * the service connects with BILLING_UNAVAILABLE and the client, never connected, refuses every
 * request with SERVICE_DISCONNECTED. Answers that the real service gives later are posted to the
 * main thread.
 */
public class BillingClient {

    /** Response codes of the billing service. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        /**
         * Only three response codes are defined here; the library has more, such as USER_CANCELED
         * and ITEM_ALREADY_OWNED.
         */
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
    }

    /** Kinds of product: one-time purchase or subscription. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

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
                // Always BILLING_UNAVAILABLE here; the library reports what the service answers.
                listener.onBillingSetupFinished(BillingResponse.BILLING_UNAVAILABLE);
            }
        });
    }

    /** Lists what has been bought of this SkuType: the client is never connected, so nothing. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
    }

    /** Nothing is on sale, so no SKU details are found for the SKUs asked for. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, null);
            }
        });
    }

    /** Nothing is on sale, so the purchase flow is refused; the code says why. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        return BillingResponse.SERVICE_DISCONNECTED;
    }

    /** Consumes a purchase: the client is never connected, so this is refused. */
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(BillingResponse.SERVICE_DISCONNECTED, purchaseToken);
            }
        });
    }
}
