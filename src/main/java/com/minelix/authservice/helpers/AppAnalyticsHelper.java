/*
 * Reports whether analytics is enabled by reading the ANALYTICS_FLAG shared preference, treating
 * an unset flag as false.
 */
package com.minelix.authservice.helpers;

import android.content.Context;

import com.minelix.authservice.constant.SharedPrefsKeys;

public class AppAnalyticsHelper {
    Context context;

   public  AppAnalyticsHelper(Context context){
        this.context = context;
    }

    public boolean getAnalytics() {
        return new SharedPrefsHelper().getSharedPrefs(context, SharedPrefsKeys.ANALYTICS_FLAG, false);
    }
}
