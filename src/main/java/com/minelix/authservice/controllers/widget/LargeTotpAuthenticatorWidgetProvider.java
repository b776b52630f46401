/*
 * Lets a home-screen list widget show saved TOTP entries and act on taps. onUpdate builds each
 * widget's RemoteViews: it binds the list to LargeWidgetService, shows the seconds left in the
 * current 30-second window, sets one click template for all rows, and wires header buttons for
 * configuration, passcode entry and refresh. Row taps and refresh taps come back as broadcasts to
 * onReceive. There a tap either pushes the chosen entry through UpdateFirebaseHelper, copies a
 * code to the clipboard, or asks the host to re-query the list. Row positions index into the list
 * saved under ADD_ITEM_WIDGETS, which getList decodes with Gson, and onDisabled stops the list
 * service once no widget remains.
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
import com.minelix.authservice.services.LargeWidgetService;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Objects;

public class LargeTotpAuthenticatorWidgetProvider extends AppWidgetProvider {

    public static final String TOTP_DATA = "TOTP_DATA";
    /**
     * These action strings are set on the intents built in onUpdate and matched again by the
     * switch in onReceive, so both places must use the same constants.
     */
    public static final String TOAST_ACTION = "com.minelix.authservice2.TOAST_ACTION";
    public static final String EXTRA_ITEM = "com.minelix.authservice2.EXTRA_ITEM";
    public static final String RELOAD_ACTION = "com.minelix.authservice2.RELOAD_ACTION";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Update broadcasts skip the switch and go straight to super.onReceive, which dispatches
        // them to onUpdate; only the custom actions are handled here.
        if(intent.getAction()!= null && !intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)){
            switch (intent.getAction()) {
                case TOAST_ACTION:
                    // The extras come from the tapped row, merged into the template intent by the
                    // host. CHROME is checked first, so an intent carrying both keys only pushes.
                    if(Objects.requireNonNull(intent.getExtras()).get("CHROME") != null){
                        int index = (int) intent.getExtras().get("CHROME");
                        // An index of -1 is skipped; any other value is a position in the
                        // ADD_ITEM_WIDGETS list, e.g. 2 selects the third saved entry.
                        if (index != -1) {
                            UpdateFirebaseHelper updateFirebaseHelper = new UpdateFirebaseHelper(context);
                            TotpData totpData = getList(context).get(index);
                            updateFirebaseHelper.pushToChrome(totpData, false, true,0);
                        }
                    }
                    else if (intent.getStringExtra("CLIPBOARD") != null) {
                        ClipboardHelper clipboardHelper = new ClipboardHelper();
                        clipboardHelper.copyToClipboard(context, intent.getStringExtra("CLIPBOARD"),0);
                    }
                    break;
                case RELOAD_ACTION:
                    ToastMaker.showToast(context,"clicked");
                    // Re-queries only the widget whose id came with the refresh tap; the id
                    // defaults to 0 if the extra is missing.
                    AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0), R.id.widget_data_lisView);
                    break;
            }
        }

        // This has to go in the end.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            Intent intent = new Intent(context, LargeWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            intent.setAction(TOAST_ACTION);
            // Encoding the intent into its own data URI makes each widget's adapter intent differ
            // under Intent.filterEquals, so the host binds a separate list factory per widget
            // instead of sharing one.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_widget_listv_view);
            remoteViews.setRemoteAdapter(R.id.widget_data_lisView, intent);
            remoteViews.setEmptyView(R.id.widget_data_lisView, R.id.empty_view);
            // Seconds left in the current 30-second TOTP window: at 65 s past the epoch, 65 % 30 =
            // 5, so 25 is shown. The value ranges from 1 to 30 and changes only when onUpdate runs
            // again.
            remoteViews.setTextViewText(R.id.widget_list_view_timer, "" + (30 - (int) (System.currentTimeMillis() / 1000 % 30)));

            Intent toastIntent = new Intent(context, LargeTotpAuthenticatorWidgetProvider.class);
            toastIntent.setAction(TOAST_ACTION);
            toastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            toastIntent.setData(Uri.parse(toastIntent.toUri(Intent.URI_INTENT_SCHEME)));

            // Request code 0 is shared, but the data URI gives each widget its own PendingIntent,
            // so FLAG_UPDATE_CURRENT does not overwrite another widget's extras.
            PendingIntent toastPendingIntent = PendingIntent.getBroadcast(context, 0, toastIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
            // Rows of a collection widget cannot hold their own PendingIntents, so this single
            // template is filled in per row and returns to onReceive as TOAST_ACTION.
            remoteViews.setPendingIntentTemplate(R.id.widget_data_lisView, toastPendingIntent);

            //Direct to Config page on click
            Intent configIntent = new Intent(context, LargeWidgetConfiguration.class);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // Using the widget id as request code keeps each widget's activity PendingIntent
            // distinct, so its id extra is not replaced by another widget's.
            remoteViews.setOnClickPendingIntent(R.id.add_more_parent, PendingIntent.getActivity(context, widgetId, configIntent, PendingIntent.FLAG_IMMUTABLE));

            Intent mainIntent = new Intent(context, PasscodeCheckActivity.class);
            mainIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            remoteViews.setOnClickPendingIntent(R.id.layout_widget_list_view_image_view, PendingIntent.getActivity(context, widgetId, mainIntent, PendingIntent.FLAG_IMMUTABLE));

            //load data on click
            Intent updateIntent = new Intent(context, LargeTotpAuthenticatorWidgetProvider.class);
            updateIntent.setAction(RELOAD_ACTION);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            remoteViews.setOnClickPendingIntent(R.id.refresh_widget_button, PendingIntent.getBroadcast(context, widgetId, updateIntent, PendingIntent.FLAG_IMMUTABLE));

            // Notifying before updateAppWidget makes the list factory reload its data along with
            // the rebuilt header views.
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_data_lisView);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * onReceive reads a tapped row's entry from this result by position, so it must be the same
     * list the configuration screen saved for the widget.
     */
    private ArrayList<TotpData> getList(Context context) {
        SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper();
        String listString = sharedPrefsHelper.getSharedPrefs(context, "ADD_ITEM_WIDGETS", "");
        Gson gson = new Gson();
        return gson.fromJson(listString, new TypeToken<ArrayList<TotpData>>() {}.getType());
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        ServiceHelper serviceHelper = new ServiceHelper(context);
        // Runs when the last widget instance is removed; the service is stopped only if it is
        // currently running.
        if (serviceHelper.isMyServiceRunning(LargeWidgetService.class)) {
            Intent serviceIntent = new Intent(context, LargeWidgetService.class);
            context.stopService(serviceIntent);
        }
    }
}
