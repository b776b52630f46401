/*
 * Links one stored TOTP account to a single widget id. onCreate loads the account list from
 * STATIC_TOTP_CODES_LIST and falls back to HomeActivity when it is empty. Otherwise it hands the
 * list and the CLICKED_WIDGET_ID to the adapter, whose row taps call listItemClicked. That method
 * first unlinks every account mapped to the widget, then assigns the tapped account, asking for
 * confirmation if the account belongs to another widget. setTotpData then saves the whole list,
 * restarts WidgetService and closes the screen.
 */
package com.minelix.authservice.controllers.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.controllers.home.HomeActivity;
import com.minelix.authservice.helpers.ServiceHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.services.WidgetService;
import com.minelix.authservice.viewHelpers.adapters.LinkToWidgetAccountListAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class LinkToWidgetAccountActivity extends BaseActivity implements View.OnClickListener, LinkToWidgetAccountListAdapter.LinkToWidgetAccountListAdapterInterface {
    private ArrayList<TotpData> staticTotpDataList = new ArrayList<>();
    private String sharedPrefsDataString;
    private SharedPrefsHelper sharedPrefsHelper;
    /**
     * Widget id sent by the caller, 0 if absent; 0 is also the value that marks an account as
     * linked to no widget.
     */
    private int clickedWidgetId;
    private Gson gson;
    private ServiceHelper serviceHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_to_widget_account);

        Toolbar toolbar = findViewById(R.id.activity_code_for_widget_chooser_toolbar);
        ImageView navButton = toolbar.findViewById(R.id.activity_code_for_widget_chooser_toolbar_close_button);
        navButton.setOnClickListener(this);

        setSupportActionBar(toolbar);

        sharedPrefsHelper = new SharedPrefsHelper();
        gson = new Gson();
        getTotpData();
        if(staticTotpDataList.size() == 0){
            gotoMain();
        }
        clickedWidgetId = getIntent().getIntExtra("CLICKED_WIDGET_ID", 0);

        ListView listView = findViewById(R.id.code_for_widget_chooser_list_view);
        serviceHelper = new ServiceHelper(this);

        LinkToWidgetAccountListAdapter adapter = new LinkToWidgetAccountListAdapter(this, staticTotpDataList, clickedWidgetId, this);
        listView.setAdapter(adapter);
    }

    private void getTotpData(){
        Toast.makeText(this, "getTotp", Toast.LENGTH_SHORT).show();
        try {
            sharedPrefsDataString = sharedPrefsHelper.getSharedPrefs(LinkToWidgetAccountActivity.this, "STATIC_TOTP_CODES_LIST", "");

            ArrayList<TotpData> newList = gson.fromJson(sharedPrefsDataString, new TypeToken<ArrayList<TotpData>>() {}.getType());
            if (newList != null) {
                // Any parse failure is caught and leaves the list empty, which makes onCreate send
                // the user to HomeActivity.
                staticTotpDataList = new ArrayList<TotpData>(newList);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void setTotpData(TotpData totpData, int item){
        try{
            // Replaces the entry by position and writes the whole list, so mappings reset by
            // clearPreviousMappings are saved in the same write.
            staticTotpDataList.set(item, totpData);
            sharedPrefsDataString = gson.toJson(staticTotpDataList);
            sharedPrefsHelper.setSharePrefs(LinkToWidgetAccountActivity.this, "STATIC_TOTP_CODES_LIST", sharedPrefsDataString);
            restartService();
            finish();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void restartService(){

        // A running instance is stopped before the new start, so the service begins again after
        // the save; otherwise it is simply started.
        if(serviceHelper.isMyServiceRunning(WidgetService.class)){
            stopService(new Intent(getApplication(), WidgetService.class));
            startService(new Intent(getApplication(), WidgetService.class));
        }
        else {
            startService(new Intent(getApplication(), WidgetService.class));
        }
    }

    /**
     * Resets every account mapped to widgetId to 0, so a widget stays linked to at most one
     * account; this changes only the in-memory list.
     */
    private void clearPreviousMappings(int widgetId){
        for (TotpData totpData: staticTotpDataList) {
            if(widgetId == totpData.getWidgetId()){
                totpData.setWidgetId(0);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.activity_code_for_widget_chooser_toolbar_close_button) finish();
    }

    @Override
    public void listItemClicked(int item) {
        try{
            TotpData totpData = staticTotpDataList.get(item);

            int previousWidgetId = totpData.getWidgetId();

            // Runs before the dialog, so if the user cancels, the unlinking stays in memory and is
            // never saved. Example: an account linked to widget 9, tapped from widget 9, is reset
            // to 0 here; previousWidgetId is 9, so the else branch sets it back to 9 without
            // asking.
            clearPreviousMappings(clickedWidgetId);

            // Example: an account linked to widget 7, tapped from widget 9, asks first; confirming
            // moves it to widget 9 and saves.
            if(previousWidgetId != 0 && previousWidgetId != clickedWidgetId){
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                //Setting Dialog Title
                alertDialog.setTitle("Confirm Replace");

                //Setting Dialog Message
                alertDialog.setMessage("This account is already mapped to an existing widget, do you wish to assign it to the current widget? This will also remove the account linked to this widget.");

                //Setting Icon to Dialog
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

                //On pressing confirm button
                alertDialog.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    totpData.setWidgetId(clickedWidgetId);
                    setTotpData(totpData, item);
                });


                //On pressing cancel button
                alertDialog.setNegativeButton(android.R.string.no, null);
                AlertDialog alert = alertDialog.create();
                alert.show();
            }
            else {
                totpData.setWidgetId(clickedWidgetId);
                setTotpData(totpData, item);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void gotoMain(){
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
