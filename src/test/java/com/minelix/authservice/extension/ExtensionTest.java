package com.minelix.authservice.extension;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.minelix.authservice.R;
import com.minelix.authservice.controllers.Extension.ChromeLoginActivity;
import com.minelix.authservice.controllers.settings.GeneralSettingsActivity;
import com.minelix.authservice.controllers.widget.TotpAuthenticatorWidgetProvider;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.services.TOTPFirebaseMessagingService;
import com.minelix.authservice.start.AppRunner;
import com.minelix.authservice.widget.WidgetHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The browser extension link (paid): login, pushes into the database stand-in, login requests. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.HostAdapter.class, instrumentedPackages = {"com.minelix.authservice.helpers",
        "com.minelix.authservice.services", "com.minelix.authservice.controllers.widget"})
public class ExtensionTest {

    private static final String EMAIL = "alice@example.com";
    private final SharedPrefsHelper prefs = new SharedPrefsHelper();
    private ArrayList<TotpData> accounts;
    private WidgetHost host;
    private Application app;

    @Before
    public void setUp() {
        accounts = WidgetHost.storeAccounts();
        host = new WidgetHost();
        app = host.app;
        // FirebaseApp outlives Robolectric's application from test to test
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        // what the app stores after a purchase
        prefs.setSharePrefs(app, "PURCHASE_FLAG", true);
        prefs.setSharePrefs(app, "PURCHASE_SHOWCASE_FLAG", false);
        prefs.setSharePrefs(app, "PURCHASE_ORDER_FLAG", "GPA.0000-0000-0000-00000");
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /** Signs in on the extension login screen through the account chooser. */
    private void signIn(Activity login) throws Exception {
        // the sign-in button's own button takes the tap
        ((ViewGroup) login.findViewById(R.id.login_button)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(chooser.intent, shadowOf(login).getNextStartedActivity());
        shadowOf(login).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        ShadowLooper.idleMainLooper();
    }

    private Activity signIn() throws Exception {
        Activity login = AppRunner.start(new Intent(app, ChromeLoginActivity.class));
        signIn(login);
        return login;
    }

    /** The text stored at this path of the database document, decrypted as the extension does. */
    private String read(String path) throws Exception {
        File file = new File(app.getFilesDir(), "firebase-database.json");
        if (!file.exists()) {
            return null;
        }
        JsonElement node = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (String name : path.replace("{uid}", FirebaseAuth.getInstance().getCurrentUser().getUid()).split("/")) {
            node = node.getAsJsonObject().get(name);
            if (node == null) {
                return null;
            }
        }
        byte[] stored = Base64.getDecoder().decode(node.getAsString());
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        StringBuilder keyText = new StringBuilder();
        for (byte b : sha256.digest(EMAIL.getBytes(StandardCharsets.UTF_8))) {
            keyText.append(String.format("%02x", b));
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sha256.digest(keyText.toString().getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec(stored, 0, 16));
        return new String(cipher.doFinal(stored, 16, stored.length - 16), StandardCharsets.UTF_8);
    }

    /** Waits for the background write of a new value at this path and its listeners. */
    private String awaitWrite(String path, String before) throws Exception {
        String now = read(path);
        for (int i = 0; i < 300 && (now == null || now.equals(before)); i++) {
            Thread.sleep(10);
            now = read(path);
        }
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return now;
    }

    /** The one record at accounts/{uid}/0. */
    private JsonObject pushed(String before) throws Exception {
        JsonArray records = JsonParser.parseString(awaitWrite("accounts/{uid}/0", before)).getAsJsonArray();
        assertEquals(1, records.size());
        return records.get(0).getAsJsonObject();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void extensionLoginFromTheDrawerShowsTheAccountAndSignsOut() throws Exception {
        Activity home = AppRunner.follow(AppRunner.launch());
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_browser_extension, 0);
        Activity login = AppRunner.start(shadowOf(home).getNextStartedActivity());
        assertTrue(login instanceof ChromeLoginActivity);
        assertEquals(login.getString(R.string.google_login_text), text(login, R.id.login_text));

        signIn(login);
        assertEquals(EMAIL, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals(EMAIL, text(login, R.id.login_credentials_info));
        assertEquals(login.getString(R.string.all_step_completed_string_extension), text(login, R.id.login_text));
        assertTrue(prefs.getSharedPrefs(app, "EXTENSION_SWITCH", false));

        login.findViewById(R.id.login_logout_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(prefs.getSharedPrefs(app, "EXTENSION_SWITCH", true));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
    }

    @Test
    public void pushOneCodeFromAWidgetRowAndFromTheList() throws Exception {
        prefs.setSharePrefs(app, "EXTENSION_SWITCH", true);
        host.configure(TotpAuthenticatorWidgetProvider.class, 1);
        ListView rows = host.rows(host.id);
        // nobody signed in: the login screen, started from the widget's receiver
        rows.getChildAt(0).findViewById(R.id.simple_widget_data_layout_push_to_browser).performClick();
        host.dispatch();
        assertEquals(app.getString(R.string.toast_user_not_logged_in), ShadowToast.getTextOfLatestToast());
        Intent login = shadowOf(host.app).getNextStartedActivity();
        assertEquals(ChromeLoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        signIn(AppRunner.start(login));

        host.rows(host.id).getChildAt(0).findViewById(R.id.simple_widget_data_layout_push_to_browser).performClick();
        host.dispatch();
        JsonObject record = pushed(null);
        assertEquals(accounts.get(1).getUniqueId(), record.get("id").getAsString());
        assertEquals("bob", record.get("name").getAsString());
        assertEquals("Slack", record.get("issuer").getAsString());
        assertEquals("279037", record.get("code").getAsString());
        assertTrue(record.get("status").getAsBoolean());
        assertEquals(0, record.get("type").getAsInt());
        assertEquals("Pushed To Browser", ShadowToast.getTextOfLatestToast());

        Activity home = AppRunner.follow(AppRunner.launch());
        String before = read("accounts/{uid}/0");
        home.findViewById(R.id.totp_codes_list_item_push_to_browser_image).performClick();
        assertEquals("alice", pushed(before).get("name").getAsString());
        assertTrue(WidgetHost.texts(home.getWindow().getDecorView()).contains("Pushed To Browser"));

        // offline: only the network message
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        before = read("accounts/{uid}/0");
        home.findViewById(R.id.totp_codes_list_item_push_to_browser_image).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.internet_error_string), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(before, read("accounts/{uid}/0"));
    }

    private void togglePushNotifications(Activity settings) {
        settings.findViewById(R.id.browser_extension_push_notification_layout).performClick();
    }

    @Test
    public void pushNotificationSwitchSendsEveryAccountAndTheTokenOrAnEmptyList() throws Exception {
        signIn();
        Robolectric.buildService(TOTPFirebaseMessagingService.class).create().get().onNewToken("fcm-token-1");
        Activity settings = AppRunner.start(new Intent(app, GeneralSettingsActivity.class));
        togglePushNotifications(settings);
        JsonArray all = JsonParser.parseString(awaitWrite("accounts-full/{uid}/0", null)).getAsJsonArray();
        assertEquals(2, all.size());
        assertEquals("alice", all.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("--- ---", all.get(1).getAsJsonObject().get("code").getAsString());
        assertEquals("fcm-token-1", awaitWrite("accounts-full/{uid}/1", null));
        assertTrue(prefs.getSharedPrefs(app, "EXTENSION_PUSH_NOTIFICATION_SWITCH", false));

        togglePushNotifications(settings);
        assertEquals("[]", awaitWrite("accounts-full/{uid}/0", all.toString()));
        assertFalse(prefs.getSharedPrefs(app, "EXTENSION_PUSH_NOTIFICATION_SWITCH", true));
    }

    @Test
    public void newTokenIsStoredAndWithoutOneTheSwitchStaysOff() throws Exception {
        signIn();
        Activity settings = AppRunner.start(new Intent(app, GeneralSettingsActivity.class));
        togglePushNotifications(settings);
        assertEquals(app.getString(R.string.error_string), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getSharedPrefs(app, "EXTENSION_PUSH_NOTIFICATION_SWITCH", false));
        assertNull(read("accounts-full/{uid}/0"));

        Robolectric.buildService(TOTPFirebaseMessagingService.class).create().get().onNewToken("fcm-token-2");
        assertEquals("fcm-token-2", prefs.getSharedPrefs(app, "FCM_CLOUD_ID", ""));
    }

    private Notification.Action action(Notification notification, int label) {
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(app.getString(label))) {
                return action;
            }
        }
        throw new AssertionError("no action " + app.getString(label));
    }

    @Test
    public void loginRequestIsApprovedOrDeniedFromItsNotification() throws Exception {
        signIn();
        Map<String, String> data = new HashMap<>();
        data.put("account_id", accounts.get(1).getUniqueId());
        data.put("title", "Sign-in request");
        data.put("body", "Slack asks for a code");
        RemoteMessage message = new RemoteMessage.Builder("extension@fcm.googleapis.com").setData(data).build();
        TOTPFirebaseMessagingService service = Robolectric.buildService(TOTPFirebaseMessagingService.class).create().get();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        service.onMessageReceived(message);
        assertNull(shadowOf(notifications).getNotification(0));

        prefs.setSharePrefs(app, "EXTENSION_PUSH_NOTIFICATION_SWITCH", true);
        service.onMessageReceived(message);
        Notification request = shadowOf(notifications).getNotification(0);
        assertEquals("Sign-in request", request.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Slack asks for a code", request.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.default_notification_channel_id), request.getChannelId());

        action(request, R.string.notification_action_approve).actionIntent.send();
        host.dispatch();
        JsonObject approved = pushed(null);
        assertEquals("279037", approved.get("code").getAsString());
        assertTrue(approved.get("status").getAsBoolean());
        assertEquals(1, approved.get("type").getAsInt());
        assertEquals("Request Approved", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE));

        String before = read("accounts/{uid}/0");
        action(request, R.string.notification_action_deny).actionIntent.send();
        host.dispatch();
        JsonObject denied = pushed(before);
        assertEquals("--- ---", denied.get("code").getAsString());
        assertFalse(denied.get("status").getAsBoolean());
        Notification answered = shadowOf(notifications).getNotification(0);
        assertEquals("Request Denied", answered.extras.getString(Notification.EXTRA_TITLE));
        assertNull(answered.actions);
    }
}
