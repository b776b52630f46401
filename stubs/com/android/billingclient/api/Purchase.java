// Stand-in for Google Play Billing 5+/6 (com.android.billingclient.api), which no registry serves
// (only 4.0.0 is, without ProductDetails). A purchase read from its JSON. The stand-in
// BillingClient never makes one; only a test can, to hand it to the app's PurchasesUpdatedListener.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Purchase {

    private final JSONObject json;

    /**
     * Reads orderId, purchaseToken, productIds (an array) or productId (one id), and
     * purchaseState, which holds a PurchaseState value (1 purchased, 2 pending, 0 or absent
     * unspecified). The signature is not checked.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() {
        return json.has("orderId") ? json.optString("orderId") : null;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray productIds = json.optJSONArray("productIds");
        if (productIds != null) {
            for (int i = 0; i < productIds.length(); i++) {
                products.add(productIds.optString(i));
            }
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return Collections.unmodifiableList(products);
    }

    public int getPurchaseState() {
        int state = json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
        return state == PurchaseState.PURCHASED || state == PurchaseState.PENDING ? state : PurchaseState.UNSPECIFIED_STATE;
    }

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
