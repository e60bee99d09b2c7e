/*
 * Answers the JavaScript call getProfile with one object describing the device: build identity,
 * CPU count, memory figures from ActivityManager, refresh rates and physical mode size from the
 * activity's display, the media performance class and the current WebView package. Each section is
 * added only when its source is available. A missing activity manager, activity, display or
 * WebView package leaves those keys out instead of failing the call.
 */
package com.pelvania.hybrid;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.Display;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "KcbDeviceProfile")
public final class KcbDeviceProfilePlugin extends Plugin {
    /**
     * Returns the integer before the first dot of a version name. For example, "120.0.6099.43"
     * gives 120 and "121" gives 121, while null, empty or non-numeric leading text such as
     * "beta.1" gives 0.
     */
    private static int parseWebViewMajor(String version) {
        if (version == null || version.isEmpty()) return 0;
        int dot = version.indexOf('.');
        String major = dot >= 0 ? version.substring(0, dot) : version;
        try { return Integer.parseInt(major); } catch (NumberFormatException ignored) { return 0; }
    }

    @PluginMethod
    public void getProfile(PluginCall call) {
        JSObject data = new JSObject();
        data.put("platform", "android");
        data.put("manufacturer", Build.MANUFACTURER);
        data.put("model", Build.MODEL);
        // SOC_MODEL exists only from API 31, so older releases report the hardware name instead.
        data.put("socModel", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : Build.HARDWARE);
        data.put("logicalCpuCount", Runtime.getRuntime().availableProcessors());
        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // totalMem is in bytes, and dividing by 1048576 truncates to whole mebibytes, so
            // 3,221,225,472 bytes becomes 3072.
            data.put("totalMemoryMb", memoryInfo.totalMem / 1048576L);
            data.put("memoryClassMb", activityManager.getMemoryClass());
            data.put("lowRamDevice", activityManager.isLowRamDevice());
        }
        if (getActivity() != null) {
            // Activity.getDisplay is used from API 30, and the window manager's default display
            // before that.
            Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? getActivity().getDisplay() : getActivity().getWindowManager().getDefaultDisplay();
            if (display != null) {
                data.put("refreshRateHz", display.getRefreshRate());
                Display.Mode current = display.getMode();
                // Starts from the current rate so the reported maximum is never below it, then
                // keeps the highest rate among the supported modes; a current rate of 60 with
                // modes at 60 and 120 gives 120.
                float maxRefresh = display.getRefreshRate();
                for (Display.Mode mode : display.getSupportedModes()) maxRefresh = Math.max(maxRefresh, mode.getRefreshRate());
                data.put("maxSupportedRefreshRateHz", maxRefresh);
                data.put("renderWidthPx", current.getPhysicalWidth());
                data.put("renderHeightPx", current.getPhysicalHeight());
            }
        }
        // 0 stands for no declared class, which is also what releases before API 31 report.
        data.put("mediaPerformanceClass", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.VERSION.MEDIA_PERFORMANCE_CLASS : 0);
        PackageInfo webView = androidx.webkit.WebViewCompat.getCurrentWebViewPackage(getContext());
        if (webView != null) {
            data.put("webViewProviderPackage", webView.packageName);
            data.put("webViewVersion", webView.versionName);
            data.put("webViewMajorVersion", parseWebViewMajor(webView.versionName));
        }
        call.resolve(data);
    }
}
