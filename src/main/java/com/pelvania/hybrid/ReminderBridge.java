/*
 * Exposes reminder scheduling and cancelling to JavaScript: each public method parses string
 * arguments, then sets or cancels an exact wake-up alarm whose broadcast targets ReminderReceiver,
 * returning a short status string instead of throwing. The four schedule variants differ only in
 * the kind extra, course or pomodoro, and in whether missing permissions trigger a prompt.
 * Permission prompts and settings screens are posted to the UI thread of the held activity.
 */
package com.pelvania.hybrid;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * JavaScript bridge for local course and pomodoro reminders.
 */
public class ReminderBridge {
    private final Activity activity;

    public ReminderBridge(Activity activity) {
        this.activity = activity;
    }

    /**
     * Status results in order of checking: invalid, past, permission_required, unavailable,
     * exact_alarm_required, scheduled, or error for any exception while building or setting the
     * alarm.
     */
    private String scheduleReminder(String idStr, String title, String body, String triggerStr, String kind, boolean promptForPermission) {
        int id;
        long triggerAtMs;
        // A null or non-numeric id or trigger throws NumberFormatException and yields invalid.
        try {
            id = Integer.parseInt(idStr);
            triggerAtMs = Long.parseLong(triggerStr);
        } catch (Exception e) {
            return "invalid";
        }
        // The trigger must be more than one second ahead: with now at 10,000 ms, 11,000 is past
        // and 11,001 proceeds.
        if (triggerAtMs <= System.currentTimeMillis() + 1000) {
            return "past";
        }
        if (!hasNotificationPermission()) {
            if (promptForPermission) {
                requestNotificationPermissionOnUiThread();
            }
            return "permission_required";
        }

        try {
            Intent intent = new Intent(activity, ReminderReceiver.class);
            intent.putExtra("notificationId", id);
            intent.putExtra("title", title);
            intent.putExtra("body", body);
            intent.putExtra("kind", kind);

            // The reminder id doubles as the request code, so each id maps to one pending
            // broadcast; scheduling the same id again updates its extras and replaces its alarm.
            PendingIntent pi = PendingIntent.getBroadcast(activity, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            if (am == null) {
                return "unavailable";
            }
            // From API 31 exact alarms need user consent; without it no alarm is set and, when
            // prompting, the settings screen opens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                Log.d("KcbReminderBridge", "Exact alarm permission required");
                if (promptForPermission) {
                    openExactAlarmSettingsOnUiThread();
                }
                return "exact_alarm_required";
            }
            // Wall-clock time that wakes the device and may fire while it is idle.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi);
            Log.d("KcbReminderBridge", "Scheduled reminder id=" + id + " triggerAtMs=" + triggerAtMs);
            return "scheduled";
        } catch (Exception e) {
            Log.e("KcbReminderBridge", "Failed to schedule reminder", e);
            return "error";
        }
    }

    @JavascriptInterface
    public String schedule(String idStr, String title, String body, String triggerStr) {
        return scheduleReminder(idStr, title, body, triggerStr, "course", true);
    }

    /**
     * Only the string true, in any case, enables prompting; null or any other text disables it.
     */
    @JavascriptInterface
    public String scheduleWithPermission(String idStr, String title, String body, String triggerStr, String promptForPermission) {
        return scheduleReminder(idStr, title, body, triggerStr, "course", Boolean.parseBoolean(promptForPermission));
    }

    @JavascriptInterface
    public String schedulePomodoro(String idStr, String title, String body, String triggerStr) {
        return scheduleReminder(idStr, title, body, triggerStr, "pomodoro", true);
    }

    @JavascriptInterface
    public String schedulePomodoroWithPermission(String idStr, String title, String body, String triggerStr, String promptForPermission) {
        return scheduleReminder(idStr, title, body, triggerStr, "pomodoro", Boolean.parseBoolean(promptForPermission));
    }

    @JavascriptInterface
    public String cancel(String idStr) {
        int id;
        try {
            id = Integer.parseInt(idStr);
        } catch (Exception e) {
            return "invalid";
        }
        try {
            Intent intent = new Intent(activity, ReminderReceiver.class);
            // Extras are ignored when matching pending intents, so this bare intent finds the one
            // scheduled for the same id; FLAG_NO_CREATE returns null instead of creating one.
            PendingIntent pi = PendingIntent.getBroadcast(activity, id, intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pi == null) {
                return "not_found";
            }
            AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            if (am == null) {
                return "unavailable";
            }
            am.cancel(pi);
            // Cancelling the pending intent as well means a later lookup for this id reports
            // not_found.
            pi.cancel();
            return "cancelled";
        } catch (Exception e) {
            Log.e("KcbReminderBridge", "Failed to cancel reminder", e);
            return "error";
        }
    }

    private boolean hasNotificationPermission() {
        // Below API 33 notifications need no runtime permission.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
    }

    private void requestNotificationPermission() {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                5201);
    }

    private void requestNotificationPermissionOnUiThread() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        // JavaScript interface calls arrive off the main thread, so UI work is posted to it.
        activity.runOnUiThread(this::requestNotificationPermission);
    }

    private void openExactAlarmSettings() {
        Uri packageUri = Uri.parse("package:" + activity.getPackageName());
        Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        intent.setData(packageUri);
        // If the exact-alarm settings screen cannot be started, the app details screen is tried; a
        // second failure is silently ignored.
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            try {
                Intent fallback = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                fallback.setData(packageUri);
                activity.startActivity(fallback);
            } catch (Exception ignored) {
            }
        }
    }

    private void openExactAlarmSettingsOnUiThread() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        activity.runOnUiThread(this::openExactAlarmSettings);
    }
}
