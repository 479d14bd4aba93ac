/*
 * Checks that enabling the reminder and then stopping the activity schedules one wake-up alarm at
 * the given delay. The alarm must carry the title and message. Firing it must post a single
 * notification on the app channel, with the app icon, that opens MainActivity.
 */
package com.dorrelio.admanager;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.match3.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    @Test
    public void stoppingSchedulesTheReminderWhoseAlarmPostsTheNotification() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // 7200 seconds becomes a trigger 7,200,000 ms after the moment of scheduling.
        ProviderManager.getInstance().enableLocalNotification(activity, "Come back", "Lives are full", 7200);
        // The trigger time is computed from the clock during stop, so it is bounded by timestamps
        // taken just before and just after the stop.
        long before = Calendar.getInstance().getTimeInMillis();
        controller.pause().stop();
        long after = Calendar.getInstance().getTimeInMillis();

        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // RTC_WAKEUP uses wall-clock time and wakes the device when the reminder is due.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 7_200_000L && alarm.getTriggerAtMs() <= after + 7_200_000L);
        // The alarm's saved intent carries the title and message that the receiver later turns
        // into the notification.
        Intent saved = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("Come back", saved.getStringExtra("notif_title"));
        assertEquals("Lives are full", saved.getStringExtra("notif_message"));

        alarms.fireAlarm(alarm);
        // Idling runs the receiver work queued by the fired alarm before the posted notifications
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        // The notification must use the app channel, and that channel must have been created.
        assertEquals("com.dorrelio.match3.notif", notification.getChannelId());
        assertNotNull(notificationManager.getNotificationChannel("com.dorrelio.match3.notif"));
        assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Lives are full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The small icon is the application's own launcher icon.
        assertEquals(activity.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
