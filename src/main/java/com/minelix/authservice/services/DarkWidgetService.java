/*
 * Supplies the rows of the dark large widget's collection view from a list that a one-second timer
 * keeps current. onCreate parses the ADD_ITEM_WIDGETS JSON into staticTotpDataList and starts the
 * timer. Each tick recomputes every account's TOTP code and window offset in place, stores the
 * list as dynamicTotpDataList and broadcasts it to DarkLargeWidgetProvider. getViewAt only reads
 * those stored codes, so a row built before the first tick is the placeholder. onDestroy cancels
 * the timer.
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
import com.minelix.authservice.controllers.widget.DarkLargeWidgetProvider;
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

public class DarkWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetItemFactory(getApplicationContext(), intent);
    }

    public class WidgetItemFactory implements RemoteViewsFactory {
        private HashMap<String, Integer> hashImagePath;
        private Context context;
        /**
         * Accounts as parsed from preferences. The timer changes these same objects and then
         * assigns this list to dynamicTotpDataList, so after a tick both fields refer to one list.
         */
        private ArrayList<TotpData> staticTotpDataList = new ArrayList<>();
        private ArrayList<TotpData> dynamicTotpDataList = new ArrayList<>();
        /**
         * Percentage of the 30-second window left, set on every tick.
         */
        private double progress = 0.0;
        private SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper();
        private BitmapHelper bitmapHelper = new BitmapHelper();

        HashImageHelper hashImageHelper;
        RemoteViews remoteViews;
        Timer timer;

        WidgetItemFactory(Context context, Intent intent) {
            this.context = context;
            intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // Set helpers
            HashImageHelper.SetHashImages(context);
            hashImagePath = HashImageHelper.GetHashImages();
        }

        @Override
        public void onCreate() {
            // Set list on views creation
            String allAccountsString = sharedPrefsHelper.getSharedPrefs(context, "ADD_ITEM_WIDGETS", "");
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<TotpData>>() {
            }.getType();
            ArrayList<TotpData> list = gson.fromJson(allAccountsString, type);
            if (list != null)
                staticTotpDataList = new ArrayList<>(list);

            remoteViews = new RemoteViews(context.getPackageName(), R.layout.dark_large_widget_layout);
            // The timer field is assigned only by startTimer, called here, and onDestroy cancels
            // it.
            startTimer();
        }

        @Override
        public void onDataSetChanged() {
            // update views list when notifying
            String allAccountsString = sharedPrefsHelper.getSharedPrefs(context, "ADD_ITEM_WIDGETS", "");
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<TotpData>>() {
            }.getType();
            ArrayList<TotpData> list = gson.fromJson(allAccountsString, type);
            // A replaced list takes effect at the next tick, which recomputes codes over it and
            // assigns it to dynamicTotpDataList.
            if (list != null)
                staticTotpDataList = new ArrayList<>(list);
        }

        @Override
        public void onDestroy() {
            timer.cancel();
        }

        @Override
        public int getCount() {
            // Until the first tick, dynamicTotpDataList is the empty initial list, so one
            // placeholder row is reported.
            if (dynamicTotpDataList != null) {
                if (dynamicTotpDataList.size() > 0) {
                    return dynamicTotpDataList.size();
                }
            }
            return 1;
        }


        @Override
        public RemoteViews getViewAt(int position) {
            // Add item to views
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.dark_large_widget_layout);


            // Put the position in a bundle
            Bundle extras = new Bundle();
            extras.putInt("com.minelix.authservice2.EXTRA_ITEM", position);


            //Create intent for clipboard
            Intent lockIntent = new Intent();
            Intent chromeIntent = new Intent();

            // The position goes into the root click intent, together with the CLIPBOARD code added
            // below.
            lockIntent.putExtras(extras);

            remoteViews.setViewVisibility(R.id.simple_widget_data_layout_no_item_selected, View.GONE);
            try {
                // Any non-empty list takes the data branch. A position past its end throws, is
                // caught below, and leaves the row partly filled.
                if (dynamicTotpDataList != null && dynamicTotpDataList.size() > 0) {

                    // Codes are read as the timer last stored them, not computed here.
                    String totpCode = dynamicTotpDataList.get(position).getTotpCode();
                    String name = dynamicTotpDataList.get(position).getName();
                    String issuer = dynamicTotpDataList.get(position).getIssuer();
                    String iconLabel = dynamicTotpDataList.get(position).getIconLabel();
                    String iconPath = dynamicTotpDataList.get(position).getIconPath();
                    String iconName = dynamicTotpDataList.get(position).getFileName();

                    // The tick stored the window offset, so 30 minus it is the seconds left:
                    // offset 27 gives 3, which is below 6 and turns the code red.
                    int timeRemaining = 30 - dynamicTotpDataList.get(position).getTimeRemaining();
                    remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view, totpCode);  // change the text of TextView
                    remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_name, name);  // change the text of TextView
                    remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_name_issuer, issuer);  // change the text of TextView

                    if (timeRemaining < 6) {
                        remoteViews.setTextColor(R.id.simple_widget_data_layout_text_view, Color.RED);
                    } else {
                        remoteViews.setTextColor(R.id.simple_widget_data_layout_text_view, Color.parseColor("#ffffff"));
                    }

                    lockIntent.putExtra("CLIPBOARD", totpCode);

                    // The browser intent gets CHROME only in the data branch; in the placeholder
                    // branch it carries no extra.
                    chromeIntent.putExtra("CHROME", position);

                    //adding images
                    Bitmap bitmap = BitmapHelper.retrieveLocalBitmap(iconPath, iconName);
                    if (bitmap != null) {
                        remoteViews.setImageViewBitmap(R.id.simple_widget_data_layout_image_view, bitmap); // change the image of ImageView
                    } else {
                        // The image map is fetched again if it is null when a fallback icon is
                        // first needed.
                        if (hashImagePath == null) {
                            HashImageHelper.SetHashImages(context);
                            hashImagePath = HashImageHelper.GetHashImages();
                        }
                        // The fallback order is a real icon label first, then the issuer as a key,
                        // then a circular placeholder with the issuer's initial.
                        if (iconLabel.length() != 0 && !iconLabel.equals("None")) {
                            if (hashImagePath.containsKey(iconLabel)) {
                                remoteViews.setImageViewResource(R.id.simple_widget_data_layout_image_view, hashImagePath.get(iconLabel));
                            }
                            remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_initial, "");

                        } else {
                            if (hashImagePath.containsKey(issuer) && !issuer.equals("None")) {
                                remoteViews.setImageViewResource(R.id.simple_widget_data_layout_image_view, hashImagePath.get(issuer));
                                remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_initial, "");
                            } else {
                                remoteViews.setImageViewResource(R.id.simple_widget_data_layout_image_view, R.drawable.circular_placeholder);
                                // An empty issuer leaves the placeholder without a letter.
                                remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_initial, StringHelper.initial(issuer));
                            }
                        }
                    }

                } else {
                    // Placeholder row: texts and image are cleared and the no-item-selected view
                    // is shown.
                    remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view, "");  // change the text of TextView
                    remoteViews.setImageViewResource(R.id.simple_widget_data_layout_image_view, 0);  // change the image of ImageView
                    remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_name, "");  // change the text of TextView
                    remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_name_issuer, "");  // change the text of TextView
                    remoteViews.setViewVisibility(R.id.simple_widget_data_layout_no_item_selected, View.VISIBLE);
                }
            }catch (IndexOutOfBoundsException e){
                e.printStackTrace();
            }
            // The browser button follows the EXTENSION_SWITCH preference, which defaults to false.
            if(isChromeEnable()) {
                remoteViews.setViewVisibility(R.id.simple_widget_data_layout_push_to_browser, View.VISIBLE);
            }else{
                remoteViews.setViewVisibility(R.id.simple_widget_data_layout_push_to_browser, View.GONE);
            }

            // The whole row is the click target for the intent carrying the position and code,
            // while the browser button has its own intent.
            remoteViews.setOnClickFillInIntent(R.id.simple_widget_data_layout_root_layout, lockIntent);
            remoteViews.setOnClickFillInIntent(R.id.simple_widget_data_layout_push_to_browser, chromeIntent);

            return remoteViews;
        }


        @Override
        public RemoteViews getLoadingView() {
            // You can create a custom loading view (for instance when getViewAt() is slow.) If you
            // return null here, you will get the default loading view.
            return remoteViews;
        }

        /**
         * Reports one view type per account, with a minimum of one, the same number getCount
         * returns.
         */
        @Override
        public int getViewTypeCount() {
            if (dynamicTotpDataList != null) {
                if (dynamicTotpDataList.size() > 0) {
                    return dynamicTotpDataList.size();
                }
            }
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Synchronized on the factory. It creates a new Timer whose task runs at once and then
         * every 1000 ms on the timer's own thread.
         */
        synchronized void startTimer() {
            try {
                timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {

                        long currentTime = System.currentTimeMillis() / 1000;
                        int currentDelta = (int) (currentTime % 30);
                        // Counts down from 100 at offset 0 in steps of 3.3: offset 29 gives 100 -
                        // 95.7 = 4.3.
                        progress = 100 - (currentDelta * 3.3);
                        // The list is recomputed in place and reassigned; rows pick up the new
                        // codes when the host next asks for views.
                        dynamicTotpDataList = generateDynamicTotpDataList(staticTotpDataList, currentDelta);
                        broadcastWidgetData(dynamicTotpDataList);

                    }

                }, 0, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Updates each account object in the given list and returns that same list. An account
         * whose code computation throws is logged and keeps its earlier code and offset.
         */
        private ArrayList<TotpData> generateDynamicTotpDataList(ArrayList<TotpData> totpDataList, int time) {
            for (TotpData data : totpDataList) {
                try {
                    TOTPHelper totpHelper = new TOTPHelper(data);
                    String code = totpHelper.computeTotpCode();
                    data.setTotpCode(code);
                    data.setTimeRemaining(time);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return totpDataList;
        }
        /**
         * Sends ACTION_APPWIDGET_UPDATE to DarkLargeWidgetProvider for all of its widget ids, with
         * the list as DYNAMIC_LIST. It runs on every tick, and failures are only logged.
         */
        private void broadcastWidgetData(ArrayList<TotpData> dynamicTotpDataList){
            try {
                Intent intent = new Intent(DarkWidgetService.this.getApplication(), DarkLargeWidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                        AppWidgetManager.getInstance(DarkWidgetService.this.getApplication())
                                .getAppWidgetIds(new ComponentName(DarkWidgetService.this.getApplication(), DarkLargeWidgetProvider.class)));
                intent.putParcelableArrayListExtra("DYNAMIC_LIST", dynamicTotpDataList);
                DarkWidgetService.this.sendBroadcast(intent);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        private boolean isChromeEnable(){
            return sharedPrefsHelper.getSharedPrefs(context, "EXTENSION_SWITCH", false);
        }

    }

}
