/*
 * Shows a paged premium screen where the user can buy a product through an in-app purchase helper,
 * or leave for the home screen. On creation it sets up the views, registers a listener for product
 * details and asks the helper for the available products. When the details arrive, they are stored
 * and the purchase button label is refreshed. A button tap goes home if the helper reports a
 * purchase; otherwise it starts a purchase, which needs the details to have arrived, and a
 * completed purchase shows a toast and returns home. The billing connection is ended when the
 * activity is destroyed.
 */
package com.minelix.authservice.helpers.DriveSync;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.minelix.authservice.R;
import com.minelix.authservice.controllers.home.HomeActivity;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.driveSyncHelper.FaqActivity;
import com.minelix.authservice.helpers.iap.IapProductDetails;
import com.minelix.authservice.helpers.iap.IapProductPurchaseInterface;
import com.minelix.authservice.helpers.iap.InAppPurchaseHelper;
import com.minelix.authservice.viewHelpers.adapters.TotpPremiumAdapter;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;

public class TotpPremium extends AppCompatActivity {
    ViewPager viewPager;
    TotpPremiumAdapter totpPremiumAdapter;
    InAppPurchaseHelper inAppPurchaseHelper;
    Button purchaseButton;
    ImageView faqImage, backButton, crownIcon;
    ToastMaker toastMaker;
    IapProductDetails iapProductDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_totp_premium);
        // Must run before the next lines, because it assigns the view pager, the adapter and the
        // purchase helper that they dereference.
        initViews();
        viewPager.setAdapter(totpPremiumAdapter);
        // The listener is registered before the product query is issued, so a reply to that query
        // reaches it.
        inAppPurchaseHelper.setIapProductDetailsListener(iapProductDetails -> {
            this.iapProductDetails = iapProductDetails;
            updateButtonText();
        });
        inAppPurchaseHelper.getAvailableProducts();
        purchaseButton.setOnClickListener(view -> {
            // Once the helper reports a purchase, the button only leads home instead of buying
            // again.
            if (inAppPurchaseHelper.getPurchaseFlag()) {
                goToHome();
            } else {

                purchaseProduct();

            }
        });
        faqImage.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), FaqActivity.class)));
        backButton.setOnClickListener(view -> {
            goToHome();
        });
    }

    private void purchaseProduct() {

        // A new listener is set on every tap. Completion leads home through onProductPurchased,
        // errors are shown as a toast, and the start callback does nothing.
        inAppPurchaseHelper.setIapProductPurchaseListener(new IapProductPurchaseInterface() {
            @Override
            public void productPurchaseStarted() {
            }

            @Override
            public void productPurchaseCompleted(Purchase purchase) {
                onProductPurchased();
            }

            @Override
            public void productPurchaseError(String errorStatement) {
                ToastMaker.showToast(TotpPremium.this, errorStatement);
            }
        });
        // iapProductDetails stays null until the details listener fires, so a tap before then only
        // shows a wait message.
        if (iapProductDetails != null) {
            inAppPurchaseHelper.startPurchase(TotpPremium.this,iapProductDetails);
        } else {
            ToastMaker.showToast(TotpPremium.this,"Please wait, we're loading the product details.");
        }
    }

    private void goToHome() {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        // CLEAR_TOP brings an existing HomeActivity forward and removes the activities above it;
        // finish then closes this screen as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void initViews() {
        viewPager = findViewById(R.id.premium_root_view_pager);
        totpPremiumAdapter = new TotpPremiumAdapter(getSupportFragmentManager());
        inAppPurchaseHelper = new InAppPurchaseHelper(getApplicationContext());
        purchaseButton = findViewById(R.id.purchase_button);
        faqImage = findViewById(R.id.activity_faq_toolbar_help);
        backButton = findViewById(R.id.activity_faq_toolbar_close_button);
        crownIcon = findViewById(R.id.drive_sync_features_crown);
        toastMaker = new ToastMaker(getApplicationContext());
        // Runs before any details exist, so the label is either the purchased text or the bare
        // not-purchased template; it is refreshed again when the details arrive.
        updateButtonText();
        crownIcon.setVisibility(View.VISIBLE);
    }

    public void updateButtonText() {

        // Reads the PURCHASE_FLAG shared preference, which defaults to false when it is unset;
        // this is a different source from the helper flag the button click checks.
        boolean purchaseFlag = (boolean) new SharedPrefsHelper().getSharedPrefs(getApplicationContext(), "PURCHASE_FLAG", false);

        // Posting to the UI thread lets this method be called from the details callback, whatever
        // thread that callback uses.
        runOnUiThread(() -> {
            // Set the button text depending on the purchase state
            String purchasedText = "";
            String priceText = iapProductDetails != null ? iapProductDetails.formattedPrice : "";
            if (purchaseFlag) {
                purchasedText = getResources().getString(R.string.purchased_text);
            } else {
                String template = getResources().getString(R.string.not_purchased_text);
                // The price is appended straight after the template, e.g. "Buy for " plus "$1.99"
                // gives "Buy for $1.99". Without details the price is empty and the label is just
                // the template.
                priceText = template + priceText;
                purchasedText = priceText;
            }
            purchaseButton.setText(purchasedText);
        });
    }

    public void onProductPurchased() {
        // The purchase callback's thread is not fixed here, so the toast and the navigation are
        // posted to the UI thread.
        runOnUiThread(() -> {
            toastMaker.makeToast("Product Purchased", Toast.LENGTH_SHORT);
            goToHome();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before initViews has assigned the helper.
        if (inAppPurchaseHelper != null) {
            inAppPurchaseHelper.endConnection();
        }
    }
}
