/*
 * Native side of a JavaScript bridge that runs one import capture session at a time: it admits a
 * session, launches a separate import activity or reuses a retained browser process, and hands the
 * finished result back to the page. The active session and the last completed result are kept in
 * SharedPreferences through a DurableStore adapter, with the pending fields of this object as an
 * in-memory mirror. Results can arrive through several routes: onActivityResult, the handoff
 * journal, an in-memory outcome queried from the browser process, and the recovery delivery store.
 * completeSessionResult and reconcileSession merge these routes. Most entry points take this
 * object's monitor and then LaunchCoordinator.LOCK, and refresh the mirror with syncState or
 * reloadPendingState before they decide anything.
 */
package com.pelvania.kcb.eduimport.v2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.webkit.WebViewCompat;

import com.pelvania.hybrid.ResultCallback;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import feedback.DeviceKeys;

public final class EduImportV2Bridge {
    /**
     * Preferences file holding the keys pending_*, completed_*, retained_browser and
     * prepared_request_alias; every write to it in this class goes through commit(), which writes
     * synchronously.
     */
    private static final String PREFS = "kcb_edu_import_bridge_v2";
    private final Activity activity;
    private final ArtifactStore artifactStore;
    private final SharedPreferences prefs;
    private final SessionHandoffStore journal;
    private final CaptureDeliveryStore recoveryStore;
    private final LaunchCoordinator.DurableStore sessionStore;
    /**
     * Cache from request id to result JSON. A result leaves it when it is taken or acknowledged;
     * completeSessionResult empties the whole map once it holds 8 entries.
     */
    private final Map<String, String> completedResults = new HashMap<>();
    /**
     * Fed on each reconcile pass with the attempt, its journal phase and whether the browser
     * answered, and may override the liveness derived from the process list.
     */
    private final ProgressWatchdog progressWatchdog = new ProgressWatchdog();
    /**
     * Mirror of the persisted active session, refreshed by reloadPendingState; null means no
     * session is active.
     */
    private String pendingRequestId;
    /**
     * Attempt id of the active session, stored under pending_token; null for a pending request
     * without a token.
     */
    private String sessionToken;
    /**
     * elapsedRealtime() at admission, so it measures time since boot and is unaffected by
     * wall-clock changes.
     */
    private long pendingStartedAt;
    /**
     * Time of the last journal and process check in reconcileSession, used to throttle those
     * checks to one per 1000 ms; reset to 0 whenever the active token changes.
     */
    private long lastRecoveryCheckAt;

    public EduImportV2Bridge(Activity activity) {
        this.activity = activity;
        this.artifactStore = new ArtifactStore(activity);
        this.prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Both the journal and the recovery store live under the no-backup files directory.
        this.journal = new SessionHandoffStore(activity.getNoBackupFilesDir());
        this.recoveryStore = new CaptureDeliveryStore(activity.getNoBackupFilesDir());
        // Adapter that maps LaunchCoordinator's active and completed records onto preference keys.
        // Each write returns the commit() result, so a false return means the change did not reach
        // storage.
        this.sessionStore = new LaunchCoordinator.DurableStore() {
            @Override
            public LaunchCoordinator.ActiveSession currentActive() {
                // The presence of pending_request alone marks an active session; pending_token may
                // still be absent, and the constructor treats that case as an interrupted session.
                String requestId = prefs.getString("pending_request", null);
                return requestId == null
                    ? null
                    : new LaunchCoordinator.ActiveSession(
                        requestId,
                        prefs.getString("pending_token", null),
                        prefs.getLong("pending_started_at", 0));
            }

            @Override
            public boolean saveActive(LaunchCoordinator.ActiveSession active) {
                return prefs.edit()
                    .putString("pending_request", active.requestId)
                    .putString("pending_token", active.attemptId)
                    .putLong("pending_started_at", active.startedAt)
                    .commit();
            }

            @Override
            public LaunchCoordinator.CompletedRecord lastCompleted() {
                String id = prefs.getString("completed_request", null);
                String result = prefs.getString("completed_result", null);
                // A completed record needs both an id and a result; its token may be null, as for
                // results recorded with a null attempt id.
                return id == null || result == null
                    ? null
                    : new LaunchCoordinator.CompletedRecord(
                        id, prefs.getString("completed_token", null), result);
            }

            @Override
            public boolean saveCompleted(LaunchCoordinator.CompletedRecord completed) {
                // Clears the pending keys and writes the completed ones in a single commit, so the
                // active and completed records switch over together.
                return prefs.edit()
                    .remove("pending_request").remove("pending_token").remove("pending_started_at")
                    .putString("completed_request", completed.requestId)
                    .putString("completed_token", completed.attemptId)
                    .putString("completed_result", completed.result)
                    .commit();
            }

            @Override
            public boolean clearLastCompleted() {
                return prefs.edit()
                    .remove("completed_request").remove("completed_token").remove("completed_result")
                    .commit();
            }
        };
        // Restores state after a process start: the mirror is refreshed and the persisted
        // completed result is put back into the cache so takeSessionResult can still return it.
        synchronized (LaunchCoordinator.LOCK) {
            reloadPendingState();
            String completedId = prefs.getString("completed_request", null);
            String completedResult = prefs.getString("completed_result", null);
            if (completedId != null && completedResult != null) {
                completedResults.put(completedId, completedResult);
            }
            // A pending request without a token cannot be matched to any launched activity. It is
            // closed as interrupted; with a null attempt id completeSessionResult skips the
            // journal and only records the completion.
            if (pendingRequestId != null && sessionToken == null) {
                completeSessionResult(
                    pendingRequestId,
                    null,
                    "{\"action\":\"failed\",\"reason\":\"collector_error\",\"errorCode\":\"EDU_NATIVE_SESSION_INTERRUPTED\"}");
                logStage("legacy_pending_recovered");
            }
            artifactStore.pruneExpired();
        }
    }

    /**
     * True whenever a retained browser identity is stored, whether or not it is still in the
     * prepared state.
     */
    public boolean hasRetainedBrowser() {
        return prefs.contains("retained_browser");
    }

    /**
     * Tells the page which protocol, features and device key this host offers. The device key is
     * loaded on each call, and the limits are byte sizes apart from frameCount: 67108864 is 64 MiB
     * and 33554432 is 32 MiB.
     */
    private JSONObject getCapabilities() throws IOException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, InvalidKeySpecException, JSONException {
        JSONObject out = new JSONObject();
        out.put("nativeCaptureProtocol", 2);
        out.put("platform", "android");
        out.put("evidenceManifestVersions", new JSONArray().put(1));
        out.put("collectorBundleVersion", "2.0.1");
        out.put("collectorBundleDigest", "sha256:e5466f753b8b1bfd1a1fc39e94bd85bd1781c9e197ca5d9e8b26971cad085953");
        out.put("supportsFullPageImage", true);
        out.put("supportsFrameManifest", true);
        out.put("supportsSessionPartition", true);
        out.put("supportsDeviceBoundCaptureCapability", true);
        out.put("supportsRetainedBrowserHandoff", true);
        out.put("supportsImmediateBrowserPresentation", true);
        out.put("supportsDirectTraceCapture", true);
        out.put("supportsBrowserFeedbackContext", true);
        out.put("supportsRecoverableCapture", true);
        out.put("supportsUserConfirmedCaptureOrigin", true);
        out.put("supportsBrowserDiagnostics", true);
        DeviceKeys key = DeviceKeys.load(activity);
        out.put("clientDeviceKeyId", key.getPublicKeyToken());
        out.put("deviceKeyAlgorithm", "ECDSA_P256");
        out.put("devicePublicKeySpkiB64u", key.getPublicKeyEncoded());
        out.put("supportedCapabilityAlgorithms", new JSONArray().put("Ed25519+RFC8785"));
        JSONObject limits = new JSONObject();
        limits.put("pageCode", 67108864);
        limits.put("pageImage", 33554432);
        limits.put("frameCount", 256);
        out.put("maxArtifactBytes", limits);
        return out;
    }

