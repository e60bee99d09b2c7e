/*
 * Renders the today-schedule widget: each build reads one snapshot from WidgetRepository, sets
 * header texts and colors, picks an empty-state message, and binds the course list to
 * TodayWidgetService through a per-widget adapter intent. Subclasses supply only the layout and
 * the wide flag, and the flag also reaches the list factory through the "extra_is_wide" extra.
 * Lifecycle callbacks hand scheduling to WidgetUpdater, while refreshWidgets lets WidgetUpdater
 * rebuild views outside a broadcast by creating a provider reflectively.
 */
package com.pelvania.kcb.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.RemoteViews;

import com.pelvania.hybrid.ImageResources;
import com.pelvania.hybrid.MainActivity;

public abstract class BaseTodayWidgetProvider extends AppWidgetProvider {
    private static final int blueColor = Color.parseColor("#4C70D9");
    private static final int greenColor = Color.parseColor("#27866F");

    /**
     * Besides the layout, the wide flag appends the sync label, picks a longer empty-state
     * subtitle and chooses the factory's row layout.
     */
    protected abstract boolean isWide();
    protected abstract int getLayoutId();

    @Override
    public void onEnabled(Context context) {
        WidgetUpdater.schedulePeriodicRefresh(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetIds) {
        // Safe to repeat on each update: the periodic job uses KEEP and stays put, while the
        // boundary one-shot is retimed from the current snapshot.
        WidgetUpdater.schedulePeriodicRefresh(context);
        for (int widgetId : widgetIds) {
            appWidgetManager.updateAppWidget(widgetId, buildViews(context, widgetId));
            // Without this notification the list factory would not rerun onDataSetChanged, and
            // rows could lag behind the header just rebuilt.
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, ImageResources.courseList);
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Work is cancelled only when neither provider still has widgets.
        WidgetUpdater.cancelRefreshIfNoWidgets(context);
    }

    private RemoteViews buildViews(Context context, int widgetId) {
        // Header, summary and empty state share this one read; list rows come from a separate read
        // in TodayWidgetFactory.
        WidgetRepository.WidgetSnapshot snapshot = WidgetRepository.readSnapshot(context);
        boolean wide = isWide();
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
        WidgetTextScaler.applyDetailTextSizes(views, context, wide);

        views.setInt(ImageResources.widgetBackground, "setColorFilter", snapshot.backgroundColor);
        views.setTextColor(ImageResources.weekdayText, snapshot.primaryTextColor);
        views.setTextColor(ImageResources.dateText, snapshot.secondaryTextColor);
        views.setTextColor(ImageResources.weekText, blueColor);
        views.setTextColor(ImageResources.scheduleNameText, snapshot.secondaryTextColor);
        views.setTextColor(ImageResources.summaryText, greenColor);
        views.setTextColor(ImageResources.emptyIcon, snapshot.accentColor);
        views.setTextColor(ImageResources.emptyTitle, snapshot.primaryTextColor);
        views.setTextColor(ImageResources.emptySubtitle, snapshot.secondaryTextColor);

        views.setTextViewText(ImageResources.weekdayText, snapshot.weekdayLabel);
        views.setTextViewText(ImageResources.dateText, snapshot.dateLabel);
        views.setTextViewText(ImageResources.weekText, snapshot.outOfTerm
            ? "学期外"
            : "第" + snapshot.currentWeek + "周");
        // A sync error wins over any stored name, and a null or blank name falls back to the
        // default label.
        String scheduleName = snapshot.syncError
            ? "需要同步"
            : snapshot.scheduleName == null || snapshot.scheduleName.trim().isEmpty()
                ? "我的课表"
                : snapshot.scheduleName;
        // syncLabel is dereferenced without a null check, so the snapshot must supply a non-null
        // value; it is appended only on wide widgets without a sync error.
        if (!snapshot.syncError && wide && !snapshot.syncLabel.isEmpty()) {
            scheduleName += " · " + snapshot.syncLabel;
        }
        views.setTextViewText(ImageResources.scheduleNameText, scheduleName);
        views.setTextViewText(ImageResources.summaryText, summaryText(snapshot));

        Intent adapterIntent = new Intent(context, TodayWidgetService.class);
        adapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        adapterIntent.putExtra("extra_is_wide", wide);
        // The data URI below is built from the whole intent, extras included, so this timestamp
        // makes the URI differ on every build.
        adapterIntent.putExtra("snapshotVersion", System.currentTimeMillis());
        // Each widget gets its own backing factory through a distinct Intent URI.
        adapterIntent.setData(Uri.parse(adapterIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(ImageResources.courseList, adapterIntent);
        views.setEmptyView(ImageResources.courseList, ImageResources.emptyView);

        // Order here is sync error, out of term, no schedule, synced with no courses today, then
        // never synced; summaryText checks hasData first, so hasData false with outOfTerm true
        // gives an out-of-term message but a waiting summary.
        if (snapshot.syncError) {
            views.setTextViewText(ImageResources.emptyIcon, "↻");
            views.setTextViewText(ImageResources.emptyTitle, "需要同步");
            views.setTextViewText(ImageResources.emptySubtitle, "打开应用检查课表");
        } else if (snapshot.outOfTerm) {
            views.setTextViewText(ImageResources.emptyIcon, "—");
            views.setTextViewText(ImageResources.emptyTitle, "当前不在学期内");
            views.setTextViewText(ImageResources.emptySubtitle, "打开应用切换或更新课表");
        } else if (snapshot.isEmpty) {
            views.setTextViewText(ImageResources.emptyIcon, "＋");
            views.setTextViewText(ImageResources.emptyTitle, "还没有课表");
            views.setTextViewText(ImageResources.emptySubtitle, "打开应用添加课程");
        } else if (snapshot.hasData) {
            views.setTextViewText(ImageResources.emptyIcon, "✓");
            views.setTextViewText(ImageResources.emptyTitle, "今天没有课");
            views.setTextViewText(ImageResources.emptySubtitle, wide ? "好好享受这一天吧" : "好好放松一下");
        } else {
            views.setTextViewText(ImageResources.emptyIcon, "↻");
            views.setTextViewText(ImageResources.emptyTitle, "打开应用同步");
            views.setTextViewText(ImageResources.emptySubtitle, "同步后显示今日课程");
        }

        Intent openApp = new Intent(context, MainActivity.class);
        openApp.setAction(Intent.ACTION_MAIN);
        openApp.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0 with FLAG_UPDATE_CURRENT gives all widgets one shared PendingIntent.
        PendingIntent openPendingIntent = PendingIntent.getActivity(
            context,
            0,
            openApp,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        views.setOnClickPendingIntent(ImageResources.widgetRoot, openPendingIntent);
        views.setPendingIntentTemplate(ImageResources.courseList, openPendingIntent);
        return views;
    }

    /**
     * The first matching check wins; e.g. upcomingCount 3 gives 还剩 3 节, while courses present with
     * upcomingCount 0 give the done-for-today label.
     */
    private String summaryText(WidgetRepository.WidgetSnapshot snapshot) {
        if (snapshot.syncError) return "需同步";
        if (!snapshot.hasData) return "等待同步";
        if (snapshot.isEmpty) return "暂无课表";
        if (snapshot.outOfTerm) return "学期外";
        if (snapshot.courses.isEmpty()) return "今日无课";
        if (snapshot.upcomingCount <= 0) return "今日完成";
        return "还剩 " + snapshot.upcomingCount + " 节";
    }

    /**
     * Uses a new instance made through the no-arg constructor and only replaces views, so the
     * caller must notify list data itself; a non-provider class fails the cast.
     */
    static void refreshWidgets(Context context, AppWidgetManager manager, int[] widgetIds, Class<?> providerClass) {
        try {
            BaseTodayWidgetProvider provider = (BaseTodayWidgetProvider) providerClass.getDeclaredConstructor().newInstance();
            for (int widgetId : widgetIds) {
                manager.updateAppWidget(widgetId, provider.buildViews(context, widgetId));
            }
        } catch (Exception error) {
            // Failures are ignored; widgets not updated keep their previous views.
        }
    }
}
