/*
 * Helpers that take a WebView out of the view tree and pause, strip or destroy it, log renderer
 * loss in key=value form, and switch its layer type. Each WebView call sits in its own try, so a
 * RuntimeException skips only that step, and a null WebView makes the helpers do nothing.
 */
package com.pelvania.hybrid;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

/**
 * Shared WebView teardown, renderer-loss logging and layer switching for handoffs.
 */
public abstract class WebViewRecovery {

    /**
     * Removes the view from its parent first, then clears its children and destroys it, so destroy
     * runs on a detached view.
     */
    public static void detachAndDestroy(WebView webView) {
        if (webView == null) return;
        ViewParent parent = webView.getParent();
        if (parent instanceof ViewGroup) {
            try {
                ((ViewGroup) parent).removeView(webView);
            } catch (RuntimeException ignored) {
            }
        }
        try {
            webView.removeAllViews();
        } catch (RuntimeException ignored) {
        }
        try {
            webView.destroy();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Unlike detachAndDestroy this leaves the WebView alive: it stops its work and drops both
     * clients so later callbacks no longer reach old handlers.
     */
    public static void pauseAndDetach(WebView webView) {
        if (webView == null) return;
        ViewParent parent = webView.getParent();
        if (parent instanceof ViewGroup) {
            try {
                ((ViewGroup) parent).removeView(webView);
            } catch (RuntimeException ignored) {
            }
        }
        try {
            webView.onPause();
        } catch (RuntimeException ignored) {
        }
        try {
            webView.stopLoading();
        } catch (RuntimeException ignored) {
        }
        try {
            webView.setWebChromeClient(null);
        } catch (RuntimeException ignored) {
        }
        try {
            webView.setWebViewClient(null);
        } catch (RuntimeException ignored) {
        }
    }

    public static void logRendererGone(String surface,
            RenderProcessGoneDetail detail,
            String recoveryAction) {
        // Without a detail, didCrash logs false and rendererPriority logs -1.
        boolean didCrash = detail != null && detail.didCrash();
        int rendererPriority = detail == null ? -1 : detail.rendererPriorityAtExit();
        Log.e("KcbWebViewRecovery", "errorCode=WEBVIEW_RENDERER_GONE" +
                " surface=" + sanitizeSurface(surface) +
                " result=renderer_gone didCrash=" + didCrash +
                " rendererPriority=" + rendererPriority +
                " action=" + sanitizeSurface(recoveryAction));
    }

    /**
     * After pauseAndDetach the view has no parent, so the second removal is skipped and only
     * clearing children and destroying remain.
     */
    public static void recoverWebView(WebView webView) {
        pauseAndDetach(webView);
        detachAndDestroy(webView);
    }

    public static void restoreDefaultLayer(WebView webView, String surface) {
        if (webView == null) return;
        try {
            webView.setLayerType(View.LAYER_TYPE_NONE, null);
            Log.i("KcbWebViewRecovery", "stage=standalone_handoff action=default_layer"
                + " result=restored surface=" + sanitizeSurface(surface));
        } catch (RuntimeException error) {
            Log.w("KcbWebViewRecovery", "stage=standalone_handoff action=default_layer"
                + " result=rejected surface=" + sanitizeSurface(surface), error);
        }
    }

    private static String sanitizeSurface(String surface) {
        // Keeps each logged value one token: null or empty becomes unknown, and spaces become
        // underscores, so "main view" logs as main_view.
        if (surface == null || surface.isEmpty()) return "unknown";
        return surface.replace(' ', '_');
    }

    public static boolean enableSoftwareLayer(WebView webView, String surface) {
        if (webView == null) return false;
        // Returns true only on a device detected as Meizu or Flyme where the layer change did not
        // throw; elsewhere the layer is left unchanged.
        if (!RecoveryHeuristics.isMeizuDevice(Build.MANUFACTURER, Build.DISPLAY)) return false;
        try {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            Log.i("KcbWebViewRecovery", "stage=standalone_handoff action=software_layer"
                    + " result=enabled surface=" + sanitizeSurface(surface));
            return true;
        } catch (RuntimeException error) {
            Log.w("KcbWebViewRecovery", "stage=standalone_handoff action=software_layer"
                    + " result=rejected surface=" + sanitizeSurface(surface), error);
            return false;
        }
    }
}
