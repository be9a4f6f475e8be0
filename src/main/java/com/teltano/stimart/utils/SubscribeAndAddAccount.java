/*
 * Coordinates the Android account dialogs for sign-up, login, attaching to an institution, code
 * redemption and subscription, and acts on the results of the server tasks behind them. One shared
 * instance keeps the current context in a static field and creates each dialog fragment lazily,
 * then reuses it. Each fragment and task is given this object as its requester, and their outcomes
 * arrive through the interface methods below: the success handlers and onError. `currentFragment`
 * tracks which form receives those outcomes. Server replies are stored in shared preferences
 * through setSubscriptionDates, and navigation happens by setting `MainActivity.currentStep` and
 * then calling `manageDialogs`.
 */
package com.teltano.stimart.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;

import com.teltano.stimart.R;
import com.teltano.stimart.common.activities.MainActivity;
import com.brimevel.account.Account;
import com.brimevel.account.AttachInstitutionFragment;
import com.brimevel.account.ConnectFragment;
import com.brimevel.account.ConnectModeFragment;
import com.brimevel.account.ConsumeCodeFragment;
import com.brimevel.account.GenericFormFragment;
import com.brimevel.account.RetrieveCodeFragment;
import com.brimevel.account.SignUpIndividualFragment;
import com.brimevel.account.SignUpInstitutionFragment;
import com.brimevel.account.SignUpModeFragment;
import com.brimevel.account.SignUpOrConnectFragment;
import com.brimevel.account.SignUpProfessionalFragment;
import com.brimevel.account.SubscriptionFragment;
import com.brimevel.billing.PaymentMethodFragment;
import com.brimevel.platform.AppManager;
import com.brimevel.platform.ConsumeCodeInterface;
import com.brimevel.platform.ErrorCodeInterface;
import com.brimevel.platform.SignUpOrConnectInterface;
import com.brimevel.platform.SubscriptionInterface;
import com.brimevel.platform.server.AttachToInstitutionTask;
import com.brimevel.platform.server.ConnectionConstants;
import com.brimevel.platform.server.ConsumeCodeTask;
import com.brimevel.platform.server.CreateAccountTask;
import com.brimevel.platform.server.LogInTask;
import com.brimevel.platform.server.RenewCodeTask;
import com.brimevel.platform.server.RetrieveCodeTask;
import com.brimevel.tools.Tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every fragment and task created here receives `this`, so one object serves as the subscription,
 * sign-up/connect, error-code and code-consumption requester at the same time.
 */
public class SubscribeAndAddAccount implements SubscriptionInterface, SignUpOrConnectInterface, ErrorCodeInterface, ConsumeCodeInterface {

    /**
     * Passed to each fragment when it is built. Because fragments are cached, changing it later
     * only affects fragments that have not been created yet.
     */
    public Typeface theAppStyle = null;
    /**
     * The form that `onSuccess`, `dismiss` and `onError` messages go to. Each show method sets it
     * before showing, so messages reach the form opened most recently through those methods.
     */
    public GenericFormFragment currentFragment;
    public SignUpOrConnectFragment dialogConnectOrSignUp;
    protected SignUpIndividualFragment dialogSignUpIndividual;
    protected SignUpModeFragment dialogSignUpMode;
    public SubscriptionFragment dialogSubscribe;

    /**
     * Replaced on every `getInstance` call so it follows the latest context. Read for the stored
     * email, user id and account, and written by `setSubscriptionDates`.
     */
    public SharedPreferences sp;
    /**
     * Holds the last account passed to `createAccount`.
     */
    public Account account;
    ConnectFragment dialogConnect;
    PaymentMethodFragment dialogPaymentMethod;
    ConnectModeFragment dialogConnectMode;
    SignUpInstitutionFragment dialogSignUpInstitution;
    SignUpProfessionalFragment dialogSignUpProfessional;
    AttachInstitutionFragment dialogAttachInstitution;
    /**
     * Static and shared. It is cast to `Activity` to reach the fragment manager and to
     * `MainActivity` in several callbacks, so those paths need a `MainActivity` context.
     */
    protected static Context mContext;
    private static SubscribeAndAddAccount subscribeAndAddAccount;
    /**
     * Starts as true, is overwritten by each `showDialogSubscribe` call, and is read only by
     * `onSubscriptionIgnored`.
     */
    protected boolean closeAppOnSubscribe;
    /**
     * Set by `doSelectTypeForSignUp` and cleared once a subscription is valid. In the non-zero
     * branch of `onCreateAccountSuccess` it decides whether to jump straight to subscription step
     * 1.
     */
    protected boolean gotoSubscribe;
    RetrieveCodeFragment retrieveCodeFragment;
    ConsumeCodeFragment consumeCodeFragment;