    /**
     * Returns length bytes from offset within one stored artifact, encoded by
     * ArtifactCodec.encodeNoWrap; a missing field throws JSONException, which invoke turns into an
     * error response.
     */
    private JSONObject readArtifactChunk(JSONObject in) throws IOException, JSONException {
        byte[] chunk = artifactStore.readChunk(
            in.getString("artifactToken"), in.getLong("offset"), in.getInt("length"));
        return new JSONObject().put("chunkB64", ArtifactCodec.encodeNoWrap(chunk));
    }

    /**
     * Signs with the device key for exactly one allowed purpose and throws for any other. The
     * purpose is signed together with the payload, so each signature is bound to that purpose
     * string.
     */
    private JSONObject signDevicePayload(JSONObject in) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException,
            JSONException {
        String purpose = in.getString("purpose");
        if (!"edu-import-v2/apply-receipt/v1".equals(purpose)) {
            throw new IllegalArgumentException("device signing purpose is not allowed");
        }
        JSONObject binding = new JSONObject()
            .put("payload", in.get("payload"))
            .put("purpose", purpose);
        return new JSONObject()
            .put("algorithm", "ECDSA_P256")
            .put("value", DeviceKeys.load(activity).sign(binding));
    }

    /**
     * Called from the page on a JavaScript binder thread. It takes this object's monitor and then
     * LaunchCoordinator.LOCK, the same order the other synchronized entry points use.
     */
    @JavascriptInterface
    public synchronized String startSession(String payload) {
        synchronized (LaunchCoordinator.LOCK) {
            return beginSession(payload);
        }
    }

