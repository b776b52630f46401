/*
 * String names for values passed between screens, plus one notification channel id. Sender and
 * receiver must use the same constant, so the text of a value matters more than its Java name.
 */
package com.minelix.authservice.constant;

public class IntentDataLabels {
    /**
     * Unlike the others, this value has a space and is not the upper-case name, so it reads as a
     * channel id rather than an extra key.
     */
    public static final String CHANNEL_ID = "Totp Notification";
    /**
     * PIN and OLD_PIN are separate names, so a screen can receive both the current and the
     * previous value at once.
     */
    public static final String PIN = "PIN";
    public static final String OLD_PIN = "OLD_PIN";
    public static final String EDIT_KEY_MODE = "EDIT_KEY_MODE";
    public static final String TUTORIAL_COMPLETE_SUCCESSFULLY = "TUTORIAL_COMPLETE_SUCCESSFULLY";
    public static final String SYNCED_LIST = "SYNCED_LIST";
    public static final String TOTP_DATA = "TOTP_DATA";
    /**
     * These four names carry the title, message and two button labels of a dialog.
     */
    public static final String DIALOG_TITLE = "DIALOG_TITLE";
    public static final String DIALOG_MESSAGE = "DIALOG_MESSAGE";
    public static final String DIALOG_POSITIVE_BTN = "DIALOG_POSITIVE_BTN";
    public static final String DIALOG_NEGATIVE_BTN = "DIALOG_NEGATIVE_BTN";
    public static final String KEY = "KEY";
    /**
     * DATE, DATE_CREATED and DATE_MODIFIED are three distinct names, and readers must ask for the
     * exact one the sender used.
     */
    public static final String DATE = "DATE";
    public static final String DATE_CREATED = "DATE_CREATED";
    public static final String DATE_MODIFIED = "DATE_MODIFIED";
    public static final String TYPE = "TYPE";
    public static final String ISSUER_NAME = "ISSUER_NAME";
    public static final String SECURITY_TYPE = "SECURITY_TYPE";
    public static final String ACCOUNT_NAME = "ACCOUNT_NAME";
    public static final String ACCOUNT_HEADER_LABEL = "ACCOUNT_HEADER_LABEL";
    public static final String QR_SCAN_RESULT = "QR_SCAN_RESULT";
    public static final String ICON_LABEL = "ICON_LABEL";
    public static final String ICON_PATH = "ICON_PATH";
    public static final String PICK_IMAGE = "PICK_IMAGE";
    /**
     * This and POSITION are separate names, and one cannot stand in for the other.
     */
    public static final String POSITION_IN_STATIC_LIST = "POSITION_IN_STATIC_LIST";
    public static final String SET_ICON_FROM_DRAWABLE = "SET_ICON_FROM_DRAWABLE";
    public static final String POSITION = "POSITION";
    public static final String BACKUP = "BACKUP";
    public static final String RESTORE = "RESTORE";
    public static final String SYNC = "SYNC";
    public static final String FILE_NAME = "FILE_NAME";
    /**
     * Names tied to entry from the notification bar or a widget, letting a screen tell how it was
     * opened.
     */
    public static final String INTENT_FROM_NOTIFICATION_BAR = "INTENT_FROM_NOTIFICATION_BAR";
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String CLICKED_WIDGET_ID = "CLICKED_WIDGET_ID";
    public static final String WIDGET_FLAG = "WIDGET_FLAG";
    public static final String ALLOW_NOTIFICATIONS = "ALLOW_NOTIFICATIONS";
    public static final String DYNAMIC_LIST = "DYNAMIC_LIST";
}
