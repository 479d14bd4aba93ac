/*
 * Handles the alarm broadcast by posting a notification built from the intent's extras. Tapping it
 * opens the stored activity with the userdata value and a notif_is_notification flag of 1. Every
 * post uses id 0, so a new notification replaces the previous one.
 */
package com.dorrelio.admanager.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dorrelio.admanager.utils.Log;

public class LocalNotificationReceiver extends BroadcastReceiver
{
    private static final String TAG = "LocalNotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Read before the try because it is used for both the content text and the expanded
        // big-text style.
        final String message = intent.getStringExtra("notif_message");

        try
        {
            // Defaults to 0 when the extra is absent, matching the value the manager always sends.
            int userData = intent.getIntExtra("notif_userdata", 0);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent();

            String packageName = intent.getStringExtra("notif_package");
            String activityName = intent.getStringExtra("notif_activity");

            // The stored name is the full class name; a local class name is made full: "MainActivity"
            // becomes package + ".MainActivity", and ".ui.Main" gets the package prepended.
            if (!activityName.contains("."))
            {
                activityName = packageName + "." + activityName;
            }
            else if (activityName.startsWith("."))
            {
                activityName = packageName + activityName;
            }

            Log.d(TAG, "received local notification");

            // The package and full class name are used to build an explicit intent for the
            // activity.
            notificationIntent.setClassName(packageName, activityName);
            notificationIntent.putExtra("notif_userdata", userData);
            notificationIntent.putExtra("notif_is_notification", 1);

            int requestCode = 0;
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request
            // code 0, so the latest userdata is delivered.
            PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(false)
                    .setContentTitle(intent.getStringExtra("notif_title"))
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setSmallIcon(intent.getIntExtra("notif_small_iconresource", 0))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), intent.getIntExtra("notif_iconresource", 0)))
                    .setTicker(intent.getStringExtra("notif_title"))
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true);

            // Priority is used before Android O; from O the channel's high importance applies
            // instead.
            builder.setPriority(Notification.PRIORITY_HIGH);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                builder.setCategory(Notification.CATEGORY_EVENT);
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Must equal the channel id created by LocalNotificationManager, or the
                // notification would be posted to a channel that does not exist.
                builder.setChannelId(packageName + ".notif");
            }

            @SuppressWarnings("deprecation")
            Notification notification = builder.build();

            // The fixed id 0 replaces any earlier notification from this receiver.
            notificationManager.notify(0, notification);
        }
        catch (Exception e)
        {
            Log.e(TAG, "exception receiving notification: " + e.toString(), e);
        }
        catch (Error e2)
        {
            // Errors are caught separately so that failures such as decoding the large-icon bitmap
            // are logged and do not crash the receiver.
            Log.e(TAG, "error receiving notification: " + e2.toString(), e2);
        }
    }
}
