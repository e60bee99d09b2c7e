/*
 * Holds the catalogue of capture failures and a small synchronized gate that decides whether a
 * capture may start or a failure may be reported. tryStart and markReported each set their own
 * flag. Whichever succeeds first blocks the other for the tracker's lifetime, since neither flag
 * is ever reset. Static helpers alongside compare measured page sizes and turn exceptions into
 * category names for reporting.
 */
package com.pelvania.kcb.eduimport.v2;

import java.io.EOFException;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Tracks whether a capture has started or a failure has been reported, so that
 * at most one of the two happens.
 */
final class CaptureFailureTracker {

    /**
     * Largest allowed difference between two measured sizes in one dimension.
     */
    static final double GEOMETRY_TOLERANCE = 1.0;

    /**
     * Capture failures with their stage, code, error key, user message and
     * whether they may be reported.
     */
    enum CaptureFailure {
        /**
         * Constructor order is stage, code, error key, user-facing message, retryable; the
         * retryable flag is what canReport consults.
         */
        DOM_DECODE("parsing_dom", "dom_decode_failed",
                "EDU_CAPTURE_DOM_DECODE_FAILED", "\u9875\u9762\u5185\u5bb9\u89e3\u6790\u5931\u8d25", true),
        COLLECTOR_RESULT("validating_collector", "collector_result_invalid",
                "EDU_CAPTURE_COLLECTOR_FAILED", "\u9875\u9762\u5185\u5bb9\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6", true),
        PROVIDER_PAYLOAD("validating_provider", "provider_payload_invalid",
                "EDU_CAPTURE_PROVIDER_PAYLOAD_INVALID", "\u8bfe\u8868\u6570\u636e\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6", true),
        SCREENSHOT_MISSING("validating_screenshot", "screenshot_missing",
                "EDU_CAPTURE_SCREENSHOT_MISSING", "\u9875\u9762\u622a\u56fe\u672a\u6210\u529f", true),
        SCREENSHOT_LIMIT("validating_screenshot", "screenshot_limit",
                "EDU_CAPTURE_SCREENSHOT_LIMIT", "\u9875\u9762\u622a\u56fe\u8d85\u51fa\u9650\u5236\uff0c\u8bf7\u8c03\u6574\u9875\u9762\u540e\u91cd\u8bd5", true),
        GEOMETRY_INVALID("validating_geometry", "geometry_invalid",
                "EDU_CAPTURE_GEOMETRY_INVALID", "\u9875\u9762\u5c3a\u5bf8\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6", true),
        GEOMETRY_CHANGED("validating_geometry", "geometry_changed",
                "EDU_CAPTURE_GEOMETRY_CHANGED", "\u9875\u9762\u5e03\u5c40\u53d1\u751f\u53d8\u5316\uff0c\u8bf7\u7b49\u5f85\u9875\u9762\u7a33\u5b9a\u540e\u91cd\u8bd5", true),
        PAGE_CODE_INVALID("validating_page_code", "page_code_invalid",
                "EDU_CAPTURE_PAGE_CODE_INVALID", "\u9875\u9762\u7ed3\u6784\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6", true),
        PAGE_CODE_LIMIT("validating_page_code", "page_code_limit",
                "EDU_CAPTURE_PAGE_CODE_LIMIT", "\u9875\u9762\u5185\u5bb9\u8d85\u51fa\u9650\u5236\uff0c\u8bf7\u5207\u5230\u8bfe\u8868\u9875\u9762\u540e\u91cd\u8bd5", true),
        /**
         * Not retryable, so canReport and markReported always refuse DEVICE_KEY, as they do
         * BINDING_INVALID below.
         */
        DEVICE_KEY("loading_device_key", "device_key_failed",
                "EDU_CAPTURE_DEVICE_KEY_FAILED", "\u8bbe\u5907\u9a8c\u8bc1\u6682\u65f6\u4e0d\u53ef\u7528", false),
        BINDING_INVALID("validating_capture_binding", "capture_binding_invalid",
                "EDU_CAPTURE_BINDING_INVALID", "\u5bfc\u5165\u6388\u6743\u4fe1\u606f\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165\u6559\u52a1\u5bfc\u5165", false),
        PAGE_CHANGED("validating_capture_page", "page_changed",
                "EDU_CAPTURE_PAGE_CHANGED", "\u7f51\u9875\u5df2\u5207\u6362\uff0c\u8bf7\u5230\u8bfe\u8868\u9875\u9762\u540e\u91cd\u65b0\u70b9\u51fb\u5f00\u59cb\u89e3\u6790", true),
        URL_INVALID("validating_capture_origin", "url_invalid",
                "EDU_CAPTURE_URL_INVALID", "\u5f53\u524d\u9875\u9762\u4e0d\u80fd\u91c7\u96c6\uff0c\u8bf7\u8fd4\u56de\u6559\u52a1\u8bfe\u8868\u9875\u9762", true),
        ORIGIN_DENIED("validating_capture_origin", "origin_not_authorized",
                "EDU_CAPTURE_ORIGIN_DENIED", "\u5f53\u524d\u9875\u9762\u672a\u83b7\u91c7\u96c6\u6388\u6743\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u6559\u52a1\u5165\u53e3", true);

