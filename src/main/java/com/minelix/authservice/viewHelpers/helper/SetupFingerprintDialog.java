/*
 * Builds a two-button dialog whose title, message and button texts come from the fragment
 * arguments, and reports clicks to the hosting context, which onAttach casts to
 * SetupFingerprintDialogInterface. The caller must set arguments before showing the dialog,
 * because onCreateDialog reads them without a null check. Each click passes back the TYPE argument
 * along with 2 for the positive button or 0 for the negative one.
 */
package com.minelix.authservice.viewHelpers.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

public class SetupFingerprintDialog extends DialogFragment
{
    public interface SetupFingerprintDialogInterface
    {
        void setupFingerprintDialogButtonClicked( int type, int button );
    }

    private SetupFingerprintDialogInterface setupFingerprintDialogInterface;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            // A context that does not implement the interface leaves the field null after the
            // trace is printed.
            setupFingerprintDialogInterface = (SetupFingerprintDialogInterface) context;
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle arguments = getArguments();
        // getInt returns 0 when TYPE is absent.
        int type = arguments.getInt("TYPE");
        String title = arguments.getString("DIALOG_TITLE");
        String message = arguments.getString("DIALOG_MESSAGE");
        String positiveButton = arguments.getString("DIALOG_POSITIVE_BTN");
        String negativeButton = arguments.getString("DIALOG_NEGATIVE_BTN");

        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        builder.setTitle( title );
        builder.setMessage( message );
        builder.setPositiveButton( positiveButton, (dialogInterface, i) ->
                {
                    setupFingerprintDialogInterface.setupFingerprintDialogButtonClicked( type, 2 );
                    dismiss();
                } );

        builder.setNegativeButton( negativeButton, (dialogInterface, i) ->
                {
                    setupFingerprintDialogInterface.setupFingerprintDialogButtonClicked( type, 0 );
                    dismiss();
                } );
        AlertDialog dialog = builder.create();
        // An outside tap will not close the dialog, since that would skip the button callbacks.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
