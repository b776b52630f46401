/*
 * Keeps ongoing notifications that show live TOTP codes: each start command clears old
 * notifications, reads alert settings and the saved account list, then restarts a one-second
 * timer. On each tick, codes are recomputed in place, and every account with notifications enabled
 * gets a custom-layout notification whose id is its list index, so each second replaces it in the
 * shade. Sound or vibration happens only on the first second of each 30-second window. The timer
 * is static, so a restart or destroy cancels whichever timer is running.
 */
package com.minelix.authservice.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.home.KeySettingsActivity;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.StringHelper;
import com.minelix.authservice.helpers.TOTPHelper;
import com.minelix.authservice.models.TotpData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationService extends Service {

    private Context context;
    private NotificationCompat.Builder builder;
    private ArrayList<TotpData> staticTotpDataList = new ArrayList<>();
    private ArrayList<TotpData> dynamicTotpDataList = new ArrayList<>();
    private SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper();
    /**
     * Static, so it is shared by every instance; startTimer and stopTimer always act on this
     * single timer.
     */
    public static Timer timer;
    private StringHelper stringHelper = new StringHelper();
    private String notificationToneUriString;
    private boolean vibrate;
    private long vibrationDurationLong;
    private String defaultNotificationToneUriString;
    /**
     * Rebuilt by generateNotificationChannel before each post on Android O and later.
     */
    private NotificationChannel notificationChannel;

    public NotificationService() {
    }

    public NotificationService(String defaultNotificationToneUriString) {
        // Only this constructor sets the fallback tone; the platform creates services through the
        // no-argument constructor.
        this.defaultNotificationToneUriString = defaultNotificationToneUriString;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        stringHelper = new StringHelper();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Settings and list are loaded before the timer starts, because its first tick runs
        // immediately and reads both.
        clearAllNotifications();
        getSharedPrefData();
        getTotpData();
        startTimer();
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again.
        return START_STICKY;
    }

    /**
     * Creates notification channel for notifications to be shown
     */
    private void generateNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The id must match the channel id passed to NotificationCompat.Builder in
            // generateBuilder.
            notificationChannel = new NotificationChannel("Totp Notification", "Code Alert", importance);
            notificationChannel.setDescription("Main notification to get the totp codes");
        }
    }

    /**
     * Stops the timer before destroying the service
     */
    @Override
    public void onDestroy() {
        stopTimer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void getTotpData() {
        try {
            // Reads a different preference key from the widget; empty or JSON-null input leaves
            // the current list in place.
            String staticTotpDataListJsonString = sharedPrefsHelper.getSharedPrefs(context, "STATIC_TOTP_CODES_LIST", "");
            Type type = new TypeToken<ArrayList<TotpData>>() {
            }.getType();
            ArrayList<TotpData> staticTotpDataListTemp = new Gson().fromJson(staticTotpDataListJsonString, type);
            if (staticTotpDataListTemp != null) {
                staticTotpDataList = new ArrayList<>(staticTotpDataListTemp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getSharedPrefData() {
        // The picked tone plays only while the settings' notification sound switch is on.
        notificationToneUriString = sharedPrefsHelper.getSharedPrefs(context, "NOTIFICATION_TONE", false)
                ? sharedPrefsHelper.getSharedPrefs(context, "NOTIFICATION_TONE_URI", "") : "";
        // The seek-bar value is later passed to Vibrator.vibrate as a duration in milliseconds.
        vibrate = sharedPrefsHelper.getSharedPrefs(context, "VIBRATE", false);
        vibrationDurationLong = sharedPrefsHelper.getSharedPrefs(context, "SEEK_BAR_PROGRESS", 0);
    }

    /**
     * Same in-place update as the widget's version: the returned list is the argument, and an
     * entry that throws keeps its old code.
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

    private NotificationCompat.Builder generateBuilder(String timeRemainingString, String code, String username, boolean makenoise, int notificationId) {
        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(context, "Totp Notification");
        Intent intent = new Intent(context, KeySettingsActivity.class);
        intent.putExtra("INTENT_FROM_NOTIFICATION_BAR", true);
        intent.putExtra("NOTIFICATION_ID", notificationId);
        // Masking the clock to 28 bits keeps the request code a non-negative int; FLAG_IMMUTABLE
        // is required for PendingIntents on newer Android versions.
        PendingIntent notificationClickIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() & 0xfffffffL), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.app_notification_layout);
        remoteViews.setTextViewText(R.id.notificationTimerTextView, timeRemainingString);
        remoteViews.setTextViewText(R.id.notificationCodeTextView, code);
        remoteViews.setTextViewText(R.id.notificationEmailTextView, username);
        // Sound or vibration only on the tick that opens a new window. When vibration is on, no
        // tone is set. Every other update of a shown notification stays silent.
        builder.setOnlyAlertOnce(true);
        if (makenoise) {
            if (vibrate) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Vibration is triggered directly on the device, not through the notification, so
                // it runs even though the builder stays set to alert once.
                v.vibrate(vibrationDurationLong);
            } else {
                if (StringHelper.isValidString(notificationToneUriString)) {
                    builder.setSound(Uri.parse(notificationToneUriString));
                    builder.setOnlyAlertOnce(false);
                }
            }
        }
        builder.setSmallIcon(R.drawable.launcher_icon_white_border);
        builder.setColor(context.getResources().getColor(R.color.logoColor));
        builder.setOngoing(true);
        builder.setContentIntent(notificationClickIntent);
        builder.setGroup("NOTIFICATION_PRIORITY");
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setContent(remoteViews);
        return builder;
    }

    public void initialize(NotificationCompat.Builder builder, int notificationId) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Recreating an existing channel only updates its name and description, so calling this
        // every second keeps one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            generateNotificationChannel();
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification notification = null;
        try {
            notification = builder.build();
        } catch (Exception e) {
            e.printStackTrace();
            // Fall back to the default tone if the chosen one can't be used
            builder.setSound(Uri.parse(defaultNotificationToneUriString));
            notification = builder.build();
        } finally {
            if (notificationManager != null) {
                // Posting again with the same id replaces that entry instead of adding a new one.
                notificationManager.notify(notificationId, notification);
            }
        }
    }

    public void clearAllNotifications() {
        // Removes notifications left from an earlier run before new ones are posted.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancelAll();
    }

    public synchronized void startTimer() {
        try {
            // Cancels any running timer first, so repeated start commands never leave two timers
            // posting.
            stopTimer();
            timer = new Timer();
            TimerTask asyncTimerTask = new TimerTask() {
                public void run() {
                    int secondsElapsed = (int) (System.currentTimeMillis() / 1000L % 30L);
                    // Seconds left in the window: 17 elapsed gives 13, and 0 elapsed gives 30.
                    int secondsLeft = 30 - secondsElapsed;
                    String secondsLeftString = String.valueOf(secondsLeft);
                    dynamicTotpDataList = generateDynamicTotpDataList(staticTotpDataList, secondsElapsed);
                    for (int i = 0; i < dynamicTotpDataList.size(); i++) {
                        TotpData totpData = dynamicTotpDataList.get(i);
                        // Accounts with notifications off are skipped but keep their index, so ids
                        // match list positions, not a count of shown items.
                        if (totpData.isAllowNotifications()) {
                            // Pads single digits, e.g. 7 becomes "07". secondsLeft never exceeds
                            // 30, so only the under-10 test applies.
                            String timeRemainingText = secondsLeft > 30 || secondsLeft < 10 ? "0" + secondsLeftString : secondsLeftString;
                            // secondsLeft is 30 only when secondsElapsed is 0, so the alert fires
                            // once per window; the index doubles as notification id.
                            builder = generateBuilder(timeRemainingText, totpData.getTotpCode(), totpData.getName(), secondsLeft == 30, i);
                            initialize(builder, i);
                        }
                    }
                }
            };
            timer.scheduleAtFixedRate(asyncTimerTask, 0, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopTimer() {
        if (timer != null) {
            // Nulling the field lets a later stopTimer call skip the cancel.
            timer.cancel();
            timer = null;
        }
    }
}
