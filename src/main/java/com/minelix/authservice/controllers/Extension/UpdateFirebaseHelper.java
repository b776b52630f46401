/*
 * Turns stored accounts into ExtensionDataModel entries, serializes them to JSON with GsonHelper,
 * encrypts the JSON with a key derived from the signed-in user's email, and writes it to the
 * Firebase Realtime Database under a child name, the user's uid and a slot number. pushToChrome
 * sends one account to slot 0 of "accounts", with either a live code or a placeholder.
 * pushAllDataForPushNotification sends every account that has a valid unique id to slot 0 of
 * "accounts-full", then the stored FCM id to slot 1. Both go through pushDataToFirebase, which
 * checks connectivity and sign-in first and reports results through toasts, snackbars and the
 * optional SettingsUpdateInterface. isLoggedInForExtension refreshes the FirebaseAuth instance
 * held by BaseActivity before it looks for a current user.
 */
package com.minelix.authservice.controllers.Extension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.helpers.NetworkHelper;
import com.minelix.authservice.helpers.SendEmailHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.SnackBarHelper;
import com.minelix.authservice.helpers.StringHelper;
import com.minelix.authservice.helpers.TOTPHelper;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;
import com.minelix.authservice.viewHelpers.interfaces.SettingsUpdateInterface;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Objects;

public class UpdateFirebaseHelper {

    /**
     * Used for toasts, network checks, preferences, the bug dialog and starting the login screen.
     */
    private Context context;
    private ToastMaker toastMaker;
    /**
     * Stays null when the one-argument constructor is used, so every callback below is guarded by
     * a null check.
     */
    private SettingsUpdateInterface settingsUpdateInterface;

    public UpdateFirebaseHelper(Context context, SettingsUpdateInterface settingsUpdateInterface) {
        this.context = context;
        this.toastMaker = new ToastMaker(this.context);
        this.settingsUpdateInterface = settingsUpdateInterface;
    }

    /**
     * Without a callback, the only feedback on results is toasts and snackbars.
     */
    public UpdateFirebaseHelper(Context context) {
        this.context = context;
        this.toastMaker = new ToastMaker(this.context);
    }

    /**
     * Slot 0 of "accounts" is rewritten on every call, so the browser side sees only the latest
     * pushed account. When codePresentOnMainApp is false, the code field holds the "--- ---"
     * placeholder instead of a computed TOTP. The "" + prefixes turn a null name or issuer into
     * the text "null".
     */
    public void pushToChrome(TotpData totpData, Boolean showSnackbar, boolean codePresentOnMainApp, Integer pushType) {
        int lastPosition = 0;
        ExtensionDataModel dataModel = new ExtensionDataModel(
                totpData.getUniqueId(),
                "" + totpData.getName(),
                "" + totpData.getIssuer(),
                "" + System.currentTimeMillis(),
                codePresentOnMainApp
                        ? "" + StringHelper.removeSpace(new TOTPHelper(totpData).computeTotpCode()) : "--- ---",
                "",
                codePresentOnMainApp,
                pushType,
                totpData.getAccountHeaderLabel()
        );

        // The single entry is wrapped in a list so the JSON has the same array shape as the full
        // push.
        ArrayList<ExtensionDataModel> newList = new ArrayList<>();
        newList.add(dataModel);
        String jsonData = new GsonHelper(newList).convertToGson();
        pushDataToFirebase(jsonData, lastPosition, "accounts", showSnackbar, false);
    }

    /**
     * Entries without a valid unique id are dropped, so 3 accounts with one missing id give a JSON
     * array of 2. Every entry carries the "--- ---" placeholder, the flag TRUE and push type 0, so
     * no codes are sent this way.
     */
    public void pushAllDataForPushNotification(ArrayList<TotpData> totpDataList) {

        ArrayList<ExtensionDataModel> newList = new ArrayList<>();
        for (TotpData userData : totpDataList) {

            if (StringHelper.isValidString(userData.getUniqueId())) {
                ExtensionDataModel model = new ExtensionDataModel(
                        userData.getUniqueId(),
                        userData.getName(),
                        userData.getIssuer(),
                        "" + System.currentTimeMillis(),
                        "--- ---",
                        "",
                        Boolean.TRUE,
                        0,
                        userData.getAccountHeaderLabel()
                );
                newList.add(model);
            }
        }
        String jsonData = new GsonHelper(newList).convertToGson();

        SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper();
        // An empty value (the default) means there is no push target, so nothing is written and
        // the callback is told false.
        String fcmCloudId = sharedPrefsHelper.getSharedPrefs(context, "FCM_CLOUD_ID", "").toString();
        if (!fcmCloudId.isEmpty()) {
            // Offline or signed out, the first push has said so and told the callback once
            if (pushDataToFirebase(jsonData, 0, "accounts-full", false, true)) {
                // The FCM id goes into slot 1 of the same user node and is encrypted the same way
                // as the account list, so the callback can fire once for each of the two writes.
                pushDataToFirebase(fcmCloudId, 1, "accounts-full", false, true);
            }
        } else if (settingsUpdateInterface != null) {
            settingsUpdateInterface.extensionPushDataUpdated(false);
        }
    }

