/*
 * Drives the large list widget. onUpdate binds each instance's list to DarkWidgetService and
 * installs a broadcast template for row taps. It also writes the seconds left in the current
 * 30-second period into the timer text and links the add button and the image to the configuration
 * and passcode screens. onReceive handles row broadcasts: it pushes the indexed saved entry
 * through UpdateFirebaseHelper when "CHROME" is present, and otherwise copies a "CLIPBOARD"
 * string. The entries are the JSON list under "ADD_ITEM_WIDGETS", which the compact provider and
 * the configuration screen also use.
 */
package com.minelix.authservice.controllers.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.Extension.UpdateFirebaseHelper;
import com.minelix.authservice.controllers.settings.PasscodeCheckActivity;
import com.minelix.authservice.helpers.ClipboardHelper;
import com.minelix.authservice.helpers.ServiceHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.services.DarkWidgetService;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Objects;

public class DarkLargeWidgetProvider extends AppWidgetProvider {


    /**
     * Identical to DarkCompactWidgetProvider's constants. Which provider receives a broadcast
     * depends on the intent's explicit component, not its action.
     */
    public static final String TOAST_ACTION = "com.minelix.authservice2.TOAST_ACTION";
    public static final String RELOAD_ACTION = "com.minelix.authservice2.RELOAD_ACTION";
    public static final String EXTRA_ITEM = "com.minelix.authservice2.EXTRA_ITEM";

    public static final String TOTP_DATA = "TOTP_DATA";
    private SharedPrefsHelper sharedPrefsHelper;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);


    }


    @Override
    public void onReceive(Context context, Intent intent) {


        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                // Does nothing here. The superclass call after the switch still routes the update
                // to onUpdate.
                case AppWidgetManager.ACTION_APPWIDGET_UPDATE: {

                    break;
                }
                case TOAST_ACTION: {
                    // requireNonNull throws when the broadcast has no extras. "CHROME" is checked
                    // before "CLIPBOARD".
                    if (Objects.requireNonNull(intent.getExtras()).get("CHROME") != null) {
                        int index =(int)intent.getExtras().get("CHROME");

                        // -1 means no entry. Otherwise the value indexes getList; for example, 0
                        // pushes the first saved entry. A null or shorter list throws out of
                        // onReceive.
                        if(index != -1){
                            UpdateFirebaseHelper updateFirebaseHelper =new UpdateFirebaseHelper(context);
                            updateFirebaseHelper.pushToChrome(getList(context).get(index),false,true,0);

                        }
                    } else if (intent.getStringExtra("CLIPBOARD") != null) {
                        ClipboardHelper clipboardHelper = new ClipboardHelper();
                        clipboardHelper.copyToClipboard(context, intent.getStringExtra("CLIPBOARD"), 0);
                    }
                    break;


                }
                case RELOAD_ACTION: {

                    ToastMaker.showToast(context,"clicked");
                    break;
                }
            }
        }
        super.onReceive(context, intent);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent(context, DarkWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setAction(TOAST_ACTION);
            // Encoding the intent into its data URI keeps the adapter binding of each widget id
            // distinct.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.dark_large_widget_layout_list_view);
            views.setRemoteAdapter(R.id.widget_data_lisView, intent);
            views.setEmptyView(R.id.widget_data_lisView, R.id.empty_view);


            Intent rowIntent = new Intent(context, DarkLargeWidgetProvider.class);
            rowIntent.setAction(DarkLargeWidgetProvider.TOAST_ACTION);
            rowIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            rowIntent.setData(Uri.parse(rowIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // FLAG_MUTABLE lets each row's fill-in add the "CHROME" or "CLIPBOARD" extras read in
            // onReceive.
            PendingIntent rowPendingIntent = PendingIntent.getBroadcast(context, 0, rowIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            views.setPendingIntentTemplate(R.id.widget_data_lisView, rowPendingIntent);
            //set timer

            final int secondsLeft;
            // seconds left in the current 30-second period
            secondsLeft =  30 - (int) ((System.currentTimeMillis()/1000) % 30);
            // The value ranges from 1 to 30. At 1000 seconds since the epoch, 1000 % 30 = 10 gives
            // 20, and at an exact multiple of 30 it gives 30 rather than 0. It is set only when
            // onUpdate runs, so it does not count down between updates.
            views.setTextViewText(R.id.widget_list_view_timer, ""+secondsLeft);


            Intent configIntent = new Intent(context, DarkLargeWidgetConfiguration.class);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            Intent passcodeIntent = new Intent(context, PasscodeCheckActivity.class);
            passcodeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            final PendingIntent configPendingIntent; // ID of (re)configuration Activity
            // Using the widget id as the request code keeps each instance's pending intents
            // separate.
            configPendingIntent = PendingIntent.getActivity(context,
                    appWidgetId, configIntent, PendingIntent.FLAG_IMMUTABLE);
             final PendingIntent passcodePendingIntent; // opens the passcode check screen
            passcodePendingIntent = PendingIntent.getActivity(context,
                    appWidgetId, passcodeIntent, PendingIntent.FLAG_IMMUTABLE);


            views.setOnClickPendingIntent(R.id.add_more_parent, configPendingIntent);
            views.setOnClickPendingIntent(R.id.layout_widget_list_view_image_view, passcodePendingIntent);




                                     /*
                     tell app widget manager to update the widget based on the id not the provider class
                     */
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_data_lisView);
            appWidgetManager.updateAppWidget(appWidgetId, views);

        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        ServiceHelper serviceHelper = new ServiceHelper(context);
        // onDisabled runs after the last instance is removed, and the service is stopped only if
        // it is running.
        if (serviceHelper.isMyServiceRunning(DarkWidgetService.class)) {
            context.stopService(new Intent(context, DarkWidgetService.class));
        }


    }

    /**
     * Replaces the entire saved list, so callers must pass the complete list.
     */
    public void setList(ArrayList<TotpData> totpData, Context context) {
        Gson gson = new Gson();
        String  widgetList;
        widgetList = gson.toJson(totpData);

        sharedPrefsHelper = new SharedPrefsHelper();
        sharedPrefsHelper.setSharePrefs(context, "ADD_ITEM_WIDGETS", widgetList);

    }

    /**
     * When the key is unset, Gson parses the empty default to null. The "CHROME" branch then
     * throws when it indexes the result.
     */
    private ArrayList<TotpData> getList(Context context) {
        Gson gson;
        String lisItems;

        sharedPrefsHelper = new SharedPrefsHelper();
        lisItems = sharedPrefsHelper.getSharedPrefs(context, "ADD_ITEM_WIDGETS", "");
        gson = new Gson();
        return gson.fromJson(lisItems, new TypeToken<ArrayList<TotpData>>() {
        }.getType());

    }

}
