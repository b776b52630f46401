/*
 * Asks the user to confirm deleting one TotpData entry and, on the positive button, hands that
 * same entry back to the host activity through ConfirmDeleteListItemDialogInterface. show() stores
 * the entry as a Parcelable in the fragment arguments. onCreateDialog reads it back into
 * currentTotpData, which the positive handler then passes on. The negative button only closes the
 * dialog.
 */
package com.minelix.authservice.viewHelpers.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.view.ContextThemeWrapper;

import com.minelix.authservice.R;
import com.minelix.authservice.models.TotpData;

public class ConfirmDeleteListItemDialog extends DialogFragment {

    private TotpData currentTotpData;

    public interface ConfirmDeleteListItemDialogInterface {
        void confirmDeleteListItemDialogButtonClicked(TotpData totpData);
    }

    private ConfirmDeleteListItemDialogInterface confirmDeleteListItemDialogInterface;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host does not implement the interface, the cast throws; the exception is printed
        // and the field stays null.
        try {
            confirmDeleteListItemDialogInterface = (ConfirmDeleteListItemDialogInterface) activity;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void show(FragmentManager fragmentManager, TotpData totpData) {

        ConfirmDeleteListItemDialog dialog = new ConfirmDeleteListItemDialog();
        Bundle arguments = new Bundle();
        arguments.putParcelable("TOTP_DATA", totpData);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, (String) null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // show() puts the TotpData into the arguments under "TOTP_DATA".
        currentTotpData = getArguments().getParcelable("TOTP_DATA");
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogTheme));
        // The message string is parsed as HTML. The overload that takes flags exists from Android
        // N, so older versions use the one-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setTitle(R.string.app_confirm_delete_dialog_title_text)
                    .setMessage(Html.fromHtml(getString(R.string.app_confirm_delete_dialog_message_text), Html.FROM_HTML_MODE_LEGACY));
        } else {
            builder.setTitle(R.string.app_confirm_delete_dialog_title_text)
                    .setMessage(Html.fromHtml(getString(R.string.app_confirm_delete_dialog_message_text)));

        }

        builder.setPositiveButton(
                R.string.app_confirm_delete_dialog_positive_text, (dialog, which) -> {
                    confirmDeleteListItemDialogInterface.confirmDeleteListItemDialogButtonClicked(currentTotpData);
                    dismiss();
                });
        // The empty handler is still needed for the button to appear; AlertDialog closes itself
        // after any button press.
        builder.setNegativeButton(
                R.string.app_confirm_delete_dialog_negative_text, (dialog, which) -> {
                });

        builder.setIcon(R.drawable.alert_dialog_icon);

        return builder.create();

    }
}
