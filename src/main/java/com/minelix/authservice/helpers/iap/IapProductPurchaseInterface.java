/*
 * Callbacks that InAppPurchaseHelper uses to report purchase completion or failure.
 */
package com.minelix.authservice.helpers.iap;

import com.android.billingclient.api.Purchase;

public interface IapProductPurchaseInterface {

    void productPurchaseStarted();

    void productPurchaseCompleted(Purchase purchase);

    void productPurchaseError(String reason);
}
