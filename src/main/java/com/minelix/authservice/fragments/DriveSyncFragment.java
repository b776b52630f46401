/*
 * Shows the cloud-sync premium screen: a banner above five title-and-description feature pairs in
 * a RecyclerView inside a scroll view. onCreateView inflates the layout into the view field, then
 * calls init, loadFeatureItems and loadAdapters in that order. The adapter needs both the
 * RecyclerView found by init and the list built by loadFeatureItems. The scroll position is reset
 * on creation and again in onResume.
 */
package com.minelix.authservice.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minelix.authservice.R;
import com.minelix.authservice.models.FeatureItem;
import com.minelix.authservice.viewHelpers.adapters.PremiumFeatureInfoItemAdapter;

import java.util.ArrayList;

public class DriveSyncFragment extends Fragment {

    /**
     * Held so the private helpers can find child views and reach the context without the
     * inflater's arguments.
     */
    private View view;
    private RecyclerView featureItemRecyclerView;
    private ArrayList<FeatureItem> featureItems;
    /**
     * Set in init and used again in onResume, which therefore depends on onCreateView having run
     * first.
     */
    private ScrollView mainScrollView;
    public DriveSyncFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_drive_sync_layout, container, false);
        init();
        loadFeatureItems();
        loadAdapters();
        return view;
    }

    private void init()
    {
        ImageView banner = view.findViewById(R.id.totp_premium_banner);
        banner.setImageResource(R.drawable.cloud_sync_premium_banner);
        featureItemRecyclerView = view.findViewById(R.id.info_items);
        mainScrollView = view.findViewById(R.id.scroll_view);
        // Posting defers the scroll until layout work already queued on the UI thread has
        // finished, so the scroll view's top and content size are known.
        mainScrollView.post(() -> {
            mainScrollView.scrollTo(0, mainScrollView.getTop());
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeated on each resume, so a position left from an earlier visit is replaced by the
        // same reset used at creation.
        mainScrollView.post(() -> {
            mainScrollView.scrollTo(0, mainScrollView.getTop());
        });
    }

    private void loadFeatureItems()
    {
        // Rebuilt from scratch on each view creation; the five items appear in the order they are
        // added.
        featureItems = new ArrayList<>();
        featureItems.add(new FeatureItem("Backup to the cloud",
                "You can save your data to your Google Drive account, keeping your data safe."));
        featureItems.add(new FeatureItem("100% secure",
                "All the data is saved to your own Google Drive account, keeping you in control of everything."));
        featureItems.add(new FeatureItem("Switch phone easily",
                "When switching devices, restore all your accounts from the cloud effortlessly."));
        featureItems.add(new FeatureItem("Manage sync priority",
                "Control how the app handled the conflicts while syncing data."));
        featureItems.add(new FeatureItem("Lifetime access to features",
                "Pay once and enjoy lifetime access to the existing premium features."));
    }

    private void loadAdapters()
    {
        // A vertical, non-reversed layout shows the items top to bottom in insertion order.
        featureItemRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(),LinearLayoutManager.VERTICAL,false));
        PremiumFeatureInfoItemAdapter adapter = new PremiumFeatureInfoItemAdapter(featureItems);
        featureItemRecyclerView.setAdapter(adapter);
    }
}
