/*
 * Robolectric tests of offline backup and restore, each started from the home screen's app bar
 * through an option dialog and its select button. Backups go to a default folder on external
 * storage, to a document the test picks by answering ACTION_CREATE_DOCUMENT with a file Uri, or to
 * a share chooser; restores read the default folder's list of backups or a document given through
 * ACTION_OPEN_DOCUMENT. A backup file is checked by decrypting it with the key and reading a JSON
 * map whose keys are the JSON account lists it holds. Restores run on a fresh install that has the
 * key saved as DEFAULT_ENCRYPTION_KEY, and the restored accounts are compared by name, issuer,
 * secret, digits and period.
 */
package com.minelix.authservice.backup;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.minelix.authservice.R;
import com.minelix.authservice.constant.ApplicationSettings;
import com.minelix.authservice.helpers.DecryptStringHelper;
import com.minelix.authservice.helpers.EncryptStringHelper;
import com.minelix.authservice.helpers.InternalStorageHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.start.AppRunner;
import com.minelix.authservice.start.TestAccounts;
import com.minelix.authservice.viewHelpers.helper.EncryptionSinglePasswordDialogHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Offline backup and restore, started from the home screen's app bar. */
@RunWith(RobolectricTestRunner.class)
public class OfflineBackupTest {

    private static final String KEY = "river-stone-42";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPrefsHelper prefs = new SharedPrefsHelper();

    @Before
    public void resetRetryCounter() throws Exception {
        // the dialog counts retries in a static field, which outlives a test in the same sandbox
        Field counter = EncryptionSinglePasswordDialogHelper.class.getDeclaredField("counter");
        counter.setAccessible(true);
        // A null target writes the static field, and because @Before runs ahead of every test,
        // each test's retry titles count from one.
        counter.setInt(null, 0);
    }

    @Test
    @Config(sdk = 29)
    public void defaultFolderBackupAsksForAKeyFirstAndRestoreSkipsKnownAccounts() throws Exception {
        // At SDK 29 the default folder lies on external storage, so read and write permission are
        // granted up front.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        TestAccounts.store("alice", "Github", "bob", "Slack");
        Activity home = AppRunner.follow(AppRunner.launch());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the What's new dialog shows a second after the home opens
        // No default key is stored yet, so the default backup first shows a dialog asking for a
        // new key and its confirmation.
        backup(home, R.id.option_backup_default);
        Dialog keyDialog = ShadowDialog.getLatestDialog();
        type(keyDialog, R.id.encryption_key_new_password, KEY);
        type(keyDialog, R.id.encryption_key_confirm_new_password, KEY);
        click(keyDialog, R.id.continue_action);

        // Exactly one file must be in the default folder, named with the default prefix, then
        // digits, then .encrypt.
        File[] files = new File(Environment.getExternalStorageDirectory(), ApplicationSettings.DEFAULT_FOLDER_NAME[0]).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches(ApplicationSettings.DEFAULT_FILE_NAME[0] + "\\d+\\.encrypt"));
        // The key chosen in the dialog is also stored as the default key.
        assertEquals(KEY, prefs.getSharedPrefs(app, "DEFAULT_ENCRYPTION_KEY", ""));
        // The file decrypts with that key into one list that holds both accounts in order.
        assertEquals(Collections.singletonList("alice bob"), backedUpLists(files[0], KEY));

