/*
 * Reference-counts holders of the current process and kills it after an idle delay. Releasing the
 * last hold, or calling requestRecycle while nothing is held, posts one delayed task on the main
 * looper. acquire and cancelRecycle remove that task. Count and pending task are changed only
 * under the class monitor, and the task itself re-checks the count before killing.
 */
package com.pelvania.kcb.eduimport.v2;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

/**
 * Synchronized idle recycle coordinator: kills this process shortly after the last holder releases it,
 * unless a new holder acquires it first.
 */
abstract class ProcessRecycler {
    private static final long IDLE_RECYCLE_DELAY_MS = 1_000L;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Never drops below zero.
     */
    private static int holdCount;
    /**
     * At most one recycle task is pending at a time.
     */
    private static Runnable pendingRecycle;

    static synchronized void acquire() {
        holdCount++;
        cancelScheduled();
    }

    static synchronized void release(String reason) {
        // An extra release is clamped at zero, and it still schedules a new recycle.
        holdCount = Math.max(0, holdCount - 1);
        if (holdCount == 0) scheduleRecycle(reason);
    }

    private static void cancelScheduled() {
        if (pendingRecycle == null) return;
        handler.removeCallbacks(pendingRecycle);
        pendingRecycle = null;
        Log.i("KcbEduImportV2", "stage=native_browser action=recycle_cancelled");
    }

    static synchronized void cancelRecycle() {
        cancelScheduled();
    }

    private static synchronized void recycleProcess(String reason) {
        pendingRecycle = null;
        // The count is re-checked because an acquire may have happened after the task was posted.
        if (holdCount != 0) return;
        Log.i("KcbEduImportV2", "stage=native_browser action=recycle_process reason=" + reason);
        Process.killProcess(Process.myPid());
    }

    static synchronized void requestRecycle(String reason) {
        if (holdCount != 0) return;
        scheduleRecycle(reason);
    }

    private static void scheduleRecycle(String reason) {
        // Rescheduling replaces the previous task, so the 1,000 ms delay restarts from the latest
        // release or request.
        cancelScheduled();
        pendingRecycle = () -> recycleProcess(reason);
        handler.postDelayed(pendingRecycle, IDLE_RECYCLE_DELAY_MS);
        Log.i("KcbEduImportV2", "stage=native_browser action=recycle_scheduled reason="
                + reason + " delayMs=" + IDLE_RECYCLE_DELAY_MS);
    }
}
