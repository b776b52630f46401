/*
 * Shows a single-choice list of four export options under a custom inflated title and reports the
 * chosen row's index to the hosting activity, which onAttach casts to ExportDataInterface. Tapping
 * a row only records the selection; the callback fires when Continue is pressed.
 */
package com.minelix.authservice.viewHelpers.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.minelix.authservice.R;

public class ExportDataDialog extends DialogFragment
{
    public interface ExportDataInterface
    {
        void exportDataChoiceClicked(int option);
    }

    private ExportDataInterface exportDataInterface;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // If the activity does not implement the interface, the cast throws, the stack trace
            // is printed and the field stays null.
            exportDataInterface = (ExportDataInterface) activity;
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void show(Context context, FragmentManager fragmentManager)
    {
        final ExportDataDialog dialog = new ExportDataDialog();
        dialog.show(fragmentManager, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String[] exportDataOptionsArray = { "Cloud Sync (Recommended)", "Default location", "Custom location", "Share Backup" };
        // A one-element array lets the click lambda change the value. The -1 means nothing is
        // picked yet and matches the -1 checked item passed below, so no row starts selected.
        final Integer[] selectedValue = {-1};
        AlertDialog.Builder build = new AlertDialog.Builder(getActivity());

        build.setSingleChoiceItems(exportDataOptionsArray, -1, (dialog, which) ->
        {
            selectedValue[0] = which;
        });

        build.setPositiveButton("Continue", (dialog, which) ->
        {
            // Sends index 0 to 3 in array order, or -1 when Continue is pressed before any row is
            // tapped.
            exportDataInterface.exportDataChoiceClicked(selectedValue[0]);

        });

        build.setNegativeButton("Cancel", (dialog, which) ->
        {
            dialog.dismiss();
        });

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.backup_modal_title, null, false);
        build.setCustomTitle(view);

        return build.create();
    }
}
