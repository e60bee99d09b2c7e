/*
 * Validates a server response carrying a session capability before the capture flow relies on it.
 * verifyCapability is the entry point. checkCapability first requires four binding fields to match
 * between the capability and the outer response, then checks issuedAt and expiresAt against the
 * clock, then has verifySignature check an Ed25519 signature using a key that resolveControlKey
 * picks from the control URL. Each rejection leaves as a VerificationException whose code
 * errorCodeOf reads back, and any other exception is wrapped under "verification_error".
 */
package com.pelvania.kcb.eduimport.v2;

import android.net.Uri;
import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import feedback.DeviceKeys;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CaptureCapabilityVerifier {

    /**
     * Base64url-encoded X.509 public key, used whenever devOverride is off or no dev entry
     * applies.
     */
    private static final String PROD_PUBLIC_KEY =
            "MCowBQYDK2VwAyEAA8MVKmj4EFUMKW4ScRlNqm79fzZdDnksZhQWzp-CsII";

    /**
     * JSON map from lowercase host name to base64url public key, read only by resolveControlKey
     * when devOverride is set and the URL is https on the default port.
     */
    private static final String DEV_PUBLIC_KEYS =
            "{"
            + "\"alpha.dev.example\":"
            + "\"MCowBQYDK2VwAyEA0JVuAYZfhCNIP18XkWa1Mo3AqO0-XIlyNGLGbanAQGg\","
            + "\"beta.dev.example\":"
            + "\"MCowBQYDK2VwAyEAtA1j3grd_hob1cYc5hwskjJyJJVvgR5xVvP3vkzeyvU\","
            + "\"preview.dev.example\":"
            + "\"MCowBQYDK2VwAyEAxvRn1eStxlEwiBU7z3caaxPtpfgMrGnsoJ-s6ARmBxY\""
            + "}";

    /**
     * Signed together with the payload, so a signature made for another purpose string does not
     * verify here.
     */
    private static final String CAPTURE_CAPABILITY_PURPOSE =
            "edu-import-v2/capture-capability/v1";

    private static final String SIGNING_KEY_ID = "edu-import-v2-control-2026-08";

    /**
     * 5 minutes (300,000 ms) is how far issuedAt may lie in the future; 24 hours (86,400,000 ms)
     * below is the longest allowed span from issuedAt to expiresAt.
     */
    private static final long CLOCK_SKEW_MILLIS = 5L * 60L * 1000L;

    private static final long MAX_CAPTURE_WINDOW_MILLIS = 24L * 60L * 60L * 1000L;

    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    /**
     * Unchecked because it extends SecurityException; its constructors are private, so only this
     * class creates the codes that errorCodeOf returns.
     */
    public static final class VerificationException extends SecurityException {
        private final String code;

        private VerificationException(String code) {
            super(code);
            this.code = code;
        }

        private VerificationException(String code, Throwable cause) {
            super(code, cause);
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    public static void verifyCapability(
            JSONObject response,
            DeviceKeys deviceKeys,
            boolean devOverride
    ) {
        // A VerificationException is rethrown unchanged so its specific code survives; anything
        // else, such as a missing JSON field or a bad timestamp, becomes "verification_error".
        try {
            checkCapability(response, deviceKeys, devOverride);
        } catch (VerificationException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new VerificationException("verification_error", exception);
        }
    }

    private static void checkCapability(
            JSONObject response,
            DeviceKeys deviceKeys,
            boolean devOverride
    ) throws IOException, GeneralSecurityException, JSONException, ParseException {
        JSONObject capability = response.getJSONObject("sessionCapability");
        String controlBaseUrl = response.getString("controlBaseUrl");
        // This only matters after the time-window check: with devOverride on and a plain-http
        // loopback control URL, the method returns there without checking the signature.
        boolean loopbackDev = devOverride && isLoopbackHttp(controlBaseUrl);
        // Each getString throws JSONException on a missing field, so a missing field ends as
        // "verification_error" rather than "binding_mismatch".
        if (!capability.getString("traceId").equals(response.getString("traceId"))
                || !capability.getString("authorizedOrigin").equals(response.getString("authorizedOrigin"))
                || !capability.getString("targetIntentDigest").equals(response.getString("targetIntentDigest"))
                || !capability.getString("uiIntentDigest").equals(response.getString("uiIntentDigest"))) {
            throw new VerificationException("binding_mismatch");
        }
        Date issuedAt = parseTimestamp(capability.getString("issuedAt"));
        Date expiresAt = parseTimestamp(capability.getString("expiresAt"));
        long now = System.currentTimeMillis();
        // Example: issuedAt 10:00:00.000Z with expiresAt 11:00:00.000Z passes while now is before
        // 11:00 and no earlier than 09:55; expiresAt equal to issuedAt fails, as does a 25-hour
        // span whatever now is.
        if (expiresAt.getTime() <= now
                || issuedAt.getTime() > now + CLOCK_SKEW_MILLIS
                || expiresAt.getTime() <= issuedAt.getTime()
                || expiresAt.getTime() - issuedAt.getTime() > MAX_CAPTURE_WINDOW_MILLIS) {
            throw new VerificationException("time_window_invalid");
        }
        if (loopbackDev) return;
        verifySignature(
                capability,
                CAPTURE_CAPABILITY_PURPOSE,
                controlBaseUrl,
                devOverride
        );
    }

    static void verifySignature(
            JSONObject artifact,
            String purpose,
            String controlBaseUrl,
            boolean devOverride
    ) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, InvalidKeySpecException, JSONException {
        // Algorithm and key id are checked first, so an unexpected signer fails with
        // "signing_key_invalid" before any key or signature is decoded.
        JSONObject signature = artifact.getJSONObject("signature");
        if (!"Ed25519".equals(signature.getString("algorithm"))
                || !SIGNING_KEY_ID.equals(signature.getString("keyId"))) {
            throw new VerificationException("signing_key_invalid");
        }
        // The string round-trip means removing "signature" edits a copy, not the caller's
        // artifact.
        JSONObject unsigned = new JSONObject(artifact.toString());
        unsigned.remove("signature");
        // The signed bytes are {"payload": artifact without signature, "purpose": purpose},
        // serialized by ArtifactCodec.objectToCanonicalBytes.
        JSONObject signingInput = new JSONObject();
        signingInput.put("payload", unsigned);
        signingInput.put("purpose", purpose);
        byte[] publicKeyBytes = decodeBase64Url(
                resolveControlKey(controlBaseUrl, devOverride)
        );
        PublicKey publicKey = KeyFactory.getInstance("Ed25519", PROVIDER)
                .generatePublic(new X509EncodedKeySpec(publicKeyBytes));
        Signature verifier = Signature.getInstance("Ed25519", PROVIDER);
        verifier.initVerify(publicKey);
        verifier.update(ArtifactCodec.objectToCanonicalBytes(signingInput));
        // A value outside the base64url alphabet throws IllegalArgumentException from
        // decodeBase64Url instead of returning false.
        if (!verifier.verify(decodeBase64Url(signature.getString("value")))) {
            throw new VerificationException("signature_invalid");
        }
    }

    private static String resolveControlKey(String controlBaseUrl, boolean devOverride) {
        if (!devOverride) return PROD_PUBLIC_KEY;
        try {
            Uri uri = Uri.parse(controlBaseUrl);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null
                    || uri.getPort() != -1 && uri.getPort() != 443) {
                return PROD_PUBLIC_KEY;
            }
            JSONObject keys = new JSONObject(DEV_PUBLIC_KEYS);
            return keys.optString(
                    uri.getHost().toLowerCase(Locale.US),
                    PROD_PUBLIC_KEY
            );
        } catch (RuntimeException | JSONException ignored) {
            return PROD_PUBLIC_KEY;
        }
    }

    private static byte[] decodeBase64Url(String value) {
        // Rejects null, empty input, "=" padding and the standard-alphabet "+" and "/".
        if (value == null || !value.matches("^[A-Za-z0-9_-]+$")) {
            throw new IllegalArgumentException("invalid base64url");
        }
        return Base64.decode(
                value,
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP
        );
    }

    static Date parseTimestamp(String value) throws ParseException {
        // A new formatter is made per call because SimpleDateFormat keeps mutable state; the
        // pattern requires milliseconds and a literal trailing Z, read as UTC.
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.US
        );
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(value);
    }

    private static boolean isLoopbackHttp(String url) {
        Uri uri = Uri.parse(url);
        return "http".equalsIgnoreCase(uri.getScheme())
                && ("127.0.0.1".equals(uri.getHost())
                || "localhost".equalsIgnoreCase(uri.getHost()));
    }

    public static String errorCodeOf(Throwable error) {
        // Returns the stored code for a VerificationException, and "verification_error" for any
        // other throwable or null.
        if (error instanceof VerificationException) {
            return ((VerificationException) error).getCode();
        }
        return "verification_error";
    }
}
