/*
 * Creates and loads an AES key in the Android keystore and builds a cipher from it, so a
 * fingerprint scan can be tied to a cryptographic operation. Callers first call
 * initializeKeyGenerator with a key alias, then initCipher with the same alias, and pass the
 * resulting cipher to FingerprintHelper.initCryptoObject. The key is created with user
 * authentication required, so the cipher only becomes usable after the user authenticates. Both
 * methods report failure by printing the stack trace and returning null.
 */
package com.minelix.authservice.helpers.fingerprintScanner.classes;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class CipherHelper {

    /**
     * Kept so callers can check lock screen state through getKeyGuardManagerInstance; the class
     * does not use it otherwise.
     */
    private KeyguardManager keyguardManager;

    //constructor
    public CipherHelper(Context context) {
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    /**
     * Generates a new AES key stored under keyName, limited to CBC mode with PKCS7 padding for
     * both encryption and decryption. The returned generator has already done its work, and the
     * key stays in the keystore, where initCipher finds it by the same alias.
     */
    public KeyGenerator initializeKeyGenerator(String keyName) {

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build();

            keyGen.init(keyGenParameterSpec);
            keyGen.generateKey();
            return keyGen;

        } catch (KeyStoreException
                | NoSuchAlgorithmException
                | NoSuchProviderException
                | InvalidAlgorithmParameterException
                | IOException
                | CertificateException exc) {

            exc.printStackTrace();
        }
        // Any keystore, provider or parameter failure ends here, so callers must treat null as "no
        // key was created".
        return null;
    }

    /**
     * Loads the key saved under keyName and returns a cipher ready to encrypt with it, or null on
     * any listed failure. The key must already exist from initializeKeyGenerator with the same
     * alias.
     */
    public Cipher initCipher(String keyName) {

        try {
            // The transformation string is built from the same constants used when the key was
            // generated, giving "AES/CBC/PKCS7Padding"; a mismatch with the key's allowed mode or
            // padding would make init fail.
            @SuppressLint("GetInstance") Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // Before the keystore can be accessed, it must be loaded.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // A null password is passed because keys in the Android keystore are not protected by
            // a password.
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            // If the enrolled fingerprints changed after the key was made, init can throw
            // KeyPermanentlyInvalidatedException, a kind of InvalidKeyException, so that case also
            // yields null.
            cipher.init(Cipher.ENCRYPT_MODE, key);

            return cipher;

        } catch (KeyStoreException
                | CertificateException
                | UnrecoverableKeyException
                | IOException
                | NoSuchAlgorithmException
                | InvalidKeyException
                | NoSuchPaddingException e) {

            e.printStackTrace();
        }
        return null;
    }

    public KeyguardManager getKeyGuardManagerInstance() {
        return keyguardManager;
    }

}
