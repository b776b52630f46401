/*
 * Lets the user pick one of the device's cameras from a single-choice list built from the Camera2
 * ID list, with each entry labelled by its lens direction. When OK is pressed, the chosen list
 * index goes to the host activity through CameraSelectorDialogListener. The list's click handler
 * writes the selection to the cameraId field and the OK handler reads it there. setRetainInstance
 * keeps the fragment, and with it the selection, when the activity is re-created. If camera access
 * fails, a plain dialog showing the error message is returned instead.
 */
package com.minelix.authservice.viewHelpers.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Bundle;

import com.minelix.authservice.R;

public class CameraSelectorDialogFragment extends DialogFragment {

    public interface CameraSelectorDialogListener {
        void onCameraSelected(int cameraId);
    }

    /**
     * List index of the selected camera, not the Camera2 ID string. It starts at 0, so the first
     * listed camera is preselected.
     */
    private int cameraId;

    private CameraSelectorDialogListener cameraSelectorDialogListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity is the listener when it implements CameraSelectorDialogListener.
        if (activity instanceof CameraSelectorDialogListener)
            cameraSelectorDialogListener = (CameraSelectorDialogListener) activity;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());

        // Without a listener there is nothing to report to, so the fragment dismisses itself and
        // returns no dialog.
        if(cameraSelectorDialogListener == null) {
            dismiss();
            return null;
        }

        try {
            CameraManager cameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
            String[] rawCameraList = cameraManager.getCameraIdList();
            String[] cameraNames = new String[rawCameraList.length];
            int checkedItem = 0;

            for(int i = 0; i < cameraNames.length; i++) {
                Integer facing = cameraManager.getCameraCharacteristics(rawCameraList[i]).
                        get(CameraCharacteristics.LENS_FACING);
                if(facing != null && facing == CameraMetadata.LENS_FACING_FRONT) {
                    cameraNames[i] = "Front Facing";
                } else if(facing != null && facing == CameraMetadata.LENS_FACING_BACK) {
                    cameraNames[i] = "Rear Facing";
                } else {
                    // A camera whose facing is null, or neither front nor back, is labelled with
                    // the list index i, not with its ID string.
                    cameraNames[i] = "Camera ID: " + i;
                }

                // Makes the preselected row equal to cameraId when that is a valid index. With two
                // cameras and cameraId 1, row 1 is checked; with cameraId 5 no index matches, so
                // row 0 stays checked.
                if(i == cameraId) {
                    checkedItem = i;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.select_camera)
                    .setSingleChoiceItems(cameraNames, checkedItem, (dialogInterface, which) -> {
                        // Only records the tap. Nothing is reported until OK is pressed, and
                        // Cancel leaves the listener uncalled.
                        cameraId = which;
                    })
                    // Set the action buttons
                    .setPositiveButton(R.string.ok_button, (dialogInterface, id) -> {
                        // Report the chosen camera to the listener
                        if (cameraSelectorDialogListener != null) {
                            cameraSelectorDialogListener.onCameraSelected(cameraId);
                        }
                    }).setNegativeButton(R.string.cancel_button, (dialogInterface, id) -> {
                        // Do nothing
                    });

            return builder.create();

        } catch (CameraAccessException e) {
            e.printStackTrace();
            dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.select_camera).setMessage(e.getMessage()).setPositiveButton(R.string.ok_button, null).create();
        }

        // Reached only after a CameraAccessException. A dialog with the camera error is returned.
        return dialog;
    }
}
