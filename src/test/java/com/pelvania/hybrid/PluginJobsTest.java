/*
 * Calls the Capacitor plugins MainActivity registers through the CapacitorNative bridge and checks
 * the data they hand back: the device profile, visual-state waits, visual motion, and feedback
 * diagnostics built from system exit records. send() makes the call and idles, answer() parses the
 * last fromNative script and requires success, and data() chains the two. For visual-state tests,
 * playRenderer() swaps the WebView's provider for a proxy, so the test holds the visual-state
 * callback and completes it when it chooses.
 */
package com.pelvania.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewProvider;

import com.getcapacitor.Bridge;
import com.pelvania.kcb.start.StartApp;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The plugins MainActivity registers, called by the page through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView page;

    @Before
    public void launch() {
        activity = StartApp.launch().get();
        webView = StartApp.webView(activity);
        page = shadowOf(webView);
    }

    @Test
    public void getProfileAnswersDeviceAndWebViewKeys() throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        // The shadow reports this package as the current WebView, so the profile's provider
        // package and its major version 120 come from this package name and version name.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        JSONObject profile = data("KcbDeviceProfile", "getProfile", "{}");
        assertEquals("android", profile.getString("platform"));
        assertEquals("com.google.android.webview", profile.getString("webViewProviderPackage"));
        assertEquals(120, profile.getInt("webViewMajorVersion"));
        // Render width depends on the test display, so only positivity and the presence of the
        // other keys are checked.
        assertTrue(profile.getInt("renderWidthPx") > 0 && profile.has("refreshRateHz") && profile.has("lowRamDevice"));
    }

    @Test
    public void awaitVisualStateResolvesOnceAtTimeoutAfterVisualState() throws Exception {
        // Must run before the call, so that the plugin's insertVisualStateCallback lands in the
        // proxy.
        WebView.VisualStateCallback[] renderer = playRenderer();
        // Without requirePresentedWindowFrame the plugin also waits for a presented frame. None
        // comes here, so it answers at its timeout within 850 ms, with windowFrameComplete false
        // and frameDurationNanos -1.
        send("KcbVisualState", "awaitVisualState", "{\"requestId\":7}");
        // Completing with the same request id, 7, marks the visual state done.
        renderer[0].onComplete(7);
        idle(850);
        JSONObject state = answer();
        assertEquals(7, state.getLong("requestId"));
        assertTrue(state.getBoolean("visualStateComplete"));
        assertFalse(state.getBoolean("windowFrameComplete"));
        assertEquals(-1, state.getLong("frameDurationNanos"));
        // The marker stays last after another 2 s, so the timeout answer is the only one sent.
        webView.evaluateJavascript("marker", null);
        idle(2000);
        assertEquals("marker", page.getLastEvaluatedJavascript());
    }

    @Test
    public void awaitVisualStateWithoutFrameWaitResolvesOnVisualState() throws Exception {
        WebView.VisualStateCallback[] renderer = playRenderer();
        // With the frame wait turned off, completing the visual state is enough, and the answer
        // comes within 20 ms.
        send("KcbVisualState", "awaitVisualState", "{\"requestId\":3,\"requirePresentedWindowFrame\":false}");
        renderer[0].onComplete(3);
        idle(20);
        JSONObject state = answer();
        assertEquals(3, state.getLong("requestId"));
        assertTrue(state.getBoolean("visualStateComplete"));
    }

    @Test
    public void beginVisualMotionClampsDuration() throws Exception {
        // Requested durations are held between 120 and 1200 ms: 5000 becomes 1200, 50 becomes 120,
        // and a missing duration becomes 420.
        assertEquals(1200, data("KcbVisualState", "beginVisualMotion", "{\"durationMs\":5000}").getLong("durationMs"));
        assertEquals(120, data("KcbVisualState", "beginVisualMotion", "{\"durationMs\":50}").getLong("durationMs"));
        JSONObject motion = data("KcbVisualState", "beginVisualMotion", "{}");
        assertEquals(420, motion.getLong("durationMs"));
        assertTrue(motion.getBoolean("active"));
    }

    @Test
    public void feedbackDiagnosticsAnswersRecentSystemExitReasons() throws Exception {
        // Timestamps are built from the real current time, since the plugin keeps only recent
        // exits.
        long now = System.currentTimeMillis();
        int[] reasons = {ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE,
            ApplicationExitInfo.REASON_ANR, ApplicationExitInfo.REASON_LOW_MEMORY, ApplicationExitInfo.REASON_USER_REQUESTED};
        for (int i = 0; i < reasons.length; i++) {
            // Exit i happened i + 1 seconds ago, so the newest-first list follows the order of
            // reasons.
            exit(reasons[i], now - (i + 1) * 1000L);
        }
        // This crash is eight days old, beyond the window the plugin keeps.
        exit(ApplicationExitInfo.REASON_CRASH, now - 8 * 24 * 3600_000L);
        JSONObject data = data("KcbDiagnostics", "collectFeedbackDiagnostics", "{\"traceId\":\"t-9\"}");
        assertEquals(1, data.getInt("schemaVersion"));
        assertEquals("android", data.getString("platform"));
        assertEquals("t-9", data.getString("traceId"));
        // generatedAt is a UTC timestamp with milliseconds and a trailing Z.
        assertTrue(data.getString("generatedAt").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        // The events travel as a JSON string inside the answer, so that string is parsed a second
        // time.
        JSONObject json = new JSONObject(data.getString("json"));
        JSONArray events = json.getJSONArray("events");
        StringBuilder kinds = new StringBuilder();
        for (int i = 0; i < events.length(); i++) {
            kinds.append(events.getJSONObject(i).getString("exitReason")).append(' ');
        }
        // Each reason maps to a lower-case name, and REASON_USER_REQUESTED, which has none, is
        // reported as unknown.
        assertEquals("crash native_crash anr low_memory unknown ", kinds.toString());
        // pssKb is the PSS given to the builder, 2048.
        assertEquals(2048, events.getJSONObject(0).getLong("pssKb"));
        // The eight-day-old exit is left out, and the answer says something was.
        assertTrue(json.getBoolean("truncated"));
    }

    @Test
    public void feedbackDiagnosticsKeepsNewestTwentyAndDefaultsTraceId() throws Exception {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 21; i++) {
            // This adds 21 ANRs one millisecond apart. The newest, at offset 20, must head the
            // list, and the limit of 20 drops the oldest.
            exit(ApplicationExitInfo.REASON_ANR, now - 60_000L + i);
        }
        JSONObject data = data("KcbDiagnostics", "collectFeedbackDiagnostics", "{}");
        // A call without traceId gets an empty one back.
        assertEquals("", data.getString("traceId"));
        JSONArray events = new JSONObject(data.getString("json")).getJSONArray("events");
        assertEquals(20, events.length());
        assertEquals(now - 60_000L + 20, events.getJSONObject(0).getLong("timestamp"));
    }

    /**
     * Adds an exit record for this package to the shadow ActivityManager with the given reason and
     * time and fixed PSS, RSS and importance.
     */
    private void exit(int reason, long timestamp) {
        shadowOf(activity.getSystemService(ActivityManager.class)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName(activity.getPackageName()).setReason(reason)
                .setTimestamp(timestamp).setPss(2048).setRss(4096).setImportance(100).build());
    }

    /** Plays the renderer: keeps the visual-state callback the WebView hands it. */
    private WebView.VisualStateCallback[] playRenderer() {
        // Keeps the real provider, so every call other than insertVisualStateCallback is forwarded
        // to it unchanged.
        Object provider = ReflectionHelpers.getField(webView, "mProvider");
        WebView.VisualStateCallback[] held = new WebView.VisualStateCallback[1];
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
            new Class<?>[] {WebViewProvider.class}, (proxy, method, args) -> {
                if (!method.getName().equals("insertVisualStateCallback")) return method.invoke(provider, args);
                // args[0] is the request id and args[1] the callback, which the test later
                // completes with a matching id.
                held[0] = (WebView.VisualStateCallback) args[1];
                // Returning without passing the callback on means only the test ever completes it.
                return null;
            }));
        return held;
    }

    private void send(String plugin, String method, String options) {
        ((Bridge) page.getJavascriptInterface("CapacitorNative")).call(plugin, method, options, "page-1");
        // idle(0) runs whatever is due now, so immediate answers are evaluated before they are
        // read.
        idle(0);
    }

    private JSONObject data(String plugin, String method, String options) throws Exception {
        send(plugin, method, options);
        return answer();
    }

    /** The data of the answer the bridge hands back to the page. */
    private JSONObject answer() throws Exception {
        String script = page.getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window.Capacitor.fromNative("));
        // Strips the fromNative prefix and the closing parenthesis to get the answer JSON.
        JSONObject answer = new JSONObject(script.substring("window.Capacitor.fromNative(".length(), script.length() - 1));
        // A failed plugin call fails the test here, with the whole script as the message.
        assertTrue(script, answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms, running everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
