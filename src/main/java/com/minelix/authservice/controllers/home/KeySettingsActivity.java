/*
 * Lets the user change one TOTP entry's notification setting and saves it back into three JSON
 * lists kept in shared preferences. onCreate loads the static, favorites and others lists. It then
 * finds the entry in one of two ways: by index when started from the notification bar, or by
 * matching a parcelable passed by another screen. It shows the entry's name and presets the
 * switch. Turning the switch on opens a permissions dialog, whose button can open the app's system
 * settings page. OK writes the flag into the lists, rewrites all three, then either restarts the
 * services and closes at once, or sets reload flags, returns RESULT_OK and closes after a short
 * delay.
 */
package com.minelix.authservice.controllers.home;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.helpers.ListHelper;
import com.minelix.authservice.helpers.ServiceHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.services.NotificationService;
import com.minelix.authservice.services.WidgetService;
import com.minelix.authservice.viewHelpers.helper.AppPermissionsDialog;
import com.minelix.authservice.viewHelpers.helper.CustomTextViewOpenSansBold;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

//Settings screen for a single TOTP key
public class KeySettingsActivity extends BaseActivity implements View.OnClickListener, AppPermissionsDialog.AppPermissionsDialogInterface {

    private Context context;
    private ToastMaker toastMaker;
    private SwitchCompat allowNotificationsSwitch;
    private CustomTextViewOpenSansBold ownerNameTextView;
    private SharedPrefsHelper sharedPrefsHelper;
    private TotpData totpData;
    private ListHelper listHelper;
    private Gson gson;
    private ServiceHelper serviceHelper;
    private Thread toastMessageThread;

    /**
     * Filled from shared preferences in onCreate. Each list keeps its empty initial value when
     * nothing is stored or the stored JSON cannot be parsed.
     */
    public ArrayList<TotpData> staticList = new ArrayList<>();
    private ArrayList<TotpData> favoritesList = new ArrayList<>();
    private ArrayList<TotpData> othersList = new ArrayList<>();


    /**
     * Scratch buffer shared by setList and getSavedList; it only ever holds the JSON of the last
     * list read or written.
     */
    private String sharedPrefsDataString;
    private String ownerName;

