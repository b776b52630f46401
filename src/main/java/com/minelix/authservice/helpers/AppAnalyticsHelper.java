package com.minelix.authservice.helpers;

import android.content.Context;

public class AppAnalyticsHelper {
    Context context;

   public  AppAnalyticsHelper(Context context){
        this.context = context;
    }

    /**
     * Reads ANALYTICS_ENABLE and passes false as the default.
     */
    public boolean getAnalytics() {
        return (boolean) new SharedPrefsHelper().getSharedPrefs(context,"ANALYTICS_ENABLE",false);
    }
}
