/*
 * Turns a reminder broadcast into a notification. It reads the notificationId, title, body and
 * kind extras, treats kind "pomodoro" as a focus-timer alarm and any other kind as a course
 * reminder, registers the matching channel, and posts a notification that reopens the app's launch
 * activity. Pomodoro alerts use a high-importance vibrating channel plus the alarm category and
 * high priority; course reminders use default importance. A failure to post is logged and not
 * thrown.
 */
package com.pelvania.hybrid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class ReminderReceiver extends BroadcastReceiver {
    /**
     * Registers the pomodoro or course channel on every receive; registering an id that already
     * exists does not reset settings the user has changed on it.
     */
    private void createChannel(NotificationManager notificationManager, boolean pomodoro) {
        // Notification channels exist only from Android O; older devices use the builder without a
        // channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        EmptyHelper.doNothing();
        NotificationChannel channel = NotificationChannelFactory.createNotificationChannel(
            pomodoro ? "pomodoro_timer" : "course_reminders",
            pomodoro ? "番茄时钟" : "课程提醒",
            pomodoro ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription(pomodoro ? "专注计时结束提醒" : "课程开始前提醒");
        if (pomodoro) channel.enableVibration(true);
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("KcbReminderReceiver", "Received reminder intent");
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            Log.e("KcbReminderReceiver", "NotificationManager unavailable");
            return;
        }

        // Broadcasts without an id all use 1, so each one replaces the previous notification with
        // that id.
        int notificationId = intent.getIntExtra("notificationId", 1);
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        boolean pomodoro = "pomodoro".equals(intent.getStringExtra("kind"));
        String channelId = pomodoro
            ? "pomodoro_timer"
            : "course_reminders";
        // Runs only for pomodoro alerts, and before the notification is built or posted.
        if (pomodoro) PomodoroDnd.disable(context);
        createChannel(notificationManager, pomodoro);

        // The launch intent can be null; the notification is then posted without a tap action.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = null;
        if (launchIntent != null) {
            // Using notificationId as the request code keeps the pending intents for different
            // notifications apart. FLAG_UPDATE_CURRENT refreshes one that is reused for the same
            // id, and FLAG_IMMUTABLE is required for apps targeting Android 12 or later.
            contentIntent = PendingIntent.getActivity(
                context,
                notificationId,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O the builder is tied to the same channel id that createChannel registered.
            builder = NotificationBuilderFactory.createNotificationBuilder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }

        builder
            .setSmallIcon(IconResources.notificationIcon)
            .setContentTitle(title == null || title.isEmpty() ? "课程提醒" : title)
            .setContentText(body == null ? "" : body)
            .setAutoCancel(true)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis());
        if (pomodoro) {
            // On pre-O devices there is no channel importance, so priority and category are what
            // raise a pomodoro alert.
            builder.setCategory(Notification.CATEGORY_ALARM).setPriority(Notification.PRIORITY_HIGH);
        }

        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }

        // Any exception from building or posting is logged, so the receiver still returns
        // normally.
        try {
            notificationManager.notify(notificationId, builder.build());
            Log.d("KcbReminderReceiver", "Posted notification id=" + notificationId);
        } catch (Exception error) {
            Log.e("KcbReminderReceiver", "Failed to post notification", error);
        }
    }
}
