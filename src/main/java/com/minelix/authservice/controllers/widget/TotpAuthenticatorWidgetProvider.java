/*
 * Drives a home-screen widget that lists TOTP items. onUpdate gives each widget a remote list
 * adapter backed by WidgetDataService, plus a broadcast template that sends row clicks back here
 * as TOAST_ACTION. onReceive then does one of three things: pushes an item to the Chrome
 * extension, copies a token, or toggles one item's widget-active flag. When it toggles, it
 * refreshes the list every second for two minutes and then clears every flag. The item list lives
 * as JSON in shared prefs under "ADD_ITEM_WIDGETS". It is read and rewritten whole through getList
 * and setList. onDisabled stops the data service.
 */
package com.minelix.authservice.controllers.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.widget.RemoteViews;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.Extension.UpdateFirebaseHelper;
import com.minelix.authservice.controllers.settings.PasscodeCheckActivity;
import com.minelix.authservice.helpers.ClipboardHelper;
import com.minelix.authservice.helpers.ServiceHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.services.WidgetDataService;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

public class TotpAuthenticatorWidgetProvider extends AppWidgetProvider {
    /**
     * onUpdate sets TOAST_ACTION on both the adapter intent and the row-click template.
     * RELOAD_ACTION only shows a toast in onReceive.
     */
    public static final String EXTRA_ITEM = "com.minelix.authservice2.EXTRA_ITEM";
    public static final String TOAST_ACTION = "com.minelix.authservice2.TOAST_ACTION";
    public static final String RELOAD_ACTION = "com.minelix.authservice2.RELOAD_ACTION";


    private SharedPrefsHelper sharedPrefsHelper;


    /**
     * Index of the row toggled last, parsed from the "INDEX" extra. It is reset to null when the
     * countdown finishes.
     */
    private Integer viewPosition = null;


    @Override
    public void onEnabled(Context context) {

        super.onEnabled(context);

    }

    /**
     * Set true on the first tick and false on finish. A new countdown starts only while it is
     * false.
     */
    private Boolean isRunning = false;

    /**
     * Static, so a later broadcast can cancel a countdown that an earlier broadcast started.
     */
    private static CountDownTimer countDownTimer;

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent with no action skips straight to super.onReceive, which dispatches the
        // standard widget broadcasts to onUpdate, onDisabled and the rest.
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case RELOAD_ACTION:

