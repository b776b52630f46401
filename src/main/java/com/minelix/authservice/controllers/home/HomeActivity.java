/*
 * Runs the main account list screen of a TOTP authenticator. It loads the TotpData list saved as
 * JSON in shared preferences, then sorts and groups it into a RecyclerView. New accounts come from
 * QR scans, gallery images or manual entry, and encrypted local backups, restores and Drive sync
 * are also handled here. Almost every change is written back through saveAndSync or saveList, and
 * then reloadActivity finishes and restarts this activity with the same intent. onCreate then
 * rebuilds everything and consumes follow-up extras such as autoSyncReload and pushSyncReload.
 * Child screens and permission prompts report back through numeric request codes handled in
 * onActivityResult and onRequestPermissionsResult.
 */
package com.minelix.authservice.controllers.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ammarptn.gdriverest.DriveServiceHelper;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.minelix.authservice.R;
import com.minelix.authservice.constant.ApplicationSettings;
import com.minelix.authservice.controllers.Extension.ChromeLoginActivity;
import com.minelix.authservice.controllers.Extension.UpdateFirebaseHelper;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.controllers.common.AboutUsActivity;
import com.minelix.authservice.controllers.common.WriteToUsActivity;
import com.minelix.authservice.controllers.qrScanner.QRCodeScannerActivity;
import com.minelix.authservice.controllers.settings.GeneralSettingsActivity;
import com.minelix.authservice.controllers.settings.PasscodeCheckActivity;
import com.minelix.authservice.controllers.widget.DarkCompactWidgetProvider;
import com.minelix.authservice.controllers.widget.DarkLargeWidgetProvider;
import com.minelix.authservice.controllers.widget.LargeTotpAuthenticatorWidgetProvider;
import com.minelix.authservice.controllers.widget.TotpAuthenticatorWidgetProvider;
import com.minelix.authservice.driveSync.DriveLoginActivity;
import com.minelix.authservice.driveSync.SyncHistoryActivity;
import com.minelix.authservice.helpers.AppAnalyticsHelper;
import com.minelix.authservice.helpers.AppDefaultHelper;
import com.minelix.authservice.helpers.ColorHelper;
import com.minelix.authservice.helpers.CommonHelper;
import com.minelix.authservice.helpers.CustomAlertDialogHelper;
import com.minelix.authservice.helpers.CustomSingleChoiceBackupDialog;
import com.minelix.authservice.helpers.DateTimeHelper;
import com.minelix.authservice.helpers.DecryptStringHelper;
import com.minelix.authservice.helpers.EncodeDecodeHelper;
import com.minelix.authservice.helpers.EncryptStringHelper;
import com.minelix.authservice.helpers.ExportFileHelper;
import com.minelix.authservice.helpers.FilePathUtil;
import com.minelix.authservice.helpers.GetAppPassword;
import com.minelix.authservice.helpers.ImportFileHelper;
import com.minelix.authservice.helpers.InternalStorageHelper;
import com.minelix.authservice.helpers.ListHelper;
import com.minelix.authservice.helpers.MultipleChoiceDialogHelper;
import com.minelix.authservice.helpers.NetworkHelper;
import com.minelix.authservice.helpers.PermissionsHelper;
import com.minelix.authservice.helpers.QRResultHelper;
import com.minelix.authservice.helpers.SendEmailHelper;
import com.minelix.authservice.helpers.ServiceHelper;
import com.minelix.authservice.helpers.ShareStringHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.SingleChoiceDialogHelper;
import com.minelix.authservice.helpers.SnackBarHelper;
import com.minelix.authservice.helpers.StaticListHelper;
import com.minelix.authservice.helpers.StringHelper;
import com.minelix.authservice.helpers.TOTPHelper;
import com.minelix.authservice.helpers.WidgetHelper;
import com.minelix.authservice.helpers.driveSyncHelper.DriveServiceClass;
import com.minelix.authservice.helpers.driveSyncHelper.FaqActivity;
import com.minelix.authservice.helpers.driveSyncHelper.TotpPremium;
import com.minelix.authservice.helpers.iap.InAppPurchaseHelper;
import com.minelix.authservice.models.ActiveProduct;
import com.minelix.authservice.models.AllAccounts;
import com.minelix.authservice.models.LabelModel;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.services.DarkCompactWidgetService;
import com.minelix.authservice.services.DarkWidgetService;
import com.minelix.authservice.services.LargeWidgetService;
import com.minelix.authservice.services.WidgetDataService;
import com.minelix.authservice.viewHelpers.adapters.AllAccountsRecyclerViewAdapter;
import com.minelix.authservice.viewHelpers.adapters.CustomAutoCompleteAdapter;
import com.minelix.authservice.viewHelpers.helper.AppUpdateDialog;
import com.minelix.authservice.viewHelpers.helper.ConfirmDeleteListItemDialog;
import com.minelix.authservice.viewHelpers.helper.EncryptionKeyDialogHelper;
import com.minelix.authservice.viewHelpers.helper.EncryptionSinglePasswordDialogHelper;
import com.minelix.authservice.viewHelpers.helper.ImportDataDialog;
import com.minelix.authservice.viewHelpers.helper.RateThisAppDialog;
import com.minelix.authservice.viewHelpers.helper.ShowEnableAutoSyncModal;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;
import com.minelix.authservice.viewHelpers.helper.TutorialCompleteOverlayDialog;
import com.minelix.authservice.viewHelpers.interfaces.DialogSubmittedInterface;
import com.crowdfire.cfalertdialog.CFAlertDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.navigation.NavigationView;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialOverlayLayout;
import com.leinardi.android.speeddial.SpeedDialView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import net.danlew.android.joda.JodaTimeAndroid;

