package com.minelix.authservice.helpers;

import com.minelix.authservice.constant.ApplicationSettings;
import com.scottyab.aescrypt.AESCrypt;

import javax.crypto.BadPaddingException;

/**
 * This class is responsible for decrypting encrypted data.
 */
public class DecryptStringHelper {

    /**
     * Takes in encrypted text and decrypts it
     *
     * @param encryptedText Encrypted text string
     * @param password      Decryption password
     * @return decrypted text if succeeded, empty string on a password error, null on any other error
     */
    public static String decryptString(String encryptedText, String password) {
        String rawPassword = ApplicationSettings.PASSWORD[0];

        // If password is null or empty, use rawPassword
        if (password == null || password.equals("")) {
            password = rawPassword;
        }

        try {
            return AESCrypt.decrypt(password, encryptedText);
        } catch (BadPaddingException e) {
            // Try to decrypt with raw password
            try {
                return AESCrypt.decrypt(rawPassword, encryptedText);
            } catch (BadPaddingException ex) {
                // Return empty string explaining the password error
                return "";
            } catch (Exception exc) {
                // Return null explaining some generic error
                return null;
            }
        } catch (Exception e) {
            // Return null further
            return null;
        }
    }
}
