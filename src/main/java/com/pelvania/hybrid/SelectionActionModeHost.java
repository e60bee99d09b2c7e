/*
 * Child views' startActionModeForChild calls bubble up to this CoordinatorLayout. Both overloads
 * run the callback through wrapCallback before the default handling, so a WebView's action mode
 * still starts, prepares and finishes through its own callback but ends up showing no items.
 * Callbacks from other views pass through untouched.
 */
package com.pelvania.hybrid;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/** 包装 WebView 发起的 action mode 回调，清空其菜单项。 */
public final class SelectionActionModeHost extends CoordinatorLayout {

    public SelectionActionModeHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null callback or one from a non-WebView view is returned unchanged. An already wrapped
     * callback is also returned as-is, so nested hosts do not stack wrappers.
     */
    static ActionMode.Callback wrapCallback(View originalView, ActionMode.Callback callback) {
        if (!(originalView instanceof WebView) || callback == null) return callback;
        if (callback instanceof ActionModeCallbackWrapper) return callback;
        return new ActionModeCallbackWrapper(callback);
    }

    @Override
    public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback) {
        return super.startActionModeForChild(originalView, wrapCallback(originalView, callback));
    }

    @Override
    public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback, int type) {
        return super.startActionModeForChild(originalView, wrapCallback(originalView, callback), type);
    }

    /** 转发给原回调，并在创建和准备时清空菜单。 */
    static final class ActionModeCallbackWrapper extends ActionMode.Callback2 {

        private final ActionMode.Callback delegate;

        ActionModeCallbackWrapper(ActionMode.Callback delegate) {
            this.delegate = delegate;
        }

        /**
         * Returns whether anything was removed; an empty menu gives false, so prepare does not
         * report a change that never happened.
         */
        private static boolean clearMenu(Menu menu) {
            if (menu.size() == 0) return false;
            menu.clear();
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The menu is cleared only when the delegate actually starts the mode; if it declines,
            // the mode is not shown and its menu is left alone.
            boolean started = delegate.onCreateActionMode(mode, menu);
            if (started) clearMenu(menu);
            return started;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The delegate runs first, so any items it adds are removed afterwards. The result is
            // true if items were removed even when the delegate reports no change; for example,
            // the delegate adds Copy and returns false, the menu is cleared, and true makes the
            // mode refresh.
            boolean prepared = delegate.onPrepareActionMode(mode, menu);
            return clearMenu(menu) || prepared;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return delegate.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            delegate.onDestroyActionMode(mode);
        }

        @Override
        public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
            if (delegate instanceof ActionMode.Callback2) {
                ((ActionMode.Callback2) delegate).onGetContentRect(mode, view, outRect);
            } else {
                super.onGetContentRect(mode, view, outRect);
            }
        }
    }
}
