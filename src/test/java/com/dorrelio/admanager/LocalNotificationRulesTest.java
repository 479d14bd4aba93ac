/*
 * Checks the rules around the comeback reminder. Restarting the activity cancels a pending alarm,
 * stopping it again schedules one, and disabling the reminder cancels it and keeps later stops
 * from scheduling. The receiver posts nothing when the alarm intent lacks the activity extra. A
 * notification must open the activity that scheduled it even when that activity sits in a
 * subpackage.
 */
package com.dorrelio.admanager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorrelio.admanager.notification.LocalNotificationManager;
import com.dorrelio.admanager.notification.LocalNotificationReceiver;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.match3.MainActivity;
import com.dorrelio.match3.ui.SubpackageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationRulesTest {
    @Test
    public void restartCancelsDisableStopsAndAnIntentWithoutActivityPostsNothing() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

        // The delay is in seconds; LocalNotificationTest shows 7200 turning into 7,200,000 ms.
        ProviderManager.getInstance().enableLocalNotification(activity, "Come back", "Lives are full", 60);
        controller.pause().stop();
        // The alarm's intent is saved now so it can be replayed after the alarms have been
        // cancelled.
        Intent saved = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        // Coming back to the foreground must cancel the pending reminder.
        controller.restart();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        controller.stop();
        // A second stop schedules exactly one alarm, not one per stop.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ProviderManager.getInstance().disableLocalNotification(activity);
        // Disabling cancels the pending alarm immediately, and the next restart and stop must not
        // schedule one either.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        controller.restart();
        controller.stop();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Without the notif_activity extra the receiver has no activity to open, and it must post
        // no notification.
        saved.removeExtra("notif_activity");
        new LocalNotificationReceiver().onReceive(activity, saved);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void theNotificationOpensTheActivityOfASubpackage() {
        // SubpackageActivity lives in com.dorrelio.match3.ui rather than the app's root package.
        // The manager is called directly, and onActivityStop stands in for the lifecycle stop.
        Activity activity = Robolectric.buildActivity(SubpackageActivity.class).setup().get();
        LocalNotificationManager.getInstance().enableLocalNotification(activity, "Come back", "Lives are full", 60);
        LocalNotificationManager.getInstance().onActivityStop(activity);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling runs the receiver work queued by the fired alarm before notifications are read.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The content intent must target the subpackage activity itself.
        assertEquals(SubpackageActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
