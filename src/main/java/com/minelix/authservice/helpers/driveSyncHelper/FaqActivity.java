/*
 * Help screen made of a ViewPager of FAQ pages from FaqViewPagerAdapter, linked to a TabLayout
 * whose first three tabs get icons. It opens at the page index passed in the string extra DEFAULT.
 */
package com.minelix.authservice.helpers.driveSyncHelper;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.helpers.AppDefaultHelper;
import com.minelix.authservice.viewHelpers.adapters.FaqViewPagerAdapter;
import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

public class FaqActivity extends BaseActivity {

    FaqViewPagerAdapter faqViewPagerAdapter;
    ImageView backButton;
    TabLayout tabLayout;
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the layout is inflated with it.
        setTheme(new AppDefaultHelper(FaqActivity.this).setAppTheme());
        setContentView(R.layout.activity_faq);
        backButton = findViewById(R.id.activity_faq_toolbar_close_button);
        viewPager = findViewById(R.id.faq_root_view_pager);
        tabLayout = findViewById(R.id.tabLayout);
        faqViewPagerAdapter = new FaqViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(faqViewPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager creates one tab per adapter page, so requireNonNull throws if the
        // adapter offers fewer than three pages.
        Objects.requireNonNull(tabLayout.getTabAt(0)).setIcon(R.drawable.ic_apps_black_24dp);
        Objects.requireNonNull(tabLayout.getTabAt(1)).setIcon( R.drawable.icon_drive_sync);
        Objects.requireNonNull(tabLayout.getTabAt(2)).setIcon(R.drawable.icon_chrome_line);
        try {
            Intent intent = getIntent();
            // The index arrives as a string. A missing or non-numeric extra throws, is caught
            // below, and leaves the pager on its first page.
            int defaultFrag = Integer.parseInt(intent.getStringExtra("DEFAULT"));
            viewPager.setCurrentItem(defaultFrag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        backButton.setOnClickListener(view -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
