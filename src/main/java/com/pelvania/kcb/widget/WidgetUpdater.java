/*
 * Schedules widget refreshes with WorkManager. While any small or wide widget exists it keeps a
 * 15-minute unique periodic job and a one-shot boundary job timed by
 * WidgetRepository.nextRefreshTime; once none exist both are cancelled. Both jobs run
 * WidgetRefreshWorker, whose call to onScheduledRefresh redraws widgets and re-arms the boundary
 * job, so each boundary run schedules the next.
 */
package com.pelvania.kcb.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.pelvania.hybrid.ImageResources;

import java.util.concurrent.TimeUnit;

public abstract class WidgetUpdater {
    public static void schedulePeriodicRefresh(Context context) {
        Context appContext = context.getApplicationContext();
        // With no widgets left, a scheduling call tears the work down instead.
        if (!hasAnyWidget(appContext)) {
            cancelRefreshWork(appContext);
            return;
        }
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
            WidgetRefreshWorker.class,
            15,
            TimeUnit.MINUTES
        ).build();
        // KEEP leaves an existing periodic job and its timing alone, so repeated calls do not push
        // the next run back.
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
            "kcb-widget-periodic-refresh",
            ExistingPeriodicWorkPolicy.KEEP,
            request
        );
        scheduleBoundaryRefresh(appContext);
    }

    public static void cancelRefreshIfNoWidgets(Context context) {
        Context appContext = context.getApplicationContext();
        if (!hasAnyWidget(appContext)) cancelRefreshWork(appContext);
    }

    private static void cancelRefreshWork(Context appContext) {
        WorkManager workManager = WorkManager.getInstance(appContext);
        workManager.cancelUniqueWork("kcb-widget-periodic-refresh");
        workManager.cancelUniqueWork("kcb-widget-boundary-refresh");
    }

    private static boolean hasAnyWidget(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        return hasWidgetOf(context, manager, SmallTodayWidgetProvider.class)
            || hasWidgetOf(context, manager, WideTodayWidgetProvider.class);
    }

    private static boolean hasWidgetOf(Context context, AppWidgetManager manager, Class<?> provider) {
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
        return ids != null && ids.length > 0;
    }

    public static void refreshAllWidgets(Context context) {
        Context appContext = context.getApplicationContext();
        refreshWidgets(appContext);
        // Rescheduling after a redraw retimes the boundary job from the newly stored snapshot.
        schedulePeriodicRefresh(appContext);
    }

    /**
     * Redraws without touching scheduling; WidgetBridge uses this after a rejected snapshot.
     */
    static void refreshWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        refreshWidgetsOf(context, manager, SmallTodayWidgetProvider.class);
        refreshWidgetsOf(context, manager, WideTodayWidgetProvider.class);
    }

    static void onScheduledRefresh(Context context) {
        Context appContext = context.getApplicationContext();
        if (!hasAnyWidget(appContext)) {
            cancelRefreshWork(appContext);
            return;
        }
        refreshWidgets(appContext);
        scheduleBoundaryRefresh(appContext);
    }

    private static void scheduleBoundaryRefresh(Context context) {
        long now = System.currentTimeMillis();
        long nextRefresh = WidgetRepository.nextRefreshTime(context, now);
        // Floors the delay at one second: a boundary 90 s ahead waits 90_000 ms, while one already
        // past waits 1_000 ms instead of a zero or negative delay.
        long delay = Math.max(1_000L, nextRefresh - now);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(WidgetRefreshWorker.class)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .build();
        // REPLACE drops any pending boundary job so only the latest timing survives.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "kcb-widget-boundary-refresh",
            ExistingWorkPolicy.REPLACE,
            request
        );
    }

    private static void refreshWidgetsOf(Context context, AppWidgetManager manager, Class<?> provider) {
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
        if (ids == null || ids.length == 0) return;
        BaseTodayWidgetProvider.refreshWidgets(context, manager, ids, provider);
        // Sent after the views are replaced so each list factory reruns onDataSetChanged against
        // the same stored snapshot.
        manager.notifyAppWidgetViewDataChanged(ids, ImageResources.courseList);
    }
}
