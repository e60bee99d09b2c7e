// Stand-in for Capacitor's Android runtime: page events the bridge passes on to listeners.
package com.getcapacitor;

import android.webkit.WebView;

public abstract class WebViewListener {
    /** The page's content is committed (visible). */
    public void onPageCommitVisible(WebView view, String url) {}

    /** The page has finished loading. */
    public void onPageLoaded(WebView view) {}
}
