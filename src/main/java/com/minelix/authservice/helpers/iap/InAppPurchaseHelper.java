/*
 * Handles buying and restoring one in-app product, identified by
 * ApplicationSettings.EXTENSION_SYNC_PURCHASE_ID, through the Play Billing library. A caller
 * creates the helper and sets its listeners, then calls getAvailableProducts, which connects if
 * needed, caches the product details and hands an IapProductDetails to the details listener.
 * startPurchase launches the billing flow from that cache. Results arrive in the purchases
 * listener built in the constructor, which acknowledges purchases and records ownership. Ownership
 * is recorded in three shared preference keys, which the other methods read or clear.
 * fetchLastPurchase rebuilds that state from the purchases the store reports, and endConnection
 * releases the client.
 */
package com.minelix.authservice.helpers.iap;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.minelix.authservice.R;
import com.minelix.authservice.constant.ApplicationSettings;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class InAppPurchaseHelper {

    private final SharedPrefsHelper sharedPrefsHelper;
    private BillingClient billingClient;
    private IapProductPurchaseInterface iapProductPurchaseListener;
    private IapProductDetailsInterface iapProductDetailsInterface;
    private final Context context;
    /**
     * Cached by getAvailableProducts; only one of this and skuDetails is set, depending on which
     * query path ran, and startPurchase reads them.
     */
    private ProductDetails productDetails;
    private SkuDetails skuDetails;

    /**
     * Counts consecutive disconnects during connection attempts; it goes back to 0 on any setup
     * result or after giving up.
     */
    private int connectionRetry = 0;

    /**
     * Maps billing response codes to user-facing text for the purchase error callback; codes
     * without an entry fall back to the general error string resource.
     */
    private Map<Integer, String> errorCodeMessages = new HashMap<Integer, String>() {
        {
            put(3, "Requested feature is not supported. Try updating your Google Play Store and try again.");
            put(5, "Issues with purchase, please write to help@app-support.example");
            put(6, "Issues with purchase, please write to help@app-support.example");
            put(-2, "Requested feature is not supported. Try updating your Google Play Store and try again.");
            put(7, "Item is already owned.");
            put(8, "Failure to consume since item is not owned.");
            put(4, "Requested product is not available for purchase.");
            put(-1, "Play Store service is not connected. Please try again later.");
            put(-3, "The request has reached the maximum timeout before Google Play responds.");
            put(2, "Please check your network connection and try again.");
            put(1, "Purchase cancelled.");
        }
    };

    public InAppPurchaseHelper(Context context) {
        this.context = context;
        sharedPrefsHelper = new SharedPrefsHelper();

        // The field is always null at this point, so the client and its listener are built on
        // every construction.
        if (billingClient == null) {

            // Routes every purchase update. With OK and a list, each purchase is acknowledged.
            // With ITEM_ALREADY_OWNED, each listed purchase is marked complete without
            // acknowledging. Any other case goes to the error callback, including OK with a null
            // list: for example, a response code with no map entry gets the general error string.
            PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        acknowledgePurchase(purchase);
                    }
                } else if (Arrays.asList(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED).contains(billingResult.getResponseCode())) {
                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            markPurchaseComplete(purchase);
                        }
                    }
                } else if (iapProductPurchaseListener != null) {
                    iapProductPurchaseListener.productPurchaseError(errorCodeMessages.containsKey(billingResult.getResponseCode())
                            ? errorCodeMessages.get(billingResult.getResponseCode()) : context.getString(R.string.iap_general_error));
                }
            };
            billingClient = BillingClient.newBuilder(context)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
        }
    }

    /**
     * Records ownership: PURCHASE_FLAG true, PURCHASE_SHOWCASE_FLAG false, and the order id;
     * removePurchaseFlag writes the opposite values.
     */
    public void setPurchaseFlag(Purchase purchase) {
        sharedPrefsHelper.setSharePrefs(context, "PURCHASE_FLAG", true);
        sharedPrefsHelper.setSharePrefs(context, "PURCHASE_SHOWCASE_FLAG", false);
        sharedPrefsHelper.setSharePrefs(context, "PURCHASE_ORDER_FLAG", purchase.getOrderId());
    }

    public void removePurchaseFlag() {
        sharedPrefsHelper.setSharePrefs(context, "PURCHASE_FLAG", false);
        sharedPrefsHelper.setSharePrefs(context, "PURCHASE_SHOWCASE_FLAG", true);
        sharedPrefsHelper.setSharePrefs(context, "PURCHASE_ORDER_FLAG", "");
    }

    public boolean getPurchaseFlag() {
        // false is passed as the fallback value for when the flag was never written.
        return (boolean) sharedPrefsHelper.getSharedPrefs(context, "PURCHASE_FLAG", false);
    }

    /**
     * Restores ownership state from the store: connects if needed, then runs lastPurchaseDetails.
     */
    public void fetchLastPurchase() {
        initializeBilling(this::lastPurchaseDetails);
    }

    /**
     * Runs the callback at once if the client is ready; otherwise it connects and runs it only
     * when setup returns OK, so a failed setup never calls it. Each disconnect retries the whole
     * method: the first three disconnects reconnect, and the fourth resets the counter and gives
     * up silently. Exceptions are swallowed.
     */
    public void initializeBilling(final IapConnectionInterface iapConnectionInterface) {
        try {
            if (billingClient.isReady()) {
                iapConnectionInterface.onConnectionSuccessful();
                return;
            }
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Reset on any setup result, so a later run of disconnects gets a fresh three
                    // retries.
                    connectionRetry = 0;
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        iapConnectionInterface.onConnectionSuccessful();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    connectionRetry++;
                    if (connectionRetry <= 3) {
                        initializeBilling(iapConnectionInterface);
                    } else {
                        connectionRetry = 0;
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Queries owned in-app purchases and keeps the last PURCHASED and the last PENDING entry for
     * the product id. A completed purchase wins over a pending one, and if neither exists the
     * stored flags are cleared. A non-OK query result changes nothing.
     */
    private void lastPurchaseDetails() {
        try {
            QueryPurchasesParams queryPurchaseParams =
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();

            billingClient.queryPurchasesAsync(queryPurchaseParams,
                    (billingResult, purchases) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Purchase completedPurchase = null;
                            Purchase pendingPurchase = null;
                            for (Purchase purchase : purchases) {
                                if (purchase.getProducts().contains(ApplicationSettings.EXTENSION_SYNC_PURCHASE_ID)) {
                                    int purchaseStateCode = getUnmaskedPurchaseState(purchase);
                                    if (purchaseStateCode == Purchase.PurchaseState.PURCHASED) {
                                        completedPurchase = purchase;
                                    }
                                    if (purchaseStateCode == Purchase.PurchaseState.PENDING) {
                                        pendingPurchase = purchase;
                                    }
                                }
                            }
                            if (completedPurchase != null) {
                                markPurchaseComplete(completedPurchase);
                            } else if (pendingPurchase != null) {
                                markPurchasePending(pendingPurchase);
                            } else {
                                removePurchase();
                            }
                        }
                    }
            );
        } catch (Exception e) {
        }
    }

    /**
     * Clears ownership and reports an error with an empty reason string, unlike the other error
     * paths, which pass text.
     */
    private void removePurchase() {
        removePurchaseFlag();
        if (iapProductPurchaseListener != null) {
            iapProductPurchaseListener.productPurchaseError("");
        }
    }

    /**
     * lastPurchaseDetails reads the purchase state through this method.
     */
    int getUnmaskedPurchaseState(Purchase purchase) {
        return purchase.getPurchaseState();
    }

    /**
     * If the client is not ready, it connects and calls itself again from the connection callback.
     * The isFeatureSupported result chooses the query: any code other than FEATURE_NOT_SUPPORTED
     * uses the ProductDetails query, otherwise the older SkuDetails query. Only the first returned
     * entry is used, and a null or empty list means the details listener is never called. The
     * details listener must be set first, since the callbacks use it without a null check.
     */
    public void getAvailableProducts() {
        if (!billingClient.isReady()) {
            initializeBilling(this::getAvailableProducts);
            return;
        }
        if (billingClient.isFeatureSupported("fff").getResponseCode() != BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(
                                    ImmutableList.of(
                                            QueryProductDetailsParams.Product.newBuilder()
                                                    .setProductId(ApplicationSettings.EXTENSION_SYNC_PURCHASE_ID)
                                                    .setProductType(BillingClient.ProductType.INAPP)
                                                    .build()))
                            .build();

            ProductDetailsResponseListener productDetailsResponseListener =
                    (billingResult, productDetailsList) -> {
                        if (productDetailsList != null && !productDetailsList.isEmpty()) {
                            // Cached for startPurchase, which prefers this over skuDetails.
                            productDetails = productDetailsList.get(0);
                            iapProductDetailsInterface.productDetails(new IapProductDetails(productDetails));
                        }
                    };

            billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                    productDetailsResponseListener
            );
        } else {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(Arrays.asList(ApplicationSettings.EXTENSION_SYNC_PURCHASE_ID))
                    .setType(BillingClient.SkuType.INAPP)
                    .build();

            billingClient.querySkuDetailsAsync(
                    params,
                    (billingResult, skuDetailsList) -> {
                        if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                            skuDetails = skuDetailsList.get(0);
                            iapProductDetailsInterface.productDetails(new IapProductDetails(skuDetails));
                        }
                    });
        }
    }

    /**
     * Needs a prior getAvailableProducts result, because the flow is built from the cached
     * productDetails, or skuDetails when that is null. Only a failed launch is reported here, as a
     * toast; the purchase outcome arrives later in the constructor's purchases listener.
     */
    public void startPurchase(Activity activity, IapProductDetails iapProductDetails) {
        BillingFlowParams billingFlowParams;
        if (productDetails != null) {
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build()
                    );

            billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
        } else {
            billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
        }

        if (billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode() != BillingClient.BillingResponseCode.OK) {
            ToastMaker.showToast(activity, activity.getString(R.string.iap_general_error));
        }
    }

    public void setIapProductPurchaseListener(IapProductPurchaseInterface iapProductPurchaseListener) {
        this.iapProductPurchaseListener = iapProductPurchaseListener;
    }

    public void setIapProductDetailsListener(IapProductDetailsInterface iapProductDetailsInterface) {
        this.iapProductDetailsInterface = iapProductDetailsInterface;
    }

    /**
     * A pending purchase is not acknowledged; its flags are cleared and the user is told it is
     * pending. Other purchases are acknowledged and marked complete only when acknowledgement
     * returns OK with state PURCHASED; a failed acknowledgement is not reported.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            markPurchasePending(purchase);
            return;
        }

        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    markPurchaseComplete(purchase);
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    markPurchasePending(purchase);
                }
            }
        };

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    /**
     * Pending counts as not owned: the flags are cleared and the message goes through the error
     * callback.
     */
    private void markPurchasePending(Purchase purchase) {
        removePurchaseFlag();
        if (iapProductPurchaseListener != null) {
            iapProductPurchaseListener.productPurchaseError("Purchase pending. Click 'Restore Purchase' to check the status.");
        }
    }

    /**
     * The flags are stored before the listener runs, so getPurchaseFlag is already true inside
     * productPurchaseCompleted.
     */
    private void markPurchaseComplete(Purchase purchase) {
        setPurchaseFlag(purchase);
        if (iapProductPurchaseListener != null) {
            iapProductPurchaseListener.productPurchaseCompleted(purchase);
        }
    }

    /**
     * Closes the billing connection; afterwards isReady is false, so later calls go through
     * initializeBilling again.
     */
    public void endConnection() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

}
