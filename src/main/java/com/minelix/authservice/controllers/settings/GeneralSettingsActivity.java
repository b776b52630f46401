/*
 * Builds the app's settings screen from stored preferences and writes every change back to them.
 * onCreate finds the views and reads stored values into fields through getSharedPreferencesData.
 * presetValues then pushes those values into the switches, and the listeners are wired around that
 * step. One shared OnCheckedChangeListener from onCheckedChanged dispatches on view id and
 * persists each switch, and onClick flips a switch when its row is tapped, so row taps and direct
 * switch taps reach the same code. Paid features check the purchase flag and, for cloud sync, a
 * Google sign-in plus a stored drive permission flag. Theme and screenshot changes restart the
 * activity through refreshActivity, and a language change returns to the home screen.
 */
package com.minelix.authservice.controllers.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.minelix.authservice.R;
import com.minelix.authservice.constant.ApplicationSettings;
import com.minelix.authservice.constant.IntentCodes;
import com.minelix.authservice.controllers.Extension.UpdateFirebaseHelper;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.controllers.home.HomeActivity;
import com.minelix.authservice.driveSync.DriveLoginActivity;
import com.minelix.authservice.driveSync.SyncHistoryActivity;
import com.minelix.authservice.helpers.AnimationHelper;
import com.minelix.authservice.helpers.AppDefaultHelper;
import com.minelix.authservice.helpers.AppSecurityHelper;
import com.minelix.authservice.helpers.ClipboardHelper;
import com.minelix.authservice.helpers.ColorHelper;
import com.minelix.authservice.helpers.MultipleChoiceDialogHelper;
import com.minelix.authservice.helpers.NetworkHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.StringHelper;
import com.minelix.authservice.helpers.driveSyncHelper.FaqActivity;
import com.minelix.authservice.helpers.driveSyncHelper.TotpPremium;
import com.minelix.authservice.helpers.iap.InAppPurchaseHelper;
import com.minelix.authservice.viewHelpers.helper.CustomTextViewOpenSansBold;
import com.minelix.authservice.viewHelpers.helper.EncryptionKeyDialogHelper;
import com.minelix.authservice.viewHelpers.helper.RateThisAppDialog;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;
import com.minelix.authservice.viewHelpers.interfaces.DialogSubmittedInterface;
import com.minelix.authservice.viewHelpers.interfaces.SettingsUpdateInterface;
import com.codekidlabs.storagechooser.StorageChooser;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;

/**
 * General settings screen: notifications, vibration, cloud sync, security, theme and language.
 */

