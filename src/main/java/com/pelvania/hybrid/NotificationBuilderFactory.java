package com.pelvania.hybrid;

import android.app.Notification;
import android.content.Context;

/** Keeps notification builders introduced by API 26 behind the compatibility boundary. */
public abstract class NotificationBuilderFactory {

    public static Notification.Builder createNotificationBuilder(
            Context context,
            String channelId) {
        // The channel-id constructor exists only from API 26, so callers must check the version
        // first.
        return new Notification.Builder(context, channelId);
    }
}
