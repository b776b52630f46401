/*
 * Lets the user make a fingerprint the app's lock. FingerPrintAuthHelper listens for a finger, and
 * a good read shows the clear and confirm buttons. Confirm opens a dialog about replacing earlier
 * credentials, and that dialog's callback saves the security flags and returns RESULT_OK with
 * SECURITY_TYPE 1. fingerprintSet is the shared state that links the scan callbacks to the confirm
 * button. The listener is started in onCreate, onResume, clearFingerprint and verified, and
 * stopped in onPause. The close button, the back key and goBack all leave through gotoMain, which
 * reopens GeneralSettingsActivity.
 */
package com.minelix.authservice.controllers.settings;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.helpers.AppDefaultHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.fingerprintScanner.classes.FingerprintHandler;
import com.minelix.authservice.viewHelpers.helper.CustomTextViewOpenSans;
import com.minelix.authservice.viewHelpers.helper.EnterFingerprintOverlayDialog;
import com.minelix.authservice.viewHelpers.helper.EnterPinOverlayDialog;
import com.minelix.authservice.viewHelpers.helper.SetupFingerprintDialog;
import com.multidots.fingerprintauth.FingerPrintAuthCallback;
import com.multidots.fingerprintauth.FingerPrintAuthHelper;

public class SetupFingerprintActivity extends BaseActivity
        implements View.OnClickListener, EnterPinOverlayDialog.EnterPinOverlayDialogInterface,
        EnterFingerprintOverlayDialog.EnterFingerprintOverlayDialogInterface,
        SetupFingerprintDialog.SetupFingerprintDialogInterface, FingerPrintAuthCallback
{
    /*
        Variables
     */

    private int defaultWidth;
    /**
     * Starts from the stored fingerprint flag and turns true after a good scan. The confirm button
     * reads it to choose between opening the replace dialog and showing an error.
     */
    private boolean fingerprintSet = false;
    private Context context;
    private SharedPrefsHelper sharedPrefsHelper;
    private FingerprintHandler fingerprintHandler;
    private ImageView fingerprintImageView;
    private Button clearButton, confirmButton;
    private CustomTextViewOpenSans toastMsgTextView;
    /**
     * Holds the current listener. initializeEngine stops it and puts a new one here, so only one
     * listener is kept at a time.
     */
    private FingerPrintAuthHelper fingerPrintAuthHelper;

    /*
        Activity Life Cycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the views inflated from the layout use it.
        setTheme(new AppDefaultHelper(this).setAppTheme());     // !! Set theme
        setContentView(R.layout.activity_setup_fingerprint);

        // Init toolbar
        Toolbar toolbar = findViewById(R.id.activity_setup_fingerprint_toolbar);
        setSupportActionBar(toolbar);

        // Init objects
        context = this;
        sharedPrefsHelper = new SharedPrefsHelper();

        // Init toolbar close button
        ImageView closeImageView = findViewById(R.id.activity_setup_fingerprint_toolbar_close_button);
        closeImageView.setOnClickListener(this);

        // Sharedpref
        getSharedPreferencesData();

        // Init UI
        initUI();

        // Fingerprint engine
        initializeEngine();
    }

    /**
     * Init UI
     */
    private void initUI() {
        fingerprintImageView = findViewById(R.id.fingerprint_image_view);
        clearButton = findViewById(R.id.activity_setup_fingerprint_clear_contents_button2);
        toastMsgTextView = findViewById(R.id.activity_setup_fingerprint_toast_msg_text_view);
        confirmButton = findViewById(R.id.activity_setup_fingerprint_confirm_contents_button2);

        // Not laid out yet, so getWidth() is still 0: measure the button's own width instead
        clearButton.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Saved so onAuthSuccess can give the button this width back when it is shown again after
        // being GONE.
        defaultWidth = clearButton.getMeasuredWidth();
        clearButton.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);

        clearButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Stops the running fingerprint engine, if any,
     * and starts a new one
     */
    private void initializeEngine(){

        // Stopping the old helper before getting a new one keeps an earlier listener from running
        // beside the new one, since several lifecycle and UI paths call this method.
        if(fingerPrintAuthHelper != null){
            fingerPrintAuthHelper.stopAuth();
        }

        fingerPrintAuthHelper = FingerPrintAuthHelper.getHelper(this, this);
        fingerPrintAuthHelper.startAuth();
    }

    /**
     * With false as the default, a device with no stored flag starts with fingerprintSet false.
     */
    private void getSharedPreferencesData() {

        // Retrieve if fingerprint replaces previous security params
        fingerprintSet = sharedPrefsHelper.getSharedPrefs(context, "APP_SECURITY_IS_FINGERPRINT", false);

    }

    /**
     * status true returns RESULT_OK with SECURITY_TYPE 1 and saves the fingerprint flags; false
     * returns RESULT_CANCELED. The result is set before gotoMain calls finish, which is when it
     * reaches the caller.
     */
    private void goBack(boolean status) {

        // Release the engine
        releaseFingerprint();

        // Instantiate a new Intent
        Intent intent = new Intent();
        if (status) {

            // Once we set the new fingerprint - we will delete pin if exists
            // and return the type in setup

            intent.putExtra("SECURITY_TYPE", 1);
            setResult(RESULT_OK, intent);
            saveSecurityParams();

        } else {
            setResult(RESULT_CANCELED, intent);
        }


        // Here we go back :(
        gotoMain();
    }

    private void launchSetupFingerprintDialog(String title, String message, String positiveBtnText, String negativeBtnText) {
        SetupFingerprintDialog dialog = new SetupFingerprintDialog();
        Bundle args = new Bundle();
        // TYPE 2 is the value setupFingerprintDialogButtonClicked checks, so the dialog's button
        // press is routed back to this screen's handling.
        args.putInt("TYPE", 2);
        args.putString("DIALOG_TITLE", title);
        args.putString("DIALOG_MESSAGE", message);
        args.putString("DIALOG_POSITIVE_BTN", positiveBtnText);
        args.putString("DIALOG_NEGATIVE_BTN", negativeBtnText);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), null);
    }

    /**
     * Release the engine while user exits activity
     */
    private void releaseFingerprint() {

        if (fingerprintHandler != null) {
            fingerprintHandler.releaseFingerprint();
            fingerprintHandler = null;
        }

    }

    @Override
    public void onBackPressed() {
        // Back skips goBack, so setResult is never called and the caller gets Android's default
        // RESULT_CANCELED.
        gotoMain();
    }

    private void gotoMain() {
        Intent intent = new Intent(context, GeneralSettingsActivity.class);
        // CLEAR_TOP brings an existing GeneralSettingsActivity forward and removes the activities
        // above it in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops listening while the screen is in the background; onResume starts a new listener.
        fingerPrintAuthHelper.stopAuth();
    }

    /**
     * Turning fingerprint on turns the PIN flag off and overwrites the stored PIN with an empty
     * string, so the two methods are never both marked active.
     */
    private void saveSecurityParams() {

        // Store default info
        sharedPrefsHelper.setSharePrefs(context, "APP_SECURITY_SET", true);
        sharedPrefsHelper.setSharePrefs(context, "APP_SECURITY_IS_FINGERPRINT", true);
        sharedPrefsHelper.setSharePrefs(context, "APP_SECURITY_IS_PIN", false);
        sharedPrefsHelper.setSharePrefs(context, "APP_SECURITY_PIN", "");
    }

    /**
     * Puts the screen back to its state before a scan and starts a new listener for another try.
     */
    private void clearFingerprint() {
        fingerprintSet = false;

        // Return default image
        fingerprintImageView.setImageResource(R.drawable.activity_ico_fingerprint_192x192);

        // Clear the button
        clearButton.setVisibility(View.GONE);

        // Hide the confirm button
        confirmButton.setVisibility(View.GONE);

        // Clear the msg
        toastMsgTextView.setText("");
        toastMsgTextView.setVisibility(View.GONE);

        // Init engine
        initializeEngine();
    }

    private void placeToastMessage(String msgString, boolean isBad) {
        toastMsgTextView.setVisibility(View.VISIBLE);
        toastMsgTextView.setText(msgString);
        if (isBad) {
            // Failures are shown in the accent color and success in the primary color.
            toastMsgTextView.setTextColor(context.getResources().getColor(R.color.colorAccent));
        } else {
            toastMsgTextView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        switch (id) {

            case R.id.activity_setup_fingerprint_toolbar_close_button:

                // Go back with RESULT_CANCELLED intent
                goBack(false);

                break;

            case R.id.activity_setup_fingerprint_confirm_contents_button2:

                // fingerprintSet is true after a good scan or when loaded from prefs. In that case
                // the replace dialog opens; otherwise an error message is shown.
                if (fingerprintSet) {

                    // Launch dialog and confirm if user wants to replace fingerprint
                    launchSetupFingerprintDialog(getString(R.string.replace_previous_credentials_dialog_title),
                            getString(R.string.replace_previous_credentials_dialog_message),
                            getString(R.string.replace_previous_credentials_dialog_positive_btn),
                            getString(R.string.replace_previous_credentials_dialog_negative_btn));
                } else {

                    // Proper message please
                    placeToastMessage(getString(R.string.fp_not_valid), true);
                }

                break;

            case R.id.activity_setup_fingerprint_clear_contents_button2:
                clearFingerprint();
                break;

            default:
                break;
        }
    }

    @Override
    public void enterPinOverlayDialogBackBtnClicked() {

        goBack(false);
    }

    @Override
    public void enterFingerprintOverlayDialogBackBtnClicked() {

        goBack(false);
    }

    @Override
    public void setupFingerprintDialogButtonClicked(int type, int action) {

        switch (type) {

            // Only type 2 with action 2 does anything. Every other pair leaves the screen
            // unchanged.
            case 2:

                switch (action) {
                    case 2:

                        // set contents already set to true
                        fingerprintSet = true;

                        // __Understood__ discard all previous info
                        goBack(true);

                        break;

                    default:
                        break;
                }

                break;
            default:

                break;
        }
    }

    /**
     * The FingerPrintAuthCallback cases for missing hardware, no enrolled finger and an old
     * Android version are left empty, so the screen just stays as it is.
     */
    @Override
    public void onNoFingerPrintHardwareFound() {

    }

    @Override
    public void onNoFingerPrintRegistered() {

    }

    @Override
    public void onBelowMarshmallow() {

    }

    @Override
    public void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject) {

        // set contents already set
        fingerprintSet = true;

        // Place Toast Message
        placeToastMessage(getString(R.string.authentication_success_msg_string), false);

        // Show the button
        clearButton.setVisibility(View.VISIBLE);
        // Gives back the width measured in initUI when the button first becomes visible.
        clearButton.setWidth(defaultWidth);

        // Show confirm button
        confirmButton.setVisibility(View.VISIBLE);

        // Change Image to correct!!!!
        fingerprintImageView.setImageResource(R.drawable.activity_ico_fingerprint_correct_192x192);

    }

    @Override
    public void onAuthFailed(int errorCode, String errorMessage) {

        // Only the message and icon change; fingerprintSet and the buttons stay as they were.
        placeToastMessage(getString(R.string.authentication_error_msg), true);

        fingerprintImageView.setImageResource(R.drawable.activity_ico_fingerprint_incorrect_192x192);

    }

    @Override
    public void verified() {

        // Starts a fresh listener after the verified callback from a dialog.
        initializeEngine();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens again after onPause stopped it
        initializeEngine();
    }
}
