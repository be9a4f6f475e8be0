/*
 * Shows a full-screen dialog for choosing how to pay: at a shop, through an in-app subscription,
 * or with a partnership code. The shop and partnership paths are delegated to the subscription
 * requester and the consume-code requester. The in-app path checks for a Google account first:
 * from API 26 through the system account chooser, whose answer arrives in onActivityResult, and
 * below that by listing accounts directly. It then starts the SKU_MONTHLY subscription flow.
 * Purchase updates are handled like InAppPurchaseFragment's, consuming one-time items and
 * confirming with the server, with the shared "subsPurchaseToken" preference used to avoid
 * confirming a subscription twice.
 */
package com.brimevel.billing;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.brimevel.platform.ConsumeCodeInterface;
import com.brimevel.platform.SubscriptionInterface;
import com.brimevel.platform.server.ConnectionConstants;
import com.brimevel.platform.server.GenericServerRequestAsyncTask;
import com.brimevel.platform.server.GenericServerRequestAsyncTaskInterface;
import com.brimevel.tools.Tools;
import com.example.dynseolibrary.R;

import java.util.List;

import org.json.JSONObject;

public class PaymentMethodFragment extends DialogFragment implements GenericServerRequestAsyncTaskInterface {
    private static final String TAG = "PaymentMethodFragment";

    /**
     * Set through setSubscriptionRequester before the dialog is used; the shop button and
     * launchInAppFragment call it.
     */
    SubscriptionInterface subscriptionRequester;
    BillingManager billingManager;
    /**
     * Set through setConsumeCodeRequester; the partnership button hands the flow to it.
     */
    ConsumeCodeInterface consumeCodeRequester;
    Dialog dialog;
    Button shopButton, inAppButton, partnershipButton;

    /**
     * Created once and reused, so repeated launches show the same InAppPurchaseFragment instance.
     */
    InAppPurchaseFragment dialogInAppPurchase;
    AlertDialog explanationDialog;
    boolean hasSubscription = false; // set to TRUE if the user has purchased a subscription
    /**
     * Identifies the account chooser's answer in onActivityResult.
     */
    int REQUEST_CODE_PICK_ACCOUNT = 23;

    public void setSubscriptionRequester(SubscriptionInterface subscriptionRequester) {
        this.subscriptionRequester = subscriptionRequester;
    }

    public void setConsumeCodeRequester(ConsumeCodeInterface consumeCodeRequester) {
        this.consumeCodeRequester = consumeCodeRequester;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The billing manager is set up with this fragment's own listener so purchase events reach
        // this dialog's handlers.
        billingManager = BillingManager.getBillingManager(getActivity(), new MyBillingUpdateListener());
        billingManager.queryPurchases();

        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(), R.style.DialogFullscreen);
        dialog.setContentView(R.layout.dialog_payment_method);
        dialog.setCanceledOnTouchOutside(false);

        shopButton = (Button) dialog.findViewById(R.id.button_shop);
        inAppButton = (Button) dialog.findViewById(R.id.button_inapp);
        partnershipButton = (Button) dialog.findViewById(R.id.button_partnership);

        shopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceManager.getDefaultSharedPreferences(getActivity());
                subscriptionRequester.onSubscriptionByShop();
                dialog.dismiss();
            }
        });

        inAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From Android 8.0, other apps' accounts are visible only after the user picks one
                // in the chooser, so the chooser replaces the direct account lookup.
                if (Build.VERSION.SDK_INT >= 26) { // Android 8.0
                    Log.d(TAG, "Android >= 8.0 : Display account picker");
                    // Restricts the chooser to the "com.google" account type, with every other
                    // option left at null.
                    Intent accountManagerIntent = AccountManager.newChooseAccountIntent(
                            null, null, new String[]{"com.google"},
                            null, null, null, null);
                    startActivityForResult(accountManagerIntent, REQUEST_CODE_PICK_ACCOUNT);
                } else {
                    if (deviceHasGoogleAccount()) {
                        Log.d(TAG, "For Android < 8.0 : Google account exists");
                        launchInAppPayment();
                    } else {
                        Log.d(TAG,"For Android < 8.0 : No Google account");
                        Tools.showToastLong(getActivity(), getString(R.string.no_google_account));
                    }
                }
            }
        });

        partnershipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                consumeCodeRequester.showConsumeCodeFragment();
            }
        });



        initializeExplanationDialog();

        return dialog;
    }

    private void launchInAppFragment() {
        Log.d(TAG, "launchInAppFragment");
        // The fragment is built lazily and shown only when not already added, which avoids adding
        // it twice. This dialog is then dismissed.
        if (dialogInAppPurchase == null) {
            dialogInAppPurchase = new InAppPurchaseFragment();
            dialogInAppPurchase.setRequester(subscriptionRequester);
        }

        if (!dialogInAppPurchase.isAdded())
            dialogInAppPurchase.show(getActivity().getFragmentManager(), "inAppPurchase");

        // Signal that the subscription has been ignored for the moment and not definitely
        subscriptionRequester.onSubscriptionIgnored();

        dialog.dismiss();
    }

    @Override
    public void onAsyncTaskSuccess(String requestTag, JSONObject json) {

    }

    @Override
    public void onError(String requestTag) {

    }

    @Override
    public void onError(int errorCodeResource) {

    }

    /**
     * Returns true when at least one "com.google" account is listed. The permission request with
     * code 200 is asynchronous, so the lookup below runs at once and does not wait for the user's
     * answer.
     */
    private boolean deviceHasGoogleAccount(){
        if (!Tools.hasPermissions(getActivity(), Manifest.permission.GET_ACCOUNTS)){
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.GET_ACCOUNTS},200);
        }
        AccountManager accMan = AccountManager.get(getActivity());
        Account[] accArray = accMan.getAccountsByType("com.google");
        return accArray.length >= 1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult : requestCode = " + requestCode + ", resultCode = " + resultCode);
        if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
            if(data == null || data.getExtras() == null || data.getExtras().get(AccountManager.KEY_ACCOUNT_NAME) == null){
                Tools.showToastLong(getActivity(), getString(R.string.choose_google_account));
            }else
                launchInAppPayment();
        }
    }

    /**
     * Turns the explanation text into an italic, underlined link and prebuilds the popup that
     * explains the difference between payment methods.
     */
    private void initializeExplanationDialog() {
        final TextView explanation = (TextView) dialog.findViewById(R.id.explanation);
        String text = "<i><u>" + getString(R.string.what_is_the_difference) + "</u></i>";
        explanation.setText(Html.fromHtml(text));

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the popup's layout comes only from the AlertDialog it is set
        // on.
        View explanationLayout = inflater.inflate(R.layout.more_about_layout, null);

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(explanationLayout);
        explanationDialog = alertDialog.create();
        explanationDialog.setCanceledOnTouchOutside(false);
        // The animation style is set on the window attributes before the first show, so it applies
        // when the popup appears.
        explanationDialog.getWindow().getAttributes().windowAnimations = R.style.animated_dialog;

        explanation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The quit button is looked up after show(), once the AlertDialog's content view
                // is installed.
                explanationDialog.show();
                Button quitButton = (Button) explanationDialog.findViewById(R.id.button_quit);
                quitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        explanationDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Always the recurring monthly subscription; one-time products are sold only from
     * InAppPurchaseFragment.
     */
    private void launchInAppPayment() {
        billingManager.initiatePurchaseFlow(BillingManager.SKU_MONTHLY, BillingClient.SkuType.SUBS);
    }


    /**
     * Mirrors InAppPurchaseFragment's listener, but it has no buttons to hide and sends
     * confirmations to this fragment, whose success and error callbacks do nothing.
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

            // Each purchase is either SKU_MONTHLY, checked against the stored token, or anything
            // else, consumed and confirmed.
            if (purchasesHistory != null && !purchasesHistory.isEmpty()) {
                for (Purchase purchase : purchasesHistory) {
                    if (purchase.getSku().equals(BillingManager.SKU_MONTHLY)) {
                        Log.d(TAG, "onPurchasesUpdated SUBS : Check if user has already subscribed or if it is a new subscription");
                        hasSubscription = true;

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        String purchaseToken = purchase.getPurchaseToken();
                        String subsPurchaseTokenStored = prefs.getString("subsPurchaseToken", "");
                        // Sharing the "subsPurchaseToken" key with InAppPurchaseFragment means a
                        // subscription confirmed by either fragment is not confirmed again by the
                        // other.
                        if (subsPurchaseTokenStored.equals(purchaseToken)) {
                            Log.d(TAG, "user has already subscribed");
                        } else {
                            Log.d(TAG, "user has purchased a new subscription");
                            prefs.edit().putString("subsPurchaseToken", purchaseToken).apply();
                            launchGooglePaymentConfirmationTask(purchase);
                        }

                    } else { // INAPP
                        Log.d(TAG, "onPurchasesUpdated INAPP : Consume purchase " + purchase.getSku());
                        // Consumption is started before confirmation, and neither step waits for
                        // the other to finish.
                        billingManager.consumeAsync(purchase.getPurchaseToken());

                        launchGooglePaymentConfirmationTask(purchase);
                    }

                }
            }
        }

        /**
         * The tagged request reports back to PaymentMethodFragment, whose onAsyncTaskSuccess
         * ignores the answer.
         */
        private void launchGooglePaymentConfirmationTask(Purchase purchase) {
            new GenericServerRequestAsyncTask(PaymentMethodFragment.this, "googlePaymentConfirmation",
                    ConnectionConstants.urlInAppPaymentConfirmation(purchase.getSku(), purchase.getPurchaseToken())).execute();
        }
    }

}
