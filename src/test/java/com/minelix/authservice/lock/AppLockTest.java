/*
 * Robolectric tests for the app lock. They drive real activities through AppRunner and Robolectric
 * shadows, then check both the screens reached and the lock preferences stored through
 * SharedPrefsHelper. Locked states are either written straight into preferences with lockWithPin
 * or built through the settings and setup screens. Unlocking goes through typePin, which fills the
 * PIN overlay and idles the main looper. After that, the next started activity shows where the
 * lock let the user through.
 */
package com.minelix.authservice.lock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;
import com.minelix.authservice.R;
import com.minelix.authservice.controllers.home.HomeActivity;
import com.minelix.authservice.controllers.settings.GeneralSettingsActivity;
import com.minelix.authservice.controllers.settings.PasscodeCheckActivity;
import com.minelix.authservice.controllers.settings.SetupFingerprintActivity;
import com.minelix.authservice.controllers.settings.SetupPinActivity;
import com.minelix.authservice.controllers.widget.AppWidgetConfiguration;
import com.minelix.authservice.controllers.widget.LargeWidgetConfiguration;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.start.AppRunner;
import com.minelix.authservice.start.TestAccounts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app lock: turning it on and off in Settings, and every way into the app asking first. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    /**
     * Application context, fetched again before each test; every preference read and write in
     * these tests goes through it.
     */
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with one stored account, so the home screen has an entry when a test
        // reaches it.
        TestAccounts.store("alice", "Github");
    }

    /**
     * Each caller passes a default opposite to the value it expects, so a key the app never wrote
     * fails the assertion. For example, pref("APP_SECURITY_SET", false) only equals true if the
     * app stored true.
     */
    private Object pref(String key, Object defaultValue) {
        return new SharedPrefsHelper().getSharedPrefs(app, key, defaultValue);
    }

    /**
     * Writes the three lock keys directly, skipping the setup screens; the key strings must match
     * the ones the app reads, or launches will not be locked.
     */
    private void lockWithPin(String pin) {
        SharedPrefsHelper prefs = new SharedPrefsHelper();
        prefs.setSharePrefs(app, "APP_SECURITY_SET", true);
        prefs.setSharePrefs(app, "APP_SECURITY_IS_PIN", true);
        prefs.setSharePrefs(app, "APP_SECURITY_PIN", pin);
    }

    /** Types the digits into the PIN overlay's four fields; the fourth one checks the PIN. */
    private static Dialog typePin(String pin) {
        // The latest dialog is taken to be the PIN overlay. The pin needs at least four
        // characters, or substring throws StringIndexOutOfBoundsException; any characters past the
        // fourth are ignored.
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.enter_pin_dialog_edit_text_1, R.id.enter_pin_dialog_edit_text_2,
                R.id.enter_pin_dialog_edit_text_3, R.id.enter_pin_dialog_edit_text_4};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) dialog.findViewById(ids[i])).setText(pin.substring(i, i + 1));
        }
        // Runs work posted by the fourth field's check before the caller asserts on messages,
        // finishing or started activities.
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    /** Home's drawer item Settings: the lock, and the settings screen once the lock lets it pass. */
    private static Activity openSettings(Activity home) throws Exception {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // The tests assert that this returns GeneralSettingsActivity when no lock is set and
        // PasscodeCheckActivity when a PIN lock is set.
        return AppRunner.follow(home);
    }

    /**
     * Fails with an assertion if a different screen was started; if nothing was started, the
     * intent is null and getComponent throws NullPointerException.
     */
    private static Activity next(Activity activity, Class<?> expected) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return AppRunner.start(intent);
    }

    @Test
    public void devicePromptTurnsTheLockOnOnlyWhenItSucceeds() throws Exception {
        // Launches with no lock stored, so follow reaches home without a PIN overlay before the
        // drawer opens settings.
        Activity settings = openSettings(AppRunner.follow(AppRunner.launch()));
        assertTrue(settings instanceof GeneralSettingsActivity);
        SwitchCompat securitySwitch = settings.findViewById(R.id.security_switch);

        // Both the row and the switch start the device prompt. The row is tried first with a
        // cancel, then the switch with a success, so both entry points are covered.
        settings.findViewById(R.id.security_settings_layout).performClick();
        // A user cancel must leave the switch off and write APP_SECURITY_SET as false; idling
        // delivers the prompt callback before the checks.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        ShadowLooper.idleMainLooper();
        assertFalse(securitySwitch.isChecked());
        assertEquals(false, pref("APP_SECURITY_SET", false));

        securitySwitch.performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertTrue(securitySwitch.isChecked());
        assertEquals(true, pref("APP_SECURITY_SET", false));
        // APP_SECURITY_IS_PIN read as false, against a default of true, shows the lock was stored
        // as a device-prompt lock and not a PIN lock.
        assertEquals(false, pref("APP_SECURITY_IS_PIN", true));
    }

    @Test
    public void withoutEnrolledAuthenticationAPinIsSetUpTypedTwice() throws Exception {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        Activity settings = openSettings(AppRunner.follow(AppRunner.launch()));
        settings.findViewById(R.id.security_settings_layout).performClick();
        Activity setupPin = next(settings, SetupPinActivity.class);

        EditText pinView = setupPin.findViewById(R.id.pinview);
        View check = setupPin.findViewById(R.id.activity_setup_pin_toolbar_check_button);
        TextView heading = setupPin.findViewById(R.id.activity_setup_pin_main_wrapper_heading);
        // Three digits are refused with a toast. Four digits move the heading to the confirm step,
        // and a different second entry shows the mismatch toast.
        pinView.setText("123");
        check.performClick();
        assertEquals(app.getString(R.string.enter_valid_pin), ShadowToast.getTextOfLatestToast());
        pinView.setText("1234");
        check.performClick();
        assertEquals(app.getString(R.string.confirm_string), heading.getText().toString());
        pinView.setText("4321");
        check.performClick();
        assertEquals(app.getString(R.string.pins_not_match), ShadowToast.getTextOfLatestToast());

        // After the mismatch, the PIN is typed twice again before the match toast appears; the
        // first 1234 starts a fresh entry.
        pinView.setText("1234");
        check.performClick();
        pinView.setText("1234");
        check.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.pins_match), ShadowToast.getTextOfLatestToast());
        // The stored lock keys are checked only after the dialog's positive button, which is the
        // step that saves the PIN.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(true, pref("APP_SECURITY_SET", false));
        assertEquals(true, pref("APP_SECURITY_IS_PIN", false));
        assertEquals("1234", pref("APP_SECURITY_PIN", ""));
        // Saving returns to GeneralSettingsActivity, which must show the switch on from the stored
        // keys.
        Activity back = next(setupPin, GeneralSettingsActivity.class);
        assertTrue(((SwitchCompat) back.findViewById(R.id.security_switch)).isChecked());
    }

    @Test
    public void launcherAsksForThePinAndAWrongPinStays() throws Exception {
        lockWithPin("2468");
        Activity lock = AppRunner.follow(AppRunner.launch());
        assertTrue(lock instanceof PasscodeCheckActivity);

        // 1357 against the stored 2468 shows the failure text. The lock screen neither finishes
        // nor starts anything, so the user stays on it.
        Dialog dialog = typePin("1357");
        TextView message = dialog.findViewById(R.id.enter_pin_dialog_toast_msg_text_view);
        assertEquals(app.getString(R.string.authentication_failed_msg), message.getText().toString());
        assertFalse(lock.isFinishing());
        assertNull(shadowOf(lock).getNextStartedActivity());

        ((EditText) dialog.findViewById(R.id.enter_pin_dialog_edit_text_1)).setText("2");
        dialog.findViewById(R.id.enter_pin_dialog_proceed_btn).performClick();
        assertEquals(app.getString(R.string.enter_valid_pin), message.getText().toString());

        typePin("2468");
        // The right PIN finishes the lock screen, and the screen it started is home.
        assertTrue(lock.isFinishing());
        assertTrue(AppRunner.follow(lock) instanceof HomeActivity);
    }

    @Test
    public void settingsFromTheDrawerAndAnOtpauthLinkAskForThePinFirst() throws Exception {
        lockWithPin("2468");
        // With a PIN stored, launching stops at the lock; the variable holds the lock screen until
        // the PIN is typed and follow reaches home.
        Activity home = AppRunner.follow(AppRunner.launch());
        typePin("2468");
        home = AppRunner.follow(home);
        assertTrue(home instanceof HomeActivity);
        Activity lock = openSettings(home);
        assertTrue(lock instanceof PasscodeCheckActivity);
        typePin("2468");
        // Opened from the drawer, the lock reports RESULT_OK as well as starting settings.
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertTrue(AppRunner.follow(lock) instanceof GeneralSettingsActivity);

        // Home's cloud backup without sync asks for the sync row
        lock = AppRunner.start(new Intent(app, PasscodeCheckActivity.class).putExtra("PATH", "Settings").putExtra("SCROLL", "SYNC"));
        // The SCROLL value given to the lock must reach the settings intent it starts after the
        // right PIN.
        typePin("2468");
        assertEquals("SYNC", shadowOf(lock).getNextStartedActivity().getStringExtra("SCROLL"));

        // A link opened in home starts the lock before importing. The stored codes list lacks
        // "bob" until the PIN passes and contains it after.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("otpauth://totp/Slack:bob?secret=JBJSF1KNJFDB6CCI&issuer=Slack"));
        home = AppRunner.start(link.setClass(app, HomeActivity.class));
        lock = next(home, PasscodeCheckActivity.class);
        assertFalse(pref("STATIC_TOTP_CODES_LIST", "").toString().contains("bob"));
        typePin("2468");
        AppRunner.follow(lock);
        assertTrue(pref("STATIC_TOTP_CODES_LIST", "").toString().contains("bob"));
        // the reloaded home screen does not import the link again
        assertFalse(app.getString(R.string.message_key_already_exists).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anOtpauthLinkAsksForThePinOnceNotOnEveryReturnToHome() throws Exception {
        lockWithPin("2468");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("otpauth://totp/Slack:bob?secret=JBJSF1KNJFDB6CCI&issuer=Slack"));
        // Built with setup() so the activity is created and resumed; that first resume starts the
        // lock exactly once.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, link.setClass(app, HomeActivity.class)).setup();
        assertEquals(PasscodeCheckActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        // A pause and resume with the link intent still set must not start a second lock screen.
        home.pause().resume();
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }

    @Test
    public void widgetConfigurationsAskThroughTheLockOrTheFingerprintOverlay() throws Exception {
        lockWithPin("2468");
        // Both widget configuration screens get the same configure intent for widget 7; each is
        // started from a copy so the first start does not change it.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        Activity config = AppRunner.start(new Intent(configure).setClass(app, AppWidgetConfiguration.class));
        Intent lockIntent = shadowOf(config).getNextStartedActivity();
        // With a PIN lock, the configuration screen sends the user to the lock screen tagged with
        // PATH "WIDGET".
        assertEquals("WIDGET", lockIntent.getStringExtra("PATH"));
        Activity lock = AppRunner.start(lockIntent);
        typePin("2468");
        assertTrue(lock.isFinishing());
        // From the widget path, the right PIN just finishes the lock and starts nothing, so the
        // configuration screen behind it takes over again.
        assertNull(shadowOf(lock).getNextStartedActivity());

        // Switches the stored lock to fingerprint and reports one enrolled fingerprint on detected
        // hardware, so the large widget's configuration scans in place.
        SharedPrefsHelper prefs = new SharedPrefsHelper();
        prefs.setSharePrefs(app, "APP_SECURITY_IS_PIN", false);
        prefs.setSharePrefs(app, "APP_SECURITY_IS_FINGERPRINT", true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        config = AppRunner.start(new Intent(configure).setClass(app, LargeWidgetConfiguration.class));
        Dialog overlay = ShadowDialog.getLatestDialog();
        // A failed scan leaves the overlay open with the error text. A later success closes it and
        // leaves the configuration screen running.
        fingerprints.authenticationFails();
        TextView message = overlay.findViewById(R.id.enter_fp_dialog_toast_msg_text_view);
        assertEquals(app.getString(R.string.authentication_error_msg), message.getText().toString());
        assertTrue(overlay.isShowing());
        fingerprints.authenticationSucceeds();
        ShadowLooper.idleMainLooper();
        assertFalse(overlay.isShowing());
        assertFalse(config.isFinishing());
    }

    @Test
    public void turningTheLockOffStopsItAsking() throws Exception {
        lockWithPin("2468");
        // Built straight to settings with a PIN lock stored; the switch must come up checked from
        // the stored keys.
        ActivityController<GeneralSettingsActivity> settings = Robolectric.buildActivity(GeneralSettingsActivity.class).setup();
        SwitchCompat securitySwitch = settings.get().findViewById(R.id.security_switch);
        assertTrue(securitySwitch.isChecked());
        // Turning the lock off needs no prompt here: one click clears the switch and writes
        // APP_SECURITY_SET as false.
        settings.get().findViewById(R.id.security_settings_layout).performClick();
        assertFalse(securitySwitch.isChecked());
        assertEquals(false, pref("APP_SECURITY_SET", true));

        // With the lock off, launching reaches home directly with no lock screen.
        assertTrue(AppRunner.follow(AppRunner.launch()) instanceof HomeActivity);
    }

    @Test
    public void fingerprintSetupScansAgainAfterAPauseAndConfirmStoresTheLock() throws Exception {
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        ActivityController<SetupFingerprintActivity> controller = Robolectric.buildActivity(SetupFingerprintActivity.class).setup();
        Activity setup = controller.get();
        View confirm = setup.findViewById(R.id.activity_setup_fingerprint_confirm_contents_button2);
        // Confirm stays hidden until a scan succeeds.
        assertEquals(View.GONE, confirm.getVisibility());

        // The pause and resume come before any scan. A success afterwards only updates the screen
        // if scanning was started again on resume.
        controller.pause().resume();
        fingerprints.authenticationSucceeds();
        TextView message = setup.findViewById(R.id.activity_setup_fingerprint_toast_msg_text_view);
        assertEquals(app.getString(R.string.authentication_success_msg_string), message.getText().toString());
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertEquals(View.VISIBLE, setup.findViewById(R.id.activity_setup_fingerprint_clear_contents_button2).getVisibility());

        confirm.performClick();
        ShadowLooper.idleMainLooper();
        // As with the PIN, the lock keys are written only after the confirmation dialog's positive
        // button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(true, pref("APP_SECURITY_SET", false));
        assertEquals(true, pref("APP_SECURITY_IS_FINGERPRINT", false));
        assertEquals(false, pref("APP_SECURITY_IS_PIN", true));
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        // SECURITY_TYPE 1 marks a fingerprint lock in the result; the -1 default makes a missing
        // extra fail the check.
        assertEquals(1, shadowOf(setup).getResultIntent().getIntExtra("SECURITY_TYPE", -1));
        next(setup, GeneralSettingsActivity.class);
    }
}
