package com.brimevel.platform.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brimevel.account.Account;
import com.brimevel.platform.AppManager;
import com.brimevel.platform.CheckOrSetDeviceInterface;
import com.brimevel.platform.ConsumeCodeInterface;
import com.brimevel.platform.SignUpOrConnectInterface;
import com.teltano.esouvenirs.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountServerTest {

    private SharedPreferences sp;
    private final Requester requester = new Requester();

    /** Records what the tasks report, as the account dialogs would show it. */
    static class Requester implements SignUpOrConnectInterface, ConsumeCodeInterface, CheckOrSetDeviceInterface {
        int error;
        JSONObject created, loggedIn, deviceKnown, deviceUnknown;

        public void onError(int code) { error = code; }
        public void onCreateAccountSuccess(int status, JSONObject message) { created = message; }
        public void onLoginSuccess(JSONObject message) { loggedIn = message; }
        public void onDeviceVerificationSuccess(JSONObject res, boolean show) { deviceKnown = res; }
        public void onDeviceVerificationFailure(JSONObject res) { deviceUnknown = res; }
        public void onDeviceVerificationWarning(JSONObject res) { }
        public void onFailure(JSONObject res, int errorCode) { error = errorCode; }
        public void doConnect(int userWhat) { }
        public void doSignUp(int typeOfAccount) { }
        public void doSelectTypeForConnect() { }
        public void doVisit() { }
        public void doSelectTypeForSignUp(boolean afterSuccess) { }
        public void createAccount(Account account) { }
        public void logIn(String login, String password) { }
        public void attachToInstitution(String login, String password, String codeLogin, String codeValue) { }
        public void onAttachInstitutionSuccess(int status, JSONObject message) { }
        public void onReturn() { }
        public void consumeCode(String code, String secondValue) { }
        public void onConsumeCodeSuccess(JSONObject message) { }
        public void retrieveCode(String lastName, String firstName) { }
        public void doRetrieveCode() { }
        public void showConsumeCodeFragment() { }
    }

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        Context context = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        AppManager.getAppManager(context).setSerialNumber("test-" + System.nanoTime());
    }

    private Account newAccount(String email) {
        return new Account(email, email.substring(0, email.indexOf('@')), "secret+word", null, true, false, false);
    }

    @Test
    public void deviceIsUnknownUntilAnAccountIsCreatedFromIt() throws Exception {
        LocalServer.finish(new CheckOrSetDeviceTask(requester, ConnectionConstants.urlCheckAndSetDevice(sp)).execute());
        assertNotNull(requester.deviceUnknown);
        assertNull(requester.deviceKnown);

        LocalServer.finish(new CreateAccountTask(requester, newAccount("device" + System.nanoTime() + "@example.org"), sp).execute());
        LocalServer.finish(new CheckOrSetDeviceTask(requester, ConnectionConstants.urlCheckAndSetDevice(sp)).execute());
        assertNotNull(requester.deviceKnown);
        ConnectionConstants.setSubscriptionDates(requester.deviceKnown, sp);
        assertEquals("KO", sp.getString("subscriptionState", null));
        assertEquals("HOME", sp.getString("type", null));
        assertFalse(AppManager.getAppManager().isSubscriptionValid());
    }

    @Test
    public void createdAccountLogsInAndErrorsComeAsCodes() throws Exception {
        String email = "user" + System.nanoTime() + "@example.org";
        LocalServer.finish(new CreateAccountTask(requester, newAccount(email), sp).execute());
        assertNotNull(requester.created);
        assertEquals(email, Account.getEmailFromSP(sp));

        LocalServer.finish(new CreateAccountTask(requester, newAccount(email), sp).execute());
        assertEquals(11, requester.error);

        LocalServer.finish(new LogInTask(requester, email, "wrong").execute());
        assertEquals(22, requester.error);
        LocalServer.finish(new LogInTask(requester, "nobody" + System.nanoTime(), "secret+word").execute());
        assertEquals(21, requester.error);

        sp.edit().remove("account").commit();
        LocalServer.finish(new LogInTask(requester, email, "secret+word").execute());
        assertNotNull(requester.loggedIn);
        ConnectionConstants.setSubscriptionDates(requester.loggedIn, sp);
        assertEquals(email, Account.getEmailFromSP(sp));
    }

    @Test
    public void subscriptionCodeIsRefused() throws Exception {
        LocalServer.finish(new ConsumeCodeTask(requester, "ABCD-1234", 1).execute());
        assertEquals(13, requester.error);
    }

    @Test
    public void subscriptionDatesAreStoredWhereAppManagerReadsThem() throws Exception {
        JSONObject reply = new JSONObject().put("subscriptionState", "OK").put("beginSubscription", "2026-01-01")
                .put("endSubscription", "2027-01-01").put("mode", "subscription").put("type", "HOME")
                .put("institution", "");
        ConnectionConstants.setSubscriptionDates(reply, sp);
        AppManager appManager = AppManager.getAppManager();
        assertEquals(true, appManager.isSubscriptionValid());
        assertEquals("subscription", appManager.getMode());
        assertEquals(true, appManager.isHome(sp));
        assertEquals("2027-01-01", sp.getString("endSubscription", null));
        assertNull(sp.getString("institution", null));
    }
}
