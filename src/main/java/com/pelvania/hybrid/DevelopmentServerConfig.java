/*
 * Builds a development-only Capacitor configuration from the bundled capacitor.config.json asset,
 * using the service environment and page source stored in DevelopmentSettings.
 * applyDevelopmentExtras takes those two values from launch intent extras and persists the valid
 * ones, so it has to run before buildDevelopmentConfig reads them back. buildDevelopmentConfig
 * rewrites the server block, writes the JSON to a private file, loads it with CapConfig and
 * returns null on any failure. Both return early, or return null, whenever isDevelopmentEnabled is
 * false, and as written it returns false for every context.
 */
package com.pelvania.hybrid;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.getcapacitor.CapConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

abstract class DevelopmentServerConfig {
    private static final String TAG = "KcbDevelopmentServer";
    /**
     * Local port used both in the vite server url and in the error path fragment.
     */
    private static final int DEV_PORT = 5177;

    /**
     * Each extra is removed from the Intent once read, so later code reading this same Intent does
     * not see it again.
     */
    static void applyDevelopmentExtras(Context context, Intent intent) {
        if (!isDevelopmentEnabled(context) || intent == null) return;
        if (intent.hasExtra("kcbDevelopmentEnvironment")) {
            String environment = intent.getStringExtra("kcbDevelopmentEnvironment");
            intent.removeExtra("kcbDevelopmentEnvironment");
            // An unknown value is only logged, and a failed commit is only logged; in both cases
            // the previously stored setting stays in effect.
            if (!DevelopmentSettings.isValidEnvironment(environment)) {
                Log.w(TAG, "event=development_environment_rejected environment=" + environment);
            } else if (!DevelopmentSettings.setServiceEnvironment(context, environment)) {
                Log.w(TAG, "event=development_environment_write_failed environment=" + environment);
            }
        }
        if (intent.hasExtra("kcbDevelopmentPageSource")) {
            String pageSource = intent.getStringExtra("kcbDevelopmentPageSource");
            intent.removeExtra("kcbDevelopmentPageSource");
            if (!DevelopmentSettings.isValidPageSource(pageSource)) {
                Log.w(TAG, "event=development_page_source_rejected source=" + pageSource);
            } else if (!DevelopmentSettings.setPageSource(context, pageSource)) {
                Log.w(TAG, "event=development_page_source_write_failed source=" + pageSource);
            }
        }
    }

    static boolean isDevelopmentEnabled(Context context) {
        return false;
    }

    static CapConfig buildDevelopmentConfig(Context context) {
        if (!isDevelopmentEnabled(context)) return null;
        String environment = DevelopmentSettings.getServiceEnvironment(context);
        String pageSource = DevelopmentSettings.getPageSource(context);
        // The environment travels as a query parameter, e.g. "dev_beta" gives
        // "/?kcbDevelopmentEnvironment=dev_beta".
        String startPath = "/?kcbDevelopmentEnvironment=" + environment;
        try {
            JSONObject config = new JSONObject(readAssetText(context, "capacitor.config.json"));
            // The asset may lack a server object, so an empty one is created and attached so the
            // put calls below have somewhere to write.
            JSONObject server = config.optJSONObject("server");
            if (server == null) {
                server = new JSONObject();
                config.put("server", server);
            }
            if ("vite".equals(pageSource)) {
                server.put("url", "http://127.0.0.1:" + DEV_PORT);
                server.put("cleartext", true);
            } else {
                server.remove("url");
                server.remove("cleartext");
                server.remove("allowNavigation");
            }
            server.put("appStartPath", startPath);
            // Example: environment "local" with page source "vite" gives
            // "app-start-error.html?kcbDevelopmentEnvironment=local#development:5177"; with
            // "bundled" the fragment is "#development:bundled".
            server.put("errorPath", "app-start-error.html?kcbDevelopmentEnvironment=" + environment
                + "#development:" + ("vite".equals(pageSource) ? DEV_PORT : "bundled"));
            // The directory sits under the app's private files dir and is created on first use; a
            // failed mkdirs aborts into the catch below.
            File directory = new File(context.getFilesDir(), "development-capacitor-config");
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IllegalStateException("cannot create private config directory");
            }
            File target = new File(directory, "capacitor.config.json");
            File temporary = new File(directory, "capacitor.config.json.tmp");
            // The JSON is written and fsynced to a .tmp file first, so the published file is only
            // ever replaced by a complete copy.
            try (FileOutputStream output = new FileOutputStream(temporary, false)) {
                output.write(config.toString().getBytes(StandardCharsets.UTF_8));
                output.flush();
                output.getFD().sync();
            }
            // The old file is deleted before the rename because File.renameTo is not guaranteed to
            // overwrite an existing target.
            if (target.exists() && !target.delete()) {
                throw new IllegalStateException("cannot replace private config");
            }
            if (!temporary.renameTo(target)) {
                throw new IllegalStateException("cannot publish private config");
            }
            // The loader is given the directory path and reads the capacitor.config.json just
            // published there.
            return CapConfig.loadFromFile(context, directory.getAbsolutePath());
        } catch (Exception error) {
            Log.e(TAG, "event=development_server_config_failed port=" + DEV_PORT
                + " environment=" + environment + " pageSource=" + pageSource, error);
            return null;
        }
    }

    /**
     * Reads the whole asset into memory in 8 KB chunks and decodes it as UTF-8; try-with-resources
     * closes both streams even if a read throws.
     */
    private static String readAssetText(Context context, String assetPath) throws IOException {
        try (InputStream input = context.getAssets().open(assetPath);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1;) {
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
}
