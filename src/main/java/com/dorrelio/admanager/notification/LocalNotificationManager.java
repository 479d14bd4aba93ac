/*
 * Shows a reminder notification a set number of seconds after the app's activity stops, and
 * withdraws it when the activity starts again. enableLocalNotification only stores the title,
 * message and delay; onActivityStop uses them to set an AlarmManager alarm that broadcasts to
 * LocalNotificationReceiver with those values as extras. onActivityStart and
 * disableLocalNotification cancel that alarm. On Android O and later, onActivityCreate creates a
 * high-importance channel once, with the id package name + ".notif", which is the id the receiver
 * posts on.
 */
package com.dorrelio.admanager.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import java.util.Calendar;

public class LocalNotificationManager extends Worker
{
    private static final String TAG = "LocalNotificationManager";
    private static LocalNotificationManager m_singleton;

    public static LocalNotificationManager getInstance()
    {
        if (m_singleton == null)
        {
            m_singleton = new LocalNotificationManager();
        }

        return m_singleton;
    }

    @Override
    public void onActivityCreate(Activity activity)
    {
        // The flag makes channel creation happen once per manager instance, even though the
        // callback runs for every activity creation.
        if (!m_initialized)
        {
            m_initialized = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                try
                {
                    String packageName = activity.getApplicationContext().getPackageName();
                    NotificationChannel notifChannel = new NotificationChannel(packageName + ".notif", "Notification", NotificationManager.IMPORTANCE_HIGH);
                    notifChannel.setShowBadge(true);
                    notifChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notifChannel.enableLights(true);
                    notifChannel.enableVibration(true);
                    NotificationManager notifManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (notifManager != null)
                    {
                        notifManager.createNotificationChannel(notifChannel);
                    }
                }
                catch (Throwable e)
                {
                    Log.e(TAG, "error in onActivityCreate: " + e.toString(), e);
                }
            }

        }
    }

    @Override
    public void onActivityStart(Activity activity)
    {
        if (m_localNotificationEnabled)
        {
            // Removes the alarm set by the previous stop, so a return before the delay ends shows
            // nothing.
            cancelLocalNotification(activity);
        }
    }

    @Override
    public void onActivityStop(Activity activity)
    {
        if (m_localNotificationEnabled)
        {
            // The stored delay is in seconds and userData is always 0 from this path.
            scheduleLocalNotification(activity, m_localNotificationTitle, m_localNotificationMessage, m_localNotificationDelay, 0);
        }
    }

    /**
     * Nothing is scheduled here; the values take effect at the next onActivityStop.
     */
    public void enableLocalNotification(Activity activity, String title, String message, int delay)
    {
        m_localNotificationEnabled = true;
        m_localNotificationTitle = title;
        m_localNotificationMessage = message;
        m_localNotificationDelay = delay;
    }

    public void disableLocalNotification(Activity activity)
    {
        // The cancel runs only while enabled; the settings are cleared either way.
        if (m_localNotificationEnabled)
        {
            cancelLocalNotification(activity);
        }

        m_localNotificationEnabled = false;
        m_localNotificationTitle = null;
        m_localNotificationMessage = null;
        m_localNotificationDelay = 0;
    }


    //
    // private
    //
    private void scheduleLocalNotification(Activity activity, String title, String message, int deltaSeconds, int userData)
    {
        try
        {
            AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            PackageManager pm = activity.getPackageManager();
            pm.getPackageInfo(activity.getPackageName(), 0);
            int iconId = 0;

            try
            {
                iconId = activity.getApplicationInfo().icon;
            }
            catch (Exception e)
            {
            }

            int localNotifIconId = 0;

            try
            {
                // check for mipmap/local_notif_icon.png, mipmap-hdpi/local_notif_icon.png, etc
                localNotifIconId = activity.getResources().getIdentifier("local_notif_icon", "mipmap", activity.getPackageName());
            }
            catch (Exception e)
            {
            }

            // getIdentifier returns 0 when the mipmap resource does not exist, so the app icon is
            // used for the small icon then.
            int imageId = localNotifIconId != 0 ? localNotifIconId : iconId;

            // The delay is added to the current wall-clock time; for example 3600 sets the alarm
            // one hour from now.
            calendar.add(Calendar.SECOND, deltaSeconds);

            Intent myIntent = new Intent(activity, LocalNotificationReceiver.class);
            myIntent.putExtra("notif_title", title);
            myIntent.putExtra("notif_message", message);
            myIntent.putExtra("notif_package", activity.getApplicationContext().getPackageName());
            myIntent.putExtra("notif_activity", activity.getComponentName().getClassName());
            // The large icon always uses the app icon, while the small icon may use the dedicated
            // notification icon.
            myIntent.putExtra("notif_iconresource", iconId);
            myIntent.putExtra("notif_small_iconresource", imageId);
            myIntent.putExtra("notif_userdata", userData);

            // Request code 0 and a fixed component mean there is only ever one such alarm;
            // FLAG_CANCEL_CURRENT replaces any existing PendingIntent so the new extras are used.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            alarmManager.cancel(pendingIntent);
            // RTC_WAKEUP fires at the wall-clock time and wakes the device if it is asleep.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "error in scheduleLocalNotification: " + e.toString(), e);
        }
    }

    private void cancelLocalNotification(Activity activity)
    {
        try
        {
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
            Intent intent = new Intent(activity, LocalNotificationReceiver.class);
            // PendingIntent matching ignores extras, so this bare intent with the same component
            // and request code 0 matches the scheduled alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            alarmManager.cancel(pendingIntent);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "error in cancelLocalNotifications: " + e.toString(), e);
        }
    }


    //
    // members
    //
    private boolean m_initialized;
    /**
     * Set by enableLocalNotification and cleared by disableLocalNotification; the stop and start
     * callbacks act only while it is true.
     */
    private boolean m_localNotificationEnabled;
    private String m_localNotificationTitle;
    private String m_localNotificationMessage;
    private int m_localNotificationDelay;
}
