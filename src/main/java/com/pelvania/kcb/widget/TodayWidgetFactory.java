/*
 * Supplies rows for the widget's course list. onDataSetChanged reloads items from a fresh
 * WidgetRepository snapshot, moving entries with status 1 to the end, and getViewAt turns one
 * entry into a row whose layout, colors and badge depend on the wide flag and the entry's status.
 * getCount and getViewAt only see what the last reload stored in items.
 */
package com.pelvania.kcb.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.pelvania.hybrid.IconResources;
import com.pelvania.hybrid.ImageResources;
import com.pelvania.hybrid.LayoutResources;

import java.util.ArrayList;
import java.util.List;

public class TodayWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;
    private final boolean wide;
    /**
     * Reordered copy of the snapshot's courses; cleared on every reload and on destroy.
     */
    private final List<WidgetRepository.CourseEntry> items = new ArrayList<>();

    /**
     * Fixed grays for finished rows and the muted badge; green and blue match the provider's
     * summary and week colors.
     */
    private static final int mutedColor = Color.parseColor("#B4BAC8");
    private static final int dimColor = Color.parseColor("#9AA1B1");
    private static final int lightColor = Color.parseColor("#CBD1DD");
    private static final int greenColor = Color.parseColor("#27866F");
    private static final int blueColor = Color.parseColor("#4C70D9");

    TodayWidgetFactory(Context context, boolean wide) {
        this.context = context;
        this.wide = wide;
    }

    @Override public void onCreate() {}

    @Override
    public void onDataSetChanged() {
        // Clearing first keeps a reload from appending a second copy of every course.
        items.clear();
        WidgetRepository.WidgetSnapshot snapshot = WidgetRepository.readSnapshot(context);
        // Unfinished courses first, finished ones at the end.
        for (WidgetRepository.CourseEntry item : snapshot.courses) {
            // Two passes keep the snapshot order within each group; e.g. statuses [1, 2, 3, 1]
            // become [2, 3, 1, 1].
            if (item.status != 1) items.add(item);
        }
        for (WidgetRepository.CourseEntry item : snapshot.courses) {
            if (item.status == 1) items.add(item);
        }
    }

    @Override public void onDestroy() { items.clear(); }
    @Override public int getCount() { return items.size(); }
    @Override public RemoteViews getLoadingView() { return null; }
    /**
     * Two row layouts exist, but one factory only ever inflates the one chosen by wide.
     */
    @Override public int getViewTypeCount() { return 2; }
    /**
     * Ids are positions and not stable, since a reload can reorder or drop entries.
     */
    @Override public long getItemId(int position) { return position; }
    @Override public boolean hasStableIds() { return false; }

    @Override
    public RemoteViews getViewAt(int position) {
        // Positions outside the current list return null instead of throwing.
        if (position < 0 || position >= items.size()) return null;
        WidgetRepository.CourseEntry item = items.get(position);
        boolean finished = item.status == 1;
        RemoteViews row = new RemoteViews(context.getPackageName(), wide ? LayoutResources.courseItemWide : LayoutResources.courseItem);
        WidgetTextScaler.applyCourseTextSizes(row, context, wide);
        // Finished rows use fixed grays for location and icon; other rows use the course's own
        // color.
        int locationColor = finished ? dimColor : item.color;
        int iconColor = finished ? lightColor : item.color;
        row.setTextViewText(ImageResources.courseName, item.name);
        row.setTextViewText(ImageResources.courseLocation, item.location);
        row.setTextColor(ImageResources.courseLocation, locationColor);
        row.setInt(ImageResources.courseCard, "setBackgroundResource", cardBackgroundFor(item.colorName, finished));

        if (wide) {
            row.setInt(ImageResources.courseIconWide, "setColorFilter", iconColor);
            row.setTextViewText(ImageResources.courseEndLabel, item.endLabel);
            row.setTextColor(ImageResources.courseName, finished ? item.secondaryTextColor : item.textColor);
            row.setTextColor(ImageResources.courseEndLabel, mutedColor);
            row.setTextViewText(ImageResources.courseDetail, item.detail);
            row.setTextColor(ImageResources.courseDetail, item.secondaryTextColor);
            // Badge choice: status 2 gets the in-class label, status 3 shows statusText only when
            // it is non-empty, finished gets the ended label, and anything else hides the badge;
            // e.g. status 3 with null statusText ends up hidden.
            if (item.status == 2) {
                row.setViewVisibility(ImageResources.courseBadge, View.VISIBLE);
                row.setTextViewText(ImageResources.courseBadge, "上课中");
                row.setTextColor(ImageResources.courseBadge, greenColor);
                row.setInt(ImageResources.courseBadge, "setBackgroundResource", IconResources.badgeOngoing);
            } else if (item.status == 3 && item.statusText != null && !item.statusText.isEmpty()) {
                row.setViewVisibility(ImageResources.courseBadge, View.VISIBLE);
                row.setTextViewText(ImageResources.courseBadge, item.statusText);
                row.setTextColor(ImageResources.courseBadge, blueColor);
                row.setInt(ImageResources.courseBadge, "setBackgroundResource", IconResources.badgeUpcoming);
            } else if (finished) {
                row.setViewVisibility(ImageResources.courseBadge, View.VISIBLE);
                row.setTextViewText(ImageResources.courseBadge, "已结束");
                row.setTextColor(ImageResources.courseBadge, mutedColor);
                row.setInt(ImageResources.courseBadge, "setBackgroundResource", IconResources.courseBackgroundFinished);
            } else {
                row.setViewVisibility(ImageResources.courseBadge, View.GONE);
            }
        } else {
            row.setInt(ImageResources.courseIcon, "setColorFilter", iconColor);
            row.setTextColor(ImageResources.courseName, finished ? item.secondaryTextColor : item.textColor);
            // Narrow rows prefer shortDetail and fall back to sectionLabel when it is null or
            // empty.
            row.setTextViewText(ImageResources.courseDetail, item.shortDetail == null || item.shortDetail.isEmpty() ? item.sectionLabel : item.shortDetail);
            row.setTextColor(ImageResources.courseDetail, item.secondaryTextColor);
            row.setInt(ImageResources.courseLiveDot, "setColorFilter", item.color);
            // The live dot is tinted with the course color but shown only for status 2.
            row.setViewVisibility(ImageResources.courseLiveDot, item.status == 2 ? View.VISIBLE : View.GONE);
        }
        // The empty fill-in intent is what makes a row tap fire the provider's PendingIntent
        // template unchanged.
        row.setOnClickFillInIntent(ImageResources.courseItemRoot, new Intent());
        return row;
    }

    /**
     * Finished always wins over colorName, and unknown names fall back to blue; colorName must be
     * non-null for unfinished entries, because a switch on a null String throws
     * NullPointerException.
     */
    private static int cardBackgroundFor(String colorName, boolean finished) {
        if (finished) return IconResources.courseBackgroundFinished;
        switch (colorName) {
            case "blue": return IconResources.courseBackgroundBlue;
            case "green": return IconResources.courseBackgroundGreen;
            case "orange": return IconResources.courseBackgroundOrange;
            case "pink": return IconResources.courseBackgroundPink;
            case "purple": return IconResources.courseBackgroundPurple;
            case "yellow": return IconResources.courseBackgroundYellow;
            default: return IconResources.courseBackgroundBlue;
        }
    }
}
