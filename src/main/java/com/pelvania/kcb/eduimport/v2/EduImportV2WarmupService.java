/*
 * Started service that begins WebView startup on a single-thread executor through androidx.webkit,
 * then stops itself when startup reports ready or failed, or when the call is rejected.
 * onStartCommand either handles the release action or starts a prewarm, cancelling any pending
 * ProcessRecycler recycle; a start while a prewarm is in flight is ignored. The executor field
 * marks the current prewarm: callbacks compare it with the executor they were created for and do
 * nothing once it has been released or replaced.
 */
package com.pelvania.kcb.eduimport.v2;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewOutcomeReceiver;
import androidx.webkit.WebViewStartUpConfig;
import androidx.webkit.WebViewStartUpResult;
import androidx.webkit.WebViewStartupException;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Prewarms the WebView on a background executor; the release action stops it again.
 */
public final class EduImportV2WarmupService extends Service {
    /**
     * Non-null from prewarm start until releaseExecutor clears it.
     */
    private ExecutorService executor;
    /**
     * Base for the elapsedMs values in the log lines.
     */
    private long startedAt;

    @Nullable
    @Override
    public IBinder onBind(@NonNull Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        releaseExecutor();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        if (intent != null
                && "com.pelvania.kcb.eduimport.v2.RELEASE".equals(intent.getAction())) {
            releaseExecutor();
            stopSelf(startId);
            // The recycle is requested only after the executor is shut down and the stop issued.
            ProcessRecycler.requestRecycle("picker_exit");
            return START_NOT_STICKY;
        }
        // Any start other than release cancels a recycle that an earlier release may have
        // requested.
        ProcessRecycler.cancelRecycle();
        if (executor != null) {
            return START_NOT_STICKY;
        }
        // elapsedRealtime is monotonic, so wall-clock changes do not skew the logged durations.
        startedAt = SystemClock.elapsedRealtime();
        ExecutorService prewarmExecutor = Executors.newSingleThreadExecutor();
        executor = prewarmExecutor;
        Log.i("KcbEduImportV2", "stage=native_browser"
                + " action=prewarm_begin elapsedMs=0");
        try {
            WebViewCompat.startUpWebView(
                    this,
                    new WebViewStartUpConfig.Builder(prewarmExecutor).setShouldRunUiThreadStartUpTasks(false).build(),
                    new WebViewOutcomeReceiver() {
                        public void onPrewarmFailed(@NonNull WebViewStartupException error) {
                            // A prewarm released and replaced meanwhile leaves the new one alone.
                            if (executor != prewarmExecutor) return;
                            Log.w("KcbEduImportV2", "stage=native_browser"
                                    + " action=prewarm_failed errorCode=WEBVIEW_PREWARM_FAILED"
                                    + " elapsedMs=" + elapsedSinceStart(), error);
                            releaseExecutor();
                            stopSelf();
                        }

                        public void onPrewarmReady(@NonNull WebViewStartUpResult result) {
                            if (executor != prewarmExecutor) return;
                            Log.i("KcbEduImportV2", "stage=native_browser"
                                    + " action=prewarm_ready elapsedMs="
                                    + elapsedSinceStart());
                            releaseExecutor();
                            stopSelf();
                        }

                        // The untyped receiver callbacks forward to the typed handlers by casting
                        // their arguments.
                        @Override
                        public void onError(Throwable error) {
                            onPrewarmFailed((WebViewStartupException) error);
                        }

                        @Override
                        public void onResult(Object result) {
                            onPrewarmReady((WebViewStartUpResult) result);
                        }
                    });
        } catch (@NonNull RuntimeException | LinkageError error) {
            Log.w("KcbEduImportV2", "stage=native_browser"
                    + " action=prewarm_rejected errorCode=WEBVIEW_PREWARM_REJECTED"
                    + " elapsedMs=" + elapsedSinceStart(), error);
            releaseExecutor();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private long elapsedSinceStart() {
        return SystemClock.elapsedRealtime() - startedAt;
    }

    /**
     * The field is cleared before shutdown so pending callbacks see a mismatch and return;
     * shutdown lets queued tasks finish without interrupting them, and repeated calls do nothing.
     */
    private void releaseExecutor() {
        ExecutorService toClose = executor;
        executor = null;
        if (toClose != null) {
            toClose.shutdown();
        }
    }
}
