/*
 * Walks the user through three Drive sync setup steps: Google sign-in, Drive file-scope
 * permission, and sync enabled in settings. Sign-in is checked live through GoogleSignIn's last
 * signed-in account. Permission and sync state come from shared-prefs flags. Each step's indicator
 * image is coloured complete or grey, and the completion text and GIF show only when all three
 * hold. Sign-in runs through GoogleSignInHelper, which hands back an intent that is launched for a
 * result. A successful result also signs in to Firebase. Permission is requested through a
 * DriveServiceClass task, whose grant returns by callback or activity result.
 */
package com.minelix.authservice.driveSync;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.minelix.authservice.R;
import com.minelix.authservice.constant.IntentCodes;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.controllers.home.HomeActivity;
import com.minelix.authservice.controllers.settings.GeneralSettingsActivity;
import com.minelix.authservice.helpers.AppDefaultHelper;
import com.minelix.authservice.helpers.ColorHelper;
import com.minelix.authservice.helpers.GoogleSignInHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.StringHelper;
import com.minelix.authservice.helpers.driveSyncHelper.DriveServiceClass;
import com.minelix.authservice.helpers.driveSyncHelper.FaqActivity;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;
import com.ammarptn.gdriverest.DriveServiceHelper;
import com.bumptech.glide.Glide;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.Collections;
import java.util.Objects;

/**
 * The restore callbacks from DriveServiceClass are left empty. This screen only starts that task
 * for the permission step.
 */
public class DriveLoginActivity extends BaseActivity implements DriveServiceClass.DrivePermissionHandler, DriveServiceClass.DriveRestoreHelperInterface, GoogleSignInHelper.GoogleSignInInterface {
    // Global Variables
    private GoogleSignInAccount account;
    /**
     * The application context, set in initViews. Prefs, toasts, sign-in lookups and the Drive
     * credential use it.
     */
    Context context;

    /**
     * Resolved from a theme attribute and used to grey the step images after sign-out.
     */
    private int disableColor;

    // ToastHelper
    private ToastMaker toastMaker;

    private TextView learnHowTextView;
    /**
     * Whether the sync-priority setting was already seen. It decides where the manage-settings
     * button leads.
     */
    private boolean stepThreePriorityFlag;
    private boolean syncEnableFlag;


    // Common features
    private SharedPrefsHelper sharedPrefsHelper;


    /**
     * Mirrors the stored "CLOUD_SYNC_DRIVE_PERMISSION_FLAG". Every grant path sets it true.
     */
    private boolean stepTwoPermissionFlag;


    // Toolbar
    Toolbar toolbar;
    TextView titleTextView;
    ImageView faqImage;
    ImageView backButton;


    // SignInButton
    SignInButton signInButton;

    Button logoutButton;
    Button manageSettingsButton;
    TextView allStepTextView;

    // Step indicators, coloured by completion status
    ImageView loginStep;
    ImageView permissionStep;
    ImageView syncEnableStep;

    private ImageView driveGifView;


    //    Buttons STUFF
    Button drivePermissionButton;


    // Firebase Auth
    private FirebaseAuth mAuth;

