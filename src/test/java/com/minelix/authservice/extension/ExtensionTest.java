/*
 * Robolectric tests of the paid browser-extension link, covering sign-in, pushing codes into the
 * app's Firebase database file, and answering login requests from notifications. setUp resets
 * FirebaseApp onto the test application, stores the purchase flag and adds a Google account to the
 * shadow AccountManager, so signIn can answer the account chooser with that account. Pushes are
 * started from widget rows, the home list, the settings switch and notification actions, and are
 * written off the main thread. awaitWrite therefore polls read, which walks firebase-database.json
 * under the signed-in uid and decrypts the AES/CBC value with a key derived from EMAIL, then idles
 * the main looper so toasts and notifications arrive.
 */
package com.minelix.authservice.extension;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.minelix.authservice.R;
import com.minelix.authservice.controllers.Extension.ChromeLoginActivity;
import com.minelix.authservice.controllers.Extension.Encryption;
import com.minelix.authservice.controllers.settings.GeneralSettingsActivity;
import com.minelix.authservice.controllers.widget.TotpAuthenticatorWidgetProvider;
import com.minelix.authservice.helpers.SharedPrefsHelper;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The browser extension link (paid): login, pushes into the database stand-in, login requests. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.HostAdapter.class, instrumentedPackages = {"com.minelix.authservice.helpers",
        "com.minelix.authservice.services", "com.minelix.authservice.controllers.widget"})
public class ExtensionTest {

    // The account the chooser result names, and also the input of the key derivation in read, so
    // sign-in and decryption must use the same address.
    private static final String EMAIL = "alice@example.com";
    // Path of the pushed-record node; read replaces {uid} with the current user's uid, so this
    // path can only be read while someone is signed in.
    private static final String PUSHED = "accounts/{uid}/0";
    private final SharedPrefsHelper prefs = new SharedPrefsHelper();
    // Unique id of WidgetHost's second stored account, which the pushed records are expected to
    // carry as "id" and the login-request message sends as "account_id".
    private String bobId;
    private WidgetHost host;
    private Application app;

    @Before
    public void setUp() {
        // Index 1 picks the second stored account; the widget test below finds that account's
        // record behind the push button of widget row 0.
        bobId = WidgetHost.storeAccounts().get(1).getUniqueId();
        host = new WidgetHost();
        // Every prefs call, file, system service and started activity in these tests goes through
        // this one application.
        app = host.app;
        // FirebaseApp outlives each test's application
        FirebaseApp.clearInstancesForTest();
        // Initialising against this test's application lets FirebaseAuth.getInstance in the tests
        // and helpers resolve to it.
        FirebaseApp.initializeApp(app);
        // With the purchase stored, the drawer's extension item opens the login screen;
        // HomeScreenTest's drawer test shows the unpaid case going to TotpPremium instead.
        prefs.setSharePrefs(app, "PURCHASE_FLAG", true); // as the app stores a purchase
        // The chooser result in signIn names this address and type, so the account must already
        // exist in the shadow AccountManager for the login to resolve it.
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
    }

    @After
    public void tearDown() throws Exception {
        // Paired with the WidgetHost created in setUp, once per test.
        host.close();
    }