    private boolean allowNotifications = false;
    /**
     * Indexes of the edited entry in each list. The OK handler treats any negative favorites or
     * others index as the entry being absent from that list.
     */
    private int positionInStaticList;
    private int positionInFavoritesList;
    private int positionInOthersList;
    /**
     * Chooses both how the entry is found in onCreate and what OK does after saving.
     */
    private boolean intentFromNotificationService = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_settings);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.activity_key_settings_toolbar);
        setSupportActionBar(mToolbar);
        context = this;
        totpData = new TotpData();
        gson = new Gson();
        serviceHelper = new ServiceHelper(context);
        sharedPrefsHelper = new SharedPrefsHelper();
        toastMaker = new ToastMaker(context);
        listHelper = new ListHelper(context);
        // Started from goBack after the toast, it waits 500 ms so the toast is shown before the
        // screen closes. A Thread can be started only once, so goBack starts it only while it is
        // new: a second tap on OK before the screen closes starts nothing more.
        toastMessageThread =  new Thread() {
            @Override
            public void run() {
                try {
                    sleep(500);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The lists must be loaded before the lookup below, because both paths index into them.
        getSavedList(0);
        getSavedList(1);
        getSavedList(2);

        ImageView backButton = (ImageView) findViewById(R.id.activity_key_settings_toolbar_close_button);
        ownerNameTextView = (CustomTextViewOpenSansBold)findViewById(R.id.ownerNameTextView);
        allowNotificationsSwitch = (SwitchCompat) findViewById(R.id.allow_notifications_switch);
        Button okButton = (Button) findViewById(R.id.actiivity_key_settings_button);

        backButton.setOnClickListener(this);

        intentFromNotificationService = getIntent().getBooleanExtra("INTENT_FROM_NOTIFICATION_BAR", false);
        if (intentFromNotificationService) {
            // NOTIFICATION_ID is used directly as the index into staticList, defaulting to 0; for
            // example, id 3 selects the fourth stored entry.
            positionInStaticList = getIntent().getIntExtra("NOTIFICATION_ID", 0);
            totpData = staticList.get(positionInStaticList);
            positionInFavoritesList = listHelper.getIndexFromList(totpData, favoritesList);
            positionInOthersList = listHelper.getIndexFromList(totpData, othersList);
            ownerName = totpData.getName();
            // On this path the switch starts from the stored entry's flag; the other path takes it
            // from an intent extra instead.
            allowNotifications = totpData.isAllowNotifications();
            presetValues(ownerName, allowNotifications);
        } else {
            getIntentDataFromActivity();
        }
        // The listener is attached after presetValues, so presetting the switch does not fire it
        // and open the permissions dialog; only the user's own change does.
        allowNotificationsSwitch.setOnCheckedChangeListener(onCheckedChanged());

        okButton.setOnClickListener(v -> {
            // The static list is always updated. The favorites copy is checked first, so the
            // others list is written only when the entry is not found in favorites.
            totpData.setAllowNotifications(allowNotifications);
            staticList.set(positionInStaticList, totpData);
            if (positionInFavoritesList >= 0) {
                favoritesList.set(positionInFavoritesList, totpData);
            } else if (positionInOthersList >= 0) {
                othersList.set(positionInOthersList, totpData);
            }

            // All three lists are rewritten, including any whose contents did not change.
            setList(staticList, 0);
            setList(favoritesList, 1);
            setList(othersList, 2);

            // From the notification bar, the services are restarted here and the interrupt flag is
            // set to 1. The screen then closes with no toast and no result.
            if (intentFromNotificationService) {
                reloadWidgetService();
                reloadNotificationService();
                sharedPrefsHelper.setSharePrefs(context, "NOTIFICATION_SERVICE_INTERRUPT", 1);
                finish();

            } else {
                goBack();
            }
        });
    }

    private void getIntentDataFromActivity() {
        Intent intent = getIntent();

        // The positions below come from matching this parcelled entry against each loaded list,
        // not from an index in the intent.
        totpData = intent.getParcelableExtra("TOTP_DATA");
        positionInStaticList = listHelper.getIndexFromList(totpData, staticList);
        positionInFavoritesList = listHelper.getIndexFromList(totpData, favoritesList);
        positionInOthersList = listHelper.getIndexFromList(totpData, othersList);
        ownerName = totpData.getName();
        // The switch's starting state comes from this extra and defaults to off when the extra is
        // absent.
        allowNotifications = intent.getBooleanExtra("ALLOW_NOTIFICATIONS", false);

        presetValues(ownerName, allowNotifications);

    }

    private void presetValues(String ownerName, boolean allowNotifications) {
        ownerNameTextView.setText(ownerName);
        allowNotificationsSwitch.setChecked(allowNotifications);
    }


    /**
     * Shows the saved toast, sets reload flags for the widget and notification services, and
     * returns RESULT_OK with an empty intent. The screen then closes through the delayed thread
     * rather than at once.
     */
    private void goBack(){

        toastMaker.makeToast(getString(R.string.changes_saved_string), Toast.LENGTH_SHORT);
        Intent data = new Intent();
        sharedPrefsHelper.setSharePrefs(context, "WIDGET_SERVICE_RELOAD_FLAG", true);
        sharedPrefsHelper.setSharePrefs(context, "NOTIFICATION_SERVICE_RELOAD_FLAG", true);
        setResult(Activity.RESULT_OK,data);
        if (toastMessageThread.getState() == Thread.State.NEW) {
            toastMessageThread.start();
        }
    }


    /**
     * listType 0, 1 and 2 map to the static, favorite and other preference keys; any other value
     * writes nothing. A serialization exception is printed and skipped, so that key keeps its
     * previously stored JSON.
     */
    private void setList(ArrayList<TotpData> totpDataList, int listType) {
        try {
            switch (listType) {
                case 0:
                    sharedPrefsDataString = gson.toJson(totpDataList);
                    sharedPrefsHelper.setSharePrefs(context, "STATIC_TOTP_CODES_LIST", sharedPrefsDataString);
                    break;
                case 1:
                    sharedPrefsDataString = gson.toJson(totpDataList);
                    sharedPrefsHelper.setSharePrefs(context, "FAVORITE_TOTP_CODES_LIST", sharedPrefsDataString);
                    break;
                case 2:
                    sharedPrefsDataString = gson.toJson(totpDataList);
                    sharedPrefsHelper.setSharePrefs(context, "OTHER_TOTP_CODES_LIST", sharedPrefsDataString);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the same three keys as setList. With the "" default, Gson returns null, so the list
     * keeps its current value. A parse exception is printed and likewise leaves the list
     * unchanged.
     */
    private void getSavedList(int listType) {

        try {
            switch (listType) {
                case 0:
                    sharedPrefsDataString = sharedPrefsHelper.getSharedPrefs(context, "STATIC_TOTP_CODES_LIST", "");
                    ArrayList<TotpData> tempList_0 = gson.fromJson(sharedPrefsDataString, new TypeToken<ArrayList<TotpData>>() {}.getType());
                    if (tempList_0 != null){
                        staticList = new ArrayList<>(tempList_0);
                    }
                    break;
                case 1:
                    sharedPrefsDataString = sharedPrefsHelper.getSharedPrefs(context, "FAVORITE_TOTP_CODES_LIST", "");
                    ArrayList<TotpData> tempList_1 = gson.fromJson(sharedPrefsDataString, new TypeToken<ArrayList<TotpData>>() {}.getType());
                    if (tempList_1 != null){
                        favoritesList = new ArrayList<>(tempList_1);
                    }
                    break;
                case 2:
                    sharedPrefsDataString = sharedPrefsHelper.getSharedPrefs(context, "OTHER_TOTP_CODES_LIST", "");
                    ArrayList<TotpData> tempList_2 = gson.fromJson(sharedPrefsDataString, new TypeToken<ArrayList<TotpData>>() {}.getType());
                    if (tempList_2 != null) {
                        othersList = new ArrayList<>(tempList_2);
                    }
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Restarts the widget service only if it is already running; otherwise it stays stopped.
     */
    public void reloadWidgetService() {
        if (serviceHelper.isMyServiceRunning(WidgetService.class)) {
            stopService(new Intent(getApplication(), WidgetService.class));
            startService(new Intent(getApplication(), WidgetService.class));
        }
    }

    /**
     * NotificationService is started in both branches. A running instance is stopped first, so it
     * comes back up as a fresh start.
     */
    public void reloadNotificationService() {
        if (serviceHelper.isMyServiceRunning(NotificationService.class)) {
            stopService(new Intent(getApplication(), NotificationService.class));
            startService(new Intent(getApplication(), NotificationService.class));
        } else {
            startService(new Intent(getApplication(), NotificationService.class));
        }
    }

    /**
     * The dialog reports its button presses back through appPermissionsDialogButtonClicked, which
     * this activity implements.
     */
    private void showAppPermissionsDialog() {
        AppPermissionsDialog.show(KeySettingsActivity.this, getFragmentManager());


    }

    private void fireAppPermissionsIntent() {
        Intent intent = new Intent();
        // The package URI selects this app's page.
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Any change of the switch updates allowNotifications, but only turning it on shows the
     * dialog. Nothing is persisted until OK is pressed.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChanged() {
        return ((buttonView, isChecked) -> {
            switch (buttonView.getId()) {
                case R.id.allow_notifications_switch:
                    allowNotifications = isChecked;
                    if (isChecked) {
                        showAppPermissionsDialog();
                    }
                    break;
                default:
                    break;
            }
        });
    }

    //opens the auto-start settings screen on certain device manufacturers
    private void addAutoStartup() {

        try {
            Intent intent = new Intent();
            // Matched case-insensitively. A manufacturer outside the listed ones leaves the intent
            // with no component.
            String manufacturer = android.os.Build.MANUFACTURER;

            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));

            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));

            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));

            } else if ("Letv".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));

            } else if ("Honor".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));

            }

            // The activity is started only when the package manager resolves at least one match,
            // so a device without that screen is skipped. Any other exception is logged.
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                startActivity(intent);
            }
        } catch (Exception exc) {
            Log.e("exc", String.valueOf(exc));
        }
    }


    @Override
    public void onClick(View v) {
        // The close button finishes without saving or setting a result, discarding any change to
        // the switch.
        switch (v.getId()) {
            case R.id.activity_key_settings_toolbar_close_button:
                finish();
                break;
            default:
                break;

        }
    }

    @Override
    public void appPermissionsDialogButtonClicked(int dialogButtonClickedEvent) {
        // Every event value other than 2 is ignored.
        switch (dialogButtonClickedEvent) {

            // button id 2 opens the app's system permission settings
            case 2:
                fireAppPermissionsIntent();
                break;

            default:
                break;

        }
    }
}
