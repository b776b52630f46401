/*
 * Shows a three-slide onboarding pager with a dot indicator and next/skip buttons on first run,
 * and otherwise moves on at once. Whether it is the first run comes from the APP_FIRST_RUN
 * preference. Every exit goes through gotoMain, which clears that flag and opens
 * PasscodeCheckActivity with the current intent's extras attached. Slide 2 icons open outside
 * two-factor settings pages. Slide 3 starts the QR scanner (after asking for camera permission if
 * needed) or manual key entry, and a RESULT_OK from either replaces the activity intent with the
 * tagged result before leaving.
 */
package com.minelix.authservice.controllers.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.controllers.home.EnterKeyManuallyActivity;
import com.minelix.authservice.controllers.qrScanner.QRCodeScannerActivity;
import com.minelix.authservice.controllers.settings.PasscodeCheckActivity;
import com.minelix.authservice.helpers.PermissionsHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.viewHelpers.helper.CustomTextViewSourceSansProBold;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;

public class WelcomeActivity extends BaseActivity {

    private ViewPager viewPager;
    private LinearLayout dotsLayout;

    private Button btnNext;
    private Button btnSkip;

    /**
     * Slide layout ids in page order; the length sets the page count, the number of dots and the
     * last-page test. It is only filled on the first-run path.
     */
    private int[] layouts;

    private Context context;

    private PermissionsHelper permissionsHelper;
    private SharedPrefsHelper sharedPrefsHelper;

    /**
     * Read from preferences with a default of true, so a fresh install with no stored value shows
     * the tutorial.
     */
    private boolean appFirstRun = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        permissionsHelper = new PermissionsHelper(context);

        sharedPrefsHelper = new SharedPrefsHelper();
        getSharedPrefsData();

