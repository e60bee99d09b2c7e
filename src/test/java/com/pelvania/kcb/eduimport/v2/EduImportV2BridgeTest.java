/*
 * Drives the KcbEduImportV2 JavaScript interface that MainActivity exposes on its WebView, calling
 * it from a worker thread as page script would while the test pumps the main looper. Sessions are
 * started with a capability whose signature does not verify, so a browser that checks it fails.
 * Captured outcomes are written straight into the ArtifactStore and the handoff journal, as a
 * finished capture leaves them. Every browser activity is built through open, so destroyBrowsers
 * can tear it down after each test.
 */
package com.pelvania.kcb.eduimport.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;

import com.pelvania.hybrid.MainActivity;
import com.pelvania.kcb.start.StartApp;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import feedback.DeviceKeys;

/** The page's KcbEduImportV2 interface on MainActivity's WebView, and the browser it starts. */
@RunWith(RobolectricTestRunner.class)
public class EduImportV2BridgeTest {
    /**
     * Control base URL given both in session requests and in recovery lookups.
     */
    private static final String CONTROL = "https://control.example/api";
    private MainActivity host;
    private EduImportV2Bridge bridge;
    private final List<ActivityController<EduImportV2Activity>> browsers = new ArrayList<>();

    @Before
    public void launch() {
        host = StartApp.launch().get();
        // The bridge is the object registered on the host's WebView under KcbEduImportV2, so calls
        // go through what the page itself reaches.
        bridge = (EduImportV2Bridge) shadowOf(StartApp.webView(host)).getJavascriptInterface("KcbEduImportV2");
    }

    /** Closed browsers are destroyed, so none keeps holding the browser process. */
    @After
    public void destroyBrowsers() {
        for (ActivityController<EduImportV2Activity> browser : browsers) browser.destroy();
    }

    @Test
    public void capabilitiesNameTheDeviceKey() throws Exception {
        JSONObject capabilities = invoke("getCapabilities", "{}");
        // The reported key id must be the public key token of the device key DeviceKeys holds for
        // the host.
        assertEquals(DeviceKeys.load(host).getPublicKeyToken(), capabilities.getString("clientDeviceKeyId"));
        // 67108864 is 64 MiB (64 × 1024 × 1024), the cap reported for pageCode artifacts.
        assertEquals(67108864, capabilities.getJSONObject("maxArtifactBytes").getInt("pageCode"));
    }

