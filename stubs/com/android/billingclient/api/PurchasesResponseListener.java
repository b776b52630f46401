// Stand-in for Google Play Billing 5+/6 (com.android.billingclient.api), which no registry serves
// (only 4.0.0 is, without ProductDetails). Told of the purchases found.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
