/*
 * Robolectric tests that start the app at its home screen and use the navigation drawer to reach
 * the premium, FAQ and feature screens. They check started intents, toasts, shared preferences and
 * the text of views. A store answer is delivered by using reflection to reach the premium
 * activity's billing client and calling its PurchasesUpdatedListener directly, then idling the
 * main looper so the resulting UI work runs. The sale tests point the static
 * ApplicationSettings.PREMIUM_PRODUCT_HOST at a local ProductServer that serves a JSON file. The
 * @After method resets that host and BaseActivity.activeProduct, since both are static and would
 * otherwise carry over into later tests.
 */
package com.minelix.authservice.premium;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.minelix.authservice.R;
import com.minelix.authservice.constant.ApplicationSettings;
import com.minelix.authservice.controllers.Extension.ChromeLoginActivity;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.controllers.settings.GeneralSettingsActivity;
import com.minelix.authservice.driveSync.DriveLoginActivity;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.driveSyncHelper.FaqActivity;
import com.minelix.authservice.helpers.driveSyncHelper.SyncFeaturesActivity;
import com.minelix.authservice.helpers.driveSyncHelper.SyncFeaturesImages;
import com.minelix.authservice.helpers.driveSyncHelper.TotpPremium;
import com.minelix.authservice.helpers.iap.IapProductDetails;
import com.minelix.authservice.start.AppRunner;
import com.minelix.authservice.start.TestAccounts;
import com.minelix.authservice.viewHelpers.adapters.SyncFeaturesRecyclerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ProductServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The premium screen, buying (unpaid, and a purchase the test hands over), restoring, the FAQ and the sale offer. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * Gives each test a fresh directory for the sale data file, which JUnit deletes after the
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Home activity of the latest launchForSale call; the sale tests start the premium screen from
     * it.
     */
    Activity saleHome;

    /**
     * The %d is purchaseState, read by the billing library's Purchase class: these tests pass 1
     * for a completed purchase and 2 for a pending one. The orderId is the value later expected
     * under PURCHASE_ORDER_FLAG.
     */
    static final String PURCHASE = "{\"orderId\":\"GPA.1234\",\"purchaseToken\":\"t1\",\"productId\":\"premium_sync_extension\",\"purchaseState\":%d}";

    @Test
    public void drawerOpensThePremiumPagesAndHelpOpensTheFaq() throws Exception {
        Activity home = home();
        // Each pair holds a drawer item and the pager page the premium screen must open on: drive
        // sync on page 0, browser extension on page 1.
        int[][] items = {{R.id.nav_drive_sync, 0}, {R.id.nav_browser_extension, 1}};
        // Declared outside the loop so that the help click below acts on the last screen opened,
        // the browser extension one.
        Activity premium = null;
        for (int[] item : items) {
            drawer(home, item[0]);
            premium = AppRunner.show(AppRunner.start(started(home, TotpPremium.class)));
            assertEquals(item[1], ((ViewPager) premium.findViewById(R.id.premium_root_view_pager)).getCurrentItem());
            Fragment page = page(premium);
            assertNotNull(((ImageView) page.getView().findViewById(R.id.totp_premium_banner)).getDrawable());
            // Each page must list five feature rows, so changing that list means changing this
            // count.
            assertEquals(5, ((RecyclerView) page.getView().findViewById(R.id.info_items)).getAdapter().getItemCount());
        }
        // The toolbar help button must start FaqActivity; started() throws if no such intent was
        // queued.
        premium.findViewById(R.id.activity_faq_toolbar_help).performClick();
        started(premium, FaqActivity.class);
    }

    @Test
    public void buyingThroughTheStoreStandInFailsAndStoreErrorsUnlockNothing() throws Exception {
        Activity home = home();
        drawer(home, R.id.nav_drive_sync);
        Activity premium = AppRunner.start(started(home, TotpPremium.class));
        // The price is read by reflection from the activity's iapProductDetails field and must
        // also appear in the purchase button's text.
        assertEquals("4.99", ((IapProductDetails) field(premium, "iapProductDetails")).price);
        assertTrue(texts(premium.findViewById(R.id.purchase_button_parent)).contains("4.99"));
        // In the test environment the purchase click does not complete a purchase; it only shows
        // the general error toast.
        premium.findViewById(R.id.purchase_button).performClick();
        assertEquals(premium.getString(R.string.iap_general_error), ShadowToast.getTextOfLatestToast());
        hand(premium, 12, null); // store answers the test hands over: a code with no message of its own,
        assertEquals(premium.getString(R.string.iap_general_error), ShadowToast.getTextOfLatestToast());
        hand(premium, 0, String.format(PURCHASE, 2)); // and a pending purchase
        assertEquals("Purchase pending. Click 'Restore Purchase' to check the status.", ShadowToast.getTextOfLatestToast());
        // Neither store answer may set the paid flag or close the screen; the two checks are
        // combined, so a failure does not say which one failed.
        assertFalse(flag("PURCHASE_FLAG") || premium.isFinishing());
        // While unpaid, the browser extension entry still has to lead to the premium screen and
        // not to a setup screen.
        drawer(home, R.id.nav_browser_extension);
        started(home, TotpPremium.class);
    }

    @Test
    public void handedPurchaseIsAcknowledgedStoredAndLeadsToTheSetupScreens() throws Exception {
        Activity home = home();
        drawer(home, R.id.nav_browser_extension);
        Activity premium = AppRunner.start(started(home, TotpPremium.class));
        premium.findViewById(R.id.purchase_button).performClick();
        // State 1 makes the app treat the purchase as completed: it sets the flag, stores the
        // order id, shows a toast and finishes the screen.
        hand(premium, 0, String.format(PURCHASE, 1));
        assertTrue(flag("PURCHASE_FLAG"));
        assertEquals("GPA.1234", new SharedPrefsHelper().getSharedPrefs(premium, "PURCHASE_ORDER_FLAG", ""));
        assertEquals("Product Purchased Successfully!", ShadowToast.getTextOfLatestToast());
        assertTrue(premium.isFinishing());

        // Indexed by the DEFAULT extra: "0" must lead to DriveLoginActivity and "1" to
        // ChromeLoginActivity once paid.
        Class<?>[] setups = {DriveLoginActivity.class, ChromeLoginActivity.class};
        for (int page = 0; page < 2; page++) {
            // The DEFAULT extra is passed as a String built from the loop index.
            premium = AppRunner.start(new Intent(home, TotpPremium.class).putExtra("DEFAULT", "" + page));
            premium.findViewById(R.id.purchase_button).performClick();
            started(premium, setups[page]);
        }
        // Once paid, both drawer entries skip the premium screen and start the setup screens
        // directly.
        drawer(home, R.id.nav_browser_extension);
        started(home, ChromeLoginActivity.class);
        drawer(home, R.id.nav_drive_sync);
        assertTrue(AppRunner.show(AppRunner.start(started(home, DriveLoginActivity.class))) instanceof DriveLoginActivity);
    }

    @Test
    public void restoreWithNoPurchaseOnRecordSaysSoAndClearsTheFlag() throws Exception {
        Activity premium = AppRunner.start(new Intent(home(), TotpPremium.class));
        SharedPrefsHelper prefs = new SharedPrefsHelper();
        // A stale order id is stored first so that clearing it on restore can be seen.
        prefs.setSharePrefs(premium, "PURCHASE_ORDER_FLAG", "GPA.old");
        premium.findViewById(R.id.restore_purchase).performClick();
        // Lets the restore result that was posted to the main looper run before the toast is read.
        ShadowLooper.idleMainLooper();
        assertEquals("No previous purchases found.", ShadowToast.getTextOfLatestToast());
        // The default "x" differs from the expected "", so this proves the key was written empty
        // rather than left missing.
        assertEquals("", prefs.getSharedPrefs(premium, "PURCHASE_ORDER_FLAG", "x"));
        // The showcase flag is set even though nothing was restored.
        assertTrue(flag("PURCHASE_SHOWCASE_FLAG"));
        assertFalse(flag("PURCHASE_FLAG") || premium.isFinishing());
    }

    @Test
    public void faqTabsFollowDefaultAndRowsExpandAndCollapse() throws Exception {
        Activity home = home();
        drawer(home, R.id.nav_faq);
        Activity faq = AppRunner.start(started(home, FaqActivity.class));
        // Opened from the drawer, the FAQ has three tabs, and the first tab's list holds ten
        // questions.
        assertEquals(3, ((TabLayout) faq.findViewById(R.id.tabLayout)).getTabCount());
        assertEquals(10, ((RecyclerView) page(faq).getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        Activity settings = AppRunner.start(new Intent(home, GeneralSettingsActivity.class));
        settings.findViewById(R.id.drive_sync_layout_faq_image_view).performClick(); // DEFAULT "1"
        faq = AppRunner.start(started(settings, FaqActivity.class));
        // First row of the page selected by DEFAULT "1", whose first question is the paid FAQ's
        // first.
        View row = ((RecyclerView) page(faq).getView().findViewById(R.id.recycler_view)).getChildAt(0);
        String question = faq.getString(R.string.paid_faq_ques_1_string);
        // A collapsed row shows only the question; a click adds the answer, so texts() then joins
        // the two with " | ".
        assertEquals(question, texts(row));
        row.findViewById(R.id.faq_question_parent).performClick();
        assertEquals(question + " | " + faq.getString(R.string.paid_faq_ans_1_string), texts(row));
        assertEquals(View.VISIBLE, row.findViewById(R.id.faq_down_arrow).getVisibility());
        row.findViewById(R.id.faq_question_parent).performClick();
        assertEquals(question, texts(row));
    }

    @Test
    public void featureImagesScreenOpensAndCloses() throws Exception {
        // INDEX is passed as a String, here the first image.
        Activity images = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), SyncFeaturesImages.class).putExtra("INDEX", "0"));
        images.findViewById(R.id.activity_faq_toolbar_close_button).performClick();
        assertTrue(images.isFinishing());
    }

    @Test
    public void aFaqRowReusedForAnotherQuestionStartsClosed() throws Exception {
        Activity home = home();
        drawer(home, R.id.nav_faq);
        Activity faq = AppRunner.start(started(home, FaqActivity.class));
        RecyclerView list = page(faq).getView().findViewById(R.id.recycler_view);
        View row = list.getChildAt(0);
        row.findViewById(R.id.faq_question_parent).performClick();
        // Rebinding the expanded row to position 1 must reset it: only the second question shows,
        // with the right arrow.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(row), 1); // what a scroll does with the row
        assertEquals(faq.getString(R.string.normal_faq_que_2_string), texts(row));
        assertEquals(View.VISIBLE, row.findViewById(R.id.faq_right_arrow).getVisibility());
    }

    @Test
    public void featureSliderShowsEachImageAndATapOpensIt() throws Exception {
        Activity features = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), SyncFeaturesActivity.class));
        RecyclerView slider = features.findViewById(R.id.slider2);
        // The slider's adapter is replaced by one holding a single known drawable, so the row and
        // its image are predictable.
        slider.setAdapter(new SyncFeaturesRecyclerView(features.getApplicationContext(), new ArrayList<>(Collections.singletonList(R.drawable.alert_dialog_icon))));
        // Lets the RecyclerView lay out its child before it is read.
        ShadowLooper.idleMainLooper();
        ImageView image = slider.getChildAt(0).findViewById(R.id.sync_image_item);
        // Robolectric records the resource id a drawable was created from.
        assertEquals(R.drawable.alert_dialog_icon, shadowOf(image.getDrawable()).getCreatedFromResId());
        image.performClick();
        // A tap passes the row position as a String INDEX extra, "0" for the first row.
        assertEquals("0", started(features, SyncFeaturesImages.class).getStringExtra("INDEX"));
    }

    @Test
    public void activeSaleShowsTheDialogOnACountedLaunchAndTheStruckPrice() throws Exception {
        // Active sale whose active_till lies ten days ahead.
        ProductServer server = sale("true");
        // The first two launches must show no sale dialog even though the sale is active.
        assertNull(launchForSale());
        assertNull(launchForSale());
        Dialog dialog = launchForSale(); // the third launch is a counted one
        // Black and Friday come from the two name substrings, 25% from discount_value, and 9 days
        // from an end time written ten days ahead.
        assertTrue(texts(dialog.getWindow().getDecorView()).startsWith("Black | Friday | Save 25% on Premium | 9 Days left"));

        // Cleared so that the premium screen's own product fetch sets it again.
        BaseActivity.activeProduct = null;
        dialog.findViewById(R.id.explore_premium_button).performClick();
        Activity premium = AppRunner.start(started(saleHome, TotpPremium.class));
        TextView original = premium.findViewById(R.id.purchase_button_original_price);
        // The struck price appears only after the product answer arrives, so the test polls for
        // it.
        await(() -> original.getVisibility() == View.VISIBLE);
        assertEquals("6.65", original.getText().toString()); // 4.99 is 25% off 6.65
        assertTrue((original.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // The discount text carries a leading space and a closing parenthesis, as rendered inside
        // the button.
        assertEquals(" 4.99)", ((TextView) premium.findViewById(R.id.purchase_button_discount_price)).getText().toString());
        server.stop();
    }

    @Test
    public void noSaleOrTheServerDownShowsNothing() throws Exception {
        // Sale status "false"; the launch counter is preset to 2 so the last assertion shows these
        // launches leave it alone.
        ProductServer server = sale("false");
        new SharedPrefsHelper().setSharePrefs(RuntimeEnvironment.getApplication(), "BLACK_FRIDAY_MODAL", 2);
        // Run 0 reads status "false" from the server; the server is stopped at the end of run 0,
        // so run 1 finds it down.
        for (int run = 0; run < 2; run++) {
            assertNull(launchForSale());
            BaseActivity.activeProduct = null;
            Activity premium = AppRunner.start(new Intent(saleHome, TotpPremium.class));
            TextView price = premium.findViewById(R.id.purchase_button_discount_price);
            // Waits both for a product and for the price text to be filled, since the two can
            // arrive in separate steps.
            await(() -> BaseActivity.activeProduct != null && price.getText().length() > 0);
            assertEquals(" 4.99)", price.getText().toString());
            // Without a sale, the original price is hidden.
            assertEquals(View.GONE, premium.findViewById(R.id.purchase_button_original_price).getVisibility());
            server.stop();
        }
        // Even after the run with the server down, the product in effect has status "false", so no
        // sale applies.
        assertEquals("false", BaseActivity.activeProduct.getStatus());
        assertEquals(2, (int) new SharedPrefsHelper().getSharedPrefs(saleHome, "BLACK_FRIDAY_MODAL", 0));
    }

    // the vendor's product endpoint, served by the stand-in from a data file, with a sale of this status
    ProductServer sale(String status) throws Exception {
        // Writes the product JSON that the server will return.
        File data = folder.newFile();
        // Pattern with milliseconds and a ±hh:mm offset, ten days from now.
        String till = OffsetDateTime.now().plusDays(10).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx"));
        // Single quotes keep the JSON readable in Java source and are swapped for double quotes
        // before writing the UTF-8 bytes.
        Files.write(data.toPath(), ("{'productId':'premium_sync_extension','sale_id':'bf-1','status':'" + status + "','discount_value':'25',"
                + "'sale_name_substring_1':'Black','sale_name_substring_2':'Friday','header_text_color':'#212121','active_till':'" + till + "'}")
                .replace('\'', '"').getBytes("UTF-8"));
        ProductServer server = new ProductServer(data);
        // start() returns the base address; the static setting makes every screen in the test use
        // this server.
        ApplicationSettings.PREMIUM_PRODUCT_HOST = server.start();
        return server;
    }

    @After
    public void defaultProduct() {
        // Restores the host after each test, because the static field outlives a single test in
        // the same JVM.
        ApplicationSettings.PREMIUM_PRODUCT_HOST = "https://www.vendor.example";
        BaseActivity.setActiveProductToDefault();
    }

    // launches the app to the home screen, waits for the sale answer and returns the sale dialog, if shown
    Dialog launchForSale() throws Exception {
        // Clears the recorded dialogs so that only those from this launch are searched.
        ShadowDialog.reset();
        // Cleared so that the wait below passes only once this launch has received its product.
        BaseActivity.activeProduct = null;
        saleHome = home();
        await(() -> BaseActivity.activeProduct != null);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The sale dialog is recognised by its black_friday_sub_title view; any other dialog
            // is skipped.
            if (dialog.findViewById(R.id.black_friday_sub_title) != null) {
                return dialog;
            }
        }
        return null;
    }

    static Activity home() throws Exception {
        TestAccounts.store("alice", "Github");
        return AppRunner.follow(AppRunner.launch());
    }

    // hands a store answer to the app's own PurchasesUpdatedListener, as the store does after a purchase flow
    static void hand(Activity premium, int code, String purchaseJson) throws Exception {
        // Reaches premium.inAppPurchaseHelper.billingClient.purchasesUpdatedListener by
        // reflection, so renaming any of these fields makes the tests throw NoSuchFieldException.
        Object client = field(field(premium, "inAppPurchaseHelper"), "billingClient");
        ((PurchasesUpdatedListener) field(client, "purchasesUpdatedListener")).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(code).build(),
                purchaseJson == null ? null : Collections.singletonList(new Purchase(purchaseJson, "sig")));
        // Runs the UI work the listener posted, such as toasts and finish(), before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so a field inherited from a
        // superclass is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 polls with a 20 ms sleep, about 10 seconds, idling the main looper each time
        // so that callbacks posted from background threads can run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Checks once more so that a timeout fails here with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Triggers the menu item's action directly, as a selection would, without opening the drawer.
     */
    public static void drawer(Activity home, int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    // the intent the app started for this screen, skipping those started before it
    public static Intent started(Activity activity, Class<?> screen) {
        // Idles first so that intents started by posted work are already queued.
        ShadowLooper.idleMainLooper();
        Intent intent;
        do {
            // Each call takes the next queued intent, so earlier screens are dropped; if the
            // wanted screen never started, this returns null and getComponent() throws.
            intent = shadowOf(activity).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(screen.getName()));
        return intent;
    }

    /**
     * Returns the first resumed fragment, relying on the page being shown as the only one resumed.
     */
    public static Fragment page(Activity activity) { // the pager's current page
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment.isResumed()) {
                return fragment;
            }
        }
        throw new AssertionError("no page shown");
    }

    public static boolean flag(String key) {
        // A missing key reads as false, that is, not set.
        return (boolean) new SharedPrefsHelper().getSharedPrefs(RuntimeEnvironment.getApplication(), key, false);
    }

    public static String texts(View view) {
        List<String> texts = new ArrayList<>();
        // AppRunner.collect gathers the texts of the view tree; they are joined with " | ", the
        // format the assertions compare against.
        AppRunner.collect(view, texts);
        return String.join(" | ", texts);
    }
}
