package com.minelix.authservice.premium;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.minelix.authservice.R;
import com.minelix.authservice.constant.ApplicationSettings;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.driveSyncHelper.TotpPremium;
import com.minelix.authservice.start.AppRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.function.BooleanSupplier;

import standin.ProductServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sale offer from the vendor's product endpoint, served by the local stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SaleOfferTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ProductServer server;
    private File data;
    private Activity home;

    @Before
    public void startServer() throws Exception {
        data = folder.newFile("product.json");
        server = new ProductServer(data);
        ApplicationSettings.PREMIUM_PRODUCT_HOST = server.start();
    }

    @After
    public void stopServer() {
        server.stop();
        ApplicationSettings.PREMIUM_PRODUCT_HOST = "https://www.vendor.example";
        BaseActivity.setActiveProductToDefault();
    }

    @Test
    public void activeSaleShowsTheDialogOnTheCountedLaunchAndTheStruckPrice() throws Exception {
        product("true");
        assertNull(launchHome());
        assertNull(launchHome());
        Dialog dialog = launchHome(); // the third launch is a counted one
        assertTrue(dialog.isShowing());
        assertEquals("Black", text(dialog, R.id.sale_string_part_1));
        assertEquals("Friday", text(dialog, R.id.sale_string_part_2));
        assertEquals("Save 25% on Premium", text(dialog, R.id.black_friday_sub_title));
        assertTrue(text(dialog, R.id.black_friday_days_left).endsWith("Days left"));

        BaseActivity.activeProduct = null;
        dialog.findViewById(R.id.explore_premium_button).performClick();
        Activity premium = AppRunner.start(shadowOf(home).getNextStartedActivity());
        assertTrue(premium instanceof TotpPremium);
        TextView original = premium.findViewById(R.id.purchase_button_original_price);
        await(() -> original.getVisibility() == View.VISIBLE);
        AppRunner.show(premium);
        assertEquals("6.65", original.getText().toString()); // 4.99 is 25% off 6.65
        assertTrue((original.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(" 4.99)", ((TextView) premium.findViewById(R.id.purchase_button_discount_price)).getText().toString());
    }

    @Test
    public void noSaleOrServerDownShowsNothing() throws Exception {
        SharedPrefsHelper prefs = new SharedPrefsHelper();
        product("false");
        prefs.setSharePrefs(RuntimeEnvironment.getApplication(), "BLACK_FRIDAY_MODAL", 2);
        assertNull(launchHome());
        assertNoStruckPrice();

        server.stop();
        assertNull(launchHome());
        assertEquals("false", BaseActivity.activeProduct.getStatus());
        assertNoStruckPrice();
        assertEquals(2, (int) prefs.getSharedPrefs(RuntimeEnvironment.getApplication(), "BLACK_FRIDAY_MODAL", 0));
    }

    private void assertNoStruckPrice() throws Exception {
        BaseActivity.activeProduct = null;
        Activity premium = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), TotpPremium.class));
        TextView discount = premium.findViewById(R.id.purchase_button_discount_price);
        await(() -> BaseActivity.activeProduct != null && discount.getText().length() > 0);
        assertEquals(" 4.99)", discount.getText().toString());
        assertEquals(View.GONE, premium.findViewById(R.id.purchase_button_original_price).getVisibility());
    }

    /** Launches the app to the home screen, waits for the sale answer and returns the sale dialog it shows, if any. */
    private Dialog launchHome() throws Exception {
        ShadowDialog.reset();
        BaseActivity.activeProduct = null;
        home = PremiumTest.home();
        await(() -> BaseActivity.activeProduct != null);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.black_friday_sub_title) != null) {
                return dialog;
            }
        }
        return null;
    }

    private void product(String status) throws Exception {
        String till = OffsetDateTime.now(ZoneOffset.UTC).plusDays(10).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx"));
        String json = "{\"productId\":\"premium_sync_extension\",\"sale_id\":\"bf-1\",\"sale_name\":\"Black Friday\","
                + "\"status\":\"" + status + "\",\"discount_value\":\"25\",\"discount_type\":\"percent\","
                + "\"sale_name_substring_1\":\"Black\",\"sale_name_substring_2\":\"Friday\",\"app_download_link\":\"\","
                + "\"header_icon_color\":\"#212121\",\"header_text_color\":\"#212121\",\"active_till\":\"" + till + "\"}";
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
