/*
 * Asks the user to confirm removing security settings and reports the answer to the host as an
 * int: 2 for the positive button and 0 for the negative. The host, received in onAttach(Context),
 * must implement ConfirmRemoveSecurityDialogInterface, because both handlers call it. An outside
 * touch does not close the dialog, but the fragment stays cancelable, so the back key can close it
 * without any callback.
 */
package com.minelix.authservice.viewHelpers.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.view.ContextThemeWrapper;

import com.minelix.authservice.R;

public class ConfirmRemoveSecurityDialog extends DialogFragment {

    public interface ConfirmRemoveSecurityDialogInterface {
        void confirmRemoveSecurityDialogInterfaceButtonClicked(int buttonType);
    }

    private ConfirmRemoveSecurityDialogInterface confirmRemoveSecurityDialogInterface;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            // If the context does not implement the interface, the cast throws; the exception is
            // printed and the field stays null.
            confirmRemoveSecurityDialogInterface = (ConfirmRemoveSecurityDialogInterface) context;
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static void show(FragmentManager fragmentManager) {

        ConfirmRemoveSecurityDialog dialog = new ConfirmRemoveSecurityDialog();
        dialog.show(fragmentManager, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.AlertDialogTheme));
        builder.setTitle(getString(R.string.confirm_remove_settings_dialog_title));
        builder.setMessage(getString(R.string.confirm_remove_settings_dialog_message));

        builder.setPositiveButton(
                getString(R.string.confirm_remove_settings_dialog_positive_btn),
                (dialog, which) -> {
                    confirmRemoveSecurityDialogInterface.confirmRemoveSecurityDialogInterfaceButtonClicked(2);
                    dismiss();
                });
        builder.setNegativeButton(
                getString(R.string.confirm_remove_settings_dialog_negative_btn),
                (dialog, which) -> {
                    confirmRemoveSecurityDialogInterface.confirmRemoveSecurityDialogInterfaceButtonClicked(0);
                    dismiss();
                });

        AlertDialog alertDialog = builder.create();
        // Stops a tap outside the dialog from dismissing it; only the two buttons and the back key
        // close it.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }
}
