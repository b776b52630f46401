/*
 * Shows an alert dialog whose title, message and neutral button depend on the static
 * showRemindMeLaterButton flag. It reports each button press to the host activity as an int code:
 * 0 for the negative button, 1 for remind-later and 2 for the positive button. The host must
 * implement AppPermissionsDialogInterface, because onAttach casts the activity to it and every
 * button handler calls it. Each handler dismisses the dialog after the callback.
 */
package com.minelix.authservice.viewHelpers.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import com.minelix.authservice.R;
import com.minelix.authservice.helpers.SharedPrefsHelper;

public class AppPermissionsDialog extends DialogFragment {

    /**
     * Static, so one value is shared by every instance. When true, the update title, message and
     * remind-later button are used, and a touch outside the dialog cancels it.
     */
    private static boolean showRemindMeLaterButton;

    private static SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper();
    private int buttonType;

    public interface AppPermissionsDialogInterface {
        void appPermissionsDialogButtonClicked(int buttonType);
    }

    private AppPermissionsDialogInterface appPermissionsDialogInterface;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host does not implement the interface, the cast throws; the exception is printed
        // and the field stays null.
        try {
            appPermissionsDialogInterface = (AppPermissionsDialogInterface) activity;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The context argument is not read here, and the dialog is shown with no tag.
     */
    public static void show(Context ctx, FragmentManager fragmentManager) {

        AppPermissionsDialog dialog = new AppPermissionsDialog();
        dialog.show(fragmentManager, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if(showRemindMeLaterButton){
            builder.setTitle(R.string.app_update_dialog_title_text)
                    .setMessage(R.string.app_update_dialog_message_text);
            builder.setNeutralButton(
                    getString(R.string.app_update_dialog_remind_later_text), (dialog, which) -> {
                        appPermissionsDialogInterface.appPermissionsDialogButtonClicked(1);
                        dismiss();
                    });
        }
        else{
            builder.setTitle(R.string.app_permissions_dialog_title_text)
                    .setMessage(R.string.app_permissions_dialog_message_text);
        }
        builder.setPositiveButton(
                R.string.app_permissions_dialog_positive_btn_text, (dialog, which) -> {
                    appPermissionsDialogInterface.appPermissionsDialogButtonClicked(2);
                    dismiss();
                });
        builder.setNegativeButton(
                R.string.app_permissions_dialog_negative_btn_text, (dialog, which) -> {
                    appPermissionsDialogInterface.appPermissionsDialogButtonClicked(0);
                    dismiss();
                });

        Dialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(showRemindMeLaterButton);

        return alertDialog;
    }
}
