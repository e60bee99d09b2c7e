// Stand-in for Capacitor's Android runtime: one call from the page; resolve or reject hands the
// result back to the page once.
package com.getcapacitor;

public class PluginCall {
    private final Bridge bridge;
    private final String pluginName;
    private final String methodName;
    private final String callbackId;
    private final JSObject data;

    PluginCall(Bridge bridge, String pluginName, String methodName, String callbackId, JSObject data) {
        this.bridge = bridge;
        this.pluginName = pluginName;
        this.methodName = methodName;
        this.callbackId = callbackId;
        this.data = data;
    }

    public JSObject getData() {
        return data;
    }

    /** The option as a string, or the default when it is missing or not a string. */
    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve(JSObject result) {
        bridge.sendResult(this, true, result);
    }

    public void reject(String message) {
        JSObject error = new JSObject();
        error.put("message", message);
        bridge.sendResult(this, false, error);
    }

    JSObject header() {
        JSObject header = new JSObject();
        header.put("callbackId", callbackId);
        header.put("pluginId", pluginName);
        header.put("methodName", methodName);
        return header;
    }
}
