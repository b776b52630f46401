/*
 * Exercises each home-screen widget kind end to end through WidgetHost. setUp stores alice and bob
 * and builds a fresh host; configure places a widget and picks bob; rows lays the widget's list
 * out from its factory; tap and dispatch deliver the broadcasts a click sends. compactKind and
 * largeKind hold the shared scenarios, so the light and dark tests of a kind differ only in
 * provider, service and configuration classes. Several tests edit the ADD_ITEM_WIDGETS preference
 * directly, since the widgets read their chosen accounts from it. tearDown closes the host so that
 * factory timers stop between tests.
 */
package com.minelix.authservice.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.settings.PasscodeCheckActivity;
import com.minelix.authservice.controllers.widget.*;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.services.*;
import com.minelix.authservice.start.AppRunner;
import com.minelix.authservice.start.TestAccounts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.minelix.authservice.widget.WidgetHost.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Home-screen widgets, placed, configured and tapped as on a home screen (WidgetHost). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.HostAdapter.class, instrumentedPackages = {"com.minelix.authservice.helpers",
        "com.minelix.authservice.services", "com.minelix.authservice.controllers.widget"})
public class WidgetsTest {

    // BOB is a row's name and issuer as texts() joins them, and CODE is bob's code at the clock
    // storeAccounts fixes.
    private static final String BOB = "bob | Slack";
    private static final String CODE = "279 037";
    private static final int LOCK = R.id.simple_widget_data_layout_lock_icon;
    private final SharedPrefsHelper prefs = new SharedPrefsHelper();
    private WidgetHost host;

    @Before
    public void setUp() {
        // Accounts are stored first, and a new host per test counts as delivered only the
        // broadcasts sent before it existed.
        WidgetHost.storeAccounts();
        host = new WidgetHost();
    }

    @After
    public void tearDown() throws Exception {
        // Cancels the large factories' timers so they do not keep running after the test.
        host.close();
    }

    private String widgetList() {
        return prefs.getSharedPrefs(host.app, "ADD_ITEM_WIDGETS", "");
    }

