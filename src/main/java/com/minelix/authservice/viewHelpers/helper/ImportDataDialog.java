/*
 * Lists two restore options in a titled dialog and forwards the tapped row's index to the hosting
 * activity, which onAttach casts to ImportDataInterface.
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

public class ImportDataDialog extends DialogFragment
{
  public interface ImportDataInterface {
    void importDataChoiceClicked( int option );
  }

  private ImportDataInterface importDataInterface;

  @Override
  public void onAttach( Activity activity ) {
    super.onAttach( activity );
    try {
      // On a failed cast the exception is printed and the field remains null.
      importDataInterface = (ImportDataInterface) activity;
    } catch ( Exception e ) {
      e.printStackTrace();
    }
  }

  public static void show( Context context, FragmentManager fragmentManager ) {
    final ImportDataDialog dialog = new ImportDataDialog();
    dialog.show( fragmentManager, null );
  }

  @Override
  public Dialog onCreateDialog( Bundle savedInstanceState ) {
    String[] importDataOptionsArray = { "Restore from default location", "Restore from other location" };
    AlertDialog.Builder build = new AlertDialog.Builder( getActivity() );
    build
            .setTitle( R.string.choose_import_title )
            .setItems( importDataOptionsArray,
                    ( dialog, which ) -> {
                      // which is 0 for the default location and 1 for the other location; a
                      // setItems list dismisses itself after the tap.
                      importDataInterface.importDataChoiceClicked( which );
                    } );
    return build.create();
  }
}
