/*
 * Holds the identity of one import target and provides static predicates that decide whether a
 * request belongs to the live session and whether a fallback to image import is allowed.
 */
package com.pelvania.kcb.eduimport.v2;

import java.util.Objects;

final class ImportSession {
    final String sessionToken;
    final String browserHost;
    final String urlPath;
    final String baseUrl;
    final String label;

    ImportSession(String sessionToken, String browserHost, String urlPath, String baseUrl, String label) {
        this.sessionToken = sessionToken;
        this.browserHost = browserHost;
        this.urlPath = urlPath;
        // A null base URL becomes "" and trailing slashes are stripped, so "a/b//" and "a/b"
        // compare equal in isSameAs and matchesTarget.
        this.baseUrl = baseUrl == null ? "" : baseUrl.replaceAll("/+$", "");
        this.label = label;
    }

    /**
     * The token must be non-empty on this side, so two sessions with null or empty tokens are
     * never the same.
     */
    boolean isSameAs(ImportSession other) {
        return other != null
                && sessionToken != null
                && !sessionToken.isEmpty()
                && java.util.Objects.equals(sessionToken, other.sessionToken)
                && java.util.Objects.equals(browserHost, other.browserHost)
                && java.util.Objects.equals(urlPath, other.urlPath)
                && java.util.Objects.equals(baseUrl, other.baseUrl)
                && java.util.Objects.equals(label, other.label);
    }

    /** Compares only host, path and base URL, ignoring token and label. */
    boolean matchesTarget(ImportSession other) {
        return other != null
                && java.util.Objects.equals(browserHost, other.browserHost)
                && java.util.Objects.equals(urlPath, other.urlPath)
                && java.util.Objects.equals(baseUrl, other.baseUrl);
    }

    /**
     * Both identifiers must equal their expected values and requested must be non-empty. Only an
     * active session with no user cancellation in progress matches.
     */
    static boolean matchesSession(String current, String requested, String expectedCurrent, String expectedRequested,
                                  boolean active, boolean userCancelling) {
        return active && !userCancelling && current != null && requested != null && !requested.isEmpty()
                && current.equals(expectedCurrent) && requested.equals(expectedRequested);
    }

    /** Returns the fallback request payload when fallback is allowed, otherwise null. */
    static String fallbackPayload(String current, String requested, boolean userCancelled, boolean active, boolean completed) {
        return isFallbackEligible(current, requested, userCancelled, active, completed)
                ? "{\"action\":\"fallback_requested\",\"destination\":\"image_import\"}"
                : null;
    }

    /**
     * Fallback applies only to an idle session (not cancelled, active or completed) whose
     * non-empty current identifier equals the requested one.
     */
    static boolean isFallbackEligible(String current, String requested, boolean userCancelled, boolean active, boolean completed) {
        return !userCancelled && !active && !completed && current != null && !current.isEmpty() && current.equals(requested);
    }

    /**
     * Returns false only when completed and failed are both true.
     */
    static boolean notBoth(boolean completed, boolean failed) { return !completed || !failed; }
}
