package com.pelvania.hybrid;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The page's way into MainActivity, and the state of QQ/WeChat shares and returns that MainActivity
 * and QqShareActivityWatcher consult. The QQ and WeChat SDKs are not part of this app, so nothing
 * here starts a share or an auth or saves a return route: those flags stay clear until a caller
 * sets them.
 */
@CapacitorPlugin(name = "KcbNative")
public final class KcbNativePlugin extends Plugin {
    // The QQ SDK's request code for a share (Constants.REQUEST_QQ_SHARE).
    private static final int QQ_SHARE_REQUEST = 10103;

    private static boolean qqSharePending;
    private static boolean wechatSharePending;
    private static boolean wechatAuthPending;
    private static long syncRevision = -1L;
    private static String returnRoute;

    /** Keeps the revision a launch intent carries as the long extra "syncRevision". */
    static void recordSyncRevision(Activity activity, Intent intent) {
        if (intent != null && intent.hasExtra("syncRevision")) {
            syncRevision = intent.getLongExtra("syncRevision", -1L);
        }
    }

    /** Claims the result of a pending QQ share; any other result is left to other handlers. */
    static boolean handleQqActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != QQ_SHARE_REQUEST || !qqSharePending) return false;
        qqSharePending = false;
        return true;
    }

    static boolean hasPendingQqShare() {
        return qqSharePending;
    }

    /** Ends a share the QQ screen left hanging and closes that screen. */
    static void finishStalledQqShare(Activity activity) {
        qqSharePending = false;
        activity.finish();
    }

    /** Back in the app with a WeChat share still pending: WeChat did not answer, so it ends. */
    static void handleWechatShareReturn() {
        wechatSharePending = false;
    }

    static void handleWechatAuthReturn() {
        wechatAuthPending = false;
    }

    /** Once the page is ready, goes back to the route saved before a manual update, once. */
    static void restoreManualOtaReturnRoute(Activity activity, WebView webView) {
        String route = returnRoute;
        returnRoute = null;
        if (route != null && webView != null) {
            webView.loadUrl(route);
        }
    }

    private MainActivity mainActivity(PluginCall call) {
        if (getActivity() instanceof MainActivity) return (MainActivity) getActivity();
        call.reject("Activity unavailable");
        return null;
    }

    /** Options url and token: the page's URL and the document token it holds. */
    @PluginMethod
    public void onFrontendReady(PluginCall call) {
        MainActivity activity = mainActivity(call);
        if (activity == null) return;
        // Answered at once; MainActivity then checks the document token with the page on its own.
        call.resolve(new JSObject());
        activity.onFrontendReady(call.getString("url", null), call.getString("token", null));
    }

    @PluginMethod
    public void onWebPageChanged(PluginCall call) {
        MainActivity activity = mainActivity(call);
        if (activity == null) return;
        activity.onWebPageChanged();
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void hasVisibleOverlay(PluginCall call) {
        MainActivity activity = mainActivity(call);
        if (activity == null) return;
        JSObject result = new JSObject();
        result.put("visible", activity.hasVisibleOverlay());
        call.resolve(result);
    }
}
