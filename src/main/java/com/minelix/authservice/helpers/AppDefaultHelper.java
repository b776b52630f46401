package com.minelix.authservice.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.minelix.authservice.R;
import com.minelix.authservice.constant.ApplicationSettings;
import com.minelix.authservice.constant.SharedPrefsKeys;

import java.util.HashMap;
import java.util.Locale;

/**
 * App-wide defaults read from the preferences: theme, language, list sorting and display flags.
 */
public class AppDefaultHelper {

    private Context context;

    public AppDefaultHelper(Context context) {
        this.context = context;
    }

    /**
     * The style to pass to setTheme for the stored theme choice.
     */
    public int setAppTheme() {
        return getThemeType() == ApplicationSettings.Themes.LIGHT.ordinal() ? R.style.AppTheme_LIGHT : R.style.AppTheme_DARK;
    }

    /**
     * The ordinal of ApplicationSettings.Themes stored as a String in THEME_TYPE; light when unset
     * or unreadable.
     */
    public int getThemeType() {
        String themeType = new SharedPrefsHelper().getSharedPrefs(context, SharedPrefsKeys.THEME_TYPE,
                String.valueOf(ApplicationSettings.Themes.LIGHT.ordinal()));
        try {
            return Integer.parseInt(themeType);
        } catch (NumberFormatException e) {
            return ApplicationSettings.Themes.LIGHT.ordinal();
        }
    }

    /**
     * The colour a theme attribute holds in this context's theme.
     */
    public int getColorCode(int attr) {
        return ColorHelper.getColorById(context, attr);
    }

    /**
     * Lower-case issuer name to a lower-case label key of BaseActivity.labelHash.
     */
    public HashMap<String, String> getAppIssuerCategory() {
        HashMap<String, String> map = new HashMap<>();
        putAll(map, "work", "github", "gitlab", "bitbucket", "slack", "atlassian", "trello", "salesforce",
                "heroku", "digital ocean", "microsoft", "zoho", "mailchimp", "envato", "godaddy", "teamviewer");
        putAll(map, "social", "facebook", "twitter", "instagram", "discord", "reddit", "snapchat", "tumblr", "linkedin");
        putAll(map, "personal", "amazon", "paypal", "google", "apple", "yahoo", "coinbase", "intuit", "uber",
                "kickstarter", "angel list");
        putAll(map, "entertainment", "epic games", "twitch", "steam");
        putAll(map, "tools", "dropbox", "evernote", "ifttt", "lastpass", "bitwarden", "dashlane", "wordpress");
        return map;
    }

    private static void putAll(HashMap<String, String> map, String label, String... issuers) {
        for (String issuer : issuers) {
            map.put(issuer, label);
        }
    }

    /**
     * Applies the locale stored in DEFAULT_LANGUAGE to the context's resources; nothing when unset.
     */
    public static void changeLang(Context context) {
        String language = getDefaultLanguage(context);
        if (!StringHelper.isValidString(language)) {
            return;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static String getDefaultLanguage(Context context) {
        return new SharedPrefsHelper().getSharedPrefs(context, SharedPrefsKeys.DEFAULT_LANGUAGE, "");
    }

    /**
     * "CUSTOM", "ISSUER" or "ACCOUNT"; CUSTOM (the stored order) when unset.
     */
    public static String getSortingType(Context context) {
        String sortBy = new SharedPrefsHelper().getSharedPrefs(context, SharedPrefsKeys.SORT_ACCOUNT_BY, "CUSTOM");
        return "ISSUER".equals(sortBy) || "ACCOUNT".equals(sortBy) ? sortBy : "CUSTOM";
    }

    /**
     * true is A-Z.
     */
    public static boolean getSortingOrder(Context context) {
        return new SharedPrefsHelper().getSharedPrefs(context, SharedPrefsKeys.SORTING_ORDER, true);
    }

    /**
     * The position in R.menu.account_order_menu: 0 account name, 1 issuer, 2 custom.
     */
    public static int getSortingIndex(Context context) {
        switch (getSortingType(context)) {
            case "ACCOUNT":
                return 0;
            case "ISSUER":
                return 1;
            default:
                return 2;
        }
    }

    public static boolean isGroupingEnable(Context context) {
        return new SharedPrefsHelper().getSharedPrefs(context, SharedPrefsKeys.GROUP_BY_LABEL_FLAG, true);
    }

    public static boolean isTapToRevealEnable(Context context) {
        return new SharedPrefsHelper().getSharedPrefs(context, SharedPrefsKeys.TAB_TO_REVEAL, false);
    }

    /**
     * true once the one-time issuer-to-label migration has run.
     */
    public static boolean getDefaultLabelFlag(Context context) {
        return new SharedPrefsHelper().getSharedPrefs(context, SharedPrefsKeys.ADD_LABEL, false);
    }

    /**
     * true means screenshots are blocked (FLAG_SECURE).
     */
    public static boolean isScreenShotEnable(Context context) {
        return new SharedPrefsHelper().getSharedPrefs(context, SharedPrefsKeys.SCREENSHOT_FLAG, false);
    }
}
