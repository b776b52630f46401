/*
 * Handles the approve or deny action tapped on a push notification. It reads the account id from
 * the intent extras and finds the stored account with that unique id. It relays the decision
 * through UpdateFirebaseHelper.pushToChrome, then posts a follow-up notification with the result.
 */
package com.minelix.authservice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.minelix.authservice.controllers.Extension.UpdateFirebaseHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.services.TOTPFirebaseMessagingService;

import java.util.ArrayList;
import java.util.Objects;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Nothing happens without extras or without the account id extra, and no follow-up
        // notification is posted in those cases.
        if (extras != null && !extras.isEmpty()) {
            Object accountIdExtra = extras.get(TOTPFirebaseMessagingService.NOTIFICATION_ACCOUNT_ID);
            if (accountIdExtra != null) {
                String accountId = accountIdExtra.toString();
                ArrayList<TotpData> totpDataArrayList = new SharedPrefsHelper().getAllAccounts(context);
                UpdateFirebaseHelper updateFirebaseHelper = new UpdateFirebaseHelper(context);
                String statusMessage = "";
                if (!totpDataArrayList.isEmpty()) {
                    // Find the current account
                    for (TotpData data : totpDataArrayList) {
                        // The first account whose unique id matches wins. An empty id matches
                        // nothing, which leaves the status message empty.
                        if (!accountId.isEmpty() && data.getUniqueId().equals(accountId)) {
                            // Objects.equals tolerates a null action. The two pushToChrome calls
                            // differ only in the third argument, true for approve and false for
                            // deny. Any other action pushes nothing but still ends the loop at the
                            // break.
                            if (Objects.equals(intent.getAction(), TOTPFirebaseMessagingService.NOTIFICATION_APPROVE)) {
                                updateFirebaseHelper.pushToChrome(data, false, true, 1);
                                statusMessage = "Request Approved";
                            } else if (Objects.equals(intent.getAction(), TOTPFirebaseMessagingService.NOTIFICATION_DENY)) {
                                updateFirebaseHelper.pushToChrome(data, false, false, 1);
                                statusMessage = "Request Denied";
                            }
                            break;
                        }
                    }
                }
                // Runs even when no account matched or the action was neither approve nor deny, so
                // the notification then carries an empty message.
                TOTPFirebaseMessagingService.sendNotification(context, statusMessage, "", null);
            }
        }
    }
}
