/*
 * Lets page script ask the host MainActivity to open its default story on the UI thread, returning
 * "opening" at once without waiting, or "unavailable" when the host activity is of another type.
 */
package com.pelvania.hybrid;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public final class ActivityLaunchBridge {
    private final Activity activity;

    public ActivityLaunchBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String open() {
        if (!(activity instanceof MainActivity)) {
            return "unavailable";
        }
        activity.runOnUiThread(this::openDefaultStoryOnUiThread);
        return "opening";
    }

    private void openDefaultStoryOnUiThread() {
        ((MainActivity) activity).openDefaultStory();
    }
}
