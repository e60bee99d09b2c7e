// Stand-in for Capacitor's Android runtime: the activity that shows the bridge layout (a WebView)
// and loads the app's start URL into it with the registered plugins.
package com.getcapacitor;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import com.pelvania.kcb.R;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends ComponentActivity {
    protected Bridge bridge;
    protected CapConfig config;
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capacitor_bridge_layout_main);
        load();
    }

    protected void load() {
        WebView webView = findViewById(R.id.webview);
        bridge = new Bridge(this, webView, pluginClasses, config);
        webView.loadUrl(bridge.getAppUrl());
    }
}