        final String stage;
        final String code;
        final String errorKey;
        final String message;
        final boolean retryable;

        CaptureFailure(String stage, String code, String errorKey,
                       String message, boolean retryable) {
            this.stage = stage;
            this.code = code;
            this.errorKey = errorKey;
            this.message = message;
            this.retryable = retryable;
        }

        /**
         * Maps each failure to a coarse error category.
         */
        String category() {
            // Example: SCREENSHOT_LIMIT gives "limit_exceeded" and URL_INVALID gives
            // "origin_mismatch"; every other constant, including DEVICE_KEY and BINDING_INVALID,
            // falls through to "collector_error".
            if (this == SCREENSHOT_LIMIT || this == PAGE_CODE_LIMIT) return "limit_exceeded";
            if (this == PAGE_CHANGED || this == URL_INVALID || this == ORIGIN_DENIED) {
                return "origin_mismatch";
            }
            return "collector_error";
        }
    }

    /**
     * All four sizes must be positive and finite, and the two width/height
     * pairs must agree within the tolerance in each dimension.
     */
    static boolean isGeometryConsistent(
            double expectedWidth,
            double expectedHeight,
            double actualWidth,
            double actualHeight
    ) {
        // The tolerance is inclusive: expected 390×844 against actual 390.8×843.2 differs by 0.8
        // in each dimension and passes, while an actual width of 392 differs by 2 and fails.
        return isPositiveFinite(expectedWidth)
                && isPositiveFinite(expectedHeight)
                && isPositiveFinite(actualWidth)
                && isPositiveFinite(actualHeight)
                && Math.abs(expectedWidth - actualWidth) <= GEOMETRY_TOLERANCE
                && Math.abs(expectedHeight - actualHeight) <= GEOMETRY_TOLERANCE;
    }

    static boolean isPositiveFinite(double value) {
        // Zero, negatives, NaN and both infinities all return false.
        return value > 0 && !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Maps an exception to a stable category name without exposing its message.
     */
    static String classifyError(Throwable error) {
        if (error == null) return null;
        // The first two checks match by simple class name, so any exception class with those names
        // qualifies, whatever its package.
        String type = error.getClass().getSimpleName();
        if ("MalformedJsonException".equals(type)) return "malformed_json";
        if ("JSONException".equals(type)) return "json_structure";
        // Order matters: EOFException is an IOException and NumberFormatException is an
        // IllegalArgumentException, so each subtype is tested before its parent.
        // VerificationException lands in "security_error" because it extends SecurityException.
        if (error instanceof EOFException) return "unexpected_eof";
        if (error instanceof IOException) return "io_error";
        if (error instanceof NumberFormatException) return "number_format";
        if (error instanceof IllegalStateException) return "invalid_state";
        if (error instanceof IllegalArgumentException) return "invalid_argument";
        if (error instanceof GeneralSecurityException
                || error instanceof SecurityException) {
            return "security_error";
        }
        return "unexpected_error";
    }

    /**
     * Both flags are guarded by this object's monitor and only ever change from false to true.
     */
    private boolean started;

    private boolean reported;

    synchronized boolean canReport(CaptureFailure failure) {
        // Returns false for every failure once a capture has started or any failure has been
        // reported.
        return !started && !reported && failure.retryable;
    }

    synchronized boolean tryStart() {
        if (started || reported) return false;
        started = true;
        return true;
    }

    synchronized boolean markReported(CaptureFailure failure) {
        // The check and the set happen under one lock (canReport re-enters it), so when two
        // threads race to report, exactly one gets true.
        if (!canReport(failure)) return false;
        reported = true;
        return true;
    }
}
