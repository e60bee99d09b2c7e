/*
 * Checks a capture program plan JSON object and returns its capturePrograms array. The plan is
 * accepted only in this order: exact shape and binding to the caller's trace, attempt and origin;
 * a bounded time window; a signature check through CaptureCapabilityVerifier; then each program's
 * shape, uniqueness, size and content digest. A rejected rule throws SecurityException, a missing
 * or mistyped key throws JSONException, and a null plan yields an empty array.
 */
package com.pelvania.kcb.eduimport.v2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Validates the capture program plan and the programs it carries. */
abstract class CapturePlanParser {
    static JSONArray parsePrograms(JSONObject plan, String traceId, String attemptId,
                                   String origin, String verificationKey, boolean requireSignature, long now)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException,
                   InvalidKeySpecException, ParseException, JSONException {
        if (plan == null) return new JSONArray();
        // The plan must have exactly 8 keys, schemaVersion 1, and traceId, captureAttemptId and
        // authorizedOrigin equal to the supplied values.
        if (plan.length() != 8
                || plan.getInt("schemaVersion") != 1
                || !traceId.equals(plan.getString("traceId"))
                || !attemptId.equals(plan.getString("captureAttemptId"))
                || !origin.equals(plan.getString("authorizedOrigin"))) {
            throw new SecurityException("capture plan binding mismatch");
        }
        long issued = CaptureCapabilityVerifier.parseTimestamp(plan.getString("issuedAt")).getTime();
        long expires = CaptureCapabilityVerifier.parseTimestamp(plan.getString("expiresAt")).getTime();
        // Plans that have already expired are refused. issuedAt may lie at most 300,000 ms ahead
        // of now. The lifetime may not exceed min(600, 86400) = 600 seconds, so issuedAt = now
        // with expiresAt = now + 601 s is rejected.
        if (expires <= now || issued > now + 300_000L
                || expires <= issued || expires - issued > Math.min(600, 24 * 60 * 60) * 1_000L) {
            throw new SecurityException("capture plan expired");
        }
        // The signature is checked only after binding and time checks pass, under the fixed
        // context string. What requireSignature changes is decided inside the verifier.
        CaptureCapabilityVerifier.verifySignature(plan, "edu-import-v2/capture-program-plan/v1",
                verificationKey, requireSignature);
        JSONArray programs = plan.getJSONArray("capturePrograms");
        // A plan must carry between 1 and 4 programs.
        if (programs.length() < 1 || programs.length() > 4) {
            throw new SecurityException("invalid capture program count");
        }
        HashSet<String> parsers = new HashSet<>();
        for (int i = 0; i < programs.length(); i++) {
            JSONObject p = programs.getJSONObject(i);
            String source = p.getString("source");
            String parser = p.getString("parserType");
            // Each program must have exactly 3 keys. parserType must be 2–32 chars of a lowercase
            // letter followed by lowercase letters, digits or underscores. The set's add returns
            // false on a repeated parserType. The source must be non-empty and at most 100,000
            // UTF-8 bytes, and sourceSha256 must equal ArtifactCodec's digest of those bytes,
            // compared as a string.
            if (p.length() != 3
                    || !parser.matches("[a-z][a-z0-9_]{1,31}")
                    || !parsers.add(parser)
                    || source.isEmpty()
                    || source.getBytes(StandardCharsets.UTF_8).length > 100_000
                    || !p.getString("sourceSha256").equals(ArtifactCodec.sha256Digest(
                            source.getBytes(StandardCharsets.UTF_8)))) {
                throw new SecurityException("invalid capture program");
            }
        }
        return programs;
    }
}
