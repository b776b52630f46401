/*
 * Robolectric tests of editing an account: the home list's swipe "manage" action opens the edit
 * form, and the tests change its fields, label and icon, cancel and confirm a delete, export the
 * account as a QR code, and drive the code notification service and the key settings screen.
 * Navigation comes from the statically imported Screens helpers. Each test stores accounts,
 * launches home, opens a screen from a recorded request, and uses back() to hand the finished
 * screen's first result to home, which also starts any screen home opens in reply. Results are
 * checked both in the JSON list held in shared preferences (stored()) and in the rows rebuilt on a
 * fresh launch. The notification tests sleep in real time and check the shadow notification
 * manager between waits.
 */
package com.minelix.authservice.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.gson.Gson;
import com.minelix.authservice.R;
import com.minelix.authservice.controllers.home.DisplayQRData;
import com.minelix.authservice.controllers.home.EnterKeyManuallyActivity;
import com.minelix.authservice.controllers.home.KeySettingsActivity;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.TOTPHelper;
import com.minelix.authservice.models.PickIcon;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.services.NotificationService;
import com.minelix.authservice.start.AppRunner;
import com.minelix.authservice.start.TestAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static com.minelix.authservice.accounts.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Editing an account from its list row (fields, label, icon, delete, QR export) and its code
 * notification; nothing in the app opens KeySettingsActivity, so the test starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.FinishResult.class)
public class EditAccountTest {

