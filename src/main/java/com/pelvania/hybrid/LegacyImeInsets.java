/*
 * Measures how much of an anchor view the soft keyboard covers on API 24 to 29. It adds a
 * one-pixel-wide, full-height transparent panel window that the keyboard resizes, then compares
 * that window's visible frame with the anchor's screen bounds. attach registers listeners and adds
 * the panel, and layout events on either view coalesce through scheduleUpdate into one posted
 * deferredUpdate. applyInsets measures, stores the overlap in InsetsCache and calls
 * onInsetsChanged when it changed. computeInsetsHeight then returns the cached value while the
 * anchor has not moved.
 */
package com.pelvania.hybrid;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * Measures the keyboard overlap of an anchor view through an invisible,
 * non-focusable panel window on API 24 to 29.
 */
final class LegacyImeInsets {
  private final Activity activity;
  private final View anchorView;
  private final Runnable onInsetsChanged;
  private final WindowManager windowManager;
  /**
   * Scratch buffers reused by measureAnchor and applyInsets; viewRect holds the anchor's most
   * recently measured screen bounds.
   */
  private final int[] locationOnScreen = new int[2];
  private final Rect viewRect = new Rect();
  private final Rect visibleFrame = new Rect();
  private final InsetsCache cache = new InsetsCache();

  /**
   * True between attach and detach; updates run only while it is set.
   */
  private boolean active;
  /**
   * Set by release, after which attach does nothing.
   */
  private boolean released;
  /**
   * Set while a deferredUpdate is posted, so many layout events within one frame lead to a single
   * measurement.
   */
  private boolean updatePending;
  private View legacyView;

  /**
   * Clears the flag before measuring so that a layout caused by this pass can schedule the next
   * one.
   */
  private final Runnable deferredUpdate = () -> {
    updatePending = false;
    applyInsets();
  };

  /**
   * Registered on the panel view, whose layout changes when the keyboard resizes its window.
   */
  private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener =
      this::scheduleUpdate;

  /**
   * Registered on the anchor, so moving or resizing the anchor triggers a new measurement.
   */
  private final View.OnLayoutChangeListener layoutChangeListener =
      (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> scheduleUpdate();

  /**
   * The panel uses the anchor's window token, so it is added when the anchor attaches and removed
   * when it detaches.
   */
  private final View.OnAttachStateChangeListener attachListener =
      new View.OnAttachStateChangeListener() {
        @Override public void onViewAttachedToWindow(View v) { addLegacyView(); }
        @Override public void onViewDetachedFromWindow(View v) { detachLegacyView(); }
      };

  LegacyImeInsets(Activity activity, View anchorView, Runnable onInsetsChanged) {
    this.activity = activity;
    this.anchorView = anchorView;
    this.onInsetsChanged = onInsetsChanged;
    this.windowManager = activity.getWindowManager();
  }

  /**
   * API 24 (N) through 29 (Q), inclusive.
   */
  static boolean isSupportedSdk(int sdkInt) { return sdkInt >= Build.VERSION_CODES.N && sdkInt <= Build.VERSION_CODES.Q; }

  /**
   * Registers the anchor listeners once per active period; calling it again only retries adding
   * the panel and schedules an update.
   */
  void attach() {
    if (released || !isSupportedSdk(Build.VERSION.SDK_INT)) return;
    if (!active) {
      active = true;
      anchorView.addOnAttachStateChangeListener(attachListener);
      anchorView.addOnLayoutChangeListener(layoutChangeListener);
    }
    addLegacyView();
    scheduleUpdate();
  }

  /**
   * Undoes attach and removes the panel and any pending update; attach can be called again unless
   * release has been called.
   */
  void detach() {
    active = false;
    anchorView.removeOnAttachStateChangeListener(attachListener);
    anchorView.removeOnLayoutChangeListener(layoutChangeListener);
    detachLegacyView();
  }

  void release() {
    detach();
    released = true;
  }

  /**
   * Returns the cached overlap only while the anchor still has the bounds it had when that overlap
   * was measured; otherwise it returns 0 until the next applyInsets.
   */
  int computeInsetsHeight() {
    if (!active || !measureAnchor()) return 0;
    return cache.cachedInset(viewRect.left, viewRect.top, viewRect.right, viewRect.bottom);
  }

  boolean isAnchor(View view) { return anchorView == view; }

  /**
   * Drops the cached value, so the next measurement counts as a change and calls onInsetsChanged
   * even if the overlap is the same.
   */
  void reset() {
    cache.invalidate();
    scheduleUpdate();
  }

  /**
   * Adds the panel only when active, not released, not already added, and when both the anchor and
   * the activity are usable.
   */
  private void addLegacyView() {
    if (!active || released || legacyView != null || !anchorView.isAttachedToWindow()
        || activity.isFinishing() || activity.isDestroyed()) return;
    View view = new View(activity);
    view.setBackgroundColor(Color.TRANSPARENT);
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    view.setFocusable(false);
    view.setClickable(false);
    // The window takes no input because it is neither focusable nor touchable. With
    // FLAG_ALT_FOCUSABLE_IM alongside FLAG_NOT_FOCUSABLE it is still laid out with respect to the
    // input method, and SOFT_INPUT_ADJUST_RESIZE makes its visible frame shrink when the keyboard
    // shows.
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
        1,
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
        PixelFormat.TRANSPARENT);
    params.gravity = Gravity.START | Gravity.TOP;
    // A panel window needs its parent application window's token.
    params.token = anchorView.getApplicationWindowToken();
    params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
    params.setTitle("KcbLegacyImeInsets");
    // The listener is added before addView so that the new window's first layout is seen.
    view.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    try {
      windowManager.addView(view, params);
      legacyView = view;
      scheduleUpdate();
    } catch (RuntimeException e) {
      view.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
      try { windowManager.removeViewImmediate(view); } catch (IllegalArgumentException ignored) {}
      Log.w("KcbLegacyImeInsets", "Unable to attach legacy IME measurement window", e);
    }
  }

