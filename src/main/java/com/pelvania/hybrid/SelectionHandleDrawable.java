/*
 * A Drawable that wraps the platform's text selection handle image and recolours it while drawing.
 * Each nested subclass picks one handle attribute. inflate resolves that attribute against a fresh
 * Material Light theme, falls back to a plain white circle, and keeps a mutated copy as the
 * delegate. The colour comes from one static accent shared by every instance; restoreAccent and
 * updateAccent set it, and draw applies it whenever it differs from the last colour used.
 */
package com.pelvania.hybrid;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** 为三个文本选择 handle 提供强调色 tint。 */
@Keep
public abstract class SelectionHandleDrawable extends Drawable {

    private static final String PREFS = "kcb_selection_colors";
    private static final String ACCENT_KEY = "accent";

    /**
     * volatile, so a value written by restoreAccent or updateAccent is seen by the next draw on
     * any thread.
     */
    private static volatile int accent = Color.rgb(0x4C, 0x7D, 0xF0);

    /**
     * Replaces the accent with the saved value, or with the default when none is saved; it has to
     * run before handles draw for the saved colour to appear on the first draw.
     */
    static void restoreAccent(Context context) {
        accent = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(ACCENT_KEY, Color.rgb(0x4C, 0x7D, 0xF0));
    }

    /**
     * Returns false without writing when the colour is unchanged. The new value is saved
     * asynchronously with apply, and existing handles are not invalidated here, so they pick up
     * the colour on their next draw.
     */
    static boolean updateAccent(Context context, int color) {
        if (accent == color) return false;
        accent = color;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(ACCENT_KEY, color).apply();
        return true;
    }

    @Keep
    public static final class Left extends SelectionHandleDrawable {
        public Left() {
            super(android.R.attr.textSelectHandleLeft);
        }
    }

    @Keep
    public static final class Center extends SelectionHandleDrawable {
        public Center() {
            super(android.R.attr.textSelectHandle);
        }
    }

    @Keep
    public static final class Right extends SelectionHandleDrawable {
        public Right() {
            super(android.R.attr.textSelectHandleRight);
        }
    }

    /**
     * handleAttribute is the theme attribute that inflate resolves. delegate stays null until
     * inflate. drawnAccent is the last accent set on the delegate, with 0 meaning none has been
     * applied yet.
     */
    private final int handleAttribute;
    private Drawable delegate;
    private int alpha = 255;
    private ColorFilter colorFilter;
    private int drawnAccent;

    protected SelectionHandleDrawable(int handleAttribute) {
        this.handleAttribute = handleAttribute;
    }

    @Override
    public void setAlpha(int alpha) {
        // The alpha is only stored here; draw passes it to the delegate each time.
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // While an external filter is set it replaces the accent tint. Resetting drawnAccent makes
        // the next draw reapply the accent once the filter is cleared with null.
        this.colorFilter = colorFilter;
        drawnAccent = 0;
        if (delegate != null) delegate.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Handles have transparent areas around their shape, so the drawable reports itself as
        // translucent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void inflate(Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
        throws IOException, XmlPullParserException {
        super.inflate(resources, parser, attrs, theme);
        // A new theme is used instead of the one passed in, so the handle always comes from the
        // platform Material Light style whatever the app's theme is.
        Resources.Theme systemTheme = resources.newTheme();
        systemTheme.applyStyle(android.R.style.Theme_Material_Light, true);
        TypedArray values = systemTheme.obtainStyledAttributes(new int[] { handleAttribute });
        try {
            delegate = values.getDrawable(0);
        } finally {
            values.recycle();
        }
        if (delegate == null) {
            GradientDrawable fallback = new GradientDrawable();
            fallback.setShape(GradientDrawable.OVAL);
            // The fallback is 24 dp, e.g. 72 px at density 3.0; Math.max keeps it at least 1 px
            // even at a tiny density.
            int size = Math.max(1, Math.round(24f * resources.getDisplayMetrics().density));
            fallback.setSize(size, size);
            fallback.setColor(Color.WHITE);
            delegate = fallback;
        }
        // 多个 Drawable 可能共享系统常量状态；只能给副本内部的 shape 状态注入颜色。
        delegate = delegate.mutate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (delegate == null) return;
        delegate.setBounds(getBounds());
        delegate.setAlpha(alpha);
        // The tint is set only when no external filter is present and the accent has changed since
        // the last draw. SRC_IN keeps the handle's shape and alpha but replaces its colour with
        // the accent.
        if (colorFilter == null && drawnAccent != accent) {
            drawnAccent = accent;
            delegate.setColorFilter(drawnAccent, PorterDuff.Mode.SRC_IN);
        }
        delegate.draw(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        // Before inflate there is no delegate, so the size is reported as 1 by 1.
        return delegate == null ? 1 : delegate.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return delegate == null ? 1 : delegate.getIntrinsicHeight();
    }
}
