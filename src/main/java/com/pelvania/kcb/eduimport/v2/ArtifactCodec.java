/*
 * Static helpers that turn JSON into canonical UTF-8 bytes, hash bytes into "sha256:"-prefixed
 * lowercase hex, base64-encode bytes, and encrypt data for a recipient. Encryption has two steps:
 * wrapKeyForRecipient makes a fresh AES-256 key and an 8-byte nonce and wraps the key with the
 * recipient's RSA public key. encryptAesGcm then encrypts each piece of data with that key and
 * nonce. The caller supplies the counter, so it must not repeat a counter under one WrappedKey,
 * because AES-GCM requires a unique IV for each key. One SecureRandom provides both the keys and
 * the nonces.
 */
package com.pelvania.kcb.eduimport.v2;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ArtifactCodec {
    /**
     * Shared by key generation and nonce generation in wrapKeyForRecipient.
     */
    private static final SecureRandom random = new SecureRandom();
    /**
     * The raw key and nonce stay with the caller for encryptAesGcm. The wrappedKey string
     * (base64url, no padding) and the label, passed through unchanged, are what describe the key
     * to the recipient.
     */
    public static final class WrappedKey { public final SecretKey key; public final byte[] nonce; public final String wrappedKey; public final String label; WrappedKey(SecretKey key, byte[] nonce, String wrappedKey, String label){this.key=key;this.nonce=nonce;this.wrappedKey=wrappedKey;this.label=label;}}
    /**
     * Standard alphabet with '=' padding kept and no line breaks, unlike encodeUrlSafe, which
     * drops padding and uses '-' and '_'.
     */
    public static String encodeNoWrap(byte[] bytes){ return Base64.encodeToString(bytes, Base64.NO_WRAP); }
    public static String encodeUrlSafe(byte[] bytes){ return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING); }
    /**
     * Object keys are ordered by String.compareTo, that is by UTF-16 code units, at every nesting
     * level. Any value that is not an object, array, string, boolean or number, including
     * JSONObject.NULL, is written as null. For example 3.0 is written as 3 and 2.5 stays 2.5.
     */
    public static byte[] objectToCanonicalBytes(JSONObject value) throws IOException, JSONException { ByteArrayOutputStream b=new ByteArrayOutputStream(); writeCanonicalJson(value,b); return b.toByteArray(); }
    /**
     * Same encoding as objectToCanonicalBytes; array elements keep their order and only the keys
     * of nested objects are sorted.
     */
    public static byte[] arrayToCanonicalBytes(JSONArray value) throws IOException, JSONException { ByteArrayOutputStream b=new ByteArrayOutputStream(); writeCanonicalJson(value,b); return b.toByteArray(); }
    public static String sha256Digest(byte[] bytes) throws NoSuchAlgorithmException { return sha256DigestOfRange(bytes,0,bytes.length); }
    /**
     * The 32-byte SHA-256 digest becomes 64 hex characters after the prefix, so every result is 71
     * characters long.
     */
    public static String sha256DigestOfRange(byte[] bytes, int offset, int length) throws NoSuchAlgorithmException { MessageDigest d=MessageDigest.getInstance("SHA-256"); d.update(bytes,offset,length); return "sha256:"+toHex(d.digest()); }
    /**
     * Formatter treats a negative Byte as unsigned in %x, so (byte)-1 gives "ff" rather than a
     * sign-extended value.
     */
    static String toHex(byte[] bytes){ StringBuilder s=new StringBuilder(bytes.length*2); for(byte b:bytes) s.append(String.format(Locale.ROOT,"%02x",b)); return s.toString(); }
    /**
     * 8*1024*1024-16 = 8,388,592 bytes. Adding the 16-byte tag that the 128-bit GCMParameterSpec
     * in encryptAesGcm appends gives exactly 8 MiB.
     */
    public static int maxBufferSize(){return 8*1024*1024-16;}
    /** Generates an AES-256 key, wraps it with the recipient's RSA-OAEP (SHA-256) public key and picks an 8-byte nonce prefix. */
    public static WrappedKey wrapKeyForRecipient(String spki, String label) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException { KeyGenerator g=KeyGenerator.getInstance("AES"); g.init(256,random); SecretKey k=g.generateKey(); PublicKey p=KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(spki,Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING))); Cipher c=Cipher.getInstance("RSA/ECB/OAEPPadding"); c.init(Cipher.ENCRYPT_MODE,p,new OAEPParameterSpec("SHA-256","MGF1",MGF1ParameterSpec.SHA256,PSource.PSpecified.DEFAULT)); byte[] wrapped=c.doFinal(k.getEncoded()); byte[] n=new byte[8]; random.nextBytes(n); return new WrappedKey(k,n,encodeUrlSafe(wrapped),label); }
    /** The 12-byte IV is the 8-byte nonce followed by the big-endian counter. */
    public static byte[] encryptAesGcm(SecretKey key,byte[] nonce,int counter,byte[] aad,byte[] data,int offset,int length) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException { byte[] iv=new byte[12]; System.arraycopy(nonce,0,iv,0,8); iv[8]=(byte)(counter>>>24); iv[9]=(byte)(counter>>>16); iv[10]=(byte)(counter>>>8); iv[11]=(byte)counter; Cipher c=Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(key.getEncoded(),"AES"),new GCMParameterSpec(128,iv)); c.updateAAD(aad); return c.doFinal(data,offset,length); }
    /** Writes JSON with sorted object keys and integral numbers without a fraction. */
    private static void writeCanonicalJson(Object value, ByteArrayOutputStream out) throws IOException, JSONException { if(value instanceof JSONObject){JSONObject o=(JSONObject)value; List<String>ks=new ArrayList<String>(); Iterator<String>it=o.keys(); while(it.hasNext()) ks.add(it.next()); Collections.sort(ks); out.write('{'); boolean first=true; for(String k:ks){if(!first) out.write(',');first=false;writeJsonString(k,out);out.write(':');writeCanonicalJson(o.get(k),out);} out.write('}');} else if(value instanceof JSONArray){JSONArray a=(JSONArray)value;out.write('[');for(int i=0;i<a.length();i++){if(i>0)out.write(',');writeCanonicalJson(a.get(i),out);}out.write(']');} else if(value instanceof String)writeJsonString((String)value,out); else if(value instanceof Boolean||value instanceof Integer||value instanceof Long)out.write(utf8Bytes(String.valueOf(value))); else if(value instanceof Number){double n=((Number)value).doubleValue(); if(n==Math.rint(n)&&!Double.isInfinite(n))out.write(utf8Bytes(String.valueOf((long)n)));else out.write(utf8Bytes(String.valueOf(n)));} else out.write(utf8Bytes("null")); }
    private static void writeJsonString(String value,ByteArrayOutputStream out) throws IOException { StringBuilder s=new StringBuilder(value.length()+2);s.append('"');for(int i=0;i<value.length();i++){char c=value.charAt(i);switch(c){case '"':s.append("\\\"");break;case '\\':s.append("\\\\");break;case '\b':s.append("\\b");break;case '\f':s.append("\\f");break;case '\n':s.append("\\n");break;case '\r':s.append("\\r");break;case '\t':s.append("\\t");break;default:if(c<0x20){s.append("\\u00").append(Character.forDigit((c>>>4)&15,16)).append(Character.forDigit(c&15,16));}else s.append(c);}}s.append('"');out.write(utf8Bytes(s.toString())); }
    /**
     * Fixed UTF-8 keeps the canonical bytes, and so the digests, independent of the platform
     * default charset.
     */
    public static byte[] utf8Bytes(String value){return value.getBytes(StandardCharsets.UTF_8);} }
