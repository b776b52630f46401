/*
 * Premium purchase screen: a ViewPager of premium pages, purchase and restore actions routed
 * through InAppPurchaseHelper, and a price button. Two asynchronous loads feed the button. A
 * server request stores the current promotion in the static BaseActivity.activeProduct, and the
 * store product details are kept in iapProductDetails. Each result calls updatePurchaseButton,
 * which needs the product details, so the button is complete once the later of the two arrives. A
 * finished purchase or restore closes the screen, and a buyer who already owns the product is sent
 * to a Drive or Chrome setup screen instead.
 */
package com.minelix.authservice.helpers.driveSyncHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.minelix.authservice.R;
import com.minelix.authservice.constant.ApplicationSettings;
import com.minelix.authservice.controllers.Extension.ChromeLoginActivity;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.controllers.home.HomeActivity;
import com.minelix.authservice.driveSync.DriveLoginActivity;
import com.minelix.authservice.helpers.AppDefaultHelper;
import com.minelix.authservice.helpers.IntHelper;
import com.minelix.authservice.helpers.StringHelper;
import com.minelix.authservice.helpers.iap.IapProductDetails;
import com.minelix.authservice.helpers.iap.IapProductPurchaseInterface;
import com.minelix.authservice.helpers.iap.InAppPurchaseHelper;
import com.minelix.authservice.models.ActiveProduct;
import com.minelix.authservice.viewHelpers.adapters.TotpPremiumAdapter;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;
import com.google.gson.Gson;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class TotpPremium extends AppCompatActivity {
  IapProductDetails iapProductDetails;
  private ImageView backButton, faqImage;
  private ViewPager viewPager;
  private TotpPremiumAdapter totpPremiumAdapter;
  private LinearLayout purchaseLayout;
  private TextView originalButtonText, discountPriceText, originalPriceText;
  private View purchaseButton;
  private TextView restorePurchase;
  private InAppPurchaseHelper inAppPurchaseHelper;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppDefaultHelper appDefaultHelper = new AppDefaultHelper(this);
    setTheme(appDefaultHelper.setAppTheme());
    setContentView(R.layout.activity_totp_premium);
    initViews();
    viewPager.setAdapter(totpPremiumAdapter);
    // Both the button view and its parent layout start a purchase, so a tap on either region
    // works.
    purchaseButton.setOnClickListener(view -> initiatePurchase(false));

    purchaseLayout.setOnClickListener(view -> initiatePurchase(false));

    // Restore follows the same path but asks for the last purchase instead of a new one.
    restorePurchase.setOnClickListener(view -> initiatePurchase(true));
    try {
      // The page index comes as a string. Null opens page 0, while a non-numeric value throws, is
      // logged, and leaves the pager where it is.
      String defaultFrag1 = getIntent().getStringExtra("DEFAULT");
      if (defaultFrag1 != null) {
        int defaultFrag = Integer.parseInt(defaultFrag1);
        viewPager.setCurrentItem(defaultFrag);
      } else {
        viewPager.setCurrentItem(0);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    StringHelper.underLineTextView(restorePurchase);
    faqImage.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), FaqActivity.class)));

    backButton.setOnClickListener(view -> goToHome());

    // Both requests are asynchronous. Their order does not matter, because each result triggers
    // its own button update.
    getActivePurchaseProduct();
    getPurchaseDetails();
  }

  private void initiatePurchase(boolean isRestore) {
    // The purchase flag is checked first, so an owner is sent to setup whichever button was
    // tapped, never to the store.
    if (inAppPurchaseHelper.getPurchaseFlag()) {// already purchased
      goToSetupScreen();
    } else {
      if (isRestore) {
        restorePurchase();
      } else {
        purchaseProduct();
      }
    }
  }

  private void restorePurchase() {
    //restore from totp activity
    inAppPurchaseHelper.setIapProductPurchaseListener(new IapProductPurchaseInterface() {
      @Override
      public void productPurchaseStarted() {
      }

      @Override
      public void productPurchaseCompleted(Purchase purchase) {
        onProductRestored();
      }

      @Override
      public void productPurchaseError(String errorDescription) {
        // Posted to the UI thread because billing callbacks may arrive on another thread. An empty
        // description gets a generic message instead.
        runOnUiThread(() -> {
          if (!errorDescription.isEmpty()) {
            ToastMaker.showToast(TotpPremium.this, errorDescription);
          } else {
            ToastMaker.showToast(TotpPremium.this, "No previous purchases found.");
          }
        });
      }
    });
    inAppPurchaseHelper.fetchLastPurchase();
  }

  private void getPurchaseDetails() {
    inAppPurchaseHelper.setIapProductDetailsListener(iapProductDetails -> {
      this.iapProductDetails = iapProductDetails;
      updatePurchaseButton();
    });
    inAppPurchaseHelper.getAvailableProducts();
  }

  private void purchaseProduct() {
    // Start purchase process here
    inAppPurchaseHelper.setIapProductPurchaseListener(new IapProductPurchaseInterface() {
      @Override
      public void productPurchaseStarted() {
      }

      @Override
      public void productPurchaseCompleted(Purchase purchase) {
        onProductPurchased();
      }

      @Override
      public void productPurchaseError(String errorDescription) {
        // An empty description shows no toast at all.
        if (!errorDescription.isEmpty()) {
          ToastMaker.showToast(TotpPremium.this, errorDescription);
        }
      }
    });

    // Details load asynchronously in getPurchaseDetails, so a tap before they arrive only shows a
    // wait message.
    if (iapProductDetails != null) {
      inAppPurchaseHelper.startPurchase(this, iapProductDetails);
    } else {
      ToastMaker.showToast(this, "Please wait, we're loading the product details.");
    }
  }

  private void goToSetupScreen() {
    // Page 1 leads to the Chrome login; any other page, or a missing pager, leads to the Drive
    // login.
    int position = viewPager != null ? viewPager.getCurrentItem() : 0;
    Intent intent;
    if (position == 1) {
      intent = new Intent(getApplicationContext(), ChromeLoginActivity.class);
    } else {
      intent = new Intent(getApplicationContext(), DriveLoginActivity.class);
    }
    // CLEAR_TOP removes the activities above an existing instance of the target, and finish closes
    // this screen so back does not return here.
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
    ImageView imageView = findViewById(R.id.drive_sync_features_crown);
    imageView.setVisibility(View.VISIBLE);
    originalButtonText = findViewById(R.id.purchase_button_text);
    discountPriceText = findViewById(R.id.purchase_button_discount_price);
    originalPriceText = findViewById(R.id.purchase_button_original_price);
    purchaseLayout = findViewById(R.id.purchase_button_parent);
    // Placeholder label until updatePurchaseButton adds the currency and price.
    originalButtonText.setText(getResources().getString(R.string.not_purchased_text));
    restorePurchase = findViewById(R.id.restore_purchase);
  }

  private void goToHome() {
    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
  }

  private void updatePurchaseButton() {
    // Any failure, such as product details not yet loaded or a non-numeric discount, is logged and
    // leaves the button as it was.
    try {
      // The promotion counts only when the server status is exactly the string "true".
      boolean isActive = BaseActivity.activeProduct != null && BaseActivity.activeProduct.getStatus().equals("true");
      String orignal = (isActive) ? getOriginalPrice(BaseActivity.activeProduct) : "";
      String discountPrice = String.valueOf(iapProductDetails.priceActual);
      // Example: currency USD with priceActual 4.99 gives not_purchased_text + " (USD " and "
      // 4.99)", which read together as one bracketed price.
      String newDiscount = " " + discountPrice + ")";
      String newOriginal = getResources().getString(R.string.not_purchased_text) + " (" + iapProductDetails.currencyCode + " ";
      runOnUiThread(() -> {
        originalButtonText.setText
          (newOriginal);
        // The original price is shown only during an active promotion and only when its rounded
        // text differs from the actual price text, e.g. "9.98" against "4.99".
        if (!orignal.equals(discountPrice) && isActive) {
          originalPriceText.setVisibility
            (View.VISIBLE);
          originalPriceText.setText
            (orignal);
        } else {
          originalPriceText.setVisibility
            (View.GONE);
        }
        StringHelper.StrikeText(originalPriceText, orignal);

        discountPriceText.setText
          (newDiscount);
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private String getOriginalPrice(ActiveProduct activeProduct) {
    String orignal;
    // The discount is a whole percentage. Example: priceInMicros 4990000 is 4.99, and with
    // discount 50 the original is 4.99 × 100 / 50 = 9.98, rounded to two places.
    int discount = Integer.parseInt(activeProduct.getDiscountValue());
    float price = (float) ((iapProductDetails.priceInMicros / 1000000.0) * 100) / (float) (100 - discount);
    orignal = String.valueOf(IntHelper.round(price, 2));
    return orignal;
  }

  private void getActivePurchaseProduct() {
    try {
      OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
      // The networking library is initialized with a new OkHttp client on every call, before the
      // GET is queued at high priority.
      AndroidNetworking.initialize(getApplicationContext(), okHttpClient);
      String url = ApplicationSettings.PREMIUM_PRODUCT_HOST + "/totp-authenticator/android/get-premium-product-details/v1?auth_key=YOUR_AUTH_KEY";
      // The JSON response is delivered asynchronously to the listener below.
      AndroidNetworking.get(url).setPriority(Priority.HIGH).build().getAsJSONObject(etsyAuthenticatorApiListener);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private final JSONObjectRequestListener etsyAuthenticatorApiListener = new JSONObjectRequestListener() {

    @Override
    public void onResponse(JSONObject response) {

      try {
        Gson gson = new Gson();
        // Stored statically on BaseActivity, so other screens that read that field see the same
        // promotion. A parse failure or a missing status lands in the catch, which resets it
        // through setActiveProductToDefault.
        BaseActivity.activeProduct = gson.fromJson(response.toString(), ActiveProduct.class);
        if (BaseActivity.activeProduct.getStatus().equals("true")) {
          updatePurchaseButton();
        }
      } catch (Exception e) {
        BaseActivity.setActiveProductToDefault();
      }
    }

    @Override
    public void onError(ANError anError) {
      // A network error resets the shared promotion the same way a bad response does.
      BaseActivity.setActiveProductToDefault();
    }
  };

  public void onProductPurchased() {
    // The toast and finish run on the UI thread because purchase callbacks may come from a billing
    // thread.
    runOnUiThread(() -> {
      new ToastMaker(getApplicationContext()).makeToast("Product Purchased Successfully!", Toast.LENGTH_SHORT);
      finish();
    });
  }

  public void onProductRestored() {
    runOnUiThread(() -> {
      new ToastMaker(getApplicationContext()).makeToast("Product Restored Successfully!", Toast.LENGTH_SHORT);
      finish();
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Ends the billing connection the helper opened; the null check covers a destroy that happens
    // before initViews ran.
    if (inAppPurchaseHelper != null) {
      inAppPurchaseHelper.endConnection();
    }
  }
}