    /**
     * Works through an ordered chain of cases: attach to a prepared presented browser, reuse a
     * request already bound to the retained browser, accept a repeat of the active or last
     * completed request, rejoin a pending recovery, report busy, and finally admit a new attempt
     * and launch it. Every exception ends in EDU_NATIVE_START_REJECTED.
     */
    private String beginSession(String payload) {
        // These are declared outside the try so the catch block can tell how far the start got;
        // attemptId stays null until a new attempt is about to be admitted.
        String requestId = null;
        String attemptId = null;
        try {
            JSONObject config = new JSONObject(payload);
            requestId = config.getString("requestId");
            // A newline is rejected because prepared_request_alias stores "requestId\nretainedId"
            // and is split at the first newline.
            if (requestId.isEmpty() || requestId.length() > 256 || requestId.contains("\n")) {
                throw new IllegalArgumentException("invalid request id");
            }
            // A full reconcile, with the crash check forced, runs before any decision so that a
            // finished or dead session does not still count as active.
            syncState(true);
            JSONObject retained = loadRetainedBrowser();
            // A browser opened by presentSession is waiting for its real request, and this start
            // is not itself a presentation.
            if (retained != null
                    && retained.optBoolean("prepared")
                    && !config.optBoolean("preparedPresentation")) {
                // A prepared browser belonging to a different browser session, owner, URL or trace
                // blocks any other start.
                if (!scopeOf(retained).isSameAs(scopeOf(config))) {
                    return "{\"accepted\":false,\"code\":\"EDU_NATIVE_SESSION_BUSY\"}";
                }
                String retainedId = retained.getString("requestId");
                // The state is reconciled again right before the completed record is read, so the
                // check below sees any outcome recovered in the meantime.
                syncState(true);
                LaunchCoordinator.CompletedRecord completed = sessionStore.lastCompleted();
                // The presented session has already finished, so there is nothing to attach. Only
                // the alias is stored: after "req-B\npresent-1" is saved,
                // takeSessionResult("req-B") reads the result of present-1.
                if (completed != null && completed.matches(
                        retainedId, retained.getString("token"))) {
                    if (!prefs.edit()
                            .putString("prepared_request_alias", requestId + "\n" + retainedId)
                            .commit()) {
                        throw new IOException("request correlation persistence failed");
                    }
                    retained.put("prepared", false);
                    // Clears the prepared flag so a later start skips this branch; the commit
                    // result here is not checked.
                    prefs.edit().putString("retained_browser", retained.toString()).commit();
                    return new JSONObject().put("accepted", true).toString();
                }
                // The presented browser is still running, so the real configuration is attached to
                // it; callBrowserWithRetry waits up to 5 s for attachPrepared.
                JSONObject attached = callBrowserWithRetry(
                    retained.getString("token"), "attachPrepared", config);
                if (!attached.optBoolean("accepted")) return attached.toString();
                if (!prefs.edit()
                        .putString("prepared_request_alias", requestId + "\n" + retainedId)
                        .commit()) {
                    throw new IOException("request correlation persistence failed");
                }
                retained.put("prepared", false);
                prefs.edit().putString("retained_browser", retained.toString()).commit();
                return new JSONObject().put("accepted", true).toString();
            }
            // With no alias stored, the empty default splits into a single element, so length 2
            // only ever means a saved alias.
            String[] alias = prefs.getString("prepared_request_alias", "").split("\n", 2);
            // A repeat start for a request already bound to the retained browser, either by its
            // own id or through the alias.
            if (retained != null
                    && scopeOf(retained).isSameAs(scopeOf(config))
                    && (requestId.equals(retained.optString("requestId")) || (
                        alias.length == 2 && requestId.equals(alias[0])
                    ))) {
                // While a session is active or a completed result still waits, the browser is
                // re-attached. An unavailable browser still counts as a reuse; any other refusal
                // is passed to the page.
                if (pendingRequestId != null || sessionStore.lastCompleted() != null) {
                    JSONObject attached = callBrowserWithRetry(
                        retained.getString("token"), "attachPrepared", config);
                    if (!attached.optBoolean("accepted")
                            && !"EDU_NATIVE_BROWSER_UNAVAILABLE".equals(
                                attached.optString("code"))) {
                        return attached.toString();
                    }
                    return new JSONObject().put("accepted", true).put("reused", true).toString();
                }
                // The result has already been taken. The start is accepted only if the recovery
                // store still holds that result for this browser's token, which is put back into
                // the cache for the page to take again.
                CaptureDeliveryStore.DeliveryState consumed = recoveryStore.readLocked();
                if (consumed != null && !consumed.hasNoResult()
                        && consumed.token.equals(retained.optString("token"))) {
                    completedResults.put(retained.getString("requestId"), consumed.result);
                    return new JSONObject().put("accepted", true).toString();
                }
                return new JSONObject()
                    .put("accepted", false)
                    .put("code", "EDU_NATIVE_RESULT_ALREADY_CONSUMED")
                    .toString();
            }
            // Repeating the id of the active session or of the last completed one is treated as
            // the same start, so no second attempt is launched.
            LaunchCoordinator.ActiveSession activeStart = sessionStore.currentActive();
            LaunchCoordinator.CompletedRecord completedStart = sessionStore.lastCompleted();
            if ((activeStart != null && requestId.equals(activeStart.requestId))
                    || (completedStart != null && requestId.equals(completedStart.requestId))) {
                return new JSONObject().put("accepted", true).put("reused", true).toString();
            }
            if (requestId.isEmpty() || requestId.length() > 256) {
                throw new IllegalArgumentException("invalid request id");
            }
            // resolveRecoveryState can fill in, expire or release the recovery binding before it
            // is inspected here.
            CaptureDeliveryStore.DeliveryState recovery = resolveRecoveryState();
            // A binding still waiting for its result, for the same trace, owner id and control
            // base URL, is rejoined instead of starting a new capture.
            if (recovery != null && recovery.hasNoResult()
                    && recovery.traceId.equals(config.optString("traceId"))
                    && config.has("recoveryOwnerId")
                    && recovery.matchesOwnerAndScope(
                        config.getString("recoveryOwnerId"), config.getString("controlBaseUrl"))) {
                // Attaching only applies when the retained browser is the one running the
                // recovering attempt.
                if (retained != null && recovery.token.equals(retained.optString("token"))) {
                    JSONObject attached = callBrowserWithRetry(
                        recovery.token, "attachPrepared", config);
                    if (!attached.optBoolean("accepted")) return attached.toString();
                }
                // Aliases the new request id to the recovering request so takeSessionResult can
                // find the result under it.
                if (!prefs.edit()
                        .putString("prepared_request_alias", requestId + "\n" + recovery.requestId)
                        .commit()) {
                    throw new IOException("request correlation persistence failed");
                }
                return new JSONObject().put("accepted", true).put("reused", true).toString();
            }
            // A different binding that still needs recovery blocks new starts.
            if (recovery != null && recovery.needsRecovery()) {
                return "{\"accepted\":false,\"code\":\"EDU_NATIVE_SESSION_BUSY\"}";
            }
            if (pendingRequestId != null) {
                return new JSONObject()
                    .put("accepted", false)
                    .put("code", "EDU_NATIVE_SESSION_BUSY")
                    .toString();
            }
            // elapsedRealtime is used for startedAt because reconcile and the journal evaluation
            // compare it against the same clock.
            attemptId = UUID.randomUUID().toString();
            LaunchCoordinator.ActiveSession session = new LaunchCoordinator.ActiveSession(
                requestId,
                attemptId,
                SystemClock.elapsedRealtime());
            // A recovery binding is created only when the page sends recoveryOwnerId. traceId and
            // controlBaseUrl are then required, and getString throws if either is missing.
            CaptureDeliveryStore.DeliveryState recoveryOwner = config.has("recoveryOwnerId")
                ? CaptureDeliveryStore.createBinding(
                    requestId,
                    session.attemptId,
                    config.getString("traceId"),
                    config.getString("recoveryOwnerId"),
                    config.getString("controlBaseUrl"),
                    session.startedAt)
                : null;
            // LaunchCoordinator.admit receives the store, the new session, whether the host
            // activity can still launch, and a callback that opens the journal entry and the
            // recovery binding.
            LaunchCoordinator.AdmitResult admission = LaunchCoordinator.admit(
                sessionStore,
                session,
                !activity.isDestroyed() && !activity.isFinishing(),
                () -> commitRecoveryDelivery(session, recoveryOwner, recovery));
            // The mirror is refreshed for every outcome, so the checks below and the catch block
            // see what admission stored.
            reloadPendingState();
            if (admission == LaunchCoordinator.AdmitResult.BUSY) {
                return "{\"accepted\":false,\"code\":\"EDU_NATIVE_SESSION_BUSY\"}";
            }
            if (admission == LaunchCoordinator.AdmitResult.HOST_UNAVAILABLE) {
                return "{\"accepted\":false,\"code\":\"EDU_NATIVE_HOST_UNAVAILABLE\"}";
            }
            // Any outcome other than the three named ones is turned into an exception, which the
            // catch reports as a rejected start.
            if (admission != LaunchCoordinator.AdmitResult.ACCEPTED) {
                throw new IllegalStateException("session state unavailable");
            }
            // The host details are added after admission and before serializing, so the launched
            // activity or retained browser receives them in its config.
            config.put("hostActivityClass", activity.getClass().getName());
            config.put("hostTaskId", activity.getTaskId());
            String sessionConfig = config.toString();
            String mode = config.optString("retainedSessionMode", "");
            // A non-empty retainedSessionMode hands the new session to the existing browser
            // process instead of launching a new activity.
            if (retained != null && !mode.isEmpty()) {
                if (!scopeOf(retained).matchesTarget(scopeOf(config))) {
                    throw new IllegalArgumentException("retained browser scope mismatch");
                }
                // nextToken gives the browser the id of the new attempt it is being moved to.
                JSONObject nextCommand = new JSONObject(sessionConfig).put("nextToken", session.attemptId);
                JSONObject response = callBrowserWithRetry(
                    retained.getString("token"),
                    "attachRetained",
                    nextCommand);
                if (response.optBoolean("accepted")) {
                    // On acceptance the retained identity is rewritten with the new token; no
                    // activity is launched.
                    persistRetainedBrowser(config, session.attemptId);
                    return new JSONObject().put("accepted", true).toString();
                }
                // A refusal other than unavailability becomes an exception, so the catch closes
                // the just-admitted session as rejected.
                if (!"EDU_NATIVE_BROWSER_UNAVAILABLE".equals(response.optString("code"))) {
                    throw new IllegalStateException("retained browser attach rejected");
                }
                // An unavailable browser is dropped so the code below launches a fresh activity.
                retained = null;
            }
            if (retained != null) {
                // A retained browser that was not reused is disposed before the new launch; its
                // response is ignored.
                callBrowserWithRetry(retained.getString("token"), "dispose", new JSONObject());
            }
            persistRetainedBrowser(config, session.attemptId);
            // The launch runs on the UI thread, and launchPendingSession checks the stored pending
            // keys again before it starts anything.
            activity.runOnUiThread(() -> launchPendingSession(
                session.attemptId, session.requestId, config, sessionConfig));
            return new JSONObject().put("accepted", true).toString();
        } catch (Exception e) {
            // attemptId is only set once the request passed validation and a new session was about to be admitted
            if (matchesActiveSession(requestId, attemptId)) {
                completeSessionResult(
                    requestId,
                    attemptId,
                    "{\"action\":\"failed\",\"reason\":\"collector_error\",\"errorCode\":\"EDU_NATIVE_START_REJECTED\"}");
            } else if (attemptId != null) {
                // The attempt is not the active one, but admission may have created a recovery
                // binding and journal entry for it. The failure is written into the binding and
                // the journal entry is deleted.
                try {
                    applyRecoveryResult(
                        requestId,
                        attemptId,
                        failureResult("EDU_NATIVE_START_REJECTED"));
                    journal.deleteHandoff(attemptId, SystemClock.elapsedRealtime());
                } catch (Exception r) {
                    logStage("recovery_start_cleanup_failed");
                }
            }
            // The page receives the same code whatever step failed.
            return "{\"accepted\":false,\"code\":\"EDU_NATIVE_START_REJECTED\"}";
        }
    }

    @JavascriptInterface
    public synchronized String takeSessionResult(String requestId) {
        synchronized (LaunchCoordinator.LOCK) {
            if (requestId == null) return "";
            // A presented request's result is stored under the retained id, so an aliased id is
            // translated first.
            String[] alias = prefs.getString("prepared_request_alias", "").split("\n", 2);
            if (alias.length == 2 && requestId.equals(alias[0])) requestId = alias[1];
            // A throttled reconcile: the crash check runs at most once per 1000 ms, as this is the
            // call the page polls.
            syncState(false);
            // Removing the entry makes each cached result available to one take only.
            String result = completedResults.remove(requestId);
            LaunchCoordinator.CompletedRecord completed = sessionStore.lastCompleted();
            // A persisted completed record for this id overrides the cache and is consumed. The
            // journal entry is deleted only when that consumption succeeds and an attempt id is
            // known.
            if (completed != null && requestId.equals(completed.requestId)) {
                result = completed.result;
                if (LaunchCoordinator.consumeCompleted(sessionStore, completed)
                        && completed.attemptId != null) {
                    try {
                        journal.deleteHandoff(
                            completed.attemptId, SystemClock.elapsedRealtime());
                    } catch (Exception cleanupFailure) {
                        logStage("journal_cleanup_failed");
                    }
                }
            }
            // Once a result is handed out, a retained browser for this request is disposed unless
            // the action is captured or feedback_requested, which keep its identity for later
            // handoff or feedback calls.
            if (result != null) {
                try {
                    String action = new JSONObject(result).optString("action");
                    JSONObject retained = loadRetainedBrowser();
                    if (retained != null && requestId.equals(retained.optString("requestId"))
                            && !"captured".equals(action)
                            && !"feedback_requested".equals(action)) {
                        callBrowserWithRetry(retained.getString("token"), "dispose", new JSONObject());
                        prefs.edit().remove("retained_browser").commit();
                    }
                } catch (Exception retainedFailure) {
                    logStage("result_identity_cleanup_failed");
                }
            }
            // An empty string tells the page that no result is ready yet.
            return result != null ? result : "";
        }
    }

