/*
 * Hosts the Capacitor bridge WebView as the main screen and covers it with a native loading or
 * error overlay until the page proves it is ready. Each navigation bumps navigationId and
 * generation, and delayed callbacks capture those counters, so work from an earlier page or
 * attempt drops out. A page counts as ready only when its window token matches the one sent
 * through onFrontendReady and a visual-state callback (or a 1.2 s fallback) has fired. A 30 s
 * timeout shows the error state otherwise. JavaScript interfaces are injected only while the page
 * shares the app URL's origin, and system-bar, cutout and keyboard insets are pushed to the page
 * as CSS pixel variables, coalesced per animation frame. Renderer crashes, launches of another
 * activity over the WebView, back handling, display refresh rate and a development-only debug
 * button are handled here too.
 */
package com.pelvania.hybrid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.pelvania.kcb.eduimport.v2.EduImportV2Bridge;
import com.pelvania.kcb.story.StoryActivity;
import com.pelvania.kcb.widget.WidgetBridge;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.WebViewListener;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Activity that owns the single bridge WebView. onSuccess and onFailure bracket a launch of
 * another activity on top of it, as openStory shows.
 */
public class MainActivity extends com.getcapacitor.BridgeActivity implements ResultCallback {
    /**
     * Used as the background of the decor view, the WebView and its parent, so any gap left behind
     * the transparent system bars shows this same colour.
     */
    private static final int COLOR_BG = Color.rgb(238, 242, 251);
    /**
     * Static, so it outlives the instance that recreate() replaces. RecoveryHeuristics.isStale
     * compares it with the time of a renderer crash to choose between an automatic recreate and
     * the error overlay.
     */
    private static long lastRecoveryTime;

    /**
     * True from onStart until onStop or onDestroy. While it is false, the keyboard helper is not
     * attached and its change callbacks are ignored.
     */
    private boolean started;
    /**
     * Set by main-frame load errors, start failures and renderer crashes. It blocks every
     * readiness path, and only a new non-error navigation or retryLoad clears it.
     */
    private boolean hasStartError;
    /**
     * Set once the page's token check has passed for the pending load. tryMarkReady and every
     * reset clear it, and while it is set no second check can start.
     */
    private boolean frontendReadyDispatched;
    /**
     * True from the moment startFrontendCheck arms a readiness timeout until tryMarkReady succeeds
     * or an error or navigation reset clears it. Most readiness callbacks bail out when it is
     * false.
     */
    private boolean loadPending;
    /**
     * Once set, later scheduleRecreate calls do nothing, so the delayed recreateActivity is posted
     * only once per instance.
     */
    private boolean recoveryScheduled;
    /**
     * After the first renderer crash, later crash reports are absorbed, and retryLoad recreates
     * the activity instead of reloading the failed WebView.
     */
    private boolean rendererGone;
    /**
     * Limits the transparent bars, cutout mode and contrast settings in applySystemBars to the
     * first call. The remaining settings are reapplied on every call.
     */
    private boolean systemBarsConfigured;
    /**
     * With pendingDrawView, this collapses many scheduleDrawPass calls in one frame into a single
     * onDrawPass.
     */
    private boolean drawScheduled;
    /**
     * Keeps at most one pushInsetsToPage posted at a time. applyInsets only replaces lastInsets
     * while a push is pending.
     */
    private boolean insetsScheduled;
    /**
     * Accumulates the force flag from applyInsets calls until the next push, so a forced request
     * is not lost when a later unforced request with the same snapshot arrives.
     */
    private boolean pendingForcedPush;
    /**
     * Makes reportFullyDrawn run only on the first successful readiness of this activity instance.
     */
    private boolean fullyDrawnReported;
    /**
     * Coalesces scheduleFrameUpdate calls from resume, focus and configuration changes into one
     * onFrameUpdate per frame.
     */
    private boolean frameUpdatePending;

    /**
     * Views of the overlay, created together by buildOverlayView. showLoadingState and
     * showErrorState restyle the same instances rather than building new ones.
     */
    private FrameLayout logoContainer;
    private ImageView logoView;
    private TextView badgeView;
    private GradientDrawable badgeDrawable;
    private TextView titleView;
    private TextView messageView;
    private Button primaryButton;
    private TextView secondaryButton;
    private View overlayView;
    /**
     * URL the current readiness timeout was armed for. startFrontendCheck compares it with the
     * fragment ignored, so a hash-only change does not re-arm the timeout.
     */
    private String pendingUrl = "";
    /**
     * Generation that invalidateFrameOnce last acted on, which limits invalidation to once per
     * generation.
     */
    private int lastInvalidatedGeneration = -1;
    /**
     * Navigation id that has an armed readiness timeout, and navigation id that has already been
     * marked ready. A value of -1 means none, and onNavigationStarted resets both to it.
     */
    private int pendingNavigation = -1;
    private int loadedNavigation = -1;
    /**
     * Incremented on every navigation start, readiness arm, error reset, renderer crash and
     * successful readiness. Timeouts, visual-state callbacks and fallbacks carry the value they
     * were created with and do nothing once it no longer matches.
     */
    private int generation;
    /**
     * Incremented by each onNavigationStarted. It stays 0 until the first navigation is seen,
     * which load() uses to report the initial page itself.
     */
    private int navigationId;
    /**
     * Incremented per navigation. Inset snapshots and retries made under an earlier value are
     * discarded.
     */
    private int insetsGeneration;

    /**
     * Bridge objects are created on first injection and reused for every later injection in this
     * activity. AccentBridge is the exception, made fresh for each WebView.
     */
    private ReminderBridge reminderBridge;
    private WidgetBridge widgetBridge;
    private CourseEditorNoteBridge backBridge;
    private EduImportV2Bridge eduImportBridge;
    private DeviceIdBridge deviceBridge;
    private PomodoroBridge focusBridge;
    private UsageAccessBridge usageAccessBridge;
    private ActivityLaunchBridge storyBridge;
    private StoryOpenBridge documentBridge;
    /**
     * Non-null only on SDKs that LegacyImeInsets supports. It is tied to one anchor WebView and
     * rebuilt when the bridge WebView changes.
     */
    private LegacyImeInsets keyboardInsetsHelper;
    /**
     * Records which WebView and which origin base currently carry the JavaScript interfaces, so
     * injectBridges can skip repeat work and remove them from the right view.
     */
    private boolean interfacesInjected;
    private WebView injectedView;
    private String injectedOrigin = "";

    /**
     * Held as Object. The casts to OnBackInvokedCallback are kept inside BackInvokedHelper, which
     * the shown callers use only on API 33 and up.
     */
    private Object backInvokedCallback;
    private OnBackPressedCallback backCallback;
    private boolean backCallbackEnabled;

    /**
     * Set when onSuccess hides and pauses the WebView for another activity. returnFromHandoff
     * clears it after restoring the view.
     */
    private boolean handoffPending;
    /**
     * One shared Runnable instance, so each removeCallbacks call can cancel the posted return.
     */
    private final Runnable returnFromHandoffTask = this::returnFromHandoff;

    /**
     * lastInsets is the snapshot waiting to be pushed. appliedInsets is the last snapshot the page
     * confirmed by returning true.
     */
    private InsetsSnapshot lastInsets;
    private InsetsSnapshot appliedInsets;
    /**
     * Token of the latest insets script. Results from older evaluations are ignored.
     */
    private int evalCounter;
    /**
     * Retry budget for failed inset pushes, counted per insets generation. A value of -1 matches
     * no generation.
     */
    private int retryGeneration = -1;
    private int retryCount;

