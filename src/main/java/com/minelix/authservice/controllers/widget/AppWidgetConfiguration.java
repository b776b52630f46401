/*
 * Lets the user pick which stored TOTP entries an app widget shows, then binds that widget to a
 * remote list adapter. onCreate reads the widget id from the launching intent and loads the
 * security flags. It may open the passcode screen, then parses the stored entry list from shared
 * preferences into a multi-choice ListView. Row clicks flip each entry's selected flag in
 * staticTotpDataList. loadConfiguration then saves the selected entries and the full flagged list,
 * points the widget's ListView at WidgetDataService, returns RESULT_OK and asks every widget of
 * this provider to refresh. Leaving before that keeps the RESULT_CANCELED result set at startup.
 */
package com.minelix.authservice.controllers.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.settings.PasscodeCheckActivity;
import com.minelix.authservice.helpers.AppDefaultHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.services.WidgetDataService;
import com.minelix.authservice.viewHelpers.adapters.WidgetListViewAdapter;
import com.minelix.authservice.viewHelpers.helper.EnterFingerprintOverlayDialog;
import com.minelix.authservice.viewHelpers.helper.EnterPinOverlayDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Configuration activity that also receives callbacks from the PIN and fingerprint overlay
 * dialogs; either dialog's back callback closes it.
 */
