/*
 * Drives the account, log-in, subscription-code, payment-method and lost-code dialogs of
 * SubscribeAndAddAccount on a bare Activity. Each test fills EditTexts, clicks buttons and checks
 * the form's error line, toasts and the default preferences. setUp starts the shared server
 * through LocalServer and clears the SubscribeAndAddAccount and AppManager singletons by
 * reflection, so every test gets new instances. It also gives AppManager a serial number made
 * unique with System.nanoTime. Each click idles the main looper so posted work runs before the
 * next assertion. Answers that come from the server arrive through background tasks, so those
 * assertions go through LocalServer.waitFor, which idles the looper and polls for up to 20 s.
 */
package com.brimevel.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.brimevel.billing.PaymentMethodFragment;
import com.brimevel.platform.AppManager;
import com.example.dynseolibrary.R;
import com.teltano.esouvenirs.LocalServer;
import com.teltano.stimart.utils.SubscribeAndAddAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The account, code and payment dialogs as SubscribeAndAddAccount joins them, on a plain
 * activity, against the replacement server (stubs/server). Toasts keep their view as on the
 * app's targetSdk 29 (LegacyToastShadow), since the app's toast helpers style it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountDialogsTest {

    private Activity activity;
    private SharedPreferences sp;
    private SubscribeAndAddAccount saa;

    @Before
    public void setUp() throws Exception {
        // start() launches the server process only when nothing listens on LocalServer.PORT, so
        // the one process serves every test of the run.
        LocalServer.start();
        // The requester is a singleton that keeps its dialogs: each test starts with a new one.
        LocalServer.forget(SubscribeAndAddAccount.class, "subscribeAndAddAccount");
        // Clearing appManager as well means the serial number set below lands on a new AppManager,
        // not on one that still holds an earlier test's state.
        LocalServer.forget(AppManager.class, "appManager");

        // setup() takes the activity through create, start and resume, so its FragmentManager can
        // commit and show the dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The app's dialogs read and write the default preferences, and the tests assert on that
        // same file through sp.
        sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // nanoTime keeps the serial number different in each test, so no two tests present the
        // same device serial to the server.
        AppManager.getAppManager(activity).setSerialNumber("test-" + System.nanoTime());
        // This must come after the two forget calls; otherwise getInstance would return the
        // previous test's instance along with its dialogs.
        saa = SubscribeAndAddAccount.getInstance(activity);
    }

    /**
     * Dialog views live in the fragment's Dialog window, not in the activity's, so lookups go
     * through getDialog(); if the dialog has not been created, the call throws
     * NullPointerException.
     */
    private static View view(DialogFragment fragment, int id) {
        return fragment.getDialog().findViewById(id);
    }

    private static void type(DialogFragment fragment, int id, String text) {
        ((EditText) view(fragment, id)).setText(text);
    }

    /**
     * performClick runs the listener at once, and idling the looper then runs whatever the
     * listener posted, such as fragment commits, before the test looks again.
     */
    private static void click(DialogFragment fragment, int id) {
        view(fragment, id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads R.id.form_error_msg, the line in which each form shows both its own validation errors
     * and the server's refusals.
     */
    private static String message(DialogFragment fragment) {
        return ((TextView) view(fragment, R.id.form_error_msg)).getText().toString();
    }

    /**
     * show() only schedules the fragment transaction, so the looper must run before
     * findFragmentByTag can find it; tags are matched exactly, and the tests use both "connexion"
     * and "Connexion".
     */
    private DialogFragment shown(String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, fragment);
        return fragment;
    }

    /**
     * Server-side names and e-mails must not collide between tests, because the one server process
     * lives for the whole run; for example, "paul" followed by nanoTime 123456789 gives
     * "paul123456789".
     */
    private static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    /** Creates the account on the server without storing it in the preferences of the app. */
    private void createOnServer(Account account) throws Exception {
        // Writing to the separate file "other" keeps sp empty, which the
        // assertNull(Account.getEmailFromSP(sp)) checks depend on.
        LocalServer.createAccount(account, activity.getSharedPreferences("other", Context.MODE_PRIVATE));
    }

    /** Stores a signed-in individual account, as the log-in or sign-up would. */
    private void storeAccount(String email) {
        Account account = new Account(email, email.substring(0, email.indexOf('@')), "secret1", null, false, false, false);
        // The user id is set before saveInSP so that the stored account carries it.
        account.setUserId(1);
        account.saveInSP(sp);
        // commit() writes synchronously, so the type is in sp before any dialog reads it.
        sp.edit().putString("type", "HOME").commit();
    }

    /** The success panel and the closing click belong to the form that was filled, here the professional one. */
    @Test
    public void professionalSignsUp() throws Exception {
        saa.doSelectTypeForSignUp(false);
        // The mode chooser is shown under the lower-case tag "connexion".
        DialogFragment mode = shown("connexion");
        ((RadioButton) ((RadioGroup) view(mode, R.id.radiogroup)).getChildAt(1)).setChecked(true);
        // Child 1 of the radio group, checked just above, leads to the professional form; the
        // attach test picks child 2.
        click(mode, R.id.validate_btn);

        // The form opened by the chooser is reached through saa.currentFragment rather than by a
        // tag.
        final DialogFragment form = saa.currentFragment;
        assertTrue(form instanceof SignUpProfessionalFragment);
        // Lets the form's dialog appear before its fields are looked up.
        ShadowLooper.idleMainLooper();
        String email = unique("dr.martin") + "@example.org";
        type(form, R.id.input_sign_up_name, "Martin");
        type(form, R.id.input_sign_up_firstname, "Claire");
        type(form, R.id.input_sign_up_email, email);
        type(form, R.id.input_sign_up_password, "secret1");
        type(form, R.id.input_sign_up_password_confirm, "secret1");
        type(form, R.id.input_sign_up_establishment_name, "Les Tilleuls");
        type(form, R.id.input_sign_up_address, "1 rue des Lilas");
        type(form, R.id.input_sign_up_city, "Lyon");
        type(form, R.id.input_sign_up_zip, "69001");
        ((CheckBox) view(form, R.id.input_sign_up_legal)).setChecked(true);
        ((Spinner) view(form, R.id.spinner_institution_type)).setSelection(1);
        // This first confirm sends the sign-up, once every field is filled, the legal box is
        // ticked and spinner entry 1 is selected.
        click(form, R.id.button_confirm);

        // The success panel becomes visible only after the server's answer is handled, so the test
        // polls for it.
        LocalServer.waitFor(() -> view(form, R.id.success_tvs).getVisibility() == View.VISIBLE);
        assertEquals(email, Account.getEmailFromSP(sp));
        // A professional sign-up stores the type "EHPAD", whereas storeAccount writes "HOME".
        assertEquals("EHPAD", sp.getString("type", null));

        // The same confirm button, clicked again while the success panel shows, closes the form.
        click(form, R.id.button_confirm);
        assertFalse(form.isAdded());
    }

    @Test
    public void signUpFormShowsItsErrors() throws Exception {
        saa.showDialogSignUpIndividual();
        DialogFragment form = shown("Connexion");
        assertTrue(form instanceof SignUpIndividualFragment);
        ((CheckBox) view(form, R.id.input_save_data)).setChecked(true);
        ((CheckBox) view(form, R.id.input_sign_up_legal)).setChecked(true);

        // With both boxes ticked and every field empty, the required-field check is the first to
        // fail.
        click(form, R.id.button_confirm);
        assertEquals(activity.getString(R.string.error_field_required), message(form));

        // Each block below fixes the previous error and breaks one more rule: mismatched
        // passwords, then e-mail format, then password strength. These are local checks, so each
        // is asserted right after its click, with no waiting.
        type(form, R.id.input_sign_up_pseudo, unique("paul"));
        type(form, R.id.input_sign_up_email, "paul@example.org");
        type(form, R.id.input_sign_up_password, "secret1");
        type(form, R.id.input_sign_up_password_confirm, "secret2");
        click(form, R.id.button_confirm);
        assertEquals(activity.getString(R.string.error_not_identical_password), message(form));

        type(form, R.id.input_sign_up_password_confirm, "secret1");
        type(form, R.id.input_sign_up_email, "paul.example.org");
        click(form, R.id.button_confirm);
        assertEquals(activity.getString(R.string.error_email_format), message(form));

        type(form, R.id.input_sign_up_email, "paul@example.org");
        type(form, R.id.input_sign_up_password, "abc");
        type(form, R.id.input_sign_up_password_confirm, "abc");
        click(form, R.id.button_confirm);
        // The e-mail is valid again and "abc" matches its confirmation, so only password strength
        // is left to fail.
        assertEquals(activity.getString(R.string.error_password_week), message(form));

        // Sent, and refused by the server: the e-mail is taken. No account is stored.
        String taken = unique("pierre") + "@example.org";
        // The e-mail is registered first under another pseudo, so a taken e-mail is the only
        // reason left for a refusal.
        createOnServer(new Account(taken, unique("pierre"), "secret1", null, false, false, false));
        type(form, R.id.input_sign_up_email, taken);
        type(form, R.id.input_sign_up_password, "secret1");
        type(form, R.id.input_sign_up_password_confirm, "secret1");
        click(form, R.id.button_confirm);
        final String duplicate = activity.getString(R.string.error_duplicate_email);
        // The refusal comes back asynchronously from the server, so the test polls instead of
        // asserting right after the click.
        LocalServer.waitFor(() -> duplicate.equals(message(form)));
        assertNull(Account.getEmailFromSP(sp));
    }

    /**
     * The accepted log-in ends in SubscribeAndAddAccount.goBackToMenuAppliActivity, which needs the
     * welcome screen (a MainActivity); here the form, its check and the server's refusals.
     */
    @Test
    public void connectFormSendsTheLogIn() throws Exception {
        String pseudo = unique("jean");
        createOnServer(new Account(pseudo + "@example.org", pseudo, "secret1", null, false, false, false));

        // The chooser is shown directly under the tag "Connexion", and its connect button opens
        // the log-in form.
        saa.getDialogConnectOrSignUp(true).show(activity.getFragmentManager(), "Connexion");
        click(shown("Connexion"), R.id.dialog_connect);
        final DialogFragment form = saa.currentFragment;
        assertTrue(form instanceof ConnectFragment);
        ShadowLooper.idleMainLooper();

        // Empty login and password are refused locally.
        click(form, R.id.button_confirm);
        assertEquals(activity.getString(R.string.error_field_required), message(form));

        // An address never created on the server brings back the user-not-found message.
        type(form, R.id.input_login, unique("nobody") + "@example.org");
        type(form, R.id.input_password, "secret1");
        click(form, R.id.button_confirm);
        final String unknownUser = activity.getString(R.string.error_user_not_found);
        LocalServer.waitFor(() -> unknownUser.equals(message(form)));

        // The existing account with a wrong password brings back the wrong-password message, and
        // no account is stored in sp.
        type(form, R.id.input_login, pseudo + "@example.org");
        type(form, R.id.input_password, "wrong1");
        click(form, R.id.button_confirm);
        final String wrongPassword = activity.getString(R.string.error_wrong_password);
        LocalServer.waitFor(() -> wrongPassword.equals(message(form)));
        assertNull(Account.getEmailFromSP(sp));
    }

    @Test
    public void codeIsRefusedInSubscribeDialog() throws Exception {
        // The subscribe dialog is opened with a signed-in account already stored.
        storeAccount(unique("anne") + "@example.org");
        saa.showDialogSubscribe("Abonnement", "Abonnez-vous", "S'abonner", "Plus tard", false);
        DialogFragment subscribe = shown("subscribe");
        // The code entry area must be visible before a code can be typed into it.
        assertEquals(View.VISIBLE, view(subscribe, R.id.codeLayout).getVisibility());

        type(subscribe, R.id.edittext_code, "ABCD-1234");
        click(subscribe, R.id.button_code);
        final String invalidCode = activity.getString(R.string.error_invalid_code);
        // This dialog reports a refused code as a toast, not in a form error line;
        // LegacyToastShadow keeps the toast's view, which the app's toast helpers style.
        LocalServer.waitFor(() -> invalidCode.equals(ShadowToast.getTextOfLatestToast()));
        // Reading with the default "" makes the check hold whether subscriptionState was never
        // written or was written with another value.
        assertNotEquals("OK", sp.getString("subscriptionState", ""));
        // A refused code leaves the subscribe dialog open.
        assertTrue(subscribe.isAdded());
    }

    @Test
    public void paymentMethodsAnswerUnpaid() throws Exception {
        storeAccount(unique("luc") + "@example.org");
        saa.showDialogSubscribe("Abonnement", "Abonnez-vous", "S'abonner", "Plus tard", false);
        // The subscribe dialog's confirm button opens the payment-method choice, shown under the
        // tag "methodPayment".
        click(shown("subscribe"), R.id.button_confirm);
        final DialogFragment payment = shown("methodPayment");
        assertTrue(payment instanceof PaymentMethodFragment);

        // Store purchase: an account is picked, then the billing service refuses the purchase.
        click(payment, R.id.button_inapp);
        // The store purchase first starts an activity for result; the test answers it as an
        // account picker would, with RESULT_OK and the account name extra.
        ShadowActivity shadowActivity = shadowOf(activity);
        ShadowActivity.IntentForResult picker = shadowActivity.getNextStartedActivityForResult();
        assertNotNull(picker);
        shadowActivity.receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "luc@example.org"));
        // Runs the handling of that result; afterwards the choice stays open, and neither a
        // purchase token nor a subscription state is stored.
        ShadowLooper.idleMainLooper();
        assertTrue(payment.isAdded());
        assertEquals("", sp.getString("subsPurchaseToken", ""));
        assertNotEquals("OK", sp.getString("subscriptionState", ""));

        // Partnership code: the server refuses it and the code form says so.
        click(payment, R.id.button_partnership);
        // The partnership button opens the "ConsumeCode" form on top of the payment choice.
        final DialogFragment code = shown("ConsumeCode");
        type(code, R.id.input_code, "PARTNER-42");
        click(code, R.id.button_confirm);
        final String invalidCode = activity.getString(R.string.error_invalid_code);
        // The code form shows the refusal in its error line and stays open.
        LocalServer.waitFor(() -> invalidCode.equals(message(code)));
        assertTrue(code.isAdded());
        assertNotEquals("OK", sp.getString("subscriptionState", ""));
    }

    @Test
    public void lostCodeIsAskedFromTheCodeForm() throws Exception {
        storeAccount(unique("rose") + "@example.org");
        saa.showConsumeCodeFragment();
        DialogFragment code = shown("ConsumeCode");
        // The lost-code link opens the "RetrieveCode" form.
        click(code, R.id.retrieve_code_link);

        DialogFragment retrieve = shown("RetrieveCode");
        click(retrieve, R.id.button_confirm);
        // Confirming with empty names is refused locally.
        assertEquals(activity.getString(R.string.error_field_required), message(retrieve));

        type(retrieve, R.id.input_last_name, "Martin");
        type(retrieve, R.id.input_first_name, "Rose");
        // Once both names are given, the request is recorded, a toast confirms it, and the
        // retrieve form closes.
        click(retrieve, R.id.button_confirm);
        assertEquals(activity.getString(R.string.request_recorded), ShadowToast.getTextOfLatestToast());
        assertFalse(retrieve.isAdded());
        // Later answers of the server go to the code form, still open.
        assertTrue(code.isAdded());
        // currentFragment points back to the code form, the one that later server answers reach.
        assertEquals(code, saa.currentFragment);
    }

    @Test
    public void accountIsAttachedToAnInstitution() throws Exception {
        String home = unique("paul");
        String institution = unique("ehpad");
        // Sets up two accounts: an individual one to log in with, and an "EHPAD" institution,
        // built with the longer constructor, whose code is "code99".
        createOnServer(new Account(home + "@example.org", home, "secret1", null, false, false, false));
        createOnServer(new Account("EHPAD", "Mme Durand", "Les Tilleuls", institution + "@example.org", "code99",
                "1 rue des Lilas", "Lyon", "69001", "0400000000"));

        saa.doSelectTypeForSignUp(false);
        DialogFragment mode = shown("connexion");
        RadioGroup group = (RadioGroup) view(mode, R.id.radiogroup);
        ((RadioButton) group.getChildAt(2)).setChecked(true);
        // Child 2 of the radio group, checked just above, leads to the institution-attach form.
        click(mode, R.id.validate_btn);

        final DialogFragment form = saa.currentFragment;
        assertTrue(form instanceof AttachInstitutionFragment);
        ShadowLooper.idleMainLooper();
        type(form, R.id.input_login, home + "@example.org");
        type(form, R.id.input_password, "secret1");
        type(form, R.id.input_institution_login, institution + "@example.org");
        // The server refuses a wrong institution code, and the same form then accepts "code99".
        type(form, R.id.input_institution_code, "wrong");
        click(form, R.id.button_confirm);
        final String invalidCode = activity.getString(R.string.error_invalid_code);
        LocalServer.waitFor(() -> invalidCode.equals(message(form)));

        type(form, R.id.input_institution_code, "code99");
        click(form, R.id.button_confirm);
        // Success shows the panel, and one more confirm click closes the form.
        LocalServer.waitFor(() -> view(form, R.id.success_tvs).getVisibility() == View.VISIBLE);

        click(form, R.id.button_confirm);
        assertFalse(form.isAdded());
    }
}
