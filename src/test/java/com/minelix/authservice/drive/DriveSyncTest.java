/*
 * Exercises Google Drive sync end to end under Robolectric. Before each test a DriveServer is
 * started over a temporary folder, DriveServiceHelper.DRIVE_ROOT_URL is pointed at it and a Google
 * account is registered; stopDrive undoes the URL change. Helpers prepare a paid, signed-in
 * install (paid), set the local accounts (local, add, old), press sync and wait until the backup
 * file's history reaches a given length (sync, awaitSync), and read back what Drive and the device
 * hold as sorted name lists (driveNames, localNames). Sync work runs off the main thread, so
 * checks poll with await and idle the main looper.
 */
package com.minelix.authservice.drive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.ammarptn.gdriverest.DriveServiceHelper;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.Drive;
import com.google.gson.Gson;
import com.minelix.authservice.R;
import com.minelix.authservice.constant.ApplicationSettings;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.controllers.home.HomeActivity;
import com.minelix.authservice.controllers.settings.GeneralSettingsActivity;
import com.minelix.authservice.driveSync.DriveLoginActivity;
import com.minelix.authservice.driveSync.SyncDetailAccountActivity;
import com.minelix.authservice.driveSync.SyncHistoryActivity;
import com.minelix.authservice.helpers.DecryptStringHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.StaticListHelper;
import com.minelix.authservice.helpers.driveSyncHelper.DriveServiceClass;
import com.minelix.authservice.helpers.driveSyncHelper.DriveSyncOptions;
import com.minelix.authservice.helpers.driveSyncHelper.TotpPremium;
import com.minelix.authservice.models.DriveData;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.start.AppRunner;
import com.minelix.authservice.start.TestAccounts;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import standin.DriveServer;

