/*
 * Sets up each process of the app in onCreate according to its process name. The name comes from
 * Application.getProcessName on API 28 and later, or otherwise by matching this pid in the
 * running-process list, and it may be null. The ":edu_import_v2" process gets its own WebView data
 * directory suffix, and releases below API 30 get the crash handler. Only the main process
 * registers the activity watcher and, if the device passes the requirement check, starts WebView
 * initialisation on a background executor.
 */
package com.pelvania.hybrid;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class KcbDiagnosticsApplication extends Application {
    /**
     * Returns null when the activity manager or its process list is unavailable or when no entry
     * carries this pid; the equals checks in the callers then report false.
     */
    private String getCurrentProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
            activityManager == null ? null : activityManager.getRunningAppProcesses();
        if (processes == null) return null;
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            if (processInfo.pid == pid) return processInfo.processName;
        }
        return null;
    }

    private boolean isEduImportProcess(String processName) {
        // Keeps the literal on the left of equals so that a null process name yields false.
        return (getPackageName() + ":edu_import_v2").equals(processName);
    }

    private boolean isMainProcess(String processName) {
        return getPackageName().equals(processName);
    }

    private boolean isPrewarmCapable() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) return false;
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Bytes are converted to whole mebibytes before being passed to the requirement check,
        // along with the SDK level, the low-RAM flag, the per-app memory class and the media
        // performance class (0 before API 31).
        long totalMemoryMb = memoryInfo.totalMem / 1048576L;
        int mediaPerformanceClass =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.VERSION.MEDIA_PERFORMANCE_CLASS : 0;
        return RecoveryHeuristics.meetsDeviceRequirements(
            Build.VERSION.SDK_INT,
            activityManager.isLowRamDevice(),
            totalMemoryMb,
            activityManager.getMemoryClass(),
            mediaPerformanceClass
        );
    }

    private void prewarmWebView() {
        // Uses a dedicated single thread for the start-up work, and each outcome (success,
        // reported error or synchronous rejection) shuts it down so the thread does not linger.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            androidx.webkit.WebViewCompat.startUpWebView(
                this,
                new androidx.webkit.WebViewStartUpConfig.Builder(executor).setShouldRunUiThreadStartUpTasks(false).build(),
                new androidx.webkit.WebViewOutcomeReceiver<androidx.webkit.WebViewStartUpResult, androidx.webkit.WebViewStartupException>() {
                    @Override
                    public void onResult(androidx.webkit.WebViewStartUpResult result) {
                        executor.shutdown();
                    }

                    @Override
                    public void onError(androidx.webkit.WebViewStartupException error) {
                        Log.e(
                            "KcbDiagnosticsApp",
                            "errorCode=WEBVIEW_PREWARM_FAILED" + " stage=application"
                                + " action=fallback",
                            error
                        );
                        executor.shutdown();
                    }
                }
            );
        } catch (RuntimeException | LinkageError error) {
            Log.w(
                "KcbDiagnosticsApp",
                "errorCode=WEBVIEW_PREWARM_REJECTED" + " stage=application"
                    + " action=fallback",
                error
            );
            executor.shutdown();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String processName = getCurrentProcessName();
        if (isEduImportProcess(processName)) {
            // setDataDirectorySuffix exists only from API 28 and must run before any WebView is
            // used in the process, which is why it comes first in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WebView.setDataDirectorySuffix("edu_import_v2");
            }
        }
        // From API 30 the diagnostics plugin reads exit reasons from the system, so the custom
        // crash handler is only installed on older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            CrashDiagnostics.installCrashHandler(this);
        }
        // Other processes, and a null process name, skip both the watcher and the prewarm.
        if (isMainProcess(processName)) {
            registerActivityLifecycleCallbacks(new QqShareActivityWatcher());
            if (isPrewarmCapable()) {
                prewarmWebView();
            }
        }
    }
}