public class AppWidgetConfiguration extends AppCompatActivity implements
        EnterPinOverlayDialog.EnterPinOverlayDialogInterface,
        EnterFingerprintOverlayDialog.EnterFingerprintOverlayDialogInterface {

    /**
     * Stays INVALID_APPWIDGET_ID until IntentData reads the extra; every RemoteViews update and
     * result intent below carries this value.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    ListView DataListView;
    private Button updateButton;
    private TextView dataText;
    /**
     * Working copy whose TotpData selected flags are toggled by row clicks, read by updateToLatest
     * and written back by setList.
     */
    private ArrayList<TotpData> staticTotpDataList = new ArrayList<>();
    /**
     * Parsed list handed to the adapter; null means nothing parseable was stored, which switches
     * loadTempAdapter to its empty state.
     */
    private ArrayList<TotpData> retrievedList = new ArrayList<>();
    private Gson gson = new Gson();
    /**
     * Filled by checkPref from shared preferences; in this class only appSecuritySet decides
     * whether the passcode screen opens.
     */
    private boolean appSecuritySet = false;
    private boolean pinSet = false;
    private boolean fingerprintSet = false;
    private String oldPin;
    public SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppDefaultHelper appDefaultHelper = new AppDefaultHelper(this);
        // The theme is applied before setContentView so the inflated views pick it up.
        setTheme(appDefaultHelper.setAppTheme());
        setContentView(R.layout.activity_app_widget_config);
        // Runs after setContentView because it looks up the toolbar; finish() on a bad id only
        // schedules closing, so the remaining setup below still runs.
        IntentData();
        findViewById();
        checkPref();
        // With any app security on, the passcode activity is started on top while this activity
        // keeps loading its list underneath.
        if (appSecuritySet == true) {
            showEnterPinDialog();
        }
        // Parsing must come before loadTempAdapter, which branches on whether retrievedList is
        // null.
        loadDataForAdapter();
        loadTempAdapter();
        // Checking and then unchecking every position leaves the ListView's own choice state all
        // clear; what gets saved comes from the TotpData flags, not from this state.
        for (int i = 0; i < staticTotpDataList.size(); i++) {
            DataListView.setItemChecked(i, true);
        }
        for (int i = 0; i < staticTotpDataList.size(); i++) {
            DataListView.setItemChecked(i, false);
        }
    }

    private void loadDataForAdapter() {
        String jsonData = sharedPrefsHelper.getSharedPrefs(
                AppWidgetConfiguration.this, "STATIC_TOTP_CODES_LIST", "");
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<TotpData>>() {
        }.getType();
        // The TypeToken keeps the generic element type, so Gson builds TotpData objects rather
        // than generic maps.
        retrievedList = gson.fromJson(jsonData, type);
        // The copy holds the same TotpData objects, so a flag change shows in both lists; when
        // parsing yields null, the previous, initially empty, list stays.
        if (retrievedList != null) staticTotpDataList = new ArrayList<>(retrievedList);
    }

    private void findViewById() {
        DataListView = findViewById(R.id.app_widget_config_ListView);
        updateButton = this.findViewById(R.id.layout_widget_config_button);
        dataText = this.findViewById(R.id.activity_code_for_widget_chooser_instructions);
    }

    /**
     * Reads EXTRA_APPWIDGET_ID, sets up the toolbar and presets a canceled result carrying the id,
     * so backing out or any finish before loadConfiguration cancels widget placement.
     */
    private void IntentData() {

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        Toolbar toolbar = findViewById(R.id.app_widget_config_toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.setTitle("CONFIGURATION");
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_CANCELED, resultValue);

        // If they gave us an intent without the widget id, just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Toast.makeText(this, "Invalid Id", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Shows the entries as a multi-choice list; when nothing was parsed it hides the update button
     * and shows the no-key text instead.
     */
    private void loadTempAdapter() {
        if (retrievedList != null) {
            WidgetListViewAdapter adapter = new
                    WidgetListViewAdapter(this, R.layout.widget_configuration_listview_item, retrievedList);
            DataListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            DataListView.setAdapter(adapter);
            // A click inverts the selected flag at the same position in staticTotpDataList, whose
            // order matches the adapter's list because it is a copy of it, and mirrors the new
            // value on the row checkbox: false becomes true and checked, and a second click
            // reverts both.
            DataListView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
                boolean checked = staticTotpDataList.get(position).getSelected();
                staticTotpDataList.get(position).setSelected(!checked);
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.configuration_widget_data_layout_check_text_view);
                checkBox.setChecked(!checked);
            });
        } else {
            updateButton.setVisibility(View.INVISIBLE);
            dataText.setText(R.string.No_Key_Added_String);
            Toast.makeText(this, "List is empty", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Persists the selection, then binds the widget; with nothing selected it only shows a toast
     * and the activity stays open.
     */
    public void loadConfiguration(View view) {

        // Write in prefs saying that this widget has been configured
        if (updateToLatest()) {
            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

            // Here we setup the intent which points to the widget service which will
            // provide the views for this collection.
            Intent intent = new Intent(this, WidgetDataService.class);
            // The id goes into the intent's data URI as well, so each widget gets a distinct
            // service intent rather than sharing one.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // When intents are compared, the extras are ignored, so we need to embed the extras
            // into the data so that the extras will not be ignored.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews rv = new RemoteViews(getPackageName(), R.layout.layout_widget_listv_view);
            // Rows come from WidgetDataService, and setEmptyView shows empty_view when the service
            // supplies no rows.
            rv.setRemoteAdapter(R.id.widget_data_lisView, intent);

            rv.setEmptyView(R.id.widget_data_lisView, R.id.empty_view);

            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_data_lisView);
            appWidgetManager.updateAppWidget(appWidgetId, rv);
            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // RESULT_OK with the same id replaces the canceled result preset in IntentData and
            // tells the host the widget is configured.
            setResult(RESULT_OK, resultValue);

            reloadWidgetService();
            finish();
        } else {
            Toast.makeText(this, "Please select atleast one key to continue", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Collects flagged entries. With three entries and only the second selected, a one-element
     * list is saved and true returned; with none selected it returns false and writes nothing.
     */
    private boolean updateToLatest() {

        ArrayList<TotpData> selectedList = new ArrayList<>();
        for (int i = 0; i < staticTotpDataList.size(); i++) {
            if (staticTotpDataList.get(i).getSelected()) {
                selectedList.add(staticTotpDataList.get(i));
            }
        }
        if (selectedList.size() > 0) {
            setList(selectedList);
            return true;
        } else return false;
    }

    /**
     * Each security flag defaults to false; the PIN read falls back to an empty value if it
     * throws.
     */
    private void checkPref() {
        appSecuritySet = sharedPrefsHelper.getSharedPrefs
                (getApplicationContext(), "APP_SECURITY_SET", false);
        pinSet = sharedPrefsHelper.getSharedPrefs
                (getApplicationContext(), "APP_SECURITY_IS_PIN", false);
        fingerprintSet = sharedPrefsHelper.getSharedPrefs
                (getApplicationContext(), "APP_SECURITY_IS_FINGERPRINT", false);
        try {
            oldPin = sharedPrefsHelper.getSharedPrefs(getApplicationContext(), "APP_SECURITY_PIN", "");

        } catch (Exception e) {
            oldPin = "";
        }
    }

    /**
     * 0 opens the PIN activity, 1 the fingerprint dialog, and any other value does nothing.
     */
    private void launchSecurityDialog(int secType) {
        switch (secType) {
            case 0:
                showEnterPinDialog();
                break;
            case 1:
                showEnterFingerprintDialog();
                break;
            default:
                break;
        }
    }

    /**
     * PATH=WIDGET tells PasscodeCheckActivity where it was launched from; it is not started for a
     * result, so no value returns here.
     */
    private void showEnterPinDialog() {
        Intent passCodeCheckActivityStartIntent = new Intent(this.getApplicationContext(), PasscodeCheckActivity.class);
        passCodeCheckActivityStartIntent.putExtra("PATH", "WIDGET");
        startActivity(passCodeCheckActivityStartIntent);
    }

    private void showEnterFingerprintDialog() {
        EnterFingerprintOverlayDialog enterAppPassDialog = new EnterFingerprintOverlayDialog();
        // Shown through the framework fragment manager under a fixed tag.
        enterAppPassDialog.show(getFragmentManager(), "ENTER_FINGERPRINT_DIALOG_FRAGMENT");
    }

    @Override
    public void enterFingerprintOverlayDialogBackBtnClicked() {
        // Closing here keeps the preset RESULT_CANCELED, so the widget is not placed.
        finish();
    }

    @Override
    public void enterPinOverlayDialogBackBtnClicked() {
        finish();
    }

    @Override
    public void verified() {
    }

    /**
     * Writes the chosen entries as JSON under ADD_ITEM_WIDGETS and the full list with its flags
     * under STATIC_TOTP_CODES_LIST, so the selections persist into the next load.
     */
    public void setList(ArrayList<TotpData> arrayList) {
        String listJson = gson.toJson(arrayList);
        if (sharedPrefsHelper == null) {
            sharedPrefsHelper = new SharedPrefsHelper();
            loadDataForAdapter();
        }
        sharedPrefsHelper.setSharePrefs(this, "ADD_ITEM_WIDGETS", listJson);
        String staticListJson = gson.toJson(staticTotpDataList);
        sharedPrefsHelper.setSharePrefs(this, "STATIC_TOTP_CODES_LIST", staticListJson);
    }

    /**
     * Starts WidgetDataService and sends a data-changed notice to every widget id of
     * TotpAuthenticatorWidgetProvider, so instances other than appWidgetId reload their lists too.
     */
    public void reloadWidgetService() {
        startService(new Intent(getApplication(), WidgetDataService.class));

        // Use an AppWidgetManager instance to interact with app widgets
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(this, TotpAuthenticatorWidgetProvider.class));
        // Tell it to tell the ListView to update (call onDataSetChanged() and redraw views)
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_data_lisView);
    }
}
