package com.brimevel.platform;

import org.json.JSONObject;

/**
 * Requester of the subscription dialogs and of SubscriptionTask and RenewCodeTask.
 */
public interface SubscriptionInterface extends ErrorCodeInterface {

    /**
     * @param step 0 sign up, 1 subscription by shop, 2 renew, 3 subscription done, 4 back to menu
     * @param response the server reply, or null
     */
    void onSubscriptionAccepted(int step, JSONObject response);

    /**
     * Called when the user picks the shop instead of an in-app subscription.
     */
    void onSubscriptionByShop();

    /**
     * Called when the user leaves the subscription offer without subscribing.
     */
    void onSubscriptionIgnored();
}
