package com.pelvania.hybrid;

import android.app.NotificationChannel;

/** Keeps notification-channel construction behind a named compatibility boundary. */
public abstract class NotificationChannelFactory {

    /**
     * NotificationChannel exists only from API 26, so call this only on those versions.
     */
    public static NotificationChannel createNotificationChannel(
            String id,
            CharSequence name,
            int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
