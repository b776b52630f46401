// Stand-in for the fingerprint-auth library (com.multidots.fingerprintauth), which no registry
// serves: listens for a finger through the platform FingerprintManager and reports to the
// FingerPrintAuthCallback.
package com.multidots.fingerprintauth;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

public class FingerPrintAuthHelper {

    // Error code given to onAuthFailed when a finger was read but did not match. The platform's
    // own error codes, passed on from onAuthenticationError, are all positive.
    private static final int FINGER_NOT_RECOGNIZED = -1;

    private final Context context;
    private final FingerPrintAuthCallback callback;
    private CancellationSignal cancellationSignal;

    private FingerPrintAuthHelper(Context context, FingerPrintAuthCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static FingerPrintAuthHelper getHelper(Context context, FingerPrintAuthCallback callback) {
        return new FingerPrintAuthHelper(context, callback);
    }

    /**
     * Checks the sensor and starts listening. No sensor gives onNoFingerPrintHardwareFound, no
     * enrolled finger gives onNoFingerPrintRegistered; otherwise a match gives onAuthSuccess and a
     * miss or a sensor error gives onAuthFailed. Any earlier listening is stopped first.
     */
    public void startAuth() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onBelowMarshmallow();
            return;
        }
        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            callback.onNoFingerPrintHardwareFound();
            return;
        }
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            callback.onNoFingerPrintRegistered();
            return;
        }

        stopAuth();
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        try {
            fingerprintManager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // stopAuth cancels on purpose; that is not reported as a failure.
                    if (!signal.isCanceled()) {
                        callback.onAuthFailed(errorCode, errString == null ? "" : errString.toString());
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    callback.onAuthFailed(FINGER_NOT_RECOGNIZED, "Fingerprint not recognized");
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    callback.onAuthSuccess(result.getCryptoObject());
                }
            }, null);
        } catch (SecurityException e) {
            // The USE_FINGERPRINT permission is missing.
            cancellationSignal = null;
            callback.onAuthFailed(FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Stops listening. Harmless when not listening.
     */
    public void stopAuth() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
