/*
 * Robolectric tests of HomeActivity over account lists saved through StaticListHelper, with the
 * prefs the app reads. store seeds accounts whose first key matches the RFC seed, so with
 * SystemClock at T the first row shows a known code. start keeps at most one screen alive by
 * destroying the previous controller, and reloaded follows the restart the screen performs after a
 * save or a menu choice. Looper idling advances both code refresh and clock, while filtering and
 * the run timer also need real waiting, done by await and sleeps. Drawer, dialog, permission and
 * prompt checks read the intents and dialogs recorded by Robolectric's shadows.
 */
package com.minelix.authservice.home;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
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
import com.minelix.authservice.helpers.RunTimerHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.StaticListHelper;
import com.minelix.authservice.helpers.driveSyncHelper.FaqActivity;
import com.minelix.authservice.helpers.driveSyncHelper.TotpPremium;
import com.minelix.authservice.models.LabelModel;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.viewHelpers.adapters.AllAccountsRecyclerViewAdapter;
import com.minelix.authservice.viewHelpers.helper.AppUpdateDialog;
import com.minelix.authservice.viewHelpers.helper.ConfirmDeleteListItemDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the home screen does, each part driven from HomeActivity over accounts stored as the app stores them. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.minelix.authservice.helpers", "com.minelix.authservice.Utils"})
public class HomeScreenTest {

    /** RFC 6238's SHA-1 seed as Base16; account i gets it with its last byte made "3i". */
    private static final String RFC_SEED = "3132333435363738393031323334353637383930";
    /** 20 s into a window whose code is "081 804"; the next window's is "050 471". */
    private static final long T = 1111111100_000L;
    // Id of the code text in an account row, used by most tests.
    private static final int CODE = R.id.recycler_view_item_totp_code_text_view;
    // What a row shows in place of its code while tap-to-reveal is on; the dashes are en dashes,
    // not hyphens.
    private static final String HIDDEN = "––– –––";
    private static final String PLAY_PAGE = "https://play.google.com/store/apps/details?id=com.minelix.authservice&hl=en";

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPrefsHelper prefs = new SharedPrefsHelper();
    // The live screen's controller, replaced by each start.
    private ActivityController<HomeActivity> screen;

    /** Name, issuer, label triples; the change log of this version counts as seen. */
    private void store(String... nameIssuerLabel) {
        ArrayList<TotpData> list = new ArrayList<>();
        for (int i = 0; i < nameIssuerLabel.length; i += 3) {
            // Key i/3 replaces the seed's last hex digit with the account's index, so account 0
            // keeps the exact RFC seed and shows "081 804" at T, and account 1's key ends in "1".
            TotpData data = new TotpData(nameIssuerLabel[i], RFC_SEED.substring(0, 39) + i / 3, nameIssuerLabel[i + 1], true, "", "", "");
            data.setDigits("6");
            data.setPeriod("30");
            data.setAccountHeaderLabel(nameIssuerLabel[i + 2]);
            list.add(data);
        }
        // Saves the list where HomeActivity loads it, before the screen is built.
        StaticListHelper.saveStaticList(list, app);
        set("ADD_LABEL", true);
        set("CHANGE_LOG_VERSION", 1);
    }

    private void set(String key, Object value) {
        prefs.setSharePrefs(app, key, value);
    }

    private <T> T get(String key, T fallback) {
        return prefs.getSharedPrefs(app, key, fallback);
    }

    private HomeActivity home() {
        return start(new Intent(app, HomeActivity.class));
    }

    /** The screen before goes away, as a finished or replaced one does. */
    private HomeActivity start(Intent intent) {
        if (screen != null) {
            // Destroying the old screen ends its timers and listeners, so only one HomeActivity
            // updates rows at a time.
            screen.pause().stop().destroy();
        }
        // setup takes the activity through create, start, resume and visible.
        screen = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        // Runs what onCreate and onResume posted, such as the first code refresh, before the
        // caller looks at rows.
        ShadowLooper.idleMainLooper();
        return screen.get();
    }

    /** A save or a menu choice finishes the screen and starts it again. */
    private HomeActivity reloaded(Activity old) {
        // The screen finishes itself and starts a new HomeActivity, rather than refreshing in
        // place.
        assertTrue(old.isFinishing());
        Intent next = shadowOf(old).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        return start(next);
    }

