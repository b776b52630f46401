/*
 * Supplies the rows of the dark compact widget's collection view. The factory loads the widget
 * account list, stored as JSON under the ADD_ITEM_WIDGETS preference, in onCreate and again in
 * onDataSetChanged. onCreate also sends one update broadcast to DarkCompactWidgetProvider. Each
 * getViewAt call parses the list from preferences again, computes a fresh TOTP code only for rows
 * whose widget flag is active, and fills one row with code, timer, icon and fill-in intents for
 * the lock, clipboard and browser buttons. Inactive rows show name and issuer with an open lock
 * instead of a code.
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
import com.minelix.authservice.controllers.widget.DarkCompactWidgetProvider;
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

public class DarkCompactWidgetService extends RemoteViewsService {

    /**
     * Each request from the widget host gets a new factory bound to the application context.
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetItemFactory(getApplicationContext(), intent);
    }

    public class WidgetItemFactory implements RemoteViewsFactory {
        /**
         * Maps an icon label or issuer string to a drawable resource id. It is taken from
         * HashImageHelper in the constructor and consulted only when no locally saved bitmap
         * exists.
         */
        private HashMap<String, Integer> hashImagePath;
        private Context context;
        /**
         * Holds the accounts last parsed from preferences. getCount reads its size, and getViewAt
         * replaces it with a fresh parse for every row.
         */
        private ArrayList<TotpData> dynamicTotpDataList = new ArrayList<>();
        private SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper();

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
            // When parsing yields null, the previous list is kept, which on first creation is the
            // empty list from the field initializer.
            ArrayList<TotpData> list = gson.fromJson(allAccountsString, type);
            if (list != null)
                dynamicTotpDataList = new ArrayList<>(list);

            // This first layout instance is what getLoadingView returns until a row has been
            // built.
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.dark_compact_widget_layout);
            // The update broadcast is sent here once; onDataSetChanged reloads the list without
            // broadcasting.
            broadcastWidgetData(dynamicTotpDataList);

        }

        @Override
        public void onDataSetChanged() {
            // update views list when notifying
            String allAccountsString = sharedPrefsHelper.getSharedPrefs(context, "ADD_ITEM_WIDGETS", "");
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<TotpData>>() {
            }.getType();
            ArrayList<TotpData> list = gson.fromJson(allAccountsString, type);
            // Only the list is reloaded here. Rows are rebuilt by later getViewAt calls, which
            // parse preferences again themselves.
            if (list != null)
                dynamicTotpDataList = new ArrayList<>(list);
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public int getCount() {
            // An empty list still yields one row, which getViewAt turns into the no-item-selected
            // placeholder.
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
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.dark_compact_widget_layout);

            // Put the position in a bundle
            Bundle extras = new Bundle();
            extras.putInt("com.minelix.authservice2.EXTRA_ITEM", position);


            //Create intents for lock, clipboard and browser
            Intent lockIntent = new Intent();
            Intent clipBoardIntent = new Intent();
            Intent chromeIntent = new Intent();

            // putExtras copies the bundle's entries as they are now, so the clipboard intent gets
            // the position key but not the ARRAYLIST entry added further down.
            clipBoardIntent.putExtras(extras);


            // Add to intent
            lockIntent.putExtra("BUNDLE", extras);

            // Compute TOTP
            long currentTime = System.currentTimeMillis() / 1000;
            // Seconds into the current 30-second window: for an epoch second of 1000, 1000 % 30 =
            // 10.
            int currentDelta = (int) (currentTime % 30);

            // Parsing again here means a row reflects preferences at the moment it is drawn, which
            // can differ from the list getCount measured.
            dynamicTotpDataList = getList();
            remoteViews.setViewVisibility(R.id.simple_widget_data_layout_no_item_selected, View.GONE);

            // The browser button carries the row position; the placeholder branch overwrites it
            // with -1.
            chromeIntent.putExtra("CHROME", position);
            try {
                // Gson returns null for an empty preference string, so a missing list also takes
                // the placeholder branch, as does a row past a list that shrank since getCount.
                if (dynamicTotpDataList != null && dynamicTotpDataList.size() > position) {
                    String totpCode = "";

                    // Codes are computed only for active rows. Inactive rows keep an empty code,
                    // and that empty string is also what goes into the clipboard intent.
                    if (dynamicTotpDataList.get(position).isWidgetActive()) {
                        computeCode(dynamicTotpDataList, position, currentDelta);
                        totpCode = dynamicTotpDataList.get(position).getTotpCode();
                    }

                    String issuer = dynamicTotpDataList.get(position).getIssuer();
                    String iconLabel = dynamicTotpDataList.get(position).getIconLabel();
                    String iconPath = dynamicTotpDataList.get(position).getIconPath();
                    String iconName = dynamicTotpDataList.get(position).getFileName();
                    String name = dynamicTotpDataList.get(position).getName();

                    // computeCode stores the window offset, so the seconds left are 30 minus it:
                    // offset 10 gives 20. For an inactive row, the stored value comes from the
                    // parsed JSON instead.
                    int timeRemaining = 30 - dynamicTotpDataList.get(position).getTimeRemaining();
                    remoteViews.setViewVisibility(R.id.simple_widget_data_layout_no_item_selected, View.INVISIBLE);

                    if(dynamicTotpDataList.get(position).isWidgetActive()) {
                        remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view, totpCode);  // change the text of TextView
                        remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_name, "");  // change the text of TextView
                        remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_issuer, "");  // change the text of TextView
                        remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_timer, timeRemaining + "");  // change the text of TextView

                        remoteViews.setImageViewResource(R.id.simple_widget_data_layout_clipboard_icon, R.drawable.clipboard_icon);
                        remoteViews.setImageViewResource(R.id.simple_widget_data_layout_lock_icon, R.drawable.ic_lock_outline_black_24dp);
                        remoteViews.setViewVisibility(R.id.simple_widget_data_layout_clipboard_icon, View.VISIBLE);
                    }else{
                        remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view, "");  // change the text of TextView
                        remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_name, name);  // change the text of TextView
                        remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_issuer, issuer);  // change the text of TextView
                        remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_timer, "");  // change the text of TextView
                        remoteViews.setImageViewResource(R.id.simple_widget_data_layout_lock_icon, R.drawable.ic_lock_open_black_24dp);
                        remoteViews.setViewVisibility(R.id.simple_widget_data_layout_clipboard_icon, View.GONE);
                    }

                    // The code turns red only in the last five seconds: offsets 25 to 29 give 5
                    // down to 1.
                    if (timeRemaining < 6) {
                        remoteViews.setTextColor(R.id.simple_widget_data_layout_text_view, Color.RED);
                    } else {
                        remoteViews.setTextColor(R.id.simple_widget_data_layout_text_view, Color.parseColor("#ffffff"));
                    }

                    //adding images
                    Bitmap bitmap = BitmapHelper.retrieveLocalBitmap(iconPath, iconName);
                    if (bitmap != null) {
                        remoteViews.setImageViewBitmap(R.id.simple_widget_data_layout_image_view, bitmap); // change the image of ImageView
                    } else {

                        // A real icon label is preferred over the issuer. If the label has no
                        // bundled image, the image view keeps what the layout sets, but the
                        // initial is still cleared.
                        if (iconLabel.length() != 0 && !iconLabel.equals("None")) {
                            if (hashImagePath.containsKey(iconLabel)) {
                                remoteViews.setImageViewResource(R.id.simple_widget_data_layout_image_view, hashImagePath.get(iconLabel));
                            }
                            remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_initial, "");

                        } else {
                            // Otherwise the issuer name itself is tried as a key. Failing that, a
                            // circular placeholder with the issuer's initial is shown.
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
                    lockIntent.putExtra("DATA_VALUE", "");
                    clipBoardIntent.putExtra("CLIPBOARD", totpCode);
                } else {
                    // Placeholder row for an empty list or a position past its end: fields are
                    // cleared, the lock and name views hidden and the no-item-selected view shown.
                    remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view, "");  // change the text of TextView
                    remoteViews.setImageViewResource(R.id.simple_widget_data_layout_image_view, 0);  // change the image of ImageView
                    remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_issuer, "");  // change the text of TextView
                    remoteViews.setTextViewText(R.id.simple_widget_data_layout_text_view_timer, "");  // change the text of TextView
                    remoteViews.setViewVisibility(R.id.simple_widget_data_layout_lock_icon, View.GONE);
                    remoteViews.setViewVisibility(R.id.simple_widget_data_layout_text_view_name, View.GONE);
                    remoteViews.setViewVisibility(R.id.simple_widget_data_layout_no_item_selected, View.VISIBLE);
                    chromeIntent.putExtra("CHROME", -1);
                }
                extras.putSerializable("ARRAYLIST", dynamicTotpDataList);
                lockIntent.putExtra("INDEX", String.valueOf(position));

                // The host merges these fill-in intents into the collection's pending-intent
                // template, so each button reports its own row.
                remoteViews.setOnClickFillInIntent(R.id.simple_widget_data_layout_lock_icon, lockIntent);
                remoteViews.setOnClickFillInIntent(R.id.simple_widget_data_layout_clipboard_icon, clipBoardIntent);
                remoteViews.setOnClickFillInIntent(R.id.simple_widget_data_layout_push_to_browser, chromeIntent);

                // The push-to-browser button shows only when the EXTENSION_SWITCH preference is
                // true, which defaults to false.
                if (isChromeEnable()) {
                    remoteViews.setViewVisibility(R.id.simple_widget_data_layout_push_to_browser, View.VISIBLE);
                } else {
                    remoteViews.setViewVisibility(R.id.simple_widget_data_layout_push_to_browser, View.GONE);
                }
            }catch (IndexOutOfBoundsException e){
                e.printStackTrace();
            }
            return remoteViews;
        }

        /**
         * Computes the code with TOTPHelper for that account and stores both the code and the
         * window offset on the list element, where getViewAt reads them back.
         */
        private void computeCode(ArrayList<TotpData> totpDataList, int position, int time) {
            TOTPHelper totpHelper = new TOTPHelper(totpDataList.get(position));
            String code = totpHelper.computeTotpCode();
            totpDataList.get(position).setTotpCode(code);
            totpDataList.get(position).setTimeRemaining(time);
        }

        @Override
        public RemoteViews getLoadingView() {
            // You can create a custom loading view (for instance when getViewAt() is slow.) If you
            // return null here, you will get the default loading view.
            return remoteViews;
        }

        @Override
        public int getViewTypeCount() {
            // Reports one view type per account, with a minimum of one, the same number getCount
            // returns.
            if (dynamicTotpDataList != null) {
                if (dynamicTotpDataList.size() > 0) {
                    return dynamicTotpDataList.size();
                }
            }
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are the positions themselves, which hasStableIds declares stable.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }


        /**
         * Sends ACTION_APPWIDGET_UPDATE to DarkCompactWidgetProvider addressed to all of its
         * current widget ids, with the account list as the DYNAMIC_LIST extra. Any failure is only
         * logged.
         */
        private void broadcastWidgetData(ArrayList<TotpData> dynamicTotpDataList){
            try {
                Intent intent = new Intent(DarkCompactWidgetService.this.getApplication(), DarkCompactWidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                        AppWidgetManager.getInstance(DarkCompactWidgetService.this.getApplication())
                                .getAppWidgetIds(new ComponentName(DarkCompactWidgetService.this.getApplication(), DarkCompactWidgetProvider.class)));
                intent.putParcelableArrayListExtra("DYNAMIC_LIST", dynamicTotpDataList);
                DarkCompactWidgetService.this.sendBroadcast(intent);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Returns null rather than an empty list when the preference is empty, which getViewAt's
         * null check covers.
         */
        private ArrayList<TotpData> getList(){
            String allAccountsString = sharedPrefsHelper.getSharedPrefs(context, "ADD_ITEM_WIDGETS", "");
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<TotpData>>() {
            }.getType();
            return gson.fromJson(allAccountsString,type);
        }

        private boolean isChromeEnable(){
            return sharedPrefsHelper.getSharedPrefs(context, "EXTENSION_SWITCH", false);
        }
    }

}
