package com.minelix.authservice.controllers.qrScanner;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.Toast;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.google.android.gms.vision.barcode.Barcode;

import info.androidhive.barcode.BarcodeReader;

import java.util.List;

/**
 * Offers access to User QR camera for
 * scanning QR code.
 */
public class QRCodeScannerActivity extends BaseActivity implements BarcodeReader.BarcodeReaderListener {

    // Private vars
    private BarcodeReader barcodeReader;
    private SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_scanner);

        // The layout must declare a BarcodeReader fragment under this id. Any other fragment type
        // fails this cast, and a missing one leaves the reader null.
        barcodeReader =
                (BarcodeReader)getSupportFragmentManager().findFragmentById(R.id.qr_code_scanner_fragment);
    }

    /**
     * Event that run when user successfully scanned QR Code
     * @param barcode result {@link Barcode}
     */
    @Override
    public void onScanned(Barcode barcode) {

        try {
            // Any exception is only printed, so the activity stays open and no result is set.
            goBack(barcode.displayValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Preparing intent and object for new activity
     * will trigger the return of instances from QRCodeScannerActivity
     * @param result scan data of QRCode
     */
    private void goBack(String result){

        // Prepare the intent which will be triggered
        Intent intent = new Intent();

        // Set indicator to hide show case as we successfully scanned first key
        setShowcaseRun();

        // Add scanned result into intent
        intent.putExtra("QR_SCAN_RESULT", result);

        // Trigger setResult to return values
        this.setResult(RESULT_OK, intent);
        // The result is set before finish() so the caller receives RESULT_OK together with the
        // "QR_SCAN_RESULT" extra.
        this.finish();
    }


    @Override
    public void onScannedMultiple(List<Barcode> barcodes) {
    }

    @Override
    public void onBitmapScanned(SparseArray<Barcode> sparseArray) {
    }

    /**
     * Finishing without setResult gives the caller the default RESULT_CANCELED.
     */
    @Override
    public void onCameraPermissionDenied() {
        // User required to accept Camera permission
        finish();
    }

    @Override
    public void onScanError(String errorMessage) {
        // Only a toast is shown; the activity stays open.
        Toast.makeText(getApplicationContext(), "Error occurred while scanning " + errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Indicator that show case not need to run when first key added
     * is from scanner
     */
    private void setShowcaseRun(){
        // The key is spelled as it stands here and must match wherever the flag is read. Writing
        // false marks the showcase as already run.
        sharedPrefsHelper.setSharePrefs(this, "SHOWCASE_FIREST_RUN", false);
    }


}
