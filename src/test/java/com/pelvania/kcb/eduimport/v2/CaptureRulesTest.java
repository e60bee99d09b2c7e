/*
 * Checks, under Robolectric, the capture rules the capability check relies on. It covers how a
 * page is split into tiles under tile and pixel limits, and how a capture plan must match trace,
 * attempt, origin and time and carry a valid signature. It also covers how artifacts are sealed
 * into counted AES-GCM chunks a receiver can open, and how the failure tracker and the delivery
 * store behave. Each test stands alone. The helpers below build a plan, read a stored artifact
 * back and open one sealed chunk.
 */
package com.pelvania.kcb.eduimport.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.pelvania.kcb.eduimport.v2.CaptureFailureTracker.CaptureFailure;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the capture behind the capability check rests on. */
@RunWith(RobolectricTestRunner.class)
public class CaptureRulesTest {

    @Test
    public void tilingCoversPageWithinTileAndPixelLimits() {
        // The page is 1000 by 600 at scale 2, so 2000 by 1200. The expected 12 tiles match 4
        // columns of 512 across 2000 and 3 rows of 512 across 1200.
        CaptureTiling tiling = CaptureTiling.create(1000, 600, 2, 512, 512, 1_000_000, 256);
        assertEquals(12, tiling.tileCount);
        // 1290 by 774 keeps the page's ratio (1.29 on both sides), and its product, 998,460
        // pixels, stays under the 1,000,000 limit.
        assertEquals(1290, tiling.scaledWidth);
        assertEquals(774, tiling.scaledHeight);
        // Tile 3 is the last of the first row. It ends at the 2000 edge and starts at 1488 (2000 -
        // 512), so it overlaps the tile before it rather than running past the page.
        CaptureTiling.Tile last = tiling.tileAt(3);
        assertEquals(2000, last.right);
        assertEquals(1488, last.overlapX);
        // A 512 box at x 1488 covers that tile, while one at 1400 stops at 1912 and misses the
        // right edge.
        assertTrue(last.isCoveredBy(1488, 0, 512, 512));
        assertFalse(last.isCoveredBy(1400, 0, 512, 512));
        // The same page with a limit of 11 needs 12 tiles, so it is refused with the
        // capture_tile_limit message.
        IllegalArgumentException tooMany = assertThrows(IllegalArgumentException.class,
            () -> CaptureTiling.create(1000, 600, 2, 512, 512, 1_000_000, 11));
        assertEquals("capture_tile_limit", tooMany.getMessage());
    }

    @Test
    public void planMustBindTraceAttemptOriginAndTimeAndCarryControlSignature() throws Exception {
        long now = System.currentTimeMillis();
        // A null plan yields an empty program array rather than an error.
        assertEquals(0, CapturePlanParser.parsePrograms(null, "t", "a", "https://s.example", "https://c.example", false, now).length());
        // Trace id "other" against the plan's "t" fails the binding check, ahead of any time or
        // signature check.
        assertEquals("capture plan binding mismatch", assertThrows(SecurityException.class, () -> CapturePlanParser
            .parsePrograms(plan(now, 600_000), "other", "a", "https://s.example", "https://c.example", false, now)).getMessage());
        // The plan is issued a second before now. A lifetime of 601,000 ms runs to now + 600,000
        // and is refused as expired, while 600,000 ms (to now + 599,000) passes the time checks.
        assertEquals("capture plan expired", assertThrows(SecurityException.class, () -> CapturePlanParser
            .parsePrograms(plan(now, 601_000), "t", "a", "https://s.example", "https://c.example", false, now)).getMessage());
        // With binding and time in order, only the signature is left, and this value fails it with
        // code signature_invalid.
        assertEquals("signature_invalid", assertThrows(CaptureCapabilityVerifier.VerificationException.class,
            () -> CapturePlanParser.parsePrograms(plan(now, 600_000), "t", "a", "https://s.example",
                "https://c.example", false, now)).getCode());
    }

