/*
 * Offers an app update in one of two modes chosen by a stored preference. In the optional mode the
 * dialog has a remind-later button and can be cancelled; in the forced mode it has only Update and
 * Exit and cannot be cancelled by the back key or an outside touch. show() reads the preference
 * and passes it through the fragment arguments, and onCreateDialog reads it back to build the
 * dialog. Button presses reach the host activity through AppUpdateDialogInterface as 0 for Exit, 1
 * for remind-later and 2 for Update, and each is followed by dismiss().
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

public class AppUpdateDialog extends DialogFragment {

    private boolean showRemindMeLaterButton;

    private static SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper();

    /**
     * Implemented by the host activity, which onAttach casts to this type. If the host does not
     * implement it, the ClassCastException is printed and the field stays null.
     */
    public interface AppUpdateDialogInterface {
        void appUpdateDialogButtonClicked(int buttonType);
    }

    private AppUpdateDialogInterface appUpdateDialogInterface;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            appUpdateDialogInterface = (AppUpdateDialogInterface) activity;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void show(Context ctx, FragmentManager fragmentManager) {

        // The flag travels in the arguments, which onCreateDialog reads, so a restored dialog
        // keeps it. A missing key defaults to false, and the cast assumes the stored value is a
        // Boolean.
        Object showRemindMeLater = sharedPrefsHelper.getSharedPrefs(ctx, "SHOW_REMIND_ME_LATER_BUTTON", false);
        Bundle arguments = new Bundle();
        arguments.putBoolean("SHOW_REMIND_ME_LATER_BUTTON", (Boolean) showRemindMeLater);

        AppUpdateDialog dialog = new AppUpdateDialog();
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Only show() sets the arguments. getBoolean returns false when the key is absent, which
        // selects the forced-update mode.
        showRemindMeLaterButton = getArguments().getBoolean("SHOW_REMIND_ME_LATER_BUTTON");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if(showRemindMeLaterButton){
            builder.setTitle(R.string.app_update_dialog_title_text)
                    .setMessage(R.string.app_update_dialog_message_text);
            builder.setNeutralButton(
                    getString(R.string.app_update_dialog_remind_later_text), (dialog, which) -> {
                        appUpdateDialogInterface.appUpdateDialogButtonClicked(1);
                        dismiss();
                    });
        }
        else{
            builder.setTitle(R.string.app_force_update_dialog_title_text)
                    .setMessage(R.string.app_force_update_dialog_message_text);
        }
        // The Update and Exit buttons appear in both modes; only the title, message and neutral
        // button differ.
        builder.setPositiveButton(
                R.string.app_update_dialog_update_text, (dialog, which) -> {
                    appUpdateDialogInterface.appUpdateDialogButtonClicked(2);
                    dismiss();
                });
        builder.setNegativeButton(
                R.string.app_update_dialog_exit_text, (dialog, which) -> {
                    appUpdateDialogInterface.appUpdateDialogButtonClicked(0);
                    dismiss();
                });


        Dialog alertDialog = builder.create();
        // An outside touch or the back key closes the dialog only when remind-later is offered.
        alertDialog.setCanceledOnTouchOutside(showRemindMeLaterButton);
        setCancelable(showRemindMeLaterButton);

        return alertDialog;
    }
}
