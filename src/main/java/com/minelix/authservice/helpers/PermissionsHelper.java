package com.minelix.authservice.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;

import com.minelix.authservice.constant.IntentCodes;

public class PermissionsHelper {

    private Context context;

    /**
     * The context must be an Activity, which receives the permission result.
     */
    public PermissionsHelper(Context context) {
        this.context = context;
    }

    /**
     * The result arrives in onRequestPermissionsResult with IntentCodes.REQUEST_CAMERA (301).
     */
    public void askForCameraPermissions() {
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA},
                IntentCodes.REQUEST_CAMERA);
    }
}