import static com.minelix.authservice.premium.PremiumTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Drive sync against the local Drive stand-in: setup, sync and its merge rules, restore, review, history, settings. */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {

    /**
     * This is the Google account address registered in startDrive, returned by chosen() and shown
     * in the logout dialog.
     */
    static final String EMAIL = "sam@example.com";

    /**
     * A new folder per test means no backup file carries over from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    DriveServer server;
    File driveDir;
    final Context app = RuntimeEnvironment.getApplication();
    final SharedPrefsHelper prefs = new SharedPrefsHelper();

    @Before
    public void startDrive() throws Exception {
        driveDir = folder.newFolder("drive");
        server = new DriveServer(driveDir);
        // start() returns the server's base URL. The URL is stored in a static field, so stopDrive
        // must put the default back or later tests would reach a stopped server.
        DriveServiceHelper.DRIVE_ROOT_URL = server.start();
        // The account has type com.google, the same type chosen() reports back from the sign-in
        // picker.
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
    }

    @After
    public void stopDrive() {
        server.stop();
        DriveServiceHelper.DRIVE_ROOT_URL = Drive.DEFAULT_ROOT_URL;
    }

    @Test
    public void setupScreenSignsInGrantsDriveAccessAndOpensPriority() throws Exception {
        TestAccounts.store("alice", "Github");
        set("PURCHASE_FLAG", true);
        Activity home = home();
        drawer(home, R.id.nav_drive_sync);
        Activity setup = AppRunner.start(started(home, DriveLoginActivity.class));
        ((ViewGroup) setup.findViewById(R.id.login_button)).getChildAt(0).performClick(); // the button inside SignInButton
        ShadowActivity.IntentForResult chooser;
        // Skips any other activities started for result until the one with request code 401, then
        // answers it with the chosen account.
        do {
            chooser = shadowOf(setup).getNextStartedActivityForResult();
        } while (chooser.requestCode != 401);
        shadowOf(setup).receiveResult(chooser.intent, Activity.RESULT_OK, chosen());
        // Idling lets the sign-in callbacks update the screen before "Sign out" is looked for.
        ShadowLooper.idleMainLooper();
        assertTrue(shown(setup).contains("Sign out"));
        assertEquals(EMAIL, BaseActivity.getmAuth().getCurrentUser().getEmail());
        assertTrue(flag("EXTENSION_SWITCH"));

        setup.findViewById(R.id.sync_read_write_access).performClick();
        // The Drive access grant completes asynchronously, so the flag is polled.
        await(() -> flag("CLOUD_SYNC_DRIVE_PERMISSION_FLAG"));
        assertTrue(shown(setup).contains(app.getString(R.string.drive_permission_granted_string)));
        setup.findViewById(R.id.sync_priority_btn).performClick();
        Intent settings = started(setup, GeneralSettingsActivity.class);
        // The priority button opens general settings scrolled to the PRIORITY section and marks
        // the priority step as seen.
        assertTrue("PRIORITY".equals(settings.getStringExtra("SCROLL")) && flag("SYNC_PRIORITY_SEEN_FLAG"));
        // Setup is still incomplete here because sync itself is off.
        assertFalse(shown(setup).contains(app.getString(R.string.all_step_completed_string_drive)));
        AppRunner.start(settings).findViewById(R.id.drive_sync_layout).performClick(); // sync on
        // A new setup screen is started and shown so it re-reads the state after sync was turned
        // on.
        setup = AppRunner.show(AppRunner.start(new Intent(app, DriveLoginActivity.class)));
        assertTrue(shown(setup).contains(app.getString(R.string.all_step_completed_string_drive)));

        setup.findViewById(R.id.logout_btn).performClick();
        AlertDialog logout = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names the signed-in account.
        assertTrue(shadowOf(logout).getMessage().toString().contains(EMAIL));
        logout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(shown(setup).contains("Sign out"));
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
    }

    @Test
    public void syncCreatesTheBackupThenMergesAndTwoInstallsEndAlike() throws Exception {
        // paid() stores all three accounts, then local() overwrites the list with the first two,
        // so the third exists only as an object to add later.
        List<TotpData> all = paid("alice", "Github", "bob", "Slack", "carol", "Trello");
        local(all.get(0), all.get(1));
        sync(home(), 1); // nothing on Drive yet: the backup is made from the local accounts
        assertEquals(names("alice", "bob"), driveNames());
        // The first install's list and sync date are kept so it can be restored later, making the
        // device act as the first install again.
        Object aList = get("STATIC_TOTP_CODES_LIST"), aDate = get("DEVICE_SYNC_DATE");

        paid(); // a second install on the same Google account, with no accounts
        sync(home(), 2);
        // The empty second install pulls down both backed-up accounts.
        assertEquals(names("alice", "bob"), localNames());

        // Modification dates are formatted to whole seconds, so the wait makes the new date later
        // than the previous sync.
        Thread.sleep(1100); // carol is added after that sync; with auto sync on, home syncs when it reloads
        all.get(2).setDateModified(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        add(all.get(2));
        set("AUTO_SYNC_FLAG", true);
        Object synced = get("DEVICE_SYNC_DATE");
        AppRunner.start(new Intent(app, HomeActivity.class).putExtra("autoSyncReload", "reload"));
        awaitSync(3);
        // A changed sync date shows the reload really synced.
        assertNotEquals(synced, get("DEVICE_SYNC_DATE"));
        assertEquals(names("alice", "bob", "carol"), driveNames());

        paid(); // the first install syncs again
        set("STATIC_TOTP_CODES_LIST", aList);
        set("DEVICE_SYNC_DATE", aDate);
        // Syncing as the first install again must pull in the account the second install added.
        sync(home(), 4);
        assertEquals(names("alice", "bob", "carol"), localNames());
    }

    @Test
    public void neverDeleteKeepsAndForceSyncDropsAccountsLeftOutOfTheMerge() throws Exception {
        List<TotpData> all = paid("alice", "Github", "bob", "Slack", "dave", "Dropbox", "erin", "Evernote");
        local(all.get(0), all.get(1));
        Activity home = home();
        sync(home, 1);
        for (int i = 0; i < 2; i++) {
            set("DEVICE_SYNC_PRIORITY", i == 0 ? "ND" : "FS");
            add(old(all.get(2 + i))); // only here, and older than Drive's copy
            sync(home, 2 + i);
            // The same three names after both rounds mean ND kept and uploaded the first extra
            // account, while FS dropped the second from both Drive and the device.
            assertEquals(names("alice", "bob", "dave"), driveNames());
            assertEquals(driveNames(), localNames());
        }
    }

    @Test
    public void alwaysAskReviewsLeftOutAccountsWithCancelMergeAndForce() throws Exception {
        List<TotpData> all = paid("alice", "Github", "bob", "Slack", "fred", "Facebook");
        local(all.get(0), all.get(1));
        Activity home = home();
        sync(home, 1);
        set("DEVICE_SYNC_PRIORITY", "AA");
        add(old(all.get(2)));
        home.findViewById(R.id.app_bar_sync_button).performClick();
        dialog("Sync Review").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Review Accounts
        Intent review = started(home, DriveSyncOptions.class);
        // The review intent goes through a Parcel as the system would hand it over, so its extras
        // must survive parcelling.
        Activity options = AppRunner.show(AppRunner.start(parcelled(review)));
        // Only the single left-out account is listed for review.
        assertEquals("F | fred (Facebook)", texts(options.findViewById(R.id.drive_sync_option_recycler_view)));
        options.findViewById(R.id.drive_sync_option_button_cancel).performClick();
        assertEquals("Sync cancelled", ShadowToast.getTextOfLatestToast());
        // Cancelling writes no new history entry.
        assertEquals(1, history().size());

        int[] buttons = {R.id.drive_sync_option_button_merge, R.id.drive_sync_option_button_force};
        for (int i = 0; i < 2; i++) {
            // Each round starts a new options screen from the same review intent; Merge keeps the
            // reviewed account and Force drops it.
            AppRunner.start(parcelled(review)).findViewById(buttons[i]).performClick();
            awaitSync(2 + i);
            assertEquals(i == 0 ? names("alice", "bob", "fred") : names("alice", "bob"), driveNames());
            assertEquals(driveNames(), localNames());
        }
    }

    @Test
    public void syncAndReviewMergeKeepTheDeviceTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A non-UTC default zone lets the test see whether the sync or the review merge changes
        // the process's default time zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            List<TotpData> all = paid("alice", "Github", "fred", "Facebook");
            local(all.get(0));
            Activity home = home();
            sync(home, 1); // the backup is made
            assertEquals("Asia/Kolkata", TimeZone.getDefault().getID());
            set("DEVICE_SYNC_PRIORITY", "AA");
            add(old(all.get(1)));
            home.findViewById(R.id.app_bar_sync_button).performClick();
            dialog("Sync Review").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppRunner.start(parcelled(started(home, DriveSyncOptions.class))).findViewById(R.id.drive_sync_option_button_merge).performClick();
            awaitSync(2);
            assertEquals(names("alice", "fred"), driveNames());
            assertEquals("Asia/Kolkata", TimeZone.getDefault().getID());
        } finally {
            // The previous default is always put back so other tests see their usual zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void restoreFromDriveSaysThereIsNoneThenImportsTheLatestBackupAndReportsAFailedListing() throws Exception {
        List<TotpData> all = paid("alice", "Github", "bob", "Slack");
        // With nothing on Drive, restore offers to create a backup instead.
        restoreFromCloud(home());
        dialog("No Backup found").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Create Backup
        awaitSync(1);
        local(all.get(0));
        Activity home = home();
        restoreFromCloud(home);
        // Restore imports the latest backup, bringing back the second account, which the device no
        // longer held locally.
        await(() -> localNames().equals(names("alice", "bob")));

        server.setOutage(true); // a failed listing is no "no backup": sync makes no second one, restore says nothing of none
        String error = app.getString(R.string.toast_error_text);
        ShadowToast.reset();
        home.findViewById(R.id.app_bar_sync_button).performClick();
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        restoreFromCloud(home); // the dialog asks for the backup date, then the restore runs
        // The restore path must give two toasts, the last of them the error one.
        await(() -> ShadowToast.shownToastCount() == 2);
        // The history still has one entry: neither call made a new backup during the outage.
        awaitSync(1);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertNotEquals("No Backup found", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void aConsentRequestDuringSyncEndsTheSearchAndKeepsTheSyncDate() throws Exception {
        paid("alice", "Github");
        set("DEVICE_SYNC_DATE", "Mon Jan 06 10:00:00 UTC 2025");
        Activity home = home();
        AtomicInteger requests = new AtomicInteger(); // a first listing page with a next-page token, then Drive asks for consent
        // Every request gets the same first listing page with a next-page token. The initializer
        // lets the first request through and throws a consent exception on any later one, so the
        // second page request fails.
        Drive drive = new Drive.Builder(new MockHttpTransport.Builder().setLowLevelHttpResponse(new MockLowLevelHttpResponse()
                .setContent("{\"files\":[],\"nextPageToken\":\"2\"}")).build(), new GsonFactory(), request -> {
            if (requests.incrementAndGet() > 1)
                throw new UserRecoverableAuthIOException(new UserRecoverableAuthException("NeedPermission", new Intent()));
        }).build();
        // The Drive client is handed in directly, so this run never touches the DriveServer.
        new DriveServiceClass(home, true, false, false, false, drive, null, null).execute();
        await(() -> requests.get() >= 2);
        awaitSync(0);
        // Exactly two requests means the search stopped at the consent error and did not retry or
        // fetch more pages.
        assertEquals(2, requests.get());
        // The consent request sends the user to the setup screen with a TOAST extra.
        assertNotNull(started(home, DriveLoginActivity.class).getStringExtra("TOAST"));
        // A sync that ended on consent must leave the stored sync date as it was.
        assertEquals("Mon Jan 06 10:00:00 UTC 2025", get("DEVICE_SYNC_DATE"));
    }

    @Test
    public void syncHistoryListsEntriesNewestFirstRestoresChosenAccountsAndReportsFailures() throws Exception {
        List<TotpData> all = paid("alice", "Github", "bob", "Slack", "carol", "Trello");
        local(all.get(0));
        Activity home = home();
        sync(home, 1);
        add(all.get(1));
        sync(home, 2);
        // Replacing the local list makes it easy to tell a merge (the chosen account plus the one
        // on the device) from a full replace.
        local(all.get(2)); // this device now holds carol only

        drawer(home, R.id.nav_sync_history_enable);
        Activity history = AppRunner.start(started(home, SyncHistoryActivity.class));
        await(() -> history.findViewById(R.id.loader_view).getVisibility() == View.GONE);
        RecyclerView rows = AppRunner.show(history).findViewById(R.id.account_view_list_view);
        // Two syncs left two history entries, listed newest first: row 0 holds both issuers and
        // row 1 holds the first backup's one issuer.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertTrue(texts(rows.getChildAt(0)).endsWith("Github, Slack Accounts"));
        assertTrue(texts(rows.getChildAt(1)).endsWith("Github Account"));

        rows.getChildAt(0).performClick();
        Intent entry = parcelled(started(history, SyncDetailAccountActivity.class));
        Activity detail = AppRunner.show(AppRunner.start(entry));
        assertTrue(shown(detail).contains("2 accounts from"));
        ((RecyclerView) detail.findViewById(R.id.account_view_list_view)).getChildAt(1).performClick(); // bob
        detail.findViewById(R.id.restore_selected_btn).performClick();
        // Restoring only the selected account merges it with the account already on the device.
        assertEquals(names("bob", "carol"), localNames());
        // After the restore, home is started with autoSyncRestore set to reload.
        assertEquals("reload", started(detail, HomeActivity.class).getStringExtra("autoSyncRestore"));

        detail = AppRunner.start(entry);
        detail.findViewById(R.id.select_all_check_box).performClick();
        // Select all, then the replace-all option, which needs the dialog's confirmation before
        // restore replaces the device list with the entry's accounts.
        detail.findViewById(R.id.select_all_desc).performClick(); // replace all, confirmed
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.continue_action).performClick();
        detail.findViewById(R.id.restore_selected_btn).performClick();
        assertEquals(names("alice", "bob"), localNames());

        // Deleting the stored content of the single backup file makes its download fail.
        assertTrue(new File(driveDir, server.fileIds().get(0) + ".data").delete()); // a failed download, then no sign-in
        for (int run = 0; run < 2; run++) {
            ShadowToast.reset();
            Activity failed = AppRunner.start(new Intent(app, SyncHistoryActivity.class));
            await(() -> failed.findViewById(R.id.loader_view).getVisibility() == View.GONE);
            assertEquals(app.getString(R.string.toast_error_text), ShadowToast.getTextOfLatestToast());
            // Signing out before the second pass means that pass checks the not-signed-in path,
            // which must also end in the error toast.
            GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        }
    }

    @Test
    public void settingsRowsTurnSyncOnSetPriorityAndAutoSyncOncePaid() throws Exception {
        paid();
        set("DEVICE_SYNC_SWITCH", false);
        set("PURCHASE_FLAG", false);
        Activity settings = AppRunner.start(new Intent(app, GeneralSettingsActivity.class));
        settings.findViewById(R.id.drive_sync_layout).performClick();
        // Without a purchase the sync row opens the premium screen and leaves sync off.
        started(settings, TotpPremium.class);
        assertFalse(flag("DEVICE_SYNC_SWITCH"));

        set("PURCHASE_FLAG", true);
        settings = AppRunner.start(new Intent(app, GeneralSettingsActivity.class));
        settings.findViewById(R.id.drive_sync_layout).performClick();
        // Once paid, turning sync on also turns auto sync on.
        assertTrue(flag("DEVICE_SYNC_SWITCH") && flag("AUTO_SYNC_FLAG"));
        settings.findViewById(R.id.general_settings_auto_sync_layout).performClick();
        assertFalse(flag("AUTO_SYNC_FLAG"));
        settings.findViewById(R.id.drive_sync_layout_priorities).performClick();
        AlertDialog priority = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(priority).clickOnItem(2);
        priority.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The third item (index 2) of the priority dialog, once confirmed, is stored as FS.
        assertEquals("FS", get("DEVICE_SYNC_PRIORITY"));
    }

    @Test
    public void autoSyncSwitchFlippedAfterTurningSyncOnIsStored() throws Exception {
        paid();
        set("DEVICE_SYNC_SWITCH", false);
        Activity settings = AppRunner.start(new Intent(app, GeneralSettingsActivity.class));
        settings.findViewById(R.id.drive_sync_layout).performClick();
        assertTrue(flag("AUTO_SYNC_FLAG"));
        // The switch itself, and not only its row, must store the change.
        settings.findViewById(R.id.auto_sync_switch).performClick();
        assertFalse(flag("AUTO_SYNC_FLAG"));
    }

    // a fresh install with these accounts (see TestAccounts): paid, signed in, Drive access granted, sync on
    List<TotpData> paid(String... nameIssuer) {
        // Clearing the totp_prefs file wipes every flag and list, so each call starts from a fresh
        // install.
        app.getSharedPreferences("totp_prefs", 0).edit().clear().commit();
        // TestAccounts.store takes name and issuer pairs and returns the stored accounts; paid()
        // with no arguments stores none.
        List<TotpData> all = TestAccounts.store(nameIssuer);
        for (String key : new String[]{"PURCHASE_FLAG", "DEVICE_SYNC_SWITCH", "CLOUD_SYNC_DRIVE_PERMISSION_FLAG"}) {
            set(key, true);
        }
        // Both GoogleSignIn calls are made for their effect on the signed-in state and their
        // results are discarded; the second is fed the same chosen-account intent as the setup
        // screen's picker answer.
        GoogleSignIn.getLastSignedInAccount(app);
        GoogleSignIn.getSignedInAccountFromIntent(chosen());
        return all;
    }

    static Intent chosen() {
        // These are the extras that AccountManager's account chooser returns for a picked account.
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
    }

    static Activity home() throws Exception {
        return AppRunner.follow(AppRunner.launch());
    }

    static String shown(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    void set(String key, Object value) {
        prefs.setSharePrefs(app, key, value);
    }

    Object get(String key) {
        return prefs.getSharedPrefs(app, key, "");
    }

    void sync(Activity home, int entries) throws Exception {
        // The history length after the tap is the expected entry count, for example 1 after the
        // first backup and 2 after the next sync.
        home.findViewById(R.id.app_bar_sync_button).performClick();
        awaitSync(entries);
    }

    void awaitSync(int entries) throws Exception {
        // The history length only shows the upload is done; the 25 rounds of a 20 ms sleep plus a
        // looper idle, about half a second in all, let main-thread work posted afterwards finish
        // before assertions. awaitSync(0) returns from the poll at once when there is no file,
        // then only drains.
        await(() -> history().size() == entries);
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    static AlertDialog dialog(String title) throws InterruptedException {
        // Polls until the latest dialog carries this title; String.valueOf turns a missing title
        // into "null" rather than throwing.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void restoreFromCloud(Activity home) {
        // Opens the restore chooser, picks the cloud option, and confirms with the select button.
        home.findViewById(R.id.app_bar_list_restore_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(R.id.custom_dialog_choice_cloud)).setChecked(true);
        dialog.findViewById(R.id.select_button).performClick();
    }

    /**
     * Replaces the whole local list with the given accounts as a JSON array; with no arguments it
     * stores an empty array.
     */
    void local(TotpData... accounts) {
        set("STATIC_TOTP_CODES_LIST", new Gson().toJson(Arrays.asList(accounts)));
    }

    void add(TotpData account) {
        // Reads the current list through StaticListHelper, appends the account, and writes it all
        // back through local().
        List<TotpData> list = new ArrayList<>(new StaticListHelper(app).getStaticList());
        list.add(account);
        local(list.toArray(new TotpData[0]));
    }

    static TotpData old(TotpData account) { // changed long before Drive's copy
        // The same object is changed and returned.
        account.setDateModified("2020-01-01 00:00:00");
        return account;
    }

    List<DriveData> history() {
        // The DriveServer must hold at most one file, because every sync entry lives in that one
        // history file.
        List<String> ids = server.fileIds();
        assertTrue(ids.size() <= 1);
        try {
            // The file is decrypted and parsed as an array of DriveData. Any failure, including
            // ids.get(0) when no file exists yet, gives an empty list, so history().size() is 0
            // before the first backup.
            return Arrays.asList(new Gson().fromJson(decrypt(new String(server.content(ids.get(0)), "UTF-8")), DriveData[].class));
        } catch (Exception e) {
            return Collections.emptyList(); // none yet
        }
    }

    List<String> driveNames() { // the latest entry's accounts: the key of its one-entry map
        List<DriveData> history = history();
        // Each entry's data is encrypted separately and must be decrypted again before its map is
        // read.
        Map<?, ?> map = new Gson().fromJson(decrypt(history.get(history.size() - 1).getData()), Map.class);
        return names(new Gson().fromJson((String) map.keySet().iterator().next(), TotpData[].class));
    }

    static String decrypt(String text) {
        // The first entry of ApplicationSettings.PASSWORD decrypts both the history file and each
        // entry's data.
        return DecryptStringHelper.decryptString(text, ApplicationSettings.PASSWORD[0]);
    }

    List<String> localNames() {
        return names(new Gson().fromJson((String) get("STATIC_TOTP_CODES_LIST"), TotpData[].class));
    }

    /**
     * Accepts TotpData objects and plain strings mixed together and sorts the result, so
     * comparisons ignore order; for example names("bob", "alice") gives [alice, bob], as does
     * names of the two matching accounts.
     */
    static List<String> names(Object... accounts) {
        List<String> names = new ArrayList<>();
        for (Object account : accounts) {
            names.add(account instanceof TotpData ? ((TotpData) account).getName() : (String) account);
        }
        Collections.sort(names);
        return names;
    }

    /** The intent as the system hands it over: written to a Parcel and read back. */
    static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinding to the start is needed, or createFromParcel would read from the end of what
        // was just written.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }
}
