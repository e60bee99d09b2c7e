/*
 * Persists at most one capture-delivery record as a properties file in a private directory, with
 * helpers that validate ids, normalize a service base URL and hash an owner token. Every read or
 * change goes through runLocked, which pairs a class-wide monitor with an OS file lock, so each
 * operation re-reads the committed record and decides against it under the lock. Writes go to
 * capture.next and are published by rename, with capture.previous as a fallback that the next read
 * restores or discards. DeliveryState is the immutable record, and its predicates decide when a
 * new delivery may replace the stored one, when a result may be attached and when staged artifacts
 * still count.
 */
package com.pelvania.kcb.eduimport.v2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Keeps a single capture delivery in a properties file, guarded by a file lock.
 */
final class CaptureDeliveryStore {
    /**
     * Holds capture.state, capture.previous, capture.next and delivery.lock; runLocked creates it
     * on first use.
     */
    private final File directory;

    CaptureDeliveryStore(@NonNull File filesDir) {
        this.directory = new File(filesDir, "edu_import_capture_delivery_v2");
    }

    /**
     * Same rules as sha256Hex: a null, empty or over-512-character token throws instead of
     * hashing.
     */
    @NonNull
    static String ownerDigest(@Nullable String ownerToken) throws IOException {
        return sha256Hex(ownerToken);
    }