import okhttp3.OkHttpClient;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, RateThisAppDialog.RateThisAppDialogInterface, ImportDataDialog.ImportDataInterface, AppUpdateDialog.AppUpdateDialogInterface, ConfirmDeleteListItemDialog.ConfirmDeleteListItemDialogInterface, ExportFileHelper.ExportClickHandler, ShareStringHelper.ShareStringInterface, DriveServiceClass.DrivePermissionHandler, DriveServiceClass.DriveRestoreHelperInterface, SingleChoiceDialogHelper.SingleChoiceDialogCallbackInterface, CustomSingleChoiceBackupDialog.BackupDialogCallbackInterface, AllAccountsRecyclerViewAdapter.AllAccountsCallbackInterface, MultipleChoiceDialogHelper.MultipleChoiceItemSelected, EncryptionSinglePasswordDialogHelper.EncryptionDialogInterface, ShowEnableAutoSyncModal.EnableAutoSyncDialogInterface, DialogSubmittedInterface {

    //region Attributes


    private Context context;

    private TOTPHelper totpHelper;
    private PermissionsHelper permissionsHelper;
    private ListHelper listHelper;
    private SharedPrefsHelper sharedPrefsHelper;
    private ToastMaker toastMaker;
    private ServiceHelper serviceHelper;
    private NetworkHelper networkHelper;
    private ImportFileHelper importFileHelper;
    private ExportFileHelper exportFileHelper;
    private ShareStringHelper shareStringHelper;
    private RelativeLayout appBarCustomWrapper, appSearchBarParent;
    private EncryptionSinglePasswordDialogHelper encryptionSinglePasswordDialogHelper;
    private AutoCompleteTextView searchBar;

    //icons


    private ImageView appBarListSortButton, appBarReorderButton, driveSyncIcon, appBarBackupButton, appBarListRestoreButton, appBarSearchButton;
    //Recycler View Attributes


    private ArrayList<AllAccounts> allAccounts;

    /**
     * Backup files found in the default folder, filled by restoreAccountData mode 1. The selection
     * dialog lists their dates in ascending key order, and selectedItemPosition looks the chosen
     * dialog position up as a key. So position i is shown and restored correctly when the keys run
     * 0 to n-1 in that order.
     */
    private TreeMap<Integer, File> backupHash;

    //drawer
    private NavigationView navigationView;

    //Floating Action Button


    private SpeedDialView speedDialView;

    /**
     * Backup payload built by backupData: cleared first, it then holds one entry whose key is the
     * JSON of the whole account list and whose value is a seconds timestamp. Import code reads
     * back only the key of the first entry.
     */
    private Map<String, String> userDataMap;

    /**
     * Working copy of all accounts, persisted as JSON under STATIC_TOTP_CODES_LIST. getSavedList
     * reloads it from preferences in onCreate and at the start of every onActivityResult. The save
     * methods replace it with a fresh copy before the activity restarts.
     */
    private ArrayList<TotpData> staticList;

    private InternalStorageHelper internalStorageHelper;
    private Gson gson;
    private int rateUsCounter = 0;
    /**
     * widgetServiceReloadFlag is read from preferences and tells onCreate whether the widget
     * services must be restarted after an account was saved.
     */
    private boolean widgetServiceReloadFlag, firstRun = true;
    private SnackBarHelper snackBarHelper;
    private InAppPurchaseHelper inAppPurchaseHelper;

    //onBoarding caption view components
    private TextView learnMoreTextView;
    /**
     * Hold the backup or restore mode chosen while a storage permission request is pending. The
     * 404 and 402 branches of onRequestPermissionsResult read them to resume the same operation
     * after the user grants access.
     */
    private Integer backupMode, restoreMode;
    private ImageView learnMoreImageView;
    private boolean shouldShowRateUsDialog, purchaseFlag, purchaseShowcaseFlag;
    private boolean isSortingActive = false;
    private TextView setupTextView;
    /**
     * cloudRestoreFlag is set by singleItemSelected and consumed by restoreBackupOptions and
     * restoreBackupFileContent. Each of those resets it to false, so a single cloud restore
     * request drives at most one of those callbacks.
     */
    private boolean tutorialCompletedSuccessfully = false, cloudRestoreFlag = false;
    private SingleChoiceDialogHelper singleChoiceDialogHelper;

    private AllAccountsRecyclerViewAdapter accountsRecyclerViewAdapter;
    private RecyclerView allAccountsRecyclerView;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Stays null unless the user is premium; getSharedPreferencesData then loads it with an
     * empty-string default. onCreate compares it with FIRST_ENABLE only inside a purchaseFlag
     * check, so it is never dereferenced while null.
     */
    private String firstSyncStep = null;
    private boolean syncEnable;
    private boolean autoSyncEnable;
    private Toolbar toolbar;
    /**
     * Id of the sale whose dialog the user asked never to see again. getActivePurchaseProduct
     * shows a sale only when the server's sale id differs from it.
     */
    private String promotionalSaleId = "";
    private TextView getPremiumTextView;
    private ScrollView mainScrollView;

    //endregion
    private String backupData = "";

    /**
     * Runs a sync once per install: the preference defaults to true, so the first call syncs (when
     * checkAutoSync allows it) and then writes false. Later calls do nothing, even if the sync was
     * skipped because auto sync was off.
     */
    private void forceSyncBasedOnFlag() {
        boolean shouldForceSync = (boolean) new SharedPrefsHelper().getSharedPrefs(this, "FORCE_SYNC_FIRST_TIME_V3", true);
        if (shouldForceSync) {
            if (checkAutoSync()) {
                startSync(true);
            }

            new SharedPrefsHelper().setSharePrefs(this, "FORCE_SYNC_FIRST_TIME_V3", false);
        }
    }

    //region on create

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initAppDefault applies the theme and language, and it must run before setContentView so
        // the inflated views use that theme. initUtils must run right after, because it sets
        // context, which nearly every later step uses.
        super.onCreate(savedInstanceState);
        initAppDefault();
        setContentView(R.layout.activity_main);
        initUtils();
        //region app bar and nav
        loadAppBar();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Header view index 0 is the drawer header that holds the get-premium link.
        View header = navigationView.getHeaderView(0);

        getPremiumTextView = header.findViewById(R.id.nav_header_get_premium);
        StringHelper.underLineTextView(getPremiumTextView);
        // isPurchased opens the purchase screen only for non-premium users. For premium users the
        // click just returns the flag, so nothing visible happens.
        getPremiumTextView.setOnClickListener(v -> isPurchased());
        //endregion
        //region utilities components initialize
        appBarCustomWrapper = findViewById(R.id.app_bar_custom_wrapper);
        appSearchBarParent = findViewById(R.id.search_bar_parent);
        appBarListSortButton = appBarCustomWrapper.findViewById(R.id.app_bar_list_sort_button);
        appBarReorderButton = appBarCustomWrapper.findViewById(R.id.app_bar_list_reorder_button);
        // Replaces the sort button background with its drawable tinted by the theme's app-bar icon
        // colour, so it matches light and dark themes.
        appBarListSortButton.setBackground(ColorHelper.changeDrawableIconTint(context, R.drawable.app_bar_ico_sort_128x128, R.attr.colorIconAppBar));
        appBarBackupButton = appBarCustomWrapper.findViewById(R.id.app_bar_list_backup_button);
        appBarListRestoreButton = appBarCustomWrapper.findViewById(R.id.app_bar_list_restore_button);
        appBarSearchButton = appBarCustomWrapper.findViewById(R.id.app_bar_search_icon);
        ImageView appBarCloseButton = appSearchBarParent.findViewById(R.id.app_bar_close_icon);
        //endregion

        //region on click listeners initialize
        appBarReorderButton.setOnClickListener(this);
        appBarListSortButton.setOnClickListener(this);
        appBarBackupButton.setOnClickListener(this);
        appBarListRestoreButton.setOnClickListener(this);
        appBarSearchButton.setOnClickListener(this);
        appBarCustomWrapper.setOnClickListener(this);
        appBarCloseButton.setOnClickListener(this);
        //endregion

        //speedDialView
        loadFAB();
        // Both loads must come before any check of tutorialCompletedSuccessfully, purchaseFlag,
        // syncEnable and the other flags below, which default to false until then.
        getIntentData();
        getSharedPreferencesData();
        // The request code travels as the extra's value, and the intent itself is passed as the
        // result data, so onActivityResult reads the account fields from this intent's extras. The
        // extra is removed first because saving restarts the activity through reloadActivity with
        // this same intent, and a leftover extra would add the account again.
        if (getIntent().hasExtra("WELCOME_RESULT")) {
            // An account added on the welcome slides, stored as if its screen had answered here
            int requestCode = getIntent().getIntExtra("WELCOME_RESULT", 0);
            getIntent().removeExtra("WELCOME_RESULT");
            onActivityResult(requestCode, RESULT_OK, getIntent());
        }
        if (tutorialCompletedSuccessfully) {
            launchTutorialCompleteDialog();
        }

        // For premium users, the FirebaseAuth instance is handed to BaseActivity before any sync
        // or extension work below runs.
        if (purchaseFlag) {
            initLoginObject();
        }
        LinearLayout emptyListLayout = findViewById(R.id.emptyListView);
        ImageView emptyViewQRCodeScan = findViewById(R.id.main_activity_empty_view_qr_code);
        ImageView emptyViewEnterKeys = findViewById(R.id.main_activity_empty_view_key);
        driveSyncIcon = findViewById(R.id.app_bar_sync_button);

        emptyViewQRCodeScan.setOnClickListener(this);
        emptyViewEnterKeys.setOnClickListener(this);
        driveSyncIcon.setOnClickListener(this);

        this.allAccountsRecyclerView = findViewById(R.id.accounts_recycler_view);

        // Starts the adapter's refresher after the first layout pass and then unregisters itself.
        // When the list is empty the adapter stays null, so the listener does nothing and stays
        // registered.
        this.allAccountsRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (HomeActivity.this.accountsRecyclerViewAdapter != null) {
                    HomeActivity.this.accountsRecyclerViewAdapter.manageRefresher(true);
                    HomeActivity.this.allAccountsRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

            }
        });
        mainScrollView = findViewById(R.id.mainScrollView);
        // The list area stays hidden unless saved accounts exist; the empty-state layout is shown
        // instead.
        mainScrollView.setVisibility(View.GONE);

        loadAndFilterLists();

        // staticList must already be set by loadAndFilterLists here. With one or more accounts,
        // the empty state is hidden and the list, FAB and search button appear.
        if (staticList.size() > 0) {
            emptyListLayout.setVisibility(View.GONE);
            allAccountsRecyclerView.setVisibility(View.VISIBLE);
            speedDialView.setVisibility(View.VISIBLE);
            mainScrollView.setVisibility(View.VISIBLE);
            appBarSearchButton.setVisibility(View.VISIBLE);

            // Runs once, while the default-label flag is unset: it writes ADD_LABEL, assigns
            // labels to the stored groups, and saves the updated list back to preferences.
            if (!AppDefaultHelper.getDefaultLabelFlag(context)) {

                sharedPrefsHelper.setSharePrefs(context, "ADD_LABEL", true);
                StaticListHelper.addLabelsToGroup(staticList, context);

                if (staticList != null) {
                    StaticListHelper.saveStaticList(staticList, context);
                }
            }

            // The adapter is built only when accounts exist, which is why later code checks
            // accountsRecyclerViewAdapter for null.
            initializeRecyclerViews();
        }


        //show the change log once for every new version

        try {
            // Shows the change log once per version code. For example, a stored 0 and a
            // versionCode of 45 store 45 and show the dialog one second later. The next launch
            // compares 45 with 45 and skips it, and a failed package lookup just skips it too.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int verCode = pInfo.versionCode;
            String currentVersion = pInfo.versionName;
            int lastVersionRun = sharedPrefsHelper.getSharedPrefs(context, "CHANGE_LOG_VERSION", 0);
            if (lastVersionRun < verCode) {
                sharedPrefsHelper.setSharePrefs(context, "CHANGE_LOG_VERSION", verCode);
                new Handler().postDelayed(() -> showWhatsNewDialog(currentVersion), 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        /* Reload the widget service*/
        reloadAllServices(widgetServiceReloadFlag);

        // Delayed one second like the change-log dialog, so both are posted after the first layout
        // instead of during onCreate.
        new Handler().postDelayed(this::rateUsCounterDialog, 1000);


        //manage sync visibility
        driveSyncIcon.setVisibility(syncEnable ? View.VISIBLE : View.INVISIBLE);


        // Without sync, the visible buttons depend on whether accounts exist. With sync on, the
        // buttons keep their layout defaults.
        if (!syncEnable) {
            backupRestoreVisibility();
        }
        // Set to true on every creation; reloadActivity writes false just before it restarts the
        // screen.
        sharedPrefsHelper.setSharePrefs(context, "ASK_FOR_VERIFICATION", true);

        if (purchaseShowcaseFlag) {
            showPurchaseShowcase();
        }

        // Both drawer items get a custom action view.
        navigationView.getMenu().findItem(R.id.nav_browser_extension).setActionView(R.layout.menu_item);
        navigationView.getMenu().findItem(R.id.nav_drive_sync).setActionView(R.layout.menu_item);

        // Long presses only show a toast naming the button's action; returning true stops a normal
        // click from following.
        appBarBackupButton.setOnLongClickListener(v -> {
            toastMaker.makeToast("Create new backup", Toast.LENGTH_SHORT);
            return true;
        });

        appBarListSortButton.setOnLongClickListener(v -> {
            toastMaker.makeToast("Change account order", Toast.LENGTH_SHORT);
            return true;
        });

        appBarListRestoreButton.setOnLongClickListener(v -> {
            toastMaker.makeToast("Restore accounts", Toast.LENGTH_SHORT);
            return true;
        });

        // The learn-more links and the HTML setup text are wired only in the empty state.
        // Html.fromHtml needs the mode argument on API 24 and later and uses the older
        // one-argument form below that.
        if (staticList.size() == 0) {
            learnMoreTextView.setOnClickListener(v -> goToWebsite());
            learnMoreImageView.setOnClickListener(v -> goToWebsite());

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                setupTextView.setText(Html.fromHtml(getString(R.string.empty_screen_text_1), Html.FROM_HTML_MODE_LEGACY));
            } else {
                setupTextView.setText(Html.fromHtml(getString(R.string.empty_screen_text_1)));
            }
        }

        // Fetches the premium product details in the background; the callbacks below fill
        // activeProduct and may show a sale dialog later.
        getActivePurchaseProduct();
        manageAutoSyncToggle();

        if (purchaseFlag) {
            getPremiumTextView.setText(getResources().getString(R.string.premium_user_tag_string));
            getPremiumTextView.setPaintFlags(0);
            // FIRST_ENABLE marks the first premium launch after sync was turned on. The step is
            // recorded as COMPLETED before syncing, so the next onCreate does not start this
            // initial sync again.
            if (firstSyncStep.equals("FIRST_ENABLE")) {
                sharedPrefsHelper.setSharePrefs(context, "ALL_SYNC_STEP_COMPLETED", "COMPLETED");
                startSync(true);
                toastMaker.makeToast("Syncing", Toast.LENGTH_SHORT);
            }
        }


        //sync requested through the reload extras
        if (checkAutoSync() || getIntent().getStringExtra("autoSyncRestore") != null) {
            Intent intent = getIntent();
            if (intent.getStringExtra("autoSyncReload") != null)
                if (getIntent().getStringExtra("autoSyncReload").equals("reload")) {
                    getIntent().removeExtra("autoSyncReload");
                    startSync(false);
                }

            if (intent.getStringExtra("autoSyncRestore") != null)
                if (intent.getStringExtra("autoSyncRestore").equals("reload")) {
                    getIntent().removeExtra("autoSyncRestore");
                    startSync(false);
                }

        }


        // pushSyncReload is added by reloadActivity whenever the extension switch is on. After a
        // restart the whole account list is pushed once, and the extra is removed so the next
        // restart does not repeat it unless reloadActivity adds it again.
        boolean extensionSync = sharedPrefsHelper.getSharedPrefs(context, "EXTENSION_PUSH_NOTIFICATION_SWITCH", false);

        if (extensionSync && getIntent().getStringExtra("pushSyncReload") != null && getIntent().getStringExtra("pushSyncReload") != null && getIntent().getStringExtra("pushSyncReload").equals("reload")) {
            getIntent().removeExtra("pushSyncReload");
            UpdateFirebaseHelper updateFirebaseHelper = new UpdateFirebaseHelper(HomeActivity.this);
            updateFirebaseHelper.pushAllDataForPushNotification(staticList);
        }


        searchBar = findViewById(R.id.searchBar);

        // Builds one LabelModel per entry of labelHash, passing the map's value first and its key
        // second, to feed the search bar's autocomplete suggestions.
        Set<String> keys = labelHash.keySet();
        List<LabelModel> labelModelArrayList = new ArrayList<>();

        for (String key : keys) {
            labelModelArrayList.add(new LabelModel(labelHash.get(key), key));
        }

        CustomAutoCompleteAdapter adapter = new CustomAutoCompleteAdapter(this, labelModelArrayList);
        searchBar.setAdapter(adapter);

        // Opens the suggestion list on any touch. Returning false lets the text view handle the
        // touch normally, so the cursor and keyboard still work.
        searchBar.setOnTouchListener((v, event) -> {
            searchBar.showDropDown();
            return false;
        });
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Filters the account list on every edit; clearing the text through the close button
            // restores the full list. With no adapter, as in the empty state, typing does nothing.
            @Override
            public void afterTextChanged(Editable s) {
                if (accountsRecyclerViewAdapter != null && s != null) {
                    accountsRecyclerViewAdapter.getFilter().filter(s);
                }
            }
        });
        // Runs last, after purchaseFlag, syncEnable and autoSyncEnable are loaded, because
        // checkAutoSync reads them.
        forceSyncBasedOnFlag();

    }

    /**
     * The sync history item in the drawer is shown only while device sync is switched on.
     */
    private void manageAutoSyncToggle() {
        Menu menu = navigationView.getMenu();
        MenuItem backups = menu.findItem(R.id.nav_sync_history_enable);

        backups.setVisible(syncEnable);
    }

    /**
     * Analytics collection is switched on only when the stored setting allows it; otherwise the
     * collector keeps its default state. Any failure while setting the theme or language is
     * printed and ignored, so the activity still starts with the default theme.
     */
    private void initAppDefault() {
        try {

            boolean analytics = new AppAnalyticsHelper(this).getAnalytics();
            if (analytics) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                firebaseAnalytics.setAnalyticsCollectionEnabled(true);
            }

            AppDefaultHelper appDefaultHelper = new AppDefaultHelper(this);
            int theme = appDefaultHelper.setAppTheme();
            setTheme(theme);
            AppDefaultHelper.changeLang(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialises the networking library with a new OkHttp client on each call, then requests the
     * product details. A response is parsed into activeProduct. Non-premium users may get the sale
     * dialog when the server's sale id differs from the dismissed one and its status string is
     * "true". Any parse failure or network error resets activeProduct to the default product
     * instead.
     */
    private void getActivePurchaseProduct() {
        try {

            OkHttpClient okHttpClient = new OkHttpClient.Builder().build();

            AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

            AndroidNetworking.get(ApplicationSettings.PREMIUM_PRODUCT_HOST + "/totp-authenticator/android/get-premium-product-details/v1?auth_key=YOUR_AUTH_KEY")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                activeProduct = new Gson().fromJson(response.toString(), ActiveProduct.class);
                                //show sale modal

                                if (!purchaseFlag) {

                                    if (promotionalSaleId != null) {
                                        if (!promotionalSaleId.equals(activeProduct.getSale_id())) {
                                            // activeTill is expected in ISO form with milliseconds
                                            // and a zone offset. A value that does not match
                                            // throws, and the catch then resets activeProduct to
                                            // the default.
                                            DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");

                                            DateTime dateTime = dateTimeFormatter.parseDateTime(activeProduct.getActiveTill());

                                            LocalDate localDate = dateTime.toLocalDate();

                                            if (activeProduct.getStatus().equals("true")) {
                                                saleModal(localDate.getYear(), localDate.getMonthOfYear(), localDate.getDayOfMonth(), activeProduct.getSale_id());
                                            }
                                        }
                                    }

                                }

                            } catch (Exception e) {
                                setActiveProductToDefault();

                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            setActiveProductToDefault();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Wires the explore-premium button that both sale and premium-feature layouts share to the
     * purchase check.
     */
    private void premiumFeatureCommonView(View modalView) {
        Button getPremium = modalView.findViewById(R.id.explore_premium_button);
        getPremium.setOnClickListener(v -> isPurchased());
    }

    /**
     * The preference counter climbs by one per call and wraps after it passes 36. For example, a
     * stored 36 becomes 37, and the next call resets it to 0 and stores 1, so the cycle is 37
     * calls long. The dialog appears only when the new count is 3, 8, 16, 24 or 36, and only if
     * the sale has not ended.
     */
    private void saleModal(int year, int month, int dayOfMonth, String saleId) {
        //current count
        int saleModalCount = sharedPrefsHelper.getSharedPrefs(context, "BLACK_FRIDAY_MODAL", 0);

        JodaTimeAndroid.init(HomeActivity.this);
        saleModalCount = saleModalCount > 36 ? 0 : saleModalCount;
        saleModalCount = saleModalCount + 1;
        this.sharedPrefsHelper.setSharePrefs(this.context, "BLACK_FRIDAY_MODAL", saleModalCount);

        if (saleModalCount == 0 || saleModalCount == 3 || saleModalCount == 8 || saleModalCount == 16 || saleModalCount == 24 || saleModalCount == 36) {
            // Counts whole days from now to local midnight at the start of the sale's end date.
            // Joda truncates partial days, so 1.5 days left gives 1, and the same day gives 0,
            // shown as "Ends Today". A negative result means the sale is over, and no dialog
            // appears.
            Days days = Days.daysBetween(new DateTime(DateTime.now(), DateTimeZone.getDefault()), new DateTime(year, month, dayOfMonth, 0, 0, 0, DateTimeZone.getDefault()));
            if (days.getDays() >= 0) {

                View view = CustomAlertDialogHelper.inflateCustomView(this.context, R.layout.black_friday_dialog);
                TextView skipButton = view.findViewById(R.id.premium_skip_for_now);
                TextView daysLeft = view.findViewById(R.id.black_friday_days_left);
                TextView saleDate = view.findViewById(R.id.sale_string_part_1);
                TextView saleTitle = view.findViewById(R.id.sale_string_part_2);
                TextView saleSubTitle = view.findViewById(R.id.black_friday_sub_title);
                TextView doNotShowAgain = view.findViewById(R.id.premium_show_never);
                ImageView saleDiscountImage = view.findViewById(R.id.sale_discount_image);


                String daysString = days.getDays() + " Days left";
                String saleDateString = "Save " + activeProduct.getDiscountValue() + "% on Premium";

                saleDate.setText(activeProduct.getSale_name_substring_1());
                saleTitle.setText(activeProduct.getSale_name_substring_2());

                saleSubTitle.setText(saleDateString);
                daysLeft.setText(days.getDays() == 0 ? "Ends Today" : daysString);

                // Colours come from the server as strings. Color.parseColor throws on an unknown
                // format; the exception is caught, so the dialog keeps its layout colours instead
                // of failing.
                try {
                    String iconColor = activeProduct.getHeader_icon_color();
                    String titleColor = activeProduct.getHeader_text_color();

                    if (iconColor != null) {
                        saleDiscountImage.setColorFilter(Color.parseColor(iconColor), PorterDuff.Mode.SRC_IN);
                    }
                    if (titleColor != null) {
                        saleDate.setTextColor(Color.parseColor(titleColor));
                        saleTitle.setTextColor(Color.parseColor(titleColor));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                skipButton.setPaintFlags(skipButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                premiumFeatureCommonView(view);
                CustomAlertDialogHelper customAlertDialogHelper = new CustomAlertDialogHelper(this.context, view);
                customAlertDialogHelper.showCustomDialog();

                skipButton.setOnClickListener(v -> customAlertDialogHelper.closeCustomDialog());
                // Stores this sale id so the next onCreate loads it into promotionalSaleId and
                // getActivePurchaseProduct skips this sale. Skip only closes the dialog, so the
                // counter cycle may show it again.
                doNotShowAgain.setOnClickListener(v -> {
                    customAlertDialogHelper.closeCustomDialog();
                    this.sharedPrefsHelper.setSharePrefs(this.context, "DONT_SHOW_AGAIN_SALE_ID", saleId);
                });
            }
        }
    }
    //endregion

    private boolean checkAutoSync() {
        // Auto sync needs all three: premium, device sync switched on and the auto-sync flag set.
        return purchaseFlag && syncEnable && autoSyncEnable;
    }

    void goToWebsite() {
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/totp-authenticator/guide/2fa-basic"));
        startActivity(browse);
    }

    /**
     * With no accounts, only restore is offered; once accounts exist, restore is hidden while sort
     * and backup appear. INVISIBLE keeps each button's slot in the bar.
     */
    private void backupRestoreVisibility() {
        appBarListRestoreButton.setVisibility(staticList.size() == 0 ? View.VISIBLE : View.INVISIBLE);
        appBarListSortButton.setVisibility(staticList.size() == 0 ? View.INVISIBLE : View.VISIBLE);
        appBarBackupButton.setVisibility(staticList.size() == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Used when reorder mode starts, so only the reorder button remains active in the app bar.
     */
    private void hideAppBarIcons() {

        appBarListRestoreButton.setVisibility(View.GONE);
        appBarBackupButton.setVisibility(View.GONE);
        driveSyncIcon.setVisibility(View.GONE);
        appBarSearchButton.setVisibility(View.GONE);

    }

    /**
     * Runs from a delayed post, so the activity may have finished in the meantime, for example
     * after reloadActivity. isFinishing guards against that, and the catch covers a window token
     * that is already gone.
     */
    private void showWhatsNewDialog(String currentVersion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.whats_new_layout_resourse_file, null);

        TextView title = customView.findViewById(R.id.whats_new_dialog_title);
        TextView data = customView.findViewById(R.id.change_log_data);
        Button cancelButton = customView.findViewById(R.id.cancel_action);

        builder.setView(customView);
        AlertDialog dialog = builder.create();
        title.setText("What's New (v" + currentVersion + ")");
        data.setText(getResources().getString(R.string.change_log_string));

        cancelButton.setOnClickListener(view -> dialog.dismiss());


        try {
            if (!isFinishing())
                dialog.show();
        } catch (Exception ignored) {
        }

    }

    /**
     * Only clears the showcase flag, so onCreate's purchaseShowcaseFlag check runs once per
     * setting of that flag.
     */
    private void showPurchaseShowcase() {
        sharedPrefsHelper.setSharePrefs(context, "PURCHASE_SHOWCASE_FLAG", false);
    }

    /**
     * Needs a Google account that is already signed in; without one it sends the user to the Drive
     * login screen and stops. Otherwise it builds a Drive client limited to the DRIVE_FILE scope
     * and runs DriveServiceClass with the overwrite and restore flags. This activity is passed as
     * the callbacks, which report back through restoreBackupOptions and restoreBackupFileContent.
     * Nothing happens when the device is offline.
     */
    private void driveLoginAndWrite(boolean overwrite, boolean restore) {
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(context);
        if (lastSignedInAccount == null) {
            toastMaker.makeToast("Please SignIn to continue sync", Toast.LENGTH_SHORT);
            startActivity(new Intent(getApplicationContext(), DriveLoginActivity.class));
            return;
        }
        GoogleAccountCredential mCredential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE_FILE));

        mCredential.setSelectedAccount(Objects.requireNonNull(lastSignedInAccount).getAccount());
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = new GsonFactory();
        Drive mService = new Drive.Builder(transport, jsonFactory, mCredential).setApplicationName("Totp Authenticator").setRootUrl(DriveServiceHelper.DRIVE_ROOT_URL).build();

        if (networkHelper.isConnected()) {
            new DriveServiceClass(context, true, false, overwrite, restore, mService, HomeActivity.this, HomeActivity.this).execute();
        }
    }

    public void onRadioButtonClicked(View view) {
        view.getId();
    }

    //region fab
    private void loadFAB() {

        speedDialView = findViewById(R.id.speedDial);
        SpeedDialActionItem fabQr = getSpeedDialActionItem(R.id.fab_qr, R.drawable.qr_code_scan_new, context.getString(R.string.fab_option_scan_qr_code));
        SpeedDialActionItem fabGallery = getSpeedDialActionItem(R.id.fab_gallery, R.drawable.ic_image_black_24dp, context.getString(R.string.fab_option_scan_image));
        SpeedDialActionItem fabManually = getSpeedDialActionItem(R.id.fab_manually, R.drawable.ic_edit_black_24dp, context.getString(R.string.fab_option_enter_key));
        speedDialView.addActionItem(fabQr);
        speedDialView.addActionItem(fabGallery);
        speedDialView.addActionItem(fabManually);

        SpeedDialOverlayLayout overlayLayout = findViewById(R.id.overlay);


        speedDialView.setOverlayLayout(overlayLayout);


        speedDialView.setOnActionSelectedListener(actionItem -> {
            switch (actionItem.getId()) {
                case R.id.fab_qr:
                    launchQRCodeScanner();
                    break;
                case R.id.fab_gallery:
                    pickFromGallery();
                    break;
                case R.id.fab_manually:
                    gotoEnterKeyManually();
            }
            return false;
        });

    }

    /**
     * Every action uses the same black-on-white FAB and white-on-black clickable label, so tapping
     * the label works like tapping the mini button.
     */
    private SpeedDialActionItem getSpeedDialActionItem(int id, int drawable, String label) {
        return new SpeedDialActionItem.Builder(id, drawable)
                .setLabel(label)
                .setFabImageTintColor(getResources().getColor(R.color.black))
                .setFabBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorWhite, getTheme()))
                .setLabelBackgroundColor(getResources().getColor(R.color.black))
                .setLabelColor(getResources().getColor(R.color.colorWhite))
                .setLabelClickable(true)
                .create();
    }

    /**
     * onResume calls this on every resume. A VIEW intent carries an account URI. If an app
     * passcode is set, the link is forwarded to PasscodeCheckActivity in the DEEP_LINK extra;
     * otherwise it is imported at once. A DEEP_LINK extra found on this intent is imported
     * directly and then removed.
     */
    private void handleDeepLink() {
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        if (Intent.ACTION_VIEW.equals(action)) {
            boolean passCodeIsSet = sharedPrefsHelper.getSharedPrefs(getApplicationContext(), "APP_SECURITY_SET", false);
            if (passCodeIsSet) {
                passCodeCheck(Objects.requireNonNull(data).toString());
            } else {
                manageScanResult(Objects.requireNonNull(data).toString());
            }
            // handled once: a later resume must not check or import the link again
            intent.setData(null);
            intent.setAction(null);
        }

        String deepLink = intent.getStringExtra("DEEP_LINK");
        if (deepLink != null) {
            getIntent().removeExtra("DEEP_LINK");
            manageScanResult(deepLink);
            getIntent().setData(null);
            getIntent().setAction(null);

        }
    }

    /**
     * Sends the link to PasscodeCheckActivity, which must verify the passcode first; the link
     * comes back to this screen in the DEEP_LINK extra.
     */
    private void passCodeCheck(String deepLink) {
        Intent intent = new Intent(context, PasscodeCheckActivity.class);
        intent.putExtra("DEEP_LINK", deepLink);
        startActivity(intent);
    }

    //endregion

    private void loadAppBar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
    }

    /**
     * The counter wraps after 100: a value of 101 becomes 0 here and is stored as 1. The dialog
     * appears when the counter, before this call's increment, is 10, 35, 70 or 100 and the user
     * has not opted out. The incremented value is saved, so each launch moves one step.
     */
    private void rateUsCounterDialog() {

        if (rateUsCounter > 100) {
            rateUsCounter = 0;
        }

        if (shouldShowRateUsDialog) {
            if (rateUsCounter == 10 || rateUsCounter == 35 || rateUsCounter == 70 || rateUsCounter == 100) {
                showRateUsDialog();
            }
        }

        rateUsCounter = rateUsCounter + 1;
        sharedPrefsHelper.setSharePrefs(context, "RATE_US_COUNTER", rateUsCounter);

    }

    /**
     * context must be assigned first because the helpers below take it. The onboarding views can
     * be looked up here because setContentView has already run.
     */
    private void initUtils() {
        context = this;
        totpHelper = new TOTPHelper();
        permissionsHelper = new PermissionsHelper(context);
        listHelper = new ListHelper(context);
        sharedPrefsHelper = new SharedPrefsHelper();
        toastMaker = new ToastMaker(this);
        serviceHelper = new ServiceHelper(context);
        networkHelper = new NetworkHelper(context);
        internalStorageHelper = new InternalStorageHelper(this);
        gson = new Gson();
        userDataMap = new LinkedHashMap<>();
        //helpers
        importFileHelper = new ImportFileHelper(context);
        exportFileHelper = new ExportFileHelper(getApplicationContext(), this);
        snackBarHelper = new SnackBarHelper(context);
        learnMoreTextView = findViewById(R.id.learn_more_content);
        learnMoreImageView = findViewById(R.id.learn_more_content_imageview);
        setupTextView = findViewById(R.id.setup_textview);

        shareStringHelper = new ShareStringHelper(this);

    }

    /**
     * A missing TUTORIAL_COMPLETE_SUCCESSFULLY extra reads as false, so the tutorial dialog
     * appears only when the launcher set it.
     */
    private void getIntentData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            tutorialCompletedSuccessfully = extras.getBoolean("TUTORIAL_COMPLETE_SUCCESSFULLY");
        }
    }

    /**
     * Loads every flag onCreate relies on. firstSyncStep is read only for premium users and
     * otherwise stays null. A stored default encryption key equal to the first
     * ApplicationSettings.PASSWORD entry is cleared, so it is treated as having no custom default.
     */
    private void getSharedPreferencesData() {
        shouldShowRateUsDialog = sharedPrefsHelper.getSharedPrefs(context, "SHOULD_SHOW_RATE_US_DIALOG", true);
        widgetServiceReloadFlag = sharedPrefsHelper.getSharedPrefs(context, "WIDGET_SERVICE_RELOAD_FLAG", false);
        rateUsCounter = sharedPrefsHelper.getSharedPrefs(context, "RATE_US_COUNTER", 0);
        syncEnable = sharedPrefsHelper.getSharedPrefs(context, "DEVICE_SYNC_SWITCH", false);
        purchaseShowcaseFlag = sharedPrefsHelper.getSharedPrefs(context, "PURCHASE_SHOWCASE_FLAG", false);
        purchaseFlag = (boolean) sharedPrefsHelper.getSharedPrefs(context, "PURCHASE_FLAG", false);
        promotionalSaleId = sharedPrefsHelper.getSharedPrefs(context, "DONT_SHOW_AGAIN_SALE_ID", "");
        autoSyncEnable = sharedPrefsHelper.getSharedPrefs(context, "AUTO_SYNC_FLAG", false);
        if (purchaseFlag) {
            firstSyncStep = sharedPrefsHelper.getSharedPrefs(context, "ALL_SYNC_STEP_COMPLETED", "");
        }
        boolean isPasswordSame = new SharedPrefsHelper().getSharedPrefs(this, "DEFAULT_ENCRYPTION_KEY", "").equals(ApplicationSettings.PASSWORD[0]);
        if (isPasswordSame) {
            new SharedPrefsHelper().setSharePrefs(this, "DEFAULT_ENCRYPTION_KEY", "");
        }
    }

    /**
     * Shown through the platform fragment manager with a fixed tag.
     */
    private void launchTutorialCompleteDialog() {
        TutorialCompleteOverlayDialog tutorialCompleteOverlayDialog = new TutorialCompleteOverlayDialog();
        tutorialCompleteOverlayDialog.show(getFragmentManager(), "TUTORIAL_COMPLETE_DIALOG_FRAGMENT");
    }

    //region loadAndFilterLists
    private void loadAndFilterLists() {

        //get saved list
        getSavedList();

        if (staticList.size() == 1 && !sharedPrefsHelper.getSharedPrefs(context, "FIRST_ACCOUNT_ADDED_BACKUP", false)) {
            sharedPrefsHelper.setSharePrefs(context, "FIRST_ACCOUNT_ADDED_BACKUP", true);

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogTheme));
            builder.setTitle("Account Added");
            builder.setMessage(R.string.first_backup_message_sting);
            builder.setPositiveButton(R.string.first_backup_modal_positive_sting, (dialogInterface, i) -> showBackupDialog());
            builder.setNegativeButton(R.string.first_backup_modal_cancel_sting, (dialogInterface, i) -> dialogInterface.dismiss());
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

    }

    /**
     * An empty stored string makes Gson return null, which gives an empty list. If parsing throws,
     * the exception is printed and staticList keeps whatever value it had before.
     */
    private void getSavedList() {
        try {
            Type type = new TypeToken<ArrayList<TotpData>>() {
            }.getType();
            String savedList = sharedPrefsHelper.getSharedPrefs(context, "STATIC_TOTP_CODES_LIST", "");
            ArrayList<TotpData> savedTotpDataList = gson.fromJson(savedList, type);
            if (savedTotpDataList != null) {
                this.staticList = new ArrayList<>(savedTotpDataList);
            } else {
                staticList = new ArrayList<>();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    //endregion

    //region initializeAccountRecyclerView
    private void initializeRecyclerViews() {
        String sortBy = AppDefaultHelper.getSortingType(context);
        boolean sortingOrder = AppDefaultHelper.getSortingOrder(context);

        switch (sortBy) {
            case "CUSTOM":
                break;
            case "ISSUER":
                if (sortingOrder)
                    Collections.sort(staticList, TotpData.sortIssuerAscending);
                else
                    Collections.sort(staticList, TotpData.sortIssuerDescending);
                break;
            case "ACCOUNT":
                if (sortingOrder)
                    Collections.sort(staticList, TotpData.sortNameAscending);
                else
                    Collections.sort(staticList, TotpData.sortNameDescending);
                break;
        }

        boolean groupingEnable = AppDefaultHelper.isGroupingEnable(context);

        if (groupingEnable) {
            try {
                Collections.sort(staticList, TotpData.sortByGroup);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        allAccounts = TOTPHelper.addLabelHeader(staticList, groupingEnable);


        accountsRecyclerViewAdapter = new AllAccountsRecyclerViewAdapter(this, allAccounts, staticList, purchaseFlag, AppDefaultHelper.isTapToRevealEnable(context), this);

        this.allAccountsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.allAccountsRecyclerView.setAdapter(accountsRecyclerViewAdapter);
    }
    //endregion

    //region reload all services

    private void reloadAllServices(boolean widgetServiceReloadFlag) {
        if (widgetServiceReloadFlag) {
            sharedPrefsHelper.setSharePrefs(context, "WIDGET_SERVICE_RELOAD_FLAG", false);
            reloadWidgetService();
        }
    }

    /**
     * Repeats the same steps for each of the four widget kinds, and only when its service is
     * running. startService sends the running service a new start command.
     * notifyAppWidgetViewDataChanged makes every placed widget of that provider fetch its list
     * again. A failure is printed and the remaining kinds are skipped.
     */
    public void reloadWidgetService() {
        try {
            if (serviceHelper.isMyServiceRunning(LargeWidgetService.class)) {
                startService(new Intent(getApplication(), LargeWidgetService.class));
                AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
                int[] widgetIDs = mAppWidgetManager.getAppWidgetIds(new ComponentName(context, LargeTotpAuthenticatorWidgetProvider.class));
                mAppWidgetManager.notifyAppWidgetViewDataChanged(widgetIDs, R.id.widget_data_lisView);
            }

            if (serviceHelper.isMyServiceRunning(WidgetDataService.class)) {
                startService(new Intent(getApplication(), WidgetDataService.class));
                AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
                int[] widgetIDs = mAppWidgetManager.getAppWidgetIds(new ComponentName(context, TotpAuthenticatorWidgetProvider.class));
                mAppWidgetManager.notifyAppWidgetViewDataChanged(widgetIDs, R.id.widget_data_lisView);
            }

            if (serviceHelper.isMyServiceRunning(DarkWidgetService.class)) {
                startService(new Intent(getApplication(), DarkWidgetService.class));
                AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
                int[] widgetIDs = mAppWidgetManager.getAppWidgetIds(new ComponentName(context, DarkLargeWidgetProvider.class));
                mAppWidgetManager.notifyAppWidgetViewDataChanged(widgetIDs, R.id.widget_data_lisView);
            }


            if (serviceHelper.isMyServiceRunning(DarkCompactWidgetService.class)) {
                startService(new Intent(getApplication(), DarkCompactWidgetService.class));
                AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
                int[] widgetIDs = mAppWidgetManager.getAppWidgetIds(new ComponentName(context, DarkCompactWidgetProvider.class));
                mAppWidgetManager.notifyAppWidgetViewDataChanged(widgetIDs, R.id.widget_data_lisView);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //endregion

    //region show Rate us dialog
    private void showRateUsDialog() {
        RateThisAppDialog.show(HomeActivity.this, getFragmentManager());
    }

    //endregion

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        purchaseFlag = inAppPurchaseHelper.getPurchaseFlag();
        switch (item.getItemId()) {
            case R.id.nav_home:
                if (!this.getClass().getSimpleName().equals("HomeActivity")) {
                    reloadActivity(false);
                }
                break;
            case R.id.nav_drive_sync:
                // Premium users go straight to the feature screen; others get the purchase screen
                // with a DEFAULT extra of "0" for Drive sync and "1" for the browser extension.
                if (purchaseFlag)
                    startActivity(new Intent(getApplicationContext(), DriveLoginActivity.class));
                else {
                    Intent purchase = new Intent(getApplicationContext(), TotpPremium.class);
                    purchase.putExtra("DEFAULT", "0");
                    startActivity(purchase);
                }
                break;
            case R.id.nav_browser_extension:
                if (purchaseFlag)
                    startActivity(new Intent(getApplicationContext(), ChromeLoginActivity.class));
                else {
                    Intent purchase = new Intent(getApplicationContext(), TotpPremium.class);
                    purchase.putExtra("DEFAULT", "1");
                    startActivity(purchase);
                }
                break;
            case R.id.nav_sync_history_enable:
                if (networkHelper.isConnected()) {
                    startActivity(new Intent(getApplicationContext(), SyncHistoryActivity.class));
                }
                break;
            case R.id.nav_faq:
                startActivity(new Intent(getApplicationContext(), FaqActivity.class));
                break;
            case R.id.nav_offline_backup:
                showImportExportPopUp();
                break;
            case R.id.nav_rate_us:
                try {

                    // getPackageInfo throws when the store app is not installed, and the catch
                    // then skips opening the store link.
                    context.getPackageManager().getPackageInfo("com.android.vending", 0);
                    String storeLink = "https://play.google.com/store/apps/details?id=" + context.getPackageName() + "&hl=en";
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.nav_write_to_us:
                startActivity(new Intent(context, WriteToUsActivity.class));
                break;
            case R.id.nav_settings:
                gotoAccountSettings();
                break;
            case R.id.nav_about_us:
                startActivity(new Intent(context, AboutUsActivity.class));
                break;
            case R.id.nav_share_app:
                // Falls back to the fixed download page when the product details have no download
                // link.
                String appDownloadLink = activeProduct.getApp_download_link();
                String shareMessage = "Download the TOTP Authenticator app for making 2-factor authentication simple and easy.\n";
                String downloadPageLink = "https://www.vendor.example/totp-authenticator/download";
                String shareString;

                if (appDownloadLink == null)
                    shareString = shareMessage + downloadPageLink;
                else
                    shareString = shareMessage + appDownloadLink;

                shareStringHelper.shareString(shareString);
                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning false leaves the tapped item unhighlighted in the drawer after it closes.
        return false;
    }

    /**
     * Offers restore and backup as entries 0 and 1 of the array resource and routes each choice to
     * its own dialog.
     */
    private void showImportExportPopUp() {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogTheme));
        builder.setTitle("Backup/Restore Data")
                .setItems(R.array.my_array, (dialog, which) -> {

                    switch (which) {
                        case 0:
                            showRestoreDialog();
                            break;
                        case 1:
                            showBackupDialog();
                            break;
                    }
                });

        builder.create();
        builder.show();
    }

    /**
     * Clears the intent first so the restart after saving does not deliver the same link again.
     * QRResultHelper returns name, key, issuer, digit count and period at indexes 0 to 4. The key
     * is stored in base-16 form. A duplicate stops the import with a toast before validation runs.
     * Any exception, such as a malformed URI, is printed and the scan is dropped without a
     * message.
     */
    private void manageScanResult(String result) {
        getIntent().setData(null);
        getIntent().setAction(null);

        try {

            //Constructor creates the object from the string
            ArrayList<String> credentials = new QRResultHelper(result, totpHelper).getList();


            @SuppressWarnings("ConstantConditions") String return_name = credentials.get(0);
            String return_key = credentials.get(1);
            String return_issuer = credentials.get(2);
            String return_otpLength = credentials.get(3);
            String return_step = credentials.get(4);

            EncodeDecodeHelper encodeDecodeHelper = new EncodeDecodeHelper(return_key);
            String data = encodeDecodeHelper.convertToBase16();


            TotpData totpData = new TotpData(return_name, data, return_issuer, true, "", "", "");

            totpData.setPeriod(return_step);
            totpData.setDigits(return_otpLength);


            //check if same entry key exists
            boolean checkForDuplicates = totpHelper.totpDataAlreadyExists(return_name, return_issuer, return_key, staticList);
            if (checkForDuplicates) {
                //this item already exists
                toastMaker.makeToast(getString(R.string.message_key_already_exists), Toast.LENGTH_SHORT);
                return;
            }

            boolean validData = TOTPHelper.validateTotpData(return_name, return_key, return_issuer);
            if (validData) {
                toastMaker.makeToast("Account  added", Toast.LENGTH_SHORT);
                saveTotpData(totpData);
            } else {
                toastMaker.makeToast(getString(R.string.message_invalid_qr_code), Toast.LENGTH_SHORT);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Without camera permission this only requests it; the scanner normally opens from the 301
     * branch of onRequestPermissionsResult once the user grants access.
     */
    private void launchQRCodeScanner() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsHelper.askForCameraPermissions();

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                QRCodeScanner();
            }
        } else {
            QRCodeScanner();
        }
    }

    //region permission callback
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 301: //permission for camera scanning
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    QRCodeScanner();
                } else {
                    toastMaker.permissionDenied();
                }
                break;

            case 302: //permission for import/export data
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fireSelectFileIntent();
                } else {
                    toastMaker.permissionDenied();
                }
                break;
            case 402: //permission for restore
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    restoreAccountData(restoreMode);
                } else {
                    toastMaker.permissionDenied();
                }
                break;
            case 404: //permission for backup
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    backupData(backupMode);
                } else {
                    toastMaker.permissionDenied();
                }
                break;
            // Request code 406 resumes a Drive restore. If building the Drive client throws, the
            // user is sent to the Drive login screen.
            case 406:

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        driveLoginAndWrite(false, true);
                    } catch (Exception e) {
                        toastMaker.makeToast("Please SignIn to continue sync", Toast.LENGTH_SHORT);
                        startActivity(new Intent(getApplicationContext(), DriveLoginActivity.class));
                    }
                } else {
                    toastMaker.permissionDenied();
                }

                break;
            case 500:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        pickFromGallery();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    toastMaker.permissionDenied();
                }
                break;
            default:
                break;
        }
    }

    //endregion

    @Override
    protected void onPause() {
        super.onPause();
        if (accountsRecyclerViewAdapter != null)
            accountsRecyclerViewAdapter.manageRefresher(false);
        if (inAppPurchaseHelper != null)
            inAppPurchaseHelper.endConnection();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getSavedList();
        switch (requestCode) {
            // Writes the pending encrypted backup into the document the user created. Write mode
            // "w" truncates the target first. If the picker was cancelled, data is null and the
            // resulting exception is printed, so nothing is written.
            case 403:
                try {
                    ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(Objects.requireNonNull(data.getData()), "w");

                    FileOutputStream fileOutputStream = new FileOutputStream(Objects.requireNonNull(pfd).getFileDescriptor());
                    fileOutputStream.write((backupData.getBytes()));
                    fileOutputStream.close();
                    pfd.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Edits come back as a parcelable TotpData. Fields are cleansed and validated, and the
            // key is converted to base 16. updateKeyAndSave then replaces the stored entry whose
            // key equals the converted key, so an invalid edit only shows a toast.
            case 102:
                if (resultCode == Activity.RESULT_OK) {

                    Bundle bundle = data.getExtras();

                    if (bundle != null) {
                        try {
                            TotpData totpData = bundle.getParcelable("TOTP_DATA");
                            String return_name = totpData.getName();
                            String return_key = totpData.getKey();
                            String return_issuer = totpData.getIssuer();
                            String return_otpLength = totpData.getDigits();
                            // The period is stored as an object on TotpData and is turned into a
                            // string because cleanseData takes strings.
                            String return_step = totpData.getPeriod().toString();

                            ArrayList<String> credentials = totpHelper.cleanseData(return_name, return_key, return_issuer, return_otpLength, return_step);
                            String accountName = credentials.get(0);
                            String secret = credentials.get(1);
                            String issuerName = credentials.get(2);
                            String digits = credentials.get(3);
                            String time = credentials.get(4);
                            boolean validData = TOTPHelper.validateTotpData(accountName, secret, issuerName);
                            if (validData) {
                                EncodeDecodeHelper encodeDecodeHelper = new EncodeDecodeHelper(secret);
                                String keyData = encodeDecodeHelper.convertToBase16();
                                totpData.setKey(keyData);
                                updateKeyAndSave(totpData);
                            } else {
                                toastMaker.makeToast(getString(R.string.message_invalid_credentials), Toast.LENGTH_SHORT);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
                break;
            // Manual entry returns its fields as extras. Digits and period are passed as null, so
            // cleanseData works on name, key and issuer only. The duplicate check uses the
            // cleansed secret before base-16 conversion, and a duplicate ends processing with a
            // toast.
            case 101:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                String name = data.getStringExtra("ACCOUNT_NAME");
                String key = data.getStringExtra("KEY");
                String issuer = data.getStringExtra("ISSUER_NAME");
                boolean setIconFromDrawable = data.getBooleanExtra("SET_ICON_FROM_DRAWABLE", true);
                String iconLabel = data.getStringExtra("ICON_LABEL");
                String icon = data.getStringExtra("ICON_PATH");
                String fileName = data.getStringExtra("FILE_NAME");
                String dateCreated = data.getStringExtra("DATE_CREATED");
                String dateModified = data.getStringExtra("DATE_MODIFIED");
                String labelHeader = data.getStringExtra("ACCOUNT_HEADER_LABEL");

                ArrayList<String> credentials = totpHelper.cleanseData(name, key, issuer, null, null);
                String accountName = credentials.get(0);
                String secret = credentials.get(1);
                String issuerName = credentials.get(2);
                String keyData = new EncodeDecodeHelper(secret).convertToBase16();

                TotpData totpData = new TotpData(accountName, keyData, issuerName, setIconFromDrawable, iconLabel, icon, fileName, labelHeader, dateCreated, dateModified);

                boolean checkForDuplicates = totpHelper.totpDataAlreadyExists(accountName, issuerName, secret, staticList);
                if (checkForDuplicates) {
                    //this item already exists
                    toastMaker.makeToast(getString(R.string.message_key_already_exists), Toast.LENGTH_SHORT);
                    return;
                }

                boolean validData = TOTPHelper.validateTotpData(accountName, secret, issuerName);
                // A valid account clears the auto-sync guide flag when a list exists, and every
                // branch then ends in saveTotpData, which restarts the screen.
                if (validData) {
                    if (staticList != null) {
                        sharedPrefsHelper.setSharePrefs(context, "AUTO_SYNC_ENABLE_GUIDE", false);
                        if (staticList.size() > 0) {
                            saveTotpData(totpData);
                        } else {
                            saveTotpData(totpData);
                        }
                    } else {
                        saveTotpData(totpData);
                    }

                } else {
                    toastMaker.makeToast(getString(R.string.message_invalid_credentials), Toast.LENGTH_SHORT);
                }

                break;

            // A cancelled scanner returns no data and nothing happens. Otherwise the scanned text
            // goes through the same import path as deep links.
            case 2:
                if (data == null) {
                    return;
                }

                String code = data.getStringExtra("QR_SCAN_RESULT");
                try {
                    manageScanResult(code);
                } catch (Exception e) {
                    toastMaker.makeToast(getString(R.string.message_invalid_qr_code), Toast.LENGTH_SHORT);
                }
                break;

            // Decodes the picked image and runs the Play services barcode detector on it, using
            // only the first code found. The detector reports not operational while its native
            // library is not yet available on the device. In that case, and when no code is found,
            // the user sees the QR error toast. An unreadable image gives a null bitmap and no
            // message.
            case 500:
                if (data == null) {
                    toastMaker.qrCodeError();
                    return;
                }

                Uri uri = data.getData();
                Bitmap bitmap = loadBitmap(uri);

                if (bitmap != null) {
                    Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                    BarcodeDetector detector = new BarcodeDetector.Builder(context).build();
                    if (detector.isOperational()) {
                        SparseArray<Barcode> codes = detector.detect(frame);
                        if (codes.size() > 0) {
                            Barcode thisCode = codes.valueAt(0);
                            manageScanResult(thisCode.displayValue);
                        } else {
                            toastMaker.qrCodeError();
                        }
                    } else {
                        toastMaker.qrCodeError();
                    }

                }

                break;
            // Reads the file at the resolved path and, if the helper did not return one of its
            // error messages, decrypts it with the app password. The key of the first map entry is
            // parsed as the account list and merged. Unlike request 1002, any failure here,
            // including a wrong password, only shows the incompatible-data toast.
            case 203:
                try {
                    if (resultCode == Activity.RESULT_OK) {

                        String path = FilePathUtil.getPath(this, data.getData());

                        if (path == null) {
                            toastMaker.makeToast(getString(R.string.message_file_path_resolve_error), Toast.LENGTH_SHORT);
                            return;
                        }
                        File backupFile = new File(path);
                        String backupData = internalStorageHelper.readExternalFileAsString(backupFile);
                        if (backupData.equals(getString(R.string.message_file_not_found)) || backupData.equals(getString(R.string.message_io_exception)))
                            toastMaker.makeToast(backupData, Toast.LENGTH_SHORT);
                        else {
                            //decrypt
                            String decryptedData = DecryptStringHelper.decryptString(backupData, GetAppPassword.getPassword(context));

                            Type type = new TypeToken<Map<String, String>>() {
                            }.getType();
                            Map<String, String> importDataMap = gson.fromJson(decryptedData, type);

                            Map.Entry<String, String> entry = importDataMap.entrySet().iterator().next();
                            String importDataJson = entry.getKey();

                            type = new TypeToken<ArrayList<TotpData>>() {
                            }.getType();
                            ArrayList<TotpData> rawList = gson.fromJson(importDataJson, type);
                            importDataIntoLists(rawList);

                            toastMaker.makeToast(getString(R.string.message_data_import_complete), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (Exception e) {
                    toastMaker.makeToast(getString(R.string.message_incompatible_data), Toast.LENGTH_SHORT);
                }

                break;

            // A picked document is restored through modifyData with an empty key, which means try
            // the app password first and fall back to the password dialog.
            case 1002:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri pathUri = data.getData();
                    String backupString = importFileHelper.readCustomPathData(pathUri);
                    if (backupString != null) {
                        modifyData(backupString, "", false);
                    }
                }
                break;

            // Settings may have changed the widgets, so the services are reloaded when the stored
            // reload flag is set.
            case 104:
                if (resultCode == Activity.RESULT_OK) {
                    reloadAllServices(sharedPrefsHelper.getSharedPrefs(context, "WIDGET_SERVICE_RELOAD_FLAG", false));
                }
                break;
            case 103:
                if (resultCode == Activity.RESULT_OK)
                    reloadActivity(false);
                break;

        }

    }

    /**
     * Returns null when the image cannot be read; the caller then simply skips detection.
     */
    public Bitmap loadBitmap(Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Request code 101 routes the entered account into the manual-add branch of onActivityResult.
     */
    private void gotoEnterKeyManually() {

        Intent intent = new Intent(context, EnterKeyManuallyActivity.class);
        startActivityForResult(intent, 101);
    }

    /**
     * Settings open behind the passcode screen. Request code 104 brings the user back to the
     * widget reload branch.
     */
    private void gotoAccountSettings() {

        Intent intent = new Intent(context, PasscodeCheckActivity.class);
        intent.putExtra("PATH", "Settings");

        startActivityForResult(intent, 104);
    }

    //region import export helpers
    private void showRestoreDialog() {
        singleChoiceDialogHelper = new SingleChoiceDialogHelper(context, this, purchaseFlag);
        singleChoiceDialogHelper.showSingleChoiceModal();

    }

    /**
     * The choice comes back through backupDialogPositionSelected, which maps each option to a
     * backupData mode.
     */
    private void showBackupDialog() {
        CustomSingleChoiceBackupDialog customSingleChoiceDialogHelper = new CustomSingleChoiceBackupDialog(context, this);
        customSingleChoiceDialogHelper.showBackupDialog();
    }

    /**
     * Mode 0 (cloud) is handled first and needs premium; without sync enabled it opens the sync
     * settings instead. Modes 1 to 3 need storage access and stop when checkReadWritePermission is
     * false, resuming from the 404 permission result. An empty list is refused. Without a custom
     * password the key dialog appears, and encryptionSaved calls back here with the same mode.
     */
    private void backupData(int which) {
        //backup to cloud
        if (which == 0) {
            if (isPurchased()) {
                if (syncEnable) {
                    toastMaker.makeToast("Backup Started", Toast.LENGTH_SHORT);
                    startSync(true);
                } else {
                    Intent intent = new Intent(context, PasscodeCheckActivity.class);
                    intent.putExtra("PATH", "Settings");
                    intent.putExtra("SCROLL", "SYNC");
                    startActivityForResult(intent, 104);
                }
            }
            return;

        } else if (!checkReadWritePermission("BACKUP", which)) {
            return;
        }

        try {
            if (staticList.size() == 0) {
                toastMaker.makeToast("Empty List! Please add a new key before proceeding.", Toast.LENGTH_SHORT);
                return;
            }

            if (!GetAppPassword.customPasswordExists(context)) {
                EncryptionKeyDialogHelper encryptionDialogHelper = new EncryptionKeyDialogHelper(HomeActivity.this, this, which);
                encryptionDialogHelper.showDialog();
                return;
            }

            // Divides milliseconds by 1000 to get whole seconds, so 1234567 ms becomes "1234". The
            // value is stored beside the list JSON in the single map entry, which is encrypted as
            // JSON with the app password.
            String uniqueID = Long.toString(System.currentTimeMillis() / 1000);
            String data = gson.toJson(staticList);
            userDataMap.clear();
            userDataMap.put(data, uniqueID);
            String encryptedString = EncryptStringHelper.encryptString(gson.toJson(userDataMap), GetAppPassword.getPassword(context));
            boolean success;
            switch (which) {
                case -1: // none
                    toastMaker.makeToast(context.getString(R.string.dialog_no_option_error), Toast.LENGTH_SHORT);
                    break;
                case 1: // default folder
                    success = exportFileHelper.createNewFolder(encryptedString);
                    if (success) {
                        snackBarHelper.showSnackbar("Backup Created Successfully", 0);
                    }
                    break;
                case 2: // Select Custom folder
                    // The suggested name is the first DEFAULT_FILE_NAME entry, followed by the
                    // seconds timestamp and ".encrypt". The text is kept in backupData until the
                    // picker returns with request code 403.
                    String mFileName = ApplicationSettings.DEFAULT_FILE_NAME[0] + System.currentTimeMillis() / 1000 + ".encrypt";
                    Intent mFileIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    mFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    mFileIntent.setType("application/json");
                    mFileIntent.putExtra(Intent.EXTRA_TITLE, mFileName);
                    backupData = encryptedString;
                    startActivityForResult(mFileIntent, 403);

                    break;
                case 3: // share file
                    StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
                    StrictMode.setVmPolicy(vmPolicy);
                    success = exportFileHelper.createAndShare(encryptedString);
                    if (success) {
                        snackBarHelper.showSnackbar("Backup Created Successfully", 0);
                    }
                    break;
            }
        } catch (Exception e) {
            // Any failure offers to email the exception text and also shows a generic error toast.
            reportBug(e);
            toastMaker.errorToast();
        }
    }

    /**
     * Stores the mode for the matching request code: 404 for backup, 402 for restore, 500 for
     * images and 406 for sync. From API 33 on it returns true at once. Below that it requests
     * write access when it is missing, through a rationale dialog when Android asks for one. It
     * returns whether read access is granted right now. When that is false, the caller stops and
     * the work resumes in onRequestPermissionsResult.
     */
    private boolean checkReadWritePermission(String method, int which) {

        int RC = 0;

        switch (method) {
            case "BACKUP":
                RC = 404;
                backupMode = which;
                break;
            case "RESTORE":
                RC = 402;
                restoreMode = which;
                break;
            case "PICK_IMAGE":
                RC = 500;
                break;
            case "SYNC":
                RC = 406;
                break;

        }

        if (Build.VERSION.SDK_INT >= 33)
            return true;

        if (Build.VERSION.SDK_INT < 33) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    final int finalRC = RC;
                    new AlertDialog.Builder(this)
                            .setTitle("Permission Needed")
                            .setMessage("This permission is needed to save your backup files.")
                            .setPositiveButton("OK", (dialog, whichButton) -> ActivityCompat.requestPermissions(
                                    this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    finalRC))
                            .setNegativeButton("Cancel", (dialog, whichButton) -> dialog.dismiss())
                            .create().show();

                } else {
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            RC);
                }
            }

            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Decrypts with the given key, or with the app password when the key is empty. On success it
     * can save the key as the default, then imports the result. If decryption gives nothing, the
     * raw text is tried as an unencrypted backup. A backup made with another password fails both
     * steps, so importDecryptedData opens the password dialog, and its callback comes back here
     * with the typed key.
     */
    private void modifyData(String data, String encryptionKey, boolean setDefault) {
        if (StringHelper.isValidString(data)) {
            String decryptedData;
            if (encryptionKey.length() > 0) {
                decryptedData = DecryptStringHelper.decryptString(data, encryptionKey);
            } else {
                decryptedData = DecryptStringHelper.decryptString(data, GetAppPassword.getPassword(context));
            }

            if (decryptedData != null && !decryptedData.equals("")) {

                if (setDefault) {
                    sharedPrefsHelper.setSharePrefs(context, "DEFAULT_ENCRYPTION_KEY", encryptionKey); // this is for using default password everytime
                }
                importDecryptedData(decryptedData);

            } else {
                if (!StringHelper.isValidString(decryptedData) && StringHelper.isValidString(data)) {
                    importDecryptedData(data);
                }
            }

        } else {
            toastMaker.makeToast(getString(R.string.message_no_data_mode_0), Toast.LENGTH_SHORT);
        }

    }

    /**
     * Expects a map whose first entry's key is the account list JSON. Any failure, such as
     * undecrypted text, an empty map or a null parse result, opens the password dialog for the
     * same data instead of reporting an error.
     */
    private void importDecryptedData(String dataToImport) {
        try {
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            Map<String, String> importDataMap = gson.fromJson(dataToImport, type);

            Map.Entry<String, String> entry = importDataMap.entrySet().iterator().next();
            String importDataJson = entry.getKey();

            type = new TypeToken<ArrayList<TotpData>>() {
            }.getType();
            ArrayList<TotpData> rawList = gson.fromJson(importDataJson, type);
            importDataIntoLists(rawList);
            setShowcaseRun();
        } catch (Exception e) {
            encryptionSinglePasswordDialogHelper = new EncryptionSinglePasswordDialogHelper(HomeActivity.this, dataToImport, this);
            encryptionSinglePasswordDialogHelper.showDialog();
        }
    }

    /**
     * Returns the cached premium flag and, as a side effect, opens the purchase screen for users
     * who are not premium.
     */
    private boolean isPurchased() {

        if (!purchaseFlag) {
            startActivity(new Intent(getApplicationContext(), TotpPremium.class));
        }
        return purchaseFlag;
    }//endregion

    //region restore request code

    private String formatDate(long fileDate) {
        DateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mm aaa");
        formatter.setTimeZone(TimeZone.getDefault());
        Calendar calendarInstance = Calendar.getInstance();//create calendar instance
        calendarInstance.setTimeInMillis(fileDate);//set the timestamp you need
        formatter.setTimeZone(TimeZone.getDefault());//set the timezone
        return formatter.format(calendarInstance.getTime());
    }

    /**
     * The create button backs up to the cloud for mode 1 and to the default folder for mode 0.
     */
    private void showNoBackupDialog(String title, String message, int mode) {
        new CFAlertDialog.Builder(this)
                .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                .setTitle(title)
                .setMessage(message)
                .addButton("Create Backup", Color.WHITE, getResources().getColor(R.color.colorPrimary), CFAlertDialog.CFAlertActionStyle.POSITIVE, CFAlertDialog.CFAlertActionAlignment.END,
                        (dialog, which) -> {
                            dialog.dismiss();
                            if (mode == 1) {
                                startSync(true);
                            } else if (mode == 0) {
                                backupData(1);
                            }
                        })
                .show();
    }

    /**
     * Modes are 0 for Drive restore, 1 for a default-folder file, 2 for any picked document and 3
     * for sync history. Modes 0 and 3 send non-premium users to the purchase screen. Every mode
     * first passes the storage check, whose request code 402 resumes this method with the saved
     * mode.
     */
    private void restoreAccountData(int which) {

        if (((which == 0) || (which == 3)) && !purchaseFlag) {
            isPurchased();
            return;
        }

        if (!checkReadWritePermission("RESTORE", which)) {
            return;
        }

        try {

            switch (which) {
                case 0:
                    try {
                        if (checkReadWritePermission("RESTORE", which)) {
                            if (networkHelper.isConnected()) {
                                try {
                                    driveLoginAndWrite(true, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        toastMaker.makeToast(getString(R.string.message_data_import_error), Toast.LENGTH_SHORT);
                    }
                    break;
                case 1:
                    try {
                        // The dates array is filled in the map's ascending key order; the index
                        // the user picks comes back through selectedItemPosition.
                        backupHash = importFileHelper.getDefaultBackupFiles();
                        String[] backupDates = new String[backupHash.values().size()];

                        if (backupHash.size() > 0) {

                            int counter = 0;
                            for (File value : backupHash.values()) {
                                backupDates[counter] = formatDate(value.lastModified());
                                counter++;
                            }

                            new MultipleChoiceDialogHelper(context, this).getDialog(backupDates, "Select Backup File").show();

                        } else {
                            showNoBackupDialog("No Backup found ",
                                    "No backup found at your default location. You can create a backup file by clicking on the 'Create Backup' button below.", 0);
                        }

                    } catch (Exception e) {
                        toastMaker.makeToast(getString(R.string.message_data_import_error), Toast.LENGTH_SHORT);
                    }
                    break;
                case 2:
                    try {
                        Intent mFileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        mFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        mFileIntent.setType("*/*");
                        startActivityForResult(mFileIntent, 1002);
                    } catch (Exception e) {
                        toastMaker.makeToast(getString(R.string.message_data_import_error), Toast.LENGTH_SHORT);
                    }
                    break;
                case 3:
                    if (isPurchased()) {

                        if (syncEnable) {
                            Intent historyIntent = new Intent(getApplicationContext(), SyncHistoryActivity.class);
                            startActivity(historyIntent);
                        } else {
                            Intent intent = new Intent(context, PasscodeCheckActivity.class);
                            intent.putExtra("PATH", "Settings");
                            intent.putExtra("SCROLL", "SYNC");

                            startActivityForResult(intent, 104);

                        }
                    }
                    break;
            }
        } catch (Exception e) {
            toastMaker.makeToast(getString(R.string.message_data_import_error), Toast.LENGTH_SHORT);
        }

    }
    //endregion

    private void fireSelectFileIntent() {
        Intent openFileManager = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        openFileManager.setType("*/*");
        openFileManager.addCategory(Intent.CATEGORY_OPENABLE);
        try {

            startActivityForResult(openFileManager, 203);
        } catch (ActivityNotFoundException ignored) {
            toastMaker.makeToast(getString(R.string.message_no_file_manager), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Merges imported accounts, using the key to spot duplicates. For example, 3 existing accounts
     * and 5 imported ones with 2 matching keys give "3 account added and 2 duplicate account" and
     * a list of 6. When the current list is empty or null, the imported list is taken whole, with
     * no duplicate check inside it. The save then restarts the screen.
     */
    private synchronized void importDataIntoLists(ArrayList<TotpData> rawList) {

        //check for duplicates
        //add to list
        int dCount = 0;
        int aCount = 0;
        try {
            if (staticList != null) {
                if (staticList.size() > 0) {

                    for (TotpData totpData : rawList) {
                        if (!listHelper.keyExistsInList(totpData.getKey(), staticList)) {
                            staticList.add(totpData);
                            aCount = aCount + 1;
                        } else {
                            dCount = dCount + 1;
                        }
                    }
                } else {
                    staticList = new ArrayList<>(rawList);
                    aCount = rawList.size();
                }
            } else {
                this.staticList = new ArrayList<>(rawList);
                aCount = rawList.size();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        sharedPrefsHelper.setSharePrefs(context, "AUTO_SYNC_ENABLE_GUIDE", false);
        toastMaker.makeToast(aCount + " account added and " + dCount + " duplicate account", Toast.LENGTH_SHORT);

        saveAndSync(staticList);
    }

    /**
     * Persists the list and copies it into a new staticList. The parameter still points at the old
     * list when a caller passes this.staticList, so addAll copies the right entries. The restart
     * carries a sync request only when auto sync is active.
     */
    private void saveAndSync(ArrayList<TotpData> staticList) {
        if (staticList != null) {
            sharedPrefsHelper.setSharePrefs(context, "STATIC_TOTP_CODES_LIST", new Gson().toJson(staticList));
            this.staticList = new ArrayList<>();
            this.staticList.addAll(staticList);
        }

        reloadActivity(checkAutoSync());
    }

    /**
     * Same persistence as saveAndSync, but the restart never requests a sync; used for reordering
     * and label edits.
     */
    private void saveList(ArrayList<TotpData> staticList) {
        if (staticList != null) {
            sharedPrefsHelper.setSharePrefs(context, "STATIC_TOTP_CODES_LIST", new Gson().toJson(staticList));
            this.staticList = new ArrayList<>();
            this.staticList.addAll(staticList);
        }

        reloadActivity(false);
    }

    //region save data
    private void saveTotpData(TotpData totpData) {

        try {
            if (this.staticList == null) {
                this.staticList = new ArrayList<>();
            }
            this.staticList.add(totpData);
            saveAndSync(this.staticList);

        } catch (Exception e) {
            e.printStackTrace();
        }
        sharedPrefsHelper.setSharePrefs(context, "WIDGET_SERVICE_RELOAD_FLAG", true);
        sharedPrefsHelper.setSharePrefs(context, "NOTIFICATION_SERVICE_RELOAD_FLAG", true);
    }

    /**
     * Finds the first stored account with the same key and replaces it at that index, keeping its
     * widgetActive state so a placed widget keeps showing it. With no match, nothing is saved and
     * the screen is not restarted.
     */
    private void updateKeyAndSave(TotpData totpData) {

        int index = -1;
        for (int i = 0; i < staticList.size(); i++) {
            if (staticList.get(i).getKey().equals(totpData.getKey())) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            totpData.setWidgetActive(staticList.get(index).isWidgetActive());
            staticList.remove(index);
            staticList.add(index, totpData);
            saveAndSync(staticList);
        }
    }

    /**
     * Restarts this screen with its own intent and no transition animation, so onCreate rebuilds
     * from saved preferences. Extras added here tell the new instance to sync or push to the
     * extension once, and onCreate removes them after use. ASK_FOR_VERIFICATION is written as
     * false before finishing.
     */
    public void reloadActivity(boolean syncAfterReload) {

        sharedPrefsHelper.setSharePrefs(context, "ASK_FOR_VERIFICATION", false);

        Intent intent = getIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (syncAfterReload) {
            intent.putExtra("autoSyncReload", "reload");
        }

        boolean extensionSync = sharedPrefsHelper.getSharedPrefs(context, "EXTENSION_PUSH_NOTIFICATION_SWITCH", false);
        if (extensionSync) {
            intent.putExtra("pushSyncReload", "reload");
        }


        finish();
        overridePendingTransition(0, 0);

        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    //endregion

    //region lifecycle

    @Override
    public void onResume() {
        super.onResume();
        if (firstRun) {
            firstRun = false;
        }
        this.handleDeepLink();

        if (accountsRecyclerViewAdapter != null) {

            accountsRecyclerViewAdapter.manageRefresher(true);
            accountsRecyclerViewAdapter.notifyDataSetChanged();

        }

        reloadWidgetService();

        if (inAppPurchaseHelper == null) {
            inAppPurchaseHelper = new InAppPurchaseHelper(this);
        }
    }

    //endregion

    private void updateSortingOrder(boolean sortType) {
        if (sortType) {
            boolean sortingOrder = AppDefaultHelper.getSortingOrder(context);
            sharedPrefsHelper.setSharePrefs(context, "SORTING_ORDER", !sortingOrder);
        } else {
            sharedPrefsHelper.setSharePrefs(context, "SORTING_ORDER", true);
        }
    }

    /**
     * Resets the stored collapse status of the groups before restarting, so the list is rebuilt
     * with the new sort setting.
     */
    private void saveAndReload(String sortBy) {
        sharedPrefsHelper.setSharePrefs(context, "SORT_ACCOUNT_BY", sortBy);

        StaticListHelper.resetCollapseStatus(context);

        reloadActivity(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Clearing the text triggers afterTextChanged with an empty filter, which restores the
            // full list before the search bar is hidden.
            case R.id.app_bar_close_icon:
                CommonHelper.hideKeyboard(context);
                appBarCustomWrapper.setVisibility(View.VISIBLE);
                searchBar.setText("");
                appSearchBarParent.setVisibility(View.GONE);

                break;
            case R.id.app_bar_search_icon:
                appSearchBarParent.setVisibility(View.VISIBLE);
                appBarCustomWrapper.setVisibility(View.GONE);
                searchBar.showDropDown();
                searchBar.requestFocus();
                CommonHelper.showKeyBoard(context);
                break;
            case R.id.app_bar_list_restore_button:
                showRestoreDialog();
                break;
            case R.id.main_activity_empty_view_qr_code:
                launchQRCodeScanner();
                break;
            case R.id.main_activity_empty_view_key:
                gotoEnterKeyManually();
                break;

            case R.id.app_bar_list_backup_button:
                showBackupDialog();
                break;
            // Each press toggles reorder mode. Entering hides the FAB and the other app-bar icons.
            // Leaving hides the reorder button and saves the order rebuilt from allAccounts, which
            // restarts the screen. The adapter is assumed to exist whenever staticList has
            // accounts.
            case R.id.app_bar_list_reorder_button:


                isSortingActive = !isSortingActive;

                if (isSortingActive) {
                    speedDialView.setVisibility(View.INVISIBLE);
                    hideAppBarIcons();
                } else {

                    speedDialView.setVisibility(View.VISIBLE);
                    appBarReorderButton.setVisibility(View.GONE);

                }

                if (staticList.size() > 0) {
                    accountsRecyclerViewAdapter.reorderListItemVisibility(isSortingActive);
                    accountsRecyclerViewAdapter.notifyDataSetChanged();
                }

                // A new drag helper is created and attached on each press, and swipes do nothing.
                // onMove refuses header rows, whose TotpData is null, and refuses moves between
                // groups while grouping is on. So an account can only change places inside its own
                // label group.
                itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.DOWN | ItemTouchHelper.UP, 0) {
                    @Override
                    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

                    }

                    @Override
                    public boolean onMove(@NonNull RecyclerView allAccountsRecyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        int fromPosition = viewHolder.getAdapterPosition();
                        int toPosition = target.getAdapterPosition();

                        if (allAccounts.get(fromPosition).getTotpData() == null || allAccounts.get(toPosition).getTotpData() == null) {
                            return false;
                        }

                        if (AppDefaultHelper.isGroupingEnable(context)) {

                            if (!allAccounts.get(fromPosition).getTotpData().getAccountHeaderLabel().equals(allAccounts.get(toPosition).getTotpData().getAccountHeaderLabel())) {
                                return false;
                            }

                        }

                        Collections.swap(allAccounts, fromPosition, toPosition);
                        accountsRecyclerViewAdapter.notifyItemMoved(fromPosition, toPosition);
                        return true;
                    }

                });
                itemTouchHelper.attachToRecyclerView(allAccountsRecyclerView);

                // For non-premium users the backup button is hidden during reordering and shown
                // again afterwards.
                if (!purchaseFlag) {
                    appBarBackupButton.setVisibility(isSortingActive ? View.INVISIBLE : View.VISIBLE);
                }


                if (!isSortingActive) {
                    toastMaker.makeToast(getString(R.string.changes_saved_string), Toast.LENGTH_SHORT);
                    saveList(StaticListHelper.getListFromAllAccounts(allAccounts));
                }


                break;

            case R.id.app_bar_list_sort_button:

                // Checks the current sort item. Every index except 2 gets a direction suffix, A-Z
                // with a down arrow when ascending and Z-A with an up arrow when descending.
                final PopupMenu popupMenu = new PopupMenu(this, view);
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.account_order_menu, popupMenu.getMenu());

                int currentSelectedSortingIndex = AppDefaultHelper.getSortingIndex(context);
                boolean sortSequence = AppDefaultHelper.getSortingOrder(context);
                MenuItem sortAccountByItem = popupMenu.getMenu().getItem(currentSelectedSortingIndex);
                sortAccountByItem.setChecked(true);

                switch (currentSelectedSortingIndex) {
                    case 2:
                        break;
                    default:
                        if (sortSequence) {
                            popupMenu.getMenu().getItem(currentSelectedSortingIndex).setTitle(popupMenu.getMenu().getItem(currentSelectedSortingIndex).getTitle() + " (A-Z ) " + "\u2193");
                        } else {
                            popupMenu.getMenu().getItem(currentSelectedSortingIndex).setTitle(popupMenu.getMenu().getItem(currentSelectedSortingIndex).getTitle() + " (Z-A)" + " \u2191");
                        }
                        break;
                }

                // GROUP_BY_LABEL_FLAG defaults to true, so grouping by label is shown as checked
                // until the user turns it off.
                boolean showLabel = sharedPrefsHelper.getSharedPrefs(context, "GROUP_BY_LABEL_FLAG", true);

                popupMenu.getMenu().findItem(R.id.account_sort_show_label).setChecked(showLabel);

                popupMenu.getMenu().findItem(R.id.account_sort_hidden_accounts).setChecked(AppDefaultHelper.isTapToRevealEnable(context));

                popupMenu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.account_sort_hidden_accounts:

                            sharedPrefsHelper.setSharePrefs(context, "TAB_TO_REVEAL", !AppDefaultHelper.isTapToRevealEnable(context));

                            StaticListHelper.resetCollapseStatus(context);

                            reloadActivity(false);
                            break;
                        // Stores CUSTOM, swaps the sort button for the reorder button and clicks
                        // it at once, so the user enters drag mode straight away.
                        case R.id.account_sort_account_custom:
                            sharedPrefsHelper.setSharePrefs(context, "SORT_ACCOUNT_BY", "CUSTOM");
                            appBarListSortButton.setVisibility(View.GONE);
                            appBarReorderButton.setVisibility(View.VISIBLE);
                            appBarReorderButton.performClick();

                            break;
                        case R.id.account_sort_account_name:
                            updateSortingOrder(item.isChecked());
                            saveAndReload("ACCOUNT");
                            break;
                        case R.id.account_sort_issuer_name:
                            updateSortingOrder(item.isChecked());
                            saveAndReload("ISSUER");
                            break;
                        case R.id.account_sort_show_label:


                            sharedPrefsHelper.setSharePrefs(context, "GROUP_BY_LABEL_FLAG", !showLabel);
                            StaticListHelper.resetCollapseStatus(context);

                            reloadActivity(false);
                            break;
                    }

                    return true;
                });

                popupMenu.show();
                break;

            // Spins the sync icon one full turn over ten seconds at constant speed as progress
            // feedback. Offline, nothing happens.
            case R.id.app_bar_sync_button:
                if (networkHelper.isConnected()) {
                    driveSyncIcon.animate().rotationBy(360).setDuration(10000).setInterpolator(new LinearInterpolator()).start();
                    startSync(true);
                }
                break;
        }
    }

    /**
     * Offline, nothing happens. Otherwise the Drive task starts and the extension push follows; an
     * exception in either is printed and ignored.
     */
    void startSync(boolean restore) {
        if (networkHelper.isConnected()) {
            try {
                driveLoginAndWrite(false, restore);
                chromePushDataToFirebase();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pushes the whole account list for extension notifications, and only for premium users with
     * the extension switch on.
     */
    private void chromePushDataToFirebase() {
        boolean extensionSync = sharedPrefsHelper.getSharedPrefs(context, "EXTENSION_PUSH_NOTIFICATION_SWITCH", false);
        if (purchaseFlag && extensionSync) {
            new UpdateFirebaseHelper(context).pushAllDataForPushNotification(staticList);
        }

    }

    /**
     * The storage check uses mode -1 and request code 500, so a later grant reopens the picker.
     * The chosen image comes back under request code 500 in onActivityResult.
     */
    private void pickFromGallery() {
        if (checkReadWritePermission("PICK_IMAGE", -1)) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 500);
        }
    }

    /**
     * Broadcasts an update to every placed compact widget so each redraws with the current widget
     * list.
     */
    private void updateCompactWidget() {
        Intent intent = new Intent(this, TotpAuthenticatorWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), TotpAuthenticatorWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                ids);
        sendBroadcast(intent);
    }

    /**
     * Request code 2 returns the decoded text in the QR_SCAN_RESULT extra.
     */
    private void QRCodeScanner() {
        Intent qrCodeScannerActivity = new Intent(context, QRCodeScannerActivity.class);
        startActivityForResult(qrCodeScannerActivity, 2);
    }

    private void setShowcaseRun() {

        sharedPrefsHelper.setSharePrefs(this, "SHOWCASE_FIREST_RUN", false);

    }

    /**
     * Loads the stored widget list, clears widgetActive on every entry and writes the list back. A
     * missing or empty preference parses to null and nothing is written.
     */
    private void setList() {
        String data = sharedPrefsHelper.getSharedPrefs(context, "ADD_ITEM_WIDGETS", "");
        ArrayList<TotpData> list = new Gson().fromJson(data, new TypeToken<ArrayList<TotpData>>() {
        }.getType());
        if (list != null) {
            for (
                    TotpData item : list) {
                item.setWidgetActive(false);
            }
            setList(list, context);
        }

    }

    /**
     * Serialises the list into ADD_ITEM_WIDGETS, replacing the sharedPrefsHelper field with a new
     * instance first.
     */
    public void setList(ArrayList<TotpData> list, Context context) {

        String data = new Gson().toJson(list);
        sharedPrefsHelper = new SharedPrefsHelper();
        sharedPrefsHelper.setSharePrefs(context, "ADD_ITEM_WIDGETS", data);
    }

    /**
     * Asks before anything is sent; only the positive button passes the exception text to the
     * email helper.
     */
    public void reportBug(Exception e) {
        SendEmailHelper sendEmailHelper = new SendEmailHelper(context);
        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogTheme));
        dialog.setTitle(R.string.report_bug_title);
        dialog.setMessage(R.string.report_bug_alert_message)
                .setPositiveButton("Report Bug", (dialogInterface, which) -> sendEmailHelper.reportBug(e.toString()))
                .setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> {
                });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Hands the FirebaseAuth instance to BaseActivity for premium features that need a signed-in
     * session.
     */
    private void initLoginObject() {
        BaseActivity.setmAuth(FirebaseAuth.getInstance());
    }

    //region callback methods
    @Override
    public void rateThisAppDialogButtonClicked(int whichButton) {
        switch (whichButton) {
            case 2: // go to play store
                try {

                    context.getPackageManager().getPackageInfo("com.android.vending", 0);
                    String storeLink = "https://play.google.com/store/apps/details?id=" + context.getPackageName() + "&hl=en";
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sharedPrefsHelper.setSharePrefs(context, "SHOULD_SHOW_RATE_US_DIALOG", false);
                break;

            case 1: // ask again later
                rateUsCounter = rateUsCounter + 1;
                sharedPrefsHelper.setSharePrefs(context, "RATE_US_COUNTER", rateUsCounter);
                sharedPrefsHelper.setSharePrefs(context, "SHOULD_SHOW_RATE_US_DIALOG", true);
                break;

            case 0: // do not show again
                sharedPrefsHelper.setSharePrefs(context, "SHOULD_SHOW_RATE_US_DIALOG", false);
                break;
        }
    }

    @Override
    public void importDataChoiceClicked(int whichItem) {
        restoreAccountData(whichItem);
    }

    /**
     * 0 closes this screen and 2 opens the store page for the app.
     */
    @Override
    public void appUpdateDialogButtonClicked(int whichButton) {
        switch (whichButton) {
            case 0:
                finish();
                break;

            case 2:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.minelix.authservice&hl=en")));
                break;
        }
    }

    /**
     * Removes the account at the index the helper finds and marks the auto-sync guide for display
     * when the list is now empty. It then saves, requests a restart and records the current UTC
     * time as the device sync date. If the removal throws, nothing is saved or recorded.
     */
    @Override
    public void confirmDeleteListItemDialogButtonClicked(TotpData item) {
        int listItemIndex = listHelper.getIndexFromList(item, staticList);
        try {
            staticList.remove(listItemIndex);


            sharedPrefsHelper.setSharePrefs(context, "AUTO_SYNC_ENABLE_GUIDE", staticList.size() == 0);

            saveAndSync(this.staticList);
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Date now = cal.getTime();

            sharedPrefsHelper.setSharePrefs(context, "DEVICE_SYNC_DATE", DateTimeHelper.formatSyncDate(now));


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //endregion

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Shows a chooser so the user can pick which app receives the shared backup file.
     */
    @Override
    public void itemClick(Intent shareIntent) {
        context.startActivity(Intent.createChooser(shareIntent, "share file with"));
    }


    @Override
    public void drivePermissionCallback() {
    }

    @Override
    public void shareStringIntentCallback(Intent shareIntent) {
        startActivity(Intent.createChooser(shareIntent, "Send to: "));
    }

    /**
     * restoreAccountData runs before the flag is stored. Callbacks that read cloudRestoreFlag
     * therefore see the new value only if they run after this method returns.
     */
    @Override
    public void singleItemSelected(int which, boolean cloudRestoreFlag) {
        restoreAccountData(which);
        this.cloudRestoreFlag = cloudRestoreFlag;
    }

    @Override
    public void checkLastBackupDate() {
        restoreAccountData(0);
    }

    /**
     * The positive button either offers to create a Drive backup, when a cloud restore was
     * requested, or refreshes the last restore date in the open restore dialog.
     */
    @Override
    public void restoreBackupOptions(int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:

                if (cloudRestoreFlag) {
                    cloudRestoreFlag = false;
                    //if there is not last restore backup file
                    showNoBackupDialog("No Backup found",
                            "No backup found at your drive. You can create a backup file by clicking on the 'Create Backup' button below.", 1);

                } else
                    updateAppDate(null);


                break;

        }
    }

    /**
     * Imports the restored content only when a cloud restore was requested, then clears the flag
     * so a second delivery is ignored.
     */
    @Override
    public void restoreBackupFileContent(String modifiedData) {
        if (cloudRestoreFlag) {
            cloudRestoreFlag = false;
            importDecryptedData(modifiedData);
        }
    }

    @Override
    public void updateAppDate(Object object) {
        singleChoiceDialogHelper.updaterRestoreDate(object);
    }

    /**
     * Maps each dialog option to a backupData mode: none is -1, cloud 0, default folder 1, custom
     * 2 and share 3.
     */
    @Override
    public void backupDialogPositionSelected(CustomSingleChoiceBackupDialog.BACKUP_OPTIONS option) {
        switch (option) {
            case NONE:
                backupData(-1);
                break;
            case CLOUD:
                backupData(0);
                break;
            case DEFAULT:
                backupData(1);
                break;
            case CUSTOM:
                backupData(2);
                break;
            case SHARE:
                backupData(3);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the editor in edit mode with a shared-element transition on the account icon, so the
     * icon view must have a transition name. The position goes into both position extras, and the
     * result returns under request code 102.
     */
    @Override
    public void editTotpItem(TotpData totpData, int position, CircleImageView sharedImageView, boolean widgetFlag) {
        Intent intent = new Intent(this, EnterKeyManuallyActivity.class);
        intent.putExtra("EDIT_KEY_MODE", true);
        intent.putExtra("TOTP_DATA", totpData);
        intent.putExtra("POSITION", position);
        intent.putExtra("POSITION_IN_STATIC_LIST", position);
        intent.putExtra("TYPE", 1);
        intent.putExtra("WIDGET_FLAG", widgetFlag);
        ActivityOptionsCompat activityOptionsCompat =
                ActivityOptionsCompat.makeSceneTransitionAnimation(this, sharedImageView,
                        Objects.requireNonNull(ViewCompat.getTransitionName(sharedImageView)));
        startActivityForResult(intent, 102, activityOptionsCompat.toBundle());


    }


    /**
     * Relabels every stored entry with the same key. It syncs only when the last recorded sync is
     * more than 30 minutes old. For example, 45 minutes goes through saveAndSync, while 10 minutes
     * goes through saveList and restarts without syncing.
     */
    @Override
    public void updateAccountLabel(TotpData totpData, String accountHeaderLabel) {

        for (int i = 0; i < staticList.size(); i++) {

            if (staticList.get(i).getKey().equals(totpData.getKey())) {
                staticList.get(i).setAccountHeaderLabel(accountHeaderLabel);
            }
        }

        long diff = DateTimeHelper.checkMinsInBetween(DateTimeHelper.parseDateFromString(sharedPrefsHelper.getSharedPrefs(context, "DEVICE_SYNC_DATE", "")), System.currentTimeMillis());

        if (diff > 30) {
            saveAndSync(staticList);

        } else
            saveList(staticList);
    }

    /**
     * The selected flags live on staticList entries, so the full list is stored again along with
     * the widget list before the compact widgets are told to redraw.
     */
    private void updateWidgetList(ArrayList<TotpData> list) {


        String data = gson.toJson(list);
        sharedPrefsHelper.setSharePrefs(this, "ADD_ITEM_WIDGETS", "");
        sharedPrefsHelper.setSharePrefs(this, "ADD_ITEM_WIDGETS", data);


        String staticListJson = gson.toJson(staticList);
        sharedPrefsHelper.setSharePrefs(this, "STATIC_TOTP_CODES_LIST", staticListJson);

        updateCompactWidget();
    }

    /**
     * When a widget is placed, it toggles the selected flag of the account with this key. The
     * widget list is rebuilt from every account still selected, so removing one keeps the others.
     * Without a placed widget, nothing changes and an error snackbar appears.
     */
    @Override
    public void addToWidget(TotpData item) {

        WidgetHelper widgetHelper = new WidgetHelper(this.context);
        SnackBarHelper snackBarHelper = new SnackBarHelper(this);

        if (widgetHelper.isAnyWidgetPlaced()) {

            ArrayList<TotpData> itemList = new ArrayList<>();
            for (int i = 0; i < staticList.size(); i++) {
                if (staticList.get(i).getKey().equals(item.getKey())) {
                    staticList.get(i).setSelected(!staticList.get(i).getSelected());
                }

                if (staticList.get(i).getSelected()) {
                    itemList.add(staticList.get(i));
                }
            }


            updateWidgetList(itemList);

            snackBarHelper.showSnackbar(context.getString(R.string.widget_list_updated), 0);
        } else {
            snackBarHelper.showSnackbar(context.getString(R.string.widget_no_error), 1);
        }
    }

    /**
     * itemTouchHelper exists only after the reorder button has been pressed at least once, which
     * the adapter is expected to ensure before starting a drag.
     */
    @Override
    public void onItemDrag(AllAccountsRecyclerViewAdapter.AllAccountsViewHolder allAccountsViewHolder) {
        if (allAccountsViewHolder != null) {
            itemTouchHelper.startDrag(allAccountsViewHolder);
        }
    }

    /**
     * -1 means no file was chosen. Otherwise the file stored under that key is read and restored
     * through modifyData, starting with the app password.
     */
    @Override
    public void selectedItemPosition(int index) {

        if (index != -1) {
            String path = Objects.requireNonNull(backupHash.get(index)).toString();
            String backupString = importFileHelper.readCustomPathData(path);
            if (backupString != null) {
                modifyData(backupString, "", false);
            }
        }

    }

    /**
     * An empty password keeps the dialog open with a hint. Otherwise the dialog's pending data is
     * decrypted with the typed key, and that key is not stored as the default.
     */
    @Override
    public void useOnceMethodCallback(String encryptionKey) {
        if (encryptionKey.length() > 0) {
            encryptionSinglePasswordDialogHelper.dismiss();
            modifyData(encryptionSinglePasswordDialogHelper.getData(), encryptionKey, false);
        } else {
            toastMaker.makeToast("Please enter password to continue", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Like the use-once path, except modifyData saves the key as the default encryption key when
     * decryption succeeds.
     */
    @Override
    public void setAsDefaultCallback(String encryptionKey) {
        encryptionSinglePasswordDialogHelper.dismiss();
        modifyData(encryptionSinglePasswordDialogHelper.getData(), encryptionKey, true);
    }

    /**
     * Turns auto sync on before opening the general settings scrolled to the auto-sync section.
     */
    @Override
    public void continueCallback() {
        Intent intent = new Intent(getApplicationContext(), GeneralSettingsActivity.class);
        intent.putExtra("SCROLL", "AUTO SYNC");
        sharedPrefsHelper.setSharePrefs(context, "AUTO_SYNC_FLAG", true);
        startActivity(intent);
    }

    /**
     * Called after the encryption key dialog; backupData runs again with the mode the user first
     * picked.
     */
    @Override
    public void encryptionSaved(boolean keySaved, int mode) {
        backupData(mode);
    }

}
