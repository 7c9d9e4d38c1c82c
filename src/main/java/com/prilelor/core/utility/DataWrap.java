/*
 * Encrypts one field with AES in ECB mode under a key the caller gives. It returns Base64 without
 * line breaks, so the result stays on a single line.
 */
package com.prilelor.core.utility;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps one field value for the message: AES (ECB, PKCS5 padding) with the given 16-byte key
 * over the UTF-8 value, as Base64 text.
 */
public class DataWrap {

    /**
     * A null value gives an empty string.
     */
    public static String wrap(String key, String value) throws Exception {
        if (value == null) {
            return "";
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key's UTF-8 bytes must be 16, 24 or 32 long, or init throws.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        byte[] out = cipher.doFinal(value.getBytes("UTF-8"));
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }
}
