/*
 * Lets JavaScript wait until content submitted to the WebView has been drawn. awaitVisualState can
 * resolve as soon as the WebView's visual-state callback fires. By default it instead waits for a
 * window frame reported by a frame-metrics listener after that callback, with an 850 ms timeout
 * that resolves with partial flags. The listener, the timeout and the callback share atomic flags,
 * so only one of the listener or the timeout resolves the call. beginVisualMotion clamps a
 * duration and asks MainActivity for a frame-rate boost.
 */
package com.pelvania.hybrid;

import android.os.Handler;
import android.os.Looper;
import android.view.FrameMetrics;
import android.view.Window;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@CapacitorPlugin(name = "KcbVisualState")
public class KcbVisualStatePlugin extends Plugin {
    /**
     * The number of frames needed after the visual-state callback; at 1, the first such frame
     * resolves the call.
     */
    private static final int WINDOW_FRAME_STREAK = 1;
    /**
     * The upper bound on waiting for a window frame; after it the call resolves with a
     * frameDurationNanos of -1.
     */
    private static final long WINDOW_FRAME_TIMEOUT_MS = 850L;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private void awaitPresentedWindowFrame(PluginCall call, long requestId, WebView webView) {
        if (getActivity() == null) {
            call.reject("Activity unavailable");
            return;
        }
        Window window = getActivity().getWindow();
        // visualStateDone makes the listener ignore frames drawn before the WebView reports its
        // state. windowFrameDone is claimed by compareAndSet, so either the listener or the
        // timeout resolves, never both.
        AtomicBoolean visualStateDone = new AtomicBoolean(false);
        AtomicBoolean windowFrameDone = new AtomicBoolean(false);
        AtomicInteger streakCount = new AtomicInteger(0);
        AtomicInteger droppedTotal = new AtomicInteger(0);
        // The listener and the timeout are published through references because each must remove
        // or cancel the other, and each is created before the other exists.
        AtomicReference<Window.OnFrameMetricsAvailableListener> listenerRef =
            new AtomicReference<>();
        AtomicReference<Runnable> timeoutRef = new AtomicReference<>();

        Window.OnFrameMetricsAvailableListener listener =
            (targetWindow, frameMetrics, dropCount) -> {
                if (!visualStateDone.get() || windowFrameDone.get()) return;
                int streak = streakCount.incrementAndGet();
                // Negative drop counts are clamped to zero before being added.
                droppedTotal.addAndGet(Math.max(0, dropCount));
                if (streak < WINDOW_FRAME_STREAK) {
                    // Requests another frame so the streak can keep advancing whenever more than
                    // one frame is required.
                    webView.postInvalidateOnAnimation();
                    return;
                }
                if (!windowFrameDone.compareAndSet(false, true)) return;
                // Cancels the pending timeout, since the listener has now claimed the result.
                mainHandler.removeCallbacks(timeoutRef.get());
                // The listener may already have been removed; the resulting
                // IllegalArgumentException is ignored.
                try {
                    targetWindow.removeOnFrameMetricsAvailableListener(listenerRef.get());
                } catch (IllegalArgumentException ignored) {
                    // already removed
                }
                resolveResult(
                    call,
                    requestId,
                    true,
                    true,
                    frameMetrics.getMetric(FrameMetrics.TOTAL_DURATION),
                    droppedTotal.get()
                );
            };
        listenerRef.set(listener);
        Runnable timeout = () -> {
            if (!windowFrameDone.compareAndSet(false, true)) return;
            try {
                window.removeOnFrameMetricsAvailableListener(listenerRef.get());
            } catch (IllegalArgumentException ignored) {
                // already removed
            }
            // Reports whether the visual-state callback arrived and whether at least one frame
            // followed it. For example, a callback that arrived with no frame within 850 ms gives
            // true, false and -1.
            resolveResult(
                call,
                requestId,
                visualStateDone.get(),
                visualStateDone.get() && streakCount.get() > 0,
                -1L,
                droppedTotal.get()
            );
        };
        timeoutRef.set(timeout);
        // The listener is registered and the timeout armed before the visual-state callback is
        // posted, so no frame that follows the callback can be missed.
        window.addOnFrameMetricsAvailableListener(listener, mainHandler);
        mainHandler.postDelayed(timeout, WINDOW_FRAME_TIMEOUT_MS);
        webView.postVisualStateCallback(
            requestId,
            new WebView.VisualStateCallback() {
                @Override
                public void onComplete(long nodeDrawnRequestId) {
                    visualStateDone.set(true);
                    // Forces a redraw so that a frame is produced and reported to the listener
                    // even if nothing else changes.
                    webView.postInvalidateOnAnimation();
                }
            }
        );
    }

    private void resolveResult(
        PluginCall call,
        long requestId,
        boolean visualStateComplete,
        boolean windowFrameComplete,
        long frameDurationNanos,
        int droppedFrameReports
    ) {
        JSObject result = new JSObject();
        result.put("requestId", requestId);
        result.put("visualStateComplete", visualStateComplete);
        result.put("windowFrameComplete", windowFrameComplete);
        result.put("frameDurationNanos", frameDurationNanos);
        result.put("droppedFrameReports", droppedFrameReports);
        call.resolve(result);
    }

    @PluginMethod
    public void awaitVisualState(PluginCall call) {
        // Missing options default to request id 0, requiring a presented window frame, and no
        // startup priming.
        final long requestId = call.getData().optLong("requestId", 0L);
        boolean requirePresentedWindowFrame = call.getData().optBoolean("requirePresentedWindowFrame", true);
        boolean primeStartupVisualStateCallback =
            call.getData().optBoolean("primeStartupVisualStateCallback", false);
        if (getBridge() == null || getBridge().getWebView() == null) {
            call.reject("WebView unavailable");
            return;
        }
        final WebView view = getBridge().getWebView();
        if (getActivity() == null) {
            call.reject("Activity unavailable");
            return;
        }
        // All WebView and window calls below run on the UI thread.
        getActivity().runOnUiThread(() -> {
            if (!requirePresentedWindowFrame) {
                view.postVisualStateCallback(
                    requestId,
                    new WebView.VisualStateCallback() {
                        @Override
                        public void onComplete(long drawnRequestId) {
                            // Resolves on the next animation frame after drawing, reporting the id
                            // delivered to the callback, no window frame and a duration of -1.
                            view.postOnAnimation(() -> resolveResult(call, drawnRequestId, true, false, -1L, 0));
                        }
                    }
                );
                // One extra invalidation is requested only when the caller asks for it and the
                // host is MainActivity.
                if (primeStartupVisualStateCallback && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).invalidateFrameOnce(view);
                }
                return;
            }
            awaitPresentedWindowFrame(call, requestId, view);
        });
    }

    @PluginMethod
    public void beginVisualMotion(PluginCall call) {
        if (!(getActivity() instanceof MainActivity)) {
            call.reject("Activity unavailable");
            return;
        }
        // Clamps the requested duration to 120 to 1200 ms, with a default of 420; for example,
        // 2000 becomes 1200 and 50 becomes 120.
        long durationMs = Math.max(120L, Math.min(1200L, call.getData().optLong("durationMs", 420L)));
        ((MainActivity) getActivity()).beginFrameRateBoost(durationMs);
        JSObject result = new JSObject();
        result.put("active", true);
        result.put("durationMs", durationMs);
        call.resolve(result);
    }
}