    @Test
    public void artifactsAreSealedInCountedChunksTheReceiverOpens() throws Exception {
        // The receiver's RSA pair is generated here, and wrapKeyForRecipient takes its public key
        // as URL-safe base64 of the encoded key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair receiver = generator.generateKeyPair();
        ArtifactCodec.WrappedKey key = ArtifactCodec.wrapKeyForRecipient(
            ArtifactCodec.encodeUrlSafe(receiver.getPublic().getEncoded()), "transport-1");
        ArtifactStore store = new ArtifactStore(RuntimeEnvironment.getApplication());
        // Ten bytes more than maxBufferSize force a second chunk holding just those ten bytes. The
        // fixed seed keeps the content the same on every run.
        byte[] image = new byte[ArtifactCodec.maxBufferSize() + 10];
        new Random(7).nextBytes(image);
        JSONObject imageArtifact = new JSONObject().put("artifactToken", "a1__image-0");
        JSONObject codeArtifact = new JSONObject().put("artifactToken", "a1__code-0");
        // writeEncrypted returns the next free chunk counter. The image uses counters 0 and 1 and
        // returns 2, and the code artifact, starting at 2, uses one counter and returns 3, so no
        // counter repeats under the same key and nonce.
        assertEquals(2, store.writeEncrypted("a1", imageArtifact, key, 0, image));
        assertEquals(3, store.writeEncrypted("a1", codeArtifact, key, 2, "{}".getBytes(StandardCharsets.UTF_8)));
        // Each of the two chunks adds a 16-byte GCM tag, hence 32 bytes over the plain length.
        assertEquals(image.length + 32L, imageArtifact.getLong("ciphertextBytes"));

        // The receiver unwraps the AES key with RSA-OAEP using SHA-256 for both the digest and
        // MGF1, and other OAEP parameters would fail to decrypt.
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, receiver.getPrivate(), new OAEPParameterSpec(
            "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        SecretKeySpec aes = new SecretKeySpec(rsa.doFinal(Base64.decode(key.wrappedKey, Base64.URL_SAFE)), "AES");
        byte[] sealed = read(store, "a1__image-0");
        // A full chunk is maxBufferSize plain bytes plus its 16-byte tag, and whatever sealed
        // bytes remain form the second chunk.
        int full = ArtifactCodec.maxBufferSize() + 16;
        ByteArrayOutputStream opened = new ByteArrayOutputStream();
        opened.write(open(aes, key.nonce, 0, "a1__image-0", sealed, 0, full));
        opened.write(open(aes, key.nonce, 1, "a1__image-0", sealed, full, sealed.length - full));
        assertArrayEquals(image, opened.toByteArray());
        byte[] code = read(store, "a1__code-0");
        assertEquals("{}", new String(open(aes, key.nonce, 2, "a1__code-0", code, 0, code.length), StandardCharsets.UTF_8));
        // A token carrying a path-traversal segment is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> store.readChunk("a1__../x", 0, 1));
    }

    @Test
    public void trackerLetsEitherOneReportOrTheStartHappen() {
        // Once PAGE_CHANGED is reported, the tracker refuses further reports and the start. The
        // BINDING_INVALID call before it returns false without using up the one report.
        CaptureFailureTracker reported = new CaptureFailureTracker();
        assertFalse(reported.markReported(CaptureFailure.BINDING_INVALID));
        assertTrue(reported.markReported(CaptureFailure.PAGE_CHANGED));
        assertFalse(reported.markReported(CaptureFailure.URL_INVALID));
        assertFalse(reported.tryStart());
        CaptureFailureTracker started = new CaptureFailureTracker();
        // A started tracker starts only once and takes no report afterwards.
        assertTrue(started.tryStart());
        assertFalse(started.tryStart());
        assertFalse(started.markReported(CaptureFailure.GEOMETRY_CHANGED));
        // Each failure maps to a category string, for example PAGE_CHANGED to origin_mismatch.
        assertEquals("origin_mismatch", CaptureFailure.PAGE_CHANGED.category());
        assertEquals("limit_exceeded", CaptureFailure.SCREENSHOT_LIMIT.category());
        assertEquals("collector_error", CaptureFailure.BINDING_INVALID.category());
        // A width off by 0.5 and a height off by 1 still count as consistent, but a width off by 2
        // does not.
        assertTrue(CaptureFailureTracker.isGeometryConsistent(1000, 600, 1000.5, 601));
        assertFalse(CaptureFailureTracker.isGeometryConsistent(1000, 600, 1002, 600));
    }

    @Test
    public void deliveryRefusesAnAttemptIdItCouldNotReadBack() throws Exception {
        // saveNew records the binding for request r1 in a store under the app's files directory,
        // before any result exists.
        CaptureDeliveryStore store = new CaptureDeliveryStore(RuntimeEnvironment.getApplication().getFilesDir());
        assertTrue(store.saveNew(CaptureDeliveryStore.createBinding("r1", "t1", "trace", "owner", "https://c.example", 1L)));
        // storeResult with attempt id "a.1" throws IOException, and the binding is left without a
        // result.
        assertThrows(IOException.class, () -> store.storeResult("r1", "t1", "{}", "a.1", Collections.emptyMap(), 2L));
        assertTrue(store.readLocked().hasNoResult());
    }

    /** A plan with its eight fields, lasting the given time, signed with a key that is not the control key. */
    private static JSONObject plan(long now, long lifetime) throws Exception {
        // UTC with milliseconds and a literal Z gives the timestamp form the parser accepts.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // issuedAt is a second before now and expiresAt is issuedAt plus the lifetime, so only the
        // argument decides the window.
        return new JSONObject().put("schemaVersion", 1).put("traceId", "t").put("captureAttemptId", "a")
            .put("authorizedOrigin", "https://s.example").put("issuedAt", iso.format(new Date(now - 1000)))
            .put("expiresAt", iso.format(new Date(now - 1000 + lifetime))).put("capturePrograms", new JSONArray())
            .put("signature", new JSONObject().put("algorithm", "Ed25519")
                .put("keyId", "edu-import-v2-control-2026-08").put("value", "A".repeat(86)));
    }

    /**
     * Reads the whole sealed file in 1 MiB (1 << 20) slices, each starting at the byte count read
     * so far, until readChunk returns an empty array.
     */
    private static byte[] read(ArtifactStore store, String token) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] chunk = store.readChunk(token, 0, 1 << 20); chunk.length > 0;
                chunk = store.readChunk(token, out.size(), 1 << 20)) {
            out.write(chunk);
        }
        return out.toByteArray();
    }

    /**
     * Decrypts one sealed chunk. The GCM IV is the wrapped key's nonce followed by the big-endian
     * counter, and the artifact token is the associated data, so a wrong counter or token fails
     * the tag check.
     */
    private static byte[] open(SecretKeySpec aes, byte[] nonce, int counter, String token, byte[] sealed,
            int offset, int length) throws Exception {
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.DECRYPT_MODE, aes, new GCMParameterSpec(128,
            ByteBuffer.allocate(12).put(nonce).putInt(counter).array()));
        gcm.updateAAD(token.getBytes(StandardCharsets.UTF_8));
        return gcm.doFinal(sealed, offset, length);
    }
}
