/*
 * Lets page script change the app's accent color. setAccent accepts only a '#RRGGBB' string,
 * parses it on the calling thread and posts the value to the UI thread, where
 * SelectionHandleDrawable.updateAccent applies it. When that reports a change on API 29 or later,
 * visible sub-panel windows of this app that fit within a small size are found through
 * WindowInspector and invalidated so they redraw with the new color.
 */
package com.pelvania.hybrid;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inspector.WindowInspector;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayDeque;

public final class AccentBridge {
    /**
     * Sub-panel windows wider or taller than this are skipped; at density 2.625 the limit is
     * round(96 × 2.625) = 252 px.
     */
    private static final int MAX_FALLBACK_WINDOW_DIMENSION_DP = 96;
    /**
     * Upper bound both on the views invalidated per window and on the size of the breadth-first
     * queue.
     */
    private static final int MAX_FALLBACK_VIEWS = 8;
    /**
     * Requires '#' and exactly six hex digits, so shorthand like '#fff' and eight-digit alpha
     * forms are rejected before parseColor sees them.
     */
    private static final String EXACT_ACCENT_PATTERN = "^#[0-9a-fA-F]{6}$";
    private final Activity activity;
    private final WebView webView;

    public AccentBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void setAccent(String rawAccent) {
        // Null or malformed input is dropped silently; the page gets no result either way.
        if (rawAccent == null || !rawAccent.matches(EXACT_ACCENT_PATTERN)) {
            return;
        }
        int accent = Color.parseColor(rawAccent);
        activity.runOnUiThread(() -> applyAccent(accent));
    }

    private void applyAccent(int accent) {
        // The posted runnable can run after the activity has started closing, so the update is
        // skipped then.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        boolean changed = SelectionHandleDrawable.updateAccent(activity, accent);
        // WindowInspector is only available from API level 29 (Q).
        if (changed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            invalidateAppWindows(webView);
        }
    }

    // Redraws small sub-panel windows attached to this app so they pick up the new accent.
    private static void invalidateAppWindows(WebView webView) {
        IBinder applicationToken = webView.getApplicationWindowToken();
        // A view that is not attached has no window token, so no window can match and nothing is
        // redrawn.
        if (applicationToken == null) {
            return;
        }

        float density = webView.getResources().getDisplayMetrics().density;
        int maxWindowDimensionPx =
                Math.round(MAX_FALLBACK_WINDOW_DIMENSION_DP * density);
        for (View window : WindowInspector.getGlobalWindowViews()) {
            ViewGroup.LayoutParams layoutParams = window.getLayoutParams();
            if (!(layoutParams instanceof WindowManager.LayoutParams)) {
                continue;
            }
            WindowManager.LayoutParams windowParams = (WindowManager.LayoutParams) layoutParams;
            if (windowParams.type != WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL ||
                    !applicationToken.equals(windowParams.token) ||
                    !window.isShown() ||
                    window.getWidth() > maxWindowDimensionPx ||
                    window.getHeight() > maxWindowDimensionPx) {
                continue;
            }
            int visitedViews = 0;
            ArrayDeque<View> pending = new ArrayDeque<>();
            pending.add(window);
            // The post-increment check lets at most eight views be invalidated per window, and
            // children are queued only while the queue holds fewer than eight.
            while (!pending.isEmpty() && visitedViews++ < MAX_FALLBACK_VIEWS) {
                View current = pending.removeFirst();
                current.invalidate();
                if (!(current instanceof ViewGroup)) {
                    continue;
                }
                ViewGroup group = (ViewGroup) current;
                for (int index = 0; index < group.getChildCount() &&
                        pending.size() < MAX_FALLBACK_VIEWS; index++) {
                    pending.addLast(group.getChildAt(index));
                }
            }
        }
    }
}
