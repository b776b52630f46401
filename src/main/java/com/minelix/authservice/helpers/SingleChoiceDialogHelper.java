/*
 * Builds and shows a custom alert dialog with four radio options and a Select button, and reports
 * the chosen option through SingleChoiceDialogCallbackInterface. The constructor fixes the
 * context, the callback and a purchase flag; showSingleChoiceModal inflates the layout, binds
 * every view through initViews, shows the dialog and then wires the button. With the purchase flag
 * set, initViews checks network, Google sign-in and a stored Drive permission flag, and asks the
 * callback for the last backup date only when all three pass. updaterRestoreDate and hideLoaders
 * use view fields that only initViews assigns, so showSingleChoiceModal must run before either.
 */
package com.minelix.authservice.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.minelix.authservice.R;
import com.minelix.authservice.constant.SharedPrefsKeys;
import com.minelix.authservice.driveSync.DriveLoginActivity;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.text.SimpleDateFormat;
import java.util.Locale;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class SingleChoiceDialogHelper {



    private Context context;

    /**
     * Receives the selected option and, in purchase mode, the request to look up the last backup
     * date.
     */
    private SingleChoiceDialogCallbackInterface singleChoiceDialogCallbackInterface;
    private RadioButton cloudButton;
    private RadioButton defaultButton;
    private RadioButton otherButton;
    private RadioButton syncHistoryButton;
    private Button selectButton;

    //for purchase

    private boolean purchaseFlag;
    /**
     * Loader views stay visible while a backup date is pending; hideLoaders hides both and reveals
     * customErrorTextView in their place.
     */
    private ProgressBar progressBar;
    private TextView loaderTextView;
    /**
     * Shows either a failed-check message or the last backup text, and in purchase mode opens
     * DriveLoginActivity when tapped.
     */
    private TextView customErrorTextView;


    private SharedPrefsHelper sharedPrefsHelper;
    private NetworkHelper networkHelper;
    private ToastMaker toastMaker;


    /**
     * purchaseFlag decides whether initViews only relabels the cloud option or runs the
     * connectivity, sign-in and permission checks.
     */
    public SingleChoiceDialogHelper(Context context, SingleChoiceDialogCallbackInterface singleChoiceDialogCallbackInterface, boolean purchaseFlag) {
        this.context = context;
        this.singleChoiceDialogCallbackInterface = singleChoiceDialogCallbackInterface;
        this.purchaseFlag = purchaseFlag;
        sharedPrefsHelper = new SharedPrefsHelper();
        networkHelper = new NetworkHelper(context);
        toastMaker = new ToastMaker(context);
    }


    public void showSingleChoiceModal() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.custom_single_choice_dialog, null);

        initViews(customView);

        builder.setView(customView);

        AlertDialog dialog = builder.create();

        dialog.show();

        // The listener is set after create so the lambda can capture dialog; a plain layout button
        // does not close the dialog, so each matched branch dismisses it explicitly.
        selectButton.setOnClickListener(view -> {
            // Options map to indexes in order: cloud 0 (the only one with cloudRestoreFlag true),
            // default 1, other 2, sync history 3.
            if(cloudButton.isChecked()){
                singleChoiceDialogCallbackInterface.singleItemSelected(0, true);
                dialog.dismiss();
            }
            else if(defaultButton.isChecked()){
                singleChoiceDialogCallbackInterface.singleItemSelected(1, false);
                dialog.dismiss();
            }
            else if(otherButton.isChecked()){
                singleChoiceDialogCallbackInterface.singleItemSelected(2,false);
                dialog.dismiss();
            }
            else if(syncHistoryButton.isChecked()){
                // In this branch the dialog is dismissed before the callback runs, while the other
                // branches call back first.
                dialog.dismiss();
                singleChoiceDialogCallbackInterface.singleItemSelected(3, false);
            }else {
                // With nothing checked the dialog stays open and only a toast is shown.
                toastMaker.makeToast(context.getString(R.string.dialog_no_option_error), Toast.LENGTH_SHORT);
            }

        });


    }

    private void initViews(View view) {
        selectButton = view.findViewById(R.id.select_button);
        cloudButton = view.findViewById(R.id.custom_dialog_choice_cloud);
        defaultButton = view.findViewById(R.id.custom_dialog_choice_default);
        otherButton = view.findViewById(R.id.custom_dialog_choice_other);
        syncHistoryButton = view.findViewById(R.id.custom_dialog_choice_sync_history);

        progressBar = view.findViewById(R.id.custom_progressbar);
        loaderTextView = view.findViewById(R.id.custom_loader_text);

        customErrorTextView = view.findViewById(R.id.custom_error_text);

        // On API 30 (R) and above the default option is hidden, so index 1 cannot be chosen there.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)defaultButton.setVisibility(View.GONE);

        // Outside purchase mode the loaders are hidden and the early return means the message view
        // gets no click listener.
        if (!purchaseFlag) {
            cloudButton.setText(context.getResources().getString(R.string.restore_from_cloud_string));
            progressBar.setVisibility(View.GONE);
            loaderTextView.setVisibility(View.GONE);
            return;
        } else {

            // Checks run in order network, sign-in, Drive permission; the first failure hides the
            // loaders and shows its own message, and only full success leaves the loader visible.
            if(networkHelper.isConnected()) {
                if (isLoggedIn()) {
                    if(isDrivePermissionGranted()) {
                        // Exceptions thrown while the callback runs are caught here and shown as
                        // the generic error text.
                        try {
                            singleChoiceDialogCallbackInterface.checkLastBackupDate();
                        }catch (Exception e){
                            e.printStackTrace();
                            hideLoaders();
                            customErrorTextView.setText(context.getResources().getString(R.string.error_string));
                        }
                    } else {

                        hideLoaders();
                        customErrorTextView.setText(context.getResources().getString(R.string.drive_permission_error_string));
                    }
                } else {
                    hideLoaders();
                    customErrorTextView.setText(context.getResources().getString(R.string.sign_in_to_error_string));
                }
            }else {
                hideLoaders();
                customErrorTextView.setText(context.getResources().getString(R.string.internet_error_string));
            }

        }

        // Reached only in purchase mode; the tap opens DriveLoginActivity whatever message the
        // view holds.
        customErrorTextView.setOnClickListener(v -> {

            context.startActivity(new Intent(context, DriveLoginActivity.class));

        });

    }

    /**
     * Both branches hide the loaders first; a non-null value is turned into text with toString,
     * reformatted and appended to the last-backup label, while null shows the no-backup message.
     */
    public void updaterRestoreDate(Object dateTime){

        if(dateTime!=null){

            hideLoaders();
            String lastBackup = context.getResources().getString(R.string.last_backup_string)+convertServerDateToUserTimeZone(dateTime.toString());
            customErrorTextView.setText(lastBackup);
        }else {
            hideLoaders();
            customErrorTextView.setText(context.getResources().getString(R.string.no_backup_string));
        }

    }

    private void hideLoaders() {
        progressBar.setVisibility(View.GONE);
        loaderTextView.setVisibility(View.GONE);
        customErrorTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Sign-in counts as present when GoogleSignIn has a last signed-in account for this context.
     */
    private boolean isLoggedIn() {
        return GoogleSignIn.getLastSignedInAccount(context) != null;
    }


    /**
     * Reads the permission from shared preferences, treating a missing value as not granted.
     */
    private boolean isDrivePermissionGranted() {
        return sharedPrefsHelper.getSharedPrefs(context, SharedPrefsKeys.CLOUD_SYNC_DRIVE_PERMISSION_FLAG, false);
    }

    /**
     * JodaTimeAndroid is initialised before parsing so Joda has time zone data; any parse or
     * format failure is printed and yields null.
     */
    private String convertServerDateToUserTimeZone(String dateCreated) {


        JodaTimeAndroid.init(context);
        Long timeMilli = null;
        try {
            // Joda parses the string as an ISO-8601 instant and attaches the device default zone,
            // so the formatted time appears in local time.
            DateTime dateTime = new DateTime(dateCreated, DateTimeZone.getDefault());
            timeMilli = dateTime.getMillis();
            // Pattern gives two-digit day, short month name, four-digit year and 12-hour time with
            // seconds and an AM/PM marker, in the device locale.
            return new SimpleDateFormat("dd MMM yyyy hh:mm:ss aa", Locale.getDefault()).format(timeMilli);

        }catch (Exception e){
            e.printStackTrace();
        }
        return null;

    }


    /**
     * whichItem ranges from 0 to 3. cloudRestoreFlag is true only for item 0.
     */
    public interface SingleChoiceDialogCallbackInterface {
        void singleItemSelected(int whichItem, boolean cloudRestoreFlag);

        /**
         * Called from initViews only after all three purchase-mode checks pass; the loader stays
         * visible until updaterRestoreDate is called.
         */
        void checkLastBackupDate();
    }

}