    @Test
    public void signDevicePayloadSignsOnlyApplyReceipts() throws Exception {
        JSONObject payload = new JSONObject().put("receipt", "r-1");
        // The reply holds an ECDSA signature over SHA-256 of the canonical bytes of an object with
        // only payload and purpose. It is checked against the device public key from
        // getCapabilities.
        JSONObject signed = invoke("signDevicePayload",
            new JSONObject().put("purpose", "edu-import-v2/apply-receipt/v1").put("payload", payload).toString());
        Signature check = Signature.getInstance("SHA256withECDSA");
        check.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(
            invoke("getCapabilities", "{}").getString("devicePublicKeySpkiB64u"), Base64.URL_SAFE))));
        // The check rebuilds the signed object with the same two fields and the same canonical
        // encoding, so any extra field would change the bytes and fail verify.
        check.update(ArtifactCodec.objectToCanonicalBytes(new JSONObject()
            .put("payload", payload).put("purpose", "edu-import-v2/apply-receipt/v1")));
        assertTrue(check.verify(Base64.decode(signed.getString("value"), Base64.URL_SAFE)));
        // Any other purpose gets an error reply instead of a signature.
        assertEquals("device signing purpose is not allowed", invoke("signDevicePayload",
            new JSONObject().put("purpose", "edu-import-v2/other/v1").put("payload", payload).toString())
            .getString("error"));
    }

    @Test
    public void rotateDeviceKeyGivesNewId() throws Exception {
        String before = invoke("getCapabilities", "{}").getString("clientDeviceKeyId");
        // Rotation yields a new key id, and later capability calls report that same id, so the
        // rotation outlasts the call.
        String rotated = invoke("rotateDeviceKey", "{}").getString("clientDeviceKeyId");
        assertNotEquals(before, rotated);
        assertEquals(rotated, invoke("getCapabilities", "{}").getString("clientDeviceKeyId"));
    }

    @Test
    public void browserRefusesForgedCapabilityAndResultIsTakenOnce() throws Exception {
        // The bad capability is not caught at start: the session is accepted and the browser is
        // launched.
        assertEquals("{\"accepted\":true}", startSession(session("req-1")));
        // The host has handed off to the browser and keeps its page hidden until it returns.
        assertEquals(View.INVISIBLE, StartApp.webView(host).getVisibility());
        EduImportV2Activity browser = openBrowser();
        // The browser finishes on its own once its check fails, and waitUntil keeps pumping the
        // looper until then.
        waitUntil(browser::isFinishing);
        JSONObject result = new JSONObject(takeResult("req-1"));
        assertEquals("failed", result.getString("action"));
        assertEquals("EDU_CAPTURE_BINDING_INVALID", result.getString("errorCode"));
        // A second take for the same request returns an empty string because the result is handed
        // over only once.
        assertEquals("", takeResult("req-1"));
    }

    @Test
    public void secondSessionWhilePendingIsBusy() throws Exception {
        assertEquals("{\"accepted\":true}", startSession(session("req-1")));
        // While req-1 is pending, a second request is refused as busy, even with a different trace
        // id.
        assertEquals("{\"accepted\":false,\"code\":\"EDU_NATIVE_SESSION_BUSY\"}", startSession(session("req-2").put("traceId", "trace-2")));
    }

    @Test
    public void emptyRequestIdIsRejected() throws Exception {
        assertEquals("{\"accepted\":false,\"code\":\"EDU_NATIVE_START_REJECTED\"}", startSession(session("")));
    }

    @Test
    public void closingTheBrowserCancels() throws Exception {
        startSession(session("req-1"));
        // Holding DeviceKeys keeps the capability check waiting while the user closes the browser.
        synchronized (DeviceKeys.class) {
            // The close button is found by its label and clicked while the check is still blocked,
            // so the user's cancel is recorded first.
            EduImportV2Activity browser = openBrowser();
            StartApp.find(browser.getWindow().getDecorView(), "\u5173\u95ed").performClick();
            assertTrue(browser.isFinishing());
        }
        // takeResult runs after the lock is released, and the outcome is still the user's
        // cancellation.
        JSONObject result = new JSONObject(takeResult("req-1"));
        assertEquals("cancelled", result.getString("action"));
        assertEquals("user_cancelled", result.getString("reason"));
    }

    @Test
    public void capturedArtifactsAreReadThenAcknowledged() throws Exception {
        // captured writes the artifact and the journal entry directly, so no browser runs in this
        // test.
        String token = captured();
        // Recovery is looked up by owner and control URL, and it reports the completed phase with
        // the captured result from the journal.
        JSONObject recoverable = invoke("getRecoverableCapture",
            new JSONObject().put("localOwnerId", "owner-1").put("controlBaseUrl", CONTROL).toString());
        assertEquals("completed", recoverable.getString("phase"));
        assertEquals("captured", recoverable.getJSONObject("result").getString("action"));
        // Asking for 1000 bytes from offset 4 returns only what lies between 4 and the end of the
        // stored file. This reply is plain base64, not URL-safe.
        byte[] chunk = Base64.decode(invoke("readArtifactChunk", new JSONObject().put("artifactToken", token)
            .put("offset", 4).put("length", 1000).toString()).getString("chunkB64"), Base64.DEFAULT);
        byte[] stored = Files.readAllBytes(artifact(token).toPath());
        assertArrayEquals(Arrays.copyOfRange(stored, 4, stored.length), chunk);

        // Acknowledging the token for attempt-1 deletes its file, after which recovery answers the
        // literal null.
        assertTrue(invoke("acknowledgeArtifacts", new JSONObject().put("captureAttemptId", "attempt-1")
            .put("artifactTokens", new JSONArray().put(token)).toString()).getBoolean("ok"));
        assertFalse(artifact(token).exists());
        // The raw answer is compared because invoke would fail to parse "null" as a JSON object.
        assertEquals("null", page(() -> bridge.invoke("getRecoverableCapture",
            new JSONObject().put("localOwnerId", "owner-1").put("controlBaseUrl", CONTROL).toString())));
    }

    @Test
    public void discardingDeletedSessionRemovesArtifactsAndClearsBrowser() throws Exception {
        String token = captured();
        // Discarding trace-1 as deleted removes the stored artifact and the recoverable capture.
        assertTrue(invoke("discardSession", "{\"traceId\":\"trace-1\",\"reason\":\"deleted\"}").getBoolean("ok"));
        assertFalse(artifact(token).exists());
        assertEquals("null", page(() -> bridge.invoke("getRecoverableCapture",
            new JSONObject().put("localOwnerId", "owner-1").put("controlBaseUrl", CONTROL).toString())));
        // The host also starts the browser with a clearSession config, and a browser built from
        // that intent finishes as soon as it is created.
        Intent clear = shadowOf(host).getNextStartedActivity();
        assertEquals("{\"clearSession\":true}", clear.getStringExtra("kcb.edu.v2.config"));
        assertTrue(open(clear).create().get().isFinishing());
    }

    /**
     * A session whose browser captured one artifact, written as the capture writes it: encrypted into
     * the ArtifactStore, and the captured outcome recorded in the journal. Returns the artifact token.
     */
    private String captured() throws Exception {
        // launchIntent consumes the browser's start intent, whose session token is the attempt the
        // journal entry is keyed by.
        startSession(session("req-1"));
        String attempt = launchIntent().getStringExtra("kcb.edu.v2.session_token");
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        // Only the sealed file matters here, so the private half of this RSA pair is never kept.
        ArtifactCodec.WrappedKey key = ArtifactCodec.wrapKeyForRecipient(
            ArtifactCodec.encodeUrlSafe(rsa.generateKeyPair().getPublic().getEncoded()), "transport-1");
        JSONObject descriptor = new JSONObject().put("artifactToken", "attempt-1__code-0");
        // 300 zero bytes are sealed under attempt-1, and writeEncrypted also fills fields such as
        // ciphertextBytes into the descriptor before the manifest embeds it.
        new ArtifactStore(host).writeEncrypted("attempt-1", descriptor, key, 0, new byte[300]);
        JSONObject manifest = new JSONObject().put("traceId", "trace-1").put("captureAttemptId", "attempt-1")
            .put("artifacts", new JSONArray().put(descriptor));
        SessionHandoffStore journal = new SessionHandoffStore(host.getNoBackupFilesDir());
        // activateHandoff comes before finishHandoff, and both must succeed, tying the attempt to
        // req-1 and this process id.
        assertTrue(journal.activateHandoff(attempt, "req-1", Process.myPid(), SystemClock.elapsedRealtime()));
        // The outcome names trace-1 and attempt-1 and embeds the manifest listing the single
        // artifact.
        assertTrue(journal.finishHandoff(attempt, "req-1", new JSONObject().put("action", "captured")
            .put("traceId", "trace-1").put("captureAttemptId", "attempt-1")
            .put("evidenceManifest", manifest).toString(), SystemClock.elapsedRealtime()));
        return "attempt-1__code-0";
    }

    private File artifact(String token) {
        // Follows the layout the stored artifact is read from: no-backup files, edu-import-v2, the
        // attempt id, then the token.
        return new File(host.getNoBackupFilesDir(), "edu-import-v2/attempt-1/" + token);
    }

    private static JSONObject session(String requestId) throws Exception {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // These binding fields are shared by the start request and its capability.
        JSONObject binding = new JSONObject().put("traceId", "trace-1")
            .put("authorizedOrigin", "https://school.example")
            .put("targetIntentDigest", "sha256:target").put("uiIntentDigest", "sha256:ui");
        // The capability is copied from the binding before request fields are added. It holds only
        // the binding, a window from a minute ago to ten minutes ahead, and a signature that does
        // not verify.
        JSONObject capability = new JSONObject(binding.toString())
            .put("issuedAt", iso.format(new Date(now - 60_000))).put("expiresAt", iso.format(new Date(now + 600_000)))
            .put("signature", new JSONObject().put("algorithm", "Ed25519")
                .put("keyId", "edu-import-v2-control-2026-08").put("value", "A".repeat(86)));
        // The same binding object is then extended into the start request itself.
        return binding.put("requestId", requestId).put("browserSessionId", "browser-1")
            .put("recoveryOwnerId", "owner-1").put("controlBaseUrl", CONTROL)
            .put("sessionCapability", capability);
    }

    private String startSession(JSONObject session) throws Exception {
        // Idling the main looper afterwards lets what the host posted, such as launching the
        // browser, run before the test inspects it.
        String answer = page(() -> bridge.startSession(session.toString()));
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    private String takeResult(String requestId) throws Exception {
        // Unforced journal checks run at most once a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return page(() -> bridge.takeSessionResult(requestId));
    }

    private JSONObject invoke(String method, String payload) throws Exception {
        return new JSONObject(page(() -> bridge.invoke(method, payload)));
    }

    private Intent launchIntent() {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // taken only once.
        Intent launch = shadowOf(host).getNextStartedActivity();
        assertEquals(EduImportV2Activity.class.getName(), launch.getComponent().getClassName());
        return launch;
    }

    private EduImportV2Activity openBrowser() {
        // setup drives the browser through create, start and resume.
        return open(launchIntent()).setup().get();
    }

    private ActivityController<EduImportV2Activity> open(Intent intent) {
        // Kept in browsers so destroyBrowsers releases it after the test.
        browsers.add(Robolectric.buildActivity(EduImportV2Activity.class, intent));
        return browsers.get(browsers.size() - 1);
    }

    /**
     * Calls the interface from a thread of its own, as the page's JavaScript does, while the main looper runs;
     * what the call posts to the main thread has run when it returns.
     */
    private static String page(Callable<String> call) throws Exception {
        FutureTask<String> task = new FutureTask<>(call);
        new Thread(task).start();
        // The call may wait on work posted to the main thread, so the looper is pumped while
        // waiting, and a final idle runs whatever the call posted last.
        waitUntil(task::isDone);
        shadowOf(Looper.getMainLooper()).idle();
        return task.get();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 2000 rounds of 5 ms looper time plus a real 5 ms sleep, about ten seconds.
        // The assertion after the loop fails the test on timeout.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }
}
