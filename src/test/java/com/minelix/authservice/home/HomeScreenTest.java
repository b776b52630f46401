package com.minelix.authservice.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.minelix.authservice.R;
import com.minelix.authservice.controllers.common.AboutUsActivity;
import com.minelix.authservice.controllers.common.WriteToUsActivity;
import com.minelix.authservice.controllers.home.EnterKeyManuallyActivity;
import com.minelix.authservice.controllers.home.HomeActivity;
import com.minelix.authservice.controllers.qrScanner.QRCodeScannerActivity;
import com.minelix.authservice.controllers.settings.PasscodeCheckActivity;
import com.minelix.authservice.driveSync.DriveLoginActivity;
import com.minelix.authservice.driveSync.SyncHistoryActivity;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.driveSyncHelper.FaqActivity;
import com.minelix.authservice.helpers.driveSyncHelper.TotpPremium;
import com.minelix.authservice.models.LabelModel;
import com.minelix.authservice.models.TotpData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's jobs, each driven from HomeActivity over accounts stored as the app stores them. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.minelix.authservice.helpers", "com.minelix.authservice.Utils"})
public class HomeScreenTest {

    /** RFC 6238's SHA-1 seed as Base16; account i gets it with its last byte made "3i". */
    private static final String RFC_SEED = "3132333435363738393031323334353637383930";
    /** 20 s into a window whose code is "081 804"; the next window's is "050 471". */
    private static final long T = 1111111100_000L;

    private final SharedPrefsHelper prefs = new SharedPrefsHelper();

    /** Name, issuer, label triples; the change log of this version counts as seen. */
    private void store(String... nameIssuerLabel) {
        ArrayList<TotpData> list = new ArrayList<>();
        for (int i = 0; i < nameIssuerLabel.length; i += 3) {
            TotpData data = new TotpData(nameIssuerLabel[i], RFC_SEED.substring(0, 39) + i / 3, nameIssuerLabel[i + 1], true, "", "", "");
            data.setDigits("6");
            data.setPeriod("30");
            data.setAccountHeaderLabel(nameIssuerLabel[i + 2]);
            list.add(data);
        }
        set("STATIC_TOTP_CODES_LIST", new Gson().toJson(list));
        set("ADD_LABEL", true);
        set("CHANGE_LOG_VERSION", 1);
    }

    private void set(String key, Object value) {
        prefs.setSharePrefs(RuntimeEnvironment.getApplication(), key, value);
    }

    private <T> T get(String key, T fallback) {
        return prefs.getSharedPrefs(RuntimeEnvironment.getApplication(), key, fallback);
    }

    private ArrayList<TotpData> stored() {
        return new Gson().fromJson((String) get("STATIC_TOTP_CODES_LIST", ""), new TypeToken<ArrayList<TotpData>>() {
        }.getType());
    }

