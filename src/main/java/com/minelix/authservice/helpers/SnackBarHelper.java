/*
 * Shows a CafeBar message tinted by type: 0 uses colorPrimary and 1 uses colorAccent.
 */
package com.minelix.authservice.helpers;

import android.content.Context;

import com.minelix.authservice.R;
import com.danimahardhika.cafebar.CafeBar;
import com.danimahardhika.cafebar.CafeBarTheme;

public class SnackBarHelper {
    Context context;

    public SnackBarHelper(Context context) {
        this.context = context;
    }

    public void showSnackbar(String message, int type) {


        // Any type other than 0 or 1 matches no case, so nothing is shown.
        switch (type){
            case 0:
                CafeBar.builder(context)
                        .theme(CafeBarTheme.Custom(context.getResources().getColor(R.color.colorPrimary)))
                        .content(message).show();
                break;

            case 1:
                CafeBar.builder(context)
                        .theme(CafeBarTheme.Custom(context.getResources().getColor(R.color.colorAccent)))
                        .content(message).show();
                break;

        }

    }


}
