package com.minelix.authservice.viewHelpers.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.minelix.authservice.fragments.ChromeExtenstionFragment;
import com.minelix.authservice.fragments.DriveSyncFragment;

/**
 * The premium feature pages: 0 Drive sync, 1 browser extension. TotpPremium maps page 1 to the
 * extension setup and any other page to the Drive setup.
 */
public class TotpPremiumAdapter extends FragmentPagerAdapter {

    public TotpPremiumAdapter(@NonNull FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (position == 1) {
            return new ChromeExtenstionFragment();
        }
        return new DriveSyncFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
