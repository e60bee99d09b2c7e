/*
 * Pure checks for WebView recovery: whether a reload is old enough to repeat, whether the device
 * is a Meizu or Flyme build, and whether hardware meets a fixed bar.
 */
package com.pelvania.hybrid;

import android.os.Build;

import java.util.Locale;

/**
 * Heuristics used by WebView recovery paths.
 */
abstract class RecoveryHeuristics {

    /**
     * Zero or negative means no reload was recorded and counts as stale; otherwise 60,000 ms must
     * have passed, so a 59,999 ms gap is still fresh.
     */
    static boolean isStale(long lastReloadMs, long nowMs) {
        return lastReloadMs <= 0L || nowMs - lastReloadMs >= 60_000L;
    }

    static boolean isMeizuDevice(String manufacturer, String display) {
        String maker = normalize(manufacturer);
        String displayName = normalize(display);
        return maker.contains("meizu") || displayName.contains("flyme");
    }

    static boolean meetsDeviceRequirements(
            int sdkInt,
            boolean lowRamDevice,
            long totalMemoryMb,
            int memoryClassMb,
            int mediaPerformanceClass) {
        return sdkInt >= Build.VERSION_CODES.S && !lowRamDevice && totalMemoryMb >= 6_144L
                && memoryClassMb >= 256 && mediaPerformanceClass >= Build.VERSION_CODES.R;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }
}
