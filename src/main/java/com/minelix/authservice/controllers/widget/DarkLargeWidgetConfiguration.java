/*
 * Lets the user choose which saved codes a large list widget shows, then binds that widget and
 * reports the result to the launcher. On start it reads the widget id and sets a cancelled result.
 * It may then ask for the app PIN or fingerprint. Finally it loads the full code list from
 * "STATIC_TOTP_CODES_LIST" into a multi-choice list, where each tap flips an entry's selected
 * flag. loadConfiguration keeps only the selected entries and saves them under "ADD_ITEM_WIDGETS"
 * together with the full list. It then points the widget at DarkWidgetService, returns RESULT_OK
 * and refreshes every DarkLargeWidgetProvider instance.
 */
package com.minelix.authservice.controllers.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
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
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.StringHelper;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.services.DarkWidgetService;
import com.minelix.authservice.viewHelpers.adapters.WidgetListViewAdapter;
import com.minelix.authservice.viewHelpers.helper.EnterFingerprintOverlayDialog;
import com.minelix.authservice.viewHelpers.helper.EnterPinOverlayDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class DarkLargeWidgetConfiguration extends AppCompatActivity implements EnterPinOverlayDialog.EnterPinOverlayDialogInterface, EnterFingerprintOverlayDialog.EnterFingerprintOverlayDialogInterface {

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent supplies an id. In that case
     * IntentData calls finish.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    ListView DataListView;
    private Button updateButton;
    private TextView dataText;

    /**
     * Working copy whose selected flags the row taps toggle. setList saves it back whole.
     */
    private ArrayList<TotpData> staticTotpDataList = new ArrayList<>();
    /**
     * Null when nothing has been saved yet. loadTempAdapter uses that to show the empty state.
     */
    private ArrayList<TotpData> retrievedList = new ArrayList<>();
    private Gson gson = new Gson();

    /**
     * checkPref fills these security flags before onCreate decides which dialog to show.
     */
    private boolean appSecuritySet = false;
    private String oldPin;
    private boolean pinSet = false;
    private boolean fingerprintSet = false;

    public SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_widget_config);

        // Must run first: it sets the cancelled result and calls finish on an invalid id. onCreate
        // still runs to its end after that call.
        IntentData();

        findViewById();

        checkPref();
        // launch dialog if pin/passcode is set
        if (appSecuritySet) {
            // PIN takes priority over fingerprint. If the PIN flag is set but the stored PIN is
            // not a valid string, the fingerprint dialog is shown when that is enabled. The list
            // below loads either way.
            if (pinSet && StringHelper.isValidString(oldPin)) {
                // launch dialog to enter app pin/passcode
                launchSecurityDialog(0);
            } else if (fingerprintSet) {
                // launch dialog to enter app fingerprint
                launchSecurityDialog(1);
            }
        }
        // Must run before loadTempAdapter, which reads retrievedList.
        loadDataForAdapter();
        loadTempAdapter();

        // This loop checks every row and the next loop unchecks it again, so the ListView's own
        // checked state starts cleared.
        for(int count=0;count<staticTotpDataList.size();count++){
            DataListView.setItemChecked(count,true);
        }

        for(int count=0;count<staticTotpDataList.size();count++){
            DataListView.setItemChecked(count,false);
        }

    }
    private void loadDataForAdapter(){
        String lisItems = sharedPrefsHelper.getSharedPrefs(this, "STATIC_TOTP_CODES_LIST", "");
        gson = new Gson();
        // TypeToken keeps the generic element type, so Gson builds TotpData objects rather than
        // maps.
        retrievedList = gson.fromJson(lisItems, new TypeToken<ArrayList<TotpData>>(){}.getType());
        if(retrievedList != null){
            // Copies the list but not its elements. Both lists share the same TotpData objects, so
            // a selection made through one is visible through the other.
            staticTotpDataList = new ArrayList<>(retrievedList);
        }
    }

    private void findViewById(){
        DataListView = findViewById(R.id.app_widget_config_ListView);
        updateButton = findViewById(R.id.layout_widget_config_button);
        dataText = findViewById(R.id.activity_code_for_widget_chooser_instructions);
    }
    private void IntentData(){
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        //tool bar
        Toolbar toolbar = findViewById(R.id.app_widget_config_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("CONFIGURATION");

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The result stays cancelled until loadConfiguration succeeds, so a widget is not placed
        // when the user backs out.
        setResult(RESULT_CANCELED, resultValue);

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Toast.makeText(this,"Invalid Id",Toast.LENGTH_SHORT).show();
            finish();
        }




    }
    private void loadTempAdapter() {
        if (retrievedList != null) {//check if key has been added and saved to sharePref
            // The adapter shows retrievedList while taps edit staticTotpDataList. Because they
            // share the same entries, the checkbox and the saved flag stay in step.
            WidgetListViewAdapter widgetListViewAdapter = new WidgetListViewAdapter(this, R.layout.widget_configuration_listview_item, retrievedList);
            DataListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            DataListView.setAdapter(widgetListViewAdapter);
            // Each tap flips the entry's selected flag and mirrors it on the row's CheckBox. For
            // example, tapping an unselected row selects it and ticks the box.
            DataListView.setOnItemClickListener((parent, view, position, id) -> {
                boolean isCheck = staticTotpDataList.get(position).getSelected();
                staticTotpDataList.get(position).setSelected(!isCheck);
                CheckBox checkBox = view.findViewById(R.id.configuration_widget_data_layout_check_text_view);
                checkBox.setChecked(!isCheck);
            });
        }else {
            // With nothing saved, the confirm button is hidden and only the "no key" text is
            // shown.
            updateButton.setVisibility(View.INVISIBLE);
            dataText.setText(R.string.No_Key_Added_String);
            Toast.makeText(this, "List is empty" , Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Adds data to the widget and passes back a OK result before exiting this activity
     *
     * @param v
     */

    public void loadConfiguration(View v) {
        // updateToLatest saves as a side effect, so preferences are already written before the
        // widget is rebound.
        if (updateToLatest( )) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            //service that setups the adapter.
            Intent serviceIntent = new Intent(this, DarkWidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The data URI makes this adapter intent distinct for each widget id.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews widgetView = new RemoteViews(getPackageName(), R.layout.dark_large_widget_layout_list_view);
            widgetView.setRemoteAdapter(R.id.widget_data_lisView, serviceIntent);
            widgetView.setEmptyView(R.id.widget_data_lisView, R.id.empty_view);

            // The data is marked as changed before the update, so the list reloads from
            // DarkWidgetService with the new selection.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_data_lisView);
            appWidgetManager.updateAppWidget(appWidgetId, widgetView);
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            reloadWidgetService();
            finish();
        }else {
            Toast.makeText(this, "Please select atleast one key to continue" , Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Keeps the selected entries in list order. For example, a list of four with the second and
     * fourth selected saves those two. With none selected it returns false and saves nothing.
     */
    private boolean updateToLatest(){
        ArrayList<TotpData> tempList = new ArrayList<>();
        for (int i=0; i < staticTotpDataList.size(); i++) {
            if(staticTotpDataList.get(i).getSelected()){
             tempList.add(staticTotpDataList.get(i));
            }
        }
        if(tempList.size()>0){
            setList(tempList);
            return true;
        }else {
            return false;
        }
    }

    private void checkPref() {
        appSecuritySet = sharedPrefsHelper.getSharedPrefs(getApplicationContext(), "APP_SECURITY_SET", false);
        pinSet = sharedPrefsHelper.getSharedPrefs(getApplicationContext(), "APP_SECURITY_IS_PIN", false);
        fingerprintSet = sharedPrefsHelper.getSharedPrefs(getApplicationContext(), "APP_SECURITY_IS_FINGERPRINT", false);
        oldPin = sharedPrefsHelper.getSharedPrefs(getApplicationContext(), "APP_SECURITY_PIN", "");
    }

    private void launchSecurityDialog(int secType) {//0:enter pin, 1:fingerprint,
        switch (secType) {
            case 0:
                // launch passcode check screen
                showEnterPinDialog();
                break;
            case 1:
                // launch fingerprint dialog fragment
                showEnterFingerprintDialog();
                break;
            default:
                break;
        }
    }

    // opens the passcode check screen for the widget flow
    private void showEnterPinDialog() {
        // The passcode check runs as a separate activity with "PATH" set to "WIDGET". This
        // activity stays underneath, and the check's outcome is not read here.
        Intent intent = new Intent(getApplicationContext(), PasscodeCheckActivity.class);
        intent.putExtra("PATH","WIDGET");
        startActivity(intent);
    }

    private void showEnterFingerprintDialog() {
        EnterFingerprintOverlayDialog enterFingerprintOverlayDialog = new EnterFingerprintOverlayDialog();
        enterFingerprintOverlayDialog.show(getFragmentManager(),"ENTER_FINGERPRINT_DIALOG_FRAGMENT");
    }

    @Override
    public void enterPinOverlayDialogBackBtnClicked() {
        // Backing out of the PIN dialog closes the screen with the cancelled result still set.
        finish();
    }

    /**
     * Saves the selected widget items and the full code list to shared prefs
     *
     * @param totpData - array list to be saved to shared prefs
     */

    public void setList(ArrayList<TotpData> totpData) {
        String widgetList = gson.toJson(totpData);
        if (sharedPrefsHelper == null ){
            sharedPrefsHelper = new SharedPrefsHelper();
            loadDataForAdapter();
        }
        // Writes the selection under "ADD_ITEM_WIDGETS" and the full list, with its selected
        // flags, under "STATIC_TOTP_CODES_LIST", so the next configuration starts from the same
        // flags.
        sharedPrefsHelper.setSharePrefs(this, "ADD_ITEM_WIDGETS", widgetList);
        String lisItems = gson.toJson(staticTotpDataList);
        sharedPrefsHelper.setSharePrefs(this, "STATIC_TOTP_CODES_LIST", lisItems);
    }
    /**
     * Starts DarkWidgetService and marks the list data of every DarkLargeWidgetProvider instance
     * as changed, not just the one configured here.
     */
    public void reloadWidgetService(){

        Intent updateIntent = new Intent(getApplication(), DarkWidgetService.class);
        startService(updateIntent);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        ComponentName componentName = new ComponentName(this, DarkLargeWidgetProvider.class);
        int[] widgetIds = widgetManager.getAppWidgetIds(componentName);
        widgetManager.notifyAppWidgetViewDataChanged(widgetIds,R.id.widget_data_lisView);
    }

    @Override
    public void enterFingerprintOverlayDialogBackBtnClicked() {
        finish();
    }

    @Override
    public void verified() {

    }
}
