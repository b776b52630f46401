package com.minelix.authservice.helpers;

import android.app.Activity;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import com.minelix.authservice.R;
import com.minelix.authservice.constant.SharedPrefsKeys;

/**
 * Unlocks the app with the device's own authentication (biometrics or the screen lock PIN,
 * pattern or password) and reports the outcome through AppSecuityCallback.
 */
public class AppSecurityHelper {

    public interface AppSecuityCallback {
        void onSuccess();

        void onFailure();

        void notEnrolled();
    }

    private static final int CONFIRM_DEVICE_CREDENTIAL_REQUEST = 601;
    private static final int AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK
            | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    private Activity activity;
    private AppSecuityCallback appSecuityCallback;

    public AppSecurityHelper(Activity activity, AppSecuityCallback appSecuityCallback) {
        this.activity = activity;
        this.appSecuityCallback = appSecuityCallback;
    }

    /**
     * True when the app lock is switched on.
     */
    public static boolean isSecurityEnable(Context context) {
        return new SharedPrefsHelper().getSharedPrefs(context, SharedPrefsKeys.APP_SECURITY_SET, false);
    }

    /**
     * "" unless the device's authentication exists but cannot be used now; then the message to
     * show. With nothing enrolled it is "" too, and showDiaLog reports notEnrolled. It has no side
     * effects, so it may be called more than once.
     */
    public String checkBiometricEnable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && activity.getSystemService(BiometricManager.class)
                .canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {
            return activity.getString(R.string.error_string);
        }
        return "";
    }

    /**
     * True when a screen lock or an enrolled biometric can verify the user.
     */
    private boolean deviceSecure() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && activity.getSystemService(BiometricManager.class)
                .canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS) {
            return true;
        }
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? keyguardManager.isDeviceSecure() : keyguardManager.isKeyguardSecure();
    }

    /**
     * Shows the device's authentication prompt. Success -> onSuccess; an error or a cancel ->
     * onFailure; nothing enrolled on the device -> notEnrolled.
     */
    public void showDiaLog() {
        if (!deviceSecure()) {
            appSecuityCallback.notEnrolled();
            return;
        }
        String title = activity.getString(R.string.app_name);

        // Device credential in BiometricPrompt needs API 29; older devices use the keyguard screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
                    .setTitle(title);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setAllowedAuthenticators(AUTHENTICATORS);
            } else {
                builder.setDeviceCredentialAllowed(true);
            }
            builder.build().authenticate(new CancellationSignal(), activity.getMainExecutor(),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            appSecuityCallback.onSuccess();
                        }

                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS
                                    || errorCode == BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT
                                    || errorCode == BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL) {
                                appSecuityCallback.notEnrolled();
                            } else {
                                appSecuityCallback.onFailure();
                            }
                        }

                        // A single rejected finger keeps the prompt open, so it reports nothing
                    });
        } else {
            KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(title, null);
            // A headless fragment receives the result, so the host activity needs no result code
            ConfirmCredentialFragment fragment = new ConfirmCredentialFragment();
            fragment.appSecuityCallback = appSecuityCallback;
            activity.getFragmentManager().beginTransaction().add(fragment, "CONFIRM_DEVICE_CREDENTIAL").commit();
            activity.getFragmentManager().executePendingTransactions();
            fragment.startActivityForResult(intent, CONFIRM_DEVICE_CREDENTIAL_REQUEST);
        }
    }

    public static class ConfirmCredentialFragment extends Fragment {

        private AppSecuityCallback appSecuityCallback;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == CONFIRM_DEVICE_CREDENTIAL_REQUEST && appSecuityCallback != null) {
                if (resultCode == Activity.RESULT_OK) {
                    appSecuityCallback.onSuccess();
                } else {
                    appSecuityCallback.onFailure();
                }
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
