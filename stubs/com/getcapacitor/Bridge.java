// Stand-in for Capacitor's Android runtime: holds the WebView and the registered plugins, and
// carries the page's plugin calls. The page calls
// CapacitorNative.call(pluginName, methodName, optionsJson, callbackId); the answer comes back as
// window.Capacitor.fromNative({callbackId, pluginId, methodName, success, data | error}).
// Each back press goes to the page as a DOM event on window:
// new CustomEvent("backButton", {detail: {canGoBack}}), canGoBack telling whether the WebView has
// history to go back to; the page decides what back does.
package com.getcapacitor;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.webkit.WebViewAssetLoader;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private static final String BUNDLED_URL = "https://localhost";

    private final BridgeActivity activity;
    private final WebView webView;
    private final String appUrl;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    final Map<String, Plugin> plugins = new LinkedHashMap<>();
    final List<WebViewListener> listeners = new ArrayList<>();
    final WebViewAssetLoader assetLoader;

    Bridge(BridgeActivity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses, CapConfig config) {
        this.activity = activity;
        this.webView = webView;
        String base = config != null && config.serverUrl != null ? config.serverUrl : BUNDLED_URL;
        appUrl = base + (config != null && config.startPath != null ? config.startPath : "/");
        WebViewAssetLoader.AssetsPathHandler assets = new WebViewAssetLoader.AssetsPathHandler(activity);
        assetLoader = new WebViewAssetLoader.Builder()
            .setDomain("localhost")
            .addPathHandler("/", path -> assets.handle(
                "public/" + (path.isEmpty() || path.endsWith("/") ? path + "index.html" : path)))
            .build();
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("cannot create plugin " + pluginClass.getName(), error);
            }
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Capacitor registers its message handler under the name androidBridge and takes messages
        // through postMessage. This stub registers the Bridge itself as CapacitorNative, with a
        // four-argument call method instead.
        webView.addJavascriptInterface(this, "CapacitorNative");
        setWebViewClient(new BridgeWebViewClient(this));
        activity.getOnBackPressedDispatcher().addCallback(activity, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                webView.evaluateJavascript("window.dispatchEvent(new CustomEvent(\"backButton\","
                    + " {detail: {canGoBack: " + webView.canGoBack() + "}}))", null);
            }
        });
    }

    public WebView getWebView() {
        return webView;
    }

    BridgeActivity getActivity() {
        return activity;
    }

    /** The app's start URL. */
    public String getAppUrl() {
        return appUrl;
    }

    public Collection<String> getPluginNames() {
        return plugins.keySet();
    }

    public void addWebViewListener(WebViewListener listener) {
        listeners.add(listener);
    }

    public void setWebViewClient(BridgeWebViewClient client) {
        webView.setWebViewClient(client);
    }

    /** Called by the page; the plugin method runs on the main thread. */
    @JavascriptInterface
    public void call(String pluginName, String methodName, String optionsJson, String callbackId) {
        // Here the plugin method runs on the main thread. Capacitor posts plugin calls to its own
        // background handler thread instead.
        mainHandler.post(() -> {
            JSObject options;
            try {
                options = optionsJson == null || optionsJson.isEmpty() ? new JSObject() : new JSObject(optionsJson);
            } catch (org.json.JSONException error) {
                options = new JSObject();
            }
            PluginCall call = new PluginCall(this, pluginName, methodName, callbackId, options);
            Plugin plugin = plugins.get(pluginName);
            Method method = null;
            if (plugin != null) {
                try {
                    method = plugin.getClass().getMethod(methodName, PluginCall.class);
                } catch (NoSuchMethodException ignored) {
                }
            }
            if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
                call.reject(pluginName + "." + methodName + " is not implemented on android");
                return;
            }
            try {
                method.invoke(plugin, call);
            } catch (InvocationTargetException error) {
                call.reject(String.valueOf(error.getCause()));
            } catch (IllegalAccessException error) {
                call.reject(String.valueOf(error));
            }
        });
    }

    void sendResult(PluginCall call, boolean success, JSObject payload) {
        JSObject message = call.header();
        message.put("success", success);
        message.put(success ? "data" : "error", payload);
        activity.runOnUiThread(() -> webView.evaluateJavascript("window.Capacitor.fromNative(" + message + ")", null));
    }
}
