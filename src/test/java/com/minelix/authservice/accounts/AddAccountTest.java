/*
 * Robolectric tests that drive the home screen through each way of adding an account: the manual
 * form, the camera scanner, a gallery image and an otpauth VIEW intent, with and without the app
 * lock. Assertions read what was stored (name, issuer, base-16 key, label), what the home list
 * shows and the latest toast. Navigation goes through the statically imported Screens helpers, and
 * the Screens.FinishResult shadow is on for every test; the gallery test also turns on
 * MediaBitmaps.
 */
package com.minelix.authservice.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.google.android.gms.vision.barcode.Barcode;
import com.minelix.authservice.R;
import com.minelix.authservice.controllers.home.HomeActivity;
import com.minelix.authservice.controllers.qrScanner.QRCodeScannerActivity;
import com.minelix.authservice.controllers.settings.PasscodeCheckActivity;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.TOTPHelper;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.viewHelpers.helper.CameraSelectorDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.util.TimeZone;

import info.androidhive.barcode.BarcodeReader;

import static com.minelix.authservice.accounts.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** Adding accounts from the home screen: by hand, camera scan, image, otpauth link; duplicates. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.FinishResult.class)
public class AddAccountTest {

    /**
     * Its 32-letter base32 secret is 160 bits, which assertCarolAddedOnce expects stored as 40
     * base-16 digits.
     */
    private static final String URI = "otpauth://totp/Example:carol?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=Example";

    /** Robolectric gives a blank 100x100 bitmap here; this runs the framework's own method. */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaBitmaps {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
            return reflector(Framework.class).getBitmap(resolver, uri);
        }

