package com.brimevel.platform.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brimevel.platform.AppManager;
import com.teltano.esouvenirs.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The subscription block of the server's replies, as every account task hands it on. The server
 * never grants a subscription, so the valid branch is only reached here.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServerTest {

    /**
     * The singleton survives between test classes; dropping it keeps the subscription granted here
     * from leaking into later tests.
     */
    @After
    public void tearDown() throws Exception {
        // AppManager lives for the whole run: no later test may start out subscribed.
        LocalServer.forget(AppManager.class, "appManager");
    }

    @Test
    public void subscriptionDatesAreStoredWhereAppManagerReadsThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Dropped before it is made, so the instance reads the preferences this test writes.
        LocalServer.forget(AppManager.class, "appManager");
        AppManager appManager = AppManager.getAppManager(context);
        // The keys match the subscription block of the server's replies.
        JSONObject reply = new JSONObject().put("subscriptionState", "OK").put("beginSubscription", "2026-01-01")
                .put("endSubscription", "2027-01-01").put("mode", "subscription").put("type", "HOME")
                .put("institution", "");
        // This writes into the default preferences, the same ones AppManager reads, which is what
        // the assertions below check.
        ConnectionConstants.setSubscriptionDates(reply, sp);
        assertEquals(true, appManager.isSubscriptionValid());
        assertEquals("subscription", appManager.getMode());
        assertEquals(true, appManager.isHome(sp));
        assertEquals("2027-01-01", sp.getString("endSubscription", null));
        // An empty institution is not stored as an empty string; the key stays absent.
        assertNull(sp.getString("institution", null));
    }
}
