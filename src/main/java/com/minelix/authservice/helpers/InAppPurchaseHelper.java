/*
 * Keeps a purchase state in shared preferences through SharedPrefsHelper. setPurchaseFlag sets
 * PURCHASE_FLAG to true and PURCHASE_SHOWCASE_FLAG to false together, and getPurchaseFlag returns
 * false until a purchase has been stored.
 */
package com.minelix.authservice.helpers;

import android.content.Context;

public class InAppPurchaseHelper {

    private Context context;
    private SharedPrefsHelper sharedPrefsHelper;

    public InAppPurchaseHelper(Context context) {
        this.context = context;
        this.sharedPrefsHelper = new SharedPrefsHelper();
    }

    public void setPurchaseFlag() {
        sharedPrefsHelper.setSharePrefs(context, "PURCHASE_FLAG", true);
        sharedPrefsHelper.setSharePrefs(context, "PURCHASE_SHOWCASE_FLAG", false);
    }

    public boolean getPurchaseFlag() {
        return (boolean) sharedPrefsHelper.getSharedPrefs(context, "PURCHASE_FLAG", false);
    }

}