    private GoogleSignInHelper googleSignInHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout inflates with the chosen theme.
        setTheme(new AppDefaultHelper(DriveLoginActivity.this).setAppTheme());
        setContentView(R.layout.activity_drive_login);
        // Must run first: it creates context, toastMaker, sharedPrefsHelper and
        // googleSignInHelper, which the following calls use.
        initViews();
        setSupportActionBar(toolbar);
        actionBar();
        getSharedPreference();
        // Show a message passed in the intent
        String toast = getIntent().getStringExtra("TOAST");
        // An absent or empty "TOAST" extra shows nothing.
        if (toast != null && toast.length() > 0)
            toastMaker.makeToast(toast, Toast.LENGTH_SHORT);


//        GoogleSignButton will be check accordingly so UI will show accordingly.
        if (checkLogin()) {
            signInButton.setVisibility(View.GONE);
            ColorHelper.stepComplete(loginStep);
        } else {
            logoutButton.setVisibility(View.GONE);
        }


//      Clicks Listener
        signInButton.setOnClickListener(view -> {
            try {
                googleSignInHelper.signIn();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        drivePermissionButton.setOnClickListener(view -> startSync());

        logoutButton.setOnClickListener(view -> googleSignInHelper.logOutDialog(this, account));

        manageSettingsButton.setOnClickListener(view -> {
            // Once priority has been seen, settings opens and this screen stays. The first time,
            // both flags are stored, settings scrolls to priority, and this screen finishes.
            if (stepThreePriorityFlag) {
                goToSettings(false);
            } else {
                sharedPrefsHelper.setSharePrefs(context, "SYNC_PRIORITY_SEEN_FLAG", true);
                sharedPrefsHelper.setSharePrefs(context, "DRIVE_LOGIN_SHOWCASE_FLAG", true);
                goToSettings(true);
            }
        });
// Toolbar clicks
        toolBarClicks();


        // If your permission granted it will be shown in views.
        if (stepTwoPermissionFlag) {
            // Restores the permission step from the stored flag without asking Drive again.
            ColorHelper.stepComplete(permissionStep);
            drivePermissionButton.setText(getResources().getString(R.string.drive_permission_granted_string));
        }

        // Mark the sync step complete if sync is enabled
        if (syncEnableFlag)
            ColorHelper.stepComplete(syncEnableStep);

        allStepCompletedText();


        learnHowTextView.setOnClickListener(v ->
                goToWebsite());

    }

    // Start Sync
    private void startSync() {
        // Requires sign-in. It builds a credential limited to the DRIVE_FILE scope for the cached
        // account and runs DriveServiceClass with this activity as handler. A grant comes back
        // through drivePermissionCallback or the DRIVE_PERMISSION result.
        if (checkLogin()) {
//        Checking if permission granted earlier or neccessary to get.
            if (!stepTwoPermissionFlag)
                toastMaker.makeToast("Verifying credentials", Toast.LENGTH_SHORT);
            // Using helper class for invoking Drive APIs
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    context, Collections.singleton(DriveScopes.DRIVE_FILE));
            credential.setSelectedAccount(account.getAccount());
            try {
                new DriveServiceClass(this, false, true, false, true, buildDriveService(credential), this, this).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            toastMaker.makeToast("Please sign in using your google account first", Toast.LENGTH_SHORT);

        }
    }


    // ShardPrefs stuff
    private void getSharedPreference() {
        // Read at creation (the sync flag again on resume). Each defaults to false when it has
        // never been stored.
        stepTwoPermissionFlag = sharedPrefsHelper.getSharedPrefs(context, "CLOUD_SYNC_DRIVE_PERMISSION_FLAG", false);
        stepThreePriorityFlag = sharedPrefsHelper.getSharedPrefs(context, "SYNC_PRIORITY_SEEN_FLAG", false);
        syncEnableFlag = sharedPrefsHelper.getSharedPrefs(context, "DEVICE_SYNC_SWITCH", false);
    }

    /**
     * Puts the "SCROLL" extra and finishes this screen only for the priority route. The plain
     * route returns here, and onResume then re-reads the sync flag.
     */
    private void goToSettings(boolean isPrioritySetting) {
        Intent intent = new Intent(getApplicationContext(), GeneralSettingsActivity.class);
        if (isPrioritySetting)
            intent.putExtra("SCROLL", "PRIORITY");
        startActivity(intent);
        if (isPrioritySetting)
            finish();

    }


    // Checking login true if login successful
    boolean checkLogin() {
        // Refreshed on every call, so account is null right after a sign-out.
        account = GoogleSignIn.getLastSignedInAccount(context);
        return account!=null;
    }

    private void actionBar() {
        titleTextView.setText(R.string.drive_login_activity_title);
    }


    private void initViews() {

//        logn buttons
        toolbar = findViewById(R.id.sync_features_toolbar);
        titleTextView = findViewById(R.id.activity_faq_toolbar_title);
        signInButton = findViewById(R.id.login_button);
        logoutButton = findViewById(R.id.logout_btn);
        manageSettingsButton = findViewById(R.id.sync_priority_btn);
        drivePermissionButton = findViewById(R.id.sync_read_write_access);

        // Images refence
        loginStep = findViewById(R.id.image_step_1);
        permissionStep = findViewById(R.id.image_step_2);
        syncEnableStep = findViewById(R.id.image_step_3);
        allStepTextView = findViewById(R.id.all_step_completed_text_view);

        // learnMore
        learnHowTextView = findViewById(R.id.learn_how_guide_text_view);


        // Context
        context = getApplicationContext();

        // Other references
        disableColor = ColorHelper.getColorById(this, R.attr.stepNotCompletedColor);

        toastMaker = new ToastMaker(context);

        // SharedPrefs
        sharedPrefsHelper = new SharedPrefsHelper();

        // Google SignIn Helper
        googleSignInHelper = new GoogleSignInHelper(context, this);

        // GIF View
        driveGifView = findViewById(R.id.activity_drive_gif);
        Glide.with(context).load(R.drawable.cloud_gif_final).into(driveGifView);
        StringHelper.underLineTextView(learnHowTextView);


    }

    Drive buildDriveService(GoogleAccountCredential credential) {
        // Builds a Drive client from the Android HTTP transport, Gson JSON parsing and the given
        // credential, using the root URL constant from DriveServiceHelper.
        return new Drive.Builder(
                AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setApplicationName("Totp Authenticator")
                .setRootUrl(DriveServiceHelper.DRIVE_ROOT_URL)
                .build();
    }


    public void toolBarClicks() {
        faqImage = findViewById(R.id.activity_faq_toolbar_help);
        backButton = findViewById(R.id.activity_faq_toolbar_close_button);
        faqImage.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), FaqActivity.class);
            startActivity(intent);
        });

