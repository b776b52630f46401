/*
 * Tells whether a service of the given class appears in ActivityManager's list of running
 * services, comparing fully qualified class names and logging each comparison at verbose level.
 */
package com.minelix.authservice.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

public class ServiceHelper {

    private static final String TAG = "ServiceHelper";
    private Context context;

    public ServiceHelper(Context context) {
        this.context = context;
    }

    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for as many entries as the system will return. The loop returns
        // true at the first name match and false after checking them all.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            Log.v(TAG, "isMyServiceRunning: " + (serviceClass.getName().equals(service.service.getClassName())));
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