    /**
     * The latest WebView passed to scheduleDrawPass. It is consumed by onDrawPass and cleared
     * after a renderer crash.
     */
    private WebView pendingDrawView;
    /**
     * Cache of the last WebView given a frame rate and the last WebView and parent given inset
     * styling. Each is reconfigured only when a different view appears.
     */
    private WebView lastRefreshView;
    private WebView lastPrimaryView;
    private View lastParentView;
    /**
     * Incremented by each frame-rate boost, so only the newest boost's delayed task restores the
     * normal rate.
     */
    private int refreshToken;
    /**
     * Mode id and refresh rate last applied, used to skip setFrameRate calls when nothing has
     * changed.
     */
    private int lastModeId = -1;
    private float lastRefreshRate = -1f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restore the selection handle accent before the WebView is created.
        SelectionHandleDrawable.restoreAccent(this);
        // Everything up to super.onCreate runs before the bridge and WebView exist. The config and
        // plugin registrations must be in place before super.onCreate builds the bridge from them.
        ScreenOrientation.applyOrientation(this);
        DevelopmentServerConfig.applyDevelopmentExtras(this, getIntent());
        config = DevelopmentServerConfig.buildDevelopmentConfig(this);
        // Runs before the bridge starts, so the cleared CapWebViewSettings keys are gone before it
        // reads them.
        migrateFrontendReadyProtocol();
        clearDebugWebViewSettings();
        // In this first call the bridge is still null, so applyWebViewInsets returns early and
        // only the window is set up. The call after super.onCreate styles the WebView as well.
        applySystemBars();
        registerPlugin(KcbDeviceProfilePlugin.class);
        registerPlugin(KcbNativePlugin.class);
        registerPlugin(KcbDiagnosticsPlugin.class);
        registerPlugin(KcbVisualStatePlugin.class);
        // Any runtime or linkage error from building the bridge is turned into the native error
        // overlay instead of a crash.
        try {
            super.onCreate(savedInstanceState);
        } catch (RuntimeException | LinkageError error) {
            // Nulling the bridge makes every later bridge check treat the host as unavailable.
            bridge = null;
            reportStartFailure(error);
            return;
        }
        if (bridge == null || bridge.getWebView() == null) {
            reportStartFailure(null);
            return;
        }
        // Reads the launch intent. onNewIntent does the same for later intents.
        KcbNativePlugin.recordSyncRevision(this, getIntent());
        setTitle("");
        applySystemBars();
        // With the WebView now present, the rest of setup can run: refresh rate, interfaces for
        // the current page, the back callback and the debug button.
        refreshWindowMode();
        reinjectCurrentPage();
        ensureBackCallback();
        addDebugButton();
    }

    @Override
    protected void load() {
        // super.load() creates the bridge WebView. The client set below replaces the one it
        // installed, while keeping BridgeWebViewClient behaviour through the super calls.
        super.load();
        if (bridge != null) {
            WebView primary = bridge.getWebView();
            bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Runs before the super call so per-navigation state is reset before the
                    // bridge reacts to the new page.
                    onNavigationStarted(view, url);
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Only main-frame failures show the error overlay. Failed subresources are
                    // left to the page.
                    if (request.isForMainFrame()) {
                        hasStartError = true;
                        showErrorOverlay();
                    }
                    super.onReceivedError(view, request, error);
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                    if (request.isForMainFrame()) {
                        hasStartError = true;
                        showErrorOverlay();
                    }
                    super.onReceivedHttpError(view, request, response);
                }

                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    // onRendererGone always returns true, which tells WebView the crash was
                    // handled, so the app process is not killed with the renderer.
                    return onRendererGone(view, detail);
                }
            });
            if (primary != null) {
                setupWebView(primary);
                // The initial page may have started before this client was installed. If no
                // navigation has been counted yet, one is started here for the app URL so the
                // overlay and timeout are armed.
                if (navigationId == 0) {
                    onNavigationStarted(primary, bridge.getAppUrl());
                }
            }
            // Both events run the same sequence. Duplicate readiness arming is absorbed by
            // startFrontendCheck, and repeat injection by injectBridges.
            bridge.addWebViewListener(new WebViewListener() {
                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    injectBridges(view, url);
                    scheduleDrawPass(view);
                    MainActivity.this.onPageLoaded(view, url);
                }

                @Override
                public void onPageLoaded(WebView view) {
                    injectBridges(view, view.getUrl());
                    scheduleDrawPass(view);
                    MainActivity.this.onPageLoaded(view, view.getUrl());
                }
            });
            if (primary != null) {
                // A single check after 800 ms covers a page that finished loading before the
                // listener above could see it.
                primary.postDelayed(() -> onProgressCheck(primary), 800L);
            }
        }
        if (bridge != null && bridge.getWebView() != null) {
            // Repeats setupWebView for the current view. Repeat injection for the same view and
            // origin returns early, and draw passes coalesce.
            setupWebView(bridge.getWebView());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result is offered first to the development handler, then to the QQ handler, and only
        // then to the education-import bridge, if that bridge exists. The first handler that
        // accepts it stops the chain.
        if (!handleDevelopmentResult(requestCode, resultCode, data)) {
            if (!KcbNativePlugin.handleQqActivityResult(requestCode, resultCode, data) && eduImportBridge != null) {
                eduImportBridge.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set before attachInsetsHelper, because that method attaches the helper only while
        // started is true.
        started = true;
        if (bridge != null && bridge.getWebView() != null) {
            attachInsetsHelper(bridge.getWebView());
            // When coming back from another activity, the WebView is shown and resumed right away.
            // returnFromHandoff restores the default layer and clears the flag once focus has been
            // held.
            if (handoffPending) {
                bridge.getWebView().setVisibility(View.VISIBLE);
                bridge.getWebView().onResume();
                WebViewRecovery.enableSoftwareLayer(bridge.getWebView(), "main_return");
            }
            // Pairs with pauseTimers in onStop. WebView timers are process-wide, so this resumes
            // every WebView.
            bridge.getWebView().resumeTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        KcbNativePlugin.handleWechatShareReturn();
        KcbNativePlugin.handleWechatAuthReturn();
        scheduleFrameUpdate();
    }

    @Override
    public void onStop() {
        started = false;
        if (keyboardInsetsHelper != null) {
            keyboardInsetsHelper.detach();
        }
        // Timers pause only for a real background stop, not for finishing or a configuration
        // change. They also stay running while the education-import bridge keeps its own browser,
        // since pausing is process-wide and would stall that browser too.
        if (!isFinishing() && !isChangingConfigurations()) {
            if (bridge != null && bridge.getWebView() != null
                && (eduImportBridge == null || !eduImportBridge.hasRetainedBrowser())) {
                bridge.getWebView().pauseTimers();
            }
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        started = false;
        if (keyboardInsetsHelper != null) {
            keyboardInsetsHelper.release();
            keyboardInsetsHelper = null;
        }
        // Unregisters the back callback on API 33 and up, or disables the androidx callback,
        // before the activity goes away.
        setBackCallbackEnabled(false);
        // Cancels a pending handoff return, so it cannot run on a destroyed activity.
        getWindow().getDecorView().removeCallbacks(returnFromHandoffTask);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() returns the newest intent from here on.
        setIntent(intent);
        KcbNativePlugin.recordSyncRevision(this, intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (keyboardInsetsHelper != null) {
            // Drops the keyboard helper's cached measurements, because the window size may have
            // changed.
            keyboardInsetsHelper.reset();
        }
        scheduleFrameUpdate();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus restarts the 1.5 s handoff return timer. Losing focus cancels it, so a
        // handoff ends only after focus has been held for 1.5 s, or straight away through
        // onFailure.
        if (hasFocus) {
            scheduleFrameUpdate();
            scheduleReturnTask();
            return;
        }
        getWindow().getDecorView().removeCallbacks(returnFromHandoffTask);
    }

    /**
     * Called before another activity covers the WebView. Without a WebView it returns before
     * setting handoffPending, and a later onFailure then does nothing.
     */
    @Override
    public void onSuccess() {
        WebView webView = getPrimaryWebView();
        if (webView == null) {
            return;
        }
        WebViewRecovery.enableSoftwareLayer(webView, "main_handoff");
        handoffPending = true;
        getWindow().getDecorView().removeCallbacks(returnFromHandoffTask);
        // The memory-pressure event is dispatched only to app-origin pages, before their timers
        // are paused.
        if (isAppOrigin(webView.getUrl())) {
            webView.evaluateJavascript("window.dispatchEvent(new Event('kcb:native-memory-pressure'))", null);
        }
        // Pausing timers, pausing the WebView and hiding it together stop page work while the
        // other activity is on top.
        webView.pauseTimers();
        webView.onPause();
        webView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onFailure() {
        // The handoff is undone immediately instead of waiting for the focus timer.
        if (handoffPending) {
            getWindow().getDecorView().removeCallbacks(returnFromHandoffTask);
            returnFromHandoff();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_RUNNING_LOW and every larger level, such as UI_HIDDEN or BACKGROUND, notify
        // an app-origin page with the same event that onSuccess sends.
        if (level >= TRIM_MEMORY_RUNNING_LOW && bridge != null && bridge.getWebView() != null) {
            WebView webView = bridge.getWebView();
            if (isAppOrigin(webView.getUrl())) {
                webView.evaluateJavascript("window.dispatchEvent(new Event('kcb:native-memory-pressure'))", null);
            }
        }
    }

    void openStory(String url, String title) {
        // The WebView is paused before the launch. If startActivity throws, onFailure restores it
        // and the error is rethrown to the caller.
        onSuccess();
        try {
            startActivity(StoryActivity.createIntent(this, url, title));
        } catch (RuntimeException error) {
            onFailure();
            throw error;
        }
    }

    void openDefaultStory() {
        openStory("https://docs.example/wiki/story", "Story");
    }

    private void setupWebView(WebView w) {
        // From API 26, the renderer runs at bound priority, and the priority may drop while the
        // WebView is not visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            w.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        }
        applyWebViewInsets();
        refreshWindowMode();
        String currentUrl = w.getUrl();
        // A WebView that has not loaded anything yet has no URL, so the app URL is used to decide
        // whether the interfaces should be injected.
        if (currentUrl == null || currentUrl.isEmpty()) {
            currentUrl = bridge.getAppUrl();
        }
        injectBridges(w, currentUrl);
        scheduleDrawPass(w);
    }

    private boolean onRendererGone(WebView failedView, RenderProcessGoneDetail detail) {
        // Only the first crash report runs recovery. Later ones return true so the process is
        // still kept alive.
        if (rendererGone) {
            return true;
        }
        rendererGone = true;
        hasStartError = true;
        loadPending = false;
        frontendReadyDispatched = false;
        // The generation bump voids the pending readiness timeout and any visual-state callbacks
        // of the crashed page.
        generation++;
        long now = SystemClock.elapsedRealtime();
        // Recovery recreates the activity only when isStale says the last automatic recovery is
        // old enough. Otherwise the error overlay appears, and its Retry button also ends in
        // scheduleRecreate, because rendererGone is now true.
        boolean shouldRecreate = RecoveryHeuristics.isStale(lastRecoveryTime, now);
        if (shouldRecreate) {
            lastRecoveryTime = now;
        }
        WebViewRecovery.logRendererGone("main", detail,
            shouldRecreate ? "recreate_once" : "show_recovery");
        if (shouldRecreate) {
            showLoadingOverlay();
        } else {
            showErrorOverlay();
        }
        WebViewRecovery.recoverWebView(failedView);
        // Cached WebView references are cleared, so a replacement WebView gets its interfaces,
        // insets styling and frame rate applied afresh.
        injectedView = null;
        lastPrimaryView = null;
        pendingDrawView = null;
        lastRefreshView = null;
        if (shouldRecreate) {
            scheduleRecreate();
        }
        return true;
    }

    private void reportStartFailure(Throwable throwable) {
        // Both branches log the same structured key=value line. Only the stack trace differs,
        // present when a throwable was caught.
        if (throwable == null) {
            Log.e(
                "KcbMainActivity",
                "errorCode=WEBVIEW_HOST_START_FAILED stage=activity action=show_recovery"
                    + " reason=webview_unavailable"
            );
        } else {
            Log.e(
                "KcbMainActivity",
                "errorCode=WEBVIEW_HOST_START_FAILED stage=activity action=show_recovery",
                throwable
            );
        }
        // Works even with a null bridge, because the overlay is attached to the activity's content
        // frame, not to the WebView.
        hasStartError = true;
        showErrorOverlay();
    }

    private WebView getPrimaryWebView() {
        return bridge == null ? null : bridge.getWebView();
    }

    private void clearDebugWebViewSettings() {
        // Only debuggable builds clear these keys, and they do so on every launch. apply() writes
        // them asynchronously.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return;
        }
        getSharedPreferences("CapWebViewSettings", MODE_PRIVATE)
            .edit()
            .remove("serverBasePath")
            .remove("nextVersion")
            .remove("pastVersion")
            .remove("previewFallbackVersion")
            .apply();
    }

    /**
     * Clears the same CapWebViewSettings keys once, for each install that has not reached protocol
     * version 3.
     */
    private void migrateFrontendReadyProtocol() {
        SharedPreferences state = getSharedPreferences(
            "kcb_frontend_ready_protocol",
            MODE_PRIVATE
        );
        if (state.getInt("version", 0) >= 3) {
            return;
        }
        // The marker is only advanced after the reset has been committed.
        boolean reset = getSharedPreferences("CapWebViewSettings", MODE_PRIVATE)
            .edit()
            .remove("serverBasePath")
            .remove("nextVersion")
            .remove("pastVersion")
            .remove("previewFallbackVersion")
            .commit();
        // If the write fails, the version stays below 3 and the reset is tried again on the next
        // launch.
        if (!reset) {
            Log.e("KcbMainActivity", "event=frontend_ready_protocol_reset_failed");
            return;
        }
        state.edit()
            .putInt("version", 3)
            .commit();
    }

    private void ensureBackCallback() {
        // On API 33 and up, only the callback object is created here. setBackCallbackEnabled
        // registers and unregisters it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (backInvokedCallback == null) {
                backInvokedCallback = BackInvokedHelper.getBackCallback(this);
            }
            return;
        }
        if (backCallback != null) {
            return;
        }
        // Created disabled. It intercepts back only while setBackCallbackEnabled(true) is in
        // effect.
        backCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                // The callback is disabled around the onBackPressed() call and then restored to
                // backCallbackEnabled, so it ends in the state last requested.
                setEnabled(false);
                // While this callback is disabled, the dispatcher passes the press to the next
                // enabled callback or to the default action. If it stayed enabled, the dispatcher
                // would call this same handler again.
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(backCallbackEnabled);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    void setBackCallbackEnabled(boolean enabled) {
        ensureBackCallback();
        // Unchanged requests return early, so register and unregister calls on API 33 and up stay
        // strictly alternating.
        if (backCallbackEnabled == enabled) {
            return;
        }
        backCallbackEnabled = enabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (enabled) {
                BackInvokedHelper.registerBackCallback(this, backInvokedCallback);
            } else {
                BackInvokedHelper.unregisterBackCallback(this, backInvokedCallback);
            }
        } else if (backCallback != null) {
            backCallback.setEnabled(enabled);
        }
    }

    /**
     * Every OnBackInvokedDispatcher reference sits inside this class, and its shown callers reach
     * it only when the SDK is 33 or higher.
     */
    private static abstract class BackInvokedHelper {
        static Object getBackCallback(MainActivity activity) {
            return createBackCallback(activity);
        }

        static void registerBackCallback(MainActivity activity, Object callback) {
            registerCallbackOnDispatcher(activity, callback);
        }

        static void unregisterBackCallback(MainActivity activity, Object callback) {
            unregisterCallbackOnDispatcher(activity, callback);
        }

        private static Object createBackCallback(MainActivity activity) {
            // The system back gesture is forwarded into the androidx dispatcher, so both API paths
            // reach the same back handlers.
            return (OnBackInvokedCallback) () -> activity.getOnBackPressedDispatcher().onBackPressed();
        }

        private static void registerCallbackOnDispatcher(MainActivity activity, Object callback) {
            OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
            // Registered at overlay priority, so this callback takes back events before
            // default-priority callbacks.
            dispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_OVERLAY,
                (OnBackInvokedCallback) callback
            );
        }

        private static void unregisterCallbackOnDispatcher(MainActivity activity, Object callback) {
            OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
            dispatcher.unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
        }
    }

    // Returns "scheme://host:port" when the URL shares the app's origin, otherwise null.
    private String sameOriginBase(String pageUrl) {
        if (bridge != null && pageUrl != null && !pageUrl.isEmpty()) {
            try {
                Uri appUri = Uri.parse(bridge.getAppUrl());
                Uri pageUri = Uri.parse(pageUrl);
                if (appUri.getScheme() != null && appUri.getScheme().equalsIgnoreCase(pageUri.getScheme())
                        && appUri.getHost() != null && appUri.getHost().equalsIgnoreCase(pageUri.getHost())
                        && appUri.getPort() == pageUri.getPort()) {
                    Locale locale = Locale.ROOT;
                    // The origin is normalised to lower case, so case differences in the page URL
                    // do not make injectBridges treat one origin as two.
                    return pageUri.getScheme().toLowerCase(locale) + "://" + pageUri.getHost().toLowerCase(locale) + ":"
                            + pageUri.getPort();
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private boolean isAppOrigin(String pageUrl) {
        return sameOriginBase(pageUrl) != null;
    }

    /**
     * The comparison cuts each URL at its first '#' and compares what is left. For example,
     * ".../a#x" and ".../a#y" are equal, while a null argument always gives false.
     */
    private static boolean sameUrlIgnoringFragment(String first, String second) {
        if (first != null && second != null) {
            int firstHash = first.indexOf('#');
            int secondHash = second.indexOf('#');
            return (firstHash >= 0 ? first.substring(0, firstHash) : first)
                .equals(secondHash >= 0 ? second.substring(0, secondHash) : second);
        }
        return false;
    }

    private void injectBridges(WebView w, String pageUrl) {
        String base = sameOriginBase(pageUrl);
        // For a page outside the app origin, the interfaces are removed from whichever view last
        // received them, and the injection record is cleared.
        if (base == null) {
            if (interfacesInjected && injectedView != null) {
                removeBridges(injectedView);
            }
            interfacesInjected = false;
            injectedView = null;
            injectedOrigin = "";
            return;
        }
        // For the same view and the same origin, the interfaces are already in place, so this
        // exits early.
        if (interfacesInjected && injectedView == w && base.equals(injectedOrigin)) {
            return;
        }
        // A different view or origin first loses its old interfaces before the new set is added.
        if (interfacesInjected && injectedView != null) {
            removeBridges(injectedView);
        }
        if (reminderBridge == null) {
            reminderBridge = new ReminderBridge(this);
        }
        w.addJavascriptInterface(reminderBridge, "KcbReminder");
        if (widgetBridge == null) {
            widgetBridge = new WidgetBridge(this);
        }
        w.addJavascriptInterface(widgetBridge, "KcbWidget");
        if (backBridge == null) {
            backBridge = new CourseEditorNoteBridge(this);
        }
        w.addJavascriptInterface(backBridge, "KcbBack");
        // Made new for each injection, because it is constructed with this particular WebView.
        w.addJavascriptInterface(new AccentBridge(this, w), "KcbSelectionColor");
        if (eduImportBridge == null) {
            eduImportBridge = new EduImportV2Bridge(this);
        }
        w.addJavascriptInterface(eduImportBridge, "KcbEduImportV2");
        if (deviceBridge == null) {
            deviceBridge = new DeviceIdBridge(this);
        }
        w.addJavascriptInterface(deviceBridge, "KcbDevice");
        if (focusBridge == null) {
            focusBridge = new PomodoroBridge(this);
        }
        w.addJavascriptInterface(focusBridge, "KcbFocusMode");
        if (usageAccessBridge == null) {
            usageAccessBridge = new UsageAccessBridge(this);
        }
        w.addJavascriptInterface(usageAccessBridge, "KcbPomodoroUsage");
        if (storyBridge == null) {
            storyBridge = new ActivityLaunchBridge(this);
        }
        w.addJavascriptInterface(storyBridge, "KcbStory");
        if (documentBridge == null) {
            documentBridge = new StoryOpenBridge(this);
        }
        w.addJavascriptInterface(documentBridge, "KcbDocument");
        // The record is updated only after all ten interfaces have been added.
        interfacesInjected = true;
        injectedView = w;
        injectedOrigin = base;
    }

    /**
     * Removes the same ten names that injectBridges adds. Both lists must change together.
     */
    private void removeBridges(WebView w) {
        w.removeJavascriptInterface("KcbSelectionColor");
        w.removeJavascriptInterface("KcbReminder");
        w.removeJavascriptInterface("KcbWidget");
        w.removeJavascriptInterface("KcbBack");
        w.removeJavascriptInterface("KcbEduImportV2");
        w.removeJavascriptInterface("KcbDevice");
        w.removeJavascriptInterface("KcbFocusMode");
        w.removeJavascriptInterface("KcbPomodoroUsage");
        w.removeJavascriptInterface("KcbDocument");
        w.removeJavascriptInterface("KcbStory");
    }

    private void reinjectCurrentPage() {
        if (bridge != null && bridge.getWebView() != null) {
            String currentUrl = bridge.getWebView().getUrl();
            // Falls back to the app URL when the WebView has not loaded a page yet, as
            // setupWebView does.
            injectBridges(bridge.getWebView(),
                currentUrl != null && !currentUrl.isEmpty() ? currentUrl : bridge.getAppUrl());
        }
    }

    private boolean handleDevelopmentResult(int requestCode, int resultCode, Intent data) {
        // 19267 is the request code used by openDebugSettings. Any other result, or any result
        // while development mode is off, passes on to the other handlers.
        if (requestCode != 19267 || resultCode != RESULT_OK
            || data == null
            || !DevelopmentServerConfig.isDevelopmentEnabled(this)) {
            return false;
        }
        applyDebugSettings(
            data.getStringExtra("kcbDevelopmentEnvironmentId"),
            data.getStringExtra("kcbDevelopmentPageSourceId")
        );
        return true;
    }

    private void onNavigationStarted(WebView w, String pageUrl) {
        // Resets every per-navigation flag and bumps all counters, so timers, visual-state
        // callbacks, inset pushes and retries from the previous page fail their checks.
        navigationId++;
        loadPending = false;
        frontendReadyDispatched = false;
        generation++;
        pendingNavigation = -1;
        loadedNavigation = -1;
        insetsGeneration++;
        lastInsets = null;
        appliedInsets = null;
        pendingForcedPush = false;
        evalCounter++;
        // Gives the new insets generation a fresh retry budget.
        retryGeneration = insetsGeneration;
        retryCount = 0;
        // Interfaces follow the origin of the page that is starting.
        injectBridges(w, pageUrl);
        // The bundled error page keeps the error state. Any other page clears it, shows the
        // loading overlay and arms the readiness timeout.
        if (pageUrl != null && !pageUrl.contains("app-start-error.html")) {
            hasStartError = false;
            showLoadingOverlay();
            startFrontendCheck(w, pageUrl);
        }
    }

    private void onPageLoaded(WebView w, String pageUrl) {
        // If an error has been recorded, or the page is the error page itself, the error overlay
        // is shown instead of arming readiness.
        if (hasStartError || (pageUrl != null && pageUrl.contains("app-start-error.html"))) {
            showErrorOverlay();
            return;
        }
        startFrontendCheck(w, pageUrl);
    }

    private void showLoadingOverlay() {
        runOnUiThread(this::showLoadingState);
    }

    /**
     * Besides showing the error, this drops the pending load and bumps the generation, so the
     * timeout and readiness callbacks for that load lapse.
     */
    private void showErrorOverlay() {
        loadPending = false;
        frontendReadyDispatched = false;
        generation++;
        postErrorState();
    }

    /**
     * Used by the load timeout. It only changes the UI and leaves loadPending set, so a late
     * readiness signal can still reach tryMarkReady and hide the overlay.
     */
    private void showErrorUi() {
        postErrorState();
    }

    private void postErrorState() {
        // runOnUiThread lets these be called from any thread, for example the JavaScript-interface
        // thread behind onFrontendReady.
        runOnUiThread(this::showErrorState);
    }

    private void hideOverlayForPage(String url) {
        // The overlay is never hidden for a missing URL or the bundled error page.
        if (url == null || url.contains("app-start-error.html")) {
            return;
        }
        runOnUiThread(this::hideOverlay);
    }

    /**
     * Built lazily and added once over the whole content view with MATCH_PARENT in both
     * directions.
     */
    private void ensureOverlay() {
        if (overlayView != null) {
            return;
        }
        overlayView = buildOverlayView();
        FrameLayout root = findViewById(android.R.id.content);
        root.addView(overlayView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void showLoadingState() {
        ensureOverlay();
        // The loading state uses the 134 dp logo with a 7 dp gap. The error state uses an 88 dp
        // badge with a 14 dp gap.
        resizeLogo(134, 7);
        logoView.setVisibility(View.VISIBLE);
        badgeView.setVisibility(View.GONE);
        logoContainer.setContentDescription(getString(StringResources.appName));
        titleView.setText(getString(StringResources.appName));
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(32f);
        messageView.setText(getString(StringResources.loadingMessage));
        messageView.setTextColor(Color.rgb(125, 136, 158));
        messageView.setTextSize(16f);
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        overlayView.setVisibility(View.VISIBLE);
        // bringToFront keeps the overlay above every other child of the content frame, including
        // the WebView and the debug button.
        overlayView.bringToFront();
    }

    private void showErrorState() {
        ensureOverlay();
        resizeLogo(88, 14);
        logoView.setVisibility(View.GONE);
        badgeView.setVisibility(View.VISIBLE);
        badgeView.setText("!");
        badgeDrawable.setColor(Color.rgb(233, 91, 101));
        badgeView.setBackground(badgeDrawable);
        badgeView.setContentDescription(getString(StringResources.startErrorIconDescription));
        titleView.setText(getString(StringResources.startErrorTitle));
        titleView.setTextColor(Color.rgb(24, 32, 51));
        titleView.setTextSize(25f);
        messageView.setText(getString(StringResources.startErrorMessage));
        messageView.setTextColor(Color.rgb(102, 112, 133));
        messageView.setTextSize(15f);
        primaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setVisibility(View.VISIBLE);
        overlayView.setVisibility(View.VISIBLE);
        overlayView.bringToFront();
    }

    private void hideOverlay() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    private void resizeLogo(int logoDp, int gapDp) {
        // The casts depend on buildOverlayView having placed both views in a LinearLayout, so
        // ensureOverlay must run first.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) logoContainer.getLayoutParams();
        params.width = dp(logoDp);
        params.height = dp(logoDp);
        logoContainer.setLayoutParams(params);
        LinearLayout.LayoutParams messageParams = (LinearLayout.LayoutParams) messageView.getLayoutParams();
        messageParams.topMargin = dp(gapDp);
        messageView.setLayoutParams(messageParams);
    }

    private void retryLoad() {
        // The button stays disabled with retrying text for 1.8 s, which blocks repeated taps while
        // the reload starts.
        primaryButton.setEnabled(false);
        primaryButton.setText(getString(StringResources.retrying));
        // A working WebView is reloaded in place. After a renderer crash, or when there is no
        // WebView, the activity is recreated instead.
        if (!rendererGone && bridge != null && bridge.getWebView() != null) {
            WebView webView = bridge.getWebView();
            hasStartError = false;
            showLoadingOverlay();
            // The app URL is preferred, then the current URL, and plain reload() is the last
            // resort.
            String retryUrl = bridge.getAppUrl();
            if (retryUrl == null || retryUrl.isEmpty()) {
                retryUrl = webView.getUrl();
            }
            if (retryUrl == null || retryUrl.isEmpty()) {
                webView.reload();
            } else {
                webView.stopLoading();
                // Appends kcbRecovery=<current milliseconds>, so each retry requests a URL that
                // differs from the previous one.
                webView.loadUrl(Uri.parse(retryUrl).buildUpon()
                    .appendQueryParameter("kcbRecovery", Long.toString(System.currentTimeMillis()))
                    .build()
                    .toString());
            }
            primaryButton.postDelayed(this::enableRetry, 1800L);
            return;
        }
        showLoadingOverlay();
        scheduleRecreate();
    }

    private void enableRetry() {
        primaryButton.setEnabled(true);
        primaryButton.setText(getString(StringResources.retry));
    }

    private View buildOverlayView() {
        // The overlay is built once. Its initial texts are those of the error state, and the show
        // methods restyle them.
        FrameLayout root = new FrameLayout(this);
        GradientDrawable background = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {
                Color.rgb(247, 250, 255),
                Color.rgb(239, 244, 255),
                Color.rgb(238, 234, 251)
            }
        );
        root.setBackground(background);
        root.setPadding(dp(28), dp(56), dp(28), dp(48));

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // The logo image and the badge share one container and fill it. Only one of them is
        // visible at a time.
        logoContainer = new FrameLayout(this);
        logoContainer.setContentDescription(getString(StringResources.appName));
        logoView = new ImageView(this);
        logoView.setImageResource(IconResources.appLogo);
        logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        logoView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        logoContainer.addView(logoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        badgeView = new TextView(this);
        badgeView.setText("");
        badgeView.setTextColor(Color.WHITE);
        badgeView.setTextSize(36f);
        badgeView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setContentDescription(getString(StringResources.appName));
        badgeDrawable = new GradientDrawable();
        badgeDrawable.setShape(GradientDrawable.OVAL);
        badgeDrawable.setColor(Color.rgb(233, 91, 101));
        badgeView.setBackground(badgeDrawable);
        badgeView.setVisibility(View.GONE);
        logoContainer.addView(badgeView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(134), dp(134));
        logoParams.bottomMargin = dp(28);
        column.addView(logoContainer, logoParams);

        titleView = new TextView(this);
        titleView.setText(getString(StringResources.startErrorTitle));
        titleView.setTextColor(Color.rgb(24, 32, 51));
        titleView.setTextSize(25f);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setMaxLines(2);
        titleView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        column.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        messageView = new TextView(this);
        messageView.setText(getString(StringResources.startErrorMessage));
        messageView.setTextColor(Color.rgb(102, 112, 133));
        messageView.setTextSize(15f);
        messageView.setGravity(Gravity.CENTER);
        messageView.setLineSpacing(0f, 1.25f);
        messageView.setMaxLines(4);
        messageView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = dp(7);
        messageParams.bottomMargin = dp(30);
        column.addView(messageView, messageParams);

        primaryButton = new Button(this);
        primaryButton.setText(getString(StringResources.retry));
        primaryButton.setTextColor(Color.WHITE);
        primaryButton.setTextSize(16f);
        primaryButton.setAllCaps(false);
        primaryButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        primaryButton.setStateListAnimator(null);
        GradientDrawable primaryBackground = new GradientDrawable();
        primaryBackground.setColor(Color.rgb(40, 105, 216));
        primaryBackground.setCornerRadius(dp(7));
        primaryButton.setBackground(primaryBackground);
        // Retry runs retryLoad. Exit finishes the activity and removes its task.
        primaryButton.setOnClickListener(v -> onRetryClick(v));
        column.addView(primaryButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50)));

        secondaryButton = new TextView(this);
        secondaryButton.setText(getString(StringResources.exitApp));
        secondaryButton.setTextColor(Color.rgb(71, 84, 103));
        secondaryButton.setTextSize(15f);
        secondaryButton.setGravity(Gravity.CENTER);
        secondaryButton.setClickable(true);
        secondaryButton.setFocusable(true);
        secondaryButton.setOnClickListener(v -> onExitClick(v));
        LinearLayout.LayoutParams secondaryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        secondaryParams.topMargin = dp(10);
        column.addView(secondaryButton, secondaryParams);
        return root;
    }

    private void onRetryClick(View v) {
        retryLoad();
    }

    private void onExitClick(View v) {
        finishAndRemoveTask();
    }

    private int dp(float value) {
        // Converts dp to pixels with rounding. For example, 134 dp at density 2.75 gives 368.5,
        // which rounds to 369 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void attachInsetsHelper(WebView webView) {
        // On unsupported SDKs no helper exists, and applyInsets falls back on the platform IME
        // insets alone.
        if (!LegacyImeInsets.isSupportedSdk(Build.VERSION.SDK_INT)) {
            return;
        }
        // A helper anchored to an older WebView is released before a new one is built for the
        // current view.
        if (keyboardInsetsHelper != null && !keyboardInsetsHelper.isAnchor(webView)) {
            keyboardInsetsHelper.release();
            keyboardInsetsHelper = null;
        }
        if (keyboardInsetsHelper == null) {
            keyboardInsetsHelper = new LegacyImeInsets(
                this,
                webView,
                () -> onImeInsetsChanged(webView)
            );
        }
        // Outside started the helper is only built. onStart calls this again after setting
        // started, so the helper is attached there.
        if (started) {
            keyboardInsetsHelper.attach();
        }
    }

    private void onImeInsetsChanged(WebView view) {
        // Changes are ignored while stopped or once the bridge has moved to another WebView.
        if (started && bridge != null && bridge.getWebView() == view) {
            scheduleDrawPass(view);
        }
    }

    private void startFrontendCheck(WebView w, String pageUrl) {
        // Nothing is armed for an empty URL or for a navigation already marked ready.
        if (pageUrl == null || pageUrl.isEmpty()) {
            return;
        }
        if (loadedNavigation == navigationId) {
            return;
        }
        // The timeout is re-armed only when no load is pending, when the navigation changed, or
        // when the URL differs beyond its fragment. When commit-visible and page-loaded both
        // arrive for one URL, the second call arms nothing.
        if (!loadPending || pendingNavigation != navigationId
            || !sameUrlIgnoringFragment(pageUrl, pendingUrl)) {
            frontendReadyDispatched = false;
            loadPending = true;
            pendingUrl = pageUrl;
            pendingNavigation = navigationId;
            // Each arm bumps the generation, so only the newest 30 s timeout can fire, and
            // callbacks from before the arm lapse.
            int token = ++generation;
            w.postDelayed(() -> onLoadTimeout(token), 30000L);
        }
    }

    private void onProgressCheck(WebView w) {
        // Runs once only. A page still loading at that moment is picked up later by the page
        // events.
        if (w.getProgress() == 100) {
            onPageLoaded(w, w.getUrl());
        }
    }

    private void onLoadTimeout(int token) {
        // The timeout fires only when no later arm, error or readiness has bumped the generation.
        if (token == generation && loadPending && !hasStartError) {
            showErrorUi();
        }
    }

    /**
     * Called with the document token the page reports. The work moves to the UI thread before
     * touching WebView state.
     */
    void onFrontendReady(String url, String token) {
        runOnUiThread(() -> checkFrontendDocument(token, url));
    }

    private void checkFrontendDocument(String expectedToken, String expectedUrl) {
        if (hasStartError || bridge == null || bridge.getWebView() == null) {
            return;
        }
        // An empty or missing token is logged as stale and ignored.
        if (expectedToken == null || expectedToken.isEmpty()) {
            Log.w("KcbMainActivity", "event=frontend_ready_stale_document");
            return;
        }
        WebView webView = bridge.getWebView();
        // Both the WebView's current URL and the reported URL must be app-origin, and a load must
        // be pending with no check already in flight.
        if (!isAppOrigin(webView.getUrl()) || !isAppOrigin(expectedUrl)
            || !loadPending || frontendReadyDispatched) {
            return;
        }
        // The navigation id is captured now, so a result that arrives after another navigation is
        // rejected.
        int navigation = navigationId;
        // The page passes only if its window token is a string equal to the expected one.
        // JSONObject.quote turns the token into a valid script string literal.
        webView.evaluateJavascript(
            "(function(){return typeof "
                + "window.__KCB_FRONTEND_DOCUMENT_TOKEN_V2__"
                + "==='string'&&"
                + "window.__KCB_FRONTEND_DOCUMENT_TOKEN_V2__"
                + "===" + JSONObject.quote(expectedToken) + ";})()",
            result -> onFrontendReadyToken(navigation, webView, expectedUrl, expectedToken, result)
        );
    }

    private void onFrontendReadyToken(
        int navigation,
        WebView webView,
        String url,
        String documentToken,
        String result
    ) {
        // evaluateJavascript returns the result serialised as JSON, so only the exact string
        // "true" passes.
        if (!"true".equals(result) || navigation != navigationId || !loadPending
            || frontendReadyDispatched || hasStartError) {
            Log.w("KcbMainActivity", "event=frontend_ready_stale_document");
            return;
        }
        // Set before scheduling, so a second ready report for the same load stops at
        // checkFrontendDocument.
        frontendReadyDispatched = true;
        // Captures the current generation, so any later bump cancels the rest of this readiness
        // path.
        scheduleVisualState(webView, documentToken, url, navigation, generation);
    }

    private void scheduleVisualState(
        WebView webView,
        String token,
        String documentUrl,
        int navigation,
        int currentGeneration
    ) {
        // Waits for the next animation frame before asking WebView for a visual-state callback.
        webView.postOnAnimation(
            () -> postVisualState(currentGeneration, navigation, webView, token, documentUrl)
        );
    }

    private void postVisualState(
        int expectedGeneration,
        int expectedNavigation,
        WebView expectedView,
        String token,
        String documentUrl
    ) {
        if (expectedGeneration != generation || expectedNavigation != navigationId
            || !loadPending || hasStartError) {
            return;
        }
        Runnable fallback = () -> onVisualFallback(
            expectedGeneration,
            expectedNavigation,
            expectedView,
            token,
            documentUrl
        );
        // If the visual-state callback never fires, the fallback marks the page ready after 1.2 s.
        // When the callback does fire, it removes the fallback after its own tryMarkReady.
        expectedView.postDelayed(fallback, 1200L);
        // The generation is used as the request id. WebView calls onComplete once content
        // committed up to this request is ready to draw.
        expectedView.postVisualStateCallback(
            expectedGeneration,
            new WebView.VisualStateCallback() {
                @Override
                public void onComplete(long requestId) {
                    expectedView.postOnAnimation(() -> {
                        tryMarkReady(
                            expectedView,
                            token,
                            documentUrl,
                            expectedNavigation,
                            expectedGeneration
                        );
                        expectedView.removeCallbacks(fallback);
                    });
                }
            }
        );
        // Requests a frame, so there is drawing for the visual-state callback to wait on.
        expectedView.postInvalidateOnAnimation();
    }

    private void onVisualFallback(
        int expectedGeneration,
        int expectedNavigation,
        WebView expectedView,
        String token,
        String documentUrl
    ) {
        // Skipped if the load already completed or was superseded, which the generation bump in
        // tryMarkReady guarantees after a successful callback.
        if (expectedGeneration == generation && expectedNavigation == navigationId
            && loadPending && !hasStartError) {
            Log.w(
                "KcbMainActivity",
                "event=frontend_ready_visual_fallback generation=" + expectedGeneration
            );
            tryMarkReady(
                expectedView,
                token,
                documentUrl,
                expectedNavigation,
                expectedGeneration
            );
        }
    }

    private void tryMarkReady(
        WebView expectedView,
        String token,
        String documentUrl,
        int expectedNavigation,
        int expectedGeneration
    ) {
        // Every guard has to hold. Any navigation, error, readiness, view replacement or finishing
        // activity since the chain began turns this call into a no-op.
        if (isFinishing() || isDestroyed() || expectedGeneration != generation
            || expectedNavigation != navigationId
            || !loadPending || hasStartError || bridge == null || bridge.getWebView() != expectedView) {
            return;
        }
        String currentUrl = expectedView.getUrl();
        if (!isAppOrigin(currentUrl) || !isAppOrigin(documentUrl)) {
            return;
        }
        // Clears the pending load and records the navigation as loaded, so later page events for
        // it do not re-arm the timeout.
        frontendReadyDispatched = false;
        loadPending = false;
        loadedNavigation = expectedNavigation;
        // The generation bump cancels the 30 s timeout and any fallback still pending.
        generation++;
        hideOverlayForPage(currentUrl);
        KcbNativePlugin.restoreManualOtaReturnRoute(this, expectedView);
        if (!fullyDrawnReported) {
            fullyDrawnReported = true;
            reportFullyDrawn();
        }
    }

    private void applySystemBars() {
        Window window = getWindow();
        View decorView = window.getDecorView();
        // Content is drawn edge to edge behind the system bars, and the page receives the insets
        // instead.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        if (!systemBarsConfigured) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams params = window.getAttributes();
                // From API 28, content may extend into the short-edge cutout area. The attributes
                // are written only if the mode differs.
                if (params.layoutInDisplayCutoutMode
                    != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES) {
                    WindowCutout.setCutoutMode(
                        params,
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    );
                    window.setAttributes(params);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29, the system is kept from adding a contrast scrim behind the
                // transparent bars.
                window.setStatusBarContrastEnforced(false);
                window.setNavigationBarContrastEnforced(false);
            }
            systemBarsConfigured = true;
        }
        decorView.setBackgroundColor(COLOR_BG);
        // The legacy layout flags match the edge-to-edge setup for older system UI code paths.
        decorView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
        // Requests dark status and navigation bar icons over the light background.
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
        applyWebViewInsets();
    }

    private void applyWebViewInsets() {
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }
        WebView w = bridge.getWebView();
        attachInsetsHelper(w);
        // Each new WebView, and each new parent, is styled once: no system-window fitting, zero
        // padding and the shared background.
        if (lastPrimaryView != w) {
            lastPrimaryView = w;
            w.setFitsSystemWindows(false);
            w.setPadding(0, 0, 0, 0);
            w.setBackgroundColor(COLOR_BG);
        }
        if (w.getParent() instanceof View) {
            View parent = (View) w.getParent();
            if (lastParentView != parent) {
                lastParentView = parent;
                parent.setFitsSystemWindows(false);
                parent.setPadding(0, 0, 0, 0);
                parent.setBackgroundColor(COLOR_BG);
                // The listener lives on the parent, so it sees the window insets before the
                // WebView, zeroes padding and forwards the values to the page.
                ViewCompat.setOnApplyWindowInsetsListener(
                    parent,
                    (view, insets) -> onApplyWindowInsets(w, view, insets)
                );
                ViewCompat.requestApplyInsets(parent);
            }
        }
        // Also covers the case where the parent was already set up, reading current insets from
        // the decor view.
        scheduleDrawPass(w);
    }

    private WindowInsetsCompat onApplyWindowInsets(
        WebView w,
        View view,
        WindowInsetsCompat insets
    ) {
        // Padding is zeroed on every dispatch, so the page alone handles the safe area.
        view.setPadding(0, 0, 0, 0);
        w.setPadding(0, 0, 0, 0);
        applyInsets(w, insets, false);
        return consumeInsets(insets);
    }

    private WindowInsetsCompat consumeInsets(WindowInsetsCompat insets) {
        // System-bar and cutout insets are reported as zero to children. IME insets pass through
        // unchanged.
        return new WindowInsetsCompat.Builder(insets)
            .setInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout(),
                Insets.of(0, 0, 0, 0)
            )
            .build();
    }

    private void applyInsets(
        WebView w,
        WindowInsetsCompat insets,
        boolean force
    ) {
        // Insets are read ignoring visibility, so space for hidden bars is still reserved.
        Insets safe = insets.getInsetsIgnoringVisibility(
            WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
        );
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        int helperIme = 0;
        if (keyboardInsetsHelper != null && keyboardInsetsHelper.isAnchor(w)) {
            helperIme = keyboardInsetsHelper.computeInsetsHeight();
        }
        // The larger of the platform IME inset and the helper's measurement is used. A positive
        // helper value alone counts as a visible keyboard.
        int effectiveIme = Math.max(ime.bottom, helperIme);
        boolean keyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            || helperIme > 0;
        float density = getResources().getDisplayMetrics().density;
        // Pixel values become CSS pixels by dividing by density. At density 3, a 72 px status bar
        // gives top 24, and a 900 px keyboard gives an offset of 300.
        int top = Math.round(safe.top / density);
        int right = Math.round(safe.right / density);
        int bottom = Math.round(safe.bottom / density);
        int left = Math.round(safe.left / density);
        int keyboardOffset = keyboardVisible
            ? Math.max(0, Math.round(effectiveIme / density))
            : 0;
        // While the keyboard is shown, the bottom inset is zero, because the keyboard offset
        // already covers that edge.
        if (keyboardVisible) {
            bottom = 0;
        }
        InsetsSnapshot snapshot = new InsetsSnapshot(
            insetsGeneration,
            top,
            right,
            bottom,
            left,
            keyboardOffset
        );
        // A snapshot equal to the one already waiting only merges the force flag.
        if (snapshot.equals(lastInsets)) {
            pendingForcedPush = pendingForcedPush || force;
            return;
        }
        // Unless forced, a snapshot the page has already confirmed is not pushed again.
        if (!force && snapshot.equals(appliedInsets)) {
            return;
        }
        lastInsets = snapshot;
        pendingForcedPush = pendingForcedPush || force;
        if (!insetsScheduled) {
            insetsScheduled = true;
            // At most one push is posted per frame. It reads whichever snapshot is latest when it
            // runs.
            w.postOnAnimation(() -> pushInsetsToPage(w));
        }
    }

    private void pushInsetsToPage(WebView w) {
        insetsScheduled = false;
        // The pending snapshot and force flag are taken and cleared before any checks, so calls to
        // applyInsets during evaluation start a new round.
        InsetsSnapshot snapshot = lastInsets;
        boolean force = pendingForcedPush;
        lastInsets = null;
        pendingForcedPush = false;
        // A snapshot from an earlier navigation is dropped.
        if (snapshot == null || snapshot.generation != insetsGeneration) {
            return;
        }
        if (!force && snapshot.equals(appliedInsets)) {
            return;
        }
        // The script writes the four safe-area CSS variables and stores the values in
        // window.__kcbNativeInsets. The keyboard event fires only when k differs from the stored
        // value. It returns false if the document element is missing or an exception is thrown.
        // The twelve arguments follow the %d order: four insets, the keyboard offset three times,
        // then all five stored values.
        String js = String.format(
            Locale.US,
            "(function(){"
                + "try{"
                + "const r=document.documentElement;"
                + "if(!r)return false;"
                + "const p=window.__kcbNativeInsets||{};"
                + "const s=r.style;"
                + "s.setProperty('--safe-area-inset-top','%dpx');"
                + "s.setProperty('--safe-area-inset-right','%dpx');"
                + "s.setProperty('--safe-area-inset-bottom','%dpx');"
                + "s.setProperty('--safe-area-inset-left','%dpx');"
                + "if(p.k!==%d){"
                + "window.__nativeKeyboardOffset=%d;"
                + "window.dispatchEvent("
                + "new CustomEvent('nativekeyboardoffsetchange',{detail:{offset:%d}})"
                + ");"
                + "}"
                + "window.__kcbNativeInsets={t:%d,r:%d,b:%d,l:%d,k:%d};"
                + "return true;"
                + "}catch(e){return false;}"
                + "})()",
            snapshot.top,
            snapshot.right,
            snapshot.bottom,
            snapshot.left,
            snapshot.keyboardOffset,
            snapshot.keyboardOffset,
            snapshot.keyboardOffset,
            snapshot.top,
            snapshot.right,
            snapshot.bottom,
            snapshot.left,
            snapshot.keyboardOffset
        );
        // Each evaluation gets a new token, so only the newest result is acted on.
        int token = ++evalCounter;
        w.evaluateJavascript(
            js,
            value -> onInsetsEvaluated(token, snapshot, w, value)
        );
    }

    private void onInsetsEvaluated(
        int token,
        InsetsSnapshot snapshot,
        WebView w,
        String value
    ) {
        // Results of superseded evaluations, or from an earlier navigation, are ignored.
        if (token != evalCounter || snapshot.generation != insetsGeneration) {
            return;
        }
        if ("true".equals(value)) {
            // Only a true result records the snapshot as applied and refills the retry budget.
            appliedInsets = snapshot;
            retryGeneration = snapshot.generation;
            retryCount = 0;
        } else {
            scheduleInsetsRetry(w, snapshot.generation);
        }
    }

    private void scheduleInsetsRetry(WebView w, int generation) {
        // A new generation starts a fresh budget of six retries.
        if (retryGeneration != generation) {
            retryGeneration = generation;
            retryCount = 0;
        }
        if (retryCount >= 6) {
            return;
        }
        retryCount++;
        // Delays grow linearly, 80, 160 and so on up to 480 ms, for about 1.7 s in total before
        // giving up on this generation.
        w.postDelayed(() -> onInsetsRetry(generation, w), retryCount * 80L);
    }

    private void onInsetsRetry(int generation, WebView w) {
        // A retry runs a draw pass, which re-reads the decor insets with force set, so the same
        // snapshot is pushed again.
        if (generation == insetsGeneration && bridge != null && bridge.getWebView() == w) {
            scheduleDrawPass(w);
        }
    }

    private void applyInsetsFromDecor(WebView w) {
        View decor = getWindow().getDecorView();
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decor);
        if (insets != null) {
            // Decor-driven pushes are forced, so they repeat even when the page already confirmed
            // the snapshot.
            applyInsets(w, insets, true);
        }
    }

    private void refreshWindowMode() {
        // Strategy 0 is the normal setting. beginFrameRateBoost passes 1 for the temporary boost.
        refreshDisplayMode(0);
    }

    private void scheduleFrameUpdate() {
        if (frameUpdatePending) {
            return;
        }
        frameUpdatePending = true;
        // Runs on the next animation frame, once, however many triggers arrive before it.
        getWindow().getDecorView().postOnAnimation(this::onFrameUpdate);
    }

    /**
     * Reapplies window bars, refresh rate, interfaces and insets for the current WebView.
     */
    private void onFrameUpdate() {
        frameUpdatePending = false;
        applySystemBars();
        refreshWindowMode();
        reinjectCurrentPage();
        if (bridge != null && bridge.getWebView() != null) {
            scheduleDrawPass(bridge.getWebView());
        }
    }

    /**
     * Package-visible hook that queues an insets draw pass for the current WebView.
     */
    void onWebPageChanged() {
        if (bridge != null && bridge.getWebView() != null) {
            scheduleDrawPass(bridge.getWebView());
        }
    }

    private void scheduleDrawPass(WebView w) {
        // The latest view wins. When a pass is already queued, only the target is replaced.
        pendingDrawView = w;
        if (drawScheduled) {
            return;
        }
        drawScheduled = true;
        w.postOnAnimation(this::onDrawPass);
    }

    /**
     * Clears the flag first, so scheduling during the pass queues another one.
     */
    private void onDrawPass() {
        drawScheduled = false;
        WebView w = pendingDrawView;
        pendingDrawView = null;
        if (w != null) {
            applyInsetsFromDecor(w);
        }
    }

    boolean invalidateFrameOnce(WebView w) {
        // Acts only for the current WebView while a load is pending and unconfirmed, and at most
        // once per generation. It returns whether an invalidation was posted.
        if (w == null || bridge == null || bridge.getWebView() != w || !loadPending
            || frontendReadyDispatched || lastInvalidatedGeneration == generation) {
            return false;
        }
        lastInvalidatedGeneration = generation;
        w.postInvalidateOnAnimation();
        return true;
    }

    public void beginFrameRateBoost(long delay) {
        // Safe to call from any thread. The boost runs on the UI thread.
        runOnUiThread(() -> scheduleRefresh(delay));
    }

    private void scheduleRefresh(long delay) {
        int token = ++refreshToken;
        refreshDisplayMode(1);
        View decor = getWindow().getDecorView();
        // The boost ends after the delay clamped to 120 to 1200 ms. For example, 50 becomes 120
        // and 5000 becomes 1200.
        decor.postDelayed(() -> refreshDisplayRate(token, decor), Math.max(120L, Math.min(1200L, delay)));
    }

    private void refreshDisplayRate(int token, View decor) {
        // A newer boost takes over, so only its task restores strategy 0.
        if (token == refreshToken) {
            setFrameRate(decor, lastRefreshRate, 0);
            WebView w = bridge == null ? null : bridge.getWebView();
            if (w != null) {
                setFrameRate(w, lastRefreshRate, 0);
            }
        }
    }

    private void refreshDisplayMode(int strategy) {
        Window window = getWindow();
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode current = display.getMode();
        Display.Mode target = current;
        // Picks the highest refresh rate among modes with the current physical resolution. For
        // example, with 1080x2400 at 60, 90 and 120 Hz, the 120 Hz mode is chosen.
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                    && mode.getPhysicalHeight() == current.getPhysicalHeight()
                    && mode.getRefreshRate() > target.getRefreshRate()) {
                target = mode;
            }
        }
        WindowManager.LayoutParams params = window.getAttributes();
        boolean changed = false;
        // Window attributes are written only when the mode id or the rate actually changes.
        if (params.preferredDisplayModeId != target.getModeId()) {
            params.preferredDisplayModeId = target.getModeId();
            changed = true;
        }
        if (Math.abs(params.preferredRefreshRate - target.getRefreshRate()) > 0.01f) {
            params.preferredRefreshRate = target.getRefreshRate();
            changed = true;
        }
        if (changed) {
            window.setAttributes(params);
        }
        float rate = target.getRefreshRate();
        // Frame rates are reapplied when the mode or rate changed, for a boost, or, for the
        // WebView, when it is a different view than last time.
        boolean rateChanged = lastModeId != target.getModeId()
            || Math.abs(lastRefreshRate - rate) > 0.01f;
        WebView w = bridge == null ? null : bridge.getWebView();
        if (rateChanged || strategy != 0) {
            setFrameRate(window.getDecorView(), rate, strategy);
        }
        if (w != null
                && (rateChanged || lastRefreshView != w || strategy != 0)) {
            setFrameRate(w, rate, strategy);
            lastRefreshView = w;
        }
        lastModeId = target.getModeId();
        lastRefreshRate = rate;
    }

    private void setFrameRate(View view, float rate, int strategy) {
        // Does nothing below API 30.
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        if (strategy == 0) {
            // With strategy 0, setRequestedFrameRate is tried first. If it fails, or the strategy
            // is not 0, setFrameRate(float, int) is tried.
            try {
                // The frame rate methods are looked up reflectively.
                View.class.getMethod("setRequestedFrameRate", float.class)
                    .invoke(view, rate);
                return;
            } catch (Exception ignored) {
            }
        }
        try {
            View.class.getMethod("setFrameRate", float.class, int.class)
                .invoke(view, rate, strategy);
        } catch (Exception ignored) {
        }
    }

    private void returnFromHandoff() {
        // Does nothing unless a handoff is pending, so the focus timer and onFailure can both call
        // it safely.
        if (!handoffPending) {
            return;
        }
        WebView w = getPrimaryWebView();
        if (w != null) {
            w.setVisibility(View.VISIBLE);
            w.onResume();
            w.resumeTimers();
        }
        // Runs and clears the flag even when no WebView exists, so the handoff cannot stay
        // pending.
        WebViewRecovery.restoreDefaultLayer(w, "main_return");
        handoffPending = false;
    }

    private void scheduleReturnTask() {
        if (handoffPending) {
            View decor = getWindow().getDecorView();
            // Restarts the 1.5 s timer rather than adding a second one.
            decor.removeCallbacks(returnFromHandoffTask);
            decor.postDelayed(returnFromHandoffTask, 1500L);
        }
    }

    boolean hasVisibleOverlay() {
        View overlay = overlayView;
        // True only when the overlay exists, is marked VISIBLE and is actually shown, meaning its
        // ancestors are visible and it is attached.
        return BoolLogic.allTrue(
            overlay != null,
            overlay != null && overlay.getVisibility() == View.VISIBLE,
            overlay != null && overlay.isShown()
        );
    }

    private void scheduleRecreate() {
        if (recoveryScheduled) {
            return;
        }
        recoveryScheduled = true;
        // The recreate runs after 180 ms, so the overlay shown just before it gets a chance to
        // draw.
        getWindow().getDecorView().postDelayed(this::recreateActivity, 180L);
    }

    private void recreateActivity() {
        // Skipped when the activity is already finishing or destroyed.
        if (!isFinishing() && !isDestroyed()) {
            recreate();
        }
    }

    private void addDebugButton() {
        // Exists only in development mode: a small round button on the trailing edge, centred
        // vertically, that opens the debug settings screen.
        if (!DevelopmentServerConfig.isDevelopmentEnabled(this)) {
            return;
        }
        TextView button = new TextView(this);
        button.setText("D");
        button.setTextColor(Color.WHITE);
        button.setTextSize(15f);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setAlpha(0.72f);
        button.setElevation(dp(10f));
        button.setContentDescription("打开开发版 Debug 设置");
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(35, 57, 112));
        background.setCornerRadius(dp(18f));
        background.setStroke(dp(1f), Color.argb(170, 255, 255, 255));
        button.setBackground(background);
        button.setOnClickListener(v -> openDebugSettings(v));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(38f), dp(38f));
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        params.setMarginEnd(dp(6f));
        addContentView(button, params);
    }

    private void openDebugSettings(View view) {
        Intent intent = new Intent();
        // Addressed by class name in this package. The result comes back through onActivityResult
        // to handleDevelopmentResult with request code 19267.
        intent.setClassName(this, getPackageName() + ".DevelopmentDebugActivity");
        startActivityForResult(intent, 19267);
    }

    private void applyDebugSettings(String environment, String pageSource) {
        // The activity is recreated only when both returned values are valid and already match the
        // stored settings. Otherwise a short failure toast is shown.
        if (!DevelopmentSettings.isValidEnvironment(environment)
            || !DevelopmentSettings.isValidPageSource(pageSource)) {
            return;
        }
        if (environment.equals(DevelopmentSettings.getServiceEnvironment(this))
            && pageSource.equals(DevelopmentSettings.getPageSource(this))) {
            recreate();
            return;
        }
        Toast.makeText(this, "Debug 设置应用失败，请重试", Toast.LENGTH_SHORT).show();
    }

    /**
     * Immutable inset values in CSS pixels, tagged with the insets generation they were measured
     * in.
     */
    private static final class InsetsSnapshot {
        final int generation;
        final int top;
        final int right;
        final int bottom;
        final int left;
        final int keyboardOffset;

        InsetsSnapshot(
            int generation,
            int top,
            int right,
            int bottom,
            int left,
            int keyboardOffset
        ) {
            this.generation = generation;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.left = left;
            this.keyboardOffset = keyboardOffset;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof InsetsSnapshot)) {
                return false;
            }
            InsetsSnapshot snapshot = (InsetsSnapshot) object;
            // The generation is part of equality, so a snapshot from an earlier navigation never
            // equals a current one, even with identical insets.
            return generation == snapshot.generation
                && top == snapshot.top
                && right == snapshot.right
                && bottom == snapshot.bottom
                && left == snapshot.left
                && keyboardOffset == snapshot.keyboardOffset;
        }

        @Override
        public int hashCode() {
            // Built from the same six fields as equals, so equal snapshots always hash alike.
            int result = generation;
            result = 31 * result + top;
            result = 31 * result + right;
            result = 31 * result + bottom;
            result = 31 * result + left;
            return 31 * result + keyboardOffset;
        }
    }

}
