// Stand-in for Capacitor's Android runtime: base class of a plugin; the bridge creates one
// instance per registered class and gives it the bridge.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    Bridge bridge;

    public Context getContext() {
        return bridge.getActivity();
    }

    public BridgeActivity getActivity() {
        return bridge.getActivity();
    }

    public Bridge getBridge() {
        return bridge;
    }
}
