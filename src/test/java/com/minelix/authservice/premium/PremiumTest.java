package com.minelix.authservice.premium;

import android.app.Activity;
import android.content.Intent;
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
import com.minelix.authservice.controllers.Extension.ChromeLoginActivity;
import com.minelix.authservice.controllers.settings.GeneralSettingsActivity;
import com.minelix.authservice.driveSync.DriveLoginActivity;
import com.minelix.authservice.fragments.ChromeExtenstionFragment;
import com.minelix.authservice.fragments.DriveSyncFragment;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.driveSyncHelper.FaqActivity;
import com.minelix.authservice.helpers.driveSyncHelper.TotpPremium;
import com.minelix.authservice.start.AppRunner;
import com.minelix.authservice.start.TestAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The premium screen, buying (unpaid, and a purchase handed over by the test), restoring and the FAQ. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    static final String PURCHASE = "{\"orderId\":\"GPA.1234-5678\",\"purchaseToken\":\"token-1\","
            + "\"productId\":\"premium_sync_extension\",\"purchaseState\":%d}";

    @Test
    public void drawerOpensPremiumPagesAndHelpOpensFaq() throws Exception {
        Activity home = home();
        Activity premium = AppRunner.show(AppRunner.start(drawer(home, R.id.nav_drive_sync)));
        assertEquals(0, ((ViewPager) premium.findViewById(R.id.premium_root_view_pager)).getCurrentItem());
        Fragment page = currentPage(premium);
        assertTrue(page instanceof DriveSyncFragment);
        assertNotNull(((ImageView) page.getView().findViewById(R.id.totp_premium_banner)).getDrawable());
        RecyclerView rows = page.getView().findViewById(R.id.info_items);
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("Backup to the cloud", ((TextView) rows.getChildAt(0).findViewById(R.id.premium_feature_title)).getText().toString());

        premium = AppRunner.show(AppRunner.start(drawer(home, R.id.nav_browser_extension)));
        assertEquals(1, ((ViewPager) premium.findViewById(R.id.premium_root_view_pager)).getCurrentItem());
        page = currentPage(premium);
        assertTrue(page instanceof ChromeExtenstionFragment);
        assertNotNull(((ImageView) page.getView().findViewById(R.id.totp_premium_banner)).getDrawable());
        assertEquals(5, ((RecyclerView) page.getView().findViewById(R.id.info_items)).getAdapter().getItemCount());

        premium.findViewById(R.id.activity_faq_toolbar_help).performClick();
        assertEquals(FaqActivity.class.getName(), shadowOf(premium).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buyingThroughTheStoreStandInFailsAndUnlocksNothing() throws Exception {
        Activity home = home();
        Activity premium = AppRunner.start(drawer(home, R.id.nav_drive_sync));
        assertTrue(texts(premium).contains("4.99"));
        premium.findViewById(R.id.purchase_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(premium.getString(R.string.iap_general_error), ShadowToast.getTextOfLatestToast());
        assertFalse(flag("PURCHASE_FLAG"));
        assertFalse(premium.isFinishing());
        assertEquals(TotpPremium.class.getName(), drawer(home, R.id.nav_browser_extension).getComponent().getClassName());
    }

    @Test
    public void handedPurchaseIsAcknowledgedStoredAndOpensTheSetupScreens() throws Exception {
        Activity home = home();
        Activity premium = AppRunner.start(drawer(home, R.id.nav_browser_extension));
        premium.findViewById(R.id.purchase_button).performClick();
        hand(premium, 0, new Purchase(String.format(PURCHASE, 1), "sig"));
        assertTrue(flag("PURCHASE_FLAG"));
        assertEquals("GPA.1234-5678", new SharedPrefsHelper().getSharedPrefs(premium, "PURCHASE_ORDER_FLAG", ""));
        assertEquals("Product Purchased Successfully!", ShadowToast.getTextOfLatestToast());
        assertTrue(premium.isFinishing());

        // paid: the premium screen's button now leads to the setup screen of its page
        premium = AppRunner.start(new Intent(home, TotpPremium.class).putExtra("DEFAULT", "1"));
        premium.findViewById(R.id.purchase_button).performClick();
        assertEquals(ChromeLoginActivity.class.getName(), shadowOf(premium).getNextStartedActivity().getComponent().getClassName());
        premium = AppRunner.start(new Intent(premium, TotpPremium.class).putExtra("DEFAULT", "0"));
        premium.findViewById(R.id.purchase_button).performClick();
        Intent setup = shadowOf(premium).getNextStartedActivity();
        assertEquals(DriveLoginActivity.class.getName(), setup.getComponent().getClassName());
        assertTrue(AppRunner.show(AppRunner.start(setup)) instanceof DriveLoginActivity);

        assertEquals(DriveLoginActivity.class.getName(), drawer(home, R.id.nav_drive_sync).getComponent().getClassName());
        assertEquals(ChromeLoginActivity.class.getName(), drawer(home, R.id.nav_browser_extension).getComponent().getClassName());
    }

    @Test
    public void storeErrorsAndPendingPurchasesUnlockNothing() throws Exception {
        Activity premium = AppRunner.start(drawer(home(), R.id.nav_drive_sync));
        premium.findViewById(R.id.purchase_button).performClick();
        hand(premium, 12, null); // a code with no message of its own (network error)
        assertEquals(premium.getString(R.string.iap_general_error), ShadowToast.getTextOfLatestToast());
        hand(premium, 1, null);
        assertEquals("Purchase cancelled.", ShadowToast.getTextOfLatestToast());
        hand(premium, 0, new Purchase(String.format(PURCHASE, 2), "sig"));
        assertEquals("Purchase pending. Click 'Restore Purchase' to check the status.", ShadowToast.getTextOfLatestToast());
        assertFalse(flag("PURCHASE_FLAG"));
        assertFalse(premium.isFinishing());
    }

    @Test
    public void restoreWithNoPurchaseOnRecordSaysSoAndClearsTheFlag() throws Exception {
        Activity premium = AppRunner.start(drawer(home(), R.id.nav_drive_sync));
        SharedPrefsHelper prefs = new SharedPrefsHelper();
        prefs.setSharePrefs(premium, "PURCHASE_ORDER_FLAG", "GPA.old");
        prefs.setSharePrefs(premium, "PURCHASE_SHOWCASE_FLAG", false);
        premium.findViewById(R.id.restore_purchase).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("No previous purchases found.", ShadowToast.getTextOfLatestToast());
        assertFalse(flag("PURCHASE_FLAG"));
        assertEquals("", prefs.getSharedPrefs(premium, "PURCHASE_ORDER_FLAG", "x"));
        assertTrue(flag("PURCHASE_SHOWCASE_FLAG"));
        assertFalse(premium.isFinishing());
    }

    @Test
    public void faqTabsFollowDefaultAndRowsExpandAndCollapse() throws Exception {
        Activity home = home();
        FragmentActivity faq = (FragmentActivity) AppRunner.show(AppRunner.start(drawer(home, R.id.nav_faq)));
        assertEquals(3, ((TabLayout) faq.findViewById(R.id.tabLayout)).getTabCount());
        assertEquals(0, ((ViewPager) faq.findViewById(R.id.faq_root_view_pager)).getCurrentItem());
        assertEquals(10, ((RecyclerView) currentPage(faq).getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        home.startActivity(new Intent(home, GeneralSettingsActivity.class));
        Activity settings = AppRunner.start(shadowOf(home).getNextStartedActivity());
        settings.findViewById(R.id.drive_sync_layout_faq_image_view).performClick();
        faq = (FragmentActivity) AppRunner.start(shadowOf(settings).getNextStartedActivity());
        assertEquals(1, ((ViewPager) faq.findViewById(R.id.faq_root_view_pager)).getCurrentItem());
        RecyclerView list = currentPage(faq).getView().findViewById(R.id.recycler_view);
        assertEquals(5, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals(faq.getString(R.string.paid_faq_ques_1_string), ((TextView) row.findViewById(R.id.faq_question)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.faq_answer).getVisibility());
        row.findViewById(R.id.faq_question_parent).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.faq_answer).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.faq_down_arrow).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.faq_right_arrow).getVisibility());
        AppRunner.show(faq);
        row.findViewById(R.id.faq_question_parent).performClick();
        assertEquals(View.GONE, row.findViewById(R.id.faq_answer).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.faq_right_arrow).getVisibility());

        faq = (FragmentActivity) AppRunner.start(new Intent(faq, FaqActivity.class).putExtra("DEFAULT", "2"));
        assertEquals(4, ((RecyclerView) currentPage(faq).getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    // helpers

    static Activity home() throws Exception {
        TestAccounts.store("alice", "Github");
        return AppRunner.follow(AppRunner.launch());
    }

    /** Picks a drawer item and returns the screen it starts. */
    static Intent drawer(Activity home, int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return shadowOf(home).getNextStartedActivity();
    }

    /** The pager's current page: the only resumed fragment. */
    static Fragment currentPage(Activity activity) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment.isResumed()) {
                return fragment;
            }
        }
        throw new AssertionError("no page shown");
    }

    static String texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        AppRunner.collect(activity.findViewById(R.id.purchase_button_parent), texts);
        return String.join("", texts);
    }

    static boolean flag(String key) {
        return (boolean) new SharedPrefsHelper().getSharedPrefs(RuntimeEnvironment.getApplication(), key, false);
    }

    /** Hands a store answer to the app's own PurchasesUpdatedListener, as the store would after a purchase flow. */
    static void hand(Activity premium, int code, Purchase purchase) throws Exception {
        Object client = field(field(premium, "inAppPurchaseHelper"), "billingClient");
        PurchasesUpdatedListener listener = (PurchasesUpdatedListener) field(client, "purchasesUpdatedListener");
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(),
                purchase == null ? null : Collections.singletonList(purchase));
        ShadowLooper.idleMainLooper();
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
