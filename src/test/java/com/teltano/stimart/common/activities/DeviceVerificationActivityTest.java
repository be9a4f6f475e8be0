package com.teltano.stimart.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.brimevel.account.Account;
import com.brimevel.platform.AppManager;
import com.brimevel.platform.SignUpOrConnectInterface;
import com.brimevel.platform.server.ConnectionConstants;
import com.brimevel.platform.server.CreateAccountTask;
import com.teltano.esouvenirs.LocalServer;
import com.teltano.stimart.R;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceVerificationActivityTest {

    private Context context;
    private SharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        context = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        AppManager appManager = AppManager.getAppManager(context);
        appManager.setSerialNumberGenerated(null);
        appManager.setSerialNumber("verif-" + System.nanoTime());
    }

    @After
    public void tearDown() {
        // AppManager lives for the whole run: the serial a verification stored must not leak into other tests.
        AppManager.getAppManager().setSerialNumberGenerated(null);
    }

    /** Starts the screen as WelcomeActivity does, taps "identify" and waits until the reply is handled. */
    private DeviceVerificationActivity identify() throws Exception {
        DeviceVerificationActivity activity = Robolectric.buildActivity(DeviceVerificationActivity.class,
                new Intent(context, DeviceVerificationActivity.class)).setup().get();
        Button identify = ShadowDialog.getLatestDialog().findViewById(R.id.identifier);
        identify.performClick();
        // The button stays off while the request runs; a failure turns it back on.
        for (int i = 0; i < 200 && !activity.isFinishing() && !identify.isEnabled(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        return activity;
    }

    @Test
    public void unknownDeviceEndsInResultKo() throws Exception {
        DeviceVerificationActivity activity = identify();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.RESULT_KO, shadowOf(activity).getResultCode());
        assertEquals("KO", sp.getString("subscriptionState", null));
        assertFalse(sp.contains("serialNumberGenerated"));
    }

    @Test
    public void deviceOfAnAccountEndsInResultOkWithSerialAndDatesStored() throws Exception {
        String email = "verif" + System.nanoTime() + "@example.org";
        SignUpOrConnectInterface requester = (SignUpOrConnectInterface) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{SignUpOrConnectInterface.class}, (p, m, a) -> null);
        LocalServer.finish(new CreateAccountTask(requester,
                new Account(email, email.substring(0, email.indexOf('@')), "secret+word", null, true, false, false), sp).execute());
        String serial = AppManager.getAppManager().getSerialNumber();

        DeviceVerificationActivity activity = identify();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(serial, sp.getString("serialNumberGenerated", null));
        assertEquals(serial, AppManager.getAppManager().getSerialNumber());
        assertEquals("subscription", sp.getString("mode", null));
        assertEquals("HOME", sp.getString("type", null));
        assertEquals("KO", sp.getString("subscriptionState", null));
        long firstLaunch = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(sp.getString("firstLaunch", "")).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - firstLaunch) < 120_000);
        assertEquals(context.getString(R.string.identificationreussie), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverDownLeavesTheScreenOpenForAnotherTry() throws Exception {
        String[] urls = {ConnectionConstants.BASE_URL, ConnectionConstants.BASE_URL_SECOND, ConnectionConstants.BASE_URL_POST};
        ConnectionConstants.setBaseUrl("http://localhost:9/app?newPilotSession=true", urls[1], urls[2], "", "");
        try {
            DeviceVerificationActivity activity = identify();
            assertFalse(activity.isFinishing());
            assertEquals(context.getString(R.string.error_server_down), ShadowToast.getTextOfLatestToast());
            assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.identifier).isEnabled());
        } finally {
            ConnectionConstants.setBaseUrl(urls[0], urls[1], urls[2], "", "");
        }
    }
}