        // On later runs no layout is set and layouts stays null, so nothing below may run on this
        // path.
        if(!appFirstRun) {
            gotoMain();
        } else {
            // Lets content draw behind the status bar, which changeStatusBarColor then makes
            // transparent.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );

            setContentView(R.layout.activity_welcome);

            viewPager =  findViewById(R.id.view_pager);
            dotsLayout = findViewById(R.id.layoutDots);
            btnSkip =  findViewById(R.id.btn_skip);
            btnNext =  findViewById(R.id.btn_next);

            layouts = new int[]{
                    R.layout.welcome_slide_1,
                    R.layout.welcome_slide_2,
                    R.layout.welcome_slide_3
            };

            // Highlights page 0 at start; later pages are highlighted by the page change listener.
            addBottomDots(0);

            changeStatusBarColor();

            MyViewPagerAdapter myViewPagerAdapter = new MyViewPagerAdapter();

            viewPager.setAdapter(myViewPagerAdapter);
            viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

            btnSkip.setOnClickListener(view -> {
                // Skipping records the tutorial as done, so the next launch bypasses it.
                sharedPrefsHelper.setSharePrefs(context, "APP_FIRST_RUN", false);
                gotoMain();
            });

            btnNext.setOnClickListener(v -> {
                // checking for last page
                // if last page, proceed to main
                int current = getItem(+1);
                // For example, on page 1 of 3 current is 2, so the pager advances; on page 2
                // current is 3, which equals the length, so the tutorial ends.
                if (current < layouts.length) {
                    // move to next screen
                    viewPager.setCurrentItem(current);
                } else {
                    sharedPrefsHelper.setSharePrefs(context, "APP_FIRST_RUN", false);
                    gotoMain();
                }
            });
        }
    }

    private void getSharedPrefsData() {
        appFirstRun = sharedPrefsHelper.getSharedPrefs(context, "APP_FIRST_RUN", true);
    }

    /**
     * Rebuilds every dot on each call; currentPage must lie in 0 to layouts.length - 1, or the
     * highlight line throws.
     */
    private void addBottomDots(int currentPage) {
        TextView[] dots = new TextView[layouts.length];

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(getResources().getColor(R.color.dotDarkColorPrimary));
            dotsLayout.addView(dots[i]);
        }

        // Guards the highlight against an empty slide list.
        if (dots.length > 0)
            dots[currentPage].setTextColor(getResources().getColor(R.color.dotLightColorPrimary));
    }

    /**
     * Returns the index i pages away from the current one, without bounds checking.
     */
    private int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

    /**
     * View pager adapter
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        MyViewPagerAdapter() {
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(layouts[position], container, false);
            ImageView serviceIcon1= view.findViewById(R.id.slide_2_service_ico_1);
            ImageView serviceIcon2= view.findViewById(R.id.slide_2_service_ico_2);
            ImageView serviceIcon3= view.findViewById(R.id.slide_2_service_ico_3);
            ImageView serviceIcon4= view.findViewById(R.id.slide_2_service_ico_4);

            ImageView ivScanner = view.findViewById(R.id.slide_3_icon);
            CustomTextViewSourceSansProBold setKeyManually = view.findViewById(R.id.slide_3_instruction_3);

            if (serviceIcon1 != null && serviceIcon2 != null && serviceIcon3 != null && serviceIcon4 != null) {
                serviceIcon1.setOnClickListener((v) -> openLink("https://www.facebook.com/settings?tab=security"));
                serviceIcon2.setOnClickListener((v) -> openLink("https://github.com/settings/two_factor_authentication/intro"));
                serviceIcon3.setOnClickListener((v) -> openLink("https://myaccount.google.com/security"));
                serviceIcon4.setOnClickListener((v) -> openLink("https://account.live.com/proofs/manage/additional?mkt=en-US&refd=account.microsoft.com&refp=security"));
            }
            if (ivScanner != null && setKeyManually != null) {
                ivScanner.setOnClickListener((v) -> launchQRCodeScanner());
                setKeyManually.setOnClickListener((v) -> launchEnterKeyManuallyActivity());
            }
            // The pager needs the view added to the container and returned as its key, and
            // isViewFromObject matches on that identity.
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object obj) {
            return view == obj;
        }


        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }

    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            addBottomDots(position);

            if (position == layouts.length - 1) {
                // last page: show the proceed text and hide skip
                btnNext.setText(getString(R.string.welcome_activity_proceed_text));
                btnSkip.setVisibility(View.GONE);
            } else {
                // still pages are left
                btnNext.setText(getString(R.string.welcome_activity_next_btn_text));
                btnSkip.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /**
     * putExtras runs after putExtra, so a TUTORIAL_COMPLETE_SUCCESSFULLY value in the current
     * intent's extras would replace the false set here.
     */
    private void gotoMain() {
        sharedPrefsHelper.setSharePrefs(context, "APP_FIRST_RUN", false);
        Intent intent = new Intent(this, PasscodeCheckActivity.class);
        intent.putExtra("TUTORIAL_COMPLETE_SUCCESSFULLY", false);
        // A scan or manual entry from slide 3 goes on to HomeActivity, which stores the account
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    private void openLink(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void launchQRCodeScanner() {
        // Without camera permission, the scanner is launched later from onRequestPermissionsResult
        // if the user grants it.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsHelper.askForCameraPermissions();
        } else {
            QRCodeScanner();
        }
    }

    private void launchEnterKeyManuallyActivity() {
        // 101 becomes the WELCOME_RESULT value when manual entry returns RESULT_OK.
        gotoEnterKeyManually(101);
    }

    // makes the status bar transparent
    private void changeStatusBarColor() {
        Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    private void gotoEnterKeyManually(int requestCode) {
        Intent intent = new Intent(context, EnterKeyManuallyActivity.class);
        startActivityForResult(intent, requestCode);
    }

    public void QRCodeScanner() {
        Intent intent = new Intent(context, QRCodeScannerActivity.class);
        // Request code 2 marks a scanner result in WELCOME_RESULT.
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results leave the user on the tutorial.
        if (resultCode == RESULT_OK) {
            // putExtra returns the same data intent, so the tagged result becomes this activity's
            // intent, which gotoMain then copies onward.
            setIntent(data.putExtra("WELCOME_RESULT", requestCode));
            gotoMain();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any permission result is handled as the camera request; an empty grant array, as when
        // the prompt is dismissed, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            QRCodeScanner();
        } else {
            new ToastMaker(context).permissionDenied();
        }
    }

}
