/*
 * Loads or creates one P-256 EC key pair per app install, stores it as Base64 text in private
 * shared preferences, and uses it to sign JSON. load reads both stored strings and rebuilds the
 * private key; if either string is missing, it generates and saves a fresh pair. deleteStored
 * removes both entries, so the next load makes a new pair. Both static methods lock the class, so
 * they do not interleave within one process. Each instance holds the private key, the encoded
 * public key and a token derived from that public key.
 */
package feedback;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.pelvania.kcb.eduimport.v2.ArtifactCodec;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceKeys {
    private final PrivateKey privateKey;
    private final byte[] publicKey;
    /**
     * Digest of the attestation JSON built from the public key, so the same stored key yields the
     * same token on every load.
     */
    private final String publicKeyToken;

    private DeviceKeys(PrivateKey privateKey, byte[] publicKey, String publicKeyToken) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.publicKeyToken = publicKeyToken;
    }

    /**
     * Puts the algorithm label and the URL-safe public key into a JSON object, then returns
     * ArtifactCodec.sha256Digest of that object's canonical byte form.
     */
    private static String createAttestation(byte[] publicKey) throws JSONException, IOException, NoSuchAlgorithmException {
        JSONObject attestation = new JSONObject();
        attestation.put("alg", "ECDSA_P256");
        attestation.put("spki", ArtifactCodec.encodeUrlSafe(publicKey));
        return ArtifactCodec.sha256Digest(ArtifactCodec.objectToCanonicalBytes(attestation));
    }

    public static synchronized DeviceKeys load(Context context) throws IOException, JSONException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeySpecException {
        Context appContext = context.getApplicationContext();
        SharedPreferences storage = appContext.getSharedPreferences("kcb-edu-import-v2-device", Context.MODE_PRIVATE);
        String encodedPrivateKey = storage.getString("privateKey", null);
        String encodedPublicKey = storage.getString("publicKey", null);
        KeyFactory keyFactory = KeyFactory.getInstance("EC");
        // A pair is reused only when both entries exist; if just one is present, a new pair is
        // generated and both entries are overwritten. Malformed Base64 or key bytes throw here
        // instead of falling back to generation.
        if (encodedPrivateKey != null && encodedPublicKey != null) {
            byte[] privateKeyBytes = Base64.decode(encodedPrivateKey, Base64.NO_WRAP);
            byte[] publicKeyBytes = Base64.decode(encodedPublicKey, Base64.NO_WRAP);
            // The stored private bytes are PKCS#8, the form getEncoded gives for EC private keys;
            // the public bytes stay in their X.509 SubjectPublicKeyInfo encoding.
            PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
            return new DeviceKeys(privateKey, publicKeyBytes, createAttestation(publicKeyBytes));
        }

        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair generatedKeys = generator.generateKeyPair();
        byte[] publicKeyBytes = generatedKeys.getPublic().getEncoded();
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a crash right after this may lose the pair, and the next load would then make a
        // different one.
        storage.edit()
            .putString("privateKey", Base64.encodeToString(generatedKeys.getPrivate().getEncoded(), Base64.NO_WRAP))
            .putString("publicKey", Base64.encodeToString(publicKeyBytes, Base64.NO_WRAP))
            .apply();
        // Rebuilds the private key from its encoding, as the stored path does, so both branches
        // return a key produced by the same KeyFactory.
        PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(generatedKeys.getPrivate().getEncoded()));
        return new DeviceKeys(privateKey, publicKeyBytes, createAttestation(publicKeyBytes));
    }

    public static synchronized boolean deleteStored(Context context) {
        // commit writes synchronously, and its return value reports whether the removal reached
        // storage.
        return context.getApplicationContext()
            .getSharedPreferences("kcb-edu-import-v2-device", Context.MODE_PRIVATE)
            .edit()
            .remove("privateKey")
            .remove("publicKey")
            .commit();
    }

    public String getPublicKeyToken() { return this.publicKeyToken; }
    public String getPublicKeyEncoded() { return ArtifactCodec.encodeUrlSafe(this.publicKey); }

    /**
     * Signs the canonical byte form of the object with SHA-256 ECDSA and returns the DER signature
     * URL-safe encoded; a verifier must derive the same canonical bytes from the object.
     */
    public String sign(JSONObject canonicalValue) throws IOException, JSONException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(this.privateKey);
        signature.update(ArtifactCodec.objectToCanonicalBytes(canonicalValue));
        return ArtifactCodec.encodeUrlSafe(signature.sign());
    }
}
