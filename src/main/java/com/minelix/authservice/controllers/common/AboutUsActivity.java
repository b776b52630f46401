/*
 * Shows the about screen in the app theme and routes taps on the website button, the three social
 * icons and the toolbar back button through a single onClick switch. Links open through
 * ACTION_VIEW intents. Both the toolbar back button and the system back key return to HomeActivity
 * and finish this screen.
 */
package com.minelix.authservice.controllers.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.controllers.home.HomeActivity;
import com.minelix.authservice.helpers.AppDefaultHelper;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    Button websiteButton;

    ImageView twitterIcon;
    ImageView instagramIcon;
    ImageView facebookIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppDefaultHelper defaultHelper = new AppDefaultHelper(this);
        // The theme must be set before setContentView, or the inflated views would not use it.
        setTheme(defaultHelper.setAppTheme());
        setContentView(R.layout.activity_about_us);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ImageView backButton = findViewById(R.id.activity_about_us_toolbar_back_button);

        websiteButton = findViewById(R.id.about_us_visit_website_button);

        twitterIcon = findViewById(R.id.about_us_twitter);
        facebookIcon = findViewById(R.id.about_us_facebook);
        instagramIcon = findViewById(R.id.about_us_instagram);

        websiteButton.setOnClickListener(this);
        facebookIcon.setOnClickListener(this);
        twitterIcon.setOnClickListener(this);
        instagramIcon.setOnClickListener(this);
        backButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // The listener is dispatched by view id, and ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.activity_about_us_toolbar_back_button:
                gotoMain();
                break;

            case R.id.about_us_visit_website_button:
                goToWebsite("https://www.company.example/");
                break;

            case R.id.about_us_facebook:
                goToWebsite("https://www.facebook.com/sampleapp/");
                break;

            case R.id.about_us_twitter:
                goToWebsite("https://twitter.com/sampleapp");
                break;

            case R.id.about_us_instagram:
                goToWebsite("https://www.instagram.com/sampleapp/");
                break;
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing HomeActivity in the task,
     * and finish drops this screen in every case.
     */
    private void gotoMain() {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * System back takes the same route as the toolbar button instead of just popping this
     * activity.
     */
    @Override
    public void onBackPressed() {
        gotoMain();
    }

    /**
     * An implicit view intent, so the system chooses which app opens the url.
     */
    void goToWebsite(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

}
