package com.minelix.authservice.constant;

/**
 * Fixed app settings. Changing PASSWORD[0] makes backups made with the built-in password
 * unreadable, and changing the file or folder names hides existing backups.
 */
public class ApplicationSettings {

    /**
     * [0] is the built-in backup and Drive password, used when no custom key is set.
     */
    public static final String[] PASSWORD = {"authservice-default-backup-key"};

    /**
     * Non-final: DriveServiceClass assigns it before reading Drive data.
     */
    public static String DRIVE_PASSWORD = PASSWORD[0];

    /**
     * [0] is the prefix of local backup files: prefix + unix seconds + ".encrypt".
     */
    public static final String[] DEFAULT_FILE_NAME = {"authservice_backup_"};

    /**
     * [0] is the local backup folder under the external storage root, and a temp folder name.
     */
    public static final String[] DEFAULT_FOLDER_NAME = {"AuthServiceBackup"};

    public static final String[] DEFAULT_SYNC_FOLDER = {"AuthServiceSync"};

    /**
     * "base.ext" names with exactly one dot each, since callers split them on ".": [0] the data
     * file, [1] the key file.
     */
    public static final String[] DEFAULT_DRIVE_BACKUP_FILE_NAME = {"totp_backup_data.txt", "totp_backup_key.txt"};

    public static final String EXTENSION_SYNC_PURCHASE_ID = "premium_sync_extension";

    /**
     * Root of the vendor's premium-product (sale details) endpoint, read by HomeActivity and
     * TotpPremium. Runs and tests point it at the local stand-in (stubs/standin/ProductServer).
     */
    public static String PREMIUM_PRODUCT_HOST = "https://www.vendor.example";

    /**
     * Parallel arrays: the chooser labels, the locale codes stored in DEFAULT_LANGUAGE, and the
     * names in each language's own script. Index 0 is the fallback.
     */
    public static final String[] SUPPORTED_LANGUAGE = {"English", "Spanish"};
    public static final String[] SUPPORTED_LANGUAGE_CODE = {"en", "es"};
    public static final String[] NATIVE_LANGUAGE = {"English", "Español"};

    /**
     * Constant names are the upper-cased entries of R.array.theme_options ("Dark", "Light"). The
     * ordinal is stored in THEME_TYPE, so the order must not change; 1 is the light theme.
     */
    public enum Themes {
        DARK,
        LIGHT
    }
}
