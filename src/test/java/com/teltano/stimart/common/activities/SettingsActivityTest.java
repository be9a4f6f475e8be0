/*
 * A Robolectric test of the reminder setting. save drives the settings screen: it sets the switch
 * and the time picker, presses save and expects the screen to finish. Turning it on schedules one
 * repeating daily alarm at the chosen time, and firing that alarm posts a notification with the
 * app name and the reminder text. Turning it off removes the alarm, and a late delivery of the old
 * alarm posts nothing.
 */
package com.teltano.stimart.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TimePicker;

import com.teltano.stimart.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens the settings screen, sets the switch and the time, saves. */
    private void save(boolean on, int hour, int minute) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(context, SettingsActivity.class)).setup().get();
        ((Switch) activity.findViewById(R.id.settings_notif_switch)).setChecked(on);
        TimePicker picker = activity.findViewById(R.id.settings_notif_hour);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        activity.findViewById(R.id.settings_validation_button_save).performClick();
        // Lets the save click's posted work run before finishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedReminderIsScheduledDailyAndPostsItsNotification() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);

        save(true, 9, 15);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // A repeat interval of one day makes the reminder daily.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        // The trigger time is read back in local time: 9 and 15 give 09:15 on the device clock.
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, at.get(Calendar.MINUTE));

        // Fires the alarm's intent; idling the looper lets the receiver post its notification.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(context.getString(R.string.reminder_text), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(context.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Switched off: the alarm is removed, and a broadcast still on its way posts nothing.
        manager.cancelAll();
        save(false, 9, 15);
        assertEquals(0, alarms.getScheduledAlarms().size());
        // The intent of the removed alarm is sent by hand, as a broadcast already on its way would
        // be. The empty count shows the receiver looks at the saved switch.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications.size());
    }
}
