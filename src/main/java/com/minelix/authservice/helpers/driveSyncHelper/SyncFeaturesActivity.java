/*
 * Shows the premium sync features: a horizontal image slider, an FAQ link and a purchase button.
 * The button label follows the PURCHASE_FLAG shared preference and, once loaded, the product
 * price. onCreate binds views in init and draws the button once with no price. It then registers a
 * product-details listener and asks InAppPurchaseHelper for products, and the result redraws the
 * button with the price. The billing connection that helper opens is ended in onDestroy.
 */
package com.minelix.authservice.helpers.driveSyncHelper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.home.HomeActivity;
import com.minelix.authservice.controllers.settings.GeneralSettingsActivity;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.iap.IapProductDetails;
import com.minelix.authservice.helpers.iap.InAppPurchaseHelper;
import com.minelix.authservice.viewHelpers.adapters.SyncFeaturesRecyclerView;

import java.util.ArrayList;

public class SyncFeaturesActivity extends AppCompatActivity {

  Context context;
  TextView faqTextView;
  ImageView backButton;
  RecyclerView recyclerView;
  ArrayList<Integer> imageList;
  IapProductDetails iapProductDetails;

  SharedPrefsHelper sharedPrefsHelper;
  InAppPurchaseHelper inAppPurchaseHelper;

  /**
   * Copied element by element into imageList in init, which is what SyncFeaturesRecyclerView
   * displays.
   */
  int[] sampleImages = {
  };
  Button purchaseButton;
  TextView purchaseTextView;
  TextView goPremiumTextView;
  ImageView purchasedIcon;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sync_features);
    init();
    faqTextView.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), FaqActivity.class)));
    backButton.setOnClickListener(view -> onBackPressed());
    // This first draw happens before any product details arrive, so the not-purchased label has no
    // price appended yet.
    updateButtonText();
    purchaseButton.setOnClickListener(view -> {
      // Only a purchased state leads anywhere, to general settings; otherwise the tap does
      // nothing.
      if (inAppPurchaseHelper.getPurchaseFlag()) {
        startActivity(new Intent(getApplicationContext(), GeneralSettingsActivity.class));
      }
    });
    getPurchaseDetails();
  }

  private void getPurchaseDetails() {
    // The listener is registered before getAvailableProducts so the result has a receiver. It
    // stores the details and redraws the button.
    inAppPurchaseHelper.setIapProductDetailsListener(iapProductDetails -> {
      this.iapProductDetails = iapProductDetails;
      updateButtonText();
    });
    //sync features screen
    inAppPurchaseHelper.getAvailableProducts();

  }

  public void updateButtonText() {
    SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper();
    // The stored flag defaults to false when it was never written, which gives the not-purchased
    // layout.
    boolean purchaseFlag = (boolean) sharedPrefsHelper.getSharedPrefs(getApplicationContext(), "PURCHASE_FLAG", false);
    // View changes are posted to the UI thread because the details listener may call this method
    // from another thread.
    runOnUiThread(() -> {
      int visibility = (purchaseFlag) ? View.INVISIBLE : View.VISIBLE;
      purchaseTextView.setVisibility
        (visibility);
      int visibility1 = (purchaseFlag) ? View.VISIBLE : View.INVISIBLE;
      purchasedIcon.setVisibility
        (visibility1);
      // Example: when not purchased and the details carry a price of 4.99, the label is
      // not_purchased_text followed directly by that price. Before the details load, the suffix is
      // empty.
      String productDetails = (iapProductDetails != null) ? iapProductDetails.price : "";
      String text = (purchaseFlag) ? getResources().getString(R.string.purchased_text) : getResources().getString(R.string.not_purchased_text) + productDetails;
      purchaseButton.setText
        (text);

      if (purchaseFlag) {
        goPremiumTextView.setText
          ("Premium features");
      } else {
        goPremiumTextView.setText
          ("Go Premium");
      }
    });
  }

  @Override
  public void onBackPressed() {
    // Back skips super and starts HomeActivity instead. If HomeActivity is already in the task,
    // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above it, this one among them.
    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
  }

  void init() {
    this.context = getApplicationContext();
    faqTextView = findViewById(R.id.faq_text_view);
    backButton = findViewById(R.id.activity_faq_toolbar_close_button);
    purchaseButton = findViewById(R.id.purchase_button);
    purchaseTextView = findViewById(R.id.already_purchased_msg);
    goPremiumTextView = findViewById(R.id.premium_feature_text);
    purchasedIcon = findViewById(R.id.premium_feature_img);
    inAppPurchaseHelper = new InAppPurchaseHelper(getApplicationContext());
    sharedPrefsHelper = new SharedPrefsHelper();

    imageList = new ArrayList<>();
    for (int item : sampleImages) {
      imageList.add(item);
    }
    recyclerView = findViewById(R.id.slider2);
    // A horizontal, non-reversed layout makes the list scroll sideways as a slider.
    recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    recyclerView.setAdapter(new SyncFeaturesRecyclerView(getApplicationContext(), imageList));

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (inAppPurchaseHelper != null) {
      inAppPurchaseHelper.endConnection();
    }
  }
}