    /** A new widget configured with bob, listed with alice: its rows. */
    private ListView configure(Class<?> provider, Class<?> service) throws Exception {
        // Position 1 is bob, the second stored account.
        Activity config = host.configure(provider, 1);
        String listed = texts(config.findViewById(R.id.app_widget_config_ListView));
        assertTrue(listed, listed.contains("alice | Github") && listed.contains(BOB));
        // The configuration must finish with RESULT_OK, the result an app widget host needs in
        // order to keep the widget.
        assertTrue(config.isFinishing() && shadowOf(config).getResultCode() == Activity.RESULT_OK);
        assertEquals(service.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        // The quotes make the check match the JSON string value "bob" exactly, and alice must be
        // absent because only position 1 was ticked.
        assertTrue(widgetList(), widgetList().contains("\"bob\"") && !widgetList().contains("alice"));
        return host.rows(host.id);
    }

    /** The logo opens the app through the lock; "add more" opens this kind's configuration. */
    private void header(Class<?> config) {
        View widget = host.view(host.id);
        widget.findViewById(R.id.layout_widget_list_view_image_view).performClick();
        // The logo opens the passcode screen, not the app directly.
        assertEquals(PasscodeCheckActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        widget.findViewById(R.id.add_more_parent).performClick();
        Intent addMore = shadowOf(host.app).getNextStartedActivity();
        assertEquals(config.getName(), addMore.getComponent().getClassName());
        // The extra defaults to 0, so a missing id fails the check: host.id starts counting at 1.
        assertEquals(host.id, addMore.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    private String clipboard() {
        ClipboardManager clipboard = host.app.getSystemService(ClipboardManager.class);
        // Null when nothing has been copied, which the no-account test relies on.
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    private void tap(int icon) throws Exception {
        // The rows are rebuilt before each tap, and dispatch then runs the receiver that the
        // click's broadcast names.
        host.rows(host.id).getChildAt(0).findViewById(icon).performClick();
        host.dispatch();
    }

    private void compactKind(Class<?> provider, Class<?> service, Class<?> config) throws Exception {
        // Before any tap, a compact row shows only name and issuer, with no code.
        assertEquals(BOB, texts(configure(provider, service)));
        // The lock reveals the code with its seconds left: "279 037 | 10".
        tap(LOCK);
        assertEquals(CODE + " | 10", texts(host.rows(host.id)));
        tap(R.id.simple_widget_data_layout_clipboard_icon);
        assertEquals("279037", clipboard());
        assertEquals("Copied 279037 to clipboard", ShadowToast.getTextOfLatestToast());
        // A second tap hides the code again.
        tap(LOCK);
        assertEquals(BOB, texts(host.rows(host.id)));
        tap(LOCK);
        // Revealed once more, the code is still shown after 119 s, though it may have changed; 2 s
        // later, at 121 s and past two minutes, the row is back to name and issuer.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertTrue(texts(host.rows(host.id)).matches("\\d{3} \\d{3} \\| \\d+"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(BOB, texts(host.rows(host.id)));
        header(config);
    }

    private void largeKind(Class<?> provider, Class<?> service, Class<?> config) throws Exception {
        ListView rows = configure(provider, service);
        // Large rows show the code before the name, with no reveal step.
        assertEquals(CODE + " | " + BOB, texts(rows));
        // A click on the row itself, not on an icon, copies the code.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        host.dispatch();
        assertEquals("279037", clipboard());
        // The seconds left appear in the widget's own timer view, outside the rows.
        assertEquals("10", ((TextView) host.view(host.id).findViewById(R.id.widget_list_view_timer)).getText().toString());
        header(config);
    }

    @Test
    public void lightCompactWidgetRevealsTheChosenAccountForTwoMinutesAndCopiesItsCode() throws Exception {
        compactKind(TotpAuthenticatorWidgetProvider.class, WidgetDataService.class, AppWidgetConfiguration.class);
    }

    @Test
    public void darkCompactWidgetRevealsTheChosenAccountForTwoMinutesAndCopiesItsCode() throws Exception {
        compactKind(DarkCompactWidgetProvider.class, DarkCompactWidgetService.class, DarkCompactWidgetConfiguration.class);
    }

    @Test
    public void aRowTapOnTheFirstOfTwoCompactWidgetsNamesThatWidget() throws Exception {
        // Two widgets of the same kind are placed, each with bob, and the second gets the higher
        // id.
        configure(TotpAuthenticatorWidgetProvider.class, WidgetDataService.class);
        int first = host.id;
        configure(TotpAuthenticatorWidgetProvider.class, WidgetDataService.class);
        host.rows(first).getChildAt(0).findViewById(LOCK).performClick();
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // The last broadcast, sent by the click before any dispatch, must carry the first widget's
        // id, not the newer one.
        assertEquals(first, sent.get(sent.size() - 1).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void compactWidgetsRevealAndCopyTheCodeOfAnAccountWithoutIssuer() throws Exception {
        for (Class<?>[] kind : new Class<?>[][]{{TotpAuthenticatorWidgetProvider.class, WidgetDataService.class},
                {DarkCompactWidgetProvider.class, DarkCompactWidgetService.class}}) {
            configure(kind[0], kind[1]);
            // Blanks bob's stored issuer so that reveal and copy run for an account with an empty
            // issuer.
            prefs.setSharePrefs(host.app, "ADD_ITEM_WIDGETS", widgetList().replace("\"Slack\"", "\"\""));
            tap(LOCK);
            assertEquals(CODE + " | 10", texts(host.rows(host.id)));
            tap(R.id.simple_widget_data_layout_clipboard_icon);
            assertEquals("279037", clipboard());
            // Cleared so that the second kind's copy is checked afresh instead of matching the
            // first kind's clip.
            host.app.getSystemService(ClipboardManager.class).clearPrimaryClip();
        }
    }

    @Test
    public void largeWidgetShowsTheChosenAccountWithItsCodeToCopy() throws Exception {
        largeKind(LargeTotpAuthenticatorWidgetProvider.class, LargeWidgetService.class, LargeWidgetConfiguration.class);
    }

    @Test
    public void darkLargeWidgetShowsTheChosenAccountWithItsCodeToCopy() throws Exception {
        largeKind(DarkLargeWidgetProvider.class, DarkWidgetService.class, DarkLargeWidgetConfiguration.class);
    }

    @Test
    public void largeWidgetButtonsWorkRightAfterItsConfiguration() throws Exception {
        // No rows call is made, so the header is clicked before any factory has been built.
        host.configure(LargeTotpAuthenticatorWidgetProvider.class, 1);
        header(LargeWidgetConfiguration.class);
    }

    @Test
    public void largeWidgetListsStopTickingOnceTheHostDestroysThem() throws Exception {
        for (Class<? extends RemoteViewsService> kind : List.of(LargeWidgetService.class, DarkWidgetService.class)) {
            Intent intent = new Intent(host.app, kind);
            // Each large factory is built without a widget, then created and destroyed at once.
            RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(kind, intent).create().get().onGetViewFactory(intent);
            factory.onCreate();
            factory.onDestroy();
            // The first pause lets any broadcast already under way land; after that, no broadcast
            // may arrive for 1.5 s.
            Thread.sleep(100);
            int sent = shadowOf(host.app).getBroadcastIntents().size();
            Thread.sleep(1500);
            assertEquals(sent, shadowOf(host.app).getBroadcastIntents().size());
        }
    }

    @Test
    public void anAccountWithoutIssuerIsListedToChoose() throws Exception {
        TestAccounts.store("alice", "Github", "carol", "");
        // Placing alone opens the configure list, which must show carol even though her issuer is
        // empty.
        String listed = texts(host.place(TotpAuthenticatorWidgetProvider.class).findViewById(R.id.app_widget_config_ListView));
        assertTrue(listed, listed.contains("alice | Github") && listed.contains("carol"));
    }

    @Test
    public void widgetsWithNoAccountShowSoAndCopyOrPushNothing() throws Exception {
        configure(LargeTotpAuthenticatorWidgetProvider.class, LargeWidgetService.class);
        configure(TotpAuthenticatorWidgetProvider.class, WidgetDataService.class);
        // what the app stores once the last account is taken off the widgets
        prefs.setSharePrefs(host.app, "ADD_ITEM_WIDGETS", "[]");
        // Turned on so that the push-to-browser icon is clicked too.
        prefs.setSharePrefs(host.app, "EXTENSION_SWITCH", true);
        // Clears toasts from configuring, so the null check later sees only toasts from these
        // clicks.
        ShadowToast.reset();
        // host.id - 1 is the large widget and host.id is the compact one.
        for (int id = host.id - 1; id <= host.id; id++) {
            ListView rows = host.rows(id);
            assertEquals("No account selected", texts(rows));
            // On each kind, both a row click and the push icon are tried; neither may copy, show a
            // toast or start an activity.
            rows.performItemClick(rows.getChildAt(0), 0, 0);
            rows.getChildAt(0).findViewById(R.id.simple_widget_data_layout_push_to_browser).performClick();
            host.dispatch();
        }
        assertNull(clipboard());
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void homeSwipeActionAddsAndRemovesTheAccountOnlyWithAWidgetPlaced() throws Exception {
        // Material's static snackbar queue outlives a test: a snackbar another test left current (never
        // dismissed; its record may be collected) would keep this one queued behind it
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        // The accounts stored in setUp mark the first run as done, so follow ends on home.
        Activity home = AppRunner.follow(AppRunner.launch());
        View widgetAction = home.findViewById(R.id.main_account_swipe_action_widget);
        widgetAction.performClick();
        ShadowLooper.idleMainLooper();
        // With no widget placed, the swipe action only shows the no-widget message.
        assertTrue(texts(home.getWindow().getDecorView()).contains(home.getString(R.string.widget_no_error)));

        // The widget is placed but not configured; binding it is enough for the action to find it.
        host.place(TotpAuthenticatorWidgetProvider.class);
        widgetAction.performClick();
        host.dispatch();
        // The home list's first account, alice, is added, while bob, never chosen, stays out.
        assertTrue(widgetList(), widgetList().contains("\"alice\"") && !widgetList().contains("bob"));
        assertTrue(texts(home.getWindow().getDecorView()).contains(home.getString(R.string.widget_list_updated)));
        // A second press removes alice, leaving an empty JSON array.
        widgetAction.performClick();
        assertEquals("[]", widgetList());
    }
}