    /**
     * Returns false only when a resumable delivery has expired or one of its artifacts is missing,
     * has a different size or is older than a day.
     */
    static boolean isDeliveryComplete(@NonNull File filesDir,
            @NonNull DeliveryState state,
            long nowMillis) {
        // A state with no result, no attempt id or no artifacts has nothing staged to verify, so
        // it is reported complete.
        if (!state.isResumable()) {
            return true;
        }
        // Expiry is measured from completedAt, so a delivery finished a day or more ago is
        // incomplete even if its files are still present.
        if (state.isExpired(nowMillis)) {
            return false;
        }
        File v2Root = new File(filesDir, "edu-import-v2");
        // The isInside check below rejects an attempt id that would resolve anywhere other than
        // directly under edu-import-v2.
        File stagingDir = new File(v2Root, state.captureAttemptId);
        try {
            if (!isInside(v2Root, stagingDir)) {
                return false;
            }
            // Every recorded artifact must be a regular file directly in the staging directory
            // whose length equals the recorded byte count exactly.
            for (Map.Entry<String, Long> artifact : state.artifacts.entrySet()) {
                File candidate = new File(stagingDir, artifact.getKey());
                if (!isInside(stagingDir, candidate)
                        || !candidate.isFile()
                        || candidate.length() != artifact.getValue()) {
                    return false;
                }
                long modified = candidate.lastModified();
                // Uses the same one-day window (86,400,000 ms) as isExpired; an unknown timestamp
                // of 0 or one later than now does not make the file stale.
                if (modified > 0L
                        && nowMillis >= modified
                        && nowMillis - modified >= 24L * 60L * 60L * 1000L) {
                    return false;
                }
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * A name such as "a/b" fails: its canonical path ends in a/b, but the expected path is parent
     * plus "b".
     */
    private static boolean isInside(@NonNull File parent, @NonNull File child) throws IOException {
        return child.getCanonicalFile().equals(new File(parent.getCanonicalFile(), child.getName()));
    }

    static boolean isSafeId(@Nullable String value) {
        // Allows 1 to 256 letters, digits, underscores or hyphens, with no dots or separators, so
        // a valid id can be used directly as a file name; "abc_1-2" passes and "a.b" fails.
        return value != null && value.matches("[A-Za-z0-9_-]{1,256}");
    }

    @NonNull
    static String normalizeScope(@Nullable String baseUrl) throws IOException {
        try {
            // Surrounding whitespace is rejected rather than trimmed.
            if (baseUrl == null || baseUrl.length() > 2048 || !baseUrl.equals(baseUrl.trim())) {
                throw new IOException("invalid recovery service scope");
            }
            URI uri = new URI(baseUrl).normalize();
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            String host = uri.getHost();
            // && binds tighter than ||, so the scheme test forms one clause: reject if the scheme
            // is neither http nor https, or any other condition holds.
            if (!"http".equals(scheme) && !"https".equals(scheme)
                    || host == null
                    || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null
                    || uri.getRawFragment() != null) {
                throw new IOException("invalid recovery service scope");
            }
            int port = uri.getPort();
            int defaultPort = "https".equals(scheme) ? 443 : 80;
            if (port == defaultPort) port = -1;
            String path = uri.getRawPath();
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            return scheme + "://" + host.toLowerCase(Locale.ROOT)
                    + (port == -1 ? "" : ":" + port) + path;
        } catch (URISyntaxException error) {
            throw new IOException("invalid recovery service scope", error);
        }
    }

    /**
     * Returns 64 lowercase hex characters, the form readLockedUnsafe requires of ownerDigest;
     * masking with 0xff makes a negative byte such as -1 print as "ff".
     */
    @NonNull
    private static String sha256Hex(@Nullable String value) throws IOException {
        if (value == null || value.isEmpty() || value.length() > 512) {
            throw new IOException("invalid recovery owner");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte item : bytes) {
                result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("recovery owner digest unavailable", error);
        }
    }

    /**
     * The new state has no result, a completedAt of 0, an empty attempt id and no artifacts, so
     * hasNoResult and needsRecovery are true. Unsafe ids throw before the owner is hashed or the
     * URL normalized.
     */
    @NonNull
    static DeliveryState createBinding(@NonNull String requestId,
            @NonNull String token,
            @NonNull String traceId,
            @NonNull String ownerToken,
            @NonNull String baseUrl,
            long startedAt) throws IOException {
        if (!isSafeId(requestId) || !isSafeId(token) || !isSafeId(traceId)) {
            throw new IOException("invalid recovery binding");
        }
        return new DeliveryState(requestId, token, traceId,
                sha256Hex(ownerToken), normalizeScope(baseUrl),
                startedAt, 0L, "", "", Collections.emptyMap());
    }

    /**
     * Must run inside runLocked; returns null when no record exists. It also completes an
     * interrupted writeLocked replacement: a lone capture.previous is renamed back to
     * capture.state, while one left beside capture.state is deleted because the committed file is
     * newer.
     */
    @Nullable
    private DeliveryState readLockedUnsafe() throws IOException {
        File committed = new File(directory, "capture.state");
        File previous = new File(directory, "capture.previous");
        if (!committed.exists() && previous.exists() && !previous.renameTo(committed)) {
            throw new IOException("cannot restore recovery delivery");
        }
        if (!committed.exists()) return null;
        if (previous.exists() && !previous.delete()) {
            throw new IOException("cannot finish recovery replacement");
        }
        // The 2 MiB cap is checked before loading so an oversized file is never parsed.
        if (committed.length() > 2L * 1024L * 1024L) {
            throw new IOException("recovery delivery too large");
        }
        Properties properties = new Properties();
        try (FileInputStream input = new FileInputStream(committed)) {
            properties.load(input);
        }
        try {
            int artifactCount = Integer.parseInt(properties.getProperty("artifactCount", "0"));
            // The 0 to 260 range matches the limit storeResult enforces on writes.
            if (artifactCount < 0 || artifactCount > 260) {
                throw new IOException("invalid recovery artifact count");
            }
            Map<String, Long> artifacts = new LinkedHashMap<>();
            for (int index = 0; index < artifactCount; index++) {
                // A missing bytes.N makes Long.parseLong fail, and a missing artifact.N gives a
                // null name that the binding check below rejects.
                artifacts.put(properties.getProperty("artifact." + index),
                        Long.parseLong(properties.getProperty("bytes." + index)));
            }
            // Absent required fields pass null, which the checks below turn into an IOException
            // either directly or through the RuntimeException catch.
            DeliveryState state = new DeliveryState(
                    properties.getProperty("requestId"),
                    properties.getProperty("token"),
                    properties.getProperty("traceId"),
                    properties.getProperty("ownerDigest"),
                    properties.getProperty("controlBaseUrl"),
                    Long.parseLong(properties.getProperty("startedAt")),
                    Long.parseLong(properties.getProperty("completedAt")),
                    properties.getProperty("result", ""),
                    properties.getProperty("captureAttemptId", ""),
                    artifacts);
            // controlBaseUrl must already be normalized: normalizing it again has to return the
            // same string.
            if (!isSafeId(state.requestId) || !isSafeId(state.token) || !isSafeId(state.traceId)
                    || state.ownerDigest == null
                    || !state.ownerDigest.matches("[a-f0-9]{64}")
                    || !(state.captureAttemptId.isEmpty() || isSafeId(state.captureAttemptId))
                    || !state.controlBaseUrl.equals(normalizeScope(state.controlBaseUrl))) {
                throw new IOException("invalid recovery scope");
            }
            for (String name : artifacts.keySet()) {
                // A record with artifacts needs a non-empty attempt id, and each name must start
                // with it plus "__" and carry a positive size; e.g. attempt "a1" allows
                // "a1__page0".
                if (!isSafeId(state.captureAttemptId)
                        || !isSafeId(name)
                        || !name.startsWith(state.captureAttemptId + "__")
                        || artifacts.get(name) <= 0L) {
                    throw new IOException("invalid recovery artifact binding");
                }
            }
            return state;
        } catch (RuntimeException error) {
            throw new IOException("invalid recovery delivery", error);
        }
    }

    /**
     * Fields are written as artifactCount plus artifact.i/bytes.i pairs, numbered in the map's
     * iteration order, matching what readLockedUnsafe expects. The data is synced before any
     * rename, so whatever becomes capture.state has its contents on disk.
     */
    private void writeLocked(@NonNull DeliveryState state) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("requestId", state.requestId);
        properties.setProperty("token", state.token);
        properties.setProperty("traceId", state.traceId);
        properties.setProperty("ownerDigest", state.ownerDigest);
        properties.setProperty("controlBaseUrl", state.controlBaseUrl);
        properties.setProperty("startedAt", Long.toString(state.startedAt));
        properties.setProperty("completedAt", Long.toString(state.completedAt));
        properties.setProperty("result", state.result);
        properties.setProperty("captureAttemptId", state.captureAttemptId);
        properties.setProperty("artifactCount", Integer.toString(state.artifacts.size()));
        int artifactIndex = 0;
        for (Map.Entry<String, Long> artifact : state.artifacts.entrySet()) {
            properties.setProperty("artifact." + artifactIndex, artifact.getKey());
            properties.setProperty("bytes." + artifactIndex, Long.toString(artifact.getValue()));
            artifactIndex++;
        }
        File temporary = new File(directory, "capture.next");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            properties.store(output, null);
            output.getFD().sync();
        }
        // An oversized temporary is never renamed into place; readLockedUnsafe never looks at
        // capture.next.
        if (temporary.length() > 2L * 1024L * 1024L) {
            throw new IOException("recovery delivery too large");
        }
        File committed = new File(directory, "capture.state");
        File previous = new File(directory, "capture.previous");
        // File.renameTo may refuse to replace an existing target. In that case the old record is
        // first moved to capture.previous, so a crash between the two renames leaves a copy that
        // readLockedUnsafe restores.
        if (!temporary.renameTo(committed)) {
            if (previous.exists() && !previous.delete()) {
                throw new IOException("cannot prepare recovery replacement");
            }
            if (committed.exists() && !committed.renameTo(previous)) {
                throw new IOException("cannot preserve recovery delivery");
            }
            if (!temporary.renameTo(committed)) {
                throw new IOException("cannot publish recovery delivery");
            }
        }
        // If this delete fails, the next read removes the leftover, since capture.state exists.
        if (previous.exists()) previous.delete();
    }

    /**
     * Returns false without writing while the stored record still needs recovery, meaning it has
     * no result yet or is resumable; a finished record without staged artifacts may be replaced.
     */
    boolean saveNew(@NonNull DeliveryState state) throws IOException {
        return Boolean.TRUE.equals(runLocked(() -> {
            DeliveryState current = readLockedUnsafe();
            if (current != null && current.needsRecovery()) return false;
            writeLocked(state);
            return true;
        }));
    }

    /**
     * Only the record with the same request id and token is removed. readLockedUnsafe has already
     * deleted any capture.previous, so removing capture.next and capture.state leaves no record
     * behind.
     */
    boolean clearDelivery(@NonNull DeliveryState state) throws IOException {
        return Boolean.TRUE.equals(runLocked(() -> {
            DeliveryState current = readLockedUnsafe();
            if (current == null || !current.matchesRequest(state.requestId, state.token)) return false;
            File temporary = new File(directory, "capture.next");
            if (temporary.exists() && !temporary.delete()) {
                throw new IOException("cannot clear pending recovery write");
            }
            File committed = new File(directory, "capture.state");
            if (committed.exists() && !committed.delete()) {
                throw new IOException("cannot clear recovery delivery");
            }
            return true;
        }));
    }

    /**
     * Returns false when there is no record or it belongs to another request. The first stored
     * result wins: later calls return true without writing, so retries are harmless.
     */
    boolean storeResult(@NonNull String requestId,
            @NonNull String token,
            @Nullable String resultJson,
            @NonNull String captureAttemptId,
            @NonNull Map<String, Long> artifacts,
            long completedAt) throws IOException {
        return Boolean.TRUE.equals(runLocked(() -> {
            DeliveryState current = readLockedUnsafe();
            if (current == null
                    || !current.matchesRequest(requestId, token)) return false;
            if (!current.hasNoResult()) return true;
            if (resultJson == null || resultJson.isEmpty()
                    || resultJson.length() > 2 * 1024 * 1024) {
                throw new IOException("invalid recovery result");
            }
            // The attempt id and artifact names get the checks applied on read.
            if (!captureAttemptId.isEmpty() && !isSafeId(captureAttemptId)) {
                throw new IOException("invalid recovery attempt");
            }
            if (!artifacts.isEmpty()) {
                if (!isSafeId(captureAttemptId) || artifacts.size() > 260) {
                    throw new IOException("invalid recovery artifacts");
                }
                for (Map.Entry<String, Long> artifact : artifacts.entrySet()) {
                    if (!isSafeId(artifact.getKey())
                            || !artifact.getKey().startsWith(captureAttemptId + "__")
                            || artifact.getValue() == null
                            || artifact.getValue() <= 0L) {
                        throw new IOException("invalid recovery artifact binding");
                    }
                }
            }
            // Binding fields come from the stored record, not from the arguments; only the result,
            // completion time and artifacts change.
            DeliveryState updated = new DeliveryState(current.requestId, current.token,
                    current.traceId, current.ownerDigest, current.controlBaseUrl,
                    current.startedAt, completedAt, resultJson, captureAttemptId, artifacts);
            writeLocked(updated);
            return true;
        }));
    }

    /**
     * The caller's snapshot must still carry the stored result, otherwise another writer got there
     * first and false is returned. Artifacts are cleared, so the updated record is no longer
     * resumable, isDeliveryComplete reports it complete and saveNew may replace it.
     */
    boolean updateCompletion(@NonNull DeliveryState current,
            @NonNull String resultJson,
            long completedAt) throws IOException {
        return Boolean.TRUE.equals(runLocked(() -> {
            DeliveryState locked = readLockedUnsafe();
            if (locked == null
                    || !locked.matchesRequest(current.requestId, current.token)
                    || !locked.result.equals(current.result)) return false;
            DeliveryState updated = new DeliveryState(
                    locked.requestId, locked.token, locked.traceId, locked.ownerDigest,
                    locked.controlBaseUrl, locked.startedAt, completedAt, resultJson,
                    locked.captureAttemptId, Collections.emptyMap());
            writeLocked(updated);
            return true;
        }));
    }

    @Nullable
    DeliveryState readLocked() throws IOException {
        return (DeliveryState) runLocked(this::readLockedUnsafe);
    }

    /**
     * Matching runs on a snapshot taken under the lock, after the lock is released. An invalid
     * owner token or base URL throws rather than returning null.
     */
    @Nullable
    DeliveryState findMatching(@NonNull String ownerToken, @NonNull String baseUrl)
            throws IOException {
        DeliveryState state = readLocked();
        return state == null || !state.matchesOwnerAndScope(ownerToken, baseUrl) ? null : state;
    }

    /**
     * The class monitor serializes threads of this process across all instances, since a JVM
     * cannot hold two overlapping FileLocks on one file. The file lock serializes other processes.
     * Both are released when the action returns or throws.
     */
    private Object runLocked(@NonNull LockedAction action) throws IOException {
        synchronized (CaptureDeliveryStore.class) {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("recovery directory unavailable");
            }
            try (RandomAccessFile raw = new RandomAccessFile(
                    new File(directory, "delivery.lock"), "rw");
                    FileLock ignored = raw.getChannel().lock()) {
                return action.run();
            }
        }
    }

