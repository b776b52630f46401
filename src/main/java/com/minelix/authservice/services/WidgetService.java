/*
 * Runs as a started, unbound service that refreshes one-time codes every second and pushes them to
 * the home-screen widget. Each start command loads the account list from the
 * "STATIC_TOTP_CODES_LIST" preference, then restarts a Timer. The Timer's task recomputes every
 * entry's code in place and broadcasts the list to the widget provider. The timer is held in a
 * static field, so a repeated start or the service's destruction cancels whichever timer is
 * current.
 */
package com.minelix.authservice.services;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.minelix.authservice.controllers.widget.TotpAuthenticatorWidgetProvider;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.TOTPHelper;
import com.minelix.authservice.models.TotpData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetService extends Service {

    private Context context;
    private ArrayList<TotpData> staticTotpDataList = new ArrayList<>();
    private ArrayList<TotpData> dynamicTotpDataList = new ArrayList<>();
    /**
     * Static, so it is shared across service instances; startTimer and stopTimer both work through
     * this one field.
     */
    public static Timer timer;
    private double progress = 0;
    private SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper();

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getTotpData();
        startTimer();
        // START_STICKY asks the system to recreate the service after it is killed, calling this
        // method again with a possibly null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopTimer();
        super.onDestroy();
    }

    private void getTotpData() {
        try {
            String jsonStaticTotpDataList = sharedPrefsHelper.getSharedPrefs(context, "STATIC_TOTP_CODES_LIST", "");
            ArrayList<TotpData> tempList = new Gson().fromJson(jsonStaticTotpDataList, new TypeToken<ArrayList<TotpData>>() {
            }.getType());
            // On a null parse or an exception, the previous list (initially empty) stays in use,
            // and the timer still broadcasts it.
            if (tempList != null) {
                staticTotpDataList = new ArrayList<>(tempList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void startTimer() {
        try {
            // a repeated start must not leave the previous timer running
            stopTimer();
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Seconds elapsed in the current 30-second period.
                    int secondsElapsed = (int) ((System.currentTimeMillis() / 1000) % 30);
                    // Progress falls about 3.3 per second: 0 s gives 100.0, 10 s gives 67.0 and 29
                    // s gives 4.3.
                    progress = 100.0 - secondsElapsed * 3.3;
                    // The elapsed seconds are stored as each entry's time value; the widget rows
                    // show 30 minus that value.
                    dynamicTotpDataList = generateDynamicTotpDataList(staticTotpDataList, progress, secondsElapsed);
                    Log.d("ContentValues", "run: " + progress);
                    broadcastWidgetData(dynamicTotpDataList);
                }
            };
            // Runs at once and then every 1000 ms on the Timer's own background thread.
            timer.scheduleAtFixedRate(timerTask, 0, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopTimer() {
        if (timer != null) {
            // A cancelled Timer cannot schedule again, so the field is cleared and startTimer
            // creates a new one.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Updates and returns the same list it is given, so the static and dynamic fields end up
     * referring to one list. An entry whose code throws keeps its old code; the later entries are
     * still computed.
     */
    private ArrayList<TotpData> generateDynamicTotpDataList(ArrayList<TotpData> staticTotpDataList, double progress, int timeRemaining) {
        int i = 0;
        for (TotpData totpData : staticTotpDataList) {
            try {
                String code = new TOTPHelper(totpData).computeTotpCode();
                staticTotpDataList.get(i).setTotpCode(code);
                staticTotpDataList.get(i).setTimeRemaining(timeRemaining);
            } catch (Exception e) {
                e.printStackTrace();
            }
            i++;
        }
        return staticTotpDataList;
    }

    /**
     * Sends the same explicit update broadcast as the widget factory: every placed widget id of
     * the provider, plus the list under "DYNAMIC_LIST". Failures are only logged.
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
}
