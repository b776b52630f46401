package com.minelix.authservice.helpers;

import android.content.Context;

import com.minelix.authservice.constant.ApplicationSettings;
import com.minelix.authservice.constant.SharedPrefsKeys;

/**
 * The password for local backups: the user's key when one is set, else the built-in one.
 */
public class GetAppPassword {

    /**
     * Never null.
     */
    public static String getPassword(Context context) {
        return customPasswordExists(context) ? getCustomPassword(context) : ApplicationSettings.PASSWORD[0];
    }

    /**
     * true when DEFAULT_ENCRYPTION_KEY is set and differs from the built-in password.
     */
    public static boolean customPasswordExists(Context context) {
        String password = getCustomPassword(context);
        return password.length() > 0 && !password.equals(ApplicationSettings.PASSWORD[0]);
    }

    private static String getCustomPassword(Context context) {
        return new SharedPrefsHelper().getSharedPrefs(context, SharedPrefsKeys.DEFAULT_ENCRYPTION_KEY, "");
    }
}
