/*
 * Runs one fingerprint authentication and forwards its outcome to a FingerprintHandlerInterface.
 * startAuth starts the scan with a fresh cancellation signal, and releaseFingerprint cancels it.
 * The system then calls the overridden callbacks, which map success, a failed match, help hints
 * and errors onto the four listener methods. Cancellation errors are dropped, so stopping a scan
 * with releaseFingerprint does not show up as an error.
 */
package com.minelix.authservice.helpers.fingerprintScanner.classes;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import androidx.core.app.ActivityCompat;

import com.minelix.authservice.helpers.fingerprintScanner.interfaces.FingerprintHandlerInterface;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    /**
     * Belongs to the scan currently running; it is null after releaseFingerprint and replaced on
     * every startAuth.
     */
    private CancellationSignal cancellationSignal;
    private FingerprintHandlerInterface fingerprintHandlerInterface;
    private Context context;

    public FingerprintHandler(Context context, FingerprintHandlerInterface fingerprintHandlerInterface) {
        this.context = context;
        this.fingerprintHandlerInterface = fingerprintHandlerInterface;
    }

    public void startAuth(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {

        // A new signal is made before the permission check, so releaseFingerprint can be called
        // safely even when no scan was started.
        cancellationSignal = new CancellationSignal();

        // Without the permission the method returns silently, and no listener callback is ever
        // made.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Flags are 0 and no handler is given; results come back through this object's overridden
        // callbacks.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);

    }

    /**
     * Cancelling makes the system report a cancellation error, which onAuthenticationError
     * ignores.
     */
    public void releaseFingerprint() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Only cancellations are filtered out; every other error code is passed on with its text.
        if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            fingerprintHandlerInterface.authenticationErrorOccurred(errString.toString());
        }
    }

    /**
     * Called when a finger was read but not matched.
     */
    @Override
    public void onAuthenticationFailed() {
        fingerprintHandlerInterface.authenticationFailed();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help hints about the scan are passed to fatalErrorOccurred with their message text.
        fingerprintHandlerInterface.fatalErrorOccurred(helpString.toString());
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // The result and its crypto object are not passed on; the listener only learns that the
        // scan succeeded.
        fingerprintHandlerInterface.authenticationSucceeded();
    }
}
