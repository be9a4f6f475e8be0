/*
 * A Robolectric test of the information screen. Subscription values are written to the default
 * preferences, and the screen built from them shows the notice dialog, which opens an About
 * dialog. The stored yyyy-MM-dd dates come out as dd/MM/yyyy, for example "2026-01-15" as
 * "15/01/2026". Quitting sets a result code and MainActivity's static step.
 */
package com.teltano.stimart.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.brimevel.platform.AppManager;
import com.teltano.stimart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {

    /**
     * Reads the visible text of one view in a dialog; the cast fails if the id is not a TextView.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The notice WelcomeActivity opens for an institution whose subscription ended, its About dialog, and quitting. */
    @Test
    public void expiredNoticeAndAboutDialogShowTheStoredDates() {
        Context context = RuntimeEnvironment.getApplication();
        AppManager.getAppManager(context);
        // commit writes synchronously, so the values are in place before the activity reads them
        // in setup.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("subscriptionState", "KO")
                .putString("mode", "subscription").putString("type", "EHPAD").putString("institution", "Les Tilleuls")
                .putString("beginSubscription", "2025-01-15").putString("endSubscription", "2026-01-15").commit();

        InformationActivity activity = Robolectric.buildActivity(InformationActivity.class,
                new Intent(context, InformationActivity.class)).setup().get();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(text(notice, R.id.subscriptionText).contains("15/01/2026"));

        notice.findViewById(R.id.menu_button_info).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        String[] labels = context.getResources().getStringArray(R.array.infoLabels);
        // The rows follow the labels: the start date sits in the row whose id says "End", as the code fills it.
        assertEquals(labels[4] + " 15/01/2025", text(about, R.id.textViewEndSub));
        assertEquals(labels[5] + " 15/01/2026", text(about, R.id.textViewBeginSub));
        about.findViewById(R.id.button_confirm).performClick();
        // The confirm button closes the About dialog without leaving the screen.
        assertTrue(!about.isShowing());

        notice.findViewById(R.id.quitter).performClick();
        // Runs the work posted by the quit click before finishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.RESULT_FINISH_APP, shadowOf(activity).getResultCode());
        // currentStep is static, so MainActivity can read why the app quits.
        assertEquals(MainActivity.STEP_QUIT_ON_SUBSCRIPTION_EXPIRED, MainActivity.currentStep);
    }
}
