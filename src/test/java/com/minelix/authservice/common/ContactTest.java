/*
 * Drives the home screen's navigation drawer under Robolectric and checks the intents its contact
 * items start: About's link buttons and its back button, the Write to us form's validation and its
 * mailto: link, and the Share app chooser. A separate test checks the bug-report mail offered when
 * a custom-folder backup cannot start. setUp stores one account and follows the launch to the home
 * activity, and drawer() then fires a menu item and follows to whatever activity it starts.
 * query() turns a mailto: link into a Uri whose subject and body can be read as query parameters,
 * and submit() combines form filling, tapping and that decoding.
 */
package com.minelix.authservice.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.minelix.authservice.R;
import com.minelix.authservice.controllers.common.AboutUsActivity;
import com.minelix.authservice.controllers.common.WriteToUsActivity;
import com.minelix.authservice.controllers.home.HomeActivity;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.start.AppRunner;
import com.minelix.authservice.start.TestAccounts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's About, Write to us and Share app, and the bug report after a failed backup. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    /**
     * submit() reads started activities from this application's shadow rather than the form's.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity home;

    @Before
    public void setUp() throws Exception {
        TestAccounts.store("alice", "Github");
        // follow() steps from the launched activity to the activity it starts; every test then
        // works from the resulting home screen.
        home = AppRunner.follow(AppRunner.launch());
    }

    /**
     * Fires the menu item as if it were tapped (flag 0 means no extra flags), then follows home to
     * the activity that action started and returns it.
     */
    private Activity drawer(int item) throws Exception {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return AppRunner.follow(home);
    }

    @Test
    public void aboutOpensTheWebsiteAndSocialPagesAndBackReturnsHome() throws Exception {
        Activity about = drawer(R.id.nav_about_us);
        assertTrue(about instanceof AboutUsActivity);
        // The buttons and hosts arrays are index-matched: a click on buttons[i] must start an
        // ACTION_VIEW whose URI host is hosts[i].
        int[] buttons = {R.id.about_us_visit_website_button, R.id.about_us_facebook, R.id.about_us_twitter, R.id.about_us_instagram};
        String[] hosts = {"www.company.example", "www.facebook.com", "twitter.com", "www.instagram.com"};
        for (int i = 0; i < buttons.length; i++) {
            about.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the intent its own click started.
            Intent page = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(hosts[i], page.getData().getHost());
        }
        about.findViewById(R.id.activity_about_us_toolbar_back_button).performClick();
        // Back both finishes About and starts HomeActivity explicitly, so both checks are needed.
        assertTrue(about.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    /** The subject and body of a mailto: link (an opaque URI), decoded. */
    private static Uri query(Intent mail) {
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String link = mail.getData().toString();
        // The link itself is the failure message. The link must begin with the configured address
        // followed directly by '?', or indexOf below would cut at the wrong place.
        assertTrue(link, link.startsWith("mailto:" + RuntimeEnvironment.getApplication().getString(R.string.write_to_us_email_address) + "?"));
        return Uri.parse("query://mail" + link.substring(link.indexOf('?')));
    }

    /**
     * Sets all three fields before every tap, so earlier cases leave nothing behind. It returns
     * null when the tap started no activity, which is how a refused form is detected; otherwise it
     * returns the decoded mail query.
     */
    private Uri submit(Activity form, String name, String email, String message) {
        ((EditText) form.findViewById(R.id.write_to_us_form_name_edit_text)).setText(name);
        ((EditText) form.findViewById(R.id.write_to_us_form_email_edit_text)).setText(email);
        ((EditText) form.findViewById(R.id.write_to_us_form_message_edit_text)).setText(message);
        form.findViewById(R.id.write_to_us_submit_btn).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        return mail == null ? null : query(mail);
    }

    @Test
    public void writeToUsRefusesEachInvalidFieldWithItsMessage() throws Exception {
        Activity form = drawer(R.id.nav_write_to_us);
        assertTrue(form instanceof WriteToUsActivity);
        // Each row holds name, email, message and the name of the string resource expected as the
        // toast, and changes one field from a valid form: a blank name, an email with no dot after
        // '@', an empty email, or a whitespace-only message.
        String[][] cases = {{" ", "ann@example.com", "Hi", "write_to_us_invalid_name_error_string"},
                {"Ann", "ann@example", "Hi", "write_to_us_invalid_email_error_string"},
                {"Ann", "", "Hi", "write_to_us_invalid_email_error_string"},
                {"Ann", "ann@example.com", "  ", "write_to_us_invalid_message_error_string"}};
        for (String[] c : cases) {
            assertNull(submit(form, c[0], c[1], c[2]));
            // The rows hold resource names rather than ids, so the id is looked up by name in this
            // package at run time.
            int message = app.getResources().getIdentifier(c[3], "string", app.getPackageName());
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void writeToUsMailsTheFormWithItsTypeAndTheOrderIdOnlyWhenPaid() throws Exception {
        Activity form = drawer(R.id.nav_write_to_us);
        Uri mail = submit(form, "Ann", "ann@example.com", "Codes drift");
        // With the spinner untouched the type is Question, so the subject is the configured
        // subject plus "[Question]". The body is the labelled fields, each followed by a blank
        // line.
        assertEquals(app.getString(R.string.write_to_us_email_subject) + "[Question]", mail.getQueryParameter("subject"));
        assertEquals("From: Ann\n\nEmail: ann@example.com\n\nMessage: Codes drift\n\n", mail.getQueryParameter("body"));

        SharedPrefsHelper prefs = new SharedPrefsHelper();
        // The order id is stored while the purchase flag is still unset, and the body must then
        // leave it out.
        prefs.setSharePrefs(app, "PURCHASE_ORDER_FLAG", "GPA.1234-5678");
        assertFalse(submit(form, "Ann", "ann@example.com", "Hi").getQueryParameter("body").contains("Order Id"));
        prefs.setSharePrefs(app, "PURCHASE_FLAG", true);
        MaterialSpinner spinner = form.findViewById(R.id.spinner);
        // Clicking list position 1 picks the spinner's second type, which the next subject must
        // end with as "[Report Bug]". With the purchase flag now true, the body ends with the
        // order id line.
        spinner.getListView().performItemClick(null, 1, 1);
        mail = submit(form, "Ann", "ann@example.com", "Hi");
        assertTrue(mail.getQueryParameter("subject"), mail.getQueryParameter("subject").endsWith("[Report Bug]"));
        assertTrue(mail.getQueryParameter("body").endsWith("Order Id: GPA.1234-5678"));
    }

    @Test
    public void aFailedBackupOffersABugReportMailWithTheDeviceDetails() throws Exception {
        new SharedPrefsHelper().setSharePrefs(app, "DEFAULT_ENCRYPTION_KEY", "my-own-key");
        home.findViewById(R.id.app_bar_list_backup_button).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        choice.findViewById(R.id.option_backup_custom).performClick();
        // No app on this device creates documents, so the custom-folder backup fails
        shadowOf(app).checkActivities(true);
        choice.findViewById(R.id.select_button).performClick();
        shadowOf(app).checkActivities(false);
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        // The failure raises a second dialog, which must carry the report-bug title.
        assertEquals(app.getString(R.string.report_bug_title), shadowOf(report).getTitle().toString());

        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the positive button before the started intent
        // is read.
        ShadowLooper.idleMainLooper();
        Uri mail = query(shadowOf(home).getNextStartedActivity());
        assertEquals(app.getString(R.string.bug_email_subject), mail.getQueryParameter("subject"));
        String body = mail.getQueryParameter("body");
        // The body must name the device model, the SDK level and the exception class that ended
        // the backup. The body is passed as the message so a failure shows it.
        assertTrue(body, body.contains("Device Name:" + Build.MODEL) && body.contains("System Version:" + Build.VERSION.SDK_INT)
                && body.contains("ActivityNotFoundException"));
    }

    @Test
    public void shareAppOffersTheTextAndDownloadLinkInAChooser() throws Exception {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_share_app, 0);
        // Share app starts its chooser from home directly, so there is no activity to follow.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The text must be "Download the" plus any name, then a newline, then an https link with
        // no whitespace in it.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches("Download the .*\nhttps://\\S+"));
    }
}
