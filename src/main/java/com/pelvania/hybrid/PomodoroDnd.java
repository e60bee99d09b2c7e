/*
 * Switches the system Do Not Disturb filter to priority-only for a focus session and puts it back
 * afterward. enable saves, in a private preferences file, whether a session is active, whether
 * this code changed the filter and what the filter was, then sets an alarm for the end time whose
 * broadcast targets PomodoroDndRestoreReceiver. disable cancels that alarm, restores the filter
 * only when this code changed it, and clears the saved state. Both return short status strings
 * that PomodoroBridge hands back to the page.
 */
package com.pelvania.hybrid;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

abstract class PomodoroDnd {
    static String enable(Context context, long endsAtMs) {
        if (!isSupported()) {
            return "unsupported";
        }
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return "error";
        }
        if (!manager.isNotificationPolicyAccessGranted()) {
            return "permission_required";
        }

        SharedPreferences prefs = getPreferences(context);
        // A session already marked active skips capturing the filter, so a repeated enable does
        // not overwrite the saved filter with the priority mode the first call set; only the alarm
        // moves to the new end time.
        boolean alreadyActive = prefs.getBoolean("active", false);
        boolean changedByApp = false;
        int previousFilter = NotificationManager.INTERRUPTION_FILTER_ALL;
        try {
            if (!alreadyActive) {
                previousFilter = manager.getCurrentInterruptionFilter();
                // From VANILLA_ICE_CREAM on, the filter is always taken over; on earlier releases
                // only when no filter was on (ALL or UNKNOWN). Example: an older device already in
                // ALARMS mode keeps it, changed_by_app is false, and disable later leaves it
                // untouched.
                changedByApp =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                                || previousFilter == NotificationManager.INTERRUPTION_FILTER_ALL
                                || previousFilter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
                if (changedByApp) {
                    manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                }
                prefs.edit()
                        .putBoolean("active", true)
                        .putBoolean("changed_by_app", changedByApp)
                        .putInt("previous_filter", previousFilter)
                        .apply();
            }
            // Runs on every successful enable, active or not; an alarm set with a PendingIntent
            // equal to an earlier one replaces that alarm rather than adding a second.
            scheduleRestore(context, endsAtMs);
            return "enabled";
        } catch (SecurityException error) {
            return "permission_required";
        } catch (RuntimeException error) {
            return "error";
        }
    }

    static String disable(Context context) {
        // The alarm is cancelled first and on every path, so no restore broadcast arrives after an
        // explicit stop.
        cancelRestoreAlarm(context);
        if (!isSupported()) {
            clearPreferences(context);
            return "unsupported";
        }
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            clearPreferences(context);
            return "error";
        }

        SharedPreferences prefs = getPreferences(context);
        // With no active session there is nothing to restore, and the filter is left as it is.
        if (!prefs.getBoolean("active", false)) {
            return "disabled";
        }
        boolean changedByApp = prefs.getBoolean("changed_by_app", false);
        int previousFilter =
                prefs.getInt(
                        "previous_filter",
                        NotificationManager.INTERRUPTION_FILTER_ALL
                );
        try {
            // Without policy access the filter cannot be set, so the restore is skipped but the
            // saved state is still cleared.
            if (changedByApp && manager.isNotificationPolicyAccessGranted()) {
                // On VANILLA_ICE_CREAM and later the filter is reset to ALL; earlier, the saved
                // filter is restored only if the current one is still PRIORITY, so a change made
                // during the session is kept.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                } else if (manager.getCurrentInterruptionFilter()
                        == NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
                    manager.setInterruptionFilter(sanitizeFilter(previousFilter));
                }
            }
            clearPreferences(context);
            return "disabled";
        } catch (SecurityException error) {
            clearPreferences(context);
            return "permission_required";
        } catch (RuntimeException error) {
            clearPreferences(context);
            return "error";
        }
    }

    static boolean isAccessGranted(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager != null
                && manager.isNotificationPolicyAccessGranted();
    }

    static boolean isSupported() {
        return true;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(
                "kcb_pomodoro_dnd",
                Context.MODE_PRIVATE
        );
    }

    private static void clearPreferences(Context context) {
        getPreferences(context).edit().clear().apply();
    }

    /**
     * An end time at or before now counts as already over: disable runs at once, restoring the
     * filter and clearing the state.
     */
    private static void scheduleRestore(Context context, long endsAtMs) {
        if (endsAtMs <= System.currentTimeMillis()) {
            disable(context);
            return;
        }
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Without an AlarmManager no restore is scheduled, and the filter stays until disable is
        // called.
        if (alarmManager == null) {
            return;
        }
        PendingIntent pendingIntent = buildRestorePendingIntent(context);
        // From S on, exact alarms need permission; without it the inexact allow-while-idle call is
        // used, so the restore may fire later than endsAtMs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    endsAtMs,
                    pendingIntent
            );
            return;
        }
        alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                endsAtMs,
                pendingIntent
        );
    }

    private static void cancelRestoreAlarm(Context context) {
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(buildRestorePendingIntent(context));
        }
    }

    /**
     * scheduleRestore and cancelRestoreAlarm both build the intent here, and the matching
     * component, action and request code let cancel find the scheduled alarm; FLAG_IMMUTABLE is
     * required for apps targeting S or later.
     */
    private static PendingIntent buildRestorePendingIntent(Context context) {
        Intent intent = new Intent(context, PomodoroDndRestoreReceiver.class);
        intent.setAction("com.pelvania.kcb.POMODORO_DND_RESTORE");
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(
                context,
                5411,
                intent,
                flags
        );
    }

    /**
     * Accepts only the four concrete filter modes; any other stored value, such as UNKNOWN, is
     * restored as ALL.
     */
    private static int sanitizeFilter(int filter) {
        switch (filter) {
            case NotificationManager.INTERRUPTION_FILTER_ALL:
            case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
            case NotificationManager.INTERRUPTION_FILTER_ALARMS:
            case NotificationManager.INTERRUPTION_FILTER_NONE:
                return filter;
            default:
                return NotificationManager.INTERRUPTION_FILTER_ALL;
        }
    }
}
