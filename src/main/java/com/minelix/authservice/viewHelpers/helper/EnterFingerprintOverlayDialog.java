/*
 * Shows a full-screen dialog that listens for a fingerprint through FingerPrintAuthHelper and
 * reports the outcome to its host activity through EnterFingerprintOverlayDialogInterface. The
 * helper is created in onCreateDialog, started in onResume and stopped in onPause, so listening
 * runs only while the dialog is in the foreground; Clear restarts it. Helper callbacks swap the
 * fingerprint icon and show messages in an in-dialog text view, and success stops the helper,
 * dismisses and calls verified(). The back button and the Back key both end in backBtnClicked,
 * which skips the host when it does not implement the interface.
 */
package com.minelix.authservice.viewHelpers.helper;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.authservice.R;
import com.multidots.fingerprintauth.FingerPrintAuthCallback;
import com.multidots.fingerprintauth.FingerPrintAuthHelper;

/**
 * Full-screen overlay asking for an enrolled fingerprint. A match dismisses it and calls
 * verified(); Back or the back button calls enterFingerprintOverlayDialogBackBtnClicked().
 */
public class EnterFingerprintOverlayDialog extends DialogFragment implements FingerPrintAuthCallback {

    public interface EnterFingerprintOverlayDialogInterface {
        void enterFingerprintOverlayDialogBackBtnClicked();

        void verified();
    }

    private EnterFingerprintOverlayDialogInterface enterFingerprintOverlayDialogInterface;
    private FingerPrintAuthHelper fingerPrintAuthHelper;
    private ImageView fingerprintImageView;
    private TextView toastMsgTextView;

    public EnterFingerprintOverlayDialog() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If the activity does not implement the interface the cast throws, the trace is printed
        // and the field stays null; every call to the host checks for that null.
        try {
            enterFingerprintOverlayDialogInterface = (EnterFingerprintOverlayDialogInterface) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the view becomes the content of the Dialog built below.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.enter_fingerprint_overlay_dialog, null);

        fingerprintImageView = view.findViewById(R.id.fingerprint_image_view);
        toastMsgTextView = view.findViewById(R.id.enter_fp_dialog_toast_msg_text_view);
        toastMsgTextView.setVisibility(View.GONE);

        // Clear resets the screen and listens again
        view.findViewById(R.id.enter_fp_dialog_clear_contents_button).setOnClickListener(v -> {
            fingerprintImageView.setImageResource(R.drawable.activity_ico_fingerprint_192x192);
            toastMsgTextView.setVisibility(View.GONE);
            startAuth();
        });
        // dismiss() does not invoke onCancel, so the host hears about this press once, from here.
        view.findViewById(R.id.enter_fp_dialog_back_btn).setOnClickListener(v -> {
            dismiss();
            backBtnClicked();
        });

        // Created while the fragment builds its dialog, which happens before onResume, so
        // startAuth and onPause find this field set.
        fingerPrintAuthHelper = FingerPrintAuthHelper.getHelper(getActivity(), this);

        Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialogStyle);
        dialog.setContentView(view);
        // Only Back (onCancel) or the back button close it
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        startAuth();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops listening while the dialog is not in the foreground
        fingerPrintAuthHelper.stopAuth();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        backBtnClicked();
    }

    private void startAuth() {
        // Stopping before starting lets Clear call this while a session is already running.
        fingerPrintAuthHelper.stopAuth();
        fingerPrintAuthHelper.startAuth();
    }

    private void backBtnClicked() {
        if (enterFingerprintOverlayDialogInterface != null) {
            enterFingerprintOverlayDialogInterface.enterFingerprintOverlayDialogBackBtnClicked();
        }
    }

    private void placeToastMessage(String msgString) {
        toastMsgTextView.setText(msgString);
        toastMsgTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Without hardware or an enrolled finger the check cannot pass; only Back leaves.
     */
    @Override
    public void onNoFingerPrintHardwareFound() {
        placeToastMessage(getString(R.string.fp_not_valid));
    }

    @Override
    public void onNoFingerPrintRegistered() {
        placeToastMessage(getString(R.string.fp_not_valid));
    }

    @Override
    public void onBelowMarshmallow() {
        placeToastMessage(getString(R.string.fp_not_valid));
    }

    @Override
    public void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject) {
        // The helper is stopped here and again by onPause after the dismiss; verified() comes
        // last, once the dialog is already closing.
        fingerprintImageView.setImageResource(R.drawable.activity_ico_fingerprint_correct_192x192);
        fingerPrintAuthHelper.stopAuth();
        dismiss();
        if (enterFingerprintOverlayDialogInterface != null) {
            enterFingerprintOverlayDialogInterface.verified();
        }
    }

    @Override
    public void onAuthFailed(int errorCode, String errorMessage) {
        // The message and the incorrect icon stay until Clear resets them.
        placeToastMessage(getString(R.string.authentication_error_msg));
        fingerprintImageView.setImageResource(R.drawable.activity_ico_fingerprint_incorrect_192x192);
    }
}
