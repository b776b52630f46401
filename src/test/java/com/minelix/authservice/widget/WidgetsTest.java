package com.minelix.authservice.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.home.HomeActivity;
import com.minelix.authservice.controllers.settings.PasscodeCheckActivity;
import com.minelix.authservice.controllers.widget.AppWidgetConfiguration;
import com.minelix.authservice.controllers.widget.DarkCompactWidgetConfiguration;
import com.minelix.authservice.controllers.widget.DarkCompactWidgetProvider;
import com.minelix.authservice.controllers.widget.DarkLargeWidgetConfiguration;
import com.minelix.authservice.controllers.widget.DarkLargeWidgetProvider;
import com.minelix.authservice.controllers.widget.LargeTotpAuthenticatorWidgetProvider;
import com.minelix.authservice.controllers.widget.LargeWidgetConfiguration;
import com.minelix.authservice.controllers.widget.TotpAuthenticatorWidgetProvider;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.services.DarkCompactWidgetService;
import com.minelix.authservice.services.DarkWidgetService;
import com.minelix.authservice.services.LargeWidgetService;
import com.minelix.authservice.services.WidgetDataService;
import com.minelix.authservice.start.AppRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home-screen widgets, placed, configured and clicked as a launcher does (WidgetHost). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.HostAdapter.class, instrumentedPackages = {"com.minelix.authservice.helpers",
        "com.minelix.authservice.services", "com.minelix.authservice.controllers.widget"})
public class WidgetsTest {

    private static final String CODE = "279 037";
    private WidgetHost host;