    private static void idle(long seconds) {
        // Idling the looper for a time also moves SystemClock forward, which is how codes, colours
        // and rings see seconds pass.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private static View row(Activity home, int position) {
        // Position is a child index in the laid-out list, not an adapter position; with a header
        // first, index 1 is the first account.
        return ((RecyclerView) home.findViewById(R.id.accounts_recycler_view)).getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Visible rows: "[Header]" or "Issuer name". */
    private static List<String> rows(Activity home) {
        RecyclerView list = home.findViewById(R.id.accounts_recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows of a collapsed label stay as children but are not visible, so they are skipped.
            if (row.getVisibility() == View.VISIBLE) {
                // A row holding a header_text view is a header; an account without issuer shows as
                // " name" with a leading space.
                rows.add(row.findViewById(R.id.header_text) != null ? "[" + text(row, R.id.header_text) + "]"
                        : text(row, R.id.recycler_view_item_issuer_text_view) + " " + text(row, R.id.recycler_view_item_owner_name_text_view));
            }
        }
        return rows;
    }

    private static Menu sortMenu(Activity home) {
        home.findViewById(R.id.app_bar_list_sort_button).performClick();
        // The sort button opens a popup menu, and the latest one is read from the shadow.
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    private static void pickSortItem(Activity home, int id) {
        Menu menu = sortMenu(home);
        // Calls the popup's listener directly, as a tap on that item would.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(id));
    }

    @Test
    public void listShowsEveryAccountAndRefreshesItsCodesEverySecond() {
        SystemClock.setCurrentTimeMillis(T);
        store("alice", "Github", "work", "bob", "Example", "work");
        HomeActivity home = home();
        // The header shows the label capitalised, while the label is stored lowercase.
        assertEquals(asList("[Work]", "Github alice", "Example bob"), rows(home));
        View github = row(home, 1);
        assertNotNull(((ImageView) github.findViewById(R.id.account_icon_image_view)).getDrawable());
        assertEquals(View.INVISIBLE, github.findViewById(R.id.account_icon_text_initial).getVisibility());
        // An issuer without an icon shows its first letter, and the icon image is hidden in its
        // place.
        assertEquals("E", text(row(home, 2), R.id.account_icon_text_initial)); // no icon for this issuer
        TextView code = github.findViewById(CODE);
        assertEquals("081 804", code.getText().toString());
        int normal = code.getCurrentTextColor();

        // 22 of 30 s is about 73 %, past the 70 % at which the code turns red.
        idle(2); // 22 s of 30: past 70 %, the code fades to red; the ring follows the seconds
        assertEquals(Color.RED, code.getCurrentTextColor());
        CircularProgressBar ring = github.findViewById(R.id.totp_codes_list_item_timer_CircularProgress_2);
        assertEquals(30f, ring.getProgressMax(), 0f);
        // Progress is accepted between 20 and 22 to allow for tick timing.
        assertTrue(String.valueOf(ring.getProgress()), ring.getProgress() >= 20f && ring.getProgress() <= 22f);

        // 22 + 9 = 31 s crosses the 30 s boundary, so the row shows the next window's code and
        // colour.
        idle(9); // the next window
        assertEquals("050 471", code.getText().toString());
        assertEquals(normal, code.getCurrentTextColor());
    }

    @Test
    public void runTimerFadesWithOneListenerAndEndsWithItsScreen() throws Exception {
        // T is 20 s into its window, so 4 s more leaves 6 s, which the timer shows as "06".
        SystemClock.setCurrentTimeMillis(T + 4_000); // 6 s left
        // A plain activity is enough, because RunTimerHelper is given its views directly.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        TextView timer = new TextView(activity);
        RunTimerHelper helper = new RunTimerHelper(activity);
        helper.runTimer(timer, new TextView(activity), new CircularProgressBar(activity, null), RFC_SEED);
        // The helper's ticks need real time to pass; the idle then runs what they queued on the
        // main looper.
        Thread.sleep(500); // several 120 ms ticks
        ShadowLooper.idleMainLooper();
        assertEquals("06", timer.getText().toString());
        ValueAnimator fade = ReflectionHelpers.getField(helper, "colorAnimationB2R");
        // The colour animator's private listener list is read by reflection; one listener after
        // several ticks means ticks reuse the same listener.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(fade, "mUpdateListeners")).size());

        controller.pause().stop().destroy();
        // Cleared after destroy: if any tick still ran, it would write the time back.
        timer.setText("");
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals("", timer.getText().toString());
    }

    @Test
    public void accountWithoutIssuerShowsItsNameAndCode() {
        SystemClock.setCurrentTimeMillis(T);
        store("alice", "", "work");
        HomeActivity home = home();
        // The empty issuer leaves the row text as a leading space before the name.
        assertEquals(asList("[Work]", " alice"), rows(home));
        assertEquals("081 804", text(row(home, 1), CODE));
    }

    @Test
    public void tapOnARowCopiesTheCodeWithoutSpace() {
        SystemClock.setCurrentTimeMillis(T);
        store("alice", "Github", "work", "bob", "Slack", "work");
        HomeActivity home = home();
        TextView code = row(home, 1).findViewById(CODE);
        row(home, 1).findViewById(R.id.root_relative_layout_recycler).performClick();
        ClipboardManager clipboard = home.getSystemService(ClipboardManager.class);
        // The clipboard holds the code with its space removed.
        assertEquals("081804", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied 081804 to clipboard", ShadowToast.getTextOfLatestToast());
        assertTrue(code.getCurrentTextColor() != Color.RED);

        // T + 5 s is 25 of 30 s, past 70 %, so the code turns red as soon as it is copied.
        SystemClock.setCurrentTimeMillis(T + 5_000); // 5 s left: the copied code shows red at once
        row(home, 1).findViewById(R.id.code_account_wrapper).performClick();
        assertEquals(Color.RED, code.getCurrentTextColor());
    }

    @Test
    public void tapToRevealHidesCodesUntilARowIsTapped() {
        // T − 20 s is the start of the same window, so the code stays "081 804" for the whole
        // test.
        SystemClock.setCurrentTimeMillis(T - 20_000);
        store("alice", "Github", "work", "bob", "Slack", "work");
        HomeActivity home = home();
        // The hidden-accounts item stores TAB_TO_REVEAL and restarts the screen.
        pickSortItem(home, R.id.account_sort_hidden_accounts);
        assertTrue(get("TAB_TO_REVEAL", false));
        home = reloaded(home);
        TextView code = row(home, 1).findViewById(CODE);
        assertEquals(HIDDEN, code.getText().toString());
        row(home, 1).findViewById(R.id.root_relative_layout_recycler).performClick();
        assertEquals("081 804", code.getText().toString());
        // The next one-second refresh hides the code again.
        idle(1); // the next tick hides it again
        assertEquals(HIDDEN, code.getText().toString());

        assertTrue(sortMenu(home).findItem(R.id.account_sort_hidden_accounts).isChecked());
        // Picking the checked item again turns the setting off.
        pickSortItem(home, R.id.account_sort_hidden_accounts);
        assertFalse(get("TAB_TO_REVEAL", true));
        assertEquals("081 804", text(row(reloaded(home), 1), CODE));
    }

    @Test
    public void sortByNameOrIssuerBothWaysAndKeepTheChoice() {
        store("carol", "Slack", "work", "alice", "Github", "work", "bob", "Trello", "work");
        HomeActivity home = home();
        // Before any sort is chosen, rows follow the stored order.
        assertEquals(asList("[Work]", "Slack carol", "Github alice", "Trello bob"), rows(home));

        pickSortItem(home, R.id.account_sort_account_name);
        home = reloaded(home);
        assertEquals(asList("[Work]", "Github alice", "Trello bob", "Slack carol"), rows(home));
        // The chosen item's title gains a suffix showing the current direction.
        assertTrue(sortMenu(home).getItem(0).getTitle().toString().endsWith("(A-Z ) \u2193"));

        // Picking the item that is already chosen reverses the order.
        pickSortItem(home, R.id.account_sort_account_name); // the checked item turns the order round
        home = reloaded(home);
        assertEquals(asList("[Work]", "Slack carol", "Trello bob", "Github alice"), rows(home));

        pickSortItem(home, R.id.account_sort_issuer_name);
        home = reloaded(home);
        assertEquals(asList("[Work]", "Github alice", "Slack carol", "Trello bob"), rows(home));
        // The choice is stored, so a fresh screen uses it too.
        assertEquals("ISSUER", get("SORT_ACCOUNT_BY", ""));
        assertEquals(asList("[Work]", "Github alice", "Slack carol", "Trello bob"), rows(home())); // a restart keeps it
    }

    /** Drags a row by its handle, as a finger would, by dy pixels. */
    private static void drag(RecyclerView list, View handle, float dy) {
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // MotionEvent positions are relative to the view that receives them, so the handle's
        // centre is converted into the list's coordinates.
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves of a quarter of dy each, 20 ms apart, then a release at the full distance,
        // make one 100 ms drag.
        for (int i = 1; i <= 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 4, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
        // The idle lets the drop settle and the rows lay out again.
        idle(1);
    }

    @Test
    public void customOrderIsDraggedSavedAndKept() {
        store("alice", "Github", "work", "bob", "Slack", "work", "carol", "Google", "personal");
        HomeActivity home = home();
        assertEquals(asList("[Personal]", "Google carol", "[Work]", "Github alice", "Slack bob"), rows(home));

        pickSortItem(home, R.id.account_sort_account_custom);
        // The custom mode hides the speed dial and shows a drag handle on each row.
        idle(1);
        assertEquals("CUSTOM", get("SORT_ACCOUNT_BY", ""));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.speedDial).getVisibility());
        View handle = row(home, 3).findViewById(R.id.totp_codes_list_item_drag_handle);
        assertEquals(View.VISIBLE, handle.getVisibility());
        // Dragging the row at index 3 down by 1.2 row heights carries it past the row below.
        drag(home.findViewById(R.id.accounts_recycler_view), handle, row(home, 3).getHeight() * 1.2f);
        assertEquals(asList("[Personal]", "Google carol", "[Work]", "Slack bob", "Github alice"), rows(home));

        // Reordering is held in the screen until the reorder button saves it.
        home.findViewById(R.id.app_bar_list_reorder_button).performClick();
        assertEquals("Changes saved", ShadowToast.getTextOfLatestToast());
        // The saved list reflects the new order at once, not only after a restart.
        assertEquals("bob", new StaticListHelper(app).getSavedList().get(1).getName());
        home = reloaded(home);
        assertEquals(asList("[Personal]", "Google carol", "[Work]", "Slack bob", "Github alice"), rows(home));
        // After the restart the handles are gone, so custom mode ended with the save.
        assertEquals(View.GONE, row(home, 3).findViewById(R.id.totp_codes_list_item_drag_handle).getVisibility());
    }

    @Test
    public void aMovedRowKeepsItsPlaceWhenASearchIsCleared() throws Exception {
        store("alice", "Github", "work", "bob", "Slack", "work", "carol", "Google", "work");
        HomeActivity home = home();
        RecyclerView list = home.findViewById(R.id.accounts_recycler_view);
        ((AllAccountsRecyclerViewAdapter) list.getAdapter()).onItemMove(3, 1);
        idle(1);
        search(home, "bob", "Slack bob");
        // Clearing the search restores the moved order, not the stored one.
        search(home, "", "[Work]", "Google carol", "Github alice", "Slack bob");
    }

    @Test
    public void labelHeadersCollapseAndStayCollapsed() {
        store("alice", "Github", "work", "bob", "Slack", "work", "carol", "Google", "personal");
        HomeActivity home = home();
        // Index 2 is the work header; tapping it collapses that label's rows.
        row(home, 2).findViewById(R.id.label_parent).performClick();
        idle(1);
        assertEquals(asList("[Personal]", "Google carol", "[Work]"), rows(home));
        assertEquals(View.VISIBLE, row(home, 2).findViewById(R.id.header_image_collapsed).getVisibility());
        // The collapsed state is stored as JSON entries of label name and visibility.
        assertTrue(((String) get("COLLAPSED_HEADER", "")).contains("{\"labelName\":\"work\",\"visibilityStatus\":false}"));

        // A new screen reads COLLAPSED_HEADER and starts with that label still collapsed.
        home = home();
        assertEquals(asList("[Personal]", "Google carol", "[Work]"), rows(home));
        assertEquals(View.VISIBLE, row(home, 2).findViewById(R.id.header_image_collapsed).getVisibility());

        pickSortItem(home, R.id.account_sort_show_label);
        // Turning grouping off is stored as GROUP_BY_LABEL_FLAG false.
        assertFalse(get("GROUP_BY_LABEL_FLAG", true));
        // Without grouping there are no headers, and collapsed labels no longer hide rows.
        assertEquals(asList("Github alice", "Slack bob", "Google carol"), rows(reloaded(home)));
    }

    /** Waits for a filter, which runs off the main thread and publishes on it. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 10 ms real sleep plus 20 ms of looper time, about 3 s of waiting for
        // the filter thread; it returns either way and the caller asserts.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    private static void search(Activity home, String text, String... expected) throws InterruptedException {
        ((AutoCompleteTextView) home.findViewById(R.id.searchBar)).setText(text);
        // Asserting after the wait makes a timeout fail with the rows that were actually shown.
        await(() -> rows(home).equals(asList(expected)));
        assertEquals(asList(expected), rows(home));
    }

    @Test
    public void searchFiltersByIssuerNameOrLabelAndCloseRestores() throws Exception {
        store("alice", "Github", "work", "bob", "Slack", "work", "carol", "Google", "personal");
        HomeActivity home = home();
        home.findViewById(R.id.app_bar_search_icon).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.search_bar_parent).getVisibility());
        AutoCompleteTextView bar = home.findViewById(R.id.searchBar);
        ListAdapter suggestions = bar.getAdapter();
        // The search bar's suggestions are label names, the first being "favourite".
        assertEquals(7, suggestions.getCount());
        assertEquals("favourite", ((LabelModel) suggestions.getItem(0)).getLabelName());

        search(home, "GIT", "Github alice");
        search(home, "bob", "Slack bob");
        search(home, "perso", "Google carol");
        // Label suggestions are filtered by the same text, off the main thread, so they need their
        // own wait.
        await(() -> suggestions.getCount() == 1);
        assertEquals("personal", ((LabelModel) suggestions.getItem(0)).getLabelName());

        home.findViewById(R.id.app_bar_close_icon).performClick();
        // Closing empties the text and hides the bar; the final search confirms the full grouped
        // list is back.
        assertEquals("", bar.getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.search_bar_parent).getVisibility());
        search(home, "", "[Personal]", "Google carol", "[Work]", "Github alice", "Slack bob");
    }

    @Test
    public void swipeOptionChangesAnAccountsLabel() {
        store("alice", "Github", "work", "bob", "Slack", "work");
        HomeActivity home = home();
        row(home, 1).findViewById(R.id.swipe_action_fav_toggle).performClick();
        // The swipe action opens a label picker dialog.
        Dialog picker = ShadowDialog.getLatestDialog();
        // The idle lays out the picker's RecyclerView so its label rows exist as children.
        idle(1);
        RecyclerView labels = picker.findViewById(R.id.label_dialog_rv);
        for (int i = 0; i < labels.getChildCount(); i++) {
            if (text(labels.getChildAt(i), R.id.label_item_title).equals("Social")) {
                labels.getChildAt(i).performClick();
            }
        }
        // Picking a label closes the picker.
        assertFalse(picker.isShowing());
        // The new label is saved lowercase, "social", in the stored list.
        assertEquals("social", new StaticListHelper(app).getSavedList().get(0).getAccountHeaderLabel());
        assertEquals(asList("[Social]", "Github alice", "[Work]", "Slack bob"), rows(reloaded(home)));
    }

    @Test
    public void rebindingARowKeepsOneSwipeListener() {
        store("alice", "Github", "work", "bob", "Slack", "work");
        HomeActivity home = home();
        // The layout's private listener list is held by reference, so later rebinds show up in the
        // same object.
        List<?> listeners = ReflectionHelpers.getField(row(home, 1).findViewById(R.id.main_recycler_view_root_layout), "mSwipeListeners");
        int bound = listeners.size();
        for (int i = 0; i < 3; i++) { // e.g. a label collapsed and expanded, or search keystrokes
            ((RecyclerView) home.findViewById(R.id.accounts_recycler_view)).getAdapter().notifyDataSetChanged();
            idle(1);
        }
        // A rebind must not add a swipe listener, or each refresh would add one more handler to
        // the row.
        assertEquals(bound, listeners.size());
    }

    @Test
    public void deleteConfirmationRemovesTheAccountAndKeepsTheDeviceTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        // Another default zone is set first, and the finally block restores it so later tests keep
        // theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            store("alice", "Github", "work", "bob", "Slack", "work");
            HomeActivity home = home();
            // The dialog runs on the framework fragment manager; executePendingTransactions shows
            // it at once.
            ConfirmDeleteListItemDialog.show(home.getFragmentManager(), new StaticListHelper(app).getSavedList().get(0));
            home.getFragmentManager().executePendingTransactions();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // Confirming deletes the account from the stored list.
            assertEquals(1, new StaticListHelper(app).getSavedList().size());
            assertEquals(asList("[Work]", "Slack bob"), rows(reloaded(home)));
            // Deleting must leave the default zone as the device set it.
            assertEquals("Asia/Kolkata", TimeZone.getDefault().getID());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static String started(ShadowActivity.IntentForResult started) {
        // Formats a start as "class requestCode", e.g. the manual-entry screen with 101.
        return started.intent.getComponent().getClassName() + " " + started.requestCode;
    }

    @Test
    public void emptyListIconsStartScannerAndManualEntry() {
        HomeActivity home = home();
        // With no accounts stored, the empty-list view is shown.
        assertEquals(View.VISIBLE, home.findViewById(R.id.emptyListView).getVisibility());
        ShadowActivity shadow = shadowOf(home);
        home.findViewById(R.id.main_activity_empty_view_key).performClick();
        assertEquals(EnterKeyManuallyActivity.class.getName() + " 101", started(shadow.getNextStartedActivityForResult()));

        home.findViewById(R.id.main_activity_empty_view_qr_code).performClick();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // The scanner icon asks for the camera permission first, with request code 301.
        assertEquals(301, asked.requestCode);
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadow.getNextStartedActivityForResult(); // the system's permission dialog
        shadow.grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not deliver the result, so it is passed to the activity by hand after
        // the grant.
        home.onRequestPermissionsResult(301, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(QRCodeScannerActivity.class.getName() + " 2", started(shadow.getNextStartedActivityForResult()));
        // With the permission granted, a second tap opens the scanner directly, with no new
        // request.
        home.findViewById(R.id.main_activity_empty_view_qr_code).performClick(); // allowed now: straight to the scanner
        assertEquals(QRCodeScannerActivity.class.getName() + " 2", started(shadow.getNextStartedActivityForResult()));
    }

    private void installPlayStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        // Registers a package named com.android.vending with the shadow package manager; the
        // drawer and prompt tests call this before starting the screen.
        shadowOf(app.getPackageManager()).installPackage(store);
    }

    private static Menu nav(Activity home) {
        return ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
    }

    private static Intent open(HomeActivity home, int item) {
        nav(home).performIdentifierAction(item, 0);
        // Returns null when the item starts nothing, as offline backup does by opening a dialog.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        installPlayStore();
        store("alice", "Github", "work", "bob", "Slack", "work");
        // The sync history item is hidden until DEVICE_SYNC_SWITCH is on.
        assertFalse(nav(home()).findItem(R.id.nav_sync_history_enable).isVisible());
        set("DEVICE_SYNC_SWITCH", true);
        HomeActivity home = home();
        assertTrue(nav(home).findItem(R.id.nav_sync_history_enable).isVisible());
        int[] items = {R.id.nav_settings, R.id.nav_faq, R.id.nav_about_us, R.id.nav_write_to_us, R.id.nav_sync_history_enable,
                R.id.nav_drive_sync, R.id.nav_browser_extension};
        Class<?>[] screens = {PasscodeCheckActivity.class, FaqActivity.class, AboutUsActivity.class, WriteToUsActivity.class,
                SyncHistoryActivity.class, TotpPremium.class, TotpPremium.class};
        List<String> extras = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            Intent started = open(home, items[i]);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Settings goes through the passcode screen with PATH "Settings" and request code 104;
            // the other items are checked by their DEFAULT extra.
            extras.add(i == 0 ? started.getStringExtra("PATH") + " " + shadowOf(home).getNextStartedActivityForResult().requestCode
                    : started.getStringExtra("DEFAULT"));
        }
        // Unpaid, drive sync and browser extension both open TotpPremium, with DEFAULT "0" and
        // "1".
        assertEquals(asList("Settings 104", null, null, null, null, "0", "1"), extras); // unpaid: the premium screen's pages
        Intent rate = open(home, R.id.nav_rate_us);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(PLAY_PAGE, rate.getDataString());
        // Sharing opens a chooser whose EXTRA_INTENT holds the ACTION_SEND text.
        Intent text = open(home, R.id.nav_share_app).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://www.vendor.example/totp-authenticator/download"));

        assertNull(open(home, R.id.nav_offline_backup));
        ListAdapter backup = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        // Offline backup offers "Restore" and then "Backup".
        assertEquals(asList("Restore", "Backup"), asList(backup.getItem(0), backup.getItem(1)));

        set("PURCHASE_FLAG", true); // what a purchase leaves stored
        // With the purchase stored, drive sync opens its login screen instead of the premium
        // screen.
        assertEquals(DriveLoginActivity.class.getName(), open(home, R.id.nav_drive_sync).getComponent().getClassName());
    }

    /** The showing dialog whose title (what's new) or message (rate prompt) starts so. */
    private static AlertDialog shown(String text) {
        // getShownDialogs also lists dialogs that were dismissed, so isShowing is checked too.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A text starting with "What" is looked up in the what's-new title; any other is
            // looked up in the standard message view.
            TextView view = dialog.findViewById(text.startsWith("What") ? R.id.whats_new_dialog_title : android.R.id.message);
            if (dialog.isShowing() && view != null && view.getText().toString().startsWith(text)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void forcedUpdateDialogStaysOnBackAndExitLeaves() {
        store("alice", "Github", "work");
        HomeActivity home = home();
        AppUpdateDialog.show(home, home.getFragmentManager());
        home.getFragmentManager().executePendingTransactions();
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        // Back does not dismiss the forced update dialog.
        update.onBackPressed();
        assertTrue(update.isShowing());
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button exits by finishing the home screen.
        assertTrue(home.isFinishing());
    }

    @Test
    public void whatsNewOnceAndRatePromptAtItsCounts() {
        installPlayStore();
        store("alice", "Github", "work", "bob", "Slack", "work");
        set("CHANGE_LOG_VERSION", 0);
        set("RATE_US_COUNTER", 10);
        HomeActivity home = home();
        idle(1);
        // Opening with CHANGE_LOG_VERSION 0 shows the change log once and stores 1.
        AlertDialog whatsNew = shown("What's New (v1.0)");
        assertEquals(home.getString(R.string.change_log_string), text(whatsNew.getWindow().getDecorView(), R.id.change_log_data));
        assertEquals(1, (int) get("CHANGE_LOG_VERSION", 0));
        whatsNew.findViewById(R.id.cancel_action).performClick();
        assertFalse(whatsNew.isShowing());
        String rateBody = home.getString(R.string.rate_dialog_body);
        shown(rateBody).getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // later
        idle(1);
        // After answering "later", the counter reads 12 and the prompt stays enabled.
        assertEquals(12, (int) get("RATE_US_COUNTER", 0));
        assertTrue(get("SHOULD_SHOW_RATE_US_DIALOG", false));

        // Clears the record of dialogs so shown only finds those of the next launch.
        ShadowDialog.reset();
        home();
        idle(1);
        assertNull(shown("What's New"));
        // With the change log marked seen and the counter at its stored value, this launch shows
        // neither dialog.
        assertNull(shown(rateBody));

        set("RATE_US_COUNTER", 35);
        // At a counter of 35 the rate prompt appears again.
        home = home();
        idle(1);
        shown(rateBody).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // rate now
        ShadowLooper.idleMainLooper();
        // Rating now opens the Play Store page of the app.
        assertEquals(PLAY_PAGE, shadowOf(home).getNextStartedActivity().getDataString());
        assertFalse(get("SHOULD_SHOW_RATE_US_DIALOG", true)); // never again
    }
}