        @ForType(MediaStore.Images.Media.class)
        interface Framework {
            @Static
            @Direct
            Bitmap getBitmap(ContentResolver resolver, Uri uri);
        }
    }

    /**
     * Taps the manual-entry speed-dial button and returns the form screen that opened(home)
     * yields.
     */
    private static Activity enterKey(Activity home) throws Exception {
        speedDial(home, R.id.fab_manually);
        return opened(home);
    }

    /**
     * Fills the three fields in form order and taps save, leaving the outcome to the caller's
     * assertions.
     */
    private static void fill(Activity form, String name, String key, String issuer) {
        type(form, R.id.enter_account_name_edit_text, name);
        type(form, R.id.enter_key_edit_text, key);
        type(form, R.id.enter_issuer_name_edit_text, issuer);
        click(form, R.id.save_account_btn);
    }

    /**
     * An explicit VIEW intent to HomeActivity that carries the otpauth URI as its data.
     */
    private static Activity link(String uri) throws Exception {
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri), app(), HomeActivity.class));
    }

    private static void assertCarolAddedOnce(Activity home) {
        TotpData carol = stored().get(0);
        // One joined string, so a failure shows count, name, issuer and key together; the leading
        // "1" means the account was stored exactly once.
        assertEquals("1 carol Example 3132333435363738393031323334353637383930", stored().size() + " " + carol.getName() + " " + carol.getIssuer() + " " + carol.getKey());
        // The list text is the failure message, and the screen must still be a HomeActivity.
        assertTrue(listed(home), home instanceof HomeActivity && listed(home).contains("carol"));
    }

    private static void assertToast(int id) {
        assertEquals(app().getString(id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addByHandStoresBase16AndListsAWorkingCode() throws Exception {
        Activity home = home();
        Activity form = enterKey(home);
        type(form, R.id.enter_issuer_name_edit_text, "Github");
        // Typing the issuer alone swaps the icon to the Github drawable; constant states are
        // compared because each getDrawable call returns a separate drawable object.
        assertEquals(form.getDrawable(R.drawable.account_name_github_256x).getConstantState(),
                form.findViewById(R.id.account_icon_image_view).getBackground().getConstantState());
        // The label defaults to "Work" and is stored lower-cased, as the assertion below shows.
        assertEquals("Work", text(form, R.id.select_label_name));
        // Spaces and lower case are accepted: the 16 base32 letters make 80 bits, stored as the 20
        // base-16 digits 48656C6C6F21DEADBEEF, and "Alice" is stored as "alice".
        fill(form, "Alice", "jbsw y3dp ehpk 3pxp", "Github");
        home = back(home, form);

        TotpData alice = stored().get(0);
        assertEquals("alice Github 48656C6C6F21DEADBEEF work", alice.getName() + " " + alice.getIssuer() + " " + alice.getKey() + " " + alice.getAccountHeaderLabel());
        // The listed code must match one computed from the stored record, which ties what is saved
        // to what is shown.
        assertTrue(listed(home), listed(home).contains("alice") && listed(home).contains(new TOTPHelper(alice).computeTotpCode()));
    }

    @Test
    public void addByHandKeepsTheDeviceTimeZone() throws Exception {
        // The default zone is saved and restored in finally, so the Kolkata zone set here cannot
        // leak into other tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            Activity home = home();
            Activity form = enterKey(home);
            fill(form, "Alice", "jbsw y3dp ehpk 3pxp", "Github");
            back(home, form);
            assertEquals(1, stored().size());
            // Saving an account must leave the JVM default zone as the test set it.
            assertEquals("Asia/Kolkata", TimeZone.getDefault().getID());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void wrongSecretOrEmptyFieldGivesItsToastAndSavesNothing() throws Exception {
        Activity home = home();
        Activity form = enterKey(home);
        // An empty issuer triggers the completeness toast before the key is judged.
        fill(form, "alice", "JBSWY3DPEHPK3PXP", "");
        assertEquals("Please check that the form is complete", ShadowToast.getTextOfLatestToast());
        // the key is read again after an incomplete form
        fill(form, "alice", "JBSWY3DPEHPK3PX", "Github");
        assertEquals("Invalid information", ShadowToast.getTextOfLatestToast());
        // Sixteen letters, but '1' is not a base32 digit, so this key fails too.
        fill(form, "alice", "JBSWY3DPEHPK3PX1", "Github");
        assertEquals("Invalid information", ShadowToast.getTextOfLatestToast());
        // Closing the form with the toolbar button stores nothing from the three failed attempts.
        click(form, R.id.activity_enter_key_toolbar_close_button);
        back(home, form);
        assertTrue(stored().isEmpty());
    }

    @Test
    public void scanWithCameraAddsTheScannedAccount() throws Exception {
        Activity home = home();
        speedDial(home, R.id.fab_qr);
        permission(home, true);
        Activity scanner = opened(home);
        // With permission granted the scanner opens and keeps running.
        assertTrue(scanner instanceof QRCodeScannerActivity && !scanner.isFinishing());
        // what the camera fragment reports when it reads a code
        Barcode code = new Barcode();
        // The scanner activity is itself the barcode listener, so the test fills a Barcode and
        // calls onScanned directly.
        code.displayValue = URI;
        ((BarcodeReader.BarcodeReaderListener) scanner).onScanned(code);
        assertCarolAddedOnce(back(home, scanner));
    }

    /** A screen that takes the camera chosen in the camera selector. */
    public static class CameraChoice extends Activity implements CameraSelectorDialogFragment.CameraSelectorDialogListener {
        /**
         * Stays -1 until onCameraSelected runs.
         */
        int chosen = -1;

        @Override
        public void onCameraSelected(int cameraId) {
            chosen = cameraId;
        }
    }

    @Test
    public void cameraSelectorReportsTheChosenCamera() throws Exception {
        CameraChoice screen = Robolectric.buildActivity(CameraChoice.class).setup().get();
        for (String id : new String[]{"0", "1"}) {
            // Registers two cameras, ids "0" and "1", so clicking item 1 and then OK must report
            // camera 1.
            shadowOf(screen.getSystemService(CameraManager.class)).addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics());
        }
        new CameraSelectorDialogFragment().show(screen.getFragmentManager(), null);
        screen.getFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs anything still queued on the main looper before the check.
        ShadowLooper.idleMainLooper();
        assertEquals(1, screen.chosen);
    }

    @Test
    public void deniedCameraAddsNothing() throws Exception {
        Activity home = home();
        // granted, then taken back before the scanner's camera starts
        speedDial(home, R.id.fab_qr);
        permission(home, true);
        // Revoking the permission after the grant makes the scanner finish itself; the home screen
        // stays open and nothing is stored.
        shadowOf(app()).denyPermissions(android.Manifest.permission.CAMERA);
        Activity scanner = opened(home);
        assertTrue(scanner instanceof QRCodeScannerActivity && scanner.isFinishing());
        back(home, scanner);
        assertTrue(stored().isEmpty() && !home.isFinishing());
    }

    @Test
    @Config(shadows = {Screens.FinishResult.class, MediaBitmaps.class})
    public void qrFromImageAddsTheAccountAndAPictureWithoutOneSaysInvalid() throws Exception {
        Activity home = home();
        speedDial(home, R.id.fab_gallery);
        asked(home);
        // The first picked picture has no code, so only the invalid QR toast appears; the second
        // carries URI and adds carol.
        answer(home, Activity.RESULT_OK, new Intent().setData(picture(null, Color.WHITE)));
        assertToast(R.string.message_invalid_qr_code);
        assertTrue(stored().isEmpty());

        speedDial(home, R.id.fab_gallery);
        asked(home);
        assertCarolAddedOnce(answer(home, Activity.RESULT_OK, new Intent().setData(picture(URI, Color.WHITE))));
    }

    @Test
    public void otpauthLinkWithAppLockAsksForThePinFirst() throws Exception {
        home();
        SharedPrefsHelper prefs = new SharedPrefsHelper();
        // App lock on, PIN mode, PIN "1234", all set before the link arrives.
        prefs.setSharePrefs(app(), "APP_SECURITY_SET", true);
        prefs.setSharePrefs(app(), "APP_SECURITY_IS_PIN", true);
        prefs.setSharePrefs(app(), "APP_SECURITY_PIN", "1234");
        Activity lock = opened(link(URI));
        // The link first lands on the lock screen, and nothing is stored before the PIN is
        // entered.
        assertTrue(lock instanceof PasscodeCheckActivity && stored().isEmpty());

        DialogFragment pin = (DialogFragment) lock.getFragmentManager().findFragmentByTag("ENTER_PIN_DIALOG_FRAGMENT");
        int[] digits = {R.id.enter_pin_dialog_edit_text_1, R.id.enter_pin_dialog_edit_text_2, R.id.enter_pin_dialog_edit_text_3, R.id.enter_pin_dialog_edit_text_4};
        // Digits 1 to 4 go into the four fields; EnterPinOverlayDialog's watcher on the fourth
        // field runs the check, which matches the stored "1234".
        for (int i = 0; i < 4; i++) {
            ((EditText) pin.getDialog().findViewById(digits[i])).setText(String.valueOf(i + 1));
        }
        Activity home = follow(lock);
        assertCarolAddedOnce(home);
        // neither the reload after the save nor a later resume imports the DEEP_LINK again
        last.pause().resume();
        assertCarolAddedOnce(home);
        assertEquals("Account  added", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otpauthLinkAddsTheAccountAndASecondAddOfTheSameSecretSaysItExists() throws Exception {
        home();
        Activity home = follow(link(URI));
        assertCarolAddedOnce(home);
        Activity form = enterKey(home);
        // The same secret, spaced and lower-case, under another name and issuer is rejected as
        // already existing.
        fill(form, "bob", "gezd gnbv gy3t qojq gezd gnbv gy3t qojq", "Slack");
        back(home, form);
        assertToast(R.string.message_key_already_exists);
        ShadowToast.reset();
        // A link with that secret is rejected too, and carol stays the only stored account.
        link("otpauth://totp/bob?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=Slack");
        assertToast(R.string.message_key_already_exists);
        assertCarolAddedOnce(home);
    }
}