    private interface LockedAction {
        Object run() throws IOException;
    }

    /**
     * Immutable value; artifacts is copied into an unmodifiable insertion-ordered map, and that
     * order fixes the artifact indices writeLocked stores.
     */
    static final class DeliveryState {
        final String requestId;
        final String token;
        final String traceId;
        final String ownerDigest;
        final String controlBaseUrl;
        final long startedAt;
        final long completedAt;
        final String result;
        final String captureAttemptId;
        final Map<String, Long> artifacts;

        DeliveryState(@NonNull String requestId,
                @NonNull String token,
                @NonNull String traceId,
                @NonNull String ownerDigest,
                @NonNull String controlBaseUrl,
                long startedAt,
                long completedAt,
                @NonNull String result,
                @NonNull String captureAttemptId,
                @NonNull Map<String, Long> artifacts) {
            this.requestId = requestId;
            this.token = token;
            this.traceId = traceId;
            this.ownerDigest = ownerDigest;
            this.controlBaseUrl = controlBaseUrl;
            this.startedAt = startedAt;
            this.completedAt = completedAt;
            this.result = result;
            this.captureAttemptId = captureAttemptId;
            this.artifacts = Collections.unmodifiableMap(
                    new LinkedHashMap<>(artifacts));
        }

        boolean matchesRequest(@NonNull String otherRequestId, @NonNull String otherToken) {
            return requestId.equals(otherRequestId) && token.equals(otherToken);
        }

