package com.minelix.authservice.viewHelpers.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.minelix.authservice.fragments.ChromeExtensionFaq;
import com.minelix.authservice.fragments.NormalFaq;
import com.minelix.authservice.fragments.PaidFaq;

/**
 * The three FAQ tabs: 0 general, 1 Drive sync (paid), 2 browser extension. The tabs show icons
 * set by FaqActivity, so the pages have no titles.
 */
public class FaqViewPagerAdapter extends FragmentPagerAdapter {

    public FaqViewPagerAdapter(@NonNull FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1:
                return new PaidFaq();
            case 2:
                return new ChromeExtensionFaq();
            default:
                return new NormalFaq();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
