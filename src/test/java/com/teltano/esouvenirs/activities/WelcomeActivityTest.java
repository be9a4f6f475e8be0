/*
 * Robolectric tests that drive the welcome activity through its start-up and its buttons, with a
 * local server answering account and device calls. Each test writes preferences, permissions and
 * storage with the helpers below, then calls start() or firstStart() to launch the activity anew
 * and checks the started intents, shown dialogs, toasts, stored values and the static
 * MainActivity.currentStep. Tests share static state: Person.currentPerson, the AppManager and
 * SubscribeAndAddAccount singletons and the step. setUp and start() reset these before each
 * launch. Each helper that clicks or waits idles the main looper so posted work runs before the
 * next assertion.
 */
package com.teltano.esouvenirs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.brimevel.account.Account;
import com.brimevel.account.SignUpIndividualFragment;
import com.brimevel.platform.AppManager;
import com.teltano.esouvenirs.LocalServer;
import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.dao.ExtractorEsouvenirs;
import com.teltano.esouvenirs.utils.Constants;
import com.teltano.stimart.common.activities.DeviceVerificationActivity;
import com.teltano.stimart.common.activities.InformationActivity;
import com.teltano.stimart.common.activities.MainActivity;
import com.teltano.stimart.common.activities.UpdateAppActivity;
import com.teltano.stimart.common.models.AppResourcesManager;
import com.teltano.stimart.common.models.Person;
import com.teltano.stimart.utils.SubscribeAndAddAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The welcome screen as the launcher starts it: its start-up steps, the account dialogs it opens
 * and its buttons, against the replacement server (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * Shared by all helpers: the application context, its default preferences, and the controller
     * and activity of the latest start().
     */
    private Application context;
    private SharedPreferences sp;
    private ActivityController<WelcomeActivity> controller;
    private WelcomeActivity welcome;

    /**
     * Runs before every test, so each test begins with a fresh serial number, no current person
     * and newly built singletons.
     */
    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        context = RuntimeEnvironment.getApplication();
        // The default preferences are where the app's account, subscription and version values are
        // read from, so tests write them here.
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // a device the server has never seen
        sp.edit().putString("serialNumber", "welcome-" + System.nanoTime()).commit();
        // A profile chosen in an earlier test would otherwise stay set, and several tests assert
        // it is null.
        Person.currentPerson = null;
        // the resource paths of this test's storage
        LocalServer.forget(AppResourcesManager.class, "appResourcesManager");
        // preferences already upgraded to this version (spVersion): a later stored account is not read back
        LocalServer.forget(AppManager.class, "appManager");
        // Building the manager now, after the serial number is written, means the preference
        // upgrade the comment above describes has already run when a test stores an account or a
        // subscription.
        AppManager.getAppManager(context);
    }

    /** Starts the launcher as a new start of the app does: its singletons read the preferences anew. */
    private WelcomeActivity start() throws Exception {
        // Both singletons are dropped before the activity is built, so its onCreate sees the
        // preferences as the test left them and not state from an earlier launch.
        LocalServer.forget(AppManager.class, "appManager");
        LocalServer.forget(SubscribeAndAddAccount.class, "subscribeAndAddAccount");
        // nextStarted() pops started intents oldest first, so clearing here leaves only what this
        // launch starts.
        shadowOf(context).clearNextStartedActivities();
        // setup() runs create, start, post-create and resume, so the start-up has already begun
        // when it returns.
        controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        welcome = controller.get();
        // Runs the work the start-up posted to the main looper, so dialogs and started activities
        // exist before the caller asserts.
        ShadowLooper.idleMainLooper();
        return welcome;
    }

    /** What a subscribed device holds (never granted by the server: written here). */
    private void subscribed(String mode, String type) {
        // End date one year from today, so the subscription counts as current; Locale.US keeps the
        // digits in the yyyy-MM-dd pattern ASCII.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 1);
        sp.edit().putString("subscriptionState", "OK").putString("mode", mode).putString("type", type)
                .putString("endSubscription", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(end.getTime())).commit();
    }

    /** Storage allowed and the resources of this version downloaded, as a finished resource sync leaves them. */
    private void resourcesPresent() throws Exception {
        storageAllowed();
        AppResourcesManager resources = AppResourcesManager.getAppResourcesManager(context);
        // mkdirs returns false when the directory already exists, so this helper can run only once
        // per test.
        assertTrue(new File(resources.getPathAudios()).mkdirs());
        assertTrue(new File(resources.getPathImages()).mkdirs());
        // The installed version name stored as the downloaded one; storing a different value, as
        // the last start-up test does with 1.7, makes the start-up fetch the resources again.
        sp.edit().putString("current_version_name", versionName()).commit();
    }

    /**
     * Read from the package manager, so the value always matches the installed build.
     */
    private String versionName() throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    private void storageAllowed() {
        // Robolectric grants this only in the shadow, which is what the activity's permission
        // check reads.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A subscribed HOME device whose start-up has nothing left to do. */
    private WelcomeActivity atRest() throws Exception {
        subscribed("subscription", "HOME");
        resourcesPresent();
        start();
        // With subscription, storage and resources all present, the start-up is expected to reach
        // its last step and start nothing.
        assertEquals(Constants.STEP_ALL_DONE, MainActivity.currentStep);
        return welcome;
    }

    private static void click(View view) {
        // performClick returns true only when a click listener is set, so a button with no handler
        // fails here instead of silently doing nothing.
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    private void click(int id) {
        click(welcome.findViewById(id));
    }

    private static Dialog dialog() {
        // The most recent dialog any code showed; if none was ever shown this returns null and the
        // next line throws.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private DialogFragment shown(String tag) {
        // Fragment transactions commit asynchronously, so the looper is idled before the lookup;
        // tags are case-sensitive, which is why Connexion and connexion name two fragments.
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) welcome.getFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, fragment);
        assertTrue(fragment.isAdded());
        return fragment;
    }

    private static View view(DialogFragment fragment, int id) {
        // Fragment dialogs hold their views in the dialog window, not in the activity layout.
        return fragment.getDialog().findViewById(id);
    }

    private static void type(DialogFragment fragment, int id, String text) {
        ((EditText) view(fragment, id)).setText(text);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(DialogFragment fragment, int id) {
        return text(fragment.getDialog(), id);
    }

    /**
     * Returns null when nothing unconsumed was started, which tests use to prove no screen was
     * opened.
     */
    private Intent nextStarted() {
        return shadowOf(welcome).getNextStartedActivity();
    }

    private void assertStarted(Class<? extends Activity> screen, Intent intent) {
        assertNotNull("nothing started", intent);
        // Compares class names because the intents carry explicit components.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private void assertResourcesSyncStarted() {
        Intent sync = nextStarted();
        assertStarted(SynchronizationActivity.class, sync);
        // autoLaunch true marks a sync started by the start-up; the update dialog's manual syncs
        // carry false.
        assertTrue(sync.getBooleanExtra("autoLaunch", false));
        assertEquals("resources", sync.getStringExtra("type"));
    }

    private static String unique(String prefix) {
        // nanoTime keeps names, emails and serials distinct between tests sharing one server.
        return prefix + System.nanoTime();
    }

    /** Creates the account on the server (from this device or another) without storing it on this device. */
    private void accountOnServer(String pseudo, boolean fromThisDevice) throws Exception {
        AppManager appManager = AppManager.getAppManager(context);
        // With another serial number set, the server records the account as created from a
        // different device, so this device stays unknown to it.
        if (!fromThisDevice) {
            appManager.setSerialNumber(unique("other-"));
        }
        // A separate preferences file receives the account, so this device's default preferences
        // do not hold it.
        LocalServer.createAccount(new Account(pseudo + "@example.org", pseudo, "secret1", null, false, false, false),
                context.getSharedPreferences("other", Context.MODE_PRIVATE));
        // The next start builds a new manager rather than reusing the one whose serial number may
        // have been changed above.
        LocalServer.forget(AppManager.class, "appManager");
    }

    /** Stores a signed-in HOME account, as a log-in would. */
    private String storeAccount() {
        // The pseudo is the local part of the email, e.g. anne123 for anne123 followed by the
        // domain.
        String email = unique("anne") + "@example.org";
        Account account = new Account(email, email.substring(0, email.indexOf('@')), "secret1", null, false, false, false);
        // A non-zero user id is what the sign-up test checks to tell a signed-in account.
        account.setUserId(1);
        account.saveInSP(sp);
        return email;
    }

    /**
     * A first start: the screen asks DeviceVerificationActivity for a result, the device is
     * identified against the server and the result comes back to the resumed welcome screen.
     */
    private DeviceVerificationActivity firstStart() throws Exception {
        // A fresh serial number or an account-less device makes the start-up ask for verification
        // first.
        start();
        ShadowActivity.IntentForResult verification = shadowOf(welcome).getNextStartedActivityForResult();
        assertStarted(DeviceVerificationActivity.class, verification.intent);
        // The request code 0 is what the activity is expected to use for this request.
        assertEquals(0, verification.requestCode);
        // Clears the verification intent so later nextStarted() calls see only what follows.
        shadowOf(context).clearNextStartedActivities();
        // Paused as it would be with another activity on top, so the later resume runs the welcome
        // screen's resume logic again.
        controller.pause();
        // Built from the same intent the welcome screen sent, so it sees the same extras.
        DeviceVerificationActivity device = Robolectric.buildActivity(DeviceVerificationActivity.class,
                verification.intent).setup().get();
        // The verification activity opens a dialog whose identifier button starts the server call.
        click(dialog().findViewById(R.id.identifier));
        // The server call runs off the main thread; waiting for the activity to finish guarantees
        // its result code and intent are set.
        LocalServer.waitFor(device::isFinishing);
        // Delivers the result to onActivityResult as the system would when the verification screen
        // closes.
        shadowOf(welcome).receiveResult(verification.intent, shadowOf(device).getResultCode(),
                shadowOf(device).getResultIntent());
        controller.resume();
        // Runs the dialogs or intents the resumed start-up posts, so callers can assert on them at
        // once.
        ShadowLooper.idleMainLooper();
        return device;
    }

    /** Fills and sends the individual sign-up form, then closes its success panel. */
    private String signUpAsIndividual(DialogFragment signUpMode) throws Exception {
        ((RadioButton) ((RadioGroup) view(signUpMode, R.id.radiogroup)).getChildAt(0)).setChecked(true);
        // The first radio button is expected to be the individual choice, as the next assertion
        // checks.
        click(view(signUpMode, R.id.validate_btn));
        // The helper reads the form from the singleton because the validate click replaces the
        // shown fragment.
        final DialogFragment form = SubscribeAndAddAccount.getInstance(welcome).currentFragment;
        assertTrue(form instanceof SignUpIndividualFragment);
        // Lets the new fragment create its views before the fields are filled.
        ShadowLooper.idleMainLooper();
        String pseudo = unique("marie");
        type(form, R.id.input_sign_up_pseudo, pseudo);
        type(form, R.id.input_sign_up_email, pseudo + "@example.org");
        type(form, R.id.input_sign_up_password, "secret1");
        type(form, R.id.input_sign_up_password_confirm, "secret1");
        ((CheckBox) view(form, R.id.input_save_data)).setChecked(true);
        ((CheckBox) view(form, R.id.input_sign_up_legal)).setChecked(true);
        // The first confirm sends the form to the server; the success panel appears only when the
        // answer comes back, hence the wait.
        click(view(form, R.id.button_confirm));
        LocalServer.waitFor(() -> view(form, R.id.success_tvs).getVisibility() == View.VISIBLE);
        // The same button closes the success panel, after which the form must no longer be
        // attached.
        click(view(form, R.id.button_confirm));
        assertFalse(form.isAdded());
        return pseudo + "@example.org";
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void firstStartVerifiesTheDeviceThenOffersSignUpLogInOrVisit() throws Exception {
        // The fresh serial from setUp is unknown to the server, so verification is expected to
        // fail.
        DeviceVerificationActivity device = firstStart();
        assertEquals(MainActivity.RESULT_KO, shadowOf(device).getResultCode());
        assertEquals("KO", sp.getString("subscriptionState", null));
        // A failed verification leaves no generated serial, unlike the successful cases below.
        assertFalse(sp.contains("serialNumberGenerated"));
        assertEquals(Constants.STEP_VERIFICATION_FAILURE, MainActivity.currentStep);
        // After a failure the start-up opens the choice dialog with sign-up, log-in and visit all
        // offered.
        DialogFragment choice = shown("Connexion");
        assertEquals(View.VISIBLE, view(choice, R.id.dialog_sign).getVisibility());
        assertEquals(View.VISIBLE, view(choice, R.id.dialog_connect).getVisibility());
        assertEquals(View.VISIBLE, view(choice, R.id.dialog_visit).getVisibility());
    }

    @Test
    public void signUpReturnsToTheMenuWhichFetchesTheResources() throws Exception {
        // Storage is allowed before the start so that, once the account exists, the resource check
        // can start a sync instead of asking for the permission.
        storageAllowed();
        firstStart();
        click(view(shown("Connexion"), R.id.dialog_sign));
        String email = signUpAsIndividual(shown("connexion"));

        // The new account must be stored in this device's preferences, with a user id from the
        // server.
        assertEquals(email, Account.getEmailFromSP(sp));
        assertTrue(Account.getUserIdFromSP(sp) > 0);
        assertFalse(SubscribeAndAddAccount.getInstance(welcome).dialogConnectOrSignUp.isAdded());
        // No profile has been chosen yet, and resources are absent, so a resource sync is the next
        // screen.
        assertEquals(Constants.STEP_CREATE_ACCOUNT_SUCCESS, MainActivity.currentStep);
        assertNull(Person.currentPerson);
        assertResourcesSyncStarted();
    }

    @Test
    public void acceptedLogInReturnsToTheMenu() throws Exception {
        String pseudo = unique("jean");
        // The account is created from another device, so the first start still fails verification
        // and offers the choice dialog.
        accountOnServer(pseudo, false);
        // Resources are present, so after log-in the start-up can end without opening a sync.
        resourcesPresent();
        firstStart();
        click(view(shown("Connexion"), R.id.dialog_connect));
        final DialogFragment form = SubscribeAndAddAccount.getInstance(welcome).currentFragment;
        // Lets the log-in fragment create its views before the fields are filled.
        ShadowLooper.idleMainLooper();
        type(form, R.id.input_login, pseudo + "@example.org");
        type(form, R.id.input_password, "secret1");
        click(view(form, R.id.button_confirm));
        // Log-in answers from the server off the main thread; the step reaching ALL_DONE marks
        // that the whole start-up has finished.
        LocalServer.waitFor(() -> Constants.STEP_ALL_DONE == MainActivity.currentStep);

        assertEquals(pseudo + "@example.org", Account.getEmailFromSP(sp));
        assertEquals("subscription", sp.getString("mode", null));
        // The server grants no subscription, so the stored state is anything but OK even though
        // the mode is subscription.
        assertNotEquals("OK", sp.getString("subscriptionState", null));
        assertFalse(SubscribeAndAddAccount.getInstance(welcome).dialogConnectOrSignUp.isAdded());
        assertNull(Person.currentPerson);
        assertNull(nextStarted());
    }

    /** The guest runs with what is left of the visit allowance that SheetActivity counts down. */
    @Test
    public void visitModeRunsAnUnsavedGuestWithTheAllowanceLeft() throws Exception {
        resourcesPresent();
        // Seven sheets already counted, so the toast is expected to show NB_MAX_SHEET_VISIT minus
        // 7 sheets left.
        sp.edit().putInt(context.getString(R.string.number_sheet_visited), 7).commit();
        firstStart();
        click(view(shown("Connexion"), R.id.dialog_visit));

        assertEquals(String.format(context.getString(R.string.visit_limit), Constants.NB_MAX_SHEET_VISIT - 7),
                ShadowToast.getTextOfLatestToast());
        // The guest is named from app strings rather than typed by the user.
        assertEquals(context.getString(R.string.app_name), Person.currentPerson.getFirstName());
        assertEquals(context.getString(R.string.guest), Person.currentPerson.getName());
        assertFalse(SubscribeAndAddAccount.getInstance(welcome).dialogConnectOrSignUp.isAdded());
        assertEquals(Constants.STEP_ALL_DONE, MainActivity.currentStep);
        // The guest is not saved: the database must still hold no person ids.
        ExtractorEsouvenirs extractor = new ExtractorEsouvenirs(context);
        extractor.open();
        assertEquals(0, extractor.getIds().length);
        extractor.close();
    }

    @Test
    public void subscribeButtonShowsTheOfferWhichStaysUnpaid() throws Exception {
        storeAccount();
        // A signed-in account whose subscription is KO, so the start-up offers the subscription at
        // once.
        sp.edit().putString("mode", "subscription").putString("type", "HOME").putString("subscriptionState", "KO").commit();
        resourcesPresent();
        start();
        // The start-up asks at once; refused, the screen stays.
        click(view(shown("subscribe"), R.id.button_cancel));
        assertFalse(welcome.isFinishing());

        // The view id is spelled subcribe_btn in the layout and is used as it stands.
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.subcribe_btn).getVisibility());
        click(R.id.subcribe_btn);
        DialogFragment subscribe = shown("subscribe");
        // The offer text must quote the subscription price string.
        assertTrue(text(subscribe, R.id.form_error_msg).contains(context.getString(R.string.subscription_price)));
        // Confirming only opens the payment method dialog; no payment completes, so the state
        // stays KO and the manager reports the subscription invalid.
        click(view(subscribe, R.id.button_confirm));
        assertNotNull(shown("methodPayment"));
        assertEquals("KO", sp.getString("subscriptionState", null));
        assertFalse(AppManager.getAppManager().isSubscriptionValid());
    }

    @Test
    public void signUpStartedFromSubscribeGoesOnToPayment() throws Exception {
        // Visit mode with no account stored: the start-up is expected to show the visit-expired
        // offer.
        sp.edit().putString("mode", "visit").commit();
        storageAllowed();
        start();
        DialogFragment subscribe = shown("subscribe");
        assertEquals(String.format(context.getString(R.string.subscription_text_for_visit_expired),
                context.getString(R.string.subscription_price)), text(subscribe, R.id.form_error_msg));
        // With no account stored, confirming the offer leads to the sign-up choice first.
        click(view(subscribe, R.id.button_confirm));
        String email = signUpAsIndividual(shown("connexion"));

        assertEquals(email, Account.getEmailFromSP(sp));
        // After sign-up the flow resumes where it started, at payment, still without a granted
        // subscription.
        assertNotNull(shown("methodPayment"));
        assertNotEquals("OK", sp.getString("subscriptionState", null));
        assertNull(Person.currentPerson);
    }

    @Test
    public void createdProfileIsStoredUnderItsIdAndOpensTheMenu() throws Exception {
        // atRest leaves no profile stored, so the create button opens the profile form.
        atRest();
        click(R.id.create_acount_btn);
        Dialog form = dialog();
        ((EditText) form.findViewById(R.id.firstname)).setText("Jeanne");
        ((EditText) form.findViewById(R.id.name)).setText("Martin");
        ((Spinner) form.findViewById(R.id.spinner_day)).setSelection(2);
        ((Spinner) form.findViewById(R.id.spinner_month)).setSelection(5);
        ((Spinner) form.findViewById(R.id.spinner_year)).setSelection(1938 - 1910 + 1);
        ((RadioButton) form.findViewById(R.id.female)).setChecked(true);
        // Valid fields close the form and open the choice screen for the new profile.
        click(form.findViewById(R.id.button_confirm));

        assertFalse(form.isShowing());
        // The stored person is looked up by the id held in Person.currentPerson, proving it was
        // saved under that id.
        assertStarted(ChoiceActivity.class, nextStarted());
        // Sessions and statistics look the person up by the id the screen keeps.
        ExtractorEsouvenirs extractor = new ExtractorEsouvenirs(context);
        extractor.open();
        Person stored = extractor.getPersonById(Person.currentPerson.getId());
        extractor.close();
        assertNotNull(stored);
        assertEquals("Jeanne", stored.getFirstName());
        assertEquals("Martin", stored.getName());
        assertEquals(context.getString(R.string.sex_f), stored.getSex());
        Calendar birth = Calendar.getInstance();
        birth.setTime(stored.getBirthdate());
        // Spinner positions 2, 5 and 1938 - 1910 + 1 = 29 are expected to give day 2, May and year
        // 1938.
        assertEquals(1938, birth.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, birth.get(Calendar.MONTH));
        assertEquals(2, birth.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void connectProfileOpensTheMenuWithThatPerson() throws Exception {
        atRest();
        // With no profile stored, connecting shows a toast and opens the creation form instead,
        // recognised by its day spinner.
        click(R.id.connect_btn);
        assertEquals(context.getString(R.string.zero_profile), ShadowToast.getTextOfLatestToast());
        assertNotNull(dialog().findViewById(R.id.spinner_day));
        dialog().dismiss();

        ExtractorEsouvenirs extractor = new ExtractorEsouvenirs(context);
        extractor.open();
        for (String firstName : new String[]{"Jeanne", "Louis"}) {
            Person person = new Person(firstName, "Martin", null, Person.sexf);
            // getResidentNumber is read before each insert; the assertion at the end expects the
            // second profile to have got id 1.
            person.setId(extractor.getResidentNumber());
            extractor.insertPerson(person);
        }
        extractor.close();
        click(R.id.connect_btn);
        Dialog connection = dialog();
        ((Spinner) connection.findViewById(R.id.spinner)).setSelection(1);
        // Lets the spinner's selection callback run before the connect button reads it.
        ShadowLooper.idleMainLooper();
        click(connection.findViewById(R.id.button_profile_connection));

        assertFalse(connection.isShowing());
        assertStarted(ChoiceActivity.class, nextStarted());
        assertEquals("Louis", Person.currentPerson.getFirstName());
        assertEquals(1, Person.currentPerson.getId());
    }

    @Test
    public void informationDialogShowsTheDeviceAndTheAccount() throws Exception {
        // The account is stored before atRest so the start-up reads it along with the
        // subscription.
        String email = storeAccount();
        atRest();
        click(R.id.informations_btn);
        Dialog information = dialog();
        // The serial number shown must be the one the manager holds, which setUp wrote.
        assertTrue(text(information, R.id.textViewSerialNumber).contains(AppManager.getAppManager().getSerialNumber()));
        assertTrue(text(information, R.id.textViewEmail).contains(email));
        assertTrue(text(information, R.id.textViewAppVersion).contains("1.8"));
        click(information.findViewById(R.id.button_confirm));
        assertFalse(information.isShowing());
    }

    @Test
    public void updateDialogOpensTheUpdateScreens() throws Exception {
        atRest();
        // Each button in the update dialog closes it, so the dialog is reopened before every
        // click.
        click(R.id.updated_btn);
        click(dialog().findViewById(R.id.updateApp));
        assertStarted(UpdateAppActivity.class, nextStarted());

        click(R.id.updated_btn);
        click(dialog().findViewById(R.id.updateRes));
        Intent resources = nextStarted();
        assertStarted(SynchronizationActivity.class, resources);
        // Manual syncs from this dialog carry autoLaunch false, unlike the start-up's.
        assertFalse(resources.getBooleanExtra("autoLaunch", true));
        assertEquals("resources", resources.getStringExtra("type"));

        click(R.id.updated_btn);
        click(dialog().findViewById(R.id.syncroProfils));
        Intent data = nextStarted();
        assertStarted(SynchronizationActivity.class, data);
        assertFalse(data.getBooleanExtra("autoLaunch", true));
        assertEquals("data", data.getStringExtra("type"));

        click(R.id.updated_btn);
        click(dialog().findViewById(R.id.tuto_btn));
        assertStarted(TutoSynchroActivity.class, nextStarted());
    }

    /** The synchronizations need a network, a valid subscription and a mode other than visit. */
    @Test
    public void updateDialogRefusesSynchronizationsOfflineOrInVisitMode() throws Exception {
        atRest();
        click(R.id.updated_btn);
        Dialog update = dialog();
        // The mode is changed on the manager while the dialog is open, so the check runs at click
        // time.
        AppManager.getAppManager().setMode("visit");
        click(update.findViewById(R.id.updateRes));
        assertEquals(context.getString(R.string.no_synchro_in_visit_mode), ShadowToast.getTextOfLatestToast());

        AppManager.getAppManager().setMode("subscription");
        // A null active network is read as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(update.findViewById(R.id.syncroProfils));
        assertEquals(context.getString(R.string.pbconnection), ShadowToast.getTextOfLatestToast());
        // Refused syncs leave the dialog open and start nothing.
        assertTrue(update.isShowing());
        assertNull(nextStarted());
    }

    @Test
    public void tutorialShowsEachButtonInTurnAndBackStopsIt() throws Exception {
        atRest();
        View decor = welcome.getWindow().getDecorView();
        click(R.id.tuto_btn);
        // The showcase is laid out after a short delay, so the looper is advanced 50 ms before its
        // text is read.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals(context.getString(R.string.tutorial_create_account),
                ((TextView) decor.findViewById(R.id.showcase_content_text)).getText().toString());
        // Dismissing one step shows the next button's explanation.
        click(decor.findViewById(R.id.showcase_dismiss_button));
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals(context.getString(R.string.tutorial_connection),
                ((TextView) decor.findViewById(R.id.showcase_content_text)).getText().toString());

        // The first back press ends the tutorial and removes its views without closing the screen;
        // only the second finishes the activity.
        welcome.onBackPressed();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertNull(decor.findViewById(R.id.showcase_content_text));
        assertFalse(welcome.isFinishing());
        welcome.onBackPressed();
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void storagePermissionIsAskedBeforeTheResourceCheck() throws Exception {
        // Subscribed but without storage permission, so the start-up stops at the permission
        // dialog.
        subscribed("subscription", "HOME");
        start();
        assertTrue(welcome.requestPermissionDialog.isShowing());
        // Declining shows a toast and starts nothing, since resources cannot be checked.
        click(welcome.requestPermissionDialog.findViewById(R.id.button_decline));
        assertEquals(context.getString(R.string.results_file_no_rights), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // Resuming shows the dialog again, so the accept button can be clicked.
        controller.pause().resume();
        click(welcome.requestPermissionDialog.findViewById(R.id.button_accept));
        // Accepting asks the system for the permission with request code 200.
        assertEquals(200, shadowOf(welcome).getLastRequestedPermission().requestCode);
        // refused for good: the dialog now leads to the app's settings
        welcome.onRequestPermissionsResult(200, MainActivity.PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial delivered after the request turns the dialog into a pointer to the app
        // settings, whose accept button opens them.
        assertEquals(context.getString(R.string.dialog_request_permission_message_settings),
                text(welcome.requestPermissionDialog, R.id.dialog_text));
        click(welcome.requestPermissionDialog.findViewById(R.id.button_accept));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());

        // The grant is set in the shadow before the result is delivered, because the activity
        // rechecks the permission on resume.
        storageAllowed();
        welcome.onRequestPermissionsResult(200, MainActivity.PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        controller.pause().resume();
        // With storage allowed and no resources, resuming starts the automatic resource sync.
        assertResourcesSyncStarted();
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void profileFormNeedsNameFirstNameAndSex() throws Exception {
        atRest();
        click(R.id.create_acount_btn);
        Dialog form = dialog();
        View confirm = form.findViewById(R.id.button_confirm);
        ((EditText) form.findViewById(R.id.firstname)).setText("Jeanne");
        // Only a first name: the name check fails first.
        click(confirm);
        assertEquals(context.getString(R.string.wrong_name), ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.firstname)).setText(" ");
        ((EditText) form.findViewById(R.id.name)).setText("Martin");
        click(confirm);
        assertEquals(context.getString(R.string.wrong_firstname), ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.firstname)).setText("Jeanne");
        // Both names set but no sex chosen: the last check fails.
        click(confirm);
        assertEquals(context.getString(R.string.wrong_sex), ShadowToast.getTextOfLatestToast());

        // Invalid input keeps the form open, starts nothing and stores no person.
        assertTrue(form.isShowing());
        assertNull(nextStarted());
        ExtractorEsouvenirs extractor = new ExtractorEsouvenirs(context);
        extractor.open();
        assertEquals(0, extractor.getIds().length);
        extractor.close();
    }

    @Test
    public void homeAndVisitAccountsHoldThreeProfiles() throws Exception {
        atRest();
        ExtractorEsouvenirs extractor = new ExtractorEsouvenirs(context);
        extractor.open();
        // Three profiles, the limit these two account types are expected to hold.
        for (String firstName : new String[]{"Jeanne", "Louis", "Rose"}) {
            Person person = new Person(firstName, "Martin", null, Person.sexf);
            person.setId(extractor.getResidentNumber());
            extractor.insertPerson(person);
        }
        extractor.close();

        click(R.id.create_acount_btn);
        assertEquals(context.getString(R.string.max_profile_created), ShadowToast.getTextOfLatestToast());
        // At the limit no dialog is shown at all, only the toast.
        assertNull(ShadowDialog.getLatestDialog());

        // The type is changed in preferences and the mode on the manager, so both are read at
        // click time.
        sp.edit().putString("type", "EHPAD").commit();
        AppManager.getAppManager().setMode("visit");
        // Resetting toasts makes sure the next assertion sees a new toast and not the earlier one
        // with the same text.
        ShadowToast.reset();
        click(R.id.create_acount_btn);
        assertEquals(context.getString(R.string.max_profile_created), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // an institution has no limit
        AppManager.getAppManager().setMode("subscription");
        // Institution type with a subscription: the creation form opens despite three profiles.
        click(R.id.create_acount_btn);
        assertNotNull(dialog().findViewById(R.id.spinner_day));
    }

    @Test
    public void aDeviceWithOnlyRoSerialnoValidIsVerifiedUnderThatSerial() throws Exception {
        String serial = unique("R58M");
        // Overrides the system property read as the device serial number.
        ShadowSystemProperties.override("ro.serialno", serial);
        // With no stored serial number and the manager forgotten, the next manager takes its
        // serial number from the property.
        sp.edit().remove("serialNumber").commit();
        LocalServer.forget(AppManager.class, "appManager");
        // Created from this device, so the server knows that serial and verification succeeds.
        accountOnServer(unique("jules"), true);
        DeviceVerificationActivity device = firstStart();
        assertEquals(Activity.RESULT_OK, shadowOf(device).getResultCode());
        // The serial number verified is recorded as the generated one.
        assertEquals(serial, sp.getString("serialNumberGenerated", null));
    }

    /** The start-up steps the jobs above don't take. */
    @Test
    public void startUpFollowsTheStoredSubscriptionAndResources() throws Exception {
        // A device an account was created from is verified, and without subscription asked to subscribe.
        accountOnServer(unique("paul"), true);
        // The account was created from this device, so verification succeeds and a toast confirms
        // it.
        DeviceVerificationActivity device = firstStart();
        assertEquals(Activity.RESULT_OK, shadowOf(device).getResultCode());
        assertTrue(ShadowToast.showedToast(context.getString(R.string.identificationreussie)));
        assertEquals(sp.getString("serialNumber", null), sp.getString("serialNumberGenerated", null));
        // firstLaunch is written at verification; within 120,000 ms of now means it was set by
        // this run.
        long firstLaunch = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(sp.getString("firstLaunch", "")).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - firstLaunch) < 120_000);
        assertEquals(Constants.STEP_VERIFICATION_SUCCESS, MainActivity.currentStep);
        assertEquals("subscription", sp.getString("mode", null));
        assertEquals("HOME", sp.getString("type", null));
        assertTrue(text(shown("subscribe"), R.id.form_error_msg).contains(context.getString(R.string.subscription_price)));
        // Destroying the activity before the next start keeps each block's launch separate.
        controller.pause().stop().destroy();

        // A subscription past its end date counts as ended.
        subscribed("subscription", "HOME");
        // An end date in the past turns the stored state to KO, and the offer names that year.
        sp.edit().putString("endSubscription", "2020-01-31").commit();
        start();
        assertEquals("KO", sp.getString("subscriptionState", null));
        assertTrue(text(shown("subscribe"), R.id.form_error_msg).contains("2020"));
        controller.pause().stop().destroy();

        // An institution's ended subscription is reported, not sold.
        sp.edit().putString("type", "EHPAD").commit();
        start();
        assertStarted(InformationActivity.class, nextStarted());
        controller.pause().stop().destroy();

        // Resources of an older version are fetched again; current ones end the start-up.
        subscribed("subscription", "HOME");
        resourcesPresent();
        // A stored version older than the installed one is expected to trigger a resource sync.
        sp.edit().putString("current_version_name", "1.7").commit();
        start();
        assertResourcesSyncStarted();
        sp.edit().putString("current_version_name", versionName()).commit();
        // With the current version stored, resuming ends the start-up without starting anything.
        controller.pause().resume();
        assertEquals(Constants.STEP_ALL_DONE, MainActivity.currentStep);
        assertNull(nextStarted());
        controller.pause().stop().destroy();

        // A verified, subscribed device synchronizes its data first.
        sp.edit().remove("mode").commit();
        start();
        ShadowActivity.IntentForResult verification = shadowOf(welcome).getNextStartedActivityForResult();
        // The mode is set in preferences and on the live manager, so the resumed start-up sees a
        // subscribed device.
        sp.edit().putString("mode", "subscription").commit();
        AppManager.getAppManager().setMode("subscription");
        // A successful verification result, delivered as if the verification screen had returned
        // OK.
        shadowOf(welcome).receiveResult(verification.intent, Activity.RESULT_OK, new Intent());
        controller.pause().resume();
        // The data sync is started for a result, so it is read from the for-result queue.
        ShadowActivity.IntentForResult sync = shadowOf(welcome).getNextStartedActivityForResult();
        assertStarted(SynchronizationActivity.class, sync.intent);
        assertEquals("data", sync.intent.getStringExtra("type"));
        assertEquals(Constants.STEP_SYNCHRO, MainActivity.currentStep);
    }

    /** A screen set up to hide the keyboard on touch takes touches while no view has the focus. */
    @Test
    public void touchOutsideTheFieldsWithNothingFocused() throws Exception {
        atRest();
        View button = welcome.findViewById(R.id.connect_btn);
        // setupUI attaches its touch handling to every view under the root.
        welcome.setupUI(button.getRootView());
        assertNull(welcome.getCurrentFocus());
        // obtain takes down time, event time, action, x, y and meta state; the touch must be
        // handled with nothing focused.
        assertTrue(button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
    }
}
