/*
 * Lets the user pick which stored TOTP entries a large list widget shows. onCreate reads the
 * widget id, sets a cancelled result in advance, may start a PIN or fingerprint check, and lists
 * the stored entries in multiple-choice mode. Tapping a row toggles that entry's selected flag.
 * loadConfiguration then saves only the selected entries under ADD_ITEM_WIDGETS and the full list
 * with its flags under STATIC_TOTP_CODES_LIST. After saving it rebuilds the widget's RemoteViews,
 * reports RESULT_OK and restarts LargeWidgetService. The list must be loaded before the adapter is
 * built, and the views cached before loadTempAdapter touches them.
 */
package com.minelix.authservice.controllers.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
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
import com.minelix.authservice.services.LargeWidgetService;
import com.minelix.authservice.viewHelpers.adapters.WidgetListViewAdapter;
import com.minelix.authservice.viewHelpers.helper.EnterFingerprintOverlayDialog;
import com.minelix.authservice.viewHelpers.helper.EnterPinOverlayDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class LargeWidgetConfiguration extends AppCompatActivity implements EnterPinOverlayDialog.EnterPinOverlayDialogInterface, EnterFingerprintOverlayDialog.EnterFingerprintOverlayDialogInterface {

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id; every save and widget
     * update below targets this id.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    ListView DataListView;
    private Button updateButton;
    private TextView dataText;

    /**
     * retrievedList backs the adapter and this list is a copy of it. The copy is shallow, so
     * toggling selected on an entry here also changes the item the adapter draws.
     */
    private ArrayList<TotpData> staticTotpDataList = new ArrayList<>();
    private ArrayList<TotpData> retrievedList = new ArrayList<>();
    private Gson gson = new Gson();

    /**
     * Read once by checkPref in onCreate; they only decide whether a lock screen is shown, not
     * whether the list loads.
     */
    private boolean appSecuritySet = false, pinSet = false, fingerprintSet = false;
    private String oldPin;

    private StringHelper stringHelper = new StringHelper();
    public SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_widget_config);

        IntentData();
        findViewById();

        checkPref();

        // PIN takes precedence, and the fingerprint dialog is shown only when no valid PIN is
        // stored. Either way the list below is still loaded.
        if(appSecuritySet){
            if(pinSet && StringHelper.isValidString(oldPin)){
                launchSecurityDialog(0);
            }
            else if(fingerprintSet){
                launchSecurityDialog(1);
            }
        }

        loadDataForAdapter();
        loadTempAdapter();

        // The two passes leave every row's ListView check state false; both loop over
        // staticTotpDataList, which is empty when nothing was loaded.
        for(int i=0; i<staticTotpDataList.size(); i++){
            DataListView.setItemChecked(i, true);
        }
        for(int i=0; i<staticTotpDataList.size(); i++){
            DataListView.setItemChecked(i, false);
        }
    }

    /**
     * Get the data from the saved preferences
     */

    private void loadDataForAdapter(){
        String sharedPrefsDataString = sharedPrefsHelper.getSharedPrefs(this, "STATIC_TOTP_CODES_LIST", "");

        // A null result leaves staticTotpDataList as an empty list and sends loadTempAdapter to
        // its empty-state branch.
        retrievedList = gson.fromJson(sharedPrefsDataString, new TypeToken<ArrayList<TotpData>>() {}.getType());

        if(retrievedList != null){
            staticTotpDataList = new ArrayList<>(retrievedList);
        }
    }

    /**
     * Store the view to variables
     */

    private void findViewById(){
        DataListView = (ListView) findViewById(R.id.app_widget_config_ListView);
        updateButton = (Button) findViewById(R.id.layout_widget_config_button);
        dataText = (TextView) findViewById(R.id.activity_code_for_widget_chooser_instructions);
    }

    /**
     * Must run before anything can call setResult(RESULT_OK). The RESULT_CANCELED set here,
     * carrying the widget id, is what the host receives if the user leaves by back, by a security
     * dialog's back button, or through the invalid-id path.
     */
    private void IntentData(){
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_widget_config_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("CONFIGURATION");

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_CANCELED, resultValue);

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Toast.makeText(this, "Invalid Id", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Load Temp items into Listing adapter
     */

    private void loadTempAdapter(){
        if(retrievedList != null) {
            // The adapter draws retrievedList while clicks toggle entries through
            // staticTotpDataList; positions line up because both lists hold the same entries in
            // the same order.
            WidgetListViewAdapter adapter = new WidgetListViewAdapter(this, R.layout.widget_configuration_listview_item, retrievedList);
            DataListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            DataListView.setAdapter(adapter);
            DataListView.setOnItemClickListener((parent, view, position, id) -> {
                // Flips the entry's flag and mirrors it on the row's checkbox, e.g. an unselected
                // row becomes selected and its box ticked; updateToLatest later reads these flags.
                boolean selectedVal = staticTotpDataList.get(position).getSelected();
                staticTotpDataList.get(position).setSelected(!selectedVal);
                ((CheckBox)view.findViewById(R.id.configuration_widget_data_layout_check_text_view)).setChecked(!selectedVal);
            });
        }
        else{
            // With nothing stored the select button is hidden, so loadConfiguration cannot be
            // reached from this screen.
            updateButton.setVisibility(View.INVISIBLE);
            dataText.setText(R.string.No_Key_Added_String);
            Toast.makeText(this, "List is empty", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Onclick of Widget Select button
     * @param view Base View
     */

    public void loadConfiguration(View view){

        // updateToLatest saves the selection before anything else, so the rebuilt widget's list
        // service finds the new data when it is notified below.
        if(updateToLatest()){
            Context context = LargeWidgetConfiguration.this;

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            //ListView Setup
            Intent serviceIntent = new Intent(context, LargeWidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            // The same unique data URI the provider builds, so this widget gets its own adapter
            // binding.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews remoteViews = new RemoteViews(this.getPackageName(),R.layout.layout_widget_listv_view);
            remoteViews.setRemoteAdapter(R.id.widget_data_lisView, serviceIntent);
            remoteViews.setEmptyView(R.id.widget_data_lisView, R.id.empty_view);

            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_data_lisView);

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            // The provider's update adds the row template and the header buttons' click handlers.
            new LargeTotpAuthenticatorWidgetProvider().onUpdate(context, appWidgetManager, new int[]{appWidgetId});

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            // RESULT_OK with the widget id tells the host that configuration finished and the
            // widget should be kept.
            setResult(RESULT_OK, resultValue);

            reloadWidgetService();

            finish();
        }
        else{
            Toast.makeText(this, "Please select at least one key to continue", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Update temporary list to latest selected items
     */

    private boolean updateToLatest(){
        // Collects selected entries in list order and saves only if there is at least one.
        // Example: with three entries and rows 0 and 2 selected, two entries are saved, and
        // position 1 in ADD_ITEM_WIDGETS then holds the former third entry.
        ArrayList<TotpData> newAddedTempList = new ArrayList<>();

        for(int i=0; i < staticTotpDataList.size(); i++){
            if(staticTotpDataList.get(i).getSelected()){
                newAddedTempList.add(staticTotpDataList.get(i));
            }
        }
        if(newAddedTempList.size()>0){
            setList(newAddedTempList);
            return true;
        }
        return false;

    }

    private void checkPref(){
        appSecuritySet = sharedPrefsHelper.getSharedPrefs(getApplicationContext(),"APP_SECURITY_SET", false);
        pinSet = sharedPrefsHelper.getSharedPrefs(getApplicationContext(),"APP_SECURITY_IS_PIN", false);
        fingerprintSet = sharedPrefsHelper.getSharedPrefs(getApplicationContext(),"APP_SECURITY_IS_FINGERPRINT", false);
        // Any exception while reading the PIN leaves oldPin as an empty string instead of aborting
        // onCreate.
        try{
            oldPin = sharedPrefsHelper.getSharedPrefs(getApplicationContext(),"APP_SECURITY_PIN", "");
        }
        catch (Exception ex){
            oldPin = "";
        }
    }

    private void launchSecurityDialog(int secType){
        switch(secType){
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

    @Override
    public void verified() {

    }

    /**
     * showEnterPinDialog()
     * show enter pin dialog
     */

    private void showEnterPinDialog(){
        // Opens the passcode screen as a separate activity tagged PATH=WIDGET; this screen keeps
        // loading underneath and does not wait for a result.
        Intent settingsIntent = new Intent(getApplicationContext(),PasscodeCheckActivity.class);
        settingsIntent.putExtra("PATH","WIDGET");
        startActivity(settingsIntent);
    }

    /**
     * showEnterFingerprintDialog()
     * show enter fingerprint dialog
     */

    private void showEnterFingerprintDialog(){
        EnterFingerprintOverlayDialog enterFingerprintOverlayDialog = new EnterFingerprintOverlayDialog();
        // Shown through the framework FragmentManager; its back button ends in
        // enterFingerprintOverlayDialogBackBtnClicked, which closes this screen.
        enterFingerprintOverlayDialog.show(getFragmentManager(),"ENTER_FINGERPRINT_DIALOG_FRAGMENT");
    }

    @Override
    public void enterFingerprintOverlayDialogBackBtnClicked() {
        // Closing here keeps the RESULT_CANCELED set in IntentData.
        finish();
    }

    @Override
    public void enterPinOverlayDialogBackBtnClicked() {
        finish();
    }

    public void setList(ArrayList<TotpData> list){
        String listString = gson.toJson(list);

        // sharedPrefsHelper is a public field and may have been set to null. In that case it is
        // recreated and the working list reloaded from storage before both keys are written.
        if(sharedPrefsHelper == null){
            sharedPrefsHelper =  new SharedPrefsHelper();
            loadDataForAdapter();
        }

        sharedPrefsHelper.setSharePrefs(this, "ADD_ITEM_WIDGETS", listString);

        // The full list is written back with its selected flags, so the choices made here persist
        // in STATIC_TOTP_CODES_LIST.
        String sharedPrefsDataString = gson.toJson(staticTotpDataList);
        sharedPrefsHelper.setSharePrefs(this, "STATIC_TOTP_CODES_LIST", sharedPrefsDataString);
    }

    public void reloadWidgetService(){
        // Starts LargeWidgetService, then asks every instance of the large widget, not only this
        // one, to re-query its list.
        startService(new Intent(getApplication(), LargeWidgetService.class));
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(this, LargeTotpAuthenticatorWidgetProvider.class));
        appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.widget_data_lisView);
    }
}
