/*
 * Gives page JavaScript a count of screen unlocks in a time range, counted as KEYGUARD_HIDDEN
 * usage events, and a way to send the user to the usage-access settings screen. getUnlockCount
 * wraps its status and count in JSON such as {"status":"ready","count":3}, while
 * requestUsageAccess returns the bare status. Both return "unsupported" below Android P, and both
 * return "permission_required" until the usage-stats app-op is allowed.
 */
package com.pelvania.hybrid;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

public final class UsageAccessBridge {

    private final Activity activity;

    public UsageAccessBridge(Activity activity) {
        this.activity = activity;
    }

    /**
     * Checks the usage-stats app-op for this app's uid and package. Only MODE_ALLOWED counts, so a
     * default or denied mode gives false.
     */
    private boolean hasUsageAccess() {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) return false;
        int mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(),
            activity.getPackageName()
        );
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Opens the settings screen for this package first. If no activity can handle that intent, it
     * falls back to the general usage-access list, and if that fails too, nothing opens and the
     * method returns quietly.
     */
    private void openUsageAccessSettings() {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (Exception error) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * If building the JSON throws, a fixed error object is returned instead, so the caller always
     * gets parseable JSON.
     */
    private static String buildUsageResult(String status, int count) {
        try {
            return new JSONObject()
                .put("status", status)
                .put("count", count)
                .toString();
        } catch (Exception ignored) {
            return "{\"status\":\"error\",\"count\":0}";
        }
    }

    @JavascriptInterface
    public String getUnlockCount(String startString, String endString) {
        // KEYGUARD_HIDDEN events exist only from Android P, so earlier versions are answered as
        // unsupported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return buildUsageResult("unsupported", 0);
        }
        if (!hasUsageAccess()) {
            return buildUsageResult("permission_required", 0);
        }

        final long startTime;
        final long endTime;
        // Both bounds arrive as strings of epoch milliseconds. A null or non-numeric value throws
        // while parsing and is reported as invalid.
        try {
            startTime = Long.parseLong(startString);
            endTime = Long.parseLong(endString);
        } catch (Exception error) {
            return buildUsageResult("invalid", 0);
        }

        // Equal bounds are allowed; for example, start = end = 1000 queries the range from 1000 up
        // to 1001.
        if (startTime <= 0 || endTime < startTime) {
            return buildUsageResult("invalid", 0);
        }

        try {
            UsageStatsManager usageStatsManager =
                (UsageStatsManager) activity.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usageStatsManager == null) return buildUsageResult("error", 0);

            // queryEvents treats its end time as exclusive, so adding 1 makes endTime itself part
            // of the range.
            UsageEvents events = usageStatsManager.queryEvents(startTime, endTime + 1);
            if (events == null) return buildUsageResult("error", 0);

            int count = 0;
            // One Event object is reused and refilled by each getNextEvent call.
            UsageEvents.Event event = new UsageEvents.Event();
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.KEYGUARD_HIDDEN) {
                    count += 1;
                }
            }
            return buildUsageResult("ready", count);
        } catch (SecurityException error) {
            return buildUsageResult("permission_required", 0);
        } catch (Exception error) {
            return buildUsageResult("error", 0);
        }
    }

    @JavascriptInterface
    public String requestUsageAccess() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return "unsupported";
        if (hasUsageAccess()) return "ready";
        // Opening the settings screen is posted to the UI thread, and the method returns at once,
        // so its answer reflects the state before the user acts; a later call is needed to see
        // whether access was granted.
        activity.runOnUiThread(this::openUsageAccessSettings);
        return "permission_required";
    }
}
