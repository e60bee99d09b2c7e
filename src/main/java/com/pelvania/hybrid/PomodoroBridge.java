/*
 * Lets page script start or stop a Do Not Disturb focus session through PomodoroDnd, taking every
 * argument as a string and returning a status string.
 */
package com.pelvania.hybrid;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

public final class PomodoroBridge {
    private final Activity activity;

    public PomodoroBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String setPomodoroActive(
            String activeText,
            String endsAtText,
            String openSettingsText
    ) {
        // parseBoolean is true only for "true", ignoring case; null or any other text counts as
        // false, so unexpected input ends the session.
        boolean active = Boolean.parseBoolean(activeText);
        boolean openSettings = Boolean.parseBoolean(openSettingsText);
        if (!active) {
            return PomodoroDnd.disable(activity);
        }
        long endsAtMs;
        // endsAtText is parsed only when activating; a null or non-numeric value returns
        // "invalid".
        try {
            endsAtMs = Long.parseLong(endsAtText);
        } catch (RuntimeException error) {
            return "invalid";
        }
        // The settings screen is opened on the UI thread only when asked for; the call still
        // returns "permission_required" right away.
        if (!PomodoroDnd.isAccessGranted(activity)) {
            if (openSettings) {
                activity.runOnUiThread(this::openNotificationPolicySettings);
            }
            return "permission_required";
        }
        return PomodoroDnd.enable(activity, endsAtMs);
    }

    private void openNotificationPolicySettings() {
        try {
            activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
        } catch (RuntimeException ignored) {
            // The settings screen could not be opened.
        }
    }
}