    private HomeActivity home() {
        return start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    private HomeActivity start(Intent intent) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    /** The screen a save or a menu choice restarts: HomeActivity finishes and starts itself again. */
    private HomeActivity reloaded(Activity old) {
        assertTrue(old.isFinishing());
        Intent next = shadowOf(old).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        return start(next);
    }

    private static void idle(long seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private static View row(Activity home, int position) {
        return ((RecyclerView) home.findViewById(R.id.accounts_recycler_view)).getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Visible rows: "[Header]" or "Issuer name". */
    private static List<String> rows(Activity home) {
        RecyclerView list = home.findViewById(R.id.accounts_recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getVisibility() == View.VISIBLE) {
                rows.add(row.findViewById(R.id.header_text) != null ? "[" + text(row, R.id.header_text) + "]"
                        : text(row, R.id.recycler_view_item_issuer_text_view) + " " + text(row, R.id.recycler_view_item_owner_name_text_view));
            }
        }
        return rows;
    }

    private static void pickSortItem(Activity home, int id) {
        home.findViewById(R.id.app_bar_list_sort_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    @Test
    public void listShowsEveryAccountAndRefreshesItsCodesEverySecond() {
        SystemClock.setCurrentTimeMillis(T);
        store("alice", "Github", "work", "bob", "Example", "work");
        HomeActivity home = home();
        assertEquals(Arrays.asList("[Work]", "Github alice", "Example bob"), rows(home));
        View github = row(home, 1);
        assertNotNull(((ImageView) github.findViewById(R.id.account_icon_image_view)).getDrawable());
        assertEquals(View.INVISIBLE, github.findViewById(R.id.account_icon_text_initial).getVisibility());
        assertEquals(View.VISIBLE, row(home, 2).findViewById(R.id.account_icon_text_initial).getVisibility());
        assertEquals("E", text(row(home, 2), R.id.account_icon_text_initial));
        TextView code = github.findViewById(R.id.recycler_view_item_totp_code_text_view);
        assertEquals("081 804", code.getText().toString());
        int normal = code.getCurrentTextColor();

        idle(2); // 22 s of 30: past 70 %, the code fades to red and the ring follows the second
        assertEquals(Color.RED, code.getCurrentTextColor());
        CircularProgressBar ring = github.findViewById(R.id.totp_codes_list_item_timer_CircularProgress_2);
        assertEquals(30f, ring.getProgressMax(), 0f);
        assertTrue(String.valueOf(ring.getProgress()), ring.getProgress() >= 20f && ring.getProgress() <= 22f);

        idle(9); // the next window
        assertEquals("050 471", code.getText().toString());
        assertEquals(normal, code.getCurrentTextColor());
    }

    @Test
    public void tapOnARowCopiesTheCodeWithoutSpace() {
        SystemClock.setCurrentTimeMillis(T);
        store("alice", "Github", "work", "bob", "Slack", "work");
        HomeActivity home = home();
        TextView code = row(home, 1).findViewById(R.id.recycler_view_item_totp_code_text_view);
        row(home, 1).findViewById(R.id.root_relative_layout_recycler).performClick();
        ClipboardManager clipboard = home.getSystemService(ClipboardManager.class);
        assertEquals("081804", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied 081804 to clipboard", ShadowToast.getTextOfLatestToast());
        assertTrue(code.getCurrentTextColor() != Color.RED);

        SystemClock.setCurrentTimeMillis(T + 5_000); // 5 s left: the copied code shows red at once
        row(home, 1).findViewById(R.id.code_account_wrapper).performClick();
        assertEquals(Color.RED, code.getCurrentTextColor());
    }

    @Test
    public void tapToRevealHidesCodesUntilARowIsTapped() {
        SystemClock.setCurrentTimeMillis(T - 20_000);
        store("alice", "Github", "work", "bob", "Slack", "work");
        HomeActivity home = home();
        pickSortItem(home, R.id.account_sort_hidden_accounts);
        assertTrue(get("TAB_TO_REVEAL", false));
        home = reloaded(home);
        TextView code = row(home, 1).findViewById(R.id.recycler_view_item_totp_code_text_view);
        assertEquals("––– –––", code.getText().toString());
        assertEquals("––– –––", text(row(home, 2), R.id.recycler_view_item_totp_code_text_view));
        row(home, 1).findViewById(R.id.root_relative_layout_recycler).performClick();
        assertEquals("081 804", code.getText().toString());
        idle(1); // the next tick hides it again
        assertEquals("––– –––", code.getText().toString());

        home.findViewById(R.id.app_bar_list_sort_button).performClick();
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.account_sort_hidden_accounts).isChecked());
        pickSortItem(home, R.id.account_sort_hidden_accounts);
        assertFalse(get("TAB_TO_REVEAL", true));
        assertEquals("081 804", text(row(reloaded(home), 1), R.id.recycler_view_item_totp_code_text_view));
    }

    @Test
    public void sortByNameOrIssuerBothWaysAndKeepTheChoice() {
        store("carol", "Slack", "work", "alice", "Github", "work", "bob", "Trello", "work");
        HomeActivity home = home();
        assertEquals(Arrays.asList("[Work]", "Slack carol", "Github alice", "Trello bob"), rows(home));

        pickSortItem(home, R.id.account_sort_account_name);
        home = reloaded(home);
        assertEquals(Arrays.asList("[Work]", "Github alice", "Trello bob", "Slack carol"), rows(home));
        home.findViewById(R.id.app_bar_list_sort_button).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertTrue(menu.getItem(0).isChecked());
        assertTrue(menu.getItem(0).getTitle().toString(), menu.getItem(0).getTitle().toString().contains("(A-Z )"));

        pickSortItem(home, R.id.account_sort_account_name); // the checked item turns the order round
        home = reloaded(home);
        assertEquals(Arrays.asList("[Work]", "Slack carol", "Trello bob", "Github alice"), rows(home));

        pickSortItem(home, R.id.account_sort_issuer_name);
        home = reloaded(home);
        assertEquals(Arrays.asList("[Work]", "Github alice", "Slack carol", "Trello bob"), rows(home));
        pickSortItem(home, R.id.account_sort_issuer_name);
        reloaded(home);
        assertEquals("ISSUER", get("SORT_ACCOUNT_BY", ""));
        assertEquals(Arrays.asList("[Work]", "Trello bob", "Slack carol", "Github alice"), rows(home()));
    }

    /** Drags a row by its handle, as a finger would, by dy pixels. */
    private static void drag(RecyclerView list, View handle, float dy) {
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 4, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void customOrderIsDraggedSavedAndKept() {
        store("alice", "Github", "work", "bob", "Slack", "work", "carol", "Google", "personal");
        HomeActivity home = home();
        assertEquals(Arrays.asList("[Personal]", "Google carol", "[Work]", "Github alice", "Slack bob"), rows(home));

        pickSortItem(home, R.id.account_sort_account_custom);
        idle(1);
        assertEquals("CUSTOM", get("SORT_ACCOUNT_BY", ""));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.speedDial).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.app_bar_list_sort_button).getVisibility());
        View handle = row(home, 3).findViewById(R.id.totp_codes_list_item_drag_handle);
        assertEquals(View.VISIBLE, handle.getVisibility());
        drag(home.findViewById(R.id.accounts_recycler_view), handle, row(home, 3).getHeight() * 1.2f);
        assertEquals(Arrays.asList("[Personal]", "Google carol", "[Work]", "Slack bob", "Github alice"), rows(home));

        home.findViewById(R.id.app_bar_list_reorder_button).performClick();
        assertEquals("Changes saved", ShadowToast.getTextOfLatestToast());
        ArrayList<TotpData> saved = stored();
        assertEquals(Arrays.asList("carol", "bob", "alice"), Arrays.asList(saved.get(0).getName(), saved.get(1).getName(), saved.get(2).getName()));
        home = reloaded(home);
        assertEquals(Arrays.asList("[Personal]", "Google carol", "[Work]", "Slack bob", "Github alice"), rows(home));
        assertEquals(View.GONE, row(home, 3).findViewById(R.id.totp_codes_list_item_drag_handle).getVisibility());
    }

    @Test
    public void labelHeadersCollapseAndStayCollapsed() {
        store("alice", "Github", "work", "bob", "Slack", "work", "carol", "Google", "personal");
        HomeActivity home = home();
        row(home, 2).findViewById(R.id.label_parent).performClick();
        idle(1);
        assertEquals(Arrays.asList("[Personal]", "Google carol", "[Work]"), rows(home));
        assertEquals(View.VISIBLE, row(home, 2).findViewById(R.id.header_image_collapsed).getVisibility());
        assertTrue(((String) get("COLLAPSED_HEADER", "")).contains("{\"labelName\":\"work\",\"visibilityStatus\":false}"));

        home = home();
        assertEquals(Arrays.asList("[Personal]", "Google carol", "[Work]"), rows(home));
        assertEquals(View.VISIBLE, row(home, 2).findViewById(R.id.header_image_collapsed).getVisibility());
        row(home, 2).findViewById(R.id.label_parent).performClick();
        idle(1);
        assertEquals(Arrays.asList("[Personal]", "Google carol", "[Work]", "Github alice", "Slack bob"), rows(home));

        pickSortItem(home, R.id.account_sort_show_label);
        assertFalse(get("GROUP_BY_LABEL_FLAG", true));
        assertEquals(Arrays.asList("Github alice", "Slack bob", "Google carol"), rows(reloaded(home)));
    }

    /** Waits for a filter, which runs off the main thread and publishes on it. */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    private static void search(Activity home, String text, String... expected) throws InterruptedException {
        ((AutoCompleteTextView) home.findViewById(R.id.searchBar)).setText(text);
        await(() -> rows(home).equals(Arrays.asList(expected)));
        assertEquals(Arrays.asList(expected), rows(home));
    }

    @Test
    public void searchFiltersByIssuerNameOrLabelAndCloseRestores() throws Exception {
        store("alice", "Github", "work", "bob", "Slack", "work", "carol", "Google", "personal");
        HomeActivity home = home();
        home.findViewById(R.id.app_bar_search_icon).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.search_bar_parent).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.app_bar_custom_wrapper).getVisibility());
        AutoCompleteTextView bar = home.findViewById(R.id.searchBar);
        ListAdapter suggestions = bar.getAdapter();
        assertEquals(7, suggestions.getCount());
        assertEquals("favourite", ((LabelModel) suggestions.getItem(0)).getLabelName());

        search(home, "GIT", "Github alice");
        search(home, "bob", "Slack bob");
        search(home, "perso", "Google carol");
        await(() -> suggestions.getCount() == 1);
        assertEquals("personal", ((LabelModel) suggestions.getItem(0)).getLabelName());

        home.findViewById(R.id.app_bar_close_icon).performClick();
        assertEquals("", bar.getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.search_bar_parent).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.app_bar_custom_wrapper).getVisibility());
        search(home, "", "[Personal]", "Google carol", "[Work]", "Github alice", "Slack bob");
    }

    @Test
    public void swipeOptionChangesAnAccountsLabel() {
        store("alice", "Github", "work", "bob", "Slack", "work");
        HomeActivity home = home();
        row(home, 1).findViewById(R.id.swipe_action_fav_toggle).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        idle(1);
        RecyclerView labels = picker.findViewById(R.id.label_dialog_rv);
        View social = null;
        for (int i = 0; i < labels.getChildCount(); i++) {
            if (text(labels.getChildAt(i), R.id.label_item_title).equals("Social")) {
                social = labels.getChildAt(i);
            }
        }
        social.performClick();
        assertFalse(picker.isShowing());
        assertEquals("social", stored().get(0).getAccountHeaderLabel());
        assertEquals(Arrays.asList("[Social]", "Github alice", "[Work]", "Slack bob"), rows(reloaded(home)));
    }

    @Test
    public void emptyListIconsStartScannerAndManualEntry() {
        HomeActivity home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.emptyListView).getVisibility());
        ShadowActivity shadow = shadowOf(home);

        home.findViewById(R.id.main_activity_empty_view_key).performClick();
        ShadowActivity.IntentForResult manual = shadow.getNextStartedActivityForResult();
        assertEquals(EnterKeyManuallyActivity.class.getName(), manual.intent.getComponent().getClassName());
        assertEquals(101, manual.requestCode);

        home.findViewById(R.id.main_activity_empty_view_qr_code).performClick();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(301, asked.requestCode);
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // the system's permission dialog opens, not yet the scanner
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivityForResult().intent.getAction());
        shadow.grantPermissions(Manifest.permission.CAMERA);
        home.onRequestPermissionsResult(301, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scanner = shadow.getNextStartedActivityForResult();
        assertEquals(QRCodeScannerActivity.class.getName(), scanner.intent.getComponent().getClassName());
        assertEquals(2, scanner.requestCode);

        home.findViewById(R.id.main_activity_empty_view_qr_code).performClick(); // with the permission: straight to the scanner
        assertEquals(QRCodeScannerActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private static void installPlayStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
    }

    private static final String PLAY_PAGE = "https://play.google.com/store/apps/details?id=com.minelix.authservice&hl=en";

    private static Intent open(HomeActivity home, int item) {
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(item).isVisible());
        menu.performIdentifierAction(item, 0);
        return shadowOf(home).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Intent started) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        installPlayStore();
        store("alice", "Github", "work", "bob", "Slack", "work");
        set("DEVICE_SYNC_SWITCH", true);
        HomeActivity home = home();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what the start itself opened
        }
        Intent settings = open(home, R.id.nav_settings);
        assertOpens(PasscodeCheckActivity.class, settings);
        assertEquals("Settings", settings.getStringExtra("PATH"));
        assertEquals(104, shadowOf(home).getNextStartedActivityForResult().requestCode);
        assertOpens(FaqActivity.class, open(home, R.id.nav_faq));
        assertOpens(AboutUsActivity.class, open(home, R.id.nav_about_us));
        assertOpens(WriteToUsActivity.class, open(home, R.id.nav_write_to_us));
        assertOpens(SyncHistoryActivity.class, open(home, R.id.nav_sync_history_enable));
        Intent drive = open(home, R.id.nav_drive_sync);
        assertOpens(TotpPremium.class, drive);
        assertEquals("0", drive.getStringExtra("DEFAULT"));
        Intent extension = open(home, R.id.nav_browser_extension);
        assertOpens(TotpPremium.class, extension);
        assertEquals("1", extension.getStringExtra("DEFAULT"));
        Intent rate = open(home, R.id.nav_rate_us);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(PLAY_PAGE, rate.getDataString());
        Intent share = open(home, R.id.nav_share_app);
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://www.vendor.example/totp-authenticator/download"));

        assertNull(open(home, R.id.nav_offline_backup));
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Restore", list.getListView().getAdapter().getItem(0));
        assertEquals("Backup", list.getListView().getAdapter().getItem(1));

        set("PURCHASE_FLAG", true); // what a purchase leaves stored
        assertOpens(DriveLoginActivity.class, open(home, R.id.nav_drive_sync));
    }

    @Test
    public void syncHistoryItemIsHiddenWhileSyncIsOff() {
        store("alice", "Github", "work", "bob", "Slack", "work");
        Menu menu = ((NavigationView) home().findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.nav_sync_history_enable).isVisible());
    }

    private static AlertDialog shown(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(title.startsWith("What") ? R.id.whats_new_dialog_title : android.R.id.message);
            if (dialog.isShowing() && text != null && text.getText().toString().startsWith(title)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void whatsNewOnceAndRatePromptAtItsCounts() {
        installPlayStore();
        store("alice", "Github", "work", "bob", "Slack", "work");
        set("CHANGE_LOG_VERSION", 0);
        set("RATE_US_COUNTER", 10);
        HomeActivity home = home();
        idle(1);
        AlertDialog whatsNew = shown("What's New (v1.0)");
        assertEquals(home.getString(R.string.change_log_string), ((TextView) whatsNew.findViewById(R.id.change_log_data)).getText().toString());
        assertEquals(1, (int) get("CHANGE_LOG_VERSION", 0));
        whatsNew.findViewById(R.id.cancel_action).performClick();
        assertFalse(whatsNew.isShowing());
        String rateBody = home.getString(R.string.rate_dialog_body);
        AlertDialog rate = shown(rateBody);
        rate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // later
        idle(1);
        assertEquals(12, (int) get("RATE_US_COUNTER", 0));
        assertTrue(get("SHOULD_SHOW_RATE_US_DIALOG", false));

        ShadowDialog.reset();
        home();
        idle(1);
        assertNull(shown("What's New"));
        assertNull(shown(rateBody));

        set("RATE_US_COUNTER", 35);
        home = home();
        idle(1);
        shown(rateBody).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // rate now
        assertEquals(PLAY_PAGE, shadowOf(home).getNextStartedActivity().getDataString());
        assertFalse(get("SHOULD_SHOW_RATE_US_DIALOG", true));

        ShadowDialog.reset();
        set("RATE_US_COUNTER", 70);
        home();
        idle(1);
        assertNull(shown(rateBody));
    }
}
