/*
 * Builds a one-button alert from the fourth welcome slide's heading and description strings, with
 * no callback to any host.
 */
package com.minelix.authservice.viewHelpers.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.view.ContextThemeWrapper;

import com.minelix.authservice.R;

/**
 * Tells the user the welcome tutorial is finished. OK only closes it.
 */
public class TutorialCompleteOverlayDialog extends DialogFragment {

    public TutorialCompleteOverlayDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The ContextThemeWrapper applies AlertDialogTheme to this framework AlertDialog; OK calls
        // dismiss on the fragment so the fragment ends together with the dialog.
        return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogTheme))
                .setTitle(R.string.slide_4_heading)
                .setMessage(R.string.slide_4_description)
                .setPositiveButton(R.string.ok_button, (dialog, which) -> dismiss())
                .create();
    }
}
