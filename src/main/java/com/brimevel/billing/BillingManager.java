package com.brimevel.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's billing service for InAppPurchaseFragment and PaymentMethodFragment:
 * connects, lists purchases, asks for SKU details, starts purchase flows and consumes purchases.
 * Requests made before the service is connected wait for the connection's answer; purchases are
 * reported to the BillingUpdatesListener.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /** Product ids in the store. An empty id means the product is not offered. */
    public static final String SKU_MONTHLY = "monthly_subscription";
    /**
     * Empty because the monthly subscription is offered: the first button of InAppPurchaseFragment
     * then sells the subscription, and no one-month price must replace its label.
     */
    public static final String SKU_1_MONTH = "";
    public static final String SKU_3_MONTHS = "three_months";
    public static final String SKU_1_YEAR = "one_year";

    /**
     * What the callers are told. onBillingClientSetupFinished is called only once the service is
     * connected.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, @BillingClient.BillingResponse int result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity activity;
    private final BillingUpdatesListener billingUpdatesListener;
    private final BillingClient billingClient;
    /**
     * Set only after an OK setup. Nothing here sets it back to false.
     */
    private boolean isServiceConnected = false;
    /**
     * True while a connection is under way, so further requests queue instead of starting a second
     * connection.
     */
    private boolean isConnecting = false;
    /** Requests waiting for the answer of the connection under way. */
    private final List<Runnable> pendingRequests = new ArrayList<>();

    /**
     * Each caller gets its own manager, so the callbacks go to the listener of the fragment that
     * asked. The connection starts at once.
     */
    public static BillingManager getBillingManager(Activity activity, BillingUpdatesListener listener) {
        // Every call builds a new BillingClient and starts its own connection.
        return new BillingManager(activity, listener);
    }

    private BillingManager(Activity activity, BillingUpdatesListener listener) {
        this.activity = activity;
        this.billingUpdatesListener = listener;
        // Results of purchase flows come back to onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        startServiceConnection();
    }

    private void startServiceConnection() {
        // Set before startConnection, so requests that arrive before the answer wait in
        // pendingRequests.
        isConnecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode) {
                Log.d(TAG, "onBillingSetupFinished " + responseCode);
                isConnecting = false;
                // On any other code isServiceConnected stays false, so the next request starts a
                // new connection.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    isServiceConnected = true;
                    billingUpdatesListener.onBillingClientSetupFinished();
                }
                // The waiting requests run either way: when the service could not be connected,
                // the client refuses them and its answer is logged or passed on.
                List<Runnable> requests = new ArrayList<>(pendingRequests);
                pendingRequests.clear();
                for (Runnable request : requests)
                    request.run();
            }
        });
    }

    /** Runs the request now if the service is connected, else once a connection has answered. */
    private void executeServiceRequest(Runnable request) {
        // When connected, the request runs at once on the calling thread.
        if (isServiceConnected) {
            request.run();
        } else {
            pendingRequests.add(request);
            // A request that arrives during a connection only waits. It does not restart the
            // connection.
            if (!isConnecting)
                startServiceConnection();
        }
    }

    /**
     * Lists the one-time purchases and the subscriptions, and hands them together to
     * BillingUpdatesListener.onPurchasesUpdated.
     */
    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult inAppResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                // If the one-time purchases cannot be listed, the listener is not called at all.
                // If only the subscriptions fail, they are simply left out.
                if (inAppResult.getResponseCode() != BillingClient.BillingResponse.OK) {
                    Log.w(TAG, "queryPurchases INAPP failed: " + inAppResult.getResponseCode());
                    return;
                }
                // Copied so the subscriptions can be appended without changing the list the client
                // returned.
                List<Purchase> purchases = new ArrayList<>(inAppResult.getPurchasesList());

                Purchase.PurchasesResult subsResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                if (subsResult.getResponseCode() == BillingClient.BillingResponse.OK)
                    purchases.addAll(subsResult.getPurchasesList());
                else
                    Log.w(TAG, "queryPurchases SUBS failed: " + subsResult.getResponseCode());

                Log.d(TAG, "queryPurchases: " + purchases.size() + " purchase(s)");
                // Called with an empty list when nothing is owned.
                billingUpdatesListener.onPurchasesUpdated(purchases);
            }
        });
    }

    /** Starts the store's purchase flow for this SKU; billingType is a BillingClient.SkuType. */
    public void initiatePurchaseFlow(final String skuId, final String billingType) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "initiatePurchaseFlow " + skuId + " (" + billingType + ")");
                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setSku(skuId)
                        .setType(billingType)
                        .build();
                // Only the launch is checked here. The outcome of the purchase arrives in
                // onPurchasesUpdated.
                int responseCode = billingClient.launchBillingFlow(activity, params);
                if (responseCode != BillingClient.BillingResponse.OK)
                    Log.w(TAG, "Purchase flow refused: " + responseCode);
            }
        });
    }

    /** Asks for the details (price) of these SKUs; the answer goes to listener. */
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList,
                                     final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(itemType)
                        .build();
                billingClient.querySkuDetailsAsync(params, listener);
            }
        });
    }

    /** Consumes the purchase with this token, so it can be bought again; told to onConsumeFinished. */
    public void consumeAsync(final String purchaseToken) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The token is passed back so the listener can tell which purchase the answer is
                // for.
                billingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@BillingClient.BillingResponse int responseCode, String token) {
                        Log.d(TAG, "onConsumeResponse " + responseCode + " for " + token);
                        billingUpdatesListener.onConsumeFinished(token, responseCode);
                    }
                });
            }
        });
    }

    /** Purchases made through a purchase flow. */
    @Override
    public void onPurchasesUpdated(@BillingClient.BillingResponse int responseCode, List<Purchase> purchases) {
        // Any other code, including a cancelled purchase, is only logged and the listener is not
        // told.
        if (responseCode == BillingClient.BillingResponse.OK) {
            // Passes only the purchases of this flow, not the full list that queryPurchases gives.
            billingUpdatesListener.onPurchasesUpdated(purchases);
        } else {
            Log.w(TAG, "onPurchasesUpdated: purchase not made, code " + responseCode);
        }
    }
}
