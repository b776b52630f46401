/*
 * Drives the extension sign-in as a chain of callbacks. The sign-in button asks GoogleSignInHelper
 * to start, and the helper hands an Intent back through googleSignInCallback. Its result reaches
 * onActivityResult under request code 401 and goes on to firebaseSignIn, whose success stores the
 * FirebaseAuth in BaseActivity and sets EXTENSION_SWITCH to true. Sign-in and sign-out both end in
 * updateViews, which rechecks the two sign-ins and switches between the signed-out and connected
 * layouts.
 */
package com.minelix.authservice.controllers.Extension;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.controllers.home.HomeActivity;
import com.minelix.authservice.helpers.AppDefaultHelper;
import com.minelix.authservice.helpers.GoogleSignInHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.driveSyncHelper.FaqActivity;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;
import com.bumptech.glide.Glide;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.Objects;

/**
 * Connects the browser extension: Google sign-in, then Firebase sign-in with the Google ID token.
 * A connected account is shown with its e-mail and can be signed out, which also turns the
 * extension switch off.
 */
public class ChromeLoginActivity extends BaseActivity implements GoogleSignInHelper.GoogleSignInInterface {
    // Global Variables
    private GoogleSignInAccount account;
    /**
     * Application context set in initViews; the helpers, the preferences and Glide all use it.
     */
    Context context;

    // ToastHelper
    private ToastMaker toastMaker;

    // Common features
    private SharedPrefsHelper sharedPrefsHelper;

    // Toolbar
    Toolbar toolbar;
    TextView titleTextView;
    ImageView faqImage;
    ImageView backButton;

    // Login views
    View signInButton;
    Button logoutButton;
    TextView loginTextView;
    TextView credentialsInfoTextView;
    private ImageView browserGifView;

    // Firebase Auth
    private FirebaseAuth mAuth;

    /**
     * Receives this activity as its GoogleSignInInterface; googleSignInCallback and
     * googleSignOutCallback below are that interface's methods.
     */
    private GoogleSignInHelper googleSignInHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with the chosen theme.
        setTheme(new AppDefaultHelper(ChromeLoginActivity.this).setAppTheme());
        setContentView(R.layout.activity_chrome_login);
        // Must run before the listeners below, since it assigns the views and googleSignInHelper
        // they use.
        initViews();
        setSupportActionBar(toolbar);
        titleTextView.setText(R.string.browser_login_activity_title);

        signInButton.setOnClickListener(view -> {
            try {
                // A failure to start sign-in is only logged, and the screen stays in the
                // signed-out layout.
                googleSignInHelper.signIn();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Passes the account last read by checkLogin; the button is visible only after checkLogin
        // returned true, so that account is non-null.
        logoutButton.setOnClickListener(view -> googleSignInHelper.logOutDialog(this, account));

        toolBarClicks();

        // A user still signed in from an earlier run sees the connected layout straight away.
        updateViews();
    }

    private void initViews() {
        toolbar = findViewById(R.id.sync_features_toolbar);
        titleTextView = findViewById(R.id.activity_faq_toolbar_title);
        signInButton = findViewById(R.id.login_button);
        logoutButton = findViewById(R.id.login_logout_button);
        loginTextView = findViewById(R.id.login_text);
        credentialsInfoTextView = findViewById(R.id.login_credentials_info);

        context = getApplicationContext();
        toastMaker = new ToastMaker(context);
        sharedPrefsHelper = new SharedPrefsHelper();
        googleSignInHelper = new GoogleSignInHelper(context, this);

        // GIF View
        browserGifView = findViewById(R.id.browser_gif_image_view);
        // The GIF loads even while hidden; updateViews only toggles its visibility.
        Glide.with(context).load(R.drawable.chrome_gif_final).into(browserGifView);
    }

    public void toolBarClicks() {
        faqImage = findViewById(R.id.activity_faq_toolbar_help);
        backButton = findViewById(R.id.activity_faq_toolbar_close_button);
        faqImage.setOnClickListener(v -> {
            // Opens the browser extension tab of the FAQ
            Intent intent = new Intent(getApplicationContext(), FaqActivity.class);
            intent.putExtra("DEFAULT", "2");
            startActivity(intent);
        });

        backButton.setOnClickListener(v -> onBackPressed());
    }

    // Connected when both the Google account and the Firebase user exist
    boolean checkLogin() {
        // Refreshes the account field as a side effect, which updateViews reads for the e-mail and
        // the logout dialog receives. A Google account without a Firebase user, for example after
        // a failed firebaseSignIn, counts as signed out.
        account = GoogleSignIn.getLastSignedInAccount(context);
        return account != null && FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    private void updateViews() {
        if (checkLogin()) {
            signInButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
            loginTextView.setText(R.string.all_step_completed_string_extension);
            // Safe to read here because checkLogin has just returned true, so account is non-null.
            credentialsInfoTextView.setText(account.getEmail());
            credentialsInfoTextView.setVisibility(View.VISIBLE);
            browserGifView.setVisibility(View.VISIBLE);
        } else {
            signInButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
            loginTextView.setText(R.string.google_login_text);
            credentialsInfoTextView.setVisibility(View.GONE);
            browserGifView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Google sign in
        if (requestCode == 401) {
            // Reached only for request code 401, which must stay equal to the code used in
            // googleSignInCallback.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            task
                    .addOnSuccessListener(
                            googleSignInAccount -> {
                                try {
                                    account = task.getResult();
                                    // requireNonNull turns a missing account into the generic
                                    // error toast through the catch below.
                                    firebaseSignIn(Objects.requireNonNull(task.getResult()));
                                } catch (Exception e) {
                                    toastMaker.errorToast();
                                }
                            })
                    .addOnFailureListener(e -> toastMaker.makeToast("Sign in cancelled by user", Toast.LENGTH_SHORT));
        }
    }

    // Firebase sign in account
    public void firebaseSignIn(GoogleSignInAccount account) {
        mAuth = FirebaseAuth.getInstance();
        // Only the Google ID token forms the credential; no access token is passed.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        // Stores the signed-in instance in BaseActivity's static state, where
                        // getmAuth returns it.
                        setmAuth(mAuth);
                        sharedPrefsHelper.setSharePrefs(context, "EXTENSION_SWITCH", true);
                    } else {
                        toastMaker.errorToast();
                    }
                    // Runs on both outcomes. After a failure the Google account may exist without
                    // a Firebase user, which checkLogin treats as signed out.
                    updateViews();
                });
    }

    @Override
    public void googleSignInCallback(Intent intent) {
        // The account chooser's result arrives in onActivityResult.
        startActivityForResult(intent, 401);
    }

    /**
     * Runs after the Google sign-out: the Firebase user goes too and the extension is switched off.
     */
    @Override
    public void googleSignOutCallback() {
        FirebaseAuth.getInstance().signOut();
        sharedPrefsHelper.setSharePrefs(context, "EXTENSION_SWITCH", false);
        // Shows the signed-out layout, since checkLogin now finds no Firebase user.
        updateViews();
    }

    @Override
    public void onBackPressed() {
        // Back always goes to HomeActivity instead of the previous screen.
        gotoMain();
    }

    private void gotoMain() {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        // CLEAR_TOP reuses an existing HomeActivity in the task and clears the screens above it;
        // finish closes this one too.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