    @Before
    public void setUp() {
        WidgetHost.storeAccounts();
        host = new WidgetHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /** Configures a new widget with bob (listed with alice): its rows. */
    private ListView configure(Class<?> provider, Class<?> service) throws Exception {
        Activity config = host.configure(provider, 1);
        String listed = WidgetHost.texts(config.findViewById(R.id.app_widget_config_ListView));
        assertTrue(listed, listed.contains("alice | Github") && listed.contains("bob | Slack"));
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(service.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        String stored = new SharedPrefsHelper().getSharedPrefs(host.app, "ADD_ITEM_WIDGETS", "");
        assertTrue(stored, stored.contains("\"bob\"") && !stored.contains("alice"));
        return host.rows(host.id);
    }

    /** The logo opens the app through the lock; "add more" opens this kind's configuration. */
    private void header(Class<?> config) {
        View widget = host.view(host.id);
        widget.findViewById(R.id.layout_widget_list_view_image_view).performClick();
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals(PasscodeCheckActivity.class.getName(), open.getComponent().getClassName());
        assertNull(open.getStringExtra("PATH"));
        widget.findViewById(R.id.add_more_parent).performClick();
        Intent addMore = shadowOf(host.app).getNextStartedActivity();
        assertEquals(config.getName(), addMore.getComponent().getClassName());
        assertEquals(host.id, addMore.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    private void compactKind(Class<?> provider, Class<?> service, Class<?> config) throws Exception {
        ListView rows = configure(provider, service);
        assertEquals("bob | Slack", WidgetHost.texts(rows));
        rows.getChildAt(0).findViewById(R.id.simple_widget_data_layout_lock_icon).performClick();
        rows = host.rows(host.id);
        assertEquals(CODE + " | 10", WidgetHost.texts(rows));
        rows.getChildAt(0).findViewById(R.id.simple_widget_data_layout_lock_icon).performClick();
        assertEquals("bob | Slack", WidgetHost.texts(host.rows(host.id)));
        host.rows(host.id).getChildAt(0).findViewById(R.id.simple_widget_data_layout_lock_icon).performClick();
        assertEquals(CODE + " | 10", WidgetHost.texts(host.rows(host.id)));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals("bob | Slack", WidgetHost.texts(host.rows(host.id)));
        header(config);
    }

    private void largeKind(Class<?> provider, Class<?> service, Class<?> config) throws Exception {
        assertEquals(CODE + " | bob | Slack", WidgetHost.texts(configure(provider, service)));
        assertEquals("10", ((TextView) host.view(host.id).findViewById(R.id.widget_list_view_timer)).getText().toString());
        header(config);
    }

    @Test
    public void lightCompactWidgetRevealsTheChosenAccountForTwoMinutes() throws Exception {
        compactKind(TotpAuthenticatorWidgetProvider.class, WidgetDataService.class, AppWidgetConfiguration.class);
    }

    @Test
    public void darkCompactWidgetRevealsTheChosenAccountForTwoMinutes() throws Exception {
        compactKind(DarkCompactWidgetProvider.class, DarkCompactWidgetService.class, DarkCompactWidgetConfiguration.class);
    }

    @Test
    public void largeWidgetShowsTheChosenAccountWithItsCode() throws Exception {
        largeKind(LargeTotpAuthenticatorWidgetProvider.class, LargeWidgetService.class, LargeWidgetConfiguration.class);
    }

    @Test
    public void darkLargeWidgetShowsTheChosenAccountWithItsCode() throws Exception {
        largeKind(DarkLargeWidgetProvider.class, DarkWidgetService.class, DarkLargeWidgetConfiguration.class);
    }

    private String clipboard() {
        ClipboardManager clipboard = host.app.getSystemService(ClipboardManager.class);
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    @Test
    public void copyFromRevealedCompactRowAndFromLargeRow() throws Exception {
        ListView rows = configure(DarkCompactWidgetProvider.class, DarkCompactWidgetService.class);
        rows.getChildAt(0).findViewById(R.id.simple_widget_data_layout_lock_icon).performClick();
        host.rows(host.id).getChildAt(0).findViewById(R.id.simple_widget_data_layout_clipboard_icon).performClick();
        host.dispatch();
        assertEquals("279037", clipboard());
        assertEquals("Copied 279037 to clipboard", ShadowToast.getTextOfLatestToast());

        host.app.getSystemService(ClipboardManager.class).clearPrimaryClip();
        rows = configure(DarkLargeWidgetProvider.class, DarkWidgetService.class);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        host.dispatch();
        assertEquals("279037", clipboard());
    }

    @Test
    public void nothingChosenKeepsTheScreenAndEmptyWidgetsCopyOrPushNothing() throws Exception {
        Activity config = host.place(LargeTotpAuthenticatorWidgetProvider.class);
        config.findViewById(R.id.layout_widget_config_button).performClick();
        assertFalse(config.isFinishing());
        assertEquals("Please select at least one key to continue", ShadowToast.getTextOfLatestToast());

        configure(LargeTotpAuthenticatorWidgetProvider.class, LargeWidgetService.class);
        int large = host.id;
        configure(TotpAuthenticatorWidgetProvider.class, WidgetDataService.class);
        // what the app stores once the last account is taken off the widgets
        new SharedPrefsHelper().setSharePrefs(host.app, "ADD_ITEM_WIDGETS", "[]");
        new SharedPrefsHelper().setSharePrefs(host.app, "EXTENSION_SWITCH", true);
        ShadowToast.reset();
        for (int id : new int[]{large, host.id}) {
            ListView rows = host.rows(id);
            View row = rows.getChildAt(0);
            assertEquals("No account selected", WidgetHost.texts(row));
            rows.performItemClick(row, 0, 0);
            row.findViewById(R.id.simple_widget_data_layout_push_to_browser).performClick();
            host.dispatch();
        }
        assertNull(clipboard());
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void homeSwipeActionAddsAndRemovesTheAccountOnlyWithAWidgetPlaced() throws Exception {
        Activity home = AppRunner.follow(AppRunner.launch());
        assertTrue(home instanceof HomeActivity);
        View widgetAction = home.findViewById(R.id.main_account_swipe_action_widget);
        widgetAction.performClick();
        ShadowLooper.idleMainLooper();
        String shown = WidgetHost.texts(home.getWindow().getDecorView());
        assertTrue(shown, shown.contains(home.getString(R.string.widget_no_error)));

        host.place(TotpAuthenticatorWidgetProvider.class);
        widgetAction.performClick();
        host.dispatch();
        String stored = new SharedPrefsHelper().getSharedPrefs(host.app, "ADD_ITEM_WIDGETS", "");
        assertTrue(stored, stored.contains("\"alice\"") && !stored.contains("bob"));
        shown = WidgetHost.texts(home.getWindow().getDecorView());
        assertTrue(shown, shown.contains(home.getString(R.string.widget_list_updated)));
        widgetAction.performClick();
        assertEquals("[]", new SharedPrefsHelper().getSharedPrefs(host.app, "ADD_ITEM_WIDGETS", ""));
    }
}
