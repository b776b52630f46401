/*
 * Callback that InAppPurchaseHelper.initializeBilling runs once billing is connected.
 */
package com.minelix.authservice.helpers.iap;

public interface IapConnectionInterface {

    void onConnectionSuccessful();
}
