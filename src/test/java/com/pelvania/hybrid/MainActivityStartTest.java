/*
 * Checks what the user sees while the page starts: the loading overlay, the injected interfaces, a
 * bridge call answered through Capacitor, the overlay hidden once the page reports ready, and the
 * error overlay with retry and exit after a main-frame failure. Calls go through the Capacitor
 * Bridge as the page would, always with callback id page-1. Answers are read back from the last
 * script evaluated on the shadow WebView.
 */
package com.pelvania.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.pelvania.kcb.start.StartApp;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    private MainActivity activity;
    private ShadowWebView page;
    private Bridge bridge;

    @Before
    public void launch() {
        activity = StartApp.launch().get();
        page = shadowOf(StartApp.webView(activity));
        // CapacitorNative is the Capacitor bridge object, and every plugin call in this file goes
        // through it.
        bridge = (Bridge) page.getJavascriptInterface("CapacitorNative");
    }

    @Test
    public void startShowsLoadingOverlayOverWebViewWithInterfaces() {
        assertEquals("https://localhost/", page.getLastLoadedUrl());
        assertTrue(activity.hasVisibleOverlay());
        assertTrue(textView(activity.getString(StringResources.loadingMessage)).isShown());
        // Every name in StartApp.INTERFACES must be injected; a failure reports the missing name
        // as its message.
        for (String name : StartApp.INTERFACES) {
            assertNotNull(name, page.getJavascriptInterface(name));
        }
    }

    @Test
    public void pageCallResolvesDeviceProfile() throws Exception {
        JSONObject answer = pageCall("KcbDeviceProfile", "getProfile", "{}");
        assertTrue(answer.getBoolean("success"));
        JSONObject profile = answer.getJSONObject("data");
        assertEquals("android", profile.getString("platform"));
        assertEquals(Build.MODEL, profile.getString("model"));
        // Only presence is checked for keys whose values depend on the host machine.
        assertTrue(profile.has("manufacturer") && profile.has("logicalCpuCount") && profile.has("totalMemoryMb"));
    }

    @Test
    public void frontendReadyWithPageDocumentTokenHidesOverlay() throws Exception {
        // onFrontendReady carries the page URL and its document token. MainActivity then asks the
        // page whether its current document holds that token.
        call("KcbNative", "onFrontendReady", "{\"url\":\"https://localhost/\",\"token\":\"doc-7\"}");
        // The page holds the token MainActivity asks about, so it answers true.
        assertTrue(page.getLastEvaluatedJavascript().contains("===\"doc-7\""));
        // Answering true confirms the token, and the overlay then goes away; 1300 ms is waited
        // before checking.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertFalse(pageCall("KcbNative", "hasVisibleOverlay", "{}").getJSONObject("data").getBoolean("visible"));
    }

    @Test
    public void mainFrameErrorShowsErrorOverlayWithRetryAndExit() {
        WebView webView = StartApp.webView(activity);
        // Failing the main-frame request for the app URL replaces the page with the start error
        // overlay.
        failMainFrame(webView);
        assertTrue(textView(activity.getString(StringResources.startErrorTitle)).isShown());
        textView(activity.getString(StringResources.retry)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Retry reloads the app URL with a kcbRecovery query parameter added and shows the loading
        // overlay again; clearing the query must give back the plain URL.
        Uri retried = Uri.parse(page.getLastLoadedUrl());
        assertEquals("https://localhost/", retried.buildUpon().clearQuery().build().toString());
        assertNotNull(retried.getQueryParameter("kcbRecovery"));
        assertTrue(textView(activity.getString(StringResources.loadingMessage)).isShown());

        failMainFrame(webView);
        // After a second failure, Exit finishes the activity.
        textView(activity.getString(StringResources.exitApp)).performClick();
        assertTrue(activity.isFinishing());
    }

    /** Plays the page: calls the bridge's interface, then reads the answer handed back to it. */
    private JSONObject pageCall(String plugin, String method, String options) throws Exception {
        call(plugin, method, options);
        String script = page.getLastEvaluatedJavascript();
        String prefix = "window.Capacitor.fromNative(";
        assertTrue(script, script.startsWith(prefix));
        // Cuts the prefix and the closing parenthesis, leaving the JSON object passed to
        // fromNative.
        JSONObject answer = new JSONObject(script.substring(prefix.length(), script.length() - 1));
        // The answer is matched to its call by callbackId, which call() always sets to page-1.
        assertEquals("page-1", answer.getString("callbackId"));
        return answer;
    }

    private void call(String plugin, String method, String options) {
        bridge.call(plugin, method, options, "page-1");
        // Plugin work is posted, so idle runs it before the answer is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void failMainFrame(WebView webView) {
        WebResourceRequest request = new WebResourceRequest() {
            // The request points at the bridge's app URL and is for the main frame, which is the
            // case that brings up the error overlay.
            public Uri getUrl() { return Uri.parse(bridge.getAppUrl()); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        page.getWebViewClient().onReceivedError(webView, request, new WebResourceError() {
            // The error values mimic a failed name lookup, as the description says.
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView textView(String text) {
        return StartApp.find(activity.getWindow().getDecorView(), text);
    }
}
