package com.minelix.authservice.helpers;

import com.scottyab.aescrypt.AESCrypt;

/**
 * This class encrypts strings.
 * It utilizes the AESCrypt class to handle it.
 */
public class EncryptStringHelper {

    /**
     * Encrypt string using AES Crypt
     *
     * @param plainText Plain text string
     * @param password  Encryption password
     * @return Encrypted string, or empty string on failure
     */
    public static String encryptString(String plainText, String password) {
        try {
            return AESCrypt.encrypt(password, plainText);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