  /**
   * Reads the root insets and the panel's visible frame and computes the overlap. It calls
   * onInsetsChanged only when the cache reports a change in bounds or value.
   */
  private void applyInsets() {
    if (!active || legacyView == null || !legacyView.isAttachedToWindow()
        || !measureAnchor()) return;
    WindowInsets rootInsets = anchorView.getRootView().getRootWindowInsets();
    if (rootInsets == null) return;
    // Uses the bottom navigation inset, raised to the display cutout's safe bottom inset on API 28
    // and up; an overlap no larger than this counts as no keyboard.
    int navigationInset = rootInsets.getStableInsetBottom();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && rootInsets.getDisplayCutout() != null) {
      navigationInset = Math.max(navigationInset, rootInsets.getDisplayCutout().getSafeInsetBottom());
    }
    legacyView.getWindowVisibleDisplayFrame(visibleFrame);
    if (visibleFrame.isEmpty()) return;
    int overlap = computeOverlap(viewRect.top, viewRect.bottom, visibleFrame.top,
        visibleFrame.bottom, navigationInset);
    // A -1 means the frame and the anchor do not intersect, and the previously cached value is
    // kept.
    if (overlap < 0) return;
    if (cache.update(viewRect.left, viewRect.top, viewRect.right, viewRect.bottom, overlap)) {
      onInsetsChanged.run();
    }
  }

  /**
   * Fills viewRect with the anchor's screen bounds; returns false when the anchor is detached or
   * has zero size, leaving viewRect unchanged.
   */
  private boolean measureAnchor() {
    if (!anchorView.isAttachedToWindow() || anchorView.getWidth() <= 0
        || anchorView.getHeight() <= 0) return false;
    anchorView.getLocationOnScreen(locationOnScreen);
    viewRect.set(
        locationOnScreen[0],
        locationOnScreen[1],
        locationOnScreen[0] + anchorView.getWidth(),
        locationOnScreen[1] + anchorView.getHeight());
    return true;
  }

  /**
   * Cancels pending work and invalidates the cache before removing the panel, so
   * computeInsetsHeight returns 0 after a detach.
   */
  private void detachLegacyView() {
    anchorView.removeCallbacks(deferredUpdate);
    updatePending = false;
    cache.invalidate();
    View view = legacyView;
    legacyView = null;
    if (view == null) return;
    // Removing a listener from a ViewTreeObserver that is no longer alive throws, hence the check.
    if (view.getViewTreeObserver().isAlive()) {
      view.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
    }
    // removeViewImmediate throws IllegalArgumentException when the view is not attached to the
    // window manager; that case is ignored.
    try { windowManager.removeViewImmediate(view); }
    catch (IllegalArgumentException ignored) {}
  }

  /**
   * Posts at most one update to the next animation frame, and only while active with a panel
   * present.
   */
  private void scheduleUpdate() {
    if (!active || legacyView == null || updatePending) return;
    updatePending = true;
    anchorView.postOnAnimation(deferredUpdate);
  }

  /**
   * Returns how far the visible frame cuts off the bottom of the view, 0 when that is no more
   * than the navigation inset, or -1 when either range is empty or they do not intersect.
   */
  static int computeOverlap(int viewTop, int viewBottom, int visibleTop, int visibleBottom,
      int navigationInset) {
    if (viewBottom <= viewTop || visibleBottom <= visibleTop) return -1;
    if (visibleBottom <= viewTop || visibleTop >= viewBottom) return -1;
    // Example: view 100..2000, visible 0..1200 and inset 126 give 800. With the keyboard hidden
    // and the visible bottom at 1874, the overlap is 126, which does not exceed the inset, so the
    // result is 0.
    int overlap = Math.max(0, viewBottom - visibleBottom);
    return overlap <= Math.max(0, navigationInset) ? 0 : overlap;
  }

  /**
   * Holds the anchor bounds and overlap from the last applyInsets so that a later read can tell
   * whether the value still applies.
   */
  static final class InsetsCache {
    private boolean valid;
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int inset;

    void invalidate() {
      valid = false;
      inset = 0;
    }

    /**
     * Stores the values and returns true on the first update after invalidation or when any of
     * them differs.
     */
    boolean update(int left, int top, int right, int bottom, int inset) {
      boolean changed = !valid
          || this.inset != inset
          || this.left != left
          || this.top != top
          || this.right != right
          || this.bottom != bottom;
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
      this.inset = inset;
      valid = true;
      return changed;
    }

    /**
     * Returns the stored inset only for identical bounds while valid, and 0 otherwise.
     */
    int cachedInset(int left, int top, int right, int bottom) {
      return valid
          && this.left == left
          && this.top == top
          && this.right == right
          && this.bottom == bottom
          ? inset
          : 0;
    }
  }
}
