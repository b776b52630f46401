package com.minelix.authservice.drive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import com.ammarptn.gdriverest.DriveServiceHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.navigation.NavigationView;
import com.google.api.services.drive.Drive;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.minelix.authservice.R;
import com.minelix.authservice.constant.ApplicationSettings;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.controllers.settings.GeneralSettingsActivity;
import com.minelix.authservice.driveSync.DriveLoginActivity;
import com.minelix.authservice.helpers.DecryptStringHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.StaticListHelper;
import com.minelix.authservice.helpers.driveSyncHelper.DriveSyncOptions;
import com.minelix.authservice.helpers.driveSyncHelper.TotpPremium;
import com.minelix.authservice.driveSync.SyncDetailAccountActivity;
import com.minelix.authservice.driveSync.SyncHistoryActivity;
import com.minelix.authservice.controllers.home.HomeActivity;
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
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.DriveServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drive sync against the local Drive stand-in: setup, sync and its merge rules, restore, review, history, settings. */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {

    static final String EMAIL = "sam@example.com";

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
        DriveServiceHelper.DRIVE_ROOT_URL = server.start();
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
        prefs.setSharePrefs(app, "PURCHASE_FLAG", true);
        Activity home = AppRunner.follow(AppRunner.launch());
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_drive_sync, 0);
        Activity setup = AppRunner.start(shadowOf(home).getNextStartedActivity());
        assertTrue(setup instanceof DriveLoginActivity);
        assertEquals(View.GONE, setup.findViewById(R.id.logout_btn).getVisibility());

        ((android.view.ViewGroup) setup.findViewById(R.id.login_button)).getChildAt(0).performClick(); // the button inside SignInButton
        shadowOf(setup).receiveResult(forResult(setup, 401), Activity.RESULT_OK, chosen());
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, setup.findViewById(R.id.logout_btn).getVisibility());
        assertEquals(View.GONE, setup.findViewById(R.id.login_button).getVisibility());
        assertEquals(EMAIL, GoogleSignIn.getLastSignedInAccount(app).getEmail());
        assertEquals(EMAIL, BaseActivity.getmAuth().getCurrentUser().getEmail());
        assertTrue(flag("EXTENSION_SWITCH"));

        setup.findViewById(R.id.sync_read_write_access).performClick();
        await(() -> flag("CLOUD_SYNC_DRIVE_PERMISSION_FLAG"));
        assertEquals(setup.getString(R.string.drive_permission_granted_string), ((TextView) setup.findViewById(R.id.sync_read_write_access)).getText().toString());
        assertEquals(View.GONE, setup.findViewById(R.id.all_step_completed_text_view).getVisibility());

        setup.findViewById(R.id.sync_priority_btn).performClick();
        Intent settings = shadowOf(setup).getNextStartedActivity();
        assertEquals(GeneralSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("PRIORITY", settings.getStringExtra("SCROLL"));
        assertTrue(flag("SYNC_PRIORITY_SEEN_FLAG"));
        Activity settingsScreen = AppRunner.start(settings);
        settingsScreen.findViewById(R.id.drive_sync_layout).performClick(); // sync on
        assertTrue(flag("DEVICE_SYNC_SWITCH"));

        setup = AppRunner.show(AppRunner.start(new Intent(app, DriveLoginActivity.class)));
        assertEquals(View.VISIBLE, setup.findViewById(R.id.all_step_completed_text_view).getVisibility());
        setup.findViewById(R.id.logout_btn).performClick();
        AlertDialog logout = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(logout).getMessage().toString().contains(EMAIL));
        logout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, setup.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.GONE, setup.findViewById(R.id.all_step_completed_text_view).getVisibility());
        assertEquals(null, GoogleSignIn.getLastSignedInAccount(app));
    }


    @Test
    public void syncCreatesTheBackupThenMergesAndTwoInstallsEndAlike() throws Exception {
        List<TotpData> all = paid("alice", "Github", "bob", "Slack", "carol", "Trello");
        local(all.get(0), all.get(1));
        Activity home = home();
        sync(home, 1); // nothing on Drive yet: the backup is made from the local accounts
        assertEquals(Arrays.asList("alice", "bob"), driveNames());
        Map<String, ?> installA = app.getSharedPreferences("totp_prefs", 0).getAll();

        install(Collections.emptyMap()); // a second install, signed in to the same account, with no accounts
        paid();
        sync(home(), 2);
        assertEquals(Arrays.asList("alice", "bob"), localNames());

        Thread.sleep(1100); // carol is added after that sync, and auto sync runs when home reopens after a change
        all.get(2).setDateModified(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
        List<TotpData> withCarol = new ArrayList<>(StaticListHelperList());
        withCarol.add(all.get(2));
        local(withCarol.toArray(new TotpData[0]));
        prefs.setSharePrefs(app, "AUTO_SYNC_FLAG", true);
        String synced = (String) prefs.getSharedPrefs(app, "DEVICE_SYNC_DATE", "");
        AppRunner.start(new Intent(app, HomeActivity.class).putExtra("autoSyncReload", "reload"));
        awaitSync(3);
        assertFalse(synced.equals(prefs.getSharedPrefs(app, "DEVICE_SYNC_DATE", "")));
        assertEquals(Arrays.asList("alice", "bob", "carol"), driveNames());

        install(installA); // the first install syncs again
        sync(home(), 4);
        assertEquals(Arrays.asList("alice", "bob", "carol"), localNames());
        assertEquals(localNames(), driveNames());
    }

    @Test
    public void neverDeleteKeepsAndForceSyncDropsAccountsLeftOutOfTheMerge() throws Exception {
        List<TotpData> all = paid("alice", "Github", "bob", "Slack", "dave", "Dropbox", "erin", "Evernote");
        local(all.get(0), all.get(1));
        Activity home = home();
        sync(home, 1);
        prefs.setSharePrefs(app, "DEVICE_SYNC_PRIORITY", "ND");
        addOldLocal(all.get(2)); // only here, and older than Drive's copy
        sync(home, 2);
        assertEquals(Arrays.asList("alice", "bob", "dave"), driveNames());
        assertEquals(driveNames(), localNames());

        prefs.setSharePrefs(app, "DEVICE_SYNC_PRIORITY", "FS");
        addOldLocal(all.get(3));
        sync(home, 3);
        assertEquals(Arrays.asList("alice", "bob", "dave"), driveNames());
        assertEquals(driveNames(), localNames());
    }

    @Test
    public void alwaysAskReviewsLeftOutAccountsWithCancelMergeAndForce() throws Exception {
        List<TotpData> all = paid("alice", "Github", "bob", "Slack", "fred", "Facebook");
        local(all.get(0), all.get(1));
        Activity home = home();
        sync(home, 1);
        prefs.setSharePrefs(app, "DEVICE_SYNC_PRIORITY", "AA");
        addOldLocal(all.get(2));
        home.findViewById(R.id.app_bar_sync_button).performClick();
        dialog("Sync Review").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Review Accounts
        Intent review = started(home, DriveSyncOptions.class);

        Activity options = AppRunner.show(AppRunner.start(parcelled(review)));
        assertEquals("F | fred (Facebook)", texts(options.findViewById(R.id.drive_sync_option_recycler_view)));
        options.findViewById(R.id.drive_sync_option_button_cancel).performClick();
        assertEquals("Sync cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(1, history().size());

        AppRunner.start(parcelled(review)).findViewById(R.id.drive_sync_option_button_merge).performClick();
        awaitSync(2);
        assertEquals(Arrays.asList("alice", "bob", "fred"), driveNames());
        assertEquals(driveNames(), localNames());

        AppRunner.start(parcelled(review)).findViewById(R.id.drive_sync_option_button_force).performClick();
        awaitSync(3);
        assertEquals(Arrays.asList("alice", "bob"), driveNames());
        assertEquals(driveNames(), localNames());
    }

    @Test
    public void restoreFromDriveSaysThereIsNoneThenImportsTheLatestBackup() throws Exception {
        List<TotpData> all = paid("alice", "Github", "bob", "Slack");
        Activity home = home();
        restoreFromCloud(home);
        dialog("No Backup found").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Create Backup
        awaitSync(1);

        local(all.get(0));
        home = home();
        restoreFromCloud(home);
        await(() -> localNames().contains("bob"));
        assertEquals(Arrays.asList("alice", "bob"), localNames());
    }

    @Test
    public void failedListingNeitherMakesASecondBackupNorSaysThereIsNone() throws Exception {
        paid("alice", "Github");
        Activity home = home();
        sync(home, 1);
        server.setOutage(true);
        ShadowToast.reset();
        home.findViewById(R.id.app_bar_sync_button).performClick();
        await(() -> app.getString(R.string.toast_error_text).equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertEquals(1, server.fileIds().size());

        ShadowToast.reset();
        restoreFromCloud(home);
        await(() -> ShadowToast.shownToastCount() >= 2);
        settle();
        assertEquals(app.getString(R.string.toast_error_text), ShadowToast.getTextOfLatestToast());
        assertFalse("No Backup found".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    @Test
    public void syncHistoryListsEntriesNewestFirstAndRestoresChosenAccounts() throws Exception {
        List<TotpData> all = paid("alice", "Github", "bob", "Slack", "carol", "Trello");
        local(all.get(0));
        Activity home = home();
        sync(home, 1);
        List<TotpData> list = new ArrayList<>(StaticListHelperList());
        list.add(all.get(1));
        local(list.toArray(new TotpData[0]));
        sync(home, 2);
        local(all.get(2)); // this device now holds carol only

        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_sync_history_enable, 0);
        Activity history = AppRunner.start(started(home, SyncHistoryActivity.class));
        await(() -> history.findViewById(R.id.loader_view).getVisibility() == View.GONE);
        AppRunner.show(history);
        RecyclerView rows = history.findViewById(R.id.account_view_list_view);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertTrue(texts(rows.getChildAt(0)).contains("Github, Slack"));
        assertFalse(texts(rows.getChildAt(1)).contains("Slack"));

        rows.getChildAt(0).findViewById(R.id.sync_history_row).performClick();
        Intent entry = parcelled(started(history, SyncDetailAccountActivity.class));
        Activity detail = AppRunner.show(AppRunner.start(entry));
        assertTrue(((TextView) detail.findViewById(R.id.account_list_view_title)).getText().toString().startsWith("2 accounts from"));
        RecyclerView accounts = detail.findViewById(R.id.account_view_list_view);
        accounts.getChildAt(1).findViewById(R.id.multi_choice_root_layout).performClick(); // bob
        detail.findViewById(R.id.restore_selected_btn).performClick();
        assertEquals(Arrays.asList("bob", "carol"), localNames());
        assertEquals("reload", started(detail, HomeActivity.class).getStringExtra("autoSyncRestore"));

        detail = AppRunner.start(entry);
        detail.findViewById(R.id.select_all_check_box).performClick();
        detail.findViewById(R.id.select_all_desc).performClick(); // replace all, confirmed
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.continue_action).performClick();
        detail.findViewById(R.id.restore_selected_btn).performClick();
        assertEquals(Arrays.asList("alice", "bob"), localNames());
    }

    @Test
    public void syncHistoryReportsAFailedDownloadAndNoSignIn() throws Exception {
        paid("alice", "Github");
        sync(home(), 1);
        assertTrue(new File(driveDir, server.fileIds().get(0) + ".data").delete());
        for (int run = 0; run < 2; run++) {
            ShadowToast.reset();
            Activity history = AppRunner.start(new Intent(app, SyncHistoryActivity.class));
            await(() -> history.findViewById(R.id.loader_view).getVisibility() == View.GONE);
            assertEquals(app.getString(R.string.toast_error_text), ShadowToast.getTextOfLatestToast());
            GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut(); // then nobody is signed in
        }
    }

    @Test
    public void settingsRowsTurnSyncOnSetPriorityAndAutoSyncOncePaid() throws Exception {
        paid();
        prefs.setSharePrefs(app, "DEVICE_SYNC_SWITCH", false);
        prefs.setSharePrefs(app, "PURCHASE_FLAG", false);
        Activity settings = AppRunner.start(new Intent(app, GeneralSettingsActivity.class));
        settings.findViewById(R.id.drive_sync_layout).performClick();
        started(settings, TotpPremium.class);
        assertFalse(flag("DEVICE_SYNC_SWITCH"));

        prefs.setSharePrefs(app, "PURCHASE_FLAG", true);
        settings = AppRunner.start(new Intent(app, GeneralSettingsActivity.class));
        settings.findViewById(R.id.drive_sync_layout).performClick();
        assertTrue(flag("DEVICE_SYNC_SWITCH"));
        assertTrue(flag("AUTO_SYNC_FLAG"));
        settings.findViewById(R.id.general_settings_auto_sync_layout).performClick();
        assertFalse(flag("AUTO_SYNC_FLAG"));
        settings.findViewById(R.id.drive_sync_layout_priorities).performClick();
        AlertDialog priority = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(priority).clickOnItem(2);
        priority.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("FS", prefs.getSharedPrefs(app, "DEVICE_SYNC_PRIORITY", ""));
    }

    // helpers

    /** Paid, signed in, Drive access granted and sync on, with these accounts stored (as in TestAccounts). */
    List<TotpData> paid(String... nameIssuer) throws Exception {
        List<TotpData> all = TestAccounts.store(nameIssuer);
        for (String key : new String[]{"PURCHASE_FLAG", "DEVICE_SYNC_SWITCH", "CLOUD_SYNC_DRIVE_PERMISSION_FLAG"}) {
            prefs.setSharePrefs(app, key, true);
        }
        GoogleSignIn.getLastSignedInAccount(app);
        GoogleSignIn.getSignedInAccountFromIntent(chosen());
        return all;
    }

    static Activity home() throws Exception {
        return AppRunner.follow(AppRunner.launch());
    }

    /** The app-bar sync button, then waits until Drive holds this many history entries. */
    void sync(Activity home, int entries) throws Exception {
        home.findViewById(R.id.app_bar_sync_button).performClick();
        awaitSync(entries);
    }

    void awaitSync(int entries) throws Exception {
        await(() -> {
            try {
                return history().size() == entries;
            } catch (Exception e) {
                return false;
            }
        });
        settle();
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    void restoreFromCloud(Activity home) {
        home.findViewById(R.id.app_bar_list_restore_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.RadioButton) dialog.findViewById(R.id.custom_dialog_choice_cloud)).setChecked(true);
        dialog.findViewById(R.id.select_button).performClick();
    }

    void local(TotpData... accounts) {
        prefs.setSharePrefs(app, "STATIC_TOTP_CODES_LIST", new Gson().toJson(Arrays.asList(accounts)));
    }

    List<TotpData> StaticListHelperList() {
        return new StaticListHelper(app).getStaticList();
    }

    /** Adds an account to this device only, last changed long before Drive's copy. */
    void addOldLocal(TotpData account) {
        account.setDateModified("2020-01-01 00:00:00");
        List<TotpData> list = new ArrayList<>(StaticListHelperList());
        list.add(account);
        local(list.toArray(new TotpData[0]));
    }

    /** Replaces the app's stored settings, as another install of the app would have them. */
    void install(Map<String, ?> state) {
        android.content.SharedPreferences.Editor editor = app.getSharedPreferences("totp_prefs", 0).edit().clear();
        for (Map.Entry<String, ?> entry : state.entrySet()) {
            Object v = entry.getValue();
            if (v instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) v);
            else if (v instanceof Integer) editor.putInt(entry.getKey(), (Integer) v);
            else if (v instanceof Long) editor.putLong(entry.getKey(), (Long) v);
            else editor.putString(entry.getKey(), String.valueOf(v));
        }
        editor.commit();
    }

    /** The Drive backup's history entries, oldest first. */
    List<DriveData> history() throws Exception {
        List<String> ids = server.fileIds();
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        assertEquals(1, ids.size());
        String outer = DecryptStringHelper.decryptString(new String(server.content(ids.get(0)), "UTF-8"), ApplicationSettings.PASSWORD[0]);
        return Arrays.asList(new Gson().fromJson(outer, DriveData[].class));
    }

    /** The account names in Drive's latest entry. */
    List<String> driveNames() throws Exception {
        List<DriveData> history = history();
        String inner = DecryptStringHelper.decryptString(history.get(history.size() - 1).getData(), ApplicationSettings.PASSWORD[0]);
        Map<String, String> map = new Gson().fromJson(inner, new TypeToken<Map<String, String>>() {
        }.getType());
        return names(map.keySet().iterator().next());
    }

    List<String> localNames() {
        return names((String) prefs.getSharedPrefs(app, "STATIC_TOTP_CODES_LIST", "[]"));
    }

    static List<String> names(String accountsJson) {
        List<String> names = new ArrayList<>();
        for (TotpData data : new Gson().fromJson(accountsJson, TotpData[].class)) {
            names.add(data.getName());
        }
        Collections.sort(names);
        return names;
    }

    /** The intent as the system hands it over: written to a Parcel and read back. */
    static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    static String texts(View view) {
        List<String> texts = new ArrayList<>();
        AppRunner.collect(view, texts);
        return String.join(" | ", texts);
    }

    Intent chosen() {
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
    }

    /** The intent the activity started for this request code (the platform account chooser for 401). */
    static Intent forResult(Activity activity, int requestCode) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started.requestCode != requestCode);
        return started.intent;
    }

    /** Waits for the dialog with this title. */
    static AlertDialog dialog(String title) throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The latest-started intent for this screen, skipping the ones started before it. */
    static Intent started(Activity activity, Class<?> screen) {
        ShadowLooper.idleMainLooper();
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(screen.getName()));
        return intent;
    }

    boolean flag(String key) {
        return (boolean) prefs.getSharedPrefs(app, key, false);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