    /** Signs in on the extension login screen, choosing the Google account. */
    private void signIn(Activity login) {
        // the sign-in button's own button takes the tap
        ((ViewGroup) login.findViewById(R.id.login_button)).getChildAt(0).performClick();
        // The tap starts the account chooser for a result, and the intent is taken from that
        // queue.
        Intent chooser = shadowOf(login).getNextStartedActivityForResult().intent;
        // Robolectric also lists a for-result start among plain starts; taking it from there as
        // well empties that queue, so later getNextStartedActivity checks see only newer starts.
        assertEquals(chooser, shadowOf(login).getNextStartedActivity());
        // Answers the chooser as a successful pick, with the account name and type in the standard
        // AccountManager result keys.
        shadowOf(login).receiveResult(chooser, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        // Sign-in completes through posted callbacks, so the main looper is drained before the
        // caller checks the screen or prefs.
        ShadowLooper.idleMainLooper();
    }

    private void signIn() throws Exception {
        // Opens a fresh login screen directly, for tests that only need a signed-in user and not
        // the drawer route.
        signIn(AppRunner.start(new Intent(app, ChromeLoginActivity.class)));
    }

    /** The text stored at this path of the database document, decrypted as the extension does. */
    private String read(String path) throws Exception {
        File file = new File(app.getFilesDir(), "firebase-database.json");
        // No file yet gives a null node, and read then returns null, which awaitWrite treats as
        // nothing written.
        JsonElement node = file.exists() ? JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), UTF_8)) : null;
        // getCurrentUser must be non-null here, so read throws if called while signed out; the
        // tests only call it after signIn.
        for (String name : path.replace("{uid}", FirebaseAuth.getInstance().getCurrentUser().getUid()).split("/")) {
            // Each segment is one object key, and numbered segments such as "0" are keys too, e.g.
            // "accounts/{uid}/0" walks "accounts", the uid, then "0"; a missing key makes every
            // later step null.
            node = node == null ? null : node.getAsJsonObject().get(name);
        }
        if (node == null) {
            return null;
        }
        // The stored text is Base64 of a 16-byte IV followed by the ciphertext, which the next
        // lines split at offset 16.
        byte[] stored = Base64.getDecoder().decode(node.getAsString());
        // the key text is Encryption.sha256(email); the AES key is its SHA-256
        byte[] key = MessageDigest.getInstance("SHA-256").digest(Encryption.sha256(EMAIL).getBytes(UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(stored, 0, 16));
        // Decrypts only the bytes after the IV; the result is the plain JSON or string the app
        // pushed.
        return new String(cipher.doFinal(stored, 16, stored.length - 16), UTF_8);
    }

    /** Waits for a new value at this path, written in the background, and its listeners. */
    private String awaitWrite(String path, String before) throws Exception {
        // Polls up to 500 times at 10 ms, about 5 s, while the path is absent or still equals
        // before; passing null waits only for the value to appear.
        String now = read(path);
        for (int i = 0; i < 500 && (now == null || now.equals(before)); i++) {
            Thread.sleep(10);
            now = read(path);
        }
        // After the value lands, five rounds of 20 ms sleeps plus main-looper idles let the toasts
        // and notification updates that follow the write run before the asserts.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // On timeout this is the stale or null value, so the caller's assertEquals fails showing
        // what was last stored.
        return now;
    }

    /** These fields of each record in a JSON array, as "a b | c d". */
    private static String records(String json, String... names) {
        StringBuilder fields = new StringBuilder();
        // Each record must be a JSON object holding every requested name, or get(name) returns
        // null and getAsString throws.
        for (JsonElement record : JsonParser.parseString(json).getAsJsonArray()) {
            // Records are joined as " |", then each field adds a leading space, e.g. records x,1
            // and y,2 build " x 1 | y 2", which the trim turns into "x 1 | y 2".
            fields.append(fields.length() > 0 ? " |" : "");
            for (String name : names) {
                fields.append(' ').append(record.getAsJsonObject().get(name).getAsString());
            }
        }
        return fields.toString().trim();
    }

    @Test
    public void extensionLoginFromTheDrawerShowsTheAccountAndSignsOut() throws Exception {
        Activity home = AppRunner.follow(AppRunner.launch());
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_browser_extension, 0);
        // The login screen comes from the intent the drawer started, so this also checks that the
        // drawer started it.
        Activity login = AppRunner.start(shadowOf(home).getNextStartedActivity());
        signIn(login);
        assertEquals(EMAIL, ((TextView) login.findViewById(R.id.login_credentials_info)).getText().toString());
        // A successful sign-in turns the extension switch on.
        assertTrue(prefs.getSharedPrefs(app, "EXTENSION_SWITCH", false));

        login.findViewById(R.id.login_logout_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(prefs.getSharedPrefs(app, "EXTENSION_SWITCH", true));
        // After sign-out the sign-in button is shown again, ready for the next login.
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
    }

    @Test
    public void pushOneCodeFromAWidgetRowAndFromTheList() throws Exception {
        // Set directly because nobody has signed in yet; the widget's push button is exercised
        // here with the switch on.
        prefs.setSharePrefs(app, "EXTENSION_SWITCH", true);
        // Configures widget id 1 with this provider so host.rows(host.id) can return its list
        // rows.
        host.configure(TotpAuthenticatorWidgetProvider.class, 1);
        // nobody signed in: the login screen, started from the widget's receiver
        host.rows(host.id).getChildAt(0).findViewById(R.id.simple_widget_data_layout_push_to_browser).performClick();
        // The click is a broadcast; dispatch delivers it to the widget's receiver, which reacts
        // with the toast and the login start.
        host.dispatch();
        assertEquals(app.getString(R.string.toast_user_not_logged_in), ShadowToast.getTextOfLatestToast());
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(ChromeLoginActivity.class.getName(), login.getComponent().getClassName());
        // The receiver starts the login from an application context, where a new-task flag is set
        // on the intent.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        signIn(AppRunner.start(login));

        host.rows(host.id).getChildAt(0).findViewById(R.id.simple_widget_data_layout_push_to_browser).performClick();
        host.dispatch();
        // Expected fields: the code stored without its space, status "true" and type "0" for a
        // direct push, while an approved request later writes type "1".
        assertEquals(bobId + " bob Slack 279037 true 0", records(awaitWrite(PUSHED, null), "id", "name", "issuer", "code", "status", "type"));
        assertEquals("Pushed To Browser", ShadowToast.getTextOfLatestToast());

        Activity home = AppRunner.follow(AppRunner.launch());
        // Remembering the current value lets awaitWrite wait for a changed value rather than
        // accept the widget's earlier record.
        String before = read(PUSHED);
        home.findViewById(R.id.totp_codes_list_item_push_to_browser_image).performClick();
        assertEquals("alice", records(awaitWrite(PUSHED, before), "name"));

        // offline: only the network message
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        before = read(PUSHED);
        home.findViewById(R.id.totp_codes_list_item_push_to_browser_image).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.internet_error_string), ShadowToast.getTextOfLatestToast());
        // Offline, the push neither starts the login screen nor writes anything.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(before, read(PUSHED));
    }

    @Test
    public void pushNotificationSwitchNeedsTheTokenThenSendsEveryAccountOrAnEmptyList() throws Exception {
        signIn();
        View pushSwitch = AppRunner.start(new Intent(app, GeneralSettingsActivity.class))
                .findViewById(R.id.browser_extension_push_notification_layout);
        // Signed in, but no FCM token has been stored yet.
        pushSwitch.performClick();
        assertEquals(app.getString(R.string.error_string), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getSharedPrefs(app, "EXTENSION_PUSH_NOTIFICATION_SWITCH", false));
        // The failed tap wrote nothing under accounts-full.
        assertNull(read("accounts-full/{uid}/0"));

        // The service stores the new token in FCM_CLOUD_ID, which the switch checks before sending
        // anything.
        Robolectric.buildService(TOTPFirebaseMessagingService.class).create().get().onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", prefs.getSharedPrefs(app, "FCM_CLOUD_ID", ""));
        pushSwitch.performClick();
        // This tap sends an empty list and leaves the switch off; the next tap sends the accounts
        // and turns it on.
        assertEquals("[]", awaitWrite("accounts-full/{uid}/0", null));
        assertFalse(prefs.getSharedPrefs(app, "EXTENSION_PUSH_NOTIFICATION_SWITCH", true));
        pushSwitch.performClick();
        // With push notifications on, every account is sent with "---" in place of its code, in
        // stored order.
        assertEquals("alice --- --- | bob --- ---", records(awaitWrite("accounts-full/{uid}/0", "[]"), "name", "code"));
        // Index 1 of the same node carries the device token alongside the account list at index 0.
        assertEquals("fcm-token-1", read("accounts-full/{uid}/1"));
        assertTrue(prefs.getSharedPrefs(app, "EXTENSION_PUSH_NOTIFICATION_SWITCH", false));
    }

    @Test
    public void pushNotificationSwitchSignedOutAsksToSignInOnceAndReportsTheFailure() throws Exception {
        Robolectric.buildService(TOTPFirebaseMessagingService.class).create().get().onNewToken("fcm-token-1");
        AppRunner.start(new Intent(app, GeneralSettingsActivity.class)).findViewById(R.id.browser_extension_push_notification_layout).performClick();
        ShadowLooper.idleMainLooper();
        // Signed out, the tap starts the login screen exactly once, as the following null assert
        // shows.
        assertEquals(ChromeLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The failure is also reported by a toast, even though the login screen was started.
        assertEquals(app.getString(R.string.error_string), ShadowToast.getTextOfLatestToast());
    }

    /** Taps the notification's action with this label. */
    private void tap(Notification notification, int label) throws Exception {
        // Actions are matched by their visible label, so a label that matches nothing sends no
        // intent.
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(app.getString(label))) {
                action.actionIntent.send();
            }
        }
        // The action's PendingIntent is a broadcast here, which dispatch hands to its receiver.
        host.dispatch();
    }

    @Test
    public void loginRequestIsApprovedOrDeniedFromItsNotification() throws Exception {
        signIn();
        // The message carries the account id and the notification's title and body as data
        // entries.
        RemoteMessage message = new RemoteMessage.Builder("extension@fcm.googleapis.com").addData("account_id", bobId)
                .addData("title", "Sign-in request").addData("body", "Slack asks for a code").build();
        TOTPFirebaseMessagingService service = Robolectric.buildService(TOTPFirebaseMessagingService.class).create().get();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        service.onMessageReceived(message);
        // With the push-notification switch still off, the message posts nothing under id 0.
        assertNull(shadowOf(notifications).getNotification(0));

        prefs.setSharePrefs(app, "EXTENSION_PUSH_NOTIFICATION_SWITCH", true);
        service.onMessageReceived(message);
        // Notification id 0 is the one the request posts, and later answers replace it under the
        // same id.
        Notification request = shadowOf(notifications).getNotification(0);
        assertEquals("Sign-in request", request.extras.getString(Notification.EXTRA_TITLE));

        tap(request, R.string.notification_action_approve);
        // Approving pushes the account's real code with status "true" and type "1".
        assertEquals("279037 true 1", records(awaitWrite(PUSHED, null), "code", "status", "type"));
        assertEquals("Request Approved", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE));

        // The current value lets the next wait detect the deny record replacing the approval.
        String before = read(PUSHED);
        // The deny action of the original request still fires after the approval replaced the
        // notification.
        tap(request, R.string.notification_action_deny);
        // A denial writes "---" for both code and status fields and "false" as the status flag, as
        // the three fields read here show.
        assertEquals("--- --- false", records(awaitWrite(PUSHED, before), "code", "status"));
        Notification answered = shadowOf(notifications).getNotification(0);
        assertEquals("Request Denied", answered.extras.getString(Notification.EXTRA_TITLE));
        // The answered notification has no actions left, so it cannot be answered twice.
        assertNull(answered.actions);
    }
}
