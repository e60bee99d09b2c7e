/*
 * Checks MainActivity's own behaviour, not its bridges: window insets reaching the page as CSS
 * variables and a keyboard event, a crashed renderer recovered once, a handoff that hides and
 * pauses the page, memory pressure reported to the page, the page holding the back gesture, and
 * selection menus filtered. launch() clears the static recovery time and enables back-invoked
 * callbacks. It then keeps the controller so a test can see whether the activity was recreated.
 * Many effects are posted with delays, so tests advance the main looper by fixed amounts through
 * idle().
 */
package com.pelvania.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.pelvania.kcb.start.StartApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity's own jobs, on the activity the start command launches. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
    /**
     * Event name expected in the script MainActivity evaluates when it tells the page memory is
     * short.
     */
    private static final String PRESSURE = "kcb:native-memory-pressure";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView page;

    @Before
    public void launch() {
        // lastRecoveryTime is static and outlives a single activity, so it is cleared before each
        // launch; that way each test's first renderer crash counts as the first.
        ReflectionHelpers.setStaticField(MainActivity.class, "lastRecoveryTime", 0L);
        // The manifest flag android:enableOnBackInvokedCallback (API 33), which aapt v1 against the
        // API 29 framework cannot compile; without it Android ignores MainActivity's back callback.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        // The controller is kept because recreation swaps the activity it holds, which the
        // renderer test compares against.
        controller = StartApp.launch();
        activity = controller.get();
        webView = StartApp.webView(activity);
        page = shadowOf(webView);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void insetsReachPageAsCssVariablesAndKeyboardOffsetOncePerChange() {
        // At xxhdpi one CSS pixel is three device pixels, so the 96 px top and 48 px bottom bars
        // arrive as 32px and 16px.
        dispatchInsets(false);
        String js = page.getLastEvaluatedJavascript();
        assertTrue(js, js.contains("'--safe-area-inset-top','32px'") && js.contains("'--safe-area-inset-bottom','16px'"));
        // The script compares the page's stored keyboard offset p.k with the new one, here 0, so
        // the page fires its event only when the offset changes.
        assertTrue(js, js.contains("if(p.k!==0)") && js.contains("k:0}"));
        // Answering true plays the page reporting that it applied the script.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");

        // Keyboard up: the bottom inset moves into the offset, and the page gets the event.
        dispatchInsets(true);
        // With the keyboard up the bottom inset becomes 0px, and the 900 px IME height becomes an
        // offset of 300 after dividing by the density of 3.
        js = page.getLastEvaluatedJavascript();
        assertTrue(js, js.contains("'--safe-area-inset-bottom','0px'") && js.contains("{detail:{offset:300}}"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // The same insets again: the page already has them, nothing is sent.
        webView.evaluateJavascript("marker", null);
        dispatchInsets(true);
        // The marker still being last shows that the repeated insets produced no script.
        assertEquals("marker", page.getLastEvaluatedJavascript());
    }

    @Test
    public void rendererGoneRecreatesOnceThenShowsErrorOverlay() {
        // Returning true marks the crash as handled. The old WebView is destroyed, and within 200
        // ms the activity is recreated, so the controller holds a new instance.
        assertTrue(page.getWebViewClient().onRenderProcessGone(webView, null));
        assertTrue(page.wasDestroyCalled());
        idle(200);
        MainActivity second = controller.get();
        assertNotSame(activity, second);

        WebView secondView = StartApp.webView(second);
        // A second crash soon after the first is not recovered again: the activity stays the same
        // and the start error title is shown instead.
        assertTrue(shadowOf(secondView).getWebViewClient().onRenderProcessGone(secondView, null));
        idle(200);
        assertSame(second, controller.get());
        ArrayList<View> title = new ArrayList<>();
        second.getWindow().getDecorView().findViewsWithText(
            title, second.getString(StringResources.startErrorTitle), View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText collects the views whose text matches the error title, and the first
        // must be on screen.
        assertTrue(title.get(0).isShown());
    }

    @Test
    public void handoffPausesPageAndReturnsOnFailureOrFocus() {
        // onSuccess hides the WebView, pauses it and sends the memory pressure event to the page.
        activity.onSuccess();
        assertTrue(webView.getVisibility() == View.INVISIBLE && page.wasOnPauseCalled());
        assertTrue(page.getLastEvaluatedJavascript().contains(PRESSURE));
        // onFailure undoes the handoff: the WebView is visible again and resumed.
        activity.onFailure();
        assertTrue(webView.getVisibility() == View.VISIBLE && page.wasOnResumeCalled());

        activity.onSuccess();
        // Regaining window focus after a successful handoff brings the page back after a delay:
        // still hidden at 1400 ms, visible by 1600 ms.
        activity.onWindowFocusChanged(true);
        idle(1400);
        assertEquals(View.INVISIBLE, webView.getVisibility());
        idle(200);
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void trimMemoryTellsPageFromRunningLowUp() {
        webView.evaluateJavascript("marker", null);
        // RUNNING_MODERATE sends nothing, so the marker stays last; RUNNING_LOW does send the
        // pressure event.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertEquals("marker", page.getLastEvaluatedJavascript());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(page.getLastEvaluatedJavascript().contains(PRESSURE));
    }

    @Test
    public void courseEditorNoteHoldsBackForPageRegisteringOnce() {
        CourseEditorNoteBridge back = (CourseEditorNoteBridge) page.getJavascriptInterface("KcbBack");
        // Reads the dispatcher's private callback list so registrations can be counted directly.
        List<?> registered = ReflectionHelpers.getField(activity.getOnBackInvokedDispatcher(), "mCallbacks");
        int before = registered.size();
        back.setCourseEditorNoteActive(true);
        // The repeated call must not add a second callback. Registration is posted, hence idle(0)
        // before counting.
        back.setCourseEditorNoteActive(true);
        idle(0);
        assertEquals(before + 1, registered.size());
        OnBackInvokedCallback top =
            activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback();
        // Invoking the top back callback forwards the gesture to the page as a backButton event
        // with canGoBack false, and the activity keeps running.
        top.onBackInvoked();
        assertEquals("window.dispatchEvent(new CustomEvent(\"backButton\", {detail: {canGoBack: false}}))",
            page.getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());

        back.setCourseEditorNoteActive(false);
        // Two deactivations remove the one callback, so the count returns to where it started.
        back.setCourseEditorNoteActive(false);
        idle(0);
        assertEquals(before, registered.size());
    }

    @Test
    public void webViewActionModeHasMenuClearedOtherViewsPassThrough() {
        // The WebView's parent is the host that intercepts action modes; a second child shows
        // which views it leaves alone.
        SelectionActionModeHost host = (SelectionActionModeHost) webView.getParent();
        TextView other = new TextView(activity);
        host.addView(other);
        // The WebView's floating selection menu comes back empty, while the plain TextView keeps
        // both items from filling().
        assertEquals(0, webView.startActionMode(filling(), ActionMode.TYPE_FLOATING).getMenu().size());
        assertEquals(2, other.startActionMode(filling(), ActionMode.TYPE_FLOATING).getMenu().size());
    }

    /**
     * Sends system bars of 96 px top and 48 px bottom to the decor view, plus a 900 px IME at the
     * bottom when keyboard is true, then idles 50 ms so the resulting script is evaluated.
     */
    private void dispatchInsets(boolean keyboard) {
        Insets bars = Insets.of(0, 96, 0, 48);
        // Bars are set both as visible and as ignoring visibility, so either query of the insets
        // sees them.
        WindowInsetsCompat.Builder builder = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), bars)
            .setInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars(), bars);
        if (keyboard) {
            builder.setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900))
                .setVisible(WindowInsetsCompat.Type.ime(), true);
        }
        ViewCompat.dispatchApplyWindowInsets(activity.getWindow().getDecorView(), builder.build());
        idle(50);
    }

    /**
     * Advances the main looper's clock by ms, running every task due by then.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A selection callback that fills the menu with two items. */
    private static ActionMode.Callback filling() {
        // Only onCreateActionMode adds items and the other callbacks do nothing, so the menu size
        // shows creation plus any clearing by the host.
        return new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                menu.add("Copy");
                menu.add("Share");
                return true;
            }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) {}
        };
    }
}