public class GeneralSettingsActivity extends BaseActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        RateThisAppDialog.RateThisAppDialogInterface,
        MultipleChoiceDialogHelper.MultipleChoiceItemSelected, AppSecurityHelper
                .AppSecuityCallback, SettingsUpdateInterface,
        DialogSubmittedInterface {
    /**
     * Vibration duration control. Its progress is saved as SEEK_BAR_PROGRESS and shown in
     * seekBarTextView with an "ms" suffix by onProgressChanged.
     */
    private SeekBar seekBar;
    private TextView seekBarTextView, ringtonePickerText;
    /**
     * The tone name is written to both this button and ringtonePickerText together, in
     * presetValues and onActivityResult. Keep the two in step if either is changed.
     */
    private CustomTextViewOpenSansBold ringtonePickerButton;
    /**
     * syncPrioritiesTextView shows one of the codes in priorityList, or is blank when the stored
     * value is unknown or the product is not purchased.
     */
    private TextView themeTypeTextView, langTypeTextView, syncPrioritiesTextView;
    /**
     * Eight of these switches get their listener before presetValues runs. The screenshot,
     * security and tap-to-reveal switches get theirs only afterwards.
     */
    private SwitchCompat vibrateSwitch, notificationSoundsSwitch, ratingSwitch, syncSwitch,
            screenshotSwitch, securitySwitch, tapToRevealSwitch,
            extensionSwitch, extensionPushNotificationSwitch, analyticsSwitch,
            autoSyncSwitch;
    /**
     * These rows are kept as fields because guide views, show/hide animations and enable states
     * use them after flexFindViewById. The other rows stay local to that method.
     */
    private FlexboxLayout flexDuration, flexGDrive, flexGDrivePriority, flexAutoSyncLayout,
            flexHistoryLayout;
    /**
     * These flags are cached from preferences by getSharedPreferencesData. isPurchased is also
     * re-read in onClick and cloudSyncShowcase. syncEnable is also updated by the sync switch
     * listener and driveSyncPriority. autoSyncEnable starts false until it is loaded.
     */
    private boolean appRating = false, syncEnable = false, isPurchased = false, extensionEnable = false, extensionPushEnable = false,
            autoSyncEnable;
    /**
     * Loaded from NOTIFICATION_TONE_NAME and replaced after the ringtone picker returns. It is
     * "Default" when reading the picked tone failed.
     */
    private String notificationToneName;
    /**
     * Set to this activity in onCreate before any method that uses it runs.
     */
    private Context context;
    private SharedPrefsHelper sharedPrefsHelper;
    private AppDefaultHelper appDefaultHelper;
    private InAppPurchaseHelper inAppPurchaseHelper;
    private ToastMaker toastMaker;
    /**
     * A single builder is reused for every guide shown on this screen. Each use sets the title,
     * text, target and dismiss type again before building.
     */
    private GuideView.Builder guideView;
    /**
     * Holds the SCROLL extra of the launch intent and is null when the extra is absent.
     * reloadActivity replaces it with an empty string, which matches no case in onCreate, so no
     * scroll or guide follows.
     */
    private String scrollString;
    private ScrollView scrollView;
    private boolean analyticsFlag = false;
    private boolean appSecuritySet = false;
    private boolean screenshotFlag = false;
    /**
     * The position of a code here equals its row in the sync priorities dialog and its key in the
     * description map of driveSyncPriority. Both sides rely on that fixed order: 0 for ND, 1 for
     * AA, 2 for FS.
     */
    private String[] priorityList = {"ND", "AA", "FS"};
    /**
     * onCreate switches this formatter to UTC.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be applied before setContentView, so the layout inflates with the stored
        // theme.
        appDefaultHelper = new AppDefaultHelper(this);
        setTheme(appDefaultHelper.setAppTheme());
        setContentView(R.layout.activity_general_settings);
        Toolbar toolbar = findViewById(R.id.activity_general_settings_toolbar);
        setSupportActionBar(toolbar);
        context = GeneralSettingsActivity.this;
        sharedPrefsHelper = new SharedPrefsHelper();
        ImageView imageViewBackButton = findViewById(R.id.activity_general_settings_toolbar_close_button);
        initViews();
        // The purchase helper must exist before getSharedPreferencesData, which reads the purchase
        // flag from it.
        inAppPurchaseHelper = new InAppPurchaseHelper(this);
        String priority = sharedPrefsHelper.getSharedPrefs(context, "DEVICE_SYNC_PRIORITY", "");
        // An empty stored priority is shown as "AA". For example, on first run nothing is stored,
        // "" comes back, and the label reads AA.
        priority = priority.length() == 0 ? "AA" : priority;
        syncPrioritiesTextView = findViewById(R.id.security_priority_textview);
        // Any other stored value leaves the label blank rather than showing unknown text.
        if (priority.equals("ND") || priority.equals("AA") || priority.equals("FS")) {
            syncPrioritiesTextView.setText(priority);
        } else {
            syncPrioritiesTextView.setText("");
        }
        // Tapping the label opens the same priority dialog as tapping the priority row through
        // onClick.
        syncPrioritiesTextView.setOnClickListener(v -> driveSyncPriority());
        imageViewBackButton.setOnClickListener(this);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        ringtonePickerButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        themeTypeTextView.setOnClickListener(v -> setAppTheme());
        langTypeTextView.setOnClickListener(v -> changeAppLanguage());
        // This must run before presetValues. The vibration listener calls vibrateLayout, which
        // uses flexDuration, and showHideSyncHistory and the scroll cases below use other fields
        // found here.
        flexFindViewById();
        ringtonePickerText.setOnClickListener(v -> launchRingtonePicker());
        // From here on, the switches that presetValues sets will fire these listeners whenever
        // their state changes, so stored values are written back as they are restored.
        notificationSoundsSwitch.setOnCheckedChangeListener(onCheckedChanged());
        vibrateSwitch.setOnCheckedChangeListener(onCheckedChanged());
        ratingSwitch.setOnCheckedChangeListener(onCheckedChanged());
        syncSwitch.setOnCheckedChangeListener(onCheckedChanged());
        extensionSwitch.setOnCheckedChangeListener(onCheckedChanged());
        extensionPushNotificationSwitch.setOnCheckedChangeListener(onCheckedChanged());
        analyticsSwitch.setOnCheckedChangeListener(onCheckedChanged());
        autoSyncSwitch.setOnCheckedChangeListener(onCheckedChanged());
        toastMaker = new ToastMaker(this);
        ImageView faqImageView = findViewById(R.id.drive_sync_layout_faq_image_view);
        faqImageView.setOnClickListener(v -> goToFaq());
        // Order matters: stored values are read into fields first, then applied to the views, then
        // enablePurchaseProduct adjusts the paid controls last, overriding some enable states set
        // in presetValues.
        getSharedPreferencesData();
        presetValues();
        enablePurchaseProduct();
        // These three listeners are attached only after presetValues has set the switches.
        // Attached earlier, restoring a stored screenshot flag of true would call
        // saveScreenshotFlag and refreshActivity on every creation, restarting the screen
        // endlessly. Restoring security as on would also open the setup dialog on every launch.
        screenshotSwitch.setOnCheckedChangeListener(onCheckedChanged());
        securitySwitch.setOnCheckedChangeListener(onCheckedChanged());
        tapToRevealSwitch.setOnCheckedChangeListener(onCheckedChanged());
        // Gives the priority row focus once the screen is built.
        flexGDrivePriority.requestFocus();
        scrollString = getIntent().getStringExtra("SCROLL");
        if (scrollString != null) {
            // Callers pick a section through the SCROLL extra. Any other value does nothing.
            switch (scrollString) {
                case "SYNC":
                    // The scroll is posted so that it runs after the current layout pass on the
                    // main thread.
                    scrollView.post(() -> scrollView.scrollTo(0, scrollView.getTop()));
                    showSimpleGuideView(flexGDrive, "Cloud Sync", "Enable Cloud sync to continue");
                    break;
                case "PRIORITY":
                    scrollView.post(() -> scrollView.scrollTo(0, scrollView.getTop()));
                    // PRIORITY scrolls the same way and then shows the sync switch showcase. That
                    // showcase appears only for purchased users.
                    cloudSyncShowcase();
                    break;
                case "AUTO SYNC":
                    // AUTO SYNC only points at the auto sync row, without scrolling.
                    showSimpleGuideView(flexAutoSyncLayout, "Auto Sync Enabled", "You can turn it on or off from here");
                    break;
            }
        }
    }

    /**
     * Only finds views and creates the guide builder. Listeners are attached in onCreate and
     * flexFindViewById.
     */
    private void initViews() {
        notificationSoundsSwitch = findViewById(R.id.notification_sounds_switch);
        vibrateSwitch = findViewById(R.id.vibrate_switch);
        ratingSwitch = findViewById(R.id.general_settings_app_rating_switch);
        syncSwitch = findViewById(R.id.sync_switch);
        extensionSwitch = findViewById(R.id.extension_switch);
        extensionPushNotificationSwitch = findViewById(R.id.extension_push_notification_switch);
        analyticsSwitch = findViewById(R.id.analytics_switch);
        autoSyncSwitch = findViewById(R.id.auto_sync_switch);
        screenshotSwitch = findViewById(R.id.screenshot_switch);
        tapToRevealSwitch = findViewById(R.id.account_preview_switch);
        securitySwitch = findViewById(R.id.security_switch);
        seekBar = findViewById(R.id.seekBar);
        seekBarTextView = findViewById(R.id.seekBarTextView);
        ringtonePickerButton = findViewById(R.id.ringtone_picker_button);
        ringtonePickerText = findViewById(R.id.ringtone_picker_text);
        themeTypeTextView = findViewById(R.id.themeTypeTextView);
        langTypeTextView = findViewById(R.id.langTypeTextView);
        guideView = new GuideView.Builder(GeneralSettingsActivity.this);
    }

    /**
     * Shows a guide on the view after 600 ms, using a Handler on the calling thread. When called
     * from onCreate this lets the posted scroll run first. When called from the sync switch
     * listener, the priority row made visible just before it has time to lay out.
     */
    void showSimpleGuideView(View targetView, String title, String contentText) {
        new Handler().postDelayed(() -> {
            guideView.setTitle(title)
                    .setContentText(contentText)
                    .setTargetView(targetView)
                    .setDismissType(DismissType.outside)
                    .setGuideListener(v -> {
                    });
            guideView.build().show();
        }, 600);
    }

    /**
     * Clears DRIVE_LOGIN_SHOWCASE_FLAG whether or not the product is purchased. The showcase on
     * the sync switch is built and shown at once, with no delay, and only when purchased.
     */
    private void cloudSyncShowcase() {
        isPurchased = inAppPurchaseHelper.getPurchaseFlag();
        sharedPrefsHelper.setSharePrefs(context, "DRIVE_LOGIN_SHOWCASE_FLAG", false);
        if (isPurchased) {
            scrollView.post(() -> scrollView.scrollTo(0, scrollView.getTop()));
            guideView.setTitle("Enable Sync")
                    .setContentText("Switch on the drive sync toggle to enable sync ")
                    .setTargetView(syncSwitch)
                    .setDismissType(DismissType.outside)
                    .build().show();
        }
    }

    /**
     * Opens the drive login screen with CLEAR_TOP and no animation. It passes COMPLETED=Priority
     * only when this screen was opened with the PRIORITY scroll target.
     */
    private void goToDriveLogin() {
        Intent intent = new Intent(getApplicationContext(), DriveLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (scrollString != null && scrollString.equals("PRIORITY")) {
            intent.putExtra("COMPLETED", "Priority");
        }
        startActivity(intent);
    }

    /**
     * Returns true only when a Google account is signed in and the stored
     * CLOUD_SYNC_DRIVE_PERMISSION_FLAG is true. With no signed-in account it returns false without
     * reading the flag.
     */
    boolean driveLoginFlagCheck() {
        if (checkLogin()) {
            return sharedPrefsHelper.getSharedPrefs(context,
                    "CLOUD_SYNC_DRIVE_PERMISSION_FLAG", false);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // The purchase flag is refreshed on every click. The drive sync branch below and later
        // listener calls that read isPurchased therefore use the current value.
        isPurchased = inAppPurchaseHelper.getPurchaseFlag();
        switch (v.getId()) {
            case R.id.general_settings_app_rating_layout:
                // Row taps only flip the switch. The shared checked-change listener then does the
                // saving and any follow-up.
                ratingSwitch.setChecked(!ratingSwitch.isChecked());
                break;
            case R.id.ringtone_picker_layout:
                // The text's enabled state is set by ringtoneLayout from the notification sound
                // switch, so the picker opens only while sounds are on.
                if (ringtonePickerText.isEnabled()) {
                    launchRingtonePicker();
                } else {
                    toastMaker.makeToast("Please enable notification sound", Toast.LENGTH_SHORT);
                }
                break;
            case R.id.vibration_layout:
                vibrateSwitch.setChecked(!vibrateSwitch.isChecked());
                break;
            case R.id.notification_sound_layout:
                notificationSoundsSwitch.setChecked(!notificationSoundsSwitch.isChecked());
                break;
            case R.id.activity_general_settings_toolbar_close_button:
                gotoMain();
                break;
            case R.id.ringtone_picker_button:
                launchRingtonePicker();
                break;
            case R.id.security_settings_layout:
                securitySwitch.setChecked(!securitySwitch.isChecked());
                break;
            // There are three outcomes: not purchased opens the premium screen; purchased without
            // drive login shows a toast and opens the login screen; otherwise the switch is
            // enabled, because presetValues may have left it disabled, and then flipped. Flipping
            // fires the sync listener, and the lines after it repeat the colour, auto-sync enable
            // state and DEVICE_SYNC_SWITCH write.
            case R.id.drive_sync_layout:
                if (isPurchased) {
                    if (driveLoginFlagCheck()) {
                        syncSwitch.setEnabled(true);
                        syncSwitch.setChecked(!syncSwitch.isChecked());
                        syncPriorityLayout(syncSwitch.isChecked());
                        autoSyncSwitch.setEnabled(syncSwitch.isChecked());
                        sharedPrefsHelper.setSharePrefs(context, "DEVICE_SYNC_SWITCH",
                                syncSwitch.isChecked());
                    } else {
                        toastMaker.makeToast("Please complete all steps to enable Cloud Sync", Toast.LENGTH_SHORT);
                        goToDriveLogin();
                    }
                } else {
                    startActivity(new Intent(getApplicationContext(), TotpPremium.class));
                }
                break;

            case R.id.drive_sync_layout_priorities:
                // driveSyncPriority checks the stored sync flag itself and shows a toast instead
                // of the dialog when sync is off.
                driveSyncPriority();
                break;
            case R.id.general_settings_tab_to_revel_layout:
                tapToRevealSwitch.setChecked(!tapToRevealSwitch.isChecked());
                break;
            case R.id.browser_extension_layout:
                extensionLayout();
                break;
            case R.id.browser_extension_push_notification_layout:
                extensionPushNotificationLayout();
                break;
        }
    }

    boolean checkLogin() {
        // Uses the last signed-in Google account; any non-null account counts as logged in.
        return GoogleSignIn.getLastSignedInAccount(context) != null;
    }

    /**
     * Most rows found here are only wired to listeners and kept as locals. The ones needed later
     * are stored in fields. Rows passed this activity are routed through onClick; the rest call
     * their own method directly.
     */
    private void flexFindViewById() {
        FlexboxLayout notificationSoundsLayout, ringtonePickerLayout, ratingLayout, tapToRevealLayout,
                securityLayout, extensionPushNotificationLayout, encryptionKeyLayout, browserExtensionLayout, themChangeLayout,
                analyticsLayout, multiLanguageLayout, backupLayout, languageIssueLayout;
        notificationSoundsLayout = findViewById(R.id.notification_sound_layout);
        ringtonePickerLayout = findViewById(R.id.ringtone_picker_layout);
        securityLayout = findViewById(R.id.security_settings_layout);
        FlexboxLayout vibrationLayout = findViewById(R.id.vibration_layout);
        ratingLayout = findViewById(R.id.general_settings_app_rating_layout);
        flexDuration = findViewById(R.id.vibration_setter_layout);
        flexGDrive = findViewById(R.id.drive_sync_layout);
        flexGDrivePriority = findViewById(R.id.drive_sync_layout_priorities);
        flexAutoSyncLayout = findViewById(R.id.general_settings_auto_sync_layout);
        flexHistoryLayout = findViewById(R.id.general_settings_sync_history_layout);
        tapToRevealLayout = findViewById(R.id.general_settings_tab_to_revel_layout);
        FlexboxLayout screenshotLayout = findViewById(R.id.screenshot_prevention_layout);
        encryptionKeyLayout = findViewById(R.id.general_settings_encryption_layout);
        backupLayout = findViewById(R.id.general_settings_backup_layout);
        browserExtensionLayout = findViewById(R.id.browser_extension_layout);
        extensionPushNotificationLayout = findViewById(R.id.browser_extension_push_notification_layout);
        themChangeLayout = findViewById(R.id.theme_change_layout);
        analyticsLayout = findViewById(R.id.analytics_enable_layout);
        multiLanguageLayout = findViewById(R.id.multi_language_layout);
        languageIssueLayout = findViewById(R.id.report_language_issue_layout);
        scrollView = findViewById(R.id.scrl);
        // On API level 30 and above the backup location row is hidden, so openFolder can only be
        // reached below that level.
        if (Build.VERSION.SDK_INT >= 30) {
            backupLayout.setVisibility(View.GONE);
        }

        notificationSoundsLayout.setOnClickListener(this);
        vibrationLayout.setOnClickListener(this);
        ringtonePickerLayout.setOnClickListener(this);
        securityLayout.setOnClickListener(this);
        ratingLayout.setOnClickListener(this);
        flexGDrive.setOnClickListener(this);
        flexGDrivePriority.setOnClickListener(this);
        tapToRevealLayout.setOnClickListener(this);
        browserExtensionLayout.setOnClickListener(this);
        extensionPushNotificationLayout.setOnClickListener(this);
        languageIssueLayout.setOnClickListener(v -> goToWebsite());
        analyticsLayout.setOnClickListener(view -> setAppAnalytics());
        themChangeLayout.setOnClickListener(view -> setAppTheme());
        backupLayout.setOnClickListener(view -> openFolder());
        multiLanguageLayout.setOnClickListener(view -> changeAppLanguage());
        flexAutoSyncLayout.setOnClickListener(view -> manageAutoSync());
        flexHistoryLayout.setOnClickListener(v -> goToSyncHistory());
        encryptionKeyLayout.setOnClickListener(v -> manageEncryptionKey());
        // The screenshot row flips the switch, whose listener calls saveScreenshotFlag and
        // restarts the screen.
        screenshotLayout.setOnClickListener(v -> screenshotSwitch.setChecked(!screenshotSwitch.isChecked()));
    }

    /**
     * Stores the flag. true shows the enable message, and the screen is then restarted through
     * refreshActivity.
     */
    private void saveScreenshotFlag(boolean blockScreenshots) {
        // The stored flag chooses which of the two string resources is shown.
        String message = blockScreenshots ? getString(R.string.screenshot_enable_string) : getString(R.string.screenshot_disable_string);
        sharedPrefsHelper.setSharePrefs(context, "SCREENSHOT_FLAG", blockScreenshots);
        toastMaker.makeToast(message, Toast.LENGTH_SHORT);
        refreshActivity();
    }

    private void manageEncryptionKey() {
        // This activity acts as both context and callback. Its encryptionSaved callback does
        // nothing.
        EncryptionKeyDialogHelper encryptionKeyDialogHelper = new EncryptionKeyDialogHelper(this, this);
        encryptionKeyDialogHelper.showDialog();
    }

    private void goToSyncHistory() {
        NetworkHelper networkHelper = new NetworkHelper(context);
        // Opens sync history only while connected. With no connection the tap does nothing and
        // shows no message.
        if (networkHelper.isConnected()) {
            startActivity(new Intent(getApplicationContext(), SyncHistoryActivity.class));
        }
    }

    /**
     * Loads the stored values into fields with defaults of false or "". It must run after
     * inAppPurchaseHelper is created and before presetValues, which reads these fields.
     */
    private void getSharedPreferencesData() {
        notificationToneName = sharedPrefsHelper.getSharedPrefs(context, "NOTIFICATION_TONE_NAME",
                "");
        appSecuritySet = AppSecurityHelper.isSecurityEnable(context);
        appRating = sharedPrefsHelper.getSharedPrefs(context, "SHOULD_SHOW_RATE_US_DIALOG",
                false);
        syncEnable = sharedPrefsHelper.getSharedPrefs(context, "DEVICE_SYNC_SWITCH", false);
        extensionEnable = sharedPrefsHelper.getSharedPrefs(context, "EXTENSION_SWITCH", false);
        extensionPushEnable = sharedPrefsHelper.getSharedPrefs(context, "EXTENSION_PUSH_NOTIFICATION_SWITCH", false);
        isPurchased = inAppPurchaseHelper.getPurchaseFlag();
        analyticsFlag = sharedPrefsHelper.getSharedPrefs(context, "ANALYTICS_ENABLE", false);
        autoSyncEnable = sharedPrefsHelper.getSharedPrefs(context, "AUTO_SYNC_FLAG", false);
        screenshotFlag = sharedPrefsHelper.getSharedPrefs(context, "SCREENSHOT_FLAG", false);
    }

    /**
     * Paid switches are disabled first and re-enabled below only when the purchase check, and for
     * sync the drive login check, pass. Setting a switch whose listener is already attached fires
     * that listener, which writes the same value back.
     */
    private void presetValues() {
        // Text Changers
        setAppThemeText();
        setAppLangText();
        // This fires the analytics listener, which writes ANALYTICS_ENABLE again with the value
        // just read.
        analyticsSwitch.setChecked(analyticsFlag);
        extensionSwitch.setEnabled(false);
        extensionPushNotificationSwitch.setEnabled(false);
        syncSwitch.setEnabled(false);
        autoSyncSwitch.setEnabled(false);
        screenshotSwitch.setChecked(screenshotFlag);
        tapToRevealSwitch.setChecked(AppDefaultHelper.isTapToRevealEnable(context));
        // The sound and vibration switches fire their listeners, which enable the tone and duration rows.
        notificationSoundsSwitch.setChecked(sharedPrefsHelper.getSharedPrefs(context, "NOTIFICATION_TONE", false));
        vibrateSwitch.setChecked(sharedPrefsHelper.getSharedPrefs(context, "VIBRATE", false));
        // setProgress reaches onProgressChanged only when the value differs from the current
        // progress. That call saves the value and updates the label; if the value is unchanged,
        // the label keeps its layout text.
        seekBar.setProgress(sharedPrefsHelper.getSharedPrefs(context, "SEEK_BAR_PROGRESS", 0));
        // The stored tone name is shown only when it is a valid string. Otherwise both views keep
        // their layout text.
        if (StringHelper.isValidString(notificationToneName)) {
            ringtonePickerButton.setText(notificationToneName);
            ringtonePickerText.setText(notificationToneName);
        }
        if (isPurchased) {
            extensionSwitch.setChecked(extensionEnable);
            extensionPushNotificationSwitch.setChecked(extensionPushEnable);
            // The priority label colour follows the stored sync flag, even before the drive login
            // check.
            syncPriorityLayout(syncEnable);
            if (driveLoginFlagCheck()) {
                extensionSwitch.setEnabled(true);
                extensionPushNotificationSwitch.setEnabled(true);
                syncSwitch.setEnabled(true);
                // If this changes the switch state, the sync listener runs and sets the auto sync
                // switch to match sync. The lines below then restore the stored auto-sync value,
                // and its listener writes it back to AUTO_SYNC_FLAG because syncEnable is true.
                syncSwitch.setChecked(syncEnable);
                if (syncSwitch.isChecked()) {
                    autoSyncSwitch.setEnabled(true);
                    autoSyncSwitch.setChecked(autoSyncEnable);
                }
                // Shows or hides the auto sync, history and priority rows together, based on the
                // sync state just restored.
                showHideSyncHistory(syncSwitch.isChecked());
            } else {
                syncSwitch.setEnabled(false);
                autoSyncSwitch.setEnabled(false);
            }
        } else {
            // When not purchased, the priority label is cleared, overriding whatever onCreate
            // showed.
            syncPrioritiesTextView.setText("");
        }
        if (appSecuritySet) {
            // The switch is only ever turned on here. When security is not set, it keeps its
            // layout state.
            securitySwitch.setChecked(true);
        }
        if (!appRating) {
            // Only ever forces the switch off. A stored true does not turn it on here.
            ratingSwitch.setChecked(false);
        }
    }

    /**
     * All three sync-related rows are shown or hidden as one group, with animation.
     */
    private void showHideSyncHistory(boolean isShow) {
        if (isShow) {
            AnimationHelper.showViewWithAnimation(flexAutoSyncLayout, flexHistoryLayout,
                    flexGDrivePriority);
        } else {
            AnimationHelper.hideViewWithAnimation(flexAutoSyncLayout, flexHistoryLayout,
                    flexGDrivePriority);
        }
    }

    /**
     * Finds the stored language code by linear search in SUPPORTED_LANGUAGE_CODE and shows the
     * NATIVE_LANGUAGE entry at the same index, so both arrays must share one order. For example, a
     * stored code equal to langCode[2] shows NATIVE_LANGUAGE[2]. No match, an invalid stored
     * string or an exception shows entry 0.
     */
    private void setAppLangText() {
        String defaultLanguage = AppDefaultHelper.getDefaultLanguage(getApplicationContext());
        String[] langCode = ApplicationSettings.SUPPORTED_LANGUAGE_CODE;
        int langCodeIndex = -1;
        try {
            if (StringHelper.isValidString(defaultLanguage)) {
                for (int i = 0; i < langCode.length; i++) {
                    if (langCode[i].equals(defaultLanguage)) {
                        langCodeIndex = i;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            langTypeTextView.setText(ApplicationSettings.NATIVE_LANGUAGE[0]);
            langCodeIndex = -1;
        }
        if (langCodeIndex != -1) {
            langTypeTextView.setText(ApplicationSettings.NATIVE_LANGUAGE[langCodeIndex]);
        } else {
            langTypeTextView.setText(ApplicationSettings.NATIVE_LANGUAGE[0]);
        }
    }

    private void setAppThemeText() {
        try {
            // Looks up the display text for the stored theme type. Any exception is logged and the
            // text is left as it was.
            themeTypeTextView.setText(appThemes.get(appDefaultHelper.getThemeType()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers the theme labels and stores the chosen theme's enum ordinal as a string under
     * THEME_TYPE. The label is uppercased to find the Themes constant. A label with no matching
     * constant throws, is logged, stores nothing, and the screen still restarts.
     */
    private void setAppTheme() {

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper
                (GeneralSettingsActivity.this, R.style.AlertDialogTheme));
        // The list comes from the same array the dialog shows, so the clicked position indexes it
        // directly.
        List<String> stringsList = Arrays.asList(getResources().getStringArray(R.array.theme_options));
        alertDialog.setTitle(getString(R.string.dialog_app_theme_title))
                .setItems(R.array.theme_options, (dialog, which) -> {
                    try {
                        int index = ApplicationSettings.Themes.valueOf(stringsList.get(which)
                                .toUpperCase()).ordinal();
                        sharedPrefsHelper.setSharePrefs(context, "THEME_TYPE", String.valueOf(index));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    refreshActivity();
                });
        alertDialog.create();
        alertDialog.show();
    }

    private void changeAppLanguage() {
        MultipleChoiceDialogHelper multipleChoiceDialogHelper = new MultipleChoiceDialogHelper(context, this);
        // The chosen position comes back through selectedItemPosition.
        multipleChoiceDialogHelper.getDialog(ApplicationSettings.SUPPORTED_LANGUAGE, "Select Language").show();
    }

    private void setAppAnalytics() {
        // Flipping the switch fires its listener, which already writes ANALYTICS_ENABLE. The next
        // line writes the same value again.
        analyticsSwitch.setChecked(!analyticsSwitch.isChecked());
        sharedPrefsHelper.setSharePrefs(context, "ANALYTICS_ENABLE", analyticsSwitch.isChecked());
    }

    /**
     * Uses the cached isPurchased value. Auto sync can be toggled only with a purchase, a
     * completed drive login and sync switched on. Each failed check gives its own toast, the
     * premium screen or the drive login screen.
     */
    private void manageAutoSync() {
        if (isPurchased) {
            if (driveLoginFlagCheck()) {
                if (syncSwitch.isChecked()) {
                    autoSyncSwitch.setEnabled(true);
                    // Flipping fires the auto sync listener, which also writes AUTO_SYNC_FLAG
                    // while syncEnable is true.
                    autoSyncSwitch.setChecked(!autoSyncSwitch.isChecked());
                    sharedPrefsHelper.setSharePrefs(context, "AUTO_SYNC_FLAG",
                            autoSyncSwitch.isChecked());
                } else {
                    toastMaker.makeToast("Please enable cloud sync", Toast.LENGTH_SHORT);
                }
            } else {
                toastMaker.makeToast("Please complete all steps to enable auto Sync", Toast.LENGTH_SHORT);
                goToDriveLogin();
            }
        } else {
            startActivity(new Intent(getApplicationContext(), TotpPremium.class));
        }
    }

    /**
     * Queries the content resolver for every column and reads DISPLAY_NAME from the first row. It
     * returns "" when the cursor is null or empty. try-with-resources closes the cursor. A missing
     * column or failed query throws to onActivityResult, whose catch falls back to "Default".
     */
    private String getRingtoneNameFromContentUri(Uri uri) {
        String result = "";

        try (Cursor cursor = this.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns
                        .DISPLAY_NAME));
            }
        }
        return result;
    }

    /**
     * Returns to HomeActivity with CLEAR_TOP and finishes this screen. It is used by the close
     * button, the back key and a language change.
     */
    private void gotoMain() {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Asks the system picker for notification tones, listing the default entry but not the silent
     * one. The result arrives in onActivityResult under IntentCodes.PICK_RINGTONE.
     */
    private void launchRingtonePicker() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select a sound:");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        startActivityForResult(intent, IntentCodes.PICK_RINGTONE);
    }

    /**
     * Relaunches this screen with SCROLL set to "", so no scroll or guide runs again. Unlike
     * refreshActivity, it does not turn off transition animations.
     */
    public void reloadActivity() {
        Intent intent = getIntent();
        intent.putExtra("SCROLL", "");
        finish();
        startActivity(intent);
    }

    /**
     * An empty message from checkBiometricEnable means setup can go ahead and the dialog opens.
     * Otherwise the check runs a second time for the toast text, and the switch is turned back
     * off, which fires the listener's off branch and clears APP_SECURITY_SET and
     * APP_SECURITY_IS_PIN.
     */
    private void launchSetupSecurityDialog() {
        AppSecurityHelper appSecurityHelper = new AppSecurityHelper(this, this);
        String message = appSecurityHelper.checkBiometricEnable();
        if (message.length() == 0) {
            appSecurityHelper.showDiaLog();
        } else {
            ToastMaker.showToast(context, appSecurityHelper.checkBiometricEnable());
            securitySwitch.setChecked(false);
        }
    }

    private void driveSyncPriority() {
        // Re-reads the stored sync flag, because the cached field could be stale when this is
        // opened from the label.
        syncEnable = sharedPrefsHelper.getSharedPrefs(context, "DEVICE_SYNC_SWITCH", false);
        // A one-element array lets the dialog lambdas change the selected index while the variable
        // itself stays effectively final.
        int[] index = {0};
        LayoutInflater adbInflater = LayoutInflater.from(this);
        Map<Integer, String> strings = new HashMap<>();
        int neverDeleteKey = 0;
        int alwaysSync = 1;
        int forceSync = 2;
        strings.put(neverDeleteKey, getString(R.string.faq_never_delete));
        strings.put(alwaysSync, getString(R.string.faq_always_sync));
        strings.put(forceSync, getString(R.string.faq_force_sync));
        // Inflated with no parent as the dialog's footer. Its text shows the description of the
        // highlighted priority.
        View layout = adbInflater.inflate(R.layout.whats_new_footer_layout, null);
        // This is the TextView inside the inflated footer, not the syncPrioritiesTextView field,
        // even though both share the same id.
        TextView textView = layout.findViewById(R.id.security_priority_textview);
        textView.setText(strings.get(neverDeleteKey));
        // An absent key defaults to priorityList[0], ND. A stored "FS", for example, sets index 2,
        // so the dialog preselects row 2 and the footer shows the force sync text. An unknown
        // value matches no case and leaves index 0 with the ND text.
        String priority = sharedPrefsHelper.getSharedPrefs(context, "DEVICE_SYNC_PRIORITY", priorityList[index[0]]);
        switch (priority) {
            case "ND":
                index[0] = 0;
                break;
            case "AA":
                index[0] = 1;
                textView.setText(strings.get(alwaysSync));
                break;
            case "FS":
                index[0] = 2;
                textView.setText(strings.get(forceSync));
                break;
        }
        // The dialog is shown only while the stored sync switch is on.
        if (syncEnable) {
            AlertDialog.Builder alertDialog = MultipleChoiceDialogHelper.getDialogTheme(this);
            // Each selection moves the index and swaps the footer text. Nothing is saved until
            // Select is pressed.
            alertDialog.setSingleChoiceItems(R.array.sync_priorities, index[0],
                    (dialog, which) -> {
                        index[0] = which;
                        textView.setText(strings.get(which));
                    });
            alertDialog.setPositiveButton("Select",
                    (dialog, which) -> {
                        // Select stores the code at the chosen position and updates the on-screen
                        // label. Cancel discards the choice.
                        sharedPrefsHelper.setSharePrefs(context, "DEVICE_SYNC_PRIORITY",
                                priorityList[index[0]]);
                        syncPrioritiesTextView.setText(priorityList[index[0]]);
                    });
            alertDialog.setNegativeButton("Cancel",
                    (dialog, which) -> {
                    });
            alertDialog.setView(layout);
            alertDialog.create();
            alertDialog.show();
        } else {
            toastMaker.makeToast("Please enable Cloud Sync to continue", Toast.LENGTH_SHORT);
        }
    }

    private void goToFaq() {
        Intent intent = new Intent(context, FaqActivity.class);
        // Opens the FAQ with the DEFAULT extra set to "1".
        intent.putExtra("DEFAULT", "1");
        startActivity(intent);
    }

    /**
     * Clears all four security keys, including the PIN and fingerprint flags, then relaunches the
     * screen through reloadActivity.
     */
    private void removeAllSecurity() {
        sharedPrefsHelper.setSharePrefs(context, "APP_SECURITY_SET", false);
        sharedPrefsHelper.setSharePrefs(context, "APP_SECURITY_IS_PIN", false);
        sharedPrefsHelper.setSharePrefs(context, "APP_SECURITY_IS_FINGERPRINT", false);
        sharedPrefsHelper.setSharePrefs(context, "APP_SECURITY_PIN", "");
        toastMaker.makeToast(getString(R.string.success_msg_string), Toast.LENGTH_SHORT);
        reloadActivity();
    }


    /**
     * Shows the backup folder in a dialog. This is the external storage root plus
     * DEFAULT_FOLDER_NAME[0], or the stored custom path while DEFAULT_LOCATION_FLAG is true. Reset
     * clears both keys. The edit icon opens a directory chooser, and tapping the path copies the
     * shown text to the clipboard.
     */
    private void openFolder() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper
                (GeneralSettingsActivity.this, R.style.AlertDialogTheme));
        View view = getLayoutInflater().inflate(R.layout.default_location_layout, null);
        TextView pathTextView = view.findViewById(R.id.default_location_path);
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ApplicationSettings.DEFAULT_FOLDER_NAME[0];
        boolean isChange = sharedPrefsHelper.getSharedPrefs(context, "DEFAULT_LOCATION_FLAG", false);
        pathTextView.setText(path);
        if (isChange) {
            pathTextView.setText(sharedPrefsHelper.getSharedPrefs(context, "CUSTOM_BACKUP_LOCATION_PATH", ""));
        }
        alertDialog.setView(view);
        alertDialog.setTitle("Backup Location");
        alertDialog.setPositiveButton("Reset To Default", (dialog, which) -> {
            sharedPrefsHelper.setSharePrefs(context, "CUSTOM_BACKUP_LOCATION_PATH", "");
            sharedPrefsHelper.setSharePrefs(context, "DEFAULT_LOCATION_FLAG", false);
            toastMaker.makeToast("Changes Saved", Toast.LENGTH_SHORT);
        });
        alertDialog.setNegativeButton("Cancel", (dialog, which) -> {

        });
        // The dialog is created before the edit icon listener is set, so that listener can dismiss
        // it.
        AlertDialog dialog = alertDialog.create();
        ImageView editIcon = view.findViewById(R.id.default_location_edit_icon);
        editIcon.setOnClickListener(v -> {
            dialog.dismiss();
            final StorageChooser chooser = new StorageChooser.Builder()
                    .withActivity(this)
                    .withFragmentManager(getFragmentManager())
                    .withMemoryBar(true)
                    .allowCustomPath(true)
                    .setType("dir")
                    .build();
            chooser.show();
            chooser.setOnSelectListener(chosenPath -> {
                if (chosenPath != null) {
                    // The path is stored with a trailing slash. For example, choosing
                    // /storage/emulated/0/Backups stores /storage/emulated/0/Backups/ and sets the
                    // flag to true. A null choice changes nothing.
                    sharedPrefsHelper.setSharePrefs(context, "CUSTOM_BACKUP_LOCATION_PATH", chosenPath + "/");
                    sharedPrefsHelper.setSharePrefs(context, "DEFAULT_LOCATION_FLAG", true);
                    toastMaker.makeToast("Changes Saved", Toast.LENGTH_SHORT);
                }
            });
        });
        dialog.show();
        pathTextView.setOnClickListener(v -> new ClipboardHelper().copyToClipboard(context, pathTextView.getText().toString(), 0));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String uri;
        // Only a successful ringtone pick is handled. Other requests and cancelled picks fall
        // through with no change.
        if (requestCode == IntentCodes.PICK_RINGTONE && resultCode == RESULT_OK) {
            try {
                Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                uri = pickedUri.toString();
                // A file-scheme URI is turned into a content URI through FileProvider with the
                // fixed authority. Both the stored URI and the name lookup then use that content
                // URI.
                if (Objects.equals(pickedUri.getScheme(), "file")) {
                    File toneFile = new File(pickedUri.getPath());
                    pickedUri = FileProvider.getUriForFile(this, "com.minelix.authservice2", toneFile);
                    uri = pickedUri.toString();
                }
                notificationToneName = getRingtoneNameFromContentUri(pickedUri);
                sharedPrefsHelper.setSharePrefs(this, "NOTIFICATION_TONE_URI", uri);

            } catch (Exception e) {
                e.printStackTrace();
                notificationToneName = "Default";
            } finally {
                ringtonePickerButton.setText(notificationToneName);
                ringtonePickerText.setText(notificationToneName);
                sharedPrefsHelper.setSharePrefs(this, "NOTIFICATION_TONE_NAME", notificationToneName);
                toastMaker.makeToast("Success", Toast.LENGTH_SHORT);
            }
        }
    }


    /**
     * Builds the listener shared by all switches, dispatching on view id. It runs for both user
     * taps and programmatic setChecked calls that change state, so code that sets switches also
     * triggers these writes.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChanged() {
        return (buttonView, isChecked) -> {
            switch (buttonView.getId()) {
                case R.id.notification_sounds_switch:
                    // The tone picker's enabled state follows this switch. onClick reads that
                    // state before opening the picker.
                    ringtoneLayout(isChecked);
                    sharedPrefsHelper.setSharePrefs(this, "NOTIFICATION_TONE", isChecked);
                    break;

                case R.id.vibrate_switch:
                    vibrateLayout(isChecked);
                    sharedPrefsHelper.setSharePrefs(this, "VIBRATE", isChecked);
                    break;

                case R.id.general_settings_app_rating_switch:
                    if (isChecked) {
                        // Checking the switch opens the rating dialog. Its answer comes back
                        // through rateThisAppDialogButtonClicked, which may reset the switch.
                        showRateUsDialog();
                    }
                    sharedPrefsHelper.setSharePrefs(this, "SHOULD_SHOW_RATE_US_DIALOG", isChecked);
                    break;

                case R.id.sync_switch:
                    // Uses the cached isPurchased. Without a purchase nothing is stored and the
                    // premium screen opens.
                    if (isPurchased) {
                        sharedPrefsHelper.setSharePrefs(this, "DEVICE_SYNC_SWITCH", isChecked);
                        syncEnable = isChecked;
                        String cloudSyncCompleted = sharedPrefsHelper.getSharedPrefs(context, "ALL_SYNC_STEP_COMPLETED", "");
                        // The first enable is detected by an empty ALL_SYNC_STEP_COMPLETED. It is
                        // then marked FIRST_ENABLE, auto sync is stored as on, and the priority
                        // row is revealed with a guide.
                        if (cloudSyncCompleted.equals("")) {
                            sharedPrefsHelper.setSharePrefs(context, "ALL_SYNC_STEP_COMPLETED", "FIRST_ENABLE");
                            sharedPrefsHelper.setSharePrefs(context, "AUTO_SYNC_FLAG", true);
                            flexGDrivePriority.setVisibility(View.VISIBLE);
                            showSimpleGuideView(flexGDrivePriority, "Manage Sync Priority", "Click on I button to know more");
                        }

                        // Auto sync is forced to match sync. Turning sync on enables and checks
                        // the auto switch, and AUTO_SYNC_FLAG becomes true. Turning it off
                        // disables and unchecks the auto switch and stores false; the auto
                        // listener skips its own write because syncEnable is already false.
                        syncPriorityLayout(syncSwitch.isChecked());
                        showHideSyncHistory(syncSwitch.isChecked());
                        autoSyncSwitch.setEnabled(syncSwitch.isChecked());
                        autoSyncSwitch.setChecked(syncSwitch.isChecked());
                        sharedPrefsHelper.setSharePrefs(context, "AUTO_SYNC_FLAG",
                                syncSwitch.isChecked());
                    } else {
                        startActivity(new Intent(getApplicationContext(), TotpPremium.class));
                    }
                    break;
                case R.id.security_switch:
                    if (isChecked) {
                        launchSetupSecurityDialog();
                    } else {
                        sharedPrefsHelper.setSharePrefs(context, "APP_SECURITY_SET", false);
                        sharedPrefsHelper.setSharePrefs(context, "APP_SECURITY_IS_PIN", false);
                    }
                    break;
                case R.id.auto_sync_switch:
                    // syncEnable is loaded at creation, reloaded in driveSyncPriority and kept in
                    // step by the sync switch listener. Auto-sync changes are persisted here only
                    // while that field is true.
                    if (syncEnable) {
                        sharedPrefsHelper.setSharePrefs(context, "AUTO_SYNC_FLAG", autoSyncSwitch.isChecked());
                    }
                    break;
                case R.id.account_preview_switch:
                    sharedPrefsHelper.setSharePrefs(context, "TAB_TO_REVEAL", isChecked);
                    break;
                case R.id.analytics_switch:
                    sharedPrefsHelper.setSharePrefs(context, "ANALYTICS_ENABLE",
                            isChecked);
                    break;
                case R.id.screenshot_switch:
                    // Every change, including one made by onFailure-style resets, restarts the
                    // screen through saveScreenshotFlag.
                    saveScreenshotFlag(isChecked);
                    break;

                case R.id.extension_switch:
                    if (isPurchased) {
                        // Only the flag is stored here. Without a purchase nothing is stored and
                        // the premium screen opens.
                        sharedPrefsHelper.setSharePrefs(this, "EXTENSION_SWITCH", isChecked);
                    } else {
                        startActivity(new Intent(getApplicationContext(), TotpPremium.class));
                    }
                    break;
                case R.id.extension_push_notification_switch:
                    if (isPurchased) {
                        // Turning on pushes every stored account; turning off pushes an empty
                        // list. The switch's stored value is written later, in
                        // extensionPushDataUpdated, and only when the push succeeds.
                        if (isChecked) {
                            UpdateFirebaseHelper updateFirebaseHelper = new UpdateFirebaseHelper(context, this);
                            updateFirebaseHelper.pushAllDataForPushNotification(new SharedPrefsHelper().getAllAccounts(context));
                        } else {
                            UpdateFirebaseHelper updateFirebaseHelper = new UpdateFirebaseHelper(context, this);
                            updateFirebaseHelper.pushAllDataForPushNotification(new ArrayList<>());
                        }
                    } else {
                        startActivity(new Intent(getApplicationContext(), TotpPremium.class));
                    }
                    break;
            }
        };
    }

    private void refreshActivity() {
        // The launch intent is reused, so its extras, including SCROLL, survive the restart,
        // unlike reloadActivity. setFlags replaces any earlier flags on that intent.
        getIntent().setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        // Passing zero for both animations after finish and after startActivity removes the exit
        // and enter transitions.
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }


    /**
     * Touch start and stop need no handling, because every progress change is saved in
     * onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Only the label colour changes: the accent colour when enabled, grey otherwise. The label
     * stays clickable either way.
     */
    private void syncPriorityLayout(boolean enable) {
        syncPrioritiesTextView.setTextColor(enable ? ColorHelper.getColorById(this,
                R.attr.colorAccent) : getResources().getColor(R.color.greyDisable));
    }

    private void ringtoneLayout(boolean enable) {
        // This enabled flag is what onClick checks before opening the ringtone picker.
        ringtonePickerText.setEnabled(enable);
        ringtonePickerText.setTextColor(enable ? appDefaultHelper.getColorCode(R.attr
                .colorSettingTheme) : getResources().getColor(R.color.greyDisable));
    }


    /**
     * Enables or disables the duration row and bar. It tints the bar's progress and thumb with the
     * theme colour or grey using SRC_IN, which replaces their own colours.
     */
    private void vibrateLayout(boolean enable) {
        flexDuration.setEnabled(enable);
        seekBar.setEnabled(enable);

        if (enable) {
            seekBar.getProgressDrawable().setColorFilter(appDefaultHelper.getColorCode(R.attr
                    .colorSettingTheme), PorterDuff.Mode.SRC_IN);
            seekBar.getThumb().setColorFilter(appDefaultHelper.getColorCode(R.attr
                    .colorSettingTheme), PorterDuff.Mode.SRC_IN);
        } else {
            seekBar.getProgressDrawable().setColorFilter(getResources()
                    .getColor(R.color.greyDisable), PorterDuff.Mode.SRC_IN);
            seekBar.getThumb().setColorFilter(getResources().getColor(R.color.greyDisable),
                    PorterDuff.Mode.SRC_IN);
        }

        seekBarTextView.setTextColor(enable ? appDefaultHelper.getColorCode(R.attr
                .colorSettingTheme) : getResources().getColor(R.color.greyDisable));

    }

    private void extensionLayout() {
        // Only flips the switch. The listener does the work.
        extensionSwitch.setChecked(!extensionSwitch.isChecked());
    }

    private void extensionPushNotificationLayout() {
        extensionPushNotificationSwitch.setChecked(!extensionPushNotificationSwitch.isChecked());
    }

    /**
     * Runs for user and programmatic changes alike, since fromUser is ignored, and saves every
     * step. For example, progress 250 is stored and shown as "250ms".
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        sharedPrefsHelper.setSharePrefs(this, "SEEK_BAR_PROGRESS", progress);
        String strProgress = String.valueOf(progress) + "ms";
        seekBarTextView.setText(strProgress);
    }

    private void showRateUsDialog() {
        // Uses the framework fragment manager to show the rating dialog.
        RateThisAppDialog.show(GeneralSettingsActivity.this, getFragmentManager());
    }

    /**
     * Back always goes to HomeActivity with CLEAR_TOP rather than to the previous screen.
     */
    @Override
    public void onBackPressed() {
        gotoMain();
    }

    @Override
    public void rateThisAppDialogButtonClicked(int button) {
        // Case 2 checks that the package named in the first call is installed, opens this app's
        // store page and turns the switch off. If the package is missing, the exception is logged
        // and the switch keeps its state. All three cases update SHOULD_SHOW_RATE_US_DIALOG: false
        // for 2 and 0, true for 1.
        switch (button) {
            case 2:
                try {
                    context.getPackageManager().getPackageInfo("com.android.vending", 0);
                    Intent intent =
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(
                                            "https://play.google.com/store/apps/details?id="
                                                    + context.getPackageName() + "&hl=en"));
                    context.startActivity(intent);
                    ratingSwitch.setChecked(false);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                sharedPrefsHelper.setSharePrefs(context, "SHOULD_SHOW_RATE_US_DIALOG", false);
                break;
            case 0:
                ratingSwitch.setChecked(false);
                sharedPrefsHelper.setSharePrefs(context, "SHOULD_SHOW_RATE_US_DIALOG", false);
                break;
            case 1:
                ratingSwitch.setChecked(true);
                sharedPrefsHelper.setSharePrefs(context, "SHOULD_SHOW_RATE_US_DIALOG", true);
                break;
        }
    }

    /**
     * Runs after presetValues and overrides it. The extension switches are enabled for any
     * purchase, without the drive login check, and the priority label gets the accent colour only
     * when purchased and syncEnable is true.
     */
    private void enablePurchaseProduct() {
        extensionSwitch.setEnabled(isPurchased);
        extensionPushNotificationSwitch.setEnabled(isPurchased);
        syncPrioritiesTextView.setEnabled(isPurchased);
        syncPrioritiesTextView.setTextColor(isPurchased && syncEnable ? ColorHelper.getColorById
                (this, R.attr.colorAccent) : getResources().getColor(R.color.greyDisable));
    }

    @Override
    public void selectedItemPosition(int position) {
        // -1 is ignored. Any other position indexes SUPPORTED_LANGUAGE_CODE, which must share its
        // order with the SUPPORTED_LANGUAGE list shown in the dialog. After saving, the screen
        // returns home.
        if (position != -1) {
            sharedPrefsHelper.setSharePrefs(context, "DEFAULT_LANGUAGE",
                    ApplicationSettings.SUPPORTED_LANGUAGE_CODE[position]);
            toastMaker.makeToast("Language updated", Toast.LENGTH_SHORT);
            gotoMain();
        }
    }

    void goToWebsite() {
        // Opens a fixed web page in whatever app handles ACTION_VIEW.
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse("https://www.app-vendor.example/authenticator/translations/form"));
        startActivity(myIntent);
    }

    @Override
    public void onSuccess() {
        // Marks security as set and not PIN-based.
        sharedPrefsHelper.setSharePrefs(context, "APP_SECURITY_SET", true);
        sharedPrefsHelper.setSharePrefs(context, "APP_SECURITY_IS_PIN", false);
    }

    @Override
    public void onFailure() {
        // Clearing the switch fires its off branch, which writes APP_SECURITY_SET false again and
        // also clears APP_SECURITY_IS_PIN.
        sharedPrefsHelper.setSharePrefs(context, "APP_SECURITY_SET", false);
        securitySwitch.setChecked(false);
    }

    @Override
    public void notEnrolled() {
        // Opens PIN setup. The switch stays checked here, and what gets stored depends on that
        // screen.
        startActivity(new Intent(this, SetupPinActivity.class));
    }

    @Override
    public void encryptionSaved(boolean isSuccess, int message) {
    }

    @Override
    public void extensionPushDataUpdated(boolean success) {
        // On success, the push switch's current state is stored. On failure, an error toast is
        // shown and the stored value stays as it was while the switch keeps its new position.
        if (success) {
            sharedPrefsHelper.setSharePrefs(this, "EXTENSION_PUSH_NOTIFICATION_SWITCH", extensionPushNotificationSwitch.isChecked());
        }
        if (!success) {
            Toast.makeText(context, getResources().getText(R.string.error_string), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the case where the screen is destroyed before onCreate created the
        // purchase helper.
        if (inAppPurchaseHelper != null) {
            inAppPurchaseHelper.endConnection();
        }
    }
}
