/*
 * Shows a two-button alert whose title, message and button labels all come from the Bundle the
 * caller sets as arguments, and reports the pressed button to the host context through a callback
 * interface. The host is captured in onAttach, so it has to implement SetupPinDialogInterface.
 * onCreateDialog then reads the arguments and hands back the TYPE value unchanged with every
 * click.
 */
package com.minelix.authservice.viewHelpers.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

public class SetupPinDialog extends DialogFragment {

    public interface SetupPinDialogInterface {
        /**
         * Gets the TYPE argument unchanged plus a status code: 2 for the positive button, 0 for
         * the negative one.
         */
        void setupPinDialogButtonClicked(int index_selected, int status);
    }
    private SetupPinDialogInterface setupPinDialogInterface;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            setupPinDialogInterface = (SetupPinDialog.SetupPinDialogInterface) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle mArgs = getArguments();
        // getArguments() is dereferenced directly, so callers must set arguments before showing; a
        // missing TYPE key reads as 0.
        final int index_selected = mArgs.getInt("TYPE");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String dialogTitle = mArgs.getString("DIALOG_TITLE");
        String dialogMessage = mArgs.getString("DIALOG_MESSAGE");
        String positiveButton = mArgs.getString("DIALOG_POSITIVE_BTN");
        String negativeButton = mArgs.getString("DIALOG_NEGATIVE_BTN");
        builder.setTitle(dialogTitle);
        builder.setMessage(dialogMessage);
        builder.setPositiveButton(positiveButton, (dialog, which) -> {
            setupPinDialogInterface.setupPinDialogButtonClicked(index_selected, 2);
            dismiss();
        });
        builder.setNegativeButton(negativeButton, (dialog, which) -> {
            setupPinDialogInterface.setupPinDialogButtonClicked(index_selected, 0);
            dismiss();
        });
        AlertDialog alertDialog = builder.create();
        // Only touches outside the dialog are blocked here, so a stray tap cannot close it without
        // a callback.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }
}
