package com.pelvania.kcb.eduimport.v2;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The capture's encrypted artifacts at getNoBackupFilesDir()/edu-import-v2/<captureAttemptId>/<artifactToken>,
 * the layout CaptureDeliveryStore.isDeliveryComplete checks. A token is "<captureAttemptId>__<name>" where the
 * name holds no "__". Artifacts live a day.
 */
final class ArtifactStore {
    private static final long MAX_AGE_MILLIS = 24L * 60L * 60L * 1000L;
    /** Largest chunk one readChunk call returns to the page (1 MiB). */
    private static final int MAX_READ_BYTES = 1024 * 1024;
    private final File root;

    ArtifactStore(Context context) {
        this.root = new File(context.getNoBackupFilesDir(), "edu-import-v2");
    }

    void pruneExpired() {
        CaptureCacheCleaner.purgeExpired(root, System.currentTimeMillis(), MAX_AGE_MILLIS);
    }

    /**
     * Writes data encrypted to the artifact named by descriptor's artifactToken: chunks of at most
     * ArtifactCodec.maxBufferSize() bytes, chunk n sealed under counter firstCounter + n with the token's
     * UTF-8 bytes as AAD, one after another. Adds ciphertextBytes, firstCounter and chunkCount to the
     * descriptor and returns the next unused counter.
     */
    int writeEncrypted(String captureAttemptId, JSONObject descriptor, ArtifactCodec.WrappedKey key,
            int firstCounter, byte[] data) throws IOException, GeneralSecurityException, JSONException {
        String token = descriptor.getString("artifactToken");
        File file = file(captureAttemptId, token);
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("artifact directory unavailable");
        byte[] aad = ArtifactCodec.utf8Bytes(token);
        int chunks = 0;
        long written = 0;
        try (FileOutputStream out = new FileOutputStream(file)) {
            int offset = 0;
            // An empty artifact still gets one chunk, so its ciphertext (the tag) is never empty.
            do {
                int length = Math.min(ArtifactCodec.maxBufferSize(), data.length - offset);
                byte[] sealed = ArtifactCodec.encryptAesGcm(
                        key.key, key.nonce, firstCounter + chunks, aad, data, offset, length);
                out.write(sealed);
                written += sealed.length;
                offset += length;
                chunks++;
            } while (offset < data.length);
            out.getFD().sync();
        }
        descriptor.put("ciphertextBytes", written).put("firstCounter", firstCounter).put("chunkCount", chunks);
        return firstCounter + chunks;
    }

    /** Returns up to length bytes from offset; fewer at the end, none at the end itself. */
    byte[] readChunk(String artifactToken, long offset, int length) throws IOException {
        int split = artifactToken == null ? -1 : artifactToken.lastIndexOf("__");
        if (split <= 0 || offset < 0 || length <= 0 || length > MAX_READ_BYTES) {
            throw new IllegalArgumentException("invalid artifact chunk");
        }
        try (RandomAccessFile in = new RandomAccessFile(
                file(artifactToken.substring(0, split), artifactToken), "r")) {
            if (offset > in.length()) throw new IllegalArgumentException("invalid artifact chunk");
            byte[] chunk = new byte[(int) Math.min(length, in.length() - offset)];
            in.seek(offset);
            in.readFully(chunk);
            return chunk;
        }
    }

    void removeArtifacts(String captureAttemptId, List<String> tokens) throws IOException {
        for (String token : tokens) {
            File artifact = file(captureAttemptId, token);
            if (artifact.exists() && !artifact.delete()) throw new IOException("cannot remove artifact");
        }
        String[] left = dir(captureAttemptId).list();
        if (left != null && left.length == 0) dir(captureAttemptId).delete();
    }

    void deleteSession(String captureAttemptId) {
        deleteDir(dir(captureAttemptId));
    }

    void clearAll() {
        File[] dirs = root.listFiles();
        for (int i = 0; dirs != null && i < dirs.length; i++) deleteDir(dirs[i]);
    }

    /** Ids are safe file names (CaptureDeliveryStore.isSafeId), so no path can escape. */
    private File dir(String captureAttemptId) {
        if (!CaptureDeliveryStore.isSafeId(captureAttemptId)) {
            throw new IllegalArgumentException("invalid capture attempt");
        }
        return new File(root, captureAttemptId);
    }

    private File file(String captureAttemptId, String artifactToken) {
        File dir = dir(captureAttemptId);
        if (!CaptureDeliveryStore.isSafeId(artifactToken) || !artifactToken.startsWith(captureAttemptId + "__")) {
            throw new IllegalArgumentException("invalid artifact token");
        }
        return new File(dir, artifactToken);
    }

    private static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) files[i].delete();
        dir.delete();
    }
}
