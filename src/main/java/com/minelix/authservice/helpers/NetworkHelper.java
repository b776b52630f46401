/*
 * Checks for an active network through ConnectivityManager. When there is none, isConnected shows
 * a short toast with the internet error message before returning false, and the private check
 * stays silent.
 */
package com.minelix.authservice.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.minelix.authservice.R;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;

public class NetworkHelper {

    private Context context;
    private ToastMaker toastMaker;

    public NetworkHelper(Context context) {
        this.context = context;
        toastMaker = new ToastMaker(context);
    }

    public boolean isConnected() {

        boolean connected = isNetworkAvailable();

        if (!connected) {
            toastMaker.makeToast(context.getString(R.string.internet_error_string), Toast.LENGTH_SHORT);
        }

        return connected;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available. With no active network the
        // result is false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