                    ToastMaker.showToast(context, "clicked");
                    break;
                case TOAST_ACTION:
                    // When chrome extension refresh button clicks
                    if(Objects.requireNonNull(intent.getExtras()).get("CHROME")!=null){
                        int chromePosition = (int) intent.getExtras().get("CHROME");
                        // -1 means no item. Any other value indexes the stored list directly.
                        if(chromePosition!=-1){
                            UpdateFirebaseHelper updateFirebaseHelper = new UpdateFirebaseHelper(context);
                            ArrayList<TotpData> list = getList(context);
                            updateFirebaseHelper.pushToChrome(list.get(chromePosition),false,true,0);
                        }
                    }
                    else{
                        // Defaults to 0. The toggle path below overwrites it from the "INDEX"
                        // extra.
                        viewPosition = intent.getIntExtra(EXTRA_ITEM, 0);
                        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                        // When widget copy button clicks
                        String token = intent.getStringExtra("CLIPBOARD");
                        if (token != null) {
                            // Copy token on clipboard
                            new ClipboardHelper().copyToClipboard(context, token, 0);
                        } else {
                            // Rows without "CLIPBOARD" must carry a numeric "INDEX" string. A
                            // missing or non-numeric value throws here, before the try block.
                            viewPosition = Integer.parseInt(intent.getStringExtra("INDEX"));
                            // A one-element array, so the anonymous timer callbacks can swap in a
                            // freshly read list while the captured variable stays effectively
                            // final.
                            final ArrayList<TotpData>[] arrayList = new ArrayList[]{getList(context)};
                            try {
                                if (viewPosition != null && arrayList[0].size() >= viewPosition) {
                                    // Toggle the clicked item, deactivate all others
                                    for (int i = 0; i < arrayList[0].size(); i++) {
                                        // Example with 3 items where item 1 is active: clicking
                                        // index 1 leaves all three false, and clicking index 2
                                        // makes only item 2 true.
                                        arrayList[0].get(i).setWidgetActive(i == viewPosition && !arrayList[0].get(i).isWidgetActive());

                                    }
                                    // The list is saved before the refresh so the remote adapter
                                    // reads the new flags.
                                    setList(arrayList[0], context);
                                    updateViews(appWidgetManager, context, appWidgetId);

                                    // Cancelling the previous countdown keeps a single one
                                    // running, so the two-minute window restarts from this click.
                                    if (countDownTimer != null) {
                                        countDownTimer.cancel();
                                        countDownTimer = null;
                                    }

                                    if (!isRunning) {
                                        // Refresh every second for two minutes, then deactivate all items
                                        countDownTimer = new CountDownTimer(120000, 1000) {

                                            public void onTick(long millisUntilFinished) {
                                                isRunning = true;
                                                updateViews(appWidgetManager, context, appWidgetId);

                                            }

                                            public void onFinish() {
                                                isRunning = false;
                                                countDownTimer = null;
                                                try {
                                                    // Re-reads storage because later clicks may have
                                                    // rewritten the list during the two minutes.
                                                    arrayList[0] = getList(context);
                                                    for (TotpData data : arrayList[0]) {
                                                        data.setWidgetActive(false);
                                                    }
                                                    arrayList[0].get(viewPosition).setWidgetActive(false);
                                                    setList(arrayList[0], context);
                                                    viewPosition = null;
                                                    updateViews(appWidgetManager, context, appWidgetId);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }


                                            }
                                        }.start();

                                    }


                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
            }
        }
        super.onReceive(context, intent);
    }


    /**
     * Marks this widget's list data as changed so the remote adapter re-queries its rows. It then
     * pushes a fresh copy of the layout under a ComponentName built from WidgetDataService.
     */
    private void updateViews(AppWidgetManager appWidgetManager, Context context, int appWidgetid) {


        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_widget_listv_view);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetid, R.id.widget_data_lisView);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, WidgetDataService.class);
        widgetManager.updateAppWidget(componentName, remoteViews);


    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {


        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent(context, WidgetDataService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setAction(TOAST_ACTION);
            // Extras are ignored when intents are compared, so encoding the whole intent, with its
            // widget id, as the data URI keeps each widget's adapter and template intents
            // distinct.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.layout_widget_listv_view);
            views.setRemoteAdapter(R.id.widget_data_lisView, intent);
            views.setEmptyView(R.id.widget_data_lisView, R.id.empty_view);
            Intent rowIntent = new Intent(context, TotpAuthenticatorWidgetProvider.class);
            rowIntent.setAction(TOAST_ACTION);
            rowIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            rowIntent.setData(Uri.parse(rowIntent.toUri(Intent.URI_INTENT_SCHEME)));

            // Mutable so each row's fill-in intent can add the extras that onReceive reads.
            PendingIntent toastPendingIntent = PendingIntent.getBroadcast(context, 0, rowIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            views.setPendingIntentTemplate(R.id.widget_data_lisView, toastPendingIntent);


            // Click handlers for the widget buttons
            Intent configIntent = new Intent(context, AppWidgetConfiguration.class);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Using the widget id as the request code keeps each widget's activity PendingIntents
            // separate.
            views.setOnClickPendingIntent(R.id.add_more_parent, PendingIntent.getActivity(context, appWidgetId, configIntent, PendingIntent.FLAG_IMMUTABLE));

            Intent passcodeIntent = new Intent(context, PasscodeCheckActivity.class);
            passcodeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            views.setOnClickPendingIntent(R.id.layout_widget_list_view_image_view, PendingIntent.getActivity(context, appWidgetId, passcodeIntent, PendingIntent.FLAG_IMMUTABLE));

            // The refresh button opens PasscodeCheckActivity, just like the image view above.
            Intent refreshIntent = new Intent(context, PasscodeCheckActivity.class);
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            views.setOnClickPendingIntent(R.id.refresh_widget_button, PendingIntent.getActivity(context, appWidgetId, refreshIntent, PendingIntent.FLAG_IMMUTABLE));


            // Update the widget
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_data_lisView);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }


    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        // Stops the data service only if it is running when the last widget is removed.
        ServiceHelper serviceHelper = new ServiceHelper(context);
        if (serviceHelper.isMyServiceRunning(WidgetDataService.class)) {
            Intent serviceIntent = new Intent(context, WidgetDataService.class);
            context.stopService(serviceIntent);

        }

    }


    /**
     * Serializes the whole list and overwrites the stored JSON, so the last writer wins.
     */
    public void setList(ArrayList<TotpData> list, Context context) {
        Gson gson = new Gson();
        String json = gson.toJson(list);
        sharedPrefsHelper = new SharedPrefsHelper();
        sharedPrefsHelper.setSharePrefs(context, "ADD_ITEM_WIDGETS", json);

    }

    /**
     * With nothing stored the default is an empty string, for which Gson returns null. Callers
     * then get null instead of an empty list.
     */
    private ArrayList<TotpData> getList(Context context) {

        sharedPrefsHelper = new SharedPrefsHelper();
        String json = sharedPrefsHelper.getSharedPrefs(context, "ADD_ITEM_WIDGETS", "");

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<TotpData>>() {
        }.getType();
        ArrayList<TotpData> arrayList = gson.fromJson(json, type);


        return arrayList;
    }
}
