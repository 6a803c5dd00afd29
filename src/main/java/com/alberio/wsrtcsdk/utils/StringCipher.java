package com.alberio.wsrtcsdk.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric text cipher: AES-128/CBC/PKCS5 keyed by the SHA-256 of the given key string, a random
 * IV per message, output as lowercase hex of IV followed by ciphertext. Failures give null.
 * Plain Java (no Android calls), so a server on the JVM can use it as it stands.
 */
public class StringCipher {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final SecureRandom RANDOM = new SecureRandom();
    private final SecretKeySpec keySpec;

    public StringCipher(String key) {
        byte[] k;
        try {
            // SHA-256 is always present on the JVM, so a failure here is unexpected and is
            // rethrown unchecked.
            k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Only the first 16 of the 32 digest bytes are used, giving an AES-128 key.
        keySpec = new SecretKeySpec(k, 0, 16, "AES");
    }

    public String encrypt(String str) {
        if (str == null) return null;
        try {
            byte[] iv = new byte[16];
            // A fresh IV on each call, so the same text encrypts differently every time.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(str.getBytes(UTF8));
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return SecurityUtils.toHex(out);
        } catch (Exception e) {
            return null;
        }
    }

    public String decrypt(String str) {
        if (str == null) return null;
        try {
            String hex = str.trim();
            // 64 hex digits is 32 bytes: a 16-byte IV plus one block, the least PKCS5 output can
            // be. An odd length cannot be whole bytes.
            if (hex.length() < 64 || hex.length() % 2 != 0) return null;
            byte[] in = new byte[hex.length() / 2];
            for (int i = 0; i < in.length; i++) {
                // A non-hex pair throws NumberFormatException, which the catch turns into null.
                in[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(in, 0, 16));
            // The ciphertext starts right after the 16 IV bytes.
            return new String(cipher.doFinal(in, 16, in.length - 16), UTF8);
        } catch (Exception e) {
            return null;
        }
    }
}
