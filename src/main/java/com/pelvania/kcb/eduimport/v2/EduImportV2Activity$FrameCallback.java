package com.pelvania.kcb.eduimport.v2;

import android.os.Build;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import androidx.annotation.NonNull;

/**
 * Waits until the WebView's visual state has been committed to a frame, then reports readiness.
 */
class EduImportV2Activity$FrameCallback extends WebView.VisualStateCallback {
    final EduImportV2Activity activity;
    final EduImportV2Activity.CaptureContext capture;
    final Runnable onFailed;
    final Runnable onReady;
    final WebView view;

    EduImportV2Activity$FrameCallback(@NonNull EduImportV2Activity activity,
            @NonNull EduImportV2Activity.CaptureContext captureContext, @NonNull WebView view,
            @NonNull Runnable onReady, @NonNull Runnable onFailed) {
        this.activity = activity;
        this.capture = captureContext;
        this.view = view;
        this.onReady = onReady;
        this.onFailed = onFailed;
    }

    /**
     * Runs the callback only while the capture is still active; a cancelled capture gets neither
     * handleScreenshot nor the callback.
     */
    private void runIfActive(@NonNull EduImportV2Activity.CaptureContext ctx, @NonNull Runnable callback) {
        if (ctx.cancelled) {
            return;
        }
        EduImportV2Activity.handleScreenshot(this.activity, ctx);
        callback.run();
    }

    private void postToHandler(@NonNull Runnable callback) {
        EduImportV2Activity.getMainHandler(this.activity).post(callback);
    }

    @Override
    public void onComplete(long requestId) {
        if (capture.cancelled) {
            return;
        }
        // Ignores results for a WebView that is no longer the activity's main one, or that arrive
        // after the activity stopped.
        if (EduImportV2Activity.getMainWebView(activity) != view || EduImportV2Activity.isStopped(activity)) {
            return;
        }
        try {
            ViewTreeObserver observer = view.getViewTreeObserver();
            if (!observer.isAlive()) {
                return;
            }
            Runnable notifyReady = () -> runIfActive(capture, onReady);
            // Frame commit callbacks need API 29 and hardware acceleration; otherwise a draw
            // listener is the fallback.
            if (Build.VERSION.SDK_INT >= 29 && view.isHardwareAccelerated()) {
                Runnable frameCommitCallback = () -> postToHandler(notifyReady);
                observer.registerFrameCommitCallback(frameCommitCallback);
                // Replaces any earlier cancel hook. The isAlive check is needed because
                // ViewTreeObserver throws IllegalStateException once it is dead.
                capture.onCancel = () -> {
                    if (observer.isAlive()) {
                        observer.unregisterFrameCommitCallback(frameCommitCallback);
                    }
                };
            } else {
                final ViewTreeObserver.OnDrawListener listener =
                        new EduImportV2Activity$FrameCallback$DrawListener(this, notifyReady);
                observer.addOnDrawListener(listener);
                capture.onCancel = () -> {
                    if (observer.isAlive()) {
                        observer.removeOnDrawListener(listener);
                    }
                };
            }
            // Forces another draw so the registered callback fires even when nothing else changes.
            view.invalidate();
        } catch (@NonNull RuntimeException e) {
            // Any observer failure is reported through onFailed, and onReady is then never called.
            onFailed.run();
        }
    }
}