        // Goes through onBackPressed, so the toolbar back button also lands on HomeActivity.
        backButton.setOnClickListener(v -> onBackPressed());
    }

    // Update  views after results sucess and failed accorddingly
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Google sign in
            case IntentCodes.RC_SIGN_IN: {
                // Parses the sign-in result. A failure, including a user cancel, goes to the
                // failure listener below.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                task
                        .addOnSuccessListener(
                                googleSignInAccount -> {
                                    try {
                                        // The task has already succeeded, so getResult returns the
                                        // signed-in account.
                                        account = task.getResult();
                                        // Set the views
                                        updateSignInViews();
                                        // firebase sign in
                                        firebaseSignIn(Objects.requireNonNull(task.getResult()));

                                        allStepCompletedText();


                                    } catch (Exception e) {
                                        // Any exception while updating views or starting the
                                        // Firebase sign-in shows one generic error toast.
                                        toastMaker.errorToast();
                                    }

                                })
                        .addOnFailureListener(e -> {
                            toastMaker.makeToast("Sign in cancelled by user", Toast.LENGTH_SHORT);
                        });
                break;
            }

            // Drive authorization
            case IntentCodes.DRIVE_PERMISSION: {
                // Any result other than RESULT_CANCELED counts as a grant.
                if (resultCode != RESULT_CANCELED) {
                    // SetViews
                    updatePermissionGrantedViews();
                } else {
                    toastMaker.makeToast("Permission Denied", Toast.LENGTH_SHORT);


                }
                break;
            }
            // This code is treated as granted whatever the result code.
            case IntentCodes.DRIVE_PERMISSION_GRANTED: {
                updatePermissionGrantedViews();
                break;
            }
        }

    }

    /**
     * Shared by both permission result codes and drivePermissionCallback. It stores the flag,
     * colours the step and re-evaluates the completion text.
     */
    private void updatePermissionGrantedViews() {
        stepTwoPermissionFlag = true;
        toastMaker.makeToast("Permission Granted", Toast.LENGTH_SHORT);
        sharedPrefsHelper.setSharePrefs(context, "CLOUD_SYNC_DRIVE_PERMISSION_FLAG", true);
        ColorHelper.stepComplete(permissionStep);
        drivePermissionButton.setText(getResources().getString(R.string.drive_permission_granted_string));
        allStepCompletedText();
    }

    private void updateSignInViews() {
        signInButton.setVisibility(View.GONE);
        logoutButton.setVisibility(View.VISIBLE);
        ColorHelper.stepComplete(loginStep);
        // a sign-out greyed every step; the stored ones count again
        if (stepTwoPermissionFlag) {
            ColorHelper.stepComplete(permissionStep);
            drivePermissionButton.setText(getResources().getString(R.string.drive_permission_granted_string));
        }
        if (syncEnableFlag)
            ColorHelper.stepComplete(syncEnableStep);
    }

    // If all checked completed it will complete and text came accordingly.
    private void allStepCompletedText() {
        // Sign-in is queried live so a sign-out is reflected. syncEnableFlag is read in onCreate
        // and again in onResume.
        if (checkLogin() && stepTwoPermissionFlag && syncEnableFlag) {
            allStepTextView.setVisibility(View.VISIBLE);
            driveGifView.setVisibility(View.VISIBLE);

        } else {
            allStepTextView.setVisibility(View.GONE);
            driveGifView.setVisibility(View.GONE);
        }
    }


    /**
     * Runs after sign-out. The stored permission and sync flags are not cleared, so the text and
     * indicators reset here while a later sign-in restores them.
     */
    private void revokeAccess() {
        signInButton.setVisibility(View.VISIBLE);
        logoutButton.setVisibility(View.GONE);
        drivePermissionButton.setText(getResources().getString(R.string.drive_permission_default_string));
        disableAllStepsColor();
        allStepCompletedText();
    }

    private void disableAllStepsColor() {
        ColorHelper.disableStepColor(loginStep, disableColor);
        ColorHelper.disableStepColor(permissionStep, disableColor);
        ColorHelper.disableStepColor(syncEnableStep, disableColor);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Settings opened from here may have turned sync on since onCreate read the flag
        syncEnableFlag = sharedPrefsHelper.getSharedPrefs(context, "DEVICE_SYNC_SWITCH", false);
        // Unlike onCreate, the sync step is coloured here only while signed in.
        if (syncEnableFlag && checkLogin())
            ColorHelper.stepComplete(syncEnableStep);
        allStepCompletedText();
    }

    @Override
    public void onBackPressed() {
        // Back always opens HomeActivity with CLEAR_TOP and finishes this screen, instead of
        // popping the back stack.
        gotoMain();
    }

    private void gotoMain(){
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void drivePermissionCallback() {
        // DriveServiceClass calls this when the permission check succeeds inside the task.
        updatePermissionGrantedViews();
    }

    @Override
    public void restoreBackupFileContent(String content) {

    }

    @Override
    public void restoreBackupOptions(int restoreCode) {

    }

    @Override
    public void updateAppDate(Object date) {

    }


    @Override
    public void googleSignInCallback(Intent intent) {
        // RC_SIGN_IN routes the result to the sign-in case in onActivityResult.
        startActivityForResult(intent, IntentCodes.RC_SIGN_IN);
    }

    void goToWebsite() {
        // Opens the cloud-sync guide page in whatever app handles ACTION_VIEW.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("https://www.vendor.example/guide/android/cloud-sync"));
        startActivity(browserIntent);
    }

    @Override
    public void googleSignOutCallback() {
        // GoogleSignInHelper calls this after sign-out to reset the views.
        revokeAccess();

    }


    // Firebase sign in account

    public void firebaseSignIn(GoogleSignInAccount account) {
        // Exchanges the Google ID token for a Firebase credential. On success it hands the auth
        // instance to setmAuth and stores "EXTENSION_SWITCH" as true. A failure is ignored, and
        // the listener is tied to this activity's lifecycle.
        mAuth = FirebaseAuth.getInstance();
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        setmAuth(mAuth);
                        sharedPrefsHelper.setSharePrefs(context, "EXTENSION_SWITCH", true);

                    }
                });
    }
}
