/*
 * Sets widget text sizes in SP through RemoteViews, choosing one size set for wide layouts and a
 * smaller one otherwise. When the system font scale exceeds 1.15, each size is reduced so the
 * on-screen growth stops at that factor.
 */
package com.pelvania.kcb.widget;

import android.content.Context;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.pelvania.hybrid.ImageResources;

/**
 * Sets RemoteViews text sizes in SP, compensating for a system font scale above 1.15x so that
 * text grows at most by that factor.
 */
abstract class WidgetTextScaler {
    /**
     * At or below this font scale, sizes are passed through unchanged.
     */
    private static final float MAX_UNCOMPENSATED_FONT_SCALE = 1.15f;

    /**
     * The wide branch sizes five course views and the narrow one three; in narrow layouts the end
     * label and badge keep whatever size they already had.
     */
    static void applyCourseTextSizes(RemoteViews views, Context context, boolean wide) {
        if (wide) {
            setScaledTextSize(views, context, ImageResources.courseLocation, 10.5f);
            setScaledTextSize(views, context, ImageResources.courseEndLabel, 8.0f);
            setScaledTextSize(views, context, ImageResources.courseName, 11.5f);
            setScaledTextSize(views, context, ImageResources.courseDetail, 8.2f);
            setScaledTextSize(views, context, ImageResources.courseBadge, 8.2f);
        } else {
            setScaledTextSize(views, context, ImageResources.courseLocation, 9.5f);
            setScaledTextSize(views, context, ImageResources.courseName, 10.2f);
            setScaledTextSize(views, context, ImageResources.courseDetail, 7.5f);
        }
    }

    /**
     * Both branches size the same eight views, so switching width never leaves a header view at
     * the other layout's size.
     */
    static void applyDetailTextSizes(RemoteViews views, Context context, boolean wide) {
        if (wide) {
            setScaledTextSize(views, context, ImageResources.weekdayText, 17f);
            setScaledTextSize(views, context, ImageResources.weekText, 10.5f);
            setScaledTextSize(views, context, ImageResources.scheduleNameText, 9.5f);
            setScaledTextSize(views, context, ImageResources.dateText, 10f);
            setScaledTextSize(views, context, ImageResources.summaryText, 9.5f);
            setScaledTextSize(views, context, ImageResources.emptyIcon, 16f);
            setScaledTextSize(views, context, ImageResources.emptyTitle, 13.5f);
            setScaledTextSize(views, context, ImageResources.emptySubtitle, 10f);
        } else {
            setScaledTextSize(views, context, ImageResources.weekdayText, 15f);
            setScaledTextSize(views, context, ImageResources.weekText, 9.5f);
            setScaledTextSize(views, context, ImageResources.scheduleNameText, 8.5f);
            setScaledTextSize(views, context, ImageResources.dateText, 8.5f);
            setScaledTextSize(views, context, ImageResources.summaryText, 8f);
            setScaledTextSize(views, context, ImageResources.emptyIcon, 14f);
            setScaledTextSize(views, context, ImageResources.emptyTitle, 12f);
            setScaledTextSize(views, context, ImageResources.emptySubtitle, 9f);
        }
    }

    /**
     * Because SP is multiplied by fontScale on screen, dividing by it caps growth. Example:
     * fontScale 1.3 turns 10 sp into about 8.85 sp, which renders like 11.5, exactly 1.15 times
     * the design size. A zero or negative scale is treated as no scaling.
     */
    static float scaledSize(Context context, float designSp) {
        final float platformScale = context.getResources().getConfiguration().fontScale;
        if (platformScale <= 0f || platformScale <= MAX_UNCOMPENSATED_FONT_SCALE) {
            return designSp;
        }
        return designSp * MAX_UNCOMPENSATED_FONT_SCALE / platformScale;
    }

    private static void setScaledTextSize(RemoteViews views, Context context, int viewId, float designSp) {
        views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, scaledSize(context, designSp));
    }
}
