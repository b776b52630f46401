/*
 * Robolectric tests that launch the app with one stored account, open the settings screen through
 * the drawer's Settings item, click its rows and check shared preferences, toasts, dialogs and
 * what the home screen shows afterwards. The click and press helpers idle the main looper after
 * each action so that posted dialog, toast and navigation work has run. The tests use
 * AppRunner.follow to obtain the screen that comes to the front after an action, whether that is a
 * recreated settings screen or home. leave() closes settings with its toolbar button, so effects
 * on home and on a reopened settings screen can be checked. The notification test runs
 * NotificationService itself at a chosen clock time and reads the sound of the notification it
 * posts.
 */
package com.minelix.authservice.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.minelix.authservice.R;
import com.minelix.authservice.constant.ApplicationSettings;
import com.minelix.authservice.controllers.home.HomeActivity;
import com.minelix.authservice.controllers.settings.GeneralSettingsActivity;
import com.minelix.authservice.driveSync.DriveLoginActivity;
import com.minelix.authservice.driveSync.SyncHistoryActivity;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.driveSyncHelper.TotpPremium;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.services.NotificationService;
import com.minelix.authservice.start.AppRunner;
import com.minelix.authservice.start.TestAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rows of the settings screen, opened from the home screen's drawer through the app lock. */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsTest {

    /**
     * Robolectric gives each test a fresh application, so preferences start empty in each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPrefsHelper prefs = new SharedPrefsHelper();

    @Test
    public void themeChoiceIsKeptAndUsedBySettingsAndHome() throws Exception {
        Activity settings = settings();
        click(settings, R.id.theme_change_layout);
        // Item 0 of the theme list is Dark.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Changing the theme recreates the screen, so the new instance is fetched.
        settings = AppRunner.follow(settings);
        // The choice is stored as the String index "0".
        assertEquals("0", prefs.getSharedPrefs(app, "THEME_TYPE", ""));
        assertEquals(R.style.AppTheme_DARK, settings.getThemeResId());
        assertEquals("Dark", text(settings, R.id.themeTypeTextView));
        // Home also comes up with the dark theme.
        assertEquals(R.style.AppTheme_DARK, leave(settings).getThemeResId());
    }

    @Test
    public void languageIsStoredAppliedByHomeAndShownInItsOwnName() throws Exception {
        // Kept so that the finally block can restore the default locale, which the language change
        // alters, for later tests.
        Locale before = Locale.getDefault();
        try {
            // Index 1 of the language list is Spanish, stored as "es".
            Activity home = chooseLanguage(settings(), 1);
            assertEquals("es", prefs.getSharedPrefs(app, "DEFAULT_LANGUAGE", ""));
            assertEquals("Language updated", ShadowToast.getTextOfLatestToast());
            // Home's app bar and drawer now show Spanish strings.
            assertEquals("Cuentas", text(home, R.id.app_bar_app_name));
            assertEquals("Ajustes", ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_settings).getTitle().toString());
            Activity settings = settings(home);
            // Each language name is shown in that language itself.
            assertEquals("Español", text(settings, R.id.langTypeTextView));
            assertEquals("Idioma", languageLabel(settings));
            // Index 0 switches back to English.
            home = chooseLanguage(settings, 0);
            assertEquals("Accounts", text(home, R.id.app_bar_app_name));
            assertEquals("Language", languageLabel(settings(home)));
        } finally {
            Locale.setDefault(before);
        }
    }

    /**
     * Picks a language, confirms with the positive button and expects the app to return to home.
     */
    private Activity chooseLanguage(Activity settings, int index) throws Exception {
        click(settings, R.id.multi_language_layout);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        press(Dialog.BUTTON_POSITIVE);
        Activity home = AppRunner.follow(settings);
        assertTrue(home instanceof HomeActivity);
        return home;
    }

    private static String languageLabel(Activity settings) {
        // Relies on the row's label being its first child view.
        return ((TextView) ((ViewGroup) settings.findViewById(R.id.multi_language_layout)).getChildAt(0)).getText().toString();
    }

    @Test
    public void blockScreenshotsSetsAndClearsFlagSecure() throws Exception {
        Activity settings = settings();
        click(settings, R.id.screenshot_prevention_layout);
        // The first click turns blocking on and shows the enabled toast.
        assertEquals(app.getString(R.string.screenshot_enable_string), ShadowToast.getTextOfLatestToast());
        // The screen is recreated to apply the window flag.
        settings = AppRunner.follow(settings);
        assertTrue(secure(settings));
        assertTrue(((CompoundButton) settings.findViewById(R.id.screenshot_switch)).isChecked());
        Activity home = leave(settings);
        // Home also gets FLAG_SECURE.
        assertTrue(secure(home));
        settings = settings(home);
        click(settings, R.id.screenshot_prevention_layout);
        // A second click turns blocking off again.
        assertFalse(secure(AppRunner.follow(settings)));
    }

    @Test
    public void tapToRevealIsTheFlagOfTheHomeSortMenu() throws Exception {
        Activity settings = settings();
        click(settings, R.id.general_settings_tab_to_revel_layout);
        // The row stores TAB_TO_REVEAL as true.
        assertTrue(prefs.getSharedPrefs(app, "TAB_TO_REVEAL", false));
        Activity home = leave(settings);
        home.findViewById(R.id.app_bar_list_sort_button).performClick();
        ShadowPopupMenu menu = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        MenuItem reveal = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.account_sort_hidden_accounts);
        // The home sort menu's hidden-accounts item shows the same flag as checked.
        assertTrue(reveal.isChecked());
        // Unchecking the item from home must turn the settings switch off too, so both read the
        // same preference.
        menu.getOnMenuItemClickListener().onMenuItemClick(reveal);
        assertFalse(checked(settings(AppRunner.follow(home)), R.id.account_preview_switch));
    }

    @Test
    public void notificationToneAndVibrationAreStoredAndShownAgain() throws Exception {
        Activity settings = settings();
        click(settings, R.id.ringtone_picker_layout);
        // The tone picker is refused while notification sound is off.
        assertEquals("Please enable notification sound", ShadowToast.getTextOfLatestToast());
        click(settings, R.id.notification_sound_layout);
        click(settings, R.id.ringtone_picker_layout);
        // With sound on, the row opens the system ringtone picker for a result.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        File tone = new File(app.getFilesDir(), "chime.ogg");
        // A real three-byte file so that the returned uri points at existing content.
        Files.write(tone.toPath(), new byte[]{1, 2, 3});
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.fromFile(tone)));
        // The label shows the file's name.
        assertEquals("chime.ogg", text(settings, R.id.ringtone_picker_text));
        assertEquals("content://com.minelix.authservice2/files/chime.ogg", prefs.getSharedPrefs(app, "NOTIFICATION_TONE_URI", ""));
        click(settings, R.id.vibration_layout);
        ((SeekBar) settings.findViewById(R.id.seekBar)).setProgress(250);

        // Leaves and reopens settings so the values must come from storage, not the old views.
        settings = settings(leave(settings));
        assertTrue(checked(settings, R.id.notification_sounds_switch));
        assertTrue(settings.findViewById(R.id.ringtone_picker_text).isEnabled());
        assertEquals("chime.ogg", text(settings, R.id.ringtone_picker_text));
        assertTrue(checked(settings, R.id.vibrate_switch));
        assertTrue(settings.findViewById(R.id.seekBar).isEnabled());
        // The progress is shown with an "ms" suffix.
        assertEquals("250ms", text(settings, R.id.seekBarTextView));
        // Both preferences are compared in one list: vibration on and 250 ms.
        assertEquals(Arrays.asList(true, 250), Arrays.asList(prefs.getSharedPrefs(app, "VIBRATE", false), prefs.getSharedPrefs(app, "SEEK_BAR_PROGRESS", 0)));
    }

    /**
     * SDK 25 predates notification channels, so the sound is read from Notification.sound itself.
     */
    @Test
    @Config(sdk = 25, instrumentedPackages = "com.minelix.authservice.services")
    public void theServicePlaysThePickedToneOnlyWhileTheSoundSwitchIsOn() throws Exception {
        // A content uri stored beforehand as the picked tone.
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        prefs.setSharePrefs(app, "NOTIFICATION_TONE_URI", tone.toString());
        Activity settings = settings();
        ArrayList<TotpData> accounts = TestAccounts.store("alice", "Github");
        // The service needs an account that allows notifications, stored as JSON under
        // STATIC_TOTP_CODES_LIST.
        accounts.get(0).setAllowNotifications(true);
        prefs.setSharePrefs(app, "STATIC_TOTP_CODES_LIST", new Gson().toJson(accounts));
        click(settings, R.id.notification_sound_layout);
        // With the sound switch on, the posted notification carries the stored tone.
        assertEquals(tone, soundAtWindowStart());
        click(settings, R.id.notification_sound_layout);
        // With the switch off again, it carries no sound.
        assertNull(soundAtWindowStart());
    }

    @Test
    public void rateReminderAnalyticsAndTranslationReport() throws Exception {
        Activity settings = settings();
        click(settings, R.id.general_settings_app_rating_layout);
        // The rating row sets the rate-us flag and opens a dialog, dismissed here with its neutral
        // button.
        assertTrue(prefs.getSharedPrefs(app, "SHOULD_SHOW_RATE_US_DIALOG", false));
        press(Dialog.BUTTON_NEUTRAL);
        click(settings, R.id.analytics_enable_layout);
        assertTrue(prefs.getSharedPrefs(app, "ANALYTICS_ENABLE", false));
        click(settings, R.id.report_language_issue_layout);
        // The translation report opens a web page through an ACTION_VIEW intent with an https
        // address.
        Intent form = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, form.getAction());
        assertEquals("https", form.getData().getScheme());

        settings = settings(leave(settings));
        assertTrue(checked(settings, R.id.general_settings_app_rating_switch));
        assertTrue(checked(settings, R.id.analytics_switch));
        // A second click turns the rate-us flag off again.
        click(settings, R.id.general_settings_app_rating_layout);
        assertFalse(prefs.getSharedPrefs(app, "SHOULD_SHOW_RATE_US_DIALOG", true));
        assertFalse(checked(settings(leave(settings)), R.id.general_settings_app_rating_switch));
    }

    @Test
    public void backupKeyIsTypedTwiceValidatedAndThenOffersReset() throws Exception {
        Activity settings = settings();
        click(settings, R.id.general_settings_encryption_layout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.default_encryption_key_title), text(dialog, R.id.encryption_key_heading));
        // "abc" matches in both fields but is still refused, with an error on the field.
        type(dialog, R.id.encryption_key_new_password, "abc");
        type(dialog, R.id.encryption_key_confirm_new_password, "abc");
        click(dialog, R.id.continue_action);
        assertNotNull(((EditText) dialog.findViewById(R.id.encryption_key_new_password)).getError());
        // "abcdefg" against "abcdefgh" does not match, so nothing is stored.
        type(dialog, R.id.encryption_key_confirm_new_password, "abcdefg");
        type(dialog, R.id.encryption_key_new_password, "abcdefgh");
        click(dialog, R.id.continue_action);
        assertEquals("", prefs.getSharedPrefs(app, "DEFAULT_ENCRYPTION_KEY", ""));
        // Eight matching characters are accepted: the dialog closes, a toast reads Saved and the
        // key is stored.
        type(dialog, R.id.encryption_key_confirm_new_password, "abcdefgh");
        click(dialog, R.id.continue_action);
        assertFalse(dialog.isShowing());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("abcdefgh", prefs.getSharedPrefs(app, "DEFAULT_ENCRYPTION_KEY", ""));

        click(settings(leave(settings)), R.id.general_settings_encryption_layout);
        // Once a key exists, the same row opens the dialog as Reset Key.
        assertEquals("Reset Key", text(ShadowDialog.getLatestDialog(), R.id.encryption_key_heading));
    }

    @Test
    @Config(sdk = 29)
    public void backupFolderIsChosenUsedByBackupsAndReset() throws Exception {
        // Backups write to external storage, so both storage permissions are granted first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File root = Environment.getExternalStorageDirectory();
        File chosen = new File(root, "MyBackups");
        // mkdirs() returning true shows the folder is new, so the single file found later comes
        // from this test.
        assertTrue(chosen.mkdirs());
        // The backup key is stored up front, the state in which the backup row opens the location
        // dialog checked below.
        prefs.setSharePrefs(app, "DEFAULT_ENCRYPTION_KEY", "abcdefgh");
        Activity settings = settings();
        click(settings, R.id.general_settings_backup_layout);
        Dialog location = ShadowDialog.getLatestDialog();
        // Until a folder is chosen, the shown path is the storage root plus
        // DEFAULT_FOLDER_NAME[0].
        assertEquals(new File(root, ApplicationSettings.DEFAULT_FOLDER_NAME[0]).getPath(), text(location, R.id.default_location_path));
        click(location, R.id.default_location_edit_icon);
        ShadowAlertDialog folders = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Picks the list entry labelled MyBackups; indexOf gives -1 if it is absent.
        folders.clickOnItem(Arrays.asList(folders.getItems()).indexOf("MyBackups"));
        press(Dialog.BUTTON_POSITIVE);
        // The chosen path is stored with a trailing slash.
        assertEquals(chosen.getPath() + "/", prefs.getSharedPrefs(app, "CUSTOM_BACKUP_LOCATION_PATH", ""));

        Activity home = leave(settings);
        home.findViewById(R.id.app_bar_list_backup_button).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        // Backing up to the default option must write exactly one file into the chosen folder.
        click(choice, R.id.option_backup_default);
        click(choice, R.id.select_button);
        assertEquals(1, chosen.list().length);

        settings = settings(home);
        click(settings, R.id.general_settings_backup_layout);
        assertEquals(chosen.getPath() + "/", text(ShadowDialog.getLatestDialog(), R.id.default_location_path));
        // Confirming the dialog once a folder is set resets it: the flag becomes false and the
        // custom path is emptied.
        press(Dialog.BUTTON_POSITIVE);
        assertFalse(prefs.getSharedPrefs(app, "DEFAULT_LOCATION_FLAG", true));
        // The defaults true and "x" make sure both keys were actually written.
        assertEquals("", prefs.getSharedPrefs(app, "CUSTOM_BACKUP_LOCATION_PATH", "x"));
    }

    @Test
    public void premiumRowsOpenThePremiumScreenWhileUnpaid() throws Exception {
        Activity settings = settings();
        // While unpaid, each of these four rows starts TotpPremium.
        for (int row : new int[]{R.id.drive_sync_layout, R.id.general_settings_auto_sync_layout, R.id.browser_extension_layout, R.id.browser_extension_push_notification_layout}) {
            click(settings, row);
            assertEquals(TotpPremium.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        // the priority row asks for sync first, and the history row opens the Drive history
        click(settings, R.id.drive_sync_layout_priorities);
        assertEquals("Please enable Cloud Sync to continue", ShadowToast.getTextOfLatestToast());
        click(settings, R.id.general_settings_sync_history_layout);
        assertEquals(SyncHistoryActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // once paid, without a Drive sign-in, the drive row leads to the Drive login on top of the stack
        prefs.setSharePrefs(app, "PURCHASE_FLAG", true);
        // Reopens settings so it reads the paid flag just set.
        settings = settings(leave(settings));
        click(settings, R.id.drive_sync_layout);
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(DriveLoginActivity.class.getName(), login.getComponent().getClassName());
        // Masks the intent's flags so that both must be set, whatever other flags are present.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
        assertEquals(flags, login.getFlags() & flags);
    }

    /** Home with one account, then the drawer's Settings entry. */
    private Activity settings() throws Exception {
        TestAccounts.store("alice", "Github");
        // Follows the launch to home, then opens settings from there.
        return settings(AppRunner.follow(AppRunner.launch()));
    }

    private Activity settings(Activity home) throws Exception {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Drawer selection starts the settings screen, fetched from home.
        Activity settings = AppRunner.follow(home);
        assertTrue(settings instanceof GeneralSettingsActivity);
        return settings;
    }

    /** The sound of the notification that NotificationService posts on the first second of a code's window. */
    private Uri soundAtWindowStart() throws Exception {
        // Moves the clock to the next multiple of 30 000 ms: for example 65 000 gives (2 + 1) × 30
        // 000 = 90 000.
        SystemClock.setCurrentTimeMillis((ShadowSystem.currentTimeMillis() / 30000 + 1) * 30000);
        // Creates the service and delivers one start command with flags 0 and start id 1.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        ShadowNotificationManager posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Polls up to 100 × 50 ms, about 5 seconds, since the notification is posted off the test
        // thread.
        for (int i = 0; i < 100 && posted.size() == 0; i++) {
            Thread.sleep(50);
        }
        service.destroy();
        // A short pause after destroy, before the next call starts another service.
        Thread.sleep(100);
        // The first posted notification's sound; it is null when no tone was set.
        return posted.getNotification(0).sound;
    }

    /** The toolbar's close button, which goes back to home. */
    private Activity leave(Activity settings) throws Exception {
        click(settings, R.id.activity_general_settings_toolbar_close_button);
        // The close button must finish settings before home is fetched.
        assertTrue(settings.isFinishing());
        return AppRunner.follow(settings);
    }

    private static boolean secure(Activity activity) {
        // Tests FLAG_SECURE in the window's layout flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    private static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs work posted by the click, such as toasts, dialogs and activity starts.
        ShadowLooper.idleMainLooper();
    }

    /** A button of the latest alert dialog. */
    private static void press(int button) {
        // Presses a button of the most recently shown alert dialog, then idles the looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void click(Dialog dialog, int id) {
        // Idles the looper like the activity version, so dialog actions are complete before the
        // caller checks.
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }
}
