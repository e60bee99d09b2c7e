/*
 * Exposes widget controls to JavaScript in a WebView: sync stores a snapshot JSON and redraws
 * widgets, canPin and requestPin drive the platform pin-widget request, and manualGuideVariant and
 * openHome support adding a widget by hand. Device checks combine Build.MANUFACTURER with the
 * package of the default home activity. WebView calls these methods off the main thread, so
 * starting activities and requesting pins are posted to a main-looper Handler.
 */
package com.pelvania.kcb.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.Locale;

public class WidgetBridge {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public WidgetBridge(Context context) {
        // The application context avoids holding an Activity; starting activities from it is why
        // openHome adds FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
    }

    @JavascriptInterface
    public void sync(String snapshotJson) {
        if (snapshotJson == null) return;
        try {
            // A false return is logged as an older snapshot and leaves widgets as they are.
            if (WidgetRepository.saveSnapshot(context, snapshotJson)) {
                WidgetUpdater.refreshAllWidgets(context);
            } else {
                Log.i("KcbWidgetBridge", "ignored older widget snapshot");
            }
        } catch (Exception error) {
            // A rejected snapshot marks a sync error, then redraws through refreshWidgets, which
            // unlike refreshAllWidgets does not reschedule work.
            WidgetRepository.markSyncError(context);
            Log.e("KcbWidgetBridge", "widget snapshot rejected", error);
            WidgetUpdater.refreshWidgets(context);
        }
    }

    @JavascriptInterface
    public boolean canPin() {
        // Stays false below Android O, where the pin API does not exist, and when the check
        // throws.
        boolean supported = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                supported = manager != null && manager.isRequestPinAppWidgetSupported();
                // Xiaomi launchers report support without ever showing the pin dialog,
                // so those devices are routed to the manual guide instead.
                if (supported && isXiaomiHome()) {
                    Log.i("KcbWidgetBridge", "pin flow disabled for launcher/manufacturer that returns true without showing UI");
                    supported = false;
                }
            }
        } catch (Exception error) {
            Log.e("KcbWidgetBridge", "canPin check failed", error);
        }
        Log.i("KcbWidgetBridge", "canPin() = " + supported + " (sdk=" + Build.VERSION.SDK_INT + ")");
        return supported;
    }

    /// Picks which manual widget guide to show for the device's manufacturer or launcher.
    @JavascriptInterface
    public String manualGuideVariant() {
        // First match wins, so a device matching several checks gets the earliest variant.
        if (isXiaomiDevice()) return "xiaomi";
        if (isVivoDevice()) return "vivo";
        if (isOppoDevice()) return "oppo";
        return "default";
    }

    private String getManufacturerName() {
        // Locale.US keeps lowercasing independent of the user's locale; a null manufacturer
        // becomes empty and matches nothing.
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
    }

    private String getHomeLauncherPackage() {
        try {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo info = context.getPackageManager().resolveActivity(
                homeIntent,
                PackageManager.MATCH_DEFAULT_ONLY
            );
            // A failed or unresolved lookup gives an empty string, which equals no launcher
            // package below.
            return info == null || info.activityInfo == null ? "" : info.activityInfo.packageName;
        } catch (Exception error) {
            Log.e("KcbWidgetBridge", "home launcher check failed", error);
            return "";
        }
    }

    // Matches by manufacturer first, then by the default home launcher package.
    private boolean isXiaomiDevice() {
        String manufacturer = getManufacturerName();
        if (manufacturer.contains("xiaomi")
            || manufacturer.contains("redmi")
            || manufacturer.contains("poco")) {
            return true;
        }
        return "com.miui.home".equals(getHomeLauncherPackage());
    }

    /**
     * Same two-step match as isXiaomiDevice, accepting either of two launcher packages.
     */
    private boolean isOppoDevice() {
        if (getManufacturerName().contains("oppo")) return true;
        String launcher = getHomeLauncherPackage();
        return "com.oppo.launcher".equals(launcher) || "com.coloros.launcher".equals(launcher);
    }

    private boolean isVivoDevice() {
        String manufacturer = getManufacturerName();
        if (manufacturer.contains("vivo") || manufacturer.contains("iqoo")) return true;
        return "com.bbk.launcher2".equals(getHomeLauncherPackage());
    }

    @JavascriptInterface
    public void openHome() {
        // Returns at once; any failure is only logged.
        handler.post(this::startHomeActivity);
    }

    private void startHomeActivity() {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(home);
        } catch (Exception error) {
            Log.e("KcbWidgetBridge", "openHome failed", error);
        }
    }

    @JavascriptInterface
    public String requestPin(String size) {
        Log.i("KcbWidgetBridge", "requestPin(" + size + ")");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "unsupported";
        // Any size other than "wide", null included, pins the small widget.
        Class<?> provider = "wide".equals(size)
            ? WideTodayWidgetProvider.class
            : SmallTodayWidgetProvider.class;
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        boolean supported;
        try {
            supported = manager != null && manager.isRequestPinAppWidgetSupported();
        } catch (Exception error) {
            Log.e("KcbWidgetBridge", "isRequestPinAppWidgetSupported failed", error);
            supported = false;
        }
        if (!supported) {
            Log.i("KcbWidgetBridge", "pin not supported; caller falls back to manual guidance");
            return "unsupported";
        }
        // Checked after support, so on matching devices the pin request is never posted.
        if (isXiaomiHome()) {
            Log.i("KcbWidgetBridge", "pin flow skipped; caller falls back to manual guidance");
            return "unsupported";
        }
        handler.post(() -> requestPinFor(provider, manager));
        // "requested" only means the request was posted; whether the launcher accepted it is just
        // logged in requestPinFor.
        return "requested";
    }

    private boolean isXiaomiHome() {
        // A manufacturer match alone disables pinning, even with another home launcher set as
        // default.
        return isXiaomiDevice();
    }

    private void requestPinFor(Class<?> provider, AppWidgetManager manager) {
        try {
            ComponentName componentName = new ComponentName(context, provider);
            // The callback targets the chosen provider with the update action, so a successful pin
            // delivers an update broadcast to it; small and wide callbacks stay distinct
            // PendingIntents because their components differ.
            Intent callback = new Intent(context, provider);
            callback.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            PendingIntent successCallback = PendingIntent.getBroadcast(
                context,
                0,
                callback,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            // Null extras; a false return means the launcher refused, which is only logged.
            boolean accepted = manager.requestPinAppWidget(componentName, null, successCallback);
            Log.i("KcbWidgetBridge", "requestPinAppWidget returned " + accepted);
        } catch (Exception error) {
            Log.e("KcbWidgetBridge", "requestPinAppWidget threw", error);
        }
    }
}
