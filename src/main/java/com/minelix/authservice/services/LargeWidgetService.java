/*
 * Runs the data side of the large TOTP widget's list: a RemoteViewsService hands the widget host a
 * factory that loads the saved account list from shared preferences and builds one row per
 * account. Once the factory is created, a one-second timer rewrites each account's code and
 * elapsed seconds in place and broadcasts the list to LargeTotpAuthenticatorWidgetProvider. The
 * row builder reads that same list, so rows show whatever the latest tick wrote. onDataSetChanged
 * reloads the saved list, and onDestroy cancels the timer started in onCreate.
 */
package com.minelix.authservice.services;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.widget.LargeTotpAuthenticatorWidgetProvider;
import com.minelix.authservice.helpers.BitmapHelper;
import com.minelix.authservice.helpers.HashImageHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.StringHelper;
import com.minelix.authservice.helpers.TOTPHelper;
import com.minelix.authservice.models.TotpData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class LargeWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The factory keeps the application context, not the service, for preference reads and
        // RemoteViews creation.
        return new WidgetItemFactory(getApplicationContext());
    }

    public class WidgetItemFactory implements RemoteViewsFactory {
        private Context context;
        /**
         * Parsed from the "ADD_ITEM_WIDGETS" preference; it stays empty when nothing is stored.
         */
        private ArrayList<TotpData> staticTotpDataList = new ArrayList<>();
        /**
         * After the first timer tick this points at the same list object as staticTotpDataList,
         * because generateDynamicTotpDataList edits entries in place and returns its argument.
         */
        private ArrayList<TotpData> dynamicTotpDataList = new ArrayList<>();
        RemoteViews remoteViews;
        Timer timer;
        private SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper();
        /**
         * Maps an icon key (issuer or icon label) to a drawable resource id; if it is null,
         * getViewAt fills it on first use.
         */
        private HashMap<String, Integer> hashImagePath;

        WidgetItemFactory(Context context) {
            this.context = context;
            hashImagePath = HashImageHelper.GetHashImages();
        }

        public void onCreate() {
            // An empty or JSON-null string makes Gson return null, so the empty list set at
            // construction is kept.
            String staticTotpDataListJsonString = sharedPrefsHelper.getSharedPrefs(context, "ADD_ITEM_WIDGETS", "");
            Type type = new TypeToken<ArrayList<TotpData>>() {
            }.getType();
            //deserialize all the user Totp data as a list
            ArrayList<TotpData> staticTotpDataListTemp = new Gson().fromJson(staticTotpDataListJsonString, type);
            if (staticTotpDataListTemp != null) {
                staticTotpDataList = new ArrayList<>(staticTotpDataListTemp);
            }
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.large_widget_layout);
            // Must run after the list is loaded, because the first tick fires with no delay and
            // reads staticTotpDataList.
            startTimer();
        }

        public void onDataSetChanged() {
            // Replaces the field rather than the timer; the timer task reads the field on every
            // tick, so the next tick already computes codes for the reloaded list. A null parse
            // keeps the previous list.
            String staticTotpDataListJsonString = sharedPrefsHelper.getSharedPrefs(context, "ADD_ITEM_WIDGETS", "");
            Type type = new TypeToken<ArrayList<TotpData>>() {
            }.getType();
            //deserialize all the user Totp data as a list
            ArrayList<TotpData> staticTotpDataListTemp = new Gson().fromJson(staticTotpDataListJsonString, type);
            if (staticTotpDataListTemp != null) {
                staticTotpDataList = new ArrayList<>(staticTotpDataListTemp);
            }
        }

        public void onDestroy() {
            // Relies on onCreate having set timer; the platform calls onCreate before onDestroy.
            timer.cancel();
        }

        public int getCount() {
            // With no accounts, one row is still reported so getViewAt can show the "no item
            // selected" placeholder.
            if (dynamicTotpDataList != null && dynamicTotpDataList.size() > 0) {
                return dynamicTotpDataList.size();
            } else {
                return 1;
            }
        }

        public RemoteViews getViewAt(int position) {

            // A new RemoteViews per row means no text, colour or image set for an earlier row
            // carries over into this one.
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.large_widget_layout);

            Bundle extras = new Bundle();
            extras.putInt("com.minelix.authservice2.EXTRA_ITEM", position);
            Intent fillInIntent = new Intent();
            Intent chromeIntent = new Intent();
            fillInIntent.putExtras(extras);

            // Hidden by default; only the empty-list branch below makes the placeholder visible
            // again.
            remoteViews.setViewVisibility(R.id.simple_widget_data_layout_no_item_selected, View.GONE);

            try {
                if (dynamicTotpDataList != null && dynamicTotpDataList.size() > 0) {
                    String totpCode = dynamicTotpDataList.get(position).getTotpCode();
                    String name = dynamicTotpDataList.get(position).getName();
                    String issuer = dynamicTotpDataList.get(position).getIssuer();
                    String iconLabel = dynamicTotpDataList.get(position).getIconLabel();
                    String iconPath = dynamicTotpDataList.get(position).getIconPath();
                    String fileName = dynamicTotpDataList.get(position).getFileName();
                    // The stored value is seconds elapsed in the 30-second window, so this yields
                    // seconds left: 27 elapsed gives 3 left.
                    int timeRemaining = 30 - dynamicTotpDataList.get(position).getTimeRemaining();
                    remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view, totpCode);
                    remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_name, name);
                    remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_name_issuer, issuer);
                    // Turns the code red for the last five seconds of a window, i.e. 1 to 5
                    // seconds left.
                    if (timeRemaining < 6) {
                        remoteViews.setTextColor(R.id.simple_widget_data_layout_text_view, Color.RED);
                    } else {
                        remoteViews.setTextColor(R.id.simple_widget_data_layout_text_view, Color.parseColor("#747474"));
                    }
                    // Fill-in extras are merged into the click template the host collection sets:
                    // a root tap carries the row position and code, the browser button carries the
                    // position.
                    fillInIntent.putExtra("CLIPBOARD", totpCode);
                    chromeIntent.putExtra("CHROME", position);
                    // Icon order: a locally stored bitmap first, then a resource from the icon map
                    // keyed by icon label or issuer, then a placeholder circle with the issuer's
                    // initial.
                    Bitmap bitmap = BitmapHelper.retrieveLocalBitmap(iconPath, fileName);
                    if (bitmap != null) {
                        remoteViews.setImageViewBitmap(R.id.simple_widget_data_layout_image_view, bitmap);
                    } else {
                        // Loads the icon map on demand if the constructor got none.
                        if (hashImagePath == null) {
                            HashImageHelper.SetHashImages(context);
                            hashImagePath = HashImageHelper.GetHashImages();
                        }
                        // An empty or "None" label falls back to the issuer as the key; an issuer
                        // of "None" always gets the placeholder.
                        if (iconLabel.length() == 0 || iconLabel.equals("None")) {
                            if (hashImagePath.containsKey(issuer) && !issuer.equals("None")) {
                                remoteViews.setImageViewResource(R.id.simple_widget_data_layout_image_view, hashImagePath.get(issuer));
                                remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_initial, "");
                            } else {
                                remoteViews.setImageViewResource(R.id.simple_widget_data_layout_image_view, R.drawable.circular_placeholder);
                                remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_initial, StringHelper.initial(issuer));
                            }
                        } else {
                            // If the label has no mapped resource, the image keeps the layout's
                            // default, since this RemoteViews is new.
                            if (hashImagePath.containsKey(iconLabel)) {
                                remoteViews.setImageViewResource(R.id.simple_widget_data_layout_image_view, hashImagePath.get(iconLabel));
                            }
                            remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_initial, "");
                        }
                    }
                } else {
                    remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view, "");
                    remoteViews.setImageViewResource(R.id.simple_widget_data_layout_image_view, 0);
                    remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_name, "");
                    remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_name_issuer, "");
                    remoteViews.setViewVisibility(R.id.simple_widget_data_layout_no_item_selected, View.VISIBLE);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            // The browser button follows the extension switch, read fresh for every row.
            remoteViews.setViewVisibility(R.id.simple_widget_data_layout_push_to_browser, isChromeEnable() ? View.VISIBLE : View.GONE);
            remoteViews.setOnClickFillInIntent(R.id.simple_widget_data_layout_root_layout, fillInIntent);
            remoteViews.setOnClickFillInIntent(R.id.simple_widget_data_layout_push_to_browser, chromeIntent);

            return remoteViews;
        }

        public RemoteViews getLoadingView() {
            // Reuses the most recently built views, the empty layout from onCreate or the last row
            // from getViewAt.
            return remoteViews;
        }

        public int getViewTypeCount() {
            // Reports one view type per row, matching getCount, with 1 when the list is empty.
            if (dynamicTotpDataList != null && dynamicTotpDataList.size() > 0) {
                return dynamicTotpDataList.size();
            } else {
                return 1;
            }
        }

        public long getItemId(int position) {
            // Ids are row positions, which hasStableIds declares stable.
            return position;
        }

        public boolean hasStableIds() {
            return true;
        }

        synchronized void startTimer() {
            try {
                timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        // Epoch seconds modulo 30: at 61 s since the epoch this gives 1, i.e. one
                        // second into the current window.
                        int secondsElapsed = (int) (System.currentTimeMillis() / 1000L % 30L);
                        dynamicTotpDataList = generateDynamicTotpDataList(staticTotpDataList, secondsElapsed);
                        // Sent every second, so the provider receives a refreshed list on each
                        // tick.
                        broadcastWidgetData(dynamicTotpDataList);
                    }
                }, 0, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes code and time into each entry in place and returns the same list object. An
         * entry whose code throws keeps its previous code; the later entries are still computed.
         */
        private ArrayList<TotpData> generateDynamicTotpDataList(ArrayList<TotpData> staticTotpDataList, int timeRemaining) {
            for (TotpData totpData : staticTotpDataList) {
                try {
                    TOTPHelper totpUtil = new TOTPHelper(totpData);
                    String totpCode = totpUtil.computeTotpCode();
                    totpData.setTotpCode(totpCode);
                    totpData.setTimeRemaining(timeRemaining);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return staticTotpDataList;
        }

        private void broadcastWidgetData(ArrayList<TotpData> dynamicTotpDataList) {
            try {
                Intent intent = new Intent(LargeWidgetService.this.getApplication(), LargeTotpAuthenticatorWidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // Targets every instance of the large widget, found by asking AppWidgetManager for
                // all ids bound to the provider component.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(LargeWidgetService.this.getApplication()).getAppWidgetIds(new ComponentName(LargeWidgetService.this.getApplication(), LargeTotpAuthenticatorWidgetProvider.class)));
                // Passing the list as a Parcelable extra requires TotpData to be Parcelable.
                intent.putParcelableArrayListExtra("DYNAMIC_LIST", dynamicTotpDataList);
                LargeWidgetService.this.sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private boolean isChromeEnable() {
            // Defaults to false, hiding the browser button until the extension switch is turned
            // on.
            return sharedPrefsHelper.getSharedPrefs(context, "EXTENSION_SWITCH", false);
        }
    }
}
