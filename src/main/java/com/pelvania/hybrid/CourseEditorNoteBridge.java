/*
 * Lets page JavaScript turn MainActivity's back callback on or off; bridge calls run off the UI
 * thread, so the change is posted with runOnUiThread before setBackCallbackEnabled runs.
 */
package com.pelvania.hybrid;

import android.webkit.JavascriptInterface;

public class CourseEditorNoteBridge {

    private final MainActivity activity;

    public CourseEditorNoteBridge(MainActivity activity) {
        this.activity = activity;
    }

    private void applyNoteActive(boolean active) {
        activity.setBackCallbackEnabled(active);
    }

    @JavascriptInterface
    public void setCourseEditorNoteActive(boolean active) {
        activity.runOnUiThread(() -> applyNoteActive(active));
    }
}
