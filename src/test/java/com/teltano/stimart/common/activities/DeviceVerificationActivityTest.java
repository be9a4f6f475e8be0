package com.teltano.stimart.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.brimevel.platform.AppManager;
import com.teltano.esouvenirs.LocalServer;
import com.teltano.stimart.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The device check's error path. Its two answers, known and unknown device, are taken by
 * WelcomeActivityTest through the welcome screen that starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceVerificationActivityTest {

    @After
    public void tearDown() {
        // Points the client back at the default port, so later tests reach the server again.
        LocalServer.pointAt(LocalServer.PORT);
    }

    @Test
    public void serverDownLeavesTheScreenOpenForAnotherTry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppManager.getAppManager(context);
        // The test expects the request to fail on port 9.
        LocalServer.pointAt(9);
        DeviceVerificationActivity activity = Robolectric.buildActivity(DeviceVerificationActivity.class,
                new Intent(context, DeviceVerificationActivity.class)).setup().get();
        Button identify = ShadowDialog.getLatestDialog().findViewById(R.id.identifier);
        identify.performClick();
        // The button stays off while the request runs; the failure turns it back on.
        assertFalse(identify.isEnabled());
        // Waits until the failure re-enables the button, then checks what it left behind.
        LocalServer.waitFor(identify::isEnabled);

        assertFalse(activity.isFinishing());
        assertEquals(context.getString(R.string.error_server_down), ShadowToast.getTextOfLatestToast());
    }
}
