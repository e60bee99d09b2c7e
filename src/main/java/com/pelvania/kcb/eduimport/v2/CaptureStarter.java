/*
 * Asks the control server to open a capture attempt and returns the attempt handle with the
 * optional capture program plan. startCapture validates the control URL from the grant options. It
 * then builds a JSON request from the grant's proof, trace id and origin, POSTs it to a per-trace
 * endpoint and reads a size-capped JSON reply. Invalid input, a non-2xx status or an incomplete
 * reply each end in an exception, never a partial result.
 */
package com.pelvania.kcb.eduimport.v2;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

abstract class CaptureStarter {

    static final class CaptureStartResult {
        final CaptureConsumer.ConsumeResult attempt;

        /**
         * May be null when the reply has no "captureProgramPlan" object.
         */
        final JSONObject plan;

        CaptureStartResult(CaptureConsumer.ConsumeResult attempt, JSONObject plan) {
            this.attempt = attempt;
            this.plan = plan;
        }
    }

    static CaptureStartResult startCapture(
            JSONObject grantOptions,
            String sourceOrigin,
            boolean trustLoopback
    ) throws IOException, JSONException {
        String controlBaseUrl = grantOptions.getString("controlBaseUrl");
        Uri control = Uri.parse(controlBaseUrl);
        String host = control.getHost();
        boolean loopbackTest = trustLoopback && "http".equalsIgnoreCase(control.getScheme())
                && host != null && (host.equals("127.0.0.1") || host.equals("localhost")
                        || host.matches("10\\.\\d+\\.\\d+\\.\\d+")
                        || host.matches("192\\.168\\.\\d+\\.\\d+")
                        || host.matches("172\\.(1[6-9]|2[0-9]|3[01])\\.\\d+\\.\\d+"));
        // Groups as (not https and not loopbackTest) or user info present or no host.
        if (!"https".equalsIgnoreCase(control.getScheme()) && !loopbackTest
                || control.getUserInfo() != null || host == null) {
            throw new IllegalStateException("invalid capture endpoint");
        }
        String captureStartProof = grantOptions.getString("captureStartProof");
        // Proofs shorter than 64 characters are refused before any network call.
        if (captureStartProof.length() < 64) {
            throw new IllegalArgumentException("missing direct capture binding");
        }
        String traceId = grantOptions.getString("traceId");
        JSONObject request = new JSONObject()
                .put("platform", "android")
                .put("captureStartProof", captureStartProof)
                .put("captureProgramPlanVersion", 1)
                .put("captureOrigin", sourceOrigin);
        if (grantOptions.has("traceSeed")) {
            request.put("traceSeed", grantOptions.getJSONObject("traceSeed"));
        }
        JSONObject browserSession = grantOptions.optJSONObject("browserSession");
        // captureOriginMode is forwarded only when CaptureOriginModes.isUserConfirmed accepts it.
        if (browserSession != null
                && CaptureOriginModes.isUserConfirmed(
                        browserSession.optString("captureOriginMode"))) {
            request.put("captureOriginMode", browserSession.getString("captureOriginMode"));
        }

        URL url = new URL(controlBaseUrl.replaceAll("/+$", "")
                + "/traces/" + Uri.encode(traceId) + "/capture-attempts:start");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // With redirects off, a 3xx reply reaches the status check and is rejected instead of
            // being followed.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            // A fresh UUID makes the key differ on every call, even for the same trace.
            connection.setRequestProperty("Idempotency-Key",
                    "capture-start-" + traceId + "-" + UUID.randomUUID());
            try (OutputStream output = connection.getOutputStream()) {
                output.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("capture start rejected with " + status);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The size is checked before writing, so the body may reach exactly 1,048,576
                    // bytes; one more byte throws.
                    if (bytes.size() + read > 1024 * 1024) {
                        throw new IllegalStateException("capture response too large");
                    }
                    bytes.write(buffer, 0, read);
                }
            }
            JSONObject response = new JSONObject(
                    bytes.toString(StandardCharsets.UTF_8.name()));
            String attemptId = response.getString("captureAttemptId");
            String receiverKey = response.getString("transportPublicKeyB64u");
            String receiverKeyId = response.getString("transportKeyId");
            // Missing fields already threw JSONException from getString; this rejects fields that
            // are present but empty.
            if (attemptId.isEmpty() || receiverKey.isEmpty() || receiverKeyId.isEmpty()) {
                throw new IllegalStateException("unusable capture response");
            }
            return new CaptureStartResult(new CaptureConsumer.ConsumeResult(
                    attemptId,
                    receiverKey,
                    receiverKeyId), response.optJSONObject("captureProgramPlan"));
        } finally {
            // Runs on every exit, including thrown exceptions.
            connection.disconnect();
        }
    }
}