    // sends encrypted data to firebase for the chrome extension; false when it could not be sent
    private boolean pushDataToFirebase(String jsonData, Integer lastPosition, String firebaseChildName, Boolean showSnackbar, Boolean quietly) {

        // Offline the network message is all: signing in can't help
        if (!new NetworkHelper(context).isConnected()) {
            if (settingsUpdateInterface != null) {
                settingsUpdateInterface.extensionPushDataUpdated(false);
            }
            // Nothing is written and no login screen is opened while offline.
            return false;
        }
        // Checks connectivity a second time and also replaces BaseActivity's auth instance before
        // checking for a user.
        if (isLoggedInForExtension(context)) {
            try {

                // If the current user vanished since the check, requireNonNull throws and the
                // catch below handles it, like any encryption error.
                String dataToEncrypt = Encryption.encryptData(jsonData, Encryption.sha256(Objects.requireNonNull(BaseActivity.getmAuth().getCurrentUser()).getEmail()));
                DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
                // Created before the write so both async listeners can capture it.
                SnackBarHelper snackBarHelper = new SnackBarHelper(context);

                if (showSnackbar && !quietly) {
                    toastMaker.makeToast("Pushing", Toast.LENGTH_SHORT);
                }

                // Builds the path child/uid/slot (for example accounts-full/<uid>/1 for the FCM
                // id); setValue overwrites whatever is stored there.
                mDatabase.child(firebaseChildName)
                        .child(BaseActivity.getmAuth().getCurrentUser().getUid())
                        .child(lastPosition.toString())
                        .setValue(dataToEncrypt)
                        .addOnSuccessListener(aVoid -> {
                            // quietly suppresses only the on-screen messages; the callback below
                            // still fires.
                            if (!quietly) {
                                if (showSnackbar) {
                                    snackBarHelper.showSnackbar("Pushed To Browser", 0);
                                } else {
                                    ToastMaker.showToast(context, "Pushed To Browser");
                                }
                            }
                            if (settingsUpdateInterface != null) {
                                settingsUpdateInterface.extensionPushDataUpdated(true);
                            }
                        })
                        .addOnFailureListener(e -> {
                            if (!quietly) {
                                if (showSnackbar) {
                                    snackBarHelper.showSnackbar("Something went wrong", 1);
                                } else {
                                    ToastMaker.showToast(context, "Something went wrong");
                                }
                            }
                            if (settingsUpdateInterface != null) {
                                settingsUpdateInterface.extensionPushDataUpdated(false);
                            }
                        });
                // true means the write was started, not that it succeeded; the outcome arrives
                // later in the listeners above.
                return true;
            } catch (Exception e) {
                // Neither branch of this handler calls the callback.
                if (!(context instanceof Activity)) {
                    // the bug report dialog needs an Activity window
                    toastMaker.errorToast();
                    return false;
                }
                // With an Activity context, the exception is offered in a bug report dialog, and
                // control then falls through to return false.
                SendEmailHelper sendEmailHelper = new SendEmailHelper(context);
                AlertDialog.Builder sendBugDialog = sendEmailHelper.reportBugDialog(e);
                sendBugDialog.create();
                sendBugDialog.show();
            }
        } else {
            // Not signed in: after the toast, the user is sent to ChromeLoginActivity to sign in
            // for the extension.
            toastMaker.makeToast(context.getResources().getString(R.string.toast_user_not_logged_in),
                    Toast.LENGTH_SHORT);
            Intent intent = new Intent(context, ChromeLoginActivity.class);
            // widgets and receivers start it outside any task of their own
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            if (settingsUpdateInterface != null) {
                settingsUpdateInterface.extensionPushDataUpdated(false);
            }
        }
        // Reached after the bug dialog or the login redirect.
        return false;
    }

    /**
     * Returns true only when the device is connected and FirebaseAuth has a current user; offline
     * it returns false without touching BaseActivity's auth field.
     */
    public static boolean isLoggedInForExtension(Context context) {
        // checks user if logged in for chrome ext
        NetworkHelper connHelper = new NetworkHelper(context);
        if (connHelper.isConnected()) {
            // Refreshes the shared auth holder so the later getmAuth calls in pushDataToFirebase
            // read the current instance.
            BaseActivity.setmAuth(FirebaseAuth.getInstance());
            if (BaseActivity.getmAuth().getCurrentUser() == null) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
}
