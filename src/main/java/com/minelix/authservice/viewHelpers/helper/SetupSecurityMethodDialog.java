/*
 * Offers a list of security choices (set a PIN, set a fingerprint, or remove) and shows the
 * fingerprint entry only when FingerprintHelper reports support. onAttach captures the hosting
 * activity as the click listener and builds the FingerprintHelper there, so onCreateDialog depends
 * on onAttach having run first. Each tap sends the host the list index plus a status flag that
 * says which list was shown.
 */
package com.minelix.authservice.viewHelpers.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.view.ContextThemeWrapper;

import com.minelix.authservice.R;
import com.minelix.authservice.helpers.fingerprintScanner.classes.FingerprintHelper;

public class SetupSecurityMethodDialog extends DialogFragment {

    public interface SetupSecurityMethodDialogInterface {
        // status: 0 when fingerprint is supported, 1 otherwise
        void setupSecurityMethodDialogListItemClicked(int index_selected, int status);
    }
    private SetupSecurityMethodDialogInterface setupSecurityMethodDialogInterface;
    private FingerprintHelper fingerprintHelper;

    /**
     * The fragment is shown with no tag and needs no arguments, since onCreateDialog reads none.
     */
    public static void show(Context mContext, FragmentManager fragmentManager) {
        SetupSecurityMethodDialog dialog = new SetupSecurityMethodDialog();
        dialog.show(fragmentManager, null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            setupSecurityMethodDialogInterface = (SetupSecurityMethodDialogInterface) activity;
            fingerprintHelper = new FingerprintHelper(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] items_with_fingerprint = {"Set PIN", "Set Fingerprint", "Remove"};
        final String[] items_without_fingerprint = {"Set PIN", "Remove"};

        AlertDialog.Builder builder =
                new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogTheme));
        builder.setTitle(R.string.choose_security_title);
        // The same index means different things in the two lists: with fingerprint, 1 is Set
        // Fingerprint and 2 is Remove. Without it, 1 is Remove. The host must check the status (0
        // or 1) to decode the index correctly.
        if (fingerprintHelper.fingerprintSupported()) {
            builder.setItems(items_with_fingerprint, (dialog, index_selected) ->
                    setupSecurityMethodDialogInterface.setupSecurityMethodDialogListItemClicked(index_selected, 0));
        } else {
            builder.setItems(items_without_fingerprint, (dialog, index_selected) ->
                    setupSecurityMethodDialogInterface.setupSecurityMethodDialogListItemClicked(index_selected, 1));
        }
        return builder.create();
    }
}
