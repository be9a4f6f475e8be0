/*
 * Lets the user turn a daily reminder on or off and pick its time. The values are stored as
 * notification_isActivated, notification_hour and notification_minute in the default shared
 * preferences. Saving writes all three, cancels any pending alarm and schedules a new one, while
 * the exit button leaves everything unchanged. stopAlert and startAlert are static and take any
 * Context. They build matching PendingIntents for NotificationBroadcastReceiver, so the cancel in
 * one removes the alarm set by the other.
 */
package com.teltano.stimart.common.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TimePicker;

import com.teltano.stimart.R;
import com.teltano.stimart.utils.NotificationBroadcastReceiver;

import java.util.Calendar;

public class SettingsActivity extends Activity {



    private static final String TAG = "SettingsActivity";
    private Switch notifSwitch;
    private TimePicker timePicker;
    private SharedPreferences preferences;
    private Context context = this;
    private static final int intervalNotification = 24 * 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_settings_layout);
        // The landscape lock is requested only below Android O (API 26).
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults when nothing has been saved yet: 10:00 with the reminder off.
        int notifHour = preferences.getInt("notification_hour", 10);
        int notifMin = preferences.getInt("notification_minute", 0);
        notifSwitch = findViewById(R.id.settings_notif_switch);
        notifSwitch.setChecked(preferences.getBoolean("notification_isActivated", false));
        timePicker = findViewById(R.id.settings_notif_hour);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(notifHour);
        timePicker.setCurrentMinute(notifMin);

        Button buttonExit = findViewById(R.id.settings_validation_button_exit);
        buttonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        });

        Button buttonSave = findViewById(R.id.settings_validation_button_save);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes each value synchronously, so startAlert below reads the new values
                // from the same preferences.
                preferences.edit().putInt("notification_hour", timePicker.getCurrentHour()).commit();
                preferences.edit().putInt("notification_minute", timePicker.getCurrentMinute()).commit();
                preferences.edit().putBoolean("notification_isActivated", notifSwitch.isChecked()).commit();
                // Cancelling first means a changed time or a switched-off reminder leaves no old
                // alarm behind.
                SettingsActivity.stopAlert(context);
                SettingsActivity.startAlert(context);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        });

    }

    public static void stopAlert(Context contextParam) {
        Intent intent = new Intent(contextParam, NotificationBroadcastReceiver.class);
        // Request code 0 and an intent for the same receiver match the PendingIntent made in
        // startAlert, which is what lets cancel find the alarm. The Context used does not take
        // part in that match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(contextParam, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) contextParam.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public static void startAlert(Context contextParam) {
        // set the alarm here
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contextParam);
        boolean notif = prefs.getBoolean("notification_isActivated", false);
        Log.e(TAG, "notif = " + notif);
        if (notif) {
            Intent intent = new Intent(contextParam, NotificationBroadcastReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(contextParam.getApplicationContext(), 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) contextParam.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Only the hour and minute are set, so seconds and milliseconds keep the current
            // time's values. Example: a saved 08:15 at 14:00 gives 08:15 today, which has passed,
            // so the next step moves it to 08:15 tomorrow.
            calendar.set(Calendar.HOUR_OF_DAY, prefs.getInt("notification_hour", 10));
            calendar.set(Calendar.MINUTE, prefs.getInt("notification_minute", 30));
            // A time already past today first rings tomorrow, not right away.
            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            // Repeats once a day. RTC does not wake the device.
            alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        } else {
            // With the reminder off, any alarm still set is cancelled.
            stopAlert(contextParam);
        }
    }


}