        boolean hasNoResult() {
            return result.isEmpty();
        }

        /**
         * Resumable means a result exists, together with an attempt id and at least one staged
         * artifact.
         */
        boolean isResumable() {
            return !hasNoResult() && !captureAttemptId.isEmpty() && !artifacts.isEmpty();
        }

        /**
         * A record needs recovery while it is pending (no result) or has staged artifacts to
         * resume.
         */
        boolean needsRecovery() {
            return hasNoResult() || isResumable();
        }

        boolean matchesOwnerAndScope(@NonNull String ownerToken, @NonNull String baseUrl)
                throws IOException {
            // Compares against the digest and normalized form of the arguments, so invalid input
            // throws IOException instead of yielding false.
            return ownerDigest.equals(ownerDigest(ownerToken))
                    && controlBaseUrl.equals(normalizeScope(baseUrl));
        }

        boolean isExpired(long nowMillis) {
            // A completedAt of 0 means not completed and never expires; e.g. completedAt 1000
            // expires at now >= 86,401,000.
            return completedAt > 0L
                    && nowMillis >= completedAt
                    && nowMillis - completedAt >= 24L * 60L * 60L * 1000L;
        }

        /**
         * Order and duplicates in names are ignored: ["a1__x", "a1__x"] matches a stored set of
         * {"a1__x"} exactly.
         */
        boolean matchesArtifacts(@NonNull String attemptId, @NonNull Iterable<String> names) {
            if (!isResumable() || !captureAttemptId.equals(attemptId)) return false;
            Set<String> expected = new HashSet<>();
            for (String name : names) expected.add(name);
            return expected.equals(artifacts.keySet());
        }
    }
}
