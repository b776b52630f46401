/*
 * Shows a form for adding an authenticator account by hand, or for editing one when the launching
 * intent carries any extras. In edit mode the fields are filled from a passed TotpData and the key
 * field is locked; in add mode, typing an issuer suggests a matching icon and label. The icon
 * comes either from the built-in drawable set or from an image picked from storage, which is
 * scaled down and saved locally; the chosen icon state lives in fields until save. Saving
 * validates the form and returns a result intent, and edit mode can also show QR data or delete
 * the account and return home.
 */
package com.minelix.authservice.controllers.home;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.helpers.AccountToIconMapper;
import com.minelix.authservice.helpers.AppDefaultHelper;
import com.minelix.authservice.helpers.BitmapHelper;
import com.minelix.authservice.helpers.EncodeDecodeHelper;
import com.minelix.authservice.helpers.FilePathUtil;
import com.minelix.authservice.helpers.HashImageHelper;
import com.minelix.authservice.helpers.StaticListHelper;
import com.minelix.authservice.helpers.StringHelper;
import com.minelix.authservice.helpers.TOTPHelper;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.viewHelpers.helper.ChangeIconDialog;
import com.minelix.authservice.viewHelpers.helper.PickIconDialog;
import com.minelix.authservice.viewHelpers.helper.SelectLabelDialogHelper;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class EnterKeyManuallyActivity extends BaseActivity implements View.OnClickListener, ChangeIconDialog.ChangeIconDialogInterface, PickIconDialog.PickIconDialogInterface, SelectLabelDialogHelper.SelectLabelInterface {

    private ImageView accountIconImageView;
    private EditText enterAccountEditText;
    private EditText enterKeyEditText;
    private EditText enterIssuerEditText;

    private ImageView toolbarCloseButton;
    private ImageView toolbarDeleteButton;
    private TextView activityTitle;


    private TextView changeIconButton;
    private TextView saveKeyBtn;

    private ToastMaker toastMaker;
    private LinearLayout viewQRcodeLayout;

    /* File name of the stored custom icon, built from the account name and a timestamp */
    private String fileName;

    private String ownerName;

    /**
     * Read from the EDIT_KEY_MODE extra; goBack branches on this flag, not on editModeEnabled, to
     * choose between returning an updated TotpData and returning separate new-account fields.
     */
    private boolean editKeyEnabled = false;

    /**
     * Set whenever the launching intent has any extras. It decides whether the issuer watcher is
     * attached and whether a failed save clears originalKey.
     */
    private boolean editModeEnabled = false;

    /**
     * Path returned by bitmapHelper.storeBitmapLocally for a gallery image. It is used together
     * with fileName to load the bitmap again later.
     */
    private String iconPath;

    /* Boolean flag used to check whether to set account icon drawable (from hashmap)
    or to set downloaded image (from uri) */
    private boolean setIconFromDrawable = true;

    private BitmapHelper bitmapHelper;

    /**
     * Key into the drawable map chosen in the icon picker, or the stored label when the user never
     * touched the icon.
     */
    private String iconLabel;

    /**
     * positionInStaticList, position, type and widgetFlag are read from the edit-mode extras and
     * are only handed back unchanged in the result intent.
     */
    private int positionInStaticList = 0;

    private int position = 0;

    private int type = 0;

    /**
     * In edit mode this is replaced by the parcelable from the intent and later mutated in goBack.
     */
    private TotpData totpData = new TotpData();

    /**
     * Snapshot of totpData taken before any edit. If the clone throws, it stays a fresh TotpData.
     */
    private TotpData oldData = new TotpData();

    private EncodeDecodeHelper encodeDecodeHelper;

    private boolean widgetFlag = false;

    /**
     * Maps icon labels to drawable resource ids and is used to restore a stored icon in edit mode.
     */
    private HashMap<String, Integer> iconDrawableMap;

    private AccountToIconMapper accountToIconMapper;

    private LinearLayout selectParentLabel;
    private TextView labelNameTextView;
    private ImageView labelColorImageView;

    /**
     * Key that will be saved. In edit mode it is captured once from the field before the length
     * filter is installed; in add mode it stays null until the first save press.
     */
    private String originalKey = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppDefaultHelper appDefaultHelper = new AppDefaultHelper(EnterKeyManuallyActivity.this);
        // The theme must be set before setContentView so that the inflated views pick it up.
        setTheme(appDefaultHelper.setAppTheme());
        setContentView(R.layout.activity_enter_key_manually);

        //View
        initViews();

        //Helper
        initUtils();

        // Must run after initViews and initUtils, because it writes into the views and uses
        // encodeDecodeHelper and accountToIconMapper.
        prefillValuesIfAvailable();
        addClickListeners();
        // The watcher is attached only in add mode, and only after prefilling. That way, setting
        // the stored issuer in edit mode never overrides the saved icon or label.
        if (!editModeEnabled) {
            //Get the hashmap containing issuer name and their labels
            AppDefaultHelper issuerDefaultHelper = new AppDefaultHelper(EnterKeyManuallyActivity.this);
            HashMap<String, String> allIssuerCategory = issuerDefaultHelper.getAppIssuerCategory();
            enterIssuerEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The lowercased text is the lookup key for the issuer-to-label map. For
                    // example, typing "Mail" looks up "mail"; an unknown or empty label falls back
                    // to "other".
                    String inputted_issuer = enterIssuerEditText.getText().toString().toLowerCase();

                    if (inputted_issuer.length() > 0) {
                        if (allIssuerCategory != null) {
                            //Set account icon if available.
                            setAccountIcon(inputted_issuer);
                            //Map inputted issuer name to label in the hashmap to find corresponding label
                            String label = allIssuerCategory.get(inputted_issuer);

                            if (label != null && label.length() > 0) {
                                labelNameTextView.setText(StringHelper.toTitleCase(label));
                                // labelHash maps a label name to a colour string that
                                // Color.parseColor reads.
                                labelColorImageView.setColorFilter(Color.parseColor(labelHash.get(label)));
                            } else {
                                String other = "other";
                                labelNameTextView.setText(StringHelper.toTitleCase(other));
                                labelColorImageView.setColorFilter(Color.parseColor(labelHash.get(other)));
                            }
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    /**
     * Chooses the icon from the typed issuer: the trimmed, title-cased name must be a key of the
     * HashImageHelper map, or the placeholder is shown. Names that fail StringHelper.isValidString
     * leave the current icon unchanged.
     */
    private void setAccountIcon(String currentAccountName) {
        HashMap<String, Integer> accountDrawableHashMap = HashImageHelper.GetHashImages();
        if (accountDrawableHashMap == null) {
            return;
        }

        if (StringHelper.isValidString(currentAccountName)) {
            String title_cased_issuer_name = StringHelper.toTitleCase(currentAccountName.trim());

            if (accountDrawableHashMap.containsKey(title_cased_issuer_name)) {
                Drawable drawable = accountToIconMapper.getDrawableFromAccountName(title_cased_issuer_name);
                accountIconImageView.setBackground(drawable);
            } else {
                accountIconImageView.setBackground(getDrawable(R.drawable.gallery_placeholder_128x128));
            }
        }
    }

    /**
     * Only looks up views and the icon map; listeners are attached later in addClickListeners,
     * once the form has been prefilled.
     */
    private void initViews() {
        accountIconImageView = findViewById(R.id.account_icon_image_view);
        enterAccountEditText = findViewById(R.id.enter_account_name_edit_text);
        enterKeyEditText = findViewById(R.id.enter_key_edit_text);
        enterIssuerEditText = findViewById(R.id.enter_issuer_name_edit_text);

        toolbarCloseButton = findViewById(R.id.activity_enter_key_toolbar_close_button);
        toolbarDeleteButton = findViewById(R.id.activity_enter_key_toolbar_delete_button);
        activityTitle = findViewById(R.id.enter_key_manually_toolbar_title);

        saveKeyBtn = findViewById(R.id.save_account_btn);

        viewQRcodeLayout = findViewById(R.id.view_qr_code_layout);
        iconDrawableMap = HashImageHelper.GetHashImages();

        changeIconButton = findViewById(R.id.change_icon_btn);


        selectParentLabel = findViewById(R.id.select_label_parent);
        labelNameTextView = findViewById(R.id.select_label_name);
        labelColorImageView = findViewById(R.id.select_label_color);
    }

    private void initUtils() {
        encodeDecodeHelper = new EncodeDecodeHelper();
        bitmapHelper = new BitmapHelper(EnterKeyManuallyActivity.this);
        accountToIconMapper = new AccountToIconMapper(EnterKeyManuallyActivity.this);
        toastMaker = new ToastMaker(getApplicationContext());
    }

    /**
     * Every view here routes to onClick, which switches on the view id.
     */
    private void addClickListeners() {
        accountIconImageView.setOnClickListener(this);
        toolbarCloseButton.setOnClickListener(this);
        toolbarDeleteButton.setOnClickListener(this);
        changeIconButton.setOnClickListener(this);
        viewQRcodeLayout.setOnClickListener(this);
        saveKeyBtn.setOnClickListener(this);
        selectParentLabel.setOnClickListener(this);
    }

    /**
     * Any extras at all put the screen in edit mode. Without extras, the placeholder icon is shown
     * and the QR-code entry is hidden, so it can only be clicked while editing.
     */
    private void prefillValuesIfAvailable() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            editModeEnabled = true;
            activityTitle.setText(R.string.enter_key_manually_page_title_string);
            toolbarDeleteButton.setVisibility(View.VISIBLE);

            // In edit mode, the key is shown as a password and cannot be changed
            enterKeyEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            enterKeyEditText.setEnabled(false);
            enterKeyEditText.setTextColor(getResources().getColor(R.color.greyDisable));

            editKeyEnabled = extras.getBoolean("EDIT_KEY_MODE");
            totpData = extras.getParcelable("TOTP_DATA");
            try {
                // The untouched copy is compared with the edited data in goBack through
                // TOTPHelper.isAccountUnchanged.
                oldData = (TotpData) totpData.clone();
                totpData.getAccountHeaderLabel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            position = extras.getInt("POSITION");
            positionInStaticList = extras.getInt("POSITION_IN_STATIC_LIST");
            type = extras.getInt("TYPE");

            widgetFlag = extras.getBoolean("WIDGET_FLAG");

            ownerName = totpData.getName();
            setIconFromDrawable = totpData.isSetIconFromDrawable();
            String label = totpData.getAccountHeaderLabel();
            labelNameTextView.setText(StringHelper.toTitleCase(label));
            labelColorImageView.setColorFilter(Color.parseColor(labelHash.get(label)));
            // The stored key is passed through encodeDecodeHelper.invert before it is shown.
            String key = encodeDecodeHelper.invert(totpData.getKey());
            String issuer = totpData.getIssuer();
            String currentIconLabel = totpData.getIconLabel();
            String currentIconPath = totpData.getIconPath();
            String currentFileName = totpData.getFileName();
            enterAccountEditText.setText(ownerName);
            enterKeyEditText.setText(key);
            // originalKey is taken before setEditTextMaxLength. The second setText then runs
            // through the 32-character filter, so the field may show a shortened key while the
            // full one is kept for saving.
            originalKey = enterKeyEditText.getText().toString();
            setEditTextMaxLength();
            enterKeyEditText.setText(key);
            enterIssuerEditText.setText(issuer);
            // Stored icons come from one of two sources. A drawable is looked up first by icon
            // label and then by issuer name, falling back to the placeholder. A gallery image is
            // reloaded from its path and file name, and nothing is set if it is missing.
            if (setIconFromDrawable) {
                // Clears any foreground image so that a background drawable set below is not
                // covered.
                accountIconImageView.setImageResource(0);
                if (iconDrawableMap != null && iconDrawableMap.containsKey(currentIconLabel)) {
                    try {
                        accountIconImageView.setImageResource(iconDrawableMap.get(currentIconLabel));
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                } else {
                    Drawable drawable = accountToIconMapper.getDrawableFromAccountName(issuer);
                    /* If drawable is valid, set to accountIconImageView else use default placeholder*/
                    if (drawable != null) {
                        accountIconImageView.setBackground(drawable);
                    } else {
                        accountIconImageView.setImageResource(R.drawable.gallery_placeholder_128x128);
                    }
                }
            } else {
                Bitmap image = BitmapHelper.retrieveLocalBitmap(currentIconPath, currentFileName);
                if (image != null) {
                    Drawable drawableIcon = new BitmapDrawable(getResources(), image);
                    accountIconImageView.setBackground(drawableIcon);
                }
            }
        } else {
            accountIconImageView.setBackground(getDrawable(R.drawable.gallery_placeholder_128x128));
            viewQRcodeLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Installs a single LengthFilter of 32 characters, replacing any filters already on the key
     * field.
     */
    private void setEditTextMaxLength() {
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(32);
        enterKeyEditText.setFilters(fArray);
    }

    /**
     * From Android 13 (TIRAMISU) the document picker is launched directly. On older versions the
     * storage permission is checked first; if it is missing, the picker starts from
     * onRequestPermissionsResult once both permissions are granted.
     */
    private void launchGalleryDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            fireSelectFileIntent();
        } else if (ContextCompat.checkSelfPermission(EnterKeyManuallyActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 304 must match the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(EnterKeyManuallyActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 304);
        } else {
            fireSelectFileIntent();
        }
    }

    private void fireSelectFileIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/png", "image/jpeg", "image/jpg", "image/gif", "image/webp", "image/bmp"});
        startActivityForResult(intent, 202);
    }

    /**
     * Decodes the picked image in two passes: the first reads only the bounds, the second decodes
     * with a power-of-two inSampleSize. The file-path fallback runs only when the content-resolver
     * attempt throws; a null decode without an exception is returned as is.
     */
    private Bitmap getBitmapFromURI(Uri uri) {
        try {
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = true;
            InputStream inputStream = this.getContentResolver().openInputStream(uri);
            // With inJustDecodeBounds set, decodeStream returns no bitmap and only fills outWidth
            // and outHeight. The stream is consumed, so a new one is opened for the real decode.
            BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
            if (inputStream != null) {
                inputStream.close();
            }

            // Doubles the scale while both halved sides stay at least 200. For example, a 1000x800
            // image gives scale 2 (500 and 400), then 4 (250 and 200), then stops at 125; so
            // inSampleSize 4 decodes about 250x200.
            int scale = 1;
            while ((bitmapOptions.outWidth / scale / 2 >= 200) && (bitmapOptions.outHeight / scale / 2 >= 200)) {
                scale *= 2;
            }
            bitmapOptions.inSampleSize = scale;
            bitmapOptions.inJustDecodeBounds = false;
            inputStream = this.getContentResolver().openInputStream(uri);
            Bitmap bm = BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
            if (inputStream != null) {
                inputStream.close();
            }
            return bm;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            //Fall back to decoding the image from its file path
            String path = FilePathUtil.getPath(EnterKeyManuallyActivity.this, uri);
            if (path != null) {
                int scale = 1;
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(path, bitmapOptions);

                while ((bitmapOptions.outWidth / scale / 2 >= 200) && (bitmapOptions.outHeight / scale / 2 >= 200)) {
                    scale *= 2;
                }
                bitmapOptions.inSampleSize = scale;
                bitmapOptions.inJustDecodeBounds = false;
                return BitmapFactory.decodeFile(path, bitmapOptions);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Saving needs all three fields to pass StringHelper.isValidString and then
     * TOTPHelper.validateTotpData. Otherwise a toast is shown and, in add mode, originalKey is
     * cleared so the next press rereads the key field.
     */
    private void validateFormAndProceed(String name, String key, String issuer) {
        if (StringHelper.isValidString(name) && StringHelper.isValidString(key) && StringHelper.isValidString(issuer)) {
            if (TOTPHelper.validateTotpData(name, key, issuer)) {
                // All three are null only when no icon was picked in this session. The values
                // stored in totpData are then reused, so an edit that never touches the icon keeps
                // its old icon settings.
                if (iconLabel == null && fileName == null && iconPath == null) {
                    iconLabel = totpData.getIconLabel();
                    iconPath = totpData.getIconPath();
                    fileName = totpData.getFileName();
                    setIconFromDrawable = totpData.isSetIconFromDrawable();
                }
                try {
                    goBack(name, key, issuer, setIconFromDrawable, iconLabel, iconPath, fileName);
                } catch (Exception e) {
                    toastMaker.errorToast();
                }
            } else {
                toastMaker.makeToast("Invalid information", Toast.LENGTH_SHORT);
                if (!editModeEnabled) {
                    originalKey = null;
                }
            }
        } else {
            toastMaker.makeToast("Please check that the form is complete", Toast.LENGTH_SHORT);
            if (!editModeEnabled) {
                originalKey = null;
            }
        }
    }

    private void launchIconPickerFragment() {
        PickIconDialog.show(getFragmentManager());
    }

    private void launchChangeIconButtonDialog() {
        ChangeIconDialog.show(EnterKeyManuallyActivity.this, getFragmentManager());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results of the image picker launched with request code 202 are handled here.
        if (requestCode == 202) {
            if (resultCode == RESULT_OK) {
                try {
                    // A null data intent throws here and is only logged by the catch below.
                    Uri uri = data.getData();
                    Bitmap downloadedImage = getBitmapFromURI(uri);

                    if (uri != null) {
                        // The image is kept only if bitmapHelper.sizeAtMost500KiB accepts it.
                        // Otherwise nothing is stored and the previous icon settings stay.
                        if (bitmapHelper.sizeAtMost500KiB(downloadedImage)) {
                            Drawable drawable = new BitmapDrawable(getResources(), downloadedImage);
                            accountIconImageView.setImageResource(0);
                            accountIconImageView.setBackground(drawable);


                            // Seconds since the epoch are appended to the name to keep stored file
                            // names apart. For example, owner "mail" at second 12345 gives
                            // "mail12345"; a typed account "my mail" gives "mymail12345", since
                            // whitespace is stripped.
                            long nowEpoch = System.currentTimeMillis() / 1000L;

                            // If ownerName is valid, generate fileName from ownerName and date
                            // else generate from accountName and date, or from the date alone
                            if (StringHelper.isValidString(ownerName)) {
                                fileName = ownerName.concat(Long.toString(nowEpoch));
                            } else {
                                String accountName = Objects.requireNonNull(enterAccountEditText.getText()).toString().replaceAll("\\s+", "");
                                if (StringHelper.isValidString(accountName)) {
                                    fileName = accountName.concat(Long.toString(nowEpoch));
                                } else {
                                    fileName = Long.toString(nowEpoch);
                                }
                            }
                            // setIconFromDrawable is cleared only after the image is stored. A
                            // rejected or failed image leaves the previous icon choice in place.
                            iconPath = bitmapHelper.storeBitmapLocally(downloadedImage, fileName);
                            setIconFromDrawable = false;
                        } else {
                            Toast.makeText(EnterKeyManuallyActivity.this,"Image size must be less than 512 KB", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(EnterKeyManuallyActivity.this,"Error! File path not found, please try again", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (resultCode == RESULT_CANCELED) {
                return;
            } else {
                try {
                    Toast.makeText(EnterKeyManuallyActivity.this,"Sorry! Failed to select image", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 304) {
            // The request asked for both read and write storage, and the picker is launched only
            // when both are granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                fireSelectFileIntent();
            } else {
                Toast.makeText(EnterKeyManuallyActivity.this,"Permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Dispatches every click registered in addClickListeners. The icon image and the change-icon
     * button open the same dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_enter_key_toolbar_close_button:
                finish();
                break;
            case R.id.activity_enter_key_toolbar_delete_button:
                showDeleteDialog();
                break;
            case R.id.change_icon_btn:
            case R.id.account_icon_image_view:
                launchChangeIconButtonDialog();
                break;
            case R.id.save_account_btn:
                // In edit mode the key field is disabled, so the key loaded at start is reused. In
                // add mode originalKey starts null and the typed key is read here. In add mode it is
                // reset to null after a failed validation or an incomplete form, so the next save
                // reads the field again.
                if (originalKey == null || originalKey.equals("")) {
                    originalKey = enterKeyEditText.getText().toString();
                }
                // All whitespace is removed from the account name and the key, so "my mail"
                // becomes "mymail". The issuer is passed exactly as typed.
                validateFormAndProceed(Objects.requireNonNull(enterAccountEditText.getText()).toString().replaceAll("\\s+", ""), originalKey.replaceAll("\\s+", ""), Objects.requireNonNull(enterIssuerEditText.getText()).toString());
                break;
            case R.id.view_qr_code_layout:
                // Hands the current totpData to DisplayQRData. This entry is invisible in add
                // mode.
                Intent codeData = new Intent(getApplicationContext(), DisplayQRData.class);
                codeData.putExtra("TOTP_DATA", totpData);
                startActivity(codeData);
                break;
            case R.id.select_label_parent:
                // The dialog is given labelHash to list the labels, and reports the chosen one
                // back through selectLabelItem.
                SelectLabelDialogHelper helper = new SelectLabelDialogHelper(EnterKeyManuallyActivity.this, labelHash, this);
                helper.showDialog();
                break;
        }
    }

    @Override
    public void changeIconDialogListItemClicked(int position) {
        switch (position) {
            case 0:
                /* Set variable to true and pick icons from drawable */
                setIconFromDrawable = true;
                launchIconPickerFragment();
                break;
            case 1:
                launchGalleryDialog();
                break;
        }
    }

    @Override
    public void pickIconDialogListItemClicked(String iconLabel) {
        HashMap<String, Integer> iconDrawables = HashImageHelper.GetHashImages();
        String issuer = enterIssuerEditText.getText().toString().trim();

        this.iconLabel = iconLabel;
        // The issuer is replaced only when it is empty or is itself a known icon name, so issuer
        // text the user typed is not overwritten. In add mode, this setText fires the issuer
        // watcher, which is why the chosen icon is set again just below.
        if (issuer.length() == 0 || iconDrawables.containsKey(issuer.trim())) {
            enterIssuerEditText.setText(iconLabel);
        }
        // Clears any foreground image set by prefilling, so the background drawable is visible.
        accountIconImageView.setImageResource(0);
        if (iconLabel.equals("None")) {
            accountIconImageView.setBackground(getDrawable(R.drawable.gallery_placeholder_128x128));
        } else {
            accountIconImageView.setBackground(accountToIconMapper.getDrawableFromAccountName(iconLabel));
        }
    }

    /**
     * Builds the activity result. In edit-key mode it writes the form into totpData, and when that
     * differs from oldData it adds the updated data and the unchanged positions. In add mode it
     * sends each field as its own extra, with creation and modification times set to the same UTC
     * instant.
     */
    private void goBack(String accountName, String accountSecretKey, String issuerName, boolean setIconFromDrawable, String iconLabel, String iconPath, String fileName) {

        Intent intent = new Intent();
        final TimeZone utc = TimeZone.getTimeZone("UTC");
        // Timestamps are formatted as "yyyy-MM-dd HH:mm:ss" in UTC, whatever the device time zone.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(utc);

        if (editKeyEnabled) {
            totpData.setName(accountName);
            totpData.setKey(accountSecretKey);
            totpData.setIssuer(issuerName);
            totpData.setSetIconFromDrawable(setIconFromDrawable);
            totpData.setIconLabel(iconLabel);
            totpData.setIconPath(iconPath);
            totpData.setFileName(fileName);
            totpData.setFavorite(false);
            // The header label is stored lowercased, while the ACCOUNT_HEADER_LABEL extra carries
            // the title-cased text that is shown.
            totpData.setAccountHeaderLabel(labelNameTextView.getText().toString().toLowerCase());

            // When nothing changed, the screen finishes without adding any extras to the returned
            // intent.
            if (TOTPHelper.isAccountUnchanged(oldData, totpData)) {
                finish();
            } else {
                intent.putExtra("TOTP_DATA", totpData);
                intent.putExtra("POSITION_IN_STATIC_LIST", positionInStaticList);
                intent.putExtra("POSITION", position);
                intent.putExtra("TYPE", type);
                intent.putExtra("WIDGET_FLAG", widgetFlag);
                intent.putExtra("ACCOUNT_HEADER_LABEL", labelNameTextView.getText().toString());
                Date now = Calendar.getInstance(utc).getTime();
                intent.putExtra("DATE_MODIFIED", sdf.format(now));
            }

        } else {
            intent.putExtra("ACCOUNT_NAME", accountName);
            intent.putExtra("KEY", accountSecretKey);
            intent.putExtra("ISSUER_NAME", issuerName);
            intent.putExtra("SET_ICON_FROM_DRAWABLE", setIconFromDrawable);
            intent.putExtra("ICON_LABEL", iconLabel);
            intent.putExtra("ICON_PATH", iconPath);
            intent.putExtra("FILE_NAME", fileName);
            intent.putExtra("ACCOUNT_HEADER_LABEL", labelNameTextView.getText().toString());

            Date date = Calendar.getInstance(utc).getTime();
            intent.putExtra("DATE_CREATED", sdf.format(date));
            intent.putExtra("DATE_MODIFIED", sdf.format(date));
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings back an existing HomeActivity and clears the activities above
     * it. The autoSyncReload extra is passed with the value "reload".
     */
    private void goToHome() {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("autoSyncReload", "reload");
        startActivity(intent);

        finish();
    }

    private void showDeleteDialog() {
        AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(EnterKeyManuallyActivity.this, R.style.AlertDialogTheme));
        // Html.FROM_HTML_MODE_LEGACY exists only from Android N, so older versions use the
        // one-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            deleteDialogBuilder.setTitle(R.string.app_confirm_delete_dialog_title_text).setMessage(Html.fromHtml(getString(R.string.app_confirm_delete_dialog_message_text), Html.FROM_HTML_MODE_LEGACY));
        } else {
            deleteDialogBuilder.setTitle(R.string.app_confirm_delete_dialog_title_text).setMessage(Html.fromHtml(getString(R.string.app_confirm_delete_dialog_message_text)));
        }
        deleteDialogBuilder.setPositiveButton(R.string.app_confirm_delete_dialog_positive_text, (dialogInterface, i) -> {
            // The account is deleted by its stored key. Only a successful delete leaves for the
            // home screen, and the dialog is dismissed in either case.
            boolean isDeleteSuccessful = StaticListHelper.deleteAccountByKey(EnterKeyManuallyActivity.this, totpData.getKey());
            if (isDeleteSuccessful) goToHome();
            dialogInterface.dismiss();
        });

        deleteDialogBuilder.setNegativeButton(R.string.app_confirm_delete_dialog_negative_text, (dialogInterface, i) -> dialogInterface.cancel());
        deleteDialogBuilder.setIcon(R.drawable.alert_dialog_icon);

        deleteDialogBuilder.create();
        deleteDialogBuilder.show();
    }

    @Override
    public void selectLabelItem(String label) {
        labelNameTextView.setText(StringHelper.toTitleCase(label));
        labelColorImageView.setColorFilter(Color.parseColor(labelHash.get(label)));
    }
}