        // bob is gone from the phone; the restore brings him back and skips alice
        TestAccounts.store("alice", "Github");
        home = AppRunner.follow(AppRunner.launch());
        // The default restore choice lists the backups found in the default folder, and the single
        // entry is the file just written.
        restore(home, R.id.custom_dialog_choice_default);
        ShadowAlertDialog backups = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, backups.getItems().length);
        backups.clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The toast counts one account added and one already stored as a duplicate, so the first
        // account is not added twice.
        assertEquals("1 account added and 1 duplicate account", ShadowToast.getTextOfLatestToast());
        assertEquals("alice bob", names(storedAccounts()));
    }

    @Test
    public void customLocationBackupRestoresIntoAFreshInstall() throws Exception {
        ArrayList<TotpData> saved = TestAccounts.store("alice", "Github", "bob", "Slack");
        // With a default key stored, the backup uses that key without asking.
        prefs.setSharePrefs(app, "DEFAULT_ENCRYPTION_KEY", KEY);
        Activity home = AppRunner.follow(AppRunner.launch());
        File doc = backupToDocument(home, "picked.encrypt");
        // No account name appears as plain text in the document, so its content is encrypted.
        assertFalse(new String(Files.readAllBytes(doc.toPath())).contains("alice"));

        // The fresh install keeps only the key, so the restore must bring back every account from
        // the document alone.
        freshInstallWithKey();
        restoreFromDocument(AppRunner.follow(AppRunner.launch()), Uri.fromFile(doc));
        assertSameAccounts(saved, storedAccounts());
    }

    @Test
    public void sharedBackupRestoresIntoAFreshInstall() throws Exception {
        ArrayList<TotpData> saved = TestAccounts.store("alice", "Github", "bob", "Slack");
        prefs.setSharePrefs(app, "DEFAULT_ENCRYPTION_KEY", KEY);
        Activity home = AppRunner.follow(AppRunner.launch());
        backup(home, R.id.option_backup_share);
        // Sharing starts a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the backup's Uri
        // as EXTRA_STREAM, and the restore reads that same Uri.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);

        freshInstallWithKey();
        restoreFromDocument(AppRunner.follow(AppRunner.launch()), shared);
        assertSameAccounts(saved, storedAccounts());
    }

    @Test
    public void privateFileReadsBackWhole() {
        // InternalStorageHelper is built on an otherwise empty Activity.
        InternalStorageHelper storage = new InternalStorageHelper(Robolectric.buildActivity(Activity.class).setup().get());
        String longText = "x".repeat(1500);
        // A long file and then a short one are written, and each read must return its own file
        // whole: 1500 characters for the first and three for the second.
        assertTrue(storage.writePrivateFile("long.txt", longText));
        assertTrue(storage.writePrivateFile("short.txt", "abc"));
        assertEquals(longText, storage.readLocalFileAsString("long.txt"));
        assertEquals("abc", storage.readLocalFileAsString("short.txt"));
    }

    @Test
    public void lineBeyondTheTextIsNull() {
        InternalStorageHelper storage = new InternalStorageHelper(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals("b", storage.extract("a\nb\n".toCharArray(), 2));
        assertNull(storage.extract("a\nb\n".toCharArray(), 3));
    }

    @Test
    public void secondBackupWhileHomeStaysOpenHoldsOnlyTheCurrentList() throws Exception {
        TestAccounts.store("alice", "Github");
        prefs.setSharePrefs(app, "DEFAULT_ENCRYPTION_KEY", KEY);
        Activity home = AppRunner.follow(AppRunner.launch());
        backup(home, R.id.option_backup_custom);
        // The create-document request is taken from the shadow, and the picker stays unanswered
        // while the stored list changes.
        Intent create = shadowOf(home).getNextStartedActivityForResult().intent;
        // another screen adds bob while the document picker is open; home reads the list again on the result
        TestAccounts.store("alice", "Github", "bob", "Slack");
        File first = new File(app.getFilesDir(), "first.encrypt");
        shadowOf(home).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(first)));
        File second = backupToDocument(home, "second.encrypt");

        // The first file keeps the list as it stood when its backup began, the second, begun after
        // the change, holds both accounts, and each file holds exactly one list.
        assertEquals(Collections.singletonList("alice"), backedUpLists(first, KEY));
        assertEquals(Collections.singletonList("alice bob"), backedUpLists(second, KEY));
    }

    @Test
    public void fileOfAnotherKeyAsksForItsPasswordThreeMoreTimesThenGivesUp() throws Exception {
        ArrayList<TotpData> theirs = TestAccounts.store("carol", "Dropbox");
        String otherKey = "their-own-key";
        File doc = new File(app.getFilesDir(), "theirs.encrypt");
        // The payload has the backup shape read above: a map with one entry, keyed by the account
        // list's JSON.
        String payload = new Gson().toJson(Collections.singletonMap(new Gson().toJson(theirs), "1700000000"));
        // Because it is encrypted with a different key, the file cannot be opened with the default
        // key that the fresh install holds.
        Files.write(doc.toPath(), EncryptStringHelper.encryptString(payload, otherKey).getBytes());

        freshInstallWithKey();
        Activity home = AppRunner.follow(AppRunner.launch());
        restoreFromDocument(home, Uri.fromFile(doc));
        // There are four prompts, the first without a suffix and then retries 1 to 3; each wrong
        // guess goes through the set-once button and brings up the next prompt.
        for (String title : new String[]{"", " (Retry 1/3)", " (Retry 2/3)", " (Retry 3/3)"}) {
            Dialog ask = ShadowDialog.getLatestDialog();
            assertTrue(ask.isShowing());
            assertEquals(app.getString(R.string.incorrect_password_dialog_title_string) + title,
                    ((TextView) ask.findViewById(R.id.simple_password_title)).getText().toString());
            type(ask, R.id.single_password_edit_text, "wrong-guess");
            click(ask, R.id.single_password_textview_set_once);
        }
        // After the fourth wrong password the dialog closes, a toast reports the limit, and
        // nothing is stored.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Maximum retry limit reached, please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("", names(storedAccounts()));

        // next time: a too short default is refused without counting, the right one is kept as default
        restoreFromDocument(home, Uri.fromFile(doc));
        Dialog ask = ShadowDialog.getLatestDialog();
        type(ask, R.id.single_password_edit_text, "abc");
        // A three-letter entry is rejected with a field error and the dialog stays open; the
        // continue button, unlike set-once, keeps the working password as the default.
        click(ask, R.id.single_password_button_continue);
        assertTrue(ask.isShowing());
        assertTrue(((EditText) ask.findViewById(R.id.single_password_edit_text)).getError().length() > 0);
        type(ask, R.id.single_password_edit_text, otherKey);
        click(ask, R.id.single_password_button_continue);
        assertEquals(otherKey, prefs.getSharedPrefs(app, "DEFAULT_ENCRYPTION_KEY", ""));
        assertSameAccounts(theirs, storedAccounts());
    }

    /** A new install on which the user has set the same backup key in the settings. */
    private void freshInstallWithKey() {
        // Clearing the totp_prefs file removes every saved preference; an empty account list and
        // the same key are then stored.
        app.getSharedPreferences("totp_prefs", 0).edit().clear().commit();
        TestAccounts.store();
        prefs.setSharePrefs(app, "DEFAULT_ENCRYPTION_KEY", KEY);
    }

    private void backup(Activity home, int option) {
        home.findViewById(R.id.app_bar_list_backup_button).performClick();
        choose(option);
    }

    private void restore(Activity home, int option) {
        home.findViewById(R.id.app_bar_list_restore_button).performClick();
        choose(option);
    }

    private void choose(int option) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each option is a view in the latest dialog; clicking it and then the select button
        // carries out the choice, with an idle after each click.
        click(dialog, option);
        click(dialog, R.id.select_button);
    }

    private File backupToDocument(Activity home, String name) {
        backup(home, R.id.option_backup_custom);
        // getNextStartedActivityForResult consumes the request, and its intent is answered with
        // the file so that the backup is written there.
        Intent create = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The request asks for a JSON document titled with the default file-name prefix.
        assertEquals("application/json", create.getType());
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).startsWith(ApplicationSettings.DEFAULT_FILE_NAME[0]));
        File doc = new File(app.getFilesDir(), name);
        // The file need not exist yet; the result hands home a Uri in the app's files directory to
        // write to.
        shadowOf(home).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        return doc;
    }

    private void restoreFromDocument(Activity home, Uri document) {
        restore(home, R.id.custom_dialog_choice_other);
        // The open-document request is answered with the given Uri, and idling lets home read the
        // document and restore it.
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(home).receiveResult(open, Activity.RESULT_OK, new Intent().setData(document));
        ShadowLooper.idleMainLooper();
    }

    /** The names in each account list the backup file holds. */
    private List<String> backedUpLists(File file, String key) throws Exception {
        // The whole file is the encrypted text, and decrypting it gives the map JSON; its values
        // are not read here.
        String plain = DecryptStringHelper.decryptString(new String(Files.readAllBytes(file.toPath())), key);
        Map<String, String> map = new Gson().fromJson(plain, new TypeToken<Map<String, String>>() {
        }.getType());
        List<String> lists = new ArrayList<>();
        for (String list : map.keySet()) {
            lists.add(names(new Gson().fromJson(list, new TypeToken<ArrayList<TotpData>>() {
            }.getType())));
        }
        return lists;
    }

    private ArrayList<TotpData> storedAccounts() {
        ArrayList<TotpData> list = new Gson().fromJson(prefs.getSharedPrefs(app, "STATIC_TOTP_CODES_LIST", "[]"),
                new TypeToken<ArrayList<TotpData>>() {
                }.getType());
        // Gson gives null for an empty stored value, so an empty list is returned instead.
        return list == null ? new ArrayList<>() : list;
    }

    private static String names(ArrayList<TotpData> list) {
        List<String> names = new ArrayList<>();
        for (TotpData data : list) {
            names.add(data.getName());
        }
        return String.join(" ", names);
    }

    /** Same names, issuers, secrets, digits and periods, so the same codes. */
    private static void assertSameAccounts(ArrayList<TotpData> expected, ArrayList<TotpData> actual) {
        // The lists must match in size and order, and each pair is compared as one joined string
        // of name, issuer, key, digits and period.
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            TotpData e = expected.get(i), a = actual.get(i);
            assertEquals(e.getName() + e.getIssuer() + e.getKey() + e.getDigits() + e.getPeriod(),
                    a.getName() + a.getIssuer() + a.getKey() + a.getDigits() + a.getPeriod());
        }
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }
}
