/*
 * Supplies the rows of a home-screen collection widget that shows one-time codes. Each factory
 * reads the selected accounts as a JSON list from shared preferences under "ADD_ITEM_WIDGETS".
 * onCreate and onDataSetChanged load that list into dynamicTotpDataList, and getViewAt reloads it
 * again for every row, so a row follows what is stored rather than the cached copy. An unlocked
 * entry gets a freshly computed code and a countdown, a locked one shows its name and issuer, and
 * an empty list yields a single "no item selected" row. Clicks on the lock, clipboard and browser
 * icons are wired through fill-in intents that carry the row position.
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
import com.minelix.authservice.controllers.widget.TotpAuthenticatorWidgetProvider;
import com.minelix.authservice.helpers.BitmapHelper;
import com.minelix.authservice.helpers.HashImageHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.StringHelper;
import com.minelix.authservice.helpers.TOTPHelper;
import com.minelix.authservice.models.TotpData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

public class WidgetDataService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each request builds a new factory on the application context, so each factory keeps its
        // own cached list and icon map reference.
        return new WidgetItemFactory(getApplicationContext());
    }

    public class WidgetItemFactory implements RemoteViewsFactory {

        /**
         * Cached rows; it starts empty so getCount answers 1 before any load. Reloads replace the
         * list rather than change it, and getViewAt may set it to null when the stored JSON parses
         * to null.
         */
        private ArrayList<TotpData> dynamicTotpDataList = new ArrayList<>();
        private Context context;
        private HashMap<String, Integer> hashImagePath;
        /**
         * Last view built by onCreate or getViewAt; getLoadingView hands back this same object.
         */
        RemoteViews remoteViews;
        private SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper();


        WidgetItemFactory(Context context) {
            this.context = context;
            // Icon resource map keyed by icon label or issuer; if it is null here, getViewAt fills
            // it the first time it needs an icon.
            hashImagePath = HashImageHelper.GetHashImages();
        }

        @Override
        public void onCreate() {
            String jsonDynamicTotpDataList = sharedPrefsHelper.getSharedPrefs(context,"ADD_ITEM_WIDGETS","");
            ArrayList<TotpData> tempList = new Gson().fromJson(jsonDynamicTotpDataList, new TypeToken<ArrayList<TotpData>>() {}.getType());
            // A null parse result keeps the previous list, which is empty on first load.
            if (tempList != null)
                dynamicTotpDataList = new ArrayList<TotpData>(tempList);

            remoteViews = new RemoteViews(context.getPackageName(),R.layout.simple_widget_layout);
            // Pushes the loaded list to the widget provider once, as the factory starts.
            broadcastWidgetData(dynamicTotpDataList);
        }

        @Override
        public void onDestroy() {

        }

        /**
         * Reloads the cached list when the host reports a data change; unlike onCreate it sends no
         * broadcast.
         */
        @Override
        public void onDataSetChanged() {
            String jsonDynamicTotpDataList = sharedPrefsHelper.getSharedPrefs(context,"ADD_ITEM_WIDGETS","");
            ArrayList<TotpData> tempList = new Gson().fromJson(jsonDynamicTotpDataList, new TypeToken<ArrayList<TotpData>>() {}.getType());
            if (tempList != null)
                dynamicTotpDataList = new ArrayList<TotpData>(tempList);
        }

        @Override
        public int getCount() {
            // Never returns 0: a null or empty list still gives one row, which getViewAt renders
            // as the "no item selected" placeholder.
            return dynamicTotpDataList != null && dynamicTotpDataList.size() > 0 ? dynamicTotpDataList.size() : 1;
        }

        @Override
        public RemoteViews getViewAt(int position) {

            // A fresh RemoteViews for each row, so text, icons and visibility set for one row do
            // not carry over to the next.
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.simple_widget_layout);
            String currentAccountCode = "";
            String currentAccountName = "";
            String iconLabel = "";
            String iconPath = "";
            String fileName = "";
            String issuer = "";
            Bundle extras = new Bundle();
            // The row position reaches the click handlers through this bundle.
            extras.putInt("com.minelix.authservice2.EXTRA_ITEM", position);
            Intent lockIntent = new Intent();
            Intent clipboardIntent = new Intent();
            Intent chromeIntent = new Intent();
            clipboardIntent.putExtras(extras);
            lockIntent.putExtra("BUNDLE", extras);

            // seconds elapsed in the current 30-second code period
            int timeRemaining = (int) ((System.currentTimeMillis() / 1000) % 30);
            // Re-reads preferences for every row and overwrites the cache; a null result is routed
            // to the placeholder branch by the check below and makes getCount answer 1 afterwards.
            dynamicTotpDataList = getList();
            remoteViews.setViewVisibility(R.id.simple_widget_data_layout_no_item_selected, View.GONE);
            chromeIntent.putExtra("CHROME",position);
            try {
                // A position past the end of the list, including the single row shown for an empty
                // list, falls to the placeholder branch.
                if (dynamicTotpDataList != null && dynamicTotpDataList.size() > position) {
                    // only unlocked items show a code
                    if (dynamicTotpDataList.get(position).isWidgetActive()) {
                        //generate new code
                        computeCode(dynamicTotpDataList,position,timeRemaining);
                        // Locked entries keep an empty code, so the clipboard intent below carries
                        // an empty string for them.
                        currentAccountCode = dynamicTotpDataList.get(position).getTotpCode();
                    }
                    issuer = dynamicTotpDataList.get(position).getIssuer();
                    iconLabel = dynamicTotpDataList.get(position).getIconLabel();
                    iconPath = dynamicTotpDataList.get(position).getIconPath();
                    fileName = dynamicTotpDataList.get(position).getFileName();
                    currentAccountName = dynamicTotpDataList.get(position).getName();
                    // For an unlocked entry, computeCode has just stored the elapsed seconds, so
                    // this gives the seconds left: at 25 s into the period the timer shows 30 - 25
                    // = 5. A locked entry's stored value is used as it is.
                    timeRemaining = 30 - dynamicTotpDataList.get(position).getTimeRemaining();

                    remoteViews.setViewVisibility(R.id.simple_widget_data_layout_no_item_selected, View.INVISIBLE);

                    if (dynamicTotpDataList.get(position).isWidgetActive()) {
                        remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view, currentAccountCode);
                        remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_name, "");
                        remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_issuer, "");
                        remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_timer, "" + timeRemaining);
                        remoteViews.setImageViewResource(R.id.simple_widget_data_layout_clipboard_icon, R.drawable.clipboard_icon);
                        remoteViews.setImageViewResource(R.id.simple_widget_data_layout_lock_icon, R.drawable.ic_lock_outline_black_24dp);
                        remoteViews.setViewVisibility(R.id.simple_widget_data_layout_clipboard_icon, View.VISIBLE);
                    } else {
                        remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view, "");
                        remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_name, currentAccountName);
                        remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_issuer, issuer);
                        remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_timer, "");
                        remoteViews.setImageViewResource(R.id.simple_widget_data_layout_lock_icon, R.drawable.ic_lock_open_black_24dp);
                        remoteViews.setViewVisibility(R.id.simple_widget_data_layout_clipboard_icon, View.GONE);
                    }

                    // Fewer than 6 seconds left turns the code red: 5 is red, 6 stays grey.
                    if (timeRemaining < 6) {
                        remoteViews.setTextColor(R.id.simple_widget_data_layout_text_view, Color.RED);
                    } else {
                        remoteViews.setTextColor(R.id.simple_widget_data_layout_text_view, Color.parseColor("#747474"));
                    }

                    // Icon order: a locally stored bitmap, then a bundled image keyed by the icon
                    // label, then one keyed by the issuer, else a placeholder circle with the
                    // issuer's initial.
                    Bitmap bitmap = BitmapHelper.retrieveLocalBitmap(iconPath, fileName);
                    if (bitmap != null) {
                        remoteViews.setImageViewBitmap(R.id.simple_widget_data_layout_image_view, bitmap);
                    } else {
                        // Builds the shared icon map the first time it is found missing.
                        if (hashImagePath == null) {
                            HashImageHelper.SetHashImages(context);
                            hashImagePath = HashImageHelper.GetHashImages();
                        }
                        // An icon label of "None" is treated like an empty label and falls through
                        // to the issuer lookup.
                        if (iconLabel.length() != 0 && !iconLabel.equals("None")) {
                            if (hashImagePath.containsKey(iconLabel)) {
                                remoteViews.setImageViewResource(R.id.simple_widget_data_layout_image_view, hashImagePath.get(iconLabel));
                            }
                            remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_initial, "");
                        } else {
                            hashImagePath = HashImageHelper.GetHashImages();
                            if (hashImagePath.containsKey(issuer) && !issuer.equals("None")) {
                                remoteViews.setImageViewResource(R.id.simple_widget_data_layout_image_view, hashImagePath.get(issuer));
                                remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_initial, "");
                            } else {
                                remoteViews.setImageViewResource(R.id.simple_widget_data_layout_image_view, R.drawable.circular_placeholder);
                                remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_initial, StringHelper.initial(issuer));
                            }
                        }
                    }

                    lockIntent.putExtra("DATA_VALUE", "");
                    clipboardIntent.putExtra("CLIPBOARD", currentAccountCode);
                } else {
                    remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view, "");
                    remoteViews.setImageViewResource(R.id.simple_widget_data_layout_image_view, 0);
                    remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_issuer, "");
                    remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_timer, "");
                    remoteViews.setViewVisibility(R.id.simple_widget_data_layout_lock_icon, View.GONE);
                    remoteViews.setViewVisibility(R.id.simple_widget_data_layout_text_view_name, View.GONE);
                    remoteViews.setViewVisibility(R.id.simple_widget_data_layout_no_item_selected, View.VISIBLE);
                    // -1 tells the browser handler that this is the placeholder row, not an
                    // account.
                    chromeIntent.putExtra("CHROME", -1);
                }
                extras.putSerializable("ARRAYLIST", dynamicTotpDataList);
                lockIntent.putExtra("INDEX", String.valueOf(position));
                remoteViews.setOnClickFillInIntent(R.id.simple_widget_data_layout_lock_icon, lockIntent);
                remoteViews.setOnClickFillInIntent(R.id.simple_widget_data_layout_clipboard_icon, clipboardIntent);
                remoteViews.setOnClickFillInIntent(R.id.simple_widget_data_layout_push_to_browser, chromeIntent);
                // The browser button shows only when the "EXTENSION_SWITCH" preference is true; it
                // defaults to false.
                remoteViews.setViewVisibility(R.id.simple_widget_data_layout_push_to_browser, isChromeEnable() ? View.VISIBLE : View.GONE);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            return remoteViews;
        }

        /**
         * Writes the new code and the elapsed seconds onto the list entry itself, where getViewAt
         * reads both back right after.
         */
        private void computeCode(ArrayList<TotpData> totpDataArrayList , int position , int timeRemaining){
            String newCode = new TOTPHelper(totpDataArrayList.get(position)).computeTotpCode();
            totpDataArrayList.get(position).setTotpCode(newCode);
            totpDataArrayList.get(position).setTimeRemaining(timeRemaining);
        }

        @Override
        public RemoteViews getLoadingView() {
            // Reuses the last built view, so the loading row looks like the most recently built
            // row.
            return remoteViews;
        }

        @Override
        public int getViewTypeCount() {
            // Reports as many view types as there are rows, with a floor of one, matching
            // getCount.
            return dynamicTotpDataList != null && dynamicTotpDataList.size() > 0 ? dynamicTotpDataList.size() : 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, and hasStableIds below declares them stable.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Sends an explicit ACTION_APPWIDGET_UPDATE to the widget provider with the ids of all its
         * placed widgets and the list as the parcelable extra "DYNAMIC_LIST"; any failure is only
         * logged.
         */
        private void broadcastWidgetData(ArrayList<TotpData> totpDataList) {

            try {
                Intent broadCastIntent = new Intent(getApplication(), TotpAuthenticatorWidgetProvider.class);
                broadCastIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int ids[] = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), TotpAuthenticatorWidgetProvider.class));
                broadCastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                broadCastIntent.putParcelableArrayListExtra("DYNAMIC_LIST", totpDataList);
                sendBroadcast(broadCastIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns Gson's parse of the stored JSON with no null guard; callers must handle a null
         * result.
         */
        private ArrayList<TotpData> getList() {
            String jsonDynamicTotpDataList = sharedPrefsHelper.getSharedPrefs(context, "ADD_ITEM_WIDGETS", "");
            return new Gson().fromJson(jsonDynamicTotpDataList, new TypeToken<ArrayList<TotpData>>() {}.getType());
        }

        private boolean isChromeEnable(){
            return sharedPrefsHelper.getSharedPrefs(context,"EXTENSION_SWITCH",false);
        }
    }
}
