/*
 * Shows a single-choice dialog built from the custom_backup_dialog layout and reports the picked
 * backup target to a callback supplied by the caller. The constructor stores the context and
 * callback. showBackupDialog inflates the layout, lets initViews bind the views, shows the dialog
 * and then wires the select button, so initViews must run before the listener is attached. A
 * confirmed pick sends one BACKUP_OPTIONS value to backupDialogPositionSelected.
 */
package com.minelix.authservice.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.minelix.authservice.R;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;

/**
 * This class represents the custom backup dialog.
 * This dialog uses a custom view file. It does not use
 * any default view present in Google libraries or Android.
 */
public class CustomSingleChoiceBackupDialog {

    private Context context;
    /**
     * Receives the chosen option just before the dialog is dismissed.
     */
    private BackupDialogCallbackInterface backupDialogCallbackInterface;
    /**
     * Bound by initViews on each showBackupDialog call, so it always refers to the button of the
     * most recently shown dialog.
     */
    private Button selectButton;

    private RadioButton shareButton;
    private RadioButton customButton;
    private RadioButton defaultButton;

    /**
     * Read when select is tapped; its checked id decides which option is reported.
     */
    private RadioGroup radioGroup;

    private ToastMaker toastMaker;

    /**
     * Values the callback can receive; the click handler maps four radio ids to CLOUD, CUSTOM,
     * DEFAULT and SHARE.
     */
    public enum BACKUP_OPTIONS {
        CLOUD,
        DEFAULT,
        CUSTOM,
        SHARE,
        NONE
    }

    public CustomSingleChoiceBackupDialog(Context context, BackupDialogCallbackInterface backupDialogCallbackInterface) {
        this.context = context;
        this.backupDialogCallbackInterface = backupDialogCallbackInterface;
        toastMaker = new ToastMaker(context);
    }

    /**
     * View dialog
     */
    public void showBackupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; setView on the builder supplies the container.
        View dialogView = inflater.inflate(R.layout.custom_backup_dialog, null);

        /** Initialize view items */
        initViews(dialogView);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();
        dialog.show();
        // Handled as a plain view listener rather than an AlertDialog button, so a tap with
        // nothing checked keeps the dialog open.
        selectButton.setOnClickListener(v -> {
            /** On select button clicked, check which option
             * has been checked and callback to the interface */
            switch (radioGroup.getCheckedRadioButtonId()) {
                case R.id.option_backup_cloud:
                    backupDialogCallbackInterface.backupDialogPositionSelected(BACKUP_OPTIONS.CLOUD);
                    dialog.dismiss();
                    break;
                case R.id.option_backup_custom:
                    backupDialogCallbackInterface.backupDialogPositionSelected(BACKUP_OPTIONS.CUSTOM);
                    dialog.dismiss();
                    break;
                case R.id.option_backup_default:
                    backupDialogCallbackInterface.backupDialogPositionSelected(BACKUP_OPTIONS.DEFAULT);
                    dialog.dismiss();
                    break;
                case R.id.option_backup_share:
                    backupDialogCallbackInterface.backupDialogPositionSelected(BACKUP_OPTIONS.SHARE);
                    dialog.dismiss();
                    break;
                // Nothing is checked (the group reports -1), so a short toast is shown and the
                // dialog stays open for another try.
                default:
                    toastMaker.makeToast(context.getApplicationContext().getString(R.string.dialog_no_option_error), Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Initialize elements
     *
     * @param dialogView View file
     */
    private void initViews(View dialogView) {
        selectButton = dialogView.findViewById(R.id.select_button);
        RadioButton cloudButton = dialogView.findViewById(R.id.option_backup_cloud);
        shareButton = dialogView.findViewById(R.id.option_backup_share);
        customButton = dialogView.findViewById(R.id.option_backup_custom);
        defaultButton = dialogView.findViewById(R.id.option_backup_default);
        radioGroup = dialogView.findViewById(R.id.option_backup_radio_group);

        // On API 30 (VERSION_CODES.R) and later the default option is hidden, leaving cloud,
        // custom and share to choose from.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            defaultButton.setVisibility(View.GONE);
        }
    }

    /**
     * Interface to be implemented by the users
     */
    public interface BackupDialogCallbackInterface {
        /**
         * Called from the select handler with the picked option, before the dialog is dismissed.
         */
        void backupDialogPositionSelected(BACKUP_OPTIONS option);
    }
}