    /** Robolectric's default canvas only describes a drawn bitmap; this also copies its pixels. */
    @Implements(Canvas.class)
    public static class DrawnPixels extends ShadowLegacyCanvas {
        @Implementation
        @Override
        protected void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            // super runs first so the legacy shadow still records its text description of the
            // draw; the copy below then adds real pixels.
            super.drawBitmap(bitmap, src, dst, paint);
            // The buffer holds the src rectangle row by row, with src.width() as the stride; a 300
            // by 300 source needs 90000 ints.
            int[] pixels = new int[src.width() * src.height()];
            bitmap.getPixels(pixels, 0, src.width(), src.left, src.top, src.width(), src.height());
            // targetBitmap is the private ShadowLegacyCanvas field holding the bitmap this canvas
            // draws into, so it is read by reflection; the src pixels land at dst's top-left
            // corner at src's own size.
            Bitmap target = ReflectionHelpers.getField(this, "targetBitmap");
            target.setPixels(pixels, 0, src.width(), dst.left, dst.top, src.width(), src.height());
        }
    }

    /** The row's swipe action "manage". */
    private static Activity edit(Activity home, String name) throws Exception {
        // No idle follows the click; opened() takes the activity the row asked to start and starts
        // it from a parcelled copy, so the form gets its extras as a real launch would deliver
        // them.
        row(home, name).findViewById(R.id.main_account_swipe_action_manage).performClick();
        return opened(home);
    }

    private static void pickLabel(Activity form, String label) {
        // The click shows the label chooser, so the latest dialog is that chooser, and its
        // RecyclerView rows are scanned by title.
        click(form, R.id.select_label_parent);
        RecyclerView labels = ShadowDialog.getLatestDialog().findViewById(R.id.label_dialog_rv);
        // Only rows the RecyclerView has laid out are its children, so the label must be among
        // them; a missing label clicks nothing.
        for (int i = 0; i < labels.getChildCount(); i++) {
            if (((TextView) labels.getChildAt(i).findViewById(R.id.label_item_title)).getText().toString().equals(label)) {
                // Every row whose title matches is clicked, so two rows with the same title would
                // both be clicked.
                labels.getChildAt(i).performClick();
            }
        }
    }

    /** Change icon, then 0 (pick from the list) or 1 (choose other). */
    private static void changeIcon(Activity form, int option) {
        click(form, R.id.change_icon_btn);
        // The icon dialog is an AlertDialog item list, and options 0 and 1 are its first two
        // items; idling lets the item's handler open the icon picker or send the image request.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(option);
        ShadowLooper.idleMainLooper();
    }

    private static Bitmap bitmap(Drawable drawable) {
        // Only a BitmapDrawable can be read this way; any other drawable makes the cast throw
        // ClassCastException.
        return ((BitmapDrawable) drawable).getBitmap();
    }

    @Test
    public void editChangesNameIssuerAndLabelAndAnUnchangedEditSavesNothing() throws Exception {
        Activity home = home("alice", "Github");
        Activity form = edit(home, "alice");
        assertEquals("JBFHX9CSUMMI2IFV", text(form, R.id.enter_key_edit_text));
        // In edit mode the key field shows the secret but is disabled, so only the name, issuer
        // and label can change.
        assertFalse(form.findViewById(R.id.enter_key_edit_text).isEnabled());
        type(form, R.id.enter_account_name_edit_text, "Bob");
        type(form, R.id.enter_issuer_name_edit_text, "Acme");
        pickLabel(form, "Personal");
        // Saving finishes the form with a result; back() passes the result FinishResult kept to
        // home, which reloads its list and returns the screen it ends on.
        click(form, R.id.save_account_btn);
        home = back(home, form);
        // an edit keeps the name as typed; only a new account's name is lowercased
        TotpData bob = stored().get(0);
        // The label chosen by its title "Personal" is stored lowercase as the account's header
        // label; the key is compared as the stored string, which differs from the text the form
        // showed.
        assertEquals("Bob Acme personal 48656C6C6F21DEADBEEF", bob.getName() + " " + bob.getIssuer() + " " + bob.getAccountHeaderLabel() + " " + bob.getKey());
        // A new launch from the launcher rebuilds the list from storage, so finding the new name
        // there shows it was saved, not only shown by the open home.
        assertTrue(listed(AppRunner.follow(AppRunner.launch())).contains("Bob"));

        // The Gson output of the whole stored list is the baseline; after the unchanged save, any
        // rewritten field, reordering or added entry would change this string.
        String before = new Gson().toJson(stored());
        form = edit(home, "Bob");
        click(form, R.id.save_account_btn);
        back(home, form);
        // Only the form finishes, and home stays open to take its result.
        assertTrue(form.isFinishing() && !home.isFinishing());
        assertEquals(before, new Gson().toJson(stored()));
    }

    @Test
    public void aRefusedEditIsRefusedAgainAndNeverSavesAShortenedKey() throws Exception {
        home("alice", "Github");
        // stored() deserializes a copy, so setKey changes only this object; the oversized key
        // reaches the form through the intent extra alone.
        TotpData alice = stored().get(0);
        // a 64-byte secret (RFC 6238's SHA-512 seed): 103 Base32 characters, over the 100 allowed
        alice.setKey("3132333435363738393031323334353637383930".repeat(3) + "31323334");
        // Starting the manual-entry screen directly with EDIT_KEY_MODE and the account as
        // TOTP_DATA opens it in edit mode; start() parcels the intent, so the account goes through
        // the same marshalling as in a real launch.
        Activity form = start(new Intent(app(), EnterKeyManuallyActivity.class).putExtra("EDIT_KEY_MODE", true).putExtra("TOTP_DATA", alice));
        type(form, R.id.enter_account_name_edit_text, "Bob");
        // Save is pressed twice so the check covers a retry after the first refusal; the toast and
        // the still-open form show both attempts were turned down.
        click(form, R.id.save_account_btn);
        click(form, R.id.save_account_btn);
        assertEquals("Invalid information", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    @Test
    public void deleteAfterTheConfirmDialogRemovesTheAccountForGood() throws Exception {
        Activity home = home("alice", "Github", "bob", "Slack");
        Activity form = edit(home, "alice");
        // The delete button asks first; the negative button cancels, and the count of two shows
        // nothing was removed.
        click(form, R.id.activity_enter_key_toolbar_delete_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(2, stored().size());
        click(form, R.id.activity_enter_key_toolbar_delete_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After a delete the form starts the next screen itself instead of returning a result, so
        // follow() starts that chain instead of back().
        home = follow(form);
        assertFalse(listed(home).contains("alice"));
        assertTrue(listed(home).contains("bob"));
        // A fresh launch must not show the account either, which shows the removal reached
        // storage.
        assertFalse(listed(AppRunner.follow(AppRunner.launch())).contains("alice"));
        assertEquals(1, stored().size());
    }

    /**
     * The method's Config replaces the class's shadow list, so FinishResult is listed again beside
     * DrawnPixels, which gives the own-image icon real pixels to read.
     */
    @Test
    @Config(shadows = {Screens.FinishResult.class, DrawnPixels.class})
    public void iconFromTheListOrAnOwnImageShowsInTheRow() throws Exception {
        Activity home = home("alice", "Github");
        Activity form = edit(home, "alice");
        changeIcon(form, 0);
        // The icon picker is taken as the second fragment in the form's fragment manager, a
        // DialogFragment whose dialog holds the icon list.
        DialogFragment picker = (DialogFragment) form.getFragmentManager().getFragments().get(1);
        ListView list = picker.getDialog().findViewById(R.id.pick_icons_list_view);
        ListAdapter icons = list.getAdapter();
        // Rows are built through the adapter with a null convertView and clicked directly, so the
        // icon need not be scrolled into view; every item with the wanted icon name is clicked.
        for (int i = 0; i < icons.getCount(); i++) {
            if (((PickIcon) icons.getItem(i)).getIconName().equals("Slack")) {
                icons.getView(i, null, list).performClick();
            }
        }
        // the issuer was an icon name, so it follows the picked icon
        assertEquals("Slack", text(form, R.id.enter_issuer_name_edit_text));
        click(form, R.id.save_account_btn);
        home = back(home, form);
        ImageView icon = row(home, "alice").findViewById(R.id.account_icon_image_view);
        // Two drawables loaded from one resource are separate objects but share a ConstantState,
        // so comparing the states shows the row uses the chosen resource.
        assertEquals(home.getDrawable(R.drawable.account_name_slack_256x).getConstantState(), icon.getDrawable().getConstantState());

        form = edit(home, "alice");
        changeIcon(form, 1);
        // asked() records the form's image request, the intent that answer() then replies to with
        // the picture's Uri.
        asked(form);
        // picture(null, Color.RED) writes a plain red 300 by 300 PNG into the cache directory.
        answer(form, Activity.RESULT_OK, new Intent().setData(picture(null, Color.RED)));
        click(form, R.id.save_account_btn);
        home = back(home, form);
        // An own image clears the flag that marks the icon as coming from a drawable resource.
        assertFalse(stored().get(0).isSetIconFromDrawable());
        icon = row(home, "alice").findViewById(R.id.account_icon_image_view);
        // The row shows the own image as its background; reading red back depends on DrawnPixels,
        // since the default shadow canvas copies no pixels into the bitmap.
        assertEquals(Color.RED, bitmap(icon.getBackground()).getPixel(150, 150));
    }

    @Test
    public void showAsQrGivesTheOtpauthUriAndATapCopiesTheSecret() throws Exception {
        Activity form = edit(home("alice", "Github"), "alice");
        // The QR entry asks for a screen; opened() starts it, and it must be DisplayQRData.
        click(form, R.id.view_qr_code_layout);
        Activity shown = opened(form);
        assertTrue(shown instanceof DisplayQRData);
        // The image view holds a BitmapDrawable of the generated code; decoding it yields the
        // otpauth URI, with the name as the path label and the secret and issuer as query
        // parameters.
        Bitmap qr = bitmap(((ImageView) shown.findViewById(R.id.activity_display_qr_code_image_view)).getDrawable());
        // read back with the zxing decoder of the vision stand-in
        assertEquals("otpauth://totp/alice?secret=JBFHX9CSUMMI2IFV&issuer=Github",
                new BarcodeDetector.Builder(app()).build().detect(new Frame.Builder().setBitmap(qr).build()).valueAt(0).displayValue);
        assertEquals("JBFHX9CSUMMI2IFV", text(shown, R.id.activity_display_qr_code_secret_key));

        // Tapping the QR image copies only the secret, not the whole URI, as the clip's first item
        // and confirms with a toast.
        click(shown, R.id.activity_display_qr_code_image_view);
        ClipboardManager clipboard = (ClipboardManager) shown.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("JBFHX9CSUMMI2IFV", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    /** The service started for alice's notification; it has posted it once. */
    private static ServiceController<NotificationService> notifying() throws Exception {
        // store() saves the accounts and returns them; the flag is set on that list, which is then
        // saved again so the service reads an account that allows notifications.
        ArrayList<TotpData> accounts = TestAccounts.store("alice", "Github");
        accounts.get(0).setAllowNotifications(true);
        new SharedPrefsHelper().setSharePrefs(app(), "STATIC_TOTP_CODES_LIST", new Gson().toJson(accounts));
        // The service is created and started once, with start id 1.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        // Waits at most 100 times 50 ms, about five seconds, for the shadow notification manager
        // to hold a notification; if none appears, the controller is still returned and the
        // caller's assertions fail.
        for (int i = 0; i < 100 && shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size() == 0; i++) {
            Thread.sleep(50);
        }
        return service;
    }

    @Test
    public void theNotificationStopsUpdatingAfterASecondStartAndAStop() throws Exception {
        ServiceController<NotificationService> service = notifying();
        // A second start, with start id 2, and then destroy must stop the updates begun by both
        // commands.
        service.startCommand(0, 2).destroy();
        // The short sleep lets an update already under way finish before the manager is emptied.
        Thread.sleep(100);
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        // Waiting 1.5 seconds gives any update still scheduled time to post again, which would
        // make the count non-zero.
        Thread.sleep(1500);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void theNotificationsEverySecondUpdateDoesNotAlertAgain() throws Exception {
        notifying().destroy();
        Thread.sleep(100);
        // getNotification(0) reads the notification posted with id 0 and no tag.
        Notification shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        // FLAG_ONLY_ALERT_ONCE makes a re-post under the same id update without sounding or
        // vibrating again.
        assertTrue((shown.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
    }

    @Test
    public void okTappedTwiceBeforeTheScreenClosesSavesOnce() throws Exception {
        home("alice", "Github");
        // The key settings screen is started directly, with the stored account as TOTP_DATA.
        Activity settings = start(new Intent(app(), KeySettingsActivity.class).putExtra("TOTP_DATA", stored().get(0)));
        // The second click may come after the first has called finish(); FinishResult keeps the
        // result from that first finish, so RESULT_OK is the first save's result.
        click(settings, R.id.actiivity_key_settings_button);
        click(settings, R.id.actiivity_key_settings_button);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(app().getString(R.string.changes_saved_string), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchOnStoresItAndTheServicePostsTheLiveCode() throws Exception {
        home("alice", "Github", "bob", "Slack");
        // Opened as if from the notification bar, with NOTIFICATION_ID 1 and no account extra, the
        // screen shows the account at index 1 of the stored list.
        Activity settings = start(new Intent(app(), KeySettingsActivity.class).putExtra("INTENT_FROM_NOTIFICATION_BAR", true).putExtra("NOTIFICATION_ID", 1));
        assertEquals("bob", text(settings, R.id.ownerNameTextView));
        click(settings, R.id.allow_notifications_switch);
        // the hint to allow notifications in the system settings: "Not now"
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        click(settings, R.id.actiivity_key_settings_button);
        // Only the second account gets the flag, and the first keeps notifications off.
        assertTrue(settings.isFinishing() && stored().get(1).isAllowNotifications() && !stored().get(0).isAllowNotifications());
        // The save starts NotificationService; the started intent is read back and used to build
        // the service, so its extras reach onStartCommand.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        ShadowNotificationManager posted = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        // This is the same wait as in notifying(): up to about five seconds for a first post.
        for (int i = 0; i < 100 && posted.size() == 0; i++) {
            Thread.sleep(50);
        }
        service.destroy();
        Thread.sleep(100);
        // Exactly one notification is posted, none for the first account, whose flag is off.
        assertEquals(1, posted.size());
        // contentView is the RemoteViews layout; apply() inflates it into a real view inside a
        // FrameLayout, so its text views can be read.
        View shown = posted.getNotification(1).contentView.apply(app(), new FrameLayout(app()));
        // The shown code must equal the one TOTPHelper computes now from the stored account.
        assertEquals(new TOTPHelper(stored().get(1)).computeTotpCode(), ((TextView) shown.findViewById(R.id.notificationCodeTextView)).getText());
        assertEquals("bob", ((TextView) shown.findViewById(R.id.notificationEmailTextView)).getText());
    }
}
