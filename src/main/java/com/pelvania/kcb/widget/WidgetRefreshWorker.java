/*
 * WorkManager job behind both the periodic and the boundary requests; it delegates to
 * WidgetUpdater.onScheduledRefresh, and a RuntimeException is logged and reported as failure, so
 * WorkManager does not retry it.
 */
package com.pelvania.kcb.widget;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class WidgetRefreshWorker extends Worker {
    public WidgetRefreshWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            WidgetUpdater.onScheduledRefresh(getApplicationContext());
            return Result.success();
        } catch (RuntimeException error) {
            Log.e("KcbWidgetRefresh", "widget refresh failed", error);
            return Result.failure();
        }
    }
}
