package com.minelix.authservice.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.minelix.authservice.models.TotpData;

import java.util.ArrayList;

/**
 * One preferences file for the whole app: activities, services, receivers and widgets all read
 * and write the same keys, whatever Context they pass.
 */
public class SharedPrefsHelper {

    private static final String PREFS_NAME = "totp_prefs";

    private SharedPreferences getPrefs(Context context) {
        Context appContext = context.getApplicationContext();
        return (appContext != null ? appContext : context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The default's type decides what is returned (Boolean, Integer, Long, Float or String; a
     * null default reads a String). A value stored with another type is converted from its text,
     * and the default is returned when that fails.
     */
    @SuppressWarnings("unchecked")
    public <T> T getSharedPrefs(Context context, String key, T defaultValue) {
        Object value = getPrefs(context).getAll().get(key);
        if (value == null) {
            return defaultValue;
        }
        if (defaultValue == null || defaultValue instanceof String) {
            return (T) String.valueOf(value);
        }
        if (defaultValue.getClass().isInstance(value)) {
            return (T) value;
        }
        try {
            String text = String.valueOf(value);
            if (defaultValue instanceof Boolean) {
                return (T) Boolean.valueOf(text);
            } else if (defaultValue instanceof Integer) {
                return (T) Integer.valueOf(text);
            } else if (defaultValue instanceof Long) {
                return (T) Long.valueOf(text);
            } else if (defaultValue instanceof Float) {
                return (T) Float.valueOf(text);
            }
        } catch (NumberFormatException e) {
            // fall back to the default below
        }
        return defaultValue;
    }

    /**
     * Stores by runtime type. Any other object (a Date, a Uri) is stored as String.valueOf(value)
     * and reads back as that text; null removes the key.
     */
    public void setSharePrefs(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    /**
     * The stored account list; empty, never null, when nothing is stored or it cannot be parsed.
     */
    public ArrayList<TotpData> getAllAccounts(Context context) {
        return new StaticListHelper(context).getSavedList();
    }
}
