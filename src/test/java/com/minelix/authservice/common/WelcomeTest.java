/*
 * Walks a first run under Robolectric. The launched activity is the three-slide welcome pager:
 * Next advances the slides and moves the lit dot, then proceeds to home, and a relaunch afterwards
 * finishes at once and forwards to home. Slide two's service icons open web pages. Slide three
 * adds a first account either by a camera scan after the permission prompt or by a key entered by
 * hand, with each result handed back through the activity's shadow. shown() and dotColor() read
 * the visible text and the colour of one indicator dot.
 */
package com.minelix.authservice.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.common.WelcomeActivity;
import com.minelix.authservice.controllers.home.EnterKeyManuallyActivity;
import com.minelix.authservice.controllers.home.HomeActivity;
import com.minelix.authservice.controllers.qrScanner.QRCodeScannerActivity;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.start.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The welcome slides of a first run, and the account added on slide 3. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Joins every text AppRunner.collect gathers from the window's view tree with " | ", so one
     * contains or matches call searches the whole screen.
     */
    private static String shown(Activity activity) {
        List<String> texts = new ArrayList<>();
        AppRunner.collect(activity.getWindow().getDecorView(), texts);
        return String.join(" | ", texts);
    }

    /**
     * dot is an index into layoutDots' children; each child is a TextView whose text colour marks
     * whether it is the current slide.
     */
    private static int dotColor(Activity welcome, int dot) {
        return ((TextView) ((LinearLayout) welcome.findViewById(R.id.layoutDots)).getChildAt(dot)).getCurrentTextColor();
    }

    @Test
    public void threeSlidesWithDotsThenThroughTheLockToHomeAndLaterRunsSkipThem() throws Exception {
        Activity welcome = AppRunner.launch();
        // There is one dot per slide, so there are three.
        assertEquals(3, ((LinearLayout) welcome.findViewById(R.id.layoutDots)).getChildCount());
        int light = app.getResources().getColor(R.color.dotLightColorPrimary);
        assertEquals(light, dotColor(welcome, 0));
        Button next = welcome.findViewById(R.id.btn_next);
        next.performClick();
        // Idling lets the pager's posted page change and its listener run before the current item
        // and the dot colours are read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ViewPager) welcome.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(light, dotColor(welcome, 1));
        // After moving to slide 1, dot 1 takes the light colour and dot 0 must lose it.
        assertFalse(light == dotColor(welcome, 0));
        next.performClick();
        ShadowLooper.idleMainLooper();
        // On the last slide Next reads as the proceed text and Skip is hidden.
        assertEquals(app.getString(R.string.welcome_activity_proceed_text), next.getText().toString());
        assertFalse(welcome.findViewById(R.id.btn_skip).isShown());

        next.performClick();
        assertTrue(AppRunner.follow(welcome) instanceof HomeActivity);
        Activity again = AppRunner.launch();
        // The relaunch finishes immediately, which shows that completing the slides was remembered
        // across launches.
        assertTrue(again.isFinishing());
        assertTrue(AppRunner.follow(again) instanceof HomeActivity);
    }

    @Test
    public void slideTwoIconsOpenTheServicesPages() throws Exception {
        Activity welcome = AppRunner.launch();
        int[] icons = {R.id.slide_2_service_ico_1, R.id.slide_2_service_ico_2, R.id.slide_2_service_ico_3, R.id.slide_2_service_ico_4};
        // The hosts are index-matched with icons, as in the About test.
        String[] hosts = {"www.facebook.com", "github.com", "myaccount.google.com", "account.live.com"};
        for (int i = 0; i < icons.length; i++) {
            welcome.findViewById(icons[i]).performClick();
            Intent page = shadowOf(welcome).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(hosts[i], page.getData().getHost());
        }
    }

    @Test
    public void aScanOnSlideThreeIsStoredAsHomeStoresItAfterTheCameraIsAllowed() throws Exception {
        WelcomeActivity welcome = (WelcomeActivity) AppRunner.launch();
        ((ViewPager) welcome.findViewById(R.id.view_pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        welcome.findViewById(R.id.slide_3_icon).performClick();
        // The icon asks for the camera permission. The test answers by calling
        // onRequestPermissionsResult itself, first with a denial, which must give the
        // permission-denied toast and start no scanner.
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.toast_permission_denied), ShadowToast.getTextOfLatestToast());

        // Granting on the application shadow as well means any permission check inside the
        // activity agrees with the granted result delivered next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(welcome).getNextStartedActivity();
        assertEquals(QRCodeScannerActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner's result carries an otpauth URI under QR_SCAN_RESULT; receiveResult delivers
        // it to the welcome activity's onActivityResult.
        shadowOf(welcome).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("QR_SCAN_RESULT", "otpauth://totp/Github:alice?secret=JBFHX9CSUMMI2IFV&issuer=Github"));

        Activity home = AppRunner.follow(welcome);
        assertTrue(home instanceof HomeActivity);
        assertTrue(shown(home), shown(home).contains("alice"));
        // A code shown as two groups of three digits proves the stored key produced a working
        // code.
        assertTrue(shown(home), shown(home).matches(".*\\d{3} \\d{3}.*"));
    }

    @Test
    public void aKeyEnteredByHandOnSlideThreeIsStored() throws Exception {
        Activity welcome = AppRunner.launch();
        welcome.findViewById(R.id.btn_next).performClick();
        ShadowLooper.idleMainLooper();
        welcome.findViewById(R.id.slide_3_instruction_3).performClick();
        Intent entry = shadowOf(welcome).getNextStartedActivity();
        assertEquals(EnterKeyManuallyActivity.class.getName(), entry.getComponent().getClassName());
        // A cancelled manual entry must leave the welcome activity open.
        shadowOf(welcome).receiveResult(entry, Activity.RESULT_CANCELED, null);
        assertFalse(welcome.isFinishing());

        // The manual-entry result carries the account name, key, issuer and header label as
        // extras; an OK result stores the account and moves on to home.
        shadowOf(welcome).receiveResult(entry, Activity.RESULT_OK, new Intent().putExtra("ACCOUNT_NAME", "bob")
                .putExtra("KEY", "JBSWY3DPEHPK3PXQ").putExtra("ISSUER_NAME", "Slack").putExtra("ACCOUNT_HEADER_LABEL", "work"));
        assertTrue(AppRunner.follow(welcome) instanceof HomeActivity);
        String stored = (String) new SharedPrefsHelper().getSharedPrefs(app, "STATIC_TOTP_CODES_LIST", "");
        // The stored list is JSON under STATIC_TOTP_CODES_LIST, so the name is matched with its
        // quotes and the issuer as plain text.
        assertTrue(stored, stored.contains("\"bob\"") && stored.contains("Slack"));
    }
}
