// Stand-in for Capacitor's Android runtime: the server part of capacitor.config.json.
package com.getcapacitor;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class CapConfig {
    final String serverUrl;
    final String startPath;

    private CapConfig(JSONObject json) {
        JSONObject server = json.optJSONObject("server");
        serverUrl = server == null ? null : server.optString("url", null);
        startPath = server == null ? null : server.optString("appStartPath", null);
    }

    /** Reads capacitor.config.json in the given directory; null when it is missing or not JSON. */
    public static CapConfig loadFromFile(Context context, String directory) {
        try {
            File file = new File(directory, "capacitor.config.json");
            return new CapConfig(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (Exception error) {
            return null;
        }
    }
}
