/*
 * Turns a TOTP entry passed in the launching intent into an otpauth URL, draws it as a QR code
 * with ZXing, and shows it next to the secret. onCreate applies the theme, optionally blocks
 * screenshots, finds the views, fills them from the intent, and then stores the application
 * context and the displayed secret in fields. Three tap handlers read those two fields when
 * tapped, not when registered. If the QR bitmap cannot be built, the activity shows a toast and
 * closes.
 */
package com.minelix.authservice.controllers.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.minelix.authservice.R;
import com.minelix.authservice.helpers.AppDefaultHelper;
import com.minelix.authservice.helpers.ClipboardHelper;
import com.minelix.authservice.helpers.EncodeDecodeHelper;
import com.minelix.authservice.models.TotpData;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.Objects;

public class DisplayQRData extends AppCompatActivity {

    private Button copyButton;
    private ImageView imageViewQRCode;
    private TextView secretKeyTextView;
    private String code;
    private Context context;
    private EncodeDecodeHelper encodeDecodeHelper = new EncodeDecodeHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppDefaultHelper appDefaultHelper = new AppDefaultHelper(this);
        // The theme must be set before setContentView so the inflated layout picks it up.
        setTheme(appDefaultHelper.setAppTheme());
        setContentView(R.layout.activity_display_qrdata);
        //Screenshot protection
        if (AppDefaultHelper.isScreenShotEnable(this)) {
            // FLAG_SECURE keeps the window's contents, including the QR code and secret, out of
            // screenshots and non-secure displays.
            disableScreenShot();
        }
        imageViewQRCode = findViewById(R.id.activity_display_qr_code_image_view);
        secretKeyTextView = findViewById(R.id.activity_display_qr_code_secret_key);
        copyButton = findViewById(R.id.activity_display_qr_code_button);
        ImageView backButton = findViewById(R.id.activity_qr_dispalay_toolbar_back_button);
        prefillValuesIfAvailable();
        context = getApplicationContext();
        backButton.setOnClickListener((v) -> {
            onBackPressed();
        });
        // This runs after prefillValuesIfAvailable, so it holds the secret that method wrote into
        // the text view.
        code = secretKeyTextView.getText().toString();
    }

    private void disableScreenShot() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    private void prefillValuesIfAvailable() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            TotpData totpData = bundle.getParcelable("TOTP_DATA");
            // requireNonNull throws if the extras exist but carry no "TOTP_DATA" parcelable, so
            // the activity fails instead of showing an empty code.
            String accountName = Objects.requireNonNull(totpData).getName();
            String secret = encodeDecodeHelper.invert(totpData.getKey());
            String issuer = totpData.getIssuer();
            String otpauthUrl = generateUrl(accountName, secret, issuer);
            Bitmap bitmap = null;
            try {
                bitmap = TextToImageEncode(otpauthUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null bitmap covers both failure paths, so a single check decides between closing
            // and filling the views.
            if (bitmap == null) {
                Toast.makeText(this, "Error generating QR code ", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                secretKeyTextView.setText(secret);
                imageViewQRCode.setImageBitmap(bitmap);
                imageViewQRCode.setOnClickListener((v) -> {
                    ClipboardHelper clipboardHelper = new ClipboardHelper();
                    // All three handlers copy the same `code` field, which is set once onCreate
                    // has finished.
                    clipboardHelper.copyToClipboard(context, code, 1);
                });
                copyButton.setOnClickListener((v) -> {
                    ClipboardHelper clipboardHelper = new ClipboardHelper();
                    clipboardHelper.copyToClipboard(context, code, 1);
                });
                secretKeyTextView.setOnClickListener((v) -> {
                    ClipboardHelper clipboardHelper = new ClipboardHelper();
                    clipboardHelper.copyToClipboard(context, code, 1);
                });
            }
        }
    }

    private String generateUrl(String accountName, String secret, String issuer) {
        // Only the account name and issuer are percent-encoded; the secret is appended as given.
        return ("otpauth://totp/" + Uri.encode(accountName) + "?secret=" + secret + "&issuer=" + Uri.encode(issuer));
    }

    Bitmap TextToImageEncode(String value) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            // Requests a 200 by 200 pixel QR matrix, which BarcodeEncoder turns into a bitmap of
            // that size.
            BitMatrix bitMatrix = multiFormatWriter.encode(value, BarcodeFormat.QR_CODE, 200, 200);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            return barcodeEncoder.createBitmap(bitMatrix);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }
}
