/*
 * A Robolectric test of the country screen. Launched with autoLaunch, it stays open. Clicking the
 * view tagged "fr" opens a confirm dialog naming the choice. Pressing yes stores "fr" as
 * lang_alter in the default preferences and in AppManager, then starts the next screen with
 * autoLaunch and finishes. A second launch with the language already stored moves on at once.
 */
package com.teltano.stimart.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

@RunWith(RobolectricTestRunner.class)
public class ChooseCountryActivityTest {

    /**
     * Compared by class name as text, so the test does not need that class.
     */
    private static final String NEXT = "com.teltano.esouvenirs.activities.WelcomeActivity";

    @Test
    public void confirmedCountryIsStoredAndTheAppGoesOn() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // AppManager is set up with the application context before the screen is built.
        AppManager.getAppManager(context);

        ChooseCountryActivity activity = Robolectric.buildActivity(ChooseCountryActivity.class,
                new Intent(context, ChooseCountryActivity.class).putExtra("autoLaunch", true)).setup().get();
        assertFalse(activity.isFinishing());
        // The language buttons are found by their tag, not by id.
        activity.findViewById(android.R.id.content).findViewWithTag("fr").performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Vous avez choisi : Français (France)",
                ((TextView) confirm.findViewById(R.id.title_dialog_confirm_lang)).getText().toString());
        confirm.findViewById(R.id.yesButton).performClick();

        assertEquals("fr", sp.getString("lang_alter", null));
        assertEquals("fr", AppManager.getAppManager().getLangAlter());
        // The next screen is the class the manifest names.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NEXT, next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("autoLaunch", false));
        assertTrue(activity.isFinishing());

        // Language stored: the screen goes straight on.
        ChooseCountryActivity again = Robolectric.buildActivity(ChooseCountryActivity.class,
                new Intent(context, ChooseCountryActivity.class)).setup().get();
        // This launch has no autoLaunch extra; it finishes only because lang_alter was stored
        // above.
        assertTrue(again.isFinishing());
        assertEquals(NEXT, shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
