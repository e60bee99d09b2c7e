/*
 * Keeps the development service environment and page source in a private SharedPreferences file
 * and accepts only fixed, case-sensitive strings. The getters fall back to "local" and "bundled"
 * when nothing is stored or the stored value is unknown. The setters refuse unknown values and
 * write with commit, so their boolean tells whether the write reached storage.
 */
package com.pelvania.hybrid;

import android.content.Context;
import android.content.SharedPreferences;

abstract class DevelopmentSettings {
    private static final String PREFERENCES = "kcb_development_debug_settings";
    private static final String ENVIRONMENT_KEY = "service_environment";
    private static final String PAGE_SOURCE_KEY = "page_source";

    /**
     * Exact, case-sensitive match against five names; null or any other string gives false.
     */
    static boolean isValidEnvironment(String environment) {
        return "local".equals(environment)
            || "dev_alpha".equals(environment)
            || "dev_beta".equals(environment)
            || "preview".equals(environment)
            || "production".equals(environment);
    }

    /**
     * Only "bundled" and "vite" are accepted; null gives false.
     */
    static boolean isValidPageSource(String source) {
        return "bundled".equals(source) || "vite".equals(source);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static String getServiceEnvironment(Context context) {
        String value = preferences(context).getString(ENVIRONMENT_KEY, "local");
        return isValidEnvironment(value) ? value : "local";
    }

    static String getPageSource(Context context) {
        String value = preferences(context).getString(PAGE_SOURCE_KEY, "bundled");
        return isValidPageSource(value) ? value : "bundled";
    }

    /**
     * An invalid value returns false without opening an editor, so the stored value is left
     * unchanged.
     */
    static boolean setServiceEnvironment(Context context, String environment) {
        if (!isValidEnvironment(environment)) return false;
        return preferences(context).edit().putString(ENVIRONMENT_KEY, environment).commit();
    }

    static boolean setPageSource(Context context, String source) {
        if (!isValidPageSource(source)) return false;
        return preferences(context).edit().putString(PAGE_SOURCE_KEY, source).commit();
    }

}