    /**
     * Returns false only for other request codes, so the caller can route those elsewhere; this
     * request code is always reported as handled, even when it is ignored.
     */
    public synchronized boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        synchronized (LaunchCoordinator.LOCK) {
            if (requestCode != 24274) return false;
            reloadPendingState();
            if (pendingRequestId == null) return true;
            String token = data == null
                ? null
                : data.getStringExtra("kcb.edu.v2.session_token");
            // A missing or different token means the result belongs to another attempt. A full
            // reconcile runs instead, so the active attempt still completes through the journal or
            // the browser process.
            if (token == null || !token.equals(sessionToken)) {
                syncState(true);
                return true;
            }
            String json = data == null ? null : data.getStringExtra("kcb.edu.v2.result");
            // An activity result with no payload is recorded as a missing-result failure, so the
            // session still completes.
            if (json == null || json.isEmpty()) {
                json = "{\"action\":\"failed\",\"reason\":\"collector_error\",\"errorCode\":\"EDU_NATIVE_RESULT_MISSING\"}";
            }
            completeSessionResult(pendingRequestId, token, json);
            return true;
        }
    }

    /**
     * Records that the page now holds the listed artifacts of a capture attempt and deletes them
     * from local storage. This runs under LaunchCoordinator.LOCK but not under this object's
     * monitor.
     */
    private JSONObject acknowledgeArtifacts(JSONObject in) throws IOException, JSONException {
        synchronized (LaunchCoordinator.LOCK) {
            JSONArray tokensJson = in.getJSONArray("artifactTokens");
            List<String> tokens = new ArrayList<>(tokensJson.length());
            for (int index = 0; index < tokensJson.length(); index++) {
                tokens.add(tokensJson.getString(index));
            }
            String captureAttemptId = in.getString("captureAttemptId");
            CaptureDeliveryStore.DeliveryState owner = recoveryStore.readLocked();
            if (owner != null
                    && owner.isResumable()
                    && owner.captureAttemptId.equals(captureAttemptId)) {
                // While a resumable binding covers this capture, a partial list is rejected, so
                // the binding is only released once every artifact is confirmed.
                if (!owner.matchesArtifacts(captureAttemptId, tokens)) {
                    throw new IllegalArgumentException("capture acknowledgement is incomplete");
                }
                acknowledgeRecovery(owner);
            }
            artifactStore.removeArtifacts(captureAttemptId, tokens);
            return new JSONObject().put("ok", true);
        }
    }

    /**
     * Handles the page dropping a capture. The effect depends on whether a recovery binding
     * exists, whether it is for this trace, and whether its result has arrived.
     */
    private synchronized JSONObject discardSession(JSONObject in) throws IOException, JSONException {
        synchronized (LaunchCoordinator.LOCK) {
            syncState(true);
            CaptureDeliveryStore.DeliveryState state = resolveRecoveryState();
            if (state == null) {
                // With no binding, every stored artifact is cleared unless the page only reports
                // that it consumed a recovery.
                if (!"recovery_consumed".equals(in.optString("reason", ""))) {
                    artifactStore.clearAll();
                }
            } else if (!state.traceId.equals(in.optString("traceId", ""))) {
                // A different trace means the request is about another capture, so the binding is
                // kept and ok is still returned.
                return new JSONObject().put("ok", true);
            } else {
                if (state.hasNoResult()) {
                    // A binding still waiting for its result cannot be acknowledged as consumed;
                    // first it is finished as a user cancellation.
                    if ("recovery_consumed".equals(in.optString("reason", ""))) {
                        throw new IllegalStateException("a pending recovery cannot be acknowledged");
                    }
                    completeSessionResult(
                        state.requestId,
                        state.token,
                        "{\"action\":\"cancelled\",\"reason\":\"user_cancelled\"}");
                    // completeSessionResult can return without recording anything, for example
                    // when writing to the recovery store fails. An attempt still active afterwards
                    // is therefore reported as an error.
                    LaunchCoordinator.ActiveSession activeBeforeDiscard = sessionStore.currentActive();
                    if (activeBeforeDiscard != null
                            && activeBeforeDiscard.matches(state.requestId, state.token)) {
                        throw new IOException("capture discard was not persisted");
                    }
                    // The binding is read again to pick up the stored result and the capture
                    // attempt id it now records.
                    CaptureDeliveryStore.DeliveryState delivery = recoveryStore.readLocked();
                    if (delivery != null && delivery.matchesRequest(state.requestId, state.token)) {
                        state = delivery;
                    }
                }
                acknowledgeRecovery(state);
                if (!state.captureAttemptId.isEmpty()) {
                    artifactStore.deleteSession(state.captureAttemptId);
                }
            }
            String reason = in.optString("reason", "");
            // For revoked consent or deletion, the import activity is also told to clear its
            // session.
            if ("consent_revoked".equals(reason) || "deleted".equals(reason)) {
                clearPresentedSession();
            }
            return new JSONObject().put("ok", true);
        }
    }

    /**
     * Returns null, which invoke sends as "null", unless a binding matches the page's local owner
     * id and control base URL.
     */
    private synchronized JSONObject getRecoverableCapture(JSONObject in) throws IOException, JSONException {
        synchronized (LaunchCoordinator.LOCK) {
            if (recoveryStore.findMatching(
                    in.getString("localOwnerId"), in.getString("controlBaseUrl")) == null) {
                return null;
            }
            syncState(true);
            CaptureDeliveryStore.DeliveryState state = resolveRecoveryState();
            if (state == null) return null;
            // The phase is pending while the binding has no result and completed once it does.
            JSONObject out = new JSONObject()
                .put("requestId", state.requestId)
                .put("traceId", state.traceId)
                .put("phase", state.hasNoResult() ? "pending" : "completed");
            if (state.hasNoResult()) {
                // For a capture that has not finished, the journal may hold diagnostics collected
                // by the browser, which are passed on to the page.
                SessionHandoffStore.SessionState recoveredSession = journal.readHandoff(state.token);
                if (recoveredSession != null && !recoveredSession.diagnostics.isEmpty()) {
                    out.put("browserDiagnostics", new JSONObject(recoveredSession.diagnostics));
                }
            }
            if (!state.hasNoResult()) {
                JSONObject result = new JSONObject(state.result);
                // A result carrying a different trace is refused; otherwise the binding's trace id
                // is written into it.
                if (result.has("traceId") && !state.traceId.equals(result.getString("traceId"))) {
                    throw new IOException("recovery result trace mismatch");
                }
                out.put("result", result.put("traceId", state.traceId));
            }
            return out;
        }
    }

    // Warms the browser process only on devices with enough memory and a WebView newer than major 95.
    private JSONObject prewarmBrowser() {
        JSONObject out = new JSONObject();
        ActivityManager memory = (ActivityManager)
            activity.getSystemService(Context.ACTIVITY_SERVICE);
        PackageInfo packageInfo = WebViewCompat.getCurrentWebViewPackage(activity);
        int major = parseMajorVersion(packageInfo == null ? null : packageInfo.versionName);
        // A memory class below 256 MB, a low-RAM device, or no ActivityManager all count as
        // constrained.
        boolean constrained = memory == null || memory.isLowRamDevice()
            || memory.getMemoryClass() < 256;
        // A major version of 0 means the version is unknown, and that alone does not skip the
        // warm-up. For example "96.1.2" gives 96 and the service is started, while "95.0" is
        // skipped. Both skip cases report the same reason.
        if (constrained || (major > 0 && major <= 95)) {
            try {
                out.put("skipped", true);
                out.put("reason", "constrained_device");
            } catch (Exception ignored) { }
            return out;
        }
        Intent warm = new Intent(activity, EduImportV2WarmupService.class);
        warm.setAction("com.pelvania.kcb.eduimport.v2.PREWARM");
        activity.startService(warm);
        return out;
    }

    /**
     * The state is reconciled first, then the warm-up service is asked to release the browser; the
     * page receives an empty object.
     */
    private synchronized JSONObject releaseBrowser() {
        syncState(true);
        Intent release = new Intent(activity, EduImportV2WarmupService.class);
        release.setAction("com.pelvania.kcb.eduimport.v2.RELEASE");
        activity.startService(release);
        return new JSONObject();
    }

    /**
     * Refuses while a capture is active. After the stored key is deleted, the key that
     * DeviceKeys.load then returns supplies the id sent back to the page.
     */
    private synchronized JSONObject rotateDeviceKey() throws IOException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, InvalidKeySpecException, JSONException {
        synchronized (LaunchCoordinator.LOCK) {
            syncState(true);
            if (pendingRequestId != null) {
                throw new IllegalStateException("cannot rotate a device key during capture");
            }
            if (!DeviceKeys.deleteStored(activity)) {
                throw new IllegalStateException("device key rotation could not be persisted");
            }
            DeviceKeys key = DeviceKeys.load(activity);
            return new JSONObject()
                .put("ok", true)
                .put("clientDeviceKeyId", key.getPublicKeyToken());
        }
    }

    /**
     * The three feedback calls go through forwardToBrowser and return ok:true when no retained
     * browser exists.
     */
    private JSONObject getBrowserFeedbackContext(JSONObject payload) throws InterruptedException, JSONException {
        return forwardToBrowser("feedbackContext", payload);
    }

    private JSONObject readBrowserFeedbackArtifactChunk(JSONObject payload)
            throws InterruptedException, JSONException {
        return forwardToBrowser("feedbackChunk", payload);
    }

    private JSONObject discardBrowserFeedbackContext(JSONObject payload)
            throws InterruptedException, JSONException {
        return forwardToBrowser("discardFeedback", payload);
    }

    /**
     * Opens a browser before the real request is known. It uses a fresh present- request id, marks
     * the session as prepared, and sets captureConfigurationReady when captureStartProof has at
     * least 64 characters. It then goes through the normal startSession admission.
     */
    private synchronized JSONObject presentSession(JSONObject payload) throws JSONException {
        JSONObject config = new JSONObject(payload.toString());
        config.put("requestId", "present-" + UUID.randomUUID());
        config.put("preparedPresentation", true);
        config.put("captureConfigurationReady",
            config.optString("captureStartProof").length() >= 64);
        return new JSONObject(startSession(config.toString()));
    }

    /**
     * Acts only on a still-prepared browser whose browserSessionId matches the command. That
     * browser is dismissed and its identity and alias are dropped; ok is returned in every case.
     */
    private synchronized JSONObject dismissPresentedSession(JSONObject command)
            throws InterruptedException, JSONException {
        JSONObject retained = loadRetainedBrowser();
        if (retained != null && retained.optBoolean("prepared")
                && retained.optString("browserSessionId").equals(
                    command.optString("browserSessionId"))) {
            callBrowserWithRetry(retained.getString("token"), "dismiss", command);
            prefs.edit().remove("retained_browser")
                .remove("prepared_request_alias").commit();
        }
        return new JSONObject().put("ok", true);
    }

    /**
     * Sends a command to the retained browser under its token. After a handoff release that the
     * browser confirms, the stored identity and alias are removed.
     */
    private synchronized JSONObject forwardToBrowser(String method, JSONObject command)
            throws InterruptedException, JSONException {
        JSONObject retained = loadRetainedBrowser();
        if (retained == null) return new JSONObject().put("ok", true);
        JSONObject response = callBrowserWithRetry(
            retained.getString("token"), method, command);
        if ("handoff".equals(method)
                && "release".equals(command.optString("action"))
                && response.optBoolean("released")) {
            prefs.edit().remove("retained_browser").remove("prepared_request_alias").commit();
        }
        return response;
    }

    /**
     * Single dispatcher for the page. Any exception becomes {"error": message}. A null method
     * throws inside the switch and, having no message, is reported as "bridge failure".
     */
    @JavascriptInterface
    public String invoke(String method, String payload) {
        try {
            // A null or empty payload becomes an empty object, so calls without arguments can
            // still run.
            JSONObject request = payload == null || payload.isEmpty()
                ? new JSONObject()
                : new JSONObject(payload);
            switch (method) {
                case "getCapabilities": return getCapabilities().toString();
                case "readArtifactChunk": return readArtifactChunk(request).toString();
                case "signDevicePayload": return signDevicePayload(request).toString();
                case "acknowledgeArtifacts": return acknowledgeArtifacts(request).toString();
                case "getBrowserFeedbackContext": return getBrowserFeedbackContext(request).toString();
                case "readBrowserFeedbackArtifactChunk":
                    return readBrowserFeedbackArtifactChunk(request).toString();
                case "discardBrowserFeedbackContext":
                    return discardBrowserFeedbackContext(request).toString();
                case "prewarmBrowser": return prewarmBrowser().toString();
                case "releaseBrowser": return releaseBrowser().toString();
                case "rotateDeviceKey": return rotateDeviceKey().toString();
                case "getRecoverableCapture": {
                    JSONObject value = getRecoverableCapture(request);
                    return value == null ? "null" : value.toString();
                }
                case "discardSession": return discardSession(request).toString();
                case "completeHandoff": return forwardToBrowser("handoff", request).toString();
                case "presentSession": return presentSession(request).toString();
                case "dismissPresentedSession": return dismissPresentedSession(request).toString();
                default: return errorResponse("unknown method").toString();
            }
        } catch (Exception e) {
            return errorResponse(e.getMessage()).toString();
        }
    }

    /**
     * Runs on the UI thread after a post, by which time the attempt may already have completed or
     * been replaced. It therefore checks the stored pending keys first and does nothing if they no
     * longer match.
     */
    private void launchPendingSession(
            String attemptId, String requestId, JSONObject originalConfig, String configJson) {
        SharedPreferences store = prefs;
        if (!attemptId.equals(store.getString("pending_token", null))
                || !requestId.equals(store.getString("pending_request", null))) {
            return;
        }
        // When the host is gone, only the journal receives the failure; a later reconcile finds it
        // there and completes the session.
        if (activity.isDestroyed() || activity.isFinishing()) {
            try {
                journal.finishHandoff(
                    attemptId,
                    requestId,
                    failureResult("EDU_NATIVE_HOST_UNAVAILABLE"),
                    SystemClock.elapsedRealtime());
            } catch (Exception e) {
                logStage("launch_failure_persistence_failed");
            }
            return;
        }
        ResultCallback callback = activity instanceof ResultCallback
            ? (ResultCallback) activity
            : null;
        try {
            // A presentation does not report success to the host, since it is not a real import
            // start.
            if (callback != null && !originalConfig.optBoolean("preparedPresentation")) {
                callback.onSuccess();
            }
            Intent intent = new Intent(activity, EduImportV2Activity.class);
            intent.putExtra("kcb.edu.v2.config", configJson);
            intent.putExtra("kcb.edu.v2.session_token", attemptId);
            // NEW_TASK together with MULTIPLE_TASK starts the import activity in a task of its
            // own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            activity.startActivity(intent);
        } catch (RuntimeException launchFailure) {
            if (callback != null) callback.onFailure();
            completeSessionResult(
                requestId,
                attemptId,
                "{\"action\":\"failed\",\"reason\":\"collector_error\",\"errorCode\":\"EDU_NATIVE_ACTIVITY_UNAVAILABLE\"}");
        }
    }

    /**
     * Central place where every route records a session result. When the attempt is the active
     * one, the result first passes through the journal and the recovery binding, and whichever
     * result reached each of them first is the one kept.
     */
    private synchronized void completeSessionResult(
            String requestId, String attemptId, String result) {
        synchronized (LaunchCoordinator.LOCK) {
            LaunchCoordinator.ActiveSession active = sessionStore.currentActive();
            // A null attempt id never counts as current, so results without a token skip the
            // journal and the binding.
            boolean current = active != null
                && active.matches(requestId, attemptId)
                && attemptId != null;
            String committedResult = result;
            if (current) {
                try {
                    journal.finishHandoff(attemptId, requestId, result, SystemClock.elapsedRealtime());
                    // The journal is read back after finishing: if it already held a completed
                    // result, that earlier result replaces the new one.
                    SessionHandoffStore.SessionState recovered = journal.readHandoff(attemptId);
                    committedResult = recovered != null && "completed".equals(recovered.phase)
                        ? recovered.result
                        : result;
                } catch (Exception recoveryFailure) {
                    logStage("journal_completion_failed");
                }
                try {
                    // A binding that already holds a result returns that result. If storing fails,
                    // nothing is recorded and the session stays active for a later pass.
                    committedResult = applyRecoveryResult(requestId, attemptId, committedResult);
                } catch (Exception recoveryFailure) {
                    logStage("recovery_delivery_failed");
                    return;
                }
            }
            LaunchCoordinator.CompleteResult completion = LaunchCoordinator.recordCompletion(
                sessionStore, requestId, attemptId, committedResult);
            // A stale completion, one no longer matching the active session, leaves the cache and
            // the journal untouched.
            if (completion == LaunchCoordinator.CompleteResult.STALE) return;
            LaunchCoordinator.CompletedRecord completed = sessionStore.lastCompleted();
            if (completed != null && completed.matches(requestId, attemptId)) {
                // The persisted record decides which result the cache holds.
                committedResult = completed.result;
            }
            if (completedResults.size() >= 8) completedResults.clear();
            completedResults.put(requestId, committedResult);
            reloadPendingState();
            // The journal entry is deleted only after the completion reached storage.
            if (attemptId != null && completion == LaunchCoordinator.CompleteResult.PERSISTED) {
                try {
                    journal.deleteHandoff(attemptId, SystemClock.elapsedRealtime());
                } catch (Exception cleanupFailure) {
                    logStage("journal_cleanup_failed");
                }
            }
        }
    }

    private static void logStage(String action) {
        Log.i("KcbEduImportV2", "stage=native_session action=" + action);
    }

    /**
     * Compares against the mirror. A null attempt id matches only a pending request that has no
     * token.
     */
    private boolean matchesActiveSession(String requestId, String attemptId) {
        return requestId != null
            && requestId.equals(pendingRequestId)
            && (attemptId == null ? sessionToken == null : attemptId.equals(sessionToken));
    }

    private void reloadPendingState() {
        LaunchCoordinator.ActiveSession active = sessionStore.currentActive();
        String previousToken = sessionToken;
        sessionToken = active == null ? null : active.attemptId;
        // A new or cleared token resets the throttle, so the next reconcile checks the new attempt
        // at once.
        if (previousToken == null ? sessionToken != null : !previousToken.equals(sessionToken)) {
            lastRecoveryCheckAt = 0;
        }
        pendingRequestId = active == null ? null : active.requestId;
        pendingStartedAt = active == null ? 0 : active.startedAt;
    }

    private synchronized void syncState(boolean crashCheckDue) {
        synchronized (LaunchCoordinator.LOCK) {
            reconcileSession(crashCheckDue);
        }
    }

    // Delivers results of sessions whose browser process finished or died without reporting back.
    private void reconcileSession(boolean crashCheckDue) {
        reloadPendingState();
        if (pendingRequestId == null) return;
        LaunchCoordinator.CompletedRecord completed = sessionStore.lastCompleted();
        // A completed record exists for the active attempt while the pending keys remain; it is
        // finished through the normal completion path.
        if (completed != null && completed.matches(pendingRequestId, sessionToken)) {
            completeSessionResult(pendingRequestId, sessionToken, completed.result);
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // When not due, a call within 1000 ms of the last check returns early. After a check at
        // 10000, a call at 10600 returns, while one at 11000 proceeds.
        if (!crashCheckDue && now - lastRecoveryCheckAt < 1000) return;
        lastRecoveryCheckAt = now;
        SessionHandoffStore.SessionState parsed = null;
        String recoveredAttemptId = sessionToken;
        boolean memoryAvailable = false;
        try {
            // A failed journal read leaves parsed null, and the attempt is then judged by the
            // process state alone.
            parsed = recoveredAttemptId == null
                ? null
                : journal.readHandoff(recoveredAttemptId);
        } catch (Exception readFailure) {
            logStage("journal_read_failed");
        }
        // Without a completed journal entry, the browser process is asked for an outcome it holds
        // in memory. A reply without an available field counts as available.
        if (recoveredAttemptId != null
                && (parsed == null || !"completed".equals(parsed.phase))) {
            try {
                JSONObject memoryResponse = BrowserCommandClient.sendBrowserCommand(
                    activity, sessionToken, "getOutcome", new JSONObject());
                memoryAvailable = memoryResponse.optBoolean("available", true);
                JSONObject memoryOutcome = memoryResponse.optJSONObject("outcome");
                if (memoryOutcome != null) {
                    completeSessionResult(pendingRequestId, sessionToken, memoryOutcome.toString());
                    return;
                }
            } catch (Exception memoryReadFailure) {
                logStage("memory_outcome_unavailable");
            }
        }
        // With no journal entry the pid is 0, and then any process with the expected name counts
        // as alive.
        SessionHandoffStore.Liveness liveness = processState(parsed == null ? 0 : parsed.pid);
        liveness = progressWatchdog.observe(
            recoveredAttemptId,
            parsed == null ? null : parsed.phase,
            now,
            memoryAvailable,
            liveness);
        // Only RESULT and ABANDONED lead to action below; any other outcome leaves the session
        // pending.
        SessionHandoffStore.Outcome outcome = SessionHandoffStore.evaluate(
            parsed, pendingStartedAt, now, liveness);
        if (outcome == SessionHandoffStore.Outcome.RESULT && parsed != null) {
            completeSessionResult(pendingRequestId, sessionToken, parsed.result);
            logStage("persisted_result_recovered");
            return;
        }
        if (outcome != SessionHandoffStore.Outcome.ABANDONED) return;
        String abandonedAttemptId = sessionToken;
        String fallback = interruptedResult(parsed);
        try {
            // With a journal entry, the interrupted result is delivered only if completeHandoff
            // succeeds, so a result written there by another route is not overwritten. Without a
            // token or a journal entry it is delivered directly.
            if (abandonedAttemptId == null || parsed == null
                    || journal.completeHandoff(
                        sessionToken, pendingRequestId, parsed, fallback, now)) {
                completeSessionResult(pendingRequestId, sessionToken, fallback);
                // The retained identity of the dead attempt is dropped so later starts do not try
                // to attach to it.
                clearRetainedIdentity(abandonedAttemptId);
                logStage("orphaned_session_recovered");
            }
        } catch (Exception failure) {
            logStage("journal_recovery_failed");
        }
    }

    /**
     * Clears the retained identity and alias only when they belong to the given attempt; any
     * failure is only logged.
     */
    private void clearRetainedIdentity(String recoveredAttemptId) {
        if (recoveredAttemptId == null) return;
        try {
            JSONObject retained = loadRetainedBrowser();
            if (retained != null
                    && recoveredAttemptId.equals(retained.optString("token"))) {
                prefs.edit()
                    .remove("retained_browser")
                    .remove("prepared_request_alias")
                    .commit();
            }
        } catch (Exception cleanupFailure) {
            logStage("dead_browser_identity_cleanup_failed");
        }
    }

    /**
     * Looks for a process named package + ":edu_import_v2". If the journal recorded pid 4321 and
     * that process now runs as pid 5000, the result is DEAD. UNKNOWN means the process list could
     * not be read.
     */
    private SessionHandoffStore.Liveness processState(int pid) {
        try {
            ActivityManager activityManager = (ActivityManager)
                activity.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes =
                activityManager == null ? null : activityManager.getRunningAppProcesses();
            if (processes == null) return SessionHandoffStore.Liveness.UNKNOWN;
            String expectedProcess = activity.getPackageName() + ":edu_import_v2";
            for (ActivityManager.RunningAppProcessInfo item : processes) {
                if ((pid == 0 || pid == item.pid) && expectedProcess.equals(item.processName)) {
                    return SessionHandoffStore.Liveness.ALIVE;
                }
            }
            return SessionHandoffStore.Liveness.DEAD;
        } catch (RuntimeException permissionFailure) {
            return SessionHandoffStore.Liveness.UNKNOWN;
        }
    }

    private void persistRetainedBrowser(JSONObject request, String attemptId) throws IOException, JSONException {
        // The identity holds the token, the request id, the prepared flag and the five fields that
        // scopeOf compares; a field absent from the request is stored as an empty string.
        JSONObject retained = new JSONObject()
            .put("token", attemptId)
            .put("requestId", request.getString("requestId"))
            .put("prepared", request.optBoolean("preparedPresentation"));
        for (String key : new String[] {
            "browserSessionId", "recoveryOwnerId", "localOwnerScope",
            "controlBaseUrl", "traceId"
        }){
            retained.put(key, request.optString(key));
        }
        if (!prefs.edit()
                .putString("retained_browser", retained.toString())
                .remove("prepared_request_alias")
                .commit()) {
            throw new IOException("browser identity persistence failed");
        }
    }

    // Retries while the browser process reports itself unavailable; attachPrepared may wait up to 5 s.
    private JSONObject callBrowserWithRetry(
            String token, String method, JSONObject payload) throws InterruptedException, JSONException {
        // For methods other than attachPrepared the deadline is the current time, so the loop
        // sends once, sleeps 40 ms and gives up. attachPrepared keeps retrying about every 40 ms,
        // plus the time each send takes, for 5 s.
        long latest = SystemClock.elapsedRealtime()
            + ("attachPrepared".equals(method) ? 5000L : 0L);
        while (true) {
            JSONObject response = BrowserCommandClient.sendBrowserCommand(
                activity, token, method, payload);
            // A response without an available field counts as available.
            if (response.optBoolean("available", true)) return response;
            Thread.sleep(40L);
            if (SystemClock.elapsedRealtime() >= latest) {
                return new JSONObject()
                    .put("accepted", false)
                    .put("code", "EDU_NATIVE_BROWSER_UNAVAILABLE");
            }
        }
    }

    /**
     * Null when no identity is stored; malformed stored JSON throws JSONException.
     */
    private JSONObject loadRetainedBrowser() throws JSONException {
        String raw = prefs.getString("retained_browser", null);
        return raw == null ? null : new JSONObject(raw);
    }

    /**
     * A null reason, as from an exception without a message, becomes "bridge failure".
     */
    private static JSONObject errorResponse(String reason) {
        try {
            return new JSONObject().put("error", reason == null ? "bridge failure" : reason);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Releases a delivered capture in order: consume the matching completed record, delete the
     * journal entry, clear the binding and drop the cached result. If consumption fails, it throws
     * before anything else is removed.
     */
    private void acknowledgeRecovery(CaptureDeliveryStore.DeliveryState state)
            throws IOException {
        LaunchCoordinator.CompletedRecord completed = sessionStore.lastCompleted();
        if (completed != null && completed.matches(state.requestId, state.token)
                && !LaunchCoordinator.consumeCompleted(sessionStore, completed)) {
            throw new IOException("capture acknowledgement was not persisted");
        }
        journal.deleteHandoff(state.token, SystemClock.elapsedRealtime());
        recoveryStore.clearDelivery(state);
        completedResults.remove(state.requestId);
    }

    private void clearPresentedSession() throws JSONException {
        // The clear command is sent as the activity's config extra in place of a session
        // configuration.
        final String command = new JSONObject().put("clearSession", true).toString();
        activity.runOnUiThread(() -> openImportActivity(command));
    }

    private void openImportActivity(String command) {
        Intent intent = new Intent(activity, EduImportV2Activity.class);
        intent.putExtra("kcb.edu.v2.config", command);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Unlike launchPendingSession, this adds no task flags, so the activity starts in the
        // host's task.
        activity.startActivity(intent);
    }

    /**
     * Runs inside LaunchCoordinator.admit for a new attempt. It opens the journal entry, then
     * stores the new binding, throwing if another binding occupies the slot. When no new binding
     * is made, it clears the old recovered binding.
     */
    private void commitRecoveryDelivery(
            LaunchCoordinator.ActiveSession session,
            CaptureDeliveryStore.DeliveryState owner,
            CaptureDeliveryStore.DeliveryState recovered) throws IOException {
        journal.beginHandoff(session.attemptId, session.requestId, session.startedAt);
        if (owner != null && !recoveryStore.saveNew(owner)) {
            throw new IOException("recovery delivery is occupied");
        }
        if (owner == null && recovered != null) {
            recoveryStore.clearDelivery(recovered);
        }
    }

    /**
     * Builds the interrupted failure and adds the journal's diagnostics marked with an exit cause;
     * if that JSON cannot be built, the plain failure is returned.
     */
    private static String interruptedResult(SessionHandoffStore.SessionState parsed) {
        try {
            JSONObject result = new JSONObject()
                .put("action", "failed")
                .put("reason", "collector_error")
                .put("errorCode", "EDU_NATIVE_SESSION_INTERRUPTED");
            if (parsed != null && !parsed.diagnostics.isEmpty()) {
                result.put("browserDiagnostics", new JSONObject(parsed.diagnostics)
                    .put("exitCause", "native_session_interrupted"));
            }
            return result.toString();
        } catch (Exception ignored) {
            return failureResult("EDU_NATIVE_SESSION_INTERRUPTED");
        }
    }

    /**
     * Brings the recovery binding up to date and returns it, or null once it is gone. A waiting
     * binding is filled from the journal, the completed record or an abandonment check. Then
     * expired or incomplete deliveries are settled.
     */
    private CaptureDeliveryStore.DeliveryState resolveRecoveryState() throws IOException, JSONException {
        CaptureDeliveryStore.DeliveryState state = recoveryStore.readLocked();
        if (state == null) return null;
        if (state.hasNoResult()) {
            SessionHandoffStore.SessionState parsed = journal.readHandoff(state.token);
            LaunchCoordinator.CompletedRecord completed = sessionStore.lastCompleted();
            if (parsed != null && "completed".equals(parsed.phase)) {
                applyRecoveryResult(state.requestId, state.token, parsed.result);
            } else if (completed != null && completed.matches(state.requestId, state.token)) {
                applyRecoveryResult(state.requestId, state.token, completed.result);
            } else {
                long now = SystemClock.elapsedRealtime();
                // The binding's own startedAt is used here because the attempt may no longer be
                // the active session.
                SessionHandoffStore.Outcome outcome = SessionHandoffStore.evaluate(
                    parsed, state.startedAt, now,
                    processState(parsed == null ? 0 : parsed.pid));
                if (outcome == SessionHandoffStore.Outcome.ABANDONED) {
                    String abandoned = interruptedResult(parsed);
                    // If completeHandoff fails, another writer has finished the journal first, so
                    // the binding is returned unchanged for a later pass.
                    if (parsed != null && !journal.completeHandoff(
                            state.token, state.requestId, parsed, abandoned, now)) {
                        return state;
                    }
                    applyRecoveryResult(state.requestId, state.token, abandoned);
                    completeSessionResult(state.requestId, state.token, abandoned);
                    logStage("orphaned_recovery_delivery_recovered");
                }
            }
            state = recoveryStore.readLocked();
        }
        // Delivery expiry uses wall-clock time, while session ages above use elapsedRealtime.
        long now = System.currentTimeMillis();
        if (state != null && state.isResumable()
                && !CaptureDeliveryStore.isDeliveryComplete(
                    activity.getNoBackupFilesDir(), state, now)) {
            // A resumable delivery whose artifacts are not all present becomes a failure, reported
            // as expired when past its expiry and as missing artifacts otherwise.
            String failure = failureResult(
                state.isExpired(now)
                    ? "EDU_NATIVE_CAPTURE_EXPIRED"
                    : "EDU_NATIVE_CAPTURE_ARTIFACTS_MISSING");
            if (recoveryStore.updateCompletion(state, failure, now)) {
                LaunchCoordinator.CompletedRecord completed = sessionStore.lastCompleted();
                if (completed != null && completed.matches(state.requestId, state.token)) {
                    // The completed record, if it matches, is rewritten so the page receives the
                    // failure rather than the original capture result.
                    sessionStore.saveCompleted(new LaunchCoordinator.CompletedRecord(
                        state.requestId, state.token, failure));
                    completedResults.put(state.requestId, failure);
                }
                logStage("recovery_artifacts_unavailable");
                state = recoveryStore.readLocked();
            }
        } else if (state != null && !state.hasNoResult() && state.isExpired(now)) {
            // An expired delivery with a result is deleted and acknowledged, and null is returned
            // to the caller.
            if (!state.captureAttemptId.isEmpty()) artifactStore.deleteSession(state.captureAttemptId);
            acknowledgeRecovery(state);
            state = null;
        }
        // A completed, non-resumable delivery keeps no artifacts locally.
        if (state != null && !state.hasNoResult() && !state.isResumable()
                && !state.captureAttemptId.isEmpty()) {
            artifactStore.deleteSession(state.captureAttemptId);
        }
        return state;
    }

    /**
     * Stores a result in the binding for this request and token and returns the result actually
     * stored. A binding that already has a result keeps it. A result that does not match the
     * binding is replaced with a missing-result failure.
     */
    private String applyRecoveryResult(
            String requestId, String token, String resultJson) throws IOException, JSONException {
        CaptureDeliveryStore.DeliveryState state = recoveryStore.readLocked();
        if (state == null || !state.matchesRequest(requestId, token)) return resultJson;
        if (!state.hasNoResult()) return state.result;
        String result = resultJson;
        String captureAttemptId = "";
        Map<String, Long> artifacts = new LinkedHashMap<>();
        try {
            JSONObject object = new JSONObject(resultJson);
            // Any result carrying a trace id must carry the binding's. A captured result must also
            // carry it, because getString throws when it is absent.
            if (object.has("traceId")
                    && !state.traceId.equals(object.getString("traceId"))) {
                throw new IllegalArgumentException("recovery trace mismatch");
            }
            if ("captured".equals(object.getString("action"))) {
                if (!state.traceId.equals(object.getString("traceId"))) {
                    throw new IllegalArgumentException("missing recovery trace");
                }
                captureAttemptId = object.getString("captureAttemptId");
                if (!captureAttemptId.matches("[A-Za-z0-9_-]{1,256}")) {
                    throw new IllegalArgumentException("invalid recovery attempt");
                }
                JSONObject manifest = object.getJSONObject("evidenceManifest");
                if (!state.traceId.equals(manifest.getString("traceId"))
                        || !captureAttemptId.equals(manifest.getString("captureAttemptId"))) {
                    throw new IllegalArgumentException("recovery manifest mismatch");
                }
                // The manifest must list between 1 and 260 artifacts, each with a positive
                // ciphertext size.
                JSONArray descriptors = manifest.getJSONArray("artifacts");
                if (descriptors.length() < 1 || descriptors.length() > 260) {
                    throw new IllegalArgumentException("invalid recovery artifact count");
                }
                for (int index = 0; index < descriptors.length(); index += 1) {
                    JSONObject item = descriptors.getJSONObject(index);
                    String artifactToken = item.getString("artifactToken");
                    long size = item.getLong("ciphertextBytes");
                    // Each token must match the pattern, start with the attempt id plus "__" and
                    // appear only once. With attempt "a1", "a1__page" is accepted and "b2__page"
                    // is rejected.
                    if (!artifactToken.matches("[A-Za-z0-9_-]{1,256}")
                            || !artifactToken.startsWith(captureAttemptId + "__")
                            || size <= 0 || artifacts.put(artifactToken, size) != null) {
                        throw new IllegalArgumentException("duplicate recovery artifact");
                    }
                }
            }
            // The binding's trace id is written into every stored result.
            result = object.put("traceId", state.traceId).toString();
        } catch (Exception ignored) {
            // Any validation or parse failure stores a missing-result failure and no artifacts, so
            // a bad result can never leave a resumable delivery behind.
            result = new JSONObject(failureResult("EDU_NATIVE_RESULT_MISSING"))
                .put("traceId", state.traceId).toString();
            artifacts.clear();
            captureAttemptId = "";
        }
        if (!recoveryStore.storeResult(
                requestId,
                token,
                result,
                captureAttemptId,
                artifacts,
                System.currentTimeMillis())) {
            // A false return means the binding no longer matched this request and token when the
            // store tried to save.
            throw new IOException("recovery binding changed before persistence");
        }
        state = recoveryStore.readLocked();
        // The result is read back so the caller gets what the store kept.
        return state == null ? result : state.result;
    }

    /**
     * The code is inserted without escaping, so it must not contain quotes or backslashes; every
     * caller here passes a fixed code.
     */
    private static String failureResult(String code) {
        return "{\"action\":\"failed\",\"reason\":\"collector_error\","
            + "\"errorCode\":\"" + code + "\"}";
    }

    /**
     * The five fields that define whose browser session this is; a missing field reads as an empty
     * string.
     */
    static ImportSession scopeOf(JSONObject config) {
        return new ImportSession(
            config.optString("browserSessionId"),
            config.optString("recoveryOwnerId"),
            config.optString("localOwnerScope"),
            config.optString("controlBaseUrl"),
            config.optString("traceId"));
    }

    /**
     * Takes the digits before the first dot, so "96.1.2" gives 96. Null, empty or non-numeric text
     * gives 0.
     */
    private static int parseMajorVersion(String versionName) {
        if (versionName == null || versionName.isEmpty()) return 0;
        try {
            return Integer.parseInt(versionName.split("\\.", 2)[0]);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
