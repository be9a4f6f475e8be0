/*
 * Shows a full-screen purchase dialog offering a one-month option, a three-month option, a
 * one-year option and a promo-code field. When SKU_MONTHLY is non-empty, the one-month button
 * sells that recurring subscription; otherwise it sells the one-time SKU_1_MONTH. onCreate gets
 * the BillingManager with the inner listener and queries existing purchases. Once the dialog is
 * laid out, it asks billing for product details so the default prices on the buttons can be
 * replaced with real ones. Purchases come back through the inner listener, which consumes one-time
 * items and confirms each new purchase with the server. A successful confirmation stores the
 * subscription dates, notifies the requester and closes the dialog, so setRequester must be called
 * before that happens.
 */
package com.brimevel.billing;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.brimevel.platform.AppManager;
import com.brimevel.platform.SubscriptionInterface;
import com.brimevel.platform.server.ConnectionConstants;
import com.brimevel.platform.server.GenericServerRequestAsyncTask;
import com.brimevel.platform.server.GenericServerRequestAsyncTaskInterface;
import com.brimevel.tools.Tools;
import com.example.dynseolibrary.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseFragment extends DialogFragment implements GenericServerRequestAsyncTaskInterface, SkuDetailsResponseListener {
    protected static final String TAG = "InAppPurchaseFragment";

    Dialog dialog;
    Button oneMonthButton, threeMonthsButton, oneYearButton, promoCodeButton;
    EditText promoCodeEditText;
    /**
     * Written only by the inner listener when a SKU_MONTHLY purchase is reported. It is read by
     * onCreateDialog to choose subscriber mode and by onSkuDetailsResponse to keep the "already
     * subscriber" label.
     */
    boolean hasSubscription = false; // set to TRUE if the user has purchased a subscription

    BillingManager billingManager;
    /**
     * Receives onSubscriptionAccepted after the server confirms a payment.
     */
    SubscriptionInterface requester;


    public void setRequester(SubscriptionInterface requester) {
        this.requester = requester;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The inner listener routes purchase and consumption events back into this fragment.
        // Querying purchases here lets hasSubscription be known, ideally before onCreateDialog
        // runs.
        billingManager = BillingManager.getBillingManager(getActivity(), new MyBillingUpdateListener());
        billingManager.queryPurchases();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(), R.style.DialogFullscreen);
        dialog.setContentView(R.layout.dialog_inapp_purchase);
        dialog.setCanceledOnTouchOutside(false);

        oneMonthButton = (Button) dialog.findViewById(R.id.one_month_button);
        threeMonthsButton = (Button) dialog.findViewById(R.id.three_months_button);
        oneYearButton = (Button) dialog.findViewById(R.id.one_year_button);
        promoCodeButton = (Button) dialog.findViewById(R.id.promo_code_button);
        promoCodeEditText = (EditText) dialog.findViewById(R.id.promo_code_edittext);

        // A known subscriber gets only the disabled one-month button, with no purchase listeners
        // and no product-detail queries.
        if (hasSubscription)
            hideButtonsForSubscriber();
        else {
            // A non-empty SKU_MONTHLY makes the one-month button a recurring SUBS purchase; the
            // else branch falls back to the one-time SKU_1_MONTH.
            if (!BillingManager.SKU_MONTHLY.isEmpty()) {
                String text = getString(R.string.monthly_subscription) + " (" + getString(R.string.monthly_subscription_default_price) + ")";
                oneMonthButton.setText(text);
                oneMonthButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        // The expiration date is read from the "endSubscription" preference, which
                        // the server confirmation stores through
                        // ConnectionConstants.setSubscriptionDates.
                        String expirationDate = prefs.getString("endSubscription", null);
                        Date expirationDateObject = Tools.parseDate(expirationDate);
                        Date today = new Date();
                        Log.d(TAG, "Check if expiration date is soon : today = " + today + " vs expiration = " + expirationDate);
                        // When Tools.isOlderThan reports true for today against the expiration
                        // with a margin of 7, the purchase is refused and a toast shows both the
                        // expiration date and the first allowed purchase date; otherwise the
                        // subscription flow starts.
                        if (Tools.isOlderThan(today, expirationDateObject, 7)) {
                            Calendar calendarCurrentExpiration = Calendar.getInstance();
                            calendarCurrentExpiration.setTime(expirationDateObject);
                            // The first allowed purchase day is seven days before expiration, so
                            // an expiration on the 20th of a month gives the 13th.
                            calendarCurrentExpiration.add(Calendar.DAY_OF_MONTH, - 7);
                            Date dateWhenPurchaseIsPossible = calendarCurrentExpiration.getTime();
                            // The earliest purchase date is formatted with the app's date format
                            // so it matches the expiration text from Tools.formattedAsDate.
                            SimpleDateFormat formatter = new SimpleDateFormat(AppManager.getAppManager(getActivity()).getDateFormat());
                            String dateWhenPurchaseIsPossibleString = formatter.format(dateWhenPurchaseIsPossible);
                            String expirationDateFormatted = Tools.formattedAsDate(expirationDate);

                            Tools.showToastLong(getActivity(), getString(R.string.purchase_monthly_subscription_later, expirationDateFormatted, dateWhenPurchaseIsPossibleString));
                        } else
                            billingManager.initiatePurchaseFlow(BillingManager.SKU_MONTHLY, BillingClient.SkuType.SUBS);
                    }
                });
            } else {
                // Quantity 1 selects the singular plural form, and the second 1 fills its number
                // placeholder, followed by the default price until real details arrive.
                String text = getResources().getQuantityString(R.plurals.some_months, 1, 1)
                        + " (" + getString(R.string.one_month_subscription_default_price) + ")";
                oneMonthButton.setText(text);
                oneMonthButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        billingManager.initiatePurchaseFlow(BillingManager.SKU_1_MONTH, BillingClient.SkuType.INAPP);
                    }
                });
            }

            // The three-month and one-year buttons always sell one-time INAPP products, whichever
            // way the one-month button was configured.
            String text = getResources().getQuantityString(R.plurals.some_months, 3, 3)
                    + " (" + getString(R.string.three_months_subscription_default_price) + ")";
            threeMonthsButton.setText(text);
            threeMonthsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    billingManager.initiatePurchaseFlow(BillingManager.SKU_3_MONTHS, BillingClient.SkuType.INAPP);
                }
            });

            text = getResources().getQuantityString(R.plurals.some_years, 1, 1)
                    + " (" + getString(R.string.one_year_subscription_default_price) + ")";
            oneYearButton.setText(text);
            oneYearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    billingManager.initiatePurchaseFlow(BillingManager.SKU_1_YEAR, BillingClient.SkuType.INAPP);
                }
            });

            // An empty code only shows a toast. Any other code goes to the server under the tag
            // "getInAppPromo", and onAsyncTaskSuccess then starts a purchase for the product the
            // server names.
            promoCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String text = promoCodeEditText.getText().toString();
                    if (text == null || text.isEmpty()) {
                        Tools.showToast(getActivity(), getString(R.string.please_input_code));
                    } else {
                        new GenericServerRequestAsyncTask(InAppPurchaseFragment.this, "getInAppPromo",
                                ConnectionConstants.urlGetInAppPromo(text)).execute();
                    }
                }
            });

            // After the layout is created, query SKU details
            oneMonthButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // Runs on global layout passes of the one-month button's view tree. It sends the
                // INAPP and SUBS detail requests, and their answers arrive in
                // onSkuDetailsResponse.
                @Override
                public void onGlobalLayout() {
                    // Query INAPP purchases
                    List<String> skuList = new ArrayList<>();
                    // SKU_1_MONTH is requested only when non-empty; the three-month and one-year
                    // products are always requested.
                    if (!BillingManager.SKU_1_MONTH.isEmpty())
                        skuList.add(BillingManager.SKU_1_MONTH);
                    skuList.add(BillingManager.SKU_3_MONTHS);
                    skuList.add(BillingManager.SKU_1_YEAR);
                    Log.d(TAG, "querySkuDetailsAsync INAPP : " + skuList);
                    billingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList,
                            InAppPurchaseFragment.this);

                    // Query SUBS purchases
                    if (!BillingManager.SKU_MONTHLY.isEmpty()) {
                        skuList = new ArrayList<>();
                        skuList.add(BillingManager.SKU_MONTHLY);
                        Log.d(TAG, "querySkuDetailsAsync SUBS : " + skuList);
                        billingManager.querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList,
                                InAppPurchaseFragment.this);
                    }
                }
            });
        }

        return dialog;
    }

    /**
     * Leaves the promo-code field usable and keeps the one-month button visible but disabled, so
     * it can carry the "already subscriber" label.
     */
    private void hideButtonsForSubscriber() {
        oneMonthButton.setText(getString(R.string.already_subscriber));
        oneMonthButton.setEnabled(false);
        threeMonthsButton.setVisibility(View.GONE);
        oneYearButton.setVisibility(View.GONE);
    }

    @Override
    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
        Log.d(TAG, "onSkuDetailsResponse " + responseCode);
        // getResources and getString need an attached activity, and this answer can arrive after
        // the dialog is gone.
        if (!isAdded())
            return;

        if (responseCode == BillingClient.BillingResponse.OK
                && skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();
                Log.d(TAG, "onSkuDetailsResponse -> sku = " + sku + " & price = " + price);

                if (sku.equals(BillingManager.SKU_1_MONTH)) {
                    String text = getResources().getQuantityString(R.plurals.some_months, 1, 1)
                            + " (" + price + ")";
                    oneMonthButton.setText(text);
                } else if (sku.equals(BillingManager.SKU_3_MONTHS)) {
                    String text = getResources().getQuantityString(R.plurals.some_months, 3, 3)
                            + " (" + price + ")";
                    threeMonthsButton.setText(text);
                } else if (sku.equals(BillingManager.SKU_1_YEAR)) {
                    String text = getResources().getQuantityString(R.plurals.some_years, 1, 1)
                            + " (" + price + ")";
                    oneYearButton.setText(text);
                } else if (sku.equals(BillingManager.SKU_MONTHLY)
                        && !hasSubscription) {
                    String text = getString(R.string.monthly_subscription) + " (" + price + " / " + getString(R.string.month) + ")";
                    oneMonthButton.setText(text);
                }
            }
        }

    }

    @Override
    public void onAsyncTaskSuccess(String requestTag, JSONObject json) {
        switch (requestTag) {
            case "googlePaymentConfirmation":
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                try {
                    Log.d(TAG, "Server has answered to google payment confirmation");
                    ConnectionConstants.setSubscriptionDates(json, prefs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Passes 4 and null to the requester, then dismisses the dialog if it was created.
                requester.onSubscriptionAccepted(4, null);
                if (dialog != null)
                    dialog.dismiss();
                break;

            case "getInAppPromo":
                String promoCode = json.optString("name");
                billingManager.initiatePurchaseFlow(promoCode, BillingClient.SkuType.INAPP);
                break;
        }
    }

    @Override
    public void onError(String requestTag) {
        Log.d(TAG, "onError " + requestTag);
        switch (requestTag) {
            case "invalidCode":
                Tools.showToast(getActivity(), getString(R.string.error_invalid_code));
                break;
            case "alreadyUsedCode":
                Tools.showToast(getActivity(), getString(R.string.error_already_used_code));
                break;
            default:
                Tools.showToast(getActivity(), getString(R.string.error_undefined));
        }

    }

    @Override
    public void onError(int errorCodeResource) {

    }

    /**
     * Bridges BillingManager events to this fragment's fields and to the server confirmation
     * requests.
     */
    class MyBillingUpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
            // When the billing client is ready, you can query purchases here.
            billingManager.queryPurchases();
        }

        @Override
        public void onConsumeFinished(String token, @BillingClient.BillingResponse int result) {
            Log.d(TAG, "Item consumed !");

        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchasesHistory) {
            Log.d(TAG, "onPurchasesUpdated");
            if (!isAdded())
                return;

            if (purchasesHistory != null && !purchasesHistory.isEmpty()) {
                for (Purchase purchase : purchasesHistory) {
                    if (purchase.getSku().equals(BillingManager.SKU_MONTHLY)) {
                        Log.d(TAG, "onPurchasesUpdated SUBS : Check if user has already subscribed or if it is a new subscription");
                        hasSubscription = true;
                        // Switches the already-built dialog to subscriber mode, since this update
                        // may arrive after onCreateDialog.
                        hideButtonsForSubscriber();

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        String purchaseToken = purchase.getPurchaseToken();
                        String subsPurchaseTokenStored = prefs.getString("subsPurchaseToken", "");
                        // The token stored in "subsPurchaseToken" is compared so a subscription
                        // already confirmed is not sent again on later queries. Because the token
                        // is saved before the request is sent, later updates with that token skip
                        // confirmation whatever the server answered.
                        if (subsPurchaseTokenStored.equals(purchaseToken)) {
                            Log.d(TAG, "user has already subscribed");
                        } else {
                            Log.d(TAG, "user has purchased a new subscription");
                            prefs.edit().putString("subsPurchaseToken", purchaseToken).apply();
                            launchGooglePaymentConfirmationTask(purchase);
                        }

                    } else { // INAPP
                        Log.d(TAG, "onPurchasesUpdated INAPP : Consume purchase " + purchase.getSku());
                        // Consumption and server confirmation are both started without waiting for
                        // each other; onConsumeFinished only logs.
                        billingManager.consumeAsync(purchase.getPurchaseToken());

                        launchGooglePaymentConfirmationTask(purchase);
                    }

                }
            }
        }

        /**
         * The "googlePaymentConfirmation" tag routes the server's answer to the matching case in
         * onAsyncTaskSuccess, with the product ID and purchase token carried in the URL.
         */
        private void launchGooglePaymentConfirmationTask(Purchase purchase) {
            new GenericServerRequestAsyncTask(InAppPurchaseFragment.this, "googlePaymentConfirmation",
                    ConnectionConstants.urlInAppPaymentConfirmation(purchase.getSku(), purchase.getPurchaseToken())).execute();
        }
    }

}
