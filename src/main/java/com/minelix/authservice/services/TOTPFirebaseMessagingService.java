/*
 * Receives Firebase Cloud Messaging events: new registration tokens are saved to shared
 * preferences, and data messages carrying an account id become an approve/deny notification while
 * the push-notification switch is on. prepareNotification wraps two broadcasts to
 * NotificationBroadcastReceiver, tagged with the account id, as action buttons, and the static
 * sendNotification posts them with a tap action that opens HomeActivity. Every posted notification
 * uses id 0, so a new request replaces the previous one.
 */
package com.minelix.authservice.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.home.HomeActivity;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.receivers.NotificationBroadcastReceiver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class TOTPFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Extra key and action strings shared with the receiver; the approve and deny actions are told
     * apart by their action string.
     */
    public static final String NOTIFICATION_ACCOUNT_ID = "ACTION_NOTIFICATION_ID";
    public static final String NOTIFICATION_APPROVE = "ACTION_NOTIFICATION_APPROVE";
    public static final String NOTIFICATION_DENY = "ACTION_NOTIFICATION_DENY";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // Defaults to false, so messages are ignored until the user turns push notifications
            // on.
            Boolean isPushNotification = (Boolean) new SharedPrefsHelper().getSharedPrefs(this, "EXTENSION_PUSH_NOTIFICATION_SWITCH", false);
            if (isPushNotification) {
                // Messages with no data or no "account_id" entry post nothing; exceptions anywhere
                // here are caught and only printed.
                if (!remoteMessage.getData().isEmpty() && remoteMessage.getData().get("account_id") != null) {
                    //Get message data
                    if (isPushNotification) {
                        prepareNotification(remoteMessage.getData());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Stores the newest registration token so other code can read it from "FCM_CLOUD_ID".
        new SharedPrefsHelper().setSharePrefs(this, "FCM_CLOUD_ID", token);
    }

    private void prepareNotification(Map<String, String> data) {
        String accountId = data.get("account_id");
        String title = data.get("title");
        String message = data.get("body");

        Intent approveIntent = new Intent(this, NotificationBroadcastReceiver.class);
        approveIntent.setAction(NOTIFICATION_APPROVE);
        approveIntent.putExtra(NOTIFICATION_ACCOUNT_ID, accountId);
        // Request codes 0 and 1 keep the two PendingIntents separate; FLAG_UPDATE_CURRENT means a
        // later message rewrites the account id on these same intents.
        PendingIntent approvePendingIntent = PendingIntent.getBroadcast(this, 0, approveIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent denyIntent = new Intent(this, NotificationBroadcastReceiver.class);
        denyIntent.setAction(NOTIFICATION_DENY);
        denyIntent.putExtra(NOTIFICATION_ACCOUNT_ID, accountId);
        PendingIntent denyPendingIntent = PendingIntent.getBroadcast(this, 1, denyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        HashMap<String, PendingIntent> actionMap = new HashMap<>();
        // Localized button labels are the map keys, so two equal labels would collapse into one
        // button.
        actionMap.put(this.getString(R.string.notification_action_approve), approvePendingIntent);
        actionMap.put(this.getString(R.string.notification_action_deny), denyPendingIntent);

        sendNotification(this, title, message, actionMap);
    }

    public static void sendNotification(Context context, String title, String message,
                                        HashMap<String, PendingIntent> actionMap) {
        // Create an Intent for the activity you want to start
        Intent resultIntent = new Intent(context, HomeActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this tap intent fire only once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);

        String channelId = context.getString(R.string.default_notification_channel_id);

        // Uses the system default notification sound, not the tone chosen for the code
        // notifications.
        Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.launcher_icon_white)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setSound(notificationSoundUri)
                        .setContentIntent(resultPendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setDefaults(Notification.DEFAULT_ALL);

        // Add all actions to notification from the given actionMap
        if (actionMap != null) {
            // HashMap order is not fixed, so the approve and deny buttons may appear in either
            // order.
            for (String key : actionMap.keySet()) {
                notificationBuilder = notificationBuilder.addAction(R.drawable.launcher_icon_white,
                        key, actionMap.get(key));
            }
        }

        // Update message if and only if it is not empty and not null
        if (message != null && !message.isEmpty()) {
            notificationBuilder = notificationBuilder
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message));
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Recreated on each post; for an existing channel this updates the description to the
            // current message.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "totp-accounts", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(message);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }
        // A fixed id of 0 means each new request replaces the one still on screen.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
