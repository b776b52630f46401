/*
 * Drives a list-style home-screen widget. A remote adapter service supplies its rows, and taps on
 * those rows come back here as broadcasts. onUpdate wires each widget instance: it sets the
 * adapter intent, a broadcast template that each row's fill-in completes, and click targets that
 * open the configuration and passcode screens. onReceive handles the row broadcasts. A "CHROME"
 * index pushes that saved entry through UpdateFirebaseHelper, and a "CLIPBOARD" string is copied.
 * Otherwise an "INDEX" toggles which saved entry is widget-active and starts a two-minute timer
 * that redraws the list every second and then clears every active flag. The entries are stored as
 * JSON under the "ADD_ITEM_WIDGETS" shared-preferences key, which getList reads and setList
 * writes.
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
import com.minelix.authservice.services.DarkCompactWidgetService;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Objects;

public class DarkCompactWidgetProvider extends AppWidgetProvider {


    /**
     * Used both as the adapter intent's action and as the row template's action.
     * DarkLargeWidgetProvider declares identical strings, so only the explicit component of an
     * intent decides which provider receives it.
     */
    public static final String TOAST_ACTION = "com.minelix.authservice2.TOAST_ACTION";
    public static final String RELOAD_ACTION = "com.minelix.authservice2.RELOAD_ACTION";
    public static final String EXTRA_ITEM = "com.minelix.authservice2.EXTRA_ITEM";


    /**
     * Static so that a later broadcast can cancel a timer started by an earlier one even when it
     * is handled by a different provider object. The instance fields below do not carry over
     * between objects.
     */
    private static CountDownTimer countDownTimer;
    /**
     * Position of the row last toggled. onFinish reads it, so it must still hold that position
     * when the countdown ends.
     */
    private Integer viewPosition = null;
    /**
     * Becomes true on the first tick and false again only in onFinish. New timers are created only
     * while it is false.
     */
    private Boolean isRunning = false;
    private SharedPrefsHelper sharedPrefsHelper;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);


    }


    @Override
    public void onReceive(Context context, Intent intent) {


        // Broadcasts without an action skip the switch and go straight to the superclass.
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case TOAST_ACTION: {
                    // requireNonNull throws when a TOAST_ACTION broadcast has no extras at all.
                    // "CHROME" takes priority over "CLIPBOARD" and "INDEX" when more than one is
                    // present.
                    if (Objects.requireNonNull(intent.getExtras()).get("CHROME") != null) {
                        // The extra is unboxed as an Integer, so a value of any other type throws
                        // ClassCastException.
                        int index =(int)intent.getExtras().get("CHROME");

                                // -1 means no entry. Any other value indexes the saved list; for
                                // example, 2 sends the third saved entry.
                                if(index != -1){
                                    UpdateFirebaseHelper updateFirebaseHelper =new UpdateFirebaseHelper(context);
                                    updateFirebaseHelper.pushToChrome(getList(context).get(index),false,true,0);

                                }
                    } else {
                        viewPosition=intent.getIntExtra(EXTRA_ITEM, 0);
                        // Falls back to INVALID_APPWIDGET_ID when the broadcast carries no widget
                        // id.
                        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                        AppWidgetManager appWidgetManager =AppWidgetManager.getInstance(context);



                        String toClipboard = intent.getStringExtra("CLIPBOARD");
                        if (toClipboard != null) {
                            ClipboardHelper clipboardHelper = new ClipboardHelper();
                            clipboardHelper.copyToClipboard(context, toClipboard, 0);
                        } else {
                            // parseInt throws on a missing or non-numeric "INDEX". This runs
                            // before the try block, so the exception leaves onReceive.
                            viewPosition =Integer.parseInt(intent.getStringExtra("INDEX"));
                            // A one-element array lets the anonymous timer replace the list in
                            // onFinish while still capturing an effectively final variable.
                            final ArrayList<TotpData> [] lists= new ArrayList[]{getList(context)};
                            try {


                                if (viewPosition != null) {
                                    if (lists[0].size() >= viewPosition) {

                                        for (int i = 0; i < lists[0].size(); i++) {
                                            // Leaves at most one entry active. The tapped entry
                                            // flips and every other entry is cleared. Tapping row
                                            // 1 while it is inactive leaves only row 1 active;
                                            // tapping it again leaves none active.
                                            lists[0].get(i).setWidgetActive(i == viewPosition && !lists[0].get(i).isWidgetActive());
                                        }

                                        // The new flags are written back before the redraw is
                                        // requested.
                                        setList(lists[0],context);
                                        updateViews(appWidgetManager,context,appWidgetId);
                                        // Cancelling here makes each tap restart the two-minute
                                        // window instead of stacking a second timer.
                                        if (countDownTimer != null) {
                                            countDownTimer.cancel();
                                            countDownTimer = null;
                                        }
                                        if (!isRunning) {
                                            // 120000 ms total with 1000 ms ticks gives about 120
                                            // redraws, followed by onFinish.
                                            countDownTimer = new CountDownTimer(120000, 1000) {

                                                public void onTick(long millisUntilFinished) {
                                                    isRunning = true;
                                                        updateViews(appWidgetManager,context,appWidgetId);
                                                       }

                                                // When the two minutes are up, every entry is marked
                                                // inactive, the list is saved and the widget is
                                                // redrawn.
                                                public void onFinish() {
                                                    isRunning = false;
                                                    countDownTimer = null;

                                                    try {
                                                        // Re-reads preferences instead of reusing the
                                                        // captured list, so flags saved by other broadcasts
                                                        // during the countdown are the ones cleared.
                                                        lists[0] = getList(context);
                                                        for (TotpData data : lists[0]) {
                                                            data.setWidgetActive(false);
                                                        }
                                                        lists[0].get(viewPosition).setWidgetActive(false);
                                                        setList(lists[0], context);
                                                        viewPosition = null;
                                                        updateViews(appWidgetManager, context, appWidgetId);


                                                    } catch (Exception e) {
                                                        // Any exception while clearing is only printed, and
                                                        // the saved flags stay as they were.
                                                        e.printStackTrace();
                                                    }

                                                }
                                            };
                                            countDownTimer.start();
                                        }


                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;


                }
                case RELOAD_ACTION: {

                    // The only effect of RELOAD_ACTION is a short "clicked" toast.
                    ToastMaker.showToast(context,"clicked");
                    break;
                }
            }
        }
        // Runs for every broadcast, so the superclass still dispatches the standard widget actions
        // to onUpdate and onDisabled.
        super.onReceive(context, intent);
    }

    /**
     * Marks the given widget's list data as changed so the adapter reloads its rows. It then
     * pushes a bare list layout to the component named by DarkCompactWidgetService.
     */
    private void updateViews(AppWidgetManager appWidgetManager, Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.dark_large_widget_layout_list_view);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId,R.id.widget_data_lisView);
        appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, DarkCompactWidgetService.class);
        appWidgetManager.updateAppWidget(componentName, remoteViews);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent(context, DarkCompactWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setAction(TOAST_ACTION);
            // Encoding the intent into its data URI makes intents that differ only in widget id
            // compare as different. Each instance therefore gets its own adapter binding instead
            // of sharing one.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.dark_large_widget_layout_list_view);
            // DarkCompactWidgetService supplies the rows, and empty_view shows while the adapter
            // has none.
            views.setRemoteAdapter(R.id.widget_data_lisView, intent);
            views.setEmptyView(R.id.widget_data_lisView, R.id.empty_view);


            Intent rowIntent = new Intent(context, DarkCompactWidgetProvider.class);
            rowIntent.setAction(DarkCompactWidgetProvider.TOAST_ACTION);
            rowIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            rowIntent.setData(Uri.parse(rowIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // FLAG_MUTABLE lets each row's fill-in intent add its own extras, such as those read
            // in onReceive. The per-widget data URI keeps request code 0 distinct for each
            // instance.
            PendingIntent rowPendingIntent = PendingIntent.getBroadcast(context, 0, rowIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            views.setPendingIntentTemplate(R.id.widget_data_lisView, rowPendingIntent);

            Intent configIntent = new Intent(context, DarkCompactWidgetConfiguration.class);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            Intent passcodeIntent = new Intent(context, PasscodeCheckActivity.class);
            passcodeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            final PendingIntent configPendingIntent; // ID of (re)configuration Activity
            // Using the widget id as the request code keeps each instance's configuration pending
            // intent separate.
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
        // onDisabled runs once the last instance of this provider is removed, and the adapter
        // service is stopped only if it is running.
        ServiceHelper serviceHelper = new ServiceHelper(context);
        if (serviceHelper.isMyServiceRunning(DarkCompactWidgetService.class)) {
            context.stopService(new Intent(context, DarkCompactWidgetService.class));
        }


    }

    /**
     * Replaces the entire saved list with no merge, so callers must pass the complete list.
     */
    public void setList(ArrayList<TotpData> totpData, Context context) {
        Gson gson = new Gson();
        String  widgetList;
        widgetList = gson.toJson(totpData);

        sharedPrefsHelper = new SharedPrefsHelper();
        sharedPrefsHelper.setSharePrefs(context, "ADD_ITEM_WIDGETS", widgetList);

    }

    /**
     * When the key is unset, Gson parses the empty default to null, so callers that index the
     * result must expect a null list.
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
