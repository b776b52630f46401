package com.minelix.authservice.controllers.base;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.minelix.authservice.R;
import com.minelix.authservice.constant.ApplicationSettings;
import com.minelix.authservice.helpers.AppDefaultHelper;
import com.minelix.authservice.models.ActiveProduct;
import com.minelix.authservice.models.DriveData;
import com.google.api.services.drive.Drive;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Common parent of the app's screens. It sets no layout, so subclasses call super.onCreate first
 * and then set their theme and content. It also holds the state shared between screens and
 * helpers.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Lowercase label name -> colour text ("#RRGGBB") for Color.parseColor. Insertion-ordered: the
     * label picker and the search suggestions follow this order. It must hold "other" and every
     * label that AppDefaultHelper.getAppIssuerCategory returns.
     */
    public static HashMap<String, String> labelHash;

    // Sale details; never null, the default until the vendor answers
    public static ActiveProduct activeProduct;

    // Drive history handed from DriveServiceClass to the sync review screen
    public static ArrayList<DriveData> allBackupData;

    private static Drive service;
    private static String fileId;
    private static Object cloudBackupDate;

    // Firebase Auth
    private static FirebaseAuth mAuth;

    // Theme label by ApplicationSettings.Themes ordinal, shown by GeneralSettingsActivity
    protected HashMap<Integer, String> appThemes = new HashMap<>();

    static {
        setActiveProductToDefault();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLabelHash(this);
        // Each theme_options entry, upper-cased, names a Themes constant
        try {
            for (String theme : getResources().getStringArray(R.array.theme_options)) {
                appThemes.put(ApplicationSettings.Themes.valueOf(theme.toUpperCase()).ordinal(), theme);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // "Prevent screenshot" setting; GeneralSettingsActivity restarts itself after a change
        if (AppDefaultHelper.isScreenShotEnable(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Fills labelHash from the label strings and colours when it is still empty. Non-activity
     * users (services, widgets) may call it before reading labelHash.
     */
    public static void initLabelHash(Context context) {
        if (labelHash != null && !labelHash.isEmpty()) {
            return;
        }
        int[][] labels = {
                {R.string.string_label_favourtite, R.color.labelFavouriteColor},
                {R.string.string_label_work, R.color.labelWorkColor},
                {R.string.string_label_personal, R.color.labelPersonalColor},
                {R.string.string_label_social, R.color.labelSocialColor},
                {R.string.string_label_entertainment, R.color.labelEntertainmentColor},
                {R.string.string_label_tools, R.color.labelToolColor},
                {R.string.string_label_other, R.color.labelOtherColor}
        };
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (int[] label : labels) {
            String name = context.getString(label[0]).toLowerCase();
            String color = String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(context, label[1]));
            map.put(name, color);
        }
        labelHash = map;
    }

    /**
     * No sale: status "false", no discount and no download link (callers then use the fixed
     * store link).
     */
    public static void setActiveProductToDefault() {
        ActiveProduct product = new ActiveProduct("", "", "", "", "0", "", "", "", null);
        product.setStatus("false");
        activeProduct = product;
    }

    public static void setService(Drive mService) {
        service = mService;
    }

    public static Drive getService() {
        return service;
    }

    public static void setFileId(String id) {
        fileId = id;
    }

    public static String getFileId() {
        return fileId;
    }

    // Time of the last Drive backup
    public static void setCloudBackupDate(Object date) {
        cloudBackupDate = date;
    }

    public static void setmAuth(FirebaseAuth auth) {
        mAuth = auth;
    }

    public static FirebaseAuth getmAuth() {
        return mAuth;
    }
}
