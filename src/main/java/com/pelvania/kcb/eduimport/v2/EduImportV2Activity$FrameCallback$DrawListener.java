package com.pelvania.kcb.eduimport.v2;

import android.os.Handler;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import androidx.annotation.NonNull;

/**
 * Fallback for software rendering: waits for the next draw, then runs the callback on the following animation frame.
 */
class EduImportV2Activity$FrameCallback$DrawListener implements ViewTreeObserver.OnDrawListener {
    /**
     * Set on the first draw and never reset, so one listener instance schedules the callback at
     * most once.
     */
    private boolean posted;
    final EduImportV2Activity$FrameCallback callback;
    final Runnable onDrawn;

    EduImportV2Activity$FrameCallback$DrawListener(@NonNull EduImportV2Activity$FrameCallback callback,
            @NonNull Runnable onDrawn) {
        this.callback = callback;
        this.onDrawn = onDrawn;
    }

    /**
     * A capture cancelled meanwhile never gets the frame callback; the callback itself runs
     * handleScreenshot.
     */
    private void postAfterDraw(@NonNull EduImportV2Activity.CaptureContext ctx, @NonNull WebView view,
            @NonNull Runnable runnable) {
        if (!ctx.cancelled) {
            view.postOnAnimation(runnable);
        }
    }

    @Override
    public void onDraw() {
        if (!this.posted) {
            if (callback.capture.cancelled) {
                return;
            }
            this.posted = true;
            Handler handler = EduImportV2Activity.getMainHandler(callback.activity);
            EduImportV2Activity.CaptureContext capture = callback.capture;
            WebView view = callback.view;
            // Posting defers the work until after the current draw pass; postOnAnimation then
            // waits one more frame.
            handler.post(() -> {
                postAfterDraw(capture, view, onDrawn);
            });
        }
    }
}
