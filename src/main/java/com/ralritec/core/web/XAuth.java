package com.ralritec.core.web;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client-side hashing: passwords never leave the device in clear text, only their keyed hash.
 */
public class XAuth {
    private static final byte[] PASSWORD_KEY = "password".getBytes(StandardCharsets.UTF_8);

    /**
     * Keyed SHA-1 (HMAC) of the password's UTF-8 bytes, Base64 encoded on one line.
     */
    public static String hashPassword(String password) {
        return sha1(password.getBytes(StandardCharsets.UTF_8), PASSWORD_KEY);
    }

    /**
     * HMAC-SHA1 of data under key, Base64 encoded without line breaks.
     */
    public static String sha1(byte[] data, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(data), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