    /**
     * constructor
     * @param context context of the activity launching the dialog
     */
    protected SubscribeAndAddAccount(Context context){
        // Protected, so instances normally come from `getInstance`. `closeAppOnSubscribe` defaults
        // to true.
        mContext = context;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        closeAppOnSubscribe = true;
    }

    /**
     * The first call builds the instance. Later calls only rebind the static context and the
     * preferences, keeping every cached fragment, the current form and the flags from earlier
     * activities.
     */
    public static SubscribeAndAddAccount getInstance(Context context) {
        //Singleton mode
        if (subscribeAndAddAccount == null) {
            subscribeAndAddAccount = new SubscribeAndAddAccount(context);
        } else {
            mContext = context;
            subscribeAndAddAccount.sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return subscribeAndAddAccount;
    }

    //  Use this method for close button in SignUpOrConnectFragment
    public SignUpOrConnectFragment getDialogConnectOrSignUp(boolean closeButton){
        if(dialogConnectOrSignUp == null) {
            dialogConnectOrSignUp = new SignUpOrConnectFragment(this, theAppStyle, closeButton);
        }
        return dialogConnectOrSignUp;
    }

    //  Use this method for close button in SignUpIndividualFragment
    public SignUpIndividualFragment getDialogSignUpIndividual(boolean closeButton){
        if(dialogSignUpIndividual == null) {
            dialogSignUpIndividual = new SignUpIndividualFragment(this, theAppStyle, closeButton);
        }
        return dialogSignUpIndividual;
    }

    /**
     * Use this method to display the dialog for subscription.
     * @param title String for dialog's title
     * @param subscription String for dialog's subtitle
     * @param add_electric_sig String added to subscription text if app requests a electric signature
     * @param button_text String for the button
     * @param closeAppOnSubscribe boolean to make app call finish() or not if the subscriptionFragment is ignored
     */
    public void showDialogSubscribe(String title, String subscription, String add_electric_sig, String button_text, boolean closeAppOnSubscribe){
        this.closeAppOnSubscribe = closeAppOnSubscribe;
        if(dialogSubscribe == null) {
            dialogSubscribe = new SubscriptionFragment(this);
        }
        if(!dialogSubscribe.isAdded()) {
            dialogSubscribe.show(((Activity) mContext).getFragmentManager(), "subscribe");
            dialogSubscribe.setTexts(title, subscription, add_electric_sig, button_text);
        }
    }

    /**
     * Use this method to display the dialog for creating an account.
     */
    public void showDialogSignUpIndividual() {
        if(dialogSignUpIndividual == null) {
            dialogSignUpIndividual = new SignUpIndividualFragment(this, theAppStyle, true);
        }
        currentFragment = dialogSignUpIndividual;
        currentFragment.show(((Activity) mContext).getFragmentManager(), "Connexion");
    }

    @Override
    public void showConsumeCodeFragment() {
        if(consumeCodeFragment == null) {
            consumeCodeFragment = new ConsumeCodeFragment(this, theAppStyle, true);
        }
        currentFragment = consumeCodeFragment;
        if(!currentFragment.isAdded()) {
            currentFragment.show(((Activity) mContext).getFragmentManager(), "ConsumeCode");
        }
    }

    /**
     * Open the dialog of account connection
     */
    @Override
    public void doConnect(int typeOfAccount) {
        if(dialogConnect == null) {
            dialogConnect = new ConnectFragment(this, theAppStyle, true);
        }
        currentFragment = dialogConnect;
        if(!currentFragment.isAdded()) {
            currentFragment.show(((Activity) mContext).getFragmentManager(), "Connexion");
        }
    }

    /**
     * Open the dialog of sign up
     */
    @Override
    public void doSignUp(int typeOfAccount) {
        Log.d("SubscribeAndAddAccount", "STIMART doSignUp");
        if(dialogSignUpMode != null){
            dialogSignUpMode.dismiss();
        }
        if(typeOfAccount == ConnectionConstants.PARTICULAR) {//sign up individual account
            if (dialogSignUpIndividual == null) {
                dialogSignUpIndividual = new SignUpIndividualFragment(this, theAppStyle, true);
            }
            currentFragment = dialogSignUpIndividual;
        } else if (typeOfAccount == ConnectionConstants.PROFESSIONAL) { //sign up professional account
            if (dialogSignUpProfessional == null) {
                dialogSignUpProfessional = new SignUpProfessionalFragment(this, theAppStyle, true);
            }
            currentFragment = dialogSignUpProfessional;
        } else {//sign up to institution
            if (dialogAttachInstitution == null) {
                dialogAttachInstitution = new AttachInstitutionFragment(this, theAppStyle, true);
            }
            currentFragment = dialogAttachInstitution;
        }

        // The chosen form becomes `currentFragment` whether or not it is already showing. Only the
        // `show` call is skipped when it is already added.
        if(!currentFragment.isAdded()){
            currentFragment.show(((Activity)mContext).getFragmentManager(), "Connexion");
        }

    }

    @Override
    public void doSelectTypeForConnect() {
        if(dialogConnectMode == null) {
            dialogConnectMode = new ConnectModeFragment(this, theAppStyle, true);
        }
        dialogConnectMode.show(((Activity)mContext).getFragmentManager(), "connexion");
    }

    @Override
    public void doVisit() {
        Log.d("Visit Mode","Visit Mode");
        MainActivity.currentStep = MainActivity.STEP_VISIT;
        ((MainActivity)mContext).manageDialogs();
        dialogConnectOrSignUp.dismiss();
    }

    @Override
    public void doSelectTypeForSignUp(boolean afterSuccess) {

        gotoSubscribe = afterSuccess;

        if(Tools.isResourceTrue(mContext,R.string.only_individual)){ //account is individual
            doSignUp(ConnectionConstants.PARTICULAR);
        } else if(Tools.isResourceTrue(mContext, R.string.only_institution)){ //account is linked to an institution
            doSignUp(ConnectionConstants.INSTITUTION);
        } else { //account can be professional or linked to an institution
            if(dialogSignUpMode == null) {
                dialogSignUpMode = new SignUpModeFragment(this, theAppStyle, true);
            }
            dialogSignUpMode.show(((Activity)mContext).getFragmentManager(), "connexion");
        }

    }

    /**
     * After the user has filed the account fragment, the account creation task is executed
     * @param accountToCreate an account built with data entered by the user
     */
    @Override
    public void createAccount(Account accountToCreate){

        account = accountToCreate;
        Log.d("createAccount","Account :"+ account);

        new CreateAccountTask(this, accountToCreate, sp).execute();
    }

    @Override
    public void logIn(String login, String password) {
        new LogInTask(this, login, password).execute();
    }

    @Override
    public void attachToInstitution(String login, String password, String codeLogin, String codeValue) {
        new AttachToInstitutionTask(this, login, password, codeLogin, codeValue).execute();
    }

    /**
     * Call account creation success fragment method
     * @param type_of_account status of the account creation (0 when the dialog shows the success)
     */
    @Override
    public void onCreateAccountSuccess(int type_of_account, JSONObject message) {

        if(type_of_account == 0) {
            try {
                ConnectionConstants.setSubscriptionDates(message,sp);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            currentFragment.onSuccess();

            if(AppManager.getAppManager(mContext).isSubscriptionValid()){
                gotoSubscribe = false;
                if(dialogSubscribe != null) dialogSubscribe.dismiss();
                Tools.showToast(mContext,mContext.getString(com.example.brimevel.R.string.subscription_activated));
            }

        } else {
            currentFragment.dismiss();
            if(dialogConnectOrSignUp != null) dialogConnectOrSignUp.dismiss();

            // Passing a null response makes step 1 skip the success message and open the payment
            // method dialog.
            if(gotoSubscribe){
                ((MainActivity)mContext).deleteGuestPersonAndResults(mContext.getString(R.string.app_name),mContext.getString(R.string.guest));
                ((MainActivity)mContext).clearPerson();
                onSubscriptionAccepted(1,null);
            } else if(mContext instanceof MainActivity){
                goBackToMenuAppliActivity(MainActivity.STEP_CREATE_ACCOUNT_SUCCESS);
            }
        }
    }

    @Override
    public void onAttachInstitutionSuccess(int success_status, JSONObject message) {

        if(success_status == 0) {
            dialogAttachInstitution.onSuccess();
        } else {
            currentFragment.dismiss();
        }
    }

    @Override
    public void onLoginSuccess(JSONObject message) {
        if(dialogSignUpMode != null) dialogSignUpMode.dismiss();
        if(dialogConnectOrSignUp != null) dialogConnectOrSignUp.dismiss();
        Log.d("onLoginSuccess","onLoginSuccess"+ message.toString());
        try {
            ConnectionConstants.setSubscriptionDates(message,sp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialogConnect.onSuccess();
        goBackToMenuAppliActivity(MainActivity.STEP_LOGIN_SUCCESS);
    }

    /**
     * Removes the guest person and its results, identified by the app name and guest strings, and
     * clears the current person. It then sets the step before `manageDialogs` so that call reads
     * the new step.
     */
    private void goBackToMenuAppliActivity(int step){
        ((MainActivity)mContext).deleteGuestPersonAndResults(mContext.getString(R.string.app_name),mContext.getString(R.string.guest));
        ((MainActivity)mContext).clearPerson();
        MainActivity.currentStep = step;
        ((MainActivity)mContext).manageDialogs();
    }

    @Override
    public void onReturn() {
        MainActivity.currentStep = MainActivity.STEP_START;
    }

    // step: 0 sign up, 1 subscription by shop, 2 renew, 3 subscription done, 4 back to menu
    @Override
    public void onSubscriptionAccepted(int step, JSONObject subscriptionResponse) {
        try {
            String user_email = Account.getEmailFromSP(sp);

            Log.d("onSubscriptionAccepted", "step " + step + "\nemail : " + user_email);

            if(step == 0) {
                if(user_email != null && !user_email.isEmpty() && !user_email.equals(mContext.getResources().getString(R.string.freemium_email))){
                    // The payment method choice is offered only when the resource enables several
                    // methods and `isHome` holds. Otherwise the email prompt in the subscribe
                    // dialog is used.
                    if(Tools.isResourceTrue(mContext, R.string.enable_various_payment_methods) && AppManager.getAppManager().isHome(sp)){
                        // Created once and given this object as both subscription and code
                        // requester, so its actions come back to `onSubscriptionAccepted` and
                        // `consumeCode`.
                        if(dialogPaymentMethod == null){
                            dialogPaymentMethod = new PaymentMethodFragment();
                            dialogPaymentMethod.setSubscriptionRequester(this);
                            dialogPaymentMethod.setConsumeCodeRequester(this);
                        }
                        if(!dialogPaymentMethod.isAdded()){
                            dialogPaymentMethod.show(((Activity) mContext).getFragmentManager(), "methodPayment");
                        }
                    } else {
                        onSubscriptionByShop();
                    }
                } else {
                    doSelectTypeForSignUp(true);
                }

            } else if(step == 1){
                // `optString` yields an empty string when "status" is missing, so the comparison
                // cannot fail on a null. Any other outcome, including a null response, falls
                // through to the payment method dialog.
                if(subscriptionResponse != null && subscriptionResponse.optString("status").equals("OK") && dialogSubscribe.isAdded()){
                    dialogSubscribe.onSuccessOrFailure(mContext.getString(R.string.subscription_success_no_parameter));
                } else {
                    if(dialogPaymentMethod == null){
                        dialogPaymentMethod = new PaymentMethodFragment();
                        dialogPaymentMethod.setSubscriptionRequester(this);
                        dialogPaymentMethod.setConsumeCodeRequester(this);
                    }
                    if(!dialogPaymentMethod.isAdded()){
                        dialogPaymentMethod.show(((Activity) mContext).getFragmentManager(), "methodPayment");
                    }
                }
            } else if (step == 2) {
                // Renewal uses the code of the account stored in preferences.
                Account user = Account.getAccountFromSP(sp);
                new RenewCodeTask(this, user.getCode()).execute();
            } else if (step == 3) {
                try {
                    ConnectionConstants.setSubscriptionDates(subscriptionResponse,sp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // "endSubscription" is read right after `setSubscriptionDates` has written the
                // preferences. It defaults to an empty string when absent. The message is shown
                // only while the subscribe dialog is visible.
                if(dialogSubscribe.isAdded()) dialogSubscribe.onSuccessOrFailure(String.format(mContext.getString(R.string.subscription_success), Tools.formattedAsDate(sp.getString("endSubscription",""))));
            } else if (step == 4) {
                goBackToMenuAppliActivity(MainActivity.STEP_SUBSCRIPTION_SUCCESS);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     *  asks for the e-mail address in the subscription dialog when it is displayed
     */
    @Override
    public void onSubscriptionByShop() {
        if(dialogSubscribe != null && dialogSubscribe.isAdded()) {
            try {
                dialogSubscribe.displayInputEmail(this, mContext.getString(R.string.subscription_instruction), Account.getEmailFromSP(sp));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * action when user ignores subscription dialog
     */
    @Override
    public void onSubscriptionIgnored() {
        dialogSubscribe.dismiss();
        if(closeAppOnSubscribe){
            ((Activity)mContext).finish();
        }
    }

    @Override
    public void consumeCode(String code, String code_of_engagement){
        try {
            int userId = Account.getUserIdFromSP(sp);
            ConsumeCodeTask consumeCodeTask = !code_of_engagement.equals("") ?
                    new ConsumeCodeTask(this, code, code_of_engagement, userId) : new ConsumeCodeTask(this, code, userId);
            consumeCodeTask.execute();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConsumeCodeSuccess(JSONObject message) {
        Log.d("onConsumeCodeSuccess", "Good Code Partner");
        if(consumeCodeFragment != null) consumeCodeFragment.dismiss();
        try {
            ConnectionConstants.setSubscriptionDates(message,sp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        goBackToMenuAppliActivity(MainActivity.STEP_LOGIN_SUCCESS);
    }

    @Override
    public void doRetrieveCode() {
        if(retrieveCodeFragment == null) {
            retrieveCodeFragment = new RetrieveCodeFragment(this, theAppStyle, true);
        }
        currentFragment = retrieveCodeFragment;
        if(!currentFragment.isAdded()) {
            currentFragment.show(((Activity) mContext).getFragmentManager(), "RetrieveCode");
        }
    }

    @Override
    public void retrieveCode(String last_name, String first_name) {
        RetrieveCodeTask retrieveCodeTask = new RetrieveCodeTask(this, last_name, first_name);
        retrieveCodeTask.execute();
        Tools.showToastBackgroundWhite(mContext,mContext.getString(R.string.request_recorded));
        if(consumeCodeFragment != null) currentFragment = consumeCodeFragment;
    }

    /**
     * Shows the message matching the error code in the current form
     * @param error error code
     */
    @Override
    public void onError(int error){
        // When no form has been opened yet, every code is dropped here, including 16 and 99, which
        // otherwise do not write to the form.
        if(currentFragment == null){
            Log.e("SubscribeAndAddAccount", "currentFragment is null");
            return;
        }
        if(error == 1){
            currentFragment.showFormErrorMsg(mContext.getString(R.string.error_field_required));
        } else if(error == 2) {
            currentFragment.showFormErrorMsg(mContext.getString(R.string.error_not_identical_password));
        } else if(error == 3) {
            currentFragment.showFormErrorMsg(mContext.getString(R.string.error_email_format));
        } else if(error == 5) {
            currentFragment.showFormErrorMsg(mContext.getString(R.string.error_password_week));
        } else if(error == 4) {
            currentFragment.showFormErrorMsg(mContext.getString(R.string.error_accept_cgu));
        } else if(error == 11) {
            currentFragment.showFormErrorMsg(mContext.getString(R.string.error_duplicate_email));
        } else if(error == 12) {
            currentFragment.showFormErrorMsg(mContext.getString(R.string.error_duplicate_pseudo));
        } else if(error == 24) {
            currentFragment.showFormErrorMsg(mContext.getString(R.string.error_duplicate_serial));
        } else if(error == 7) {
            currentFragment.showFormErrorMsg(mContext.getString(R.string.error_accept_save_data));
        } else if(error == 13) {
            currentFragment.showFormErrorMsg(mContext.getString(R.string.error_invalid_code));
        } else if(error == 14) {
            currentFragment.showFormErrorMsg(mContext.getString(R.string.error_already_used_code));
        } else if(error == 15) {
            currentFragment.showFormErrorMsg(mContext.getString(R.string.error_already_used_code_by_me));
        } else if(error == 16) {
            // Code 16 goes to the subscription dialog rather than the current form, so
            // `dialogSubscribe` must already exist.
            dialogSubscribe.onTerminal(mContext.getString(R.string.subcription_terminal));
        } else if(error == 17) {
            currentFragment.showFormErrorMsg(mContext.getString(R.string.error_account_creation_failed));
        } else if(error == 21) {
            currentFragment.showFormErrorMsg(mContext.getString(R.string.error_user_not_found));
        } else if(error == 22) {
            currentFragment.showFormErrorMsg(mContext.getString(R.string.error_wrong_password));
        } else if(error == 23) {
            currentFragment.showFormErrorMsg(mContext.getString(R.string.error_not_stimart_account));
        } else if(error == 18) {
            currentFragment.showFormErrorMsg(mContext.getString(R.string.error_server_down));
        } else if(error == 98) {
            currentFragment.showFormErrorMsg(mContext.getString(R.string.error_invalid_user));
        } else if(error == 99){
            // 99 goes to the subscribe dialog, with the support contact added, while that dialog
            // is showing; otherwise to the current form.
            if(dialogSubscribe != null && dialogSubscribe.isAdded()){
                dialogSubscribe.onSuccessOrFailure(mContext.getString(R.string.error_undefined)
                        + "\n\n"
                        + mContext.getString(R.string.support_mail_teltano));
            } else {
                currentFragment.showFormErrorMsg(mContext.getString(R.string.error_undefined));
            }
        }
    }

}
