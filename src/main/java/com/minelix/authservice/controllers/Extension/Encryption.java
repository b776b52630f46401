package com.minelix.authservice.controllers.Extension;

import android.util.Base64;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing and encryption for the browser extension. TotpData ids are sha256 values, so its output
 * format must never change.
 */
public class Encryption {

    private static final int IV_LENGTH = 16;

    /**
     * Lower-case hex SHA-256 of the UTF-8 bytes.
     */
    public static String sha256(String text) {
        return Hashing.sha256().hashString(text, StandardCharsets.UTF_8).toString();
    }

    /**
     * AES-256/CBC/PKCS5Padding with key = SHA-256(UTF-8 bytes of key) and a random 16-byte IV.
     * Returns Base64 (no wrap) of IV followed by the ciphertext of the UTF-8 plain text. The
     * extension decrypts by splitting off the first 16 bytes as the IV.
     */
    public static String encryptData(String plain, String key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Hashing.sha256().hashString(key, StandardCharsets.UTF_8).asBytes(), "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] output = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, output, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, output, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(output, Base64.NO_WRAP);
    }
}
