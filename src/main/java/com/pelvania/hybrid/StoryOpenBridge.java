/*
 * Page JavaScript calls open with a url and a title and gets a status string straight back. The
 * call is refused when the bridge is not attached to a MainActivity or when the url fails the
 * https check. Otherwise MainActivity.openStory is posted to the UI thread, and "opening" is
 * returned before the story actually opens.
 */
package com.pelvania.hybrid;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.pelvania.kcb.story.StoryActivity;

/** 供网页调用，在 MainActivity 中打开阅读页。 */
public final class StoryOpenBridge {

    private final Activity activity;

    public StoryOpenBridge(Activity activity) {
        this.activity = activity;
    }

    /**
     * The cast holds because open returns early unless the activity is a MainActivity.
     */
    private void openStoryOnUiThread(String url, String title) {
        ((MainActivity) activity).openStory(url, title);
    }

    @JavascriptInterface
    public String open(String url, String title) {
        if (!(activity instanceof MainActivity)) return "unavailable";
        if (!StoryActivity.isHttpsUrl(url)) return "invalid_url";
        activity.runOnUiThread(() -> openStoryOnUiThread(url, title));
        return "opening";
    }
}
