package com.minelix.authservice.controllers.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.controllers.home.HomeActivity;
import com.minelix.authservice.helpers.AppDefaultHelper;
import com.minelix.authservice.helpers.AppSecurityHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.viewHelpers.helper.EnterFingerprintOverlayDialog;
import com.minelix.authservice.viewHelpers.helper.EnterPinOverlayDialog;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;

/**
 * The app lock. When APP_SECURITY_SET is on it verifies the user (the app PIN, a fingerprint, or
 * the device's own authentication) before going on; otherwise it goes on at once.
 * Where it goes depends on the extras:
 * none -> HomeActivity (every extra passed on);
 * PATH "Settings" -> GeneralSettingsActivity (SCROLL passed on) and RESULT_OK to the caller;
 * PATH "WIDGET" -> back to the widget configuration screen beneath;
 * DEEP_LINK -> HomeActivity with the same DEEP_LINK.
 * A failed or abandoned check goes nowhere; for a widget it also closes the configuration screen.
 */
public class PasscodeCheckActivity extends BaseActivity implements
        EnterPinOverlayDialog.EnterPinOverlayDialogInterface,
        EnterFingerprintOverlayDialog.EnterFingerprintOverlayDialogInterface,
        AppSecurityHelper.AppSecuityCallback {

    private Context context;
    private SharedPrefsHelper sharedPrefsHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(new AppDefaultHelper(this).setAppTheme());
        setContentView(R.layout.activity_passcode_check);

        context = this;
        sharedPrefsHelper = new SharedPrefsHelper();

        if (!AppSecurityHelper.isSecurityEnable(context)) {
            proceed();
            return;
        }

        boolean pinSet = sharedPrefsHelper.getSharedPrefs(context, "APP_SECURITY_IS_PIN", false);
        boolean fingerprintSet = sharedPrefsHelper.getSharedPrefs(context, "APP_SECURITY_IS_FINGERPRINT", false);

        if (pinSet || fingerprintSet) {
            // A shown dialog survives a restart of this screen
            if (savedInstanceState == null) {
                if (pinSet) {
                    new EnterPinOverlayDialog().show(getFragmentManager(), "ENTER_PIN_DIALOG_FRAGMENT");
                } else {
                    new EnterFingerprintOverlayDialog().show(getFragmentManager(), "ENTER_FINGERPRINT_DIALOG_FRAGMENT");
                }
            }
        } else {
            // Device authentication (GeneralSettingsActivity sets only APP_SECURITY_SET for it)
            AppSecurityHelper appSecurityHelper = new AppSecurityHelper(this, this);
            String message = appSecurityHelper.checkBiometricEnable();
            if (message.length() == 0) {
                appSecurityHelper.showDiaLog();
            } else {
                ToastMaker.showToast(context, message);
                fail();
            }
        }
    }

    /**
     * Opens whatever the caller asked for, then closes this screen.
     */
    private void proceed() {
        Intent startIntent = getIntent();
        String path = startIntent.getStringExtra("PATH");
        String deepLink = startIntent.getStringExtra("DEEP_LINK");

        if ("Settings".equals(path)) {
            Intent intent = new Intent(context, GeneralSettingsActivity.class);
            intent.putExtra("SCROLL", startIntent.getStringExtra("SCROLL"));
            startActivity(intent);
            // HomeActivity reloads its services on RESULT_OK (request 104)
            setResult(RESULT_OK);
        } else if ("WIDGET".equals(path)) {
            // Finishing uncovers the widget configuration screen
        } else if (deepLink != null) {
            Intent intent = new Intent(context, HomeActivity.class);
            intent.putExtra("DEEP_LINK", deepLink);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent(context, HomeActivity.class);
            // TUTORIAL_COMPLETE_SUCCESSFULLY and a result handed on by WelcomeActivity
            intent.putExtras(startIntent);
            startActivity(intent);
        }
        finish();
    }

    /**
     * The check failed or was abandoned. For a widget the configuration screen beneath closes too,
     * so backing out does not bypass the lock.
     */
    private void fail() {
        if ("WIDGET".equals(getIntent().getStringExtra("PATH"))) {
            finishAffinity();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        fail();
    }

    @Override
    public void verified() {
        proceed();
    }

    @Override
    public void enterPinOverlayDialogBackBtnClicked() {
        fail();
    }

    @Override
    public void enterFingerprintOverlayDialogBackBtnClicked() {
        fail();
    }

    @Override
    public void onSuccess() {
        proceed();
    }

    @Override
    public void onFailure() {
        fail();
    }

    @Override
    public void notEnrolled() {
        // The device no longer has a screen lock; ask for one instead of letting the user in
        ToastMaker.showToast(context, getString(R.string.enable_lockscreen_dialog_message));
        fail();
    }
}
