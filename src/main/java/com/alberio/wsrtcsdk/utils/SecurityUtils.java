/*
 * Computes SHA-1 digests of strings as lowercase hex and routes encryption and decryption through
 * one shared StringCipher. sha1 hashes the UTF-8 bytes and hands them to toHex; encrypt and
 * decrypt each create the cipher on first use and reuse it after that.
 */
package com.alberio.wsrtcsdk.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtils {

    /**
     * Created by whichever of encrypt or decrypt runs first, then shared by both.
     */
    private static StringCipher cipher = null;

    public static String sha1(String ori) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(ori.getBytes("UTF-8"));
            String result = toHex(digest.digest());
            ALog.d("SecurityUtils","ori:" + ori);
            ALog.d("SecurityUtils","sha1:" + result);
            return result;
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            ALog.e("SecurityUtils","Exception:" + e);
            // A failure gives an empty string, while a successful SHA-1 result is always 40 hex
            // characters, so callers can tell the two apart by length.
            return "";
        }
    }

    public static String toHex(byte[] buf) {
        String result = "";
        for (int i=0; i<buf.length; i++) {
            // Masking turns a signed byte into 0 to 255, so byte -1 becomes "ff" rather than
            // "ffffffff"; values below 16 give one digit and are padded below, so 10 becomes "0a".
            String strHex = Integer.toHexString(0xFF & buf[i]);
            if (strHex.length() == 1) {
                strHex = '0' + strHex;
            }
            result += strHex;
        }
        return result;
    }

    public static String encrypt(String str) {
        if (cipher == null) {
            cipher = new StringCipher("CIPHER_KEY_PLACEHOLDER");
        }
        return cipher.encrypt(str);
    }

    public static String decrypt(String str) {
        if (cipher == null) {
            cipher = new StringCipher("CIPHER_KEY_PLACEHOLDER");
        }
        return cipher.decrypt(str);
    }
}
