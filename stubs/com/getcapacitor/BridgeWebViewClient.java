// Stand-in for Capacitor's Android runtime: serves the bundled app (assets/public) at
// https://localhost and tells the bridge's listeners when a page is committed and loaded.
package com.getcapacitor;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    private final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return bridge.assetLoader.shouldInterceptRequest(request.getUrl());
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        for (WebViewListener listener : bridge.listeners) {
            listener.onPageCommitVisible(view, url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        for (WebViewListener listener : bridge.listeners) {
            listener.onPageLoaded(view);
        }
    }
}
