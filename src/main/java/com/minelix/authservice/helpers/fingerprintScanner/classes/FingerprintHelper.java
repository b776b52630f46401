/*
 * Checks whether the device can do fingerprint authentication and supplies the objects needed to
 * start it. The constructor keeps the system fingerprint service. fingerprintSupported tests
 * service, permission and hardware, and fingerprintsEnrolledAlready tests whether any finger is
 * enrolled. initCryptoObject wraps a cipher, for example one from CipherHelper.initCipher, for
 * FingerprintHandler.startAuth.
 */
package com.minelix.authservice.helpers.fingerprintScanner.classes;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import androidx.core.app.ActivityCompat;

import java.util.Objects;

import javax.crypto.Cipher;

public class FingerprintHelper {

    private FingerprintManager fingerprintManager;
    private Context context;

    //constructor
    public FingerprintHelper(Context context) {
        this.context = context;
        // Can be null when the service is unavailable, so callers check fingerprintSupported
        // before using this field.
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    //methods
    public boolean fingerprintSupported() {

        FingerprintManager fingerprintManager = null;

        try {
            fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (fingerprintManager == null) {
            return false;
        }

        return ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED &&
                Objects.requireNonNull(context.getSystemService(FingerprintManager.class)).isHardwareDetected();
    }

    /**
     * Uses the service kept by the constructor, so it depends on fingerprintSupported having
     * returned true.
     */
    public boolean fingerprintsEnrolledAlready() {
        return fingerprintManager.hasEnrolledFingerprints();
    }

    public FingerprintManager getFingerprintManagerInstance() {
        return fingerprintManager;
    }

    /**
     * The cipher should come from a key that requires user authentication, so that a successful
     * scan unlocks it.
     */
    public FingerprintManager.CryptoObject initCryptoObject(Cipher cipher) {
        return new FingerprintManager.CryptoObject(cipher);
    }
}
