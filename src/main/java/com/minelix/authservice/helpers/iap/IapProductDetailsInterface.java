/*
 * Callback that InAppPurchaseHelper uses to deliver details of the queried product.
 */
package com.minelix.authservice.helpers.iap;

public interface IapProductDetailsInterface {

    void productDetails(IapProductDetails iapProductDetails);

}
