/*
 * Exposes the device's Settings.Secure.ANDROID_ID to page JavaScript. It returns an empty string
 * when the id is null, empty or equal to EMULATOR_ANDROID_ID, so callers treat "" as no usable id.
 */
package com.pelvania.hybrid;

import android.provider.Settings;
import android.webkit.JavascriptInterface;

public class DeviceIdBridge {

    private final MainActivity activity;

    public DeviceIdBridge(MainActivity activity) {
        this.activity = activity;
    }

    private static final String EMULATOR_ANDROID_ID = "9774d56d682e549c";

    @JavascriptInterface
    public String getId() {
        String id = Settings.Secure.getString(
            activity.getContentResolver(),
            Settings.Secure.ANDROID_ID
        );
        return id == null || id.isEmpty() || EMULATOR_ANDROID_ID.equals(id) ? "" : id;
    }
}
