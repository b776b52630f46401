/*
 * Shows a premium-feature screen: a banner image above a list of five hardcoded
 * title-and-description pairs, inside a scroll view whose position is reset. onCreateView inflates
 * the layout into the view field, then runs init, loadFeatureItems and loadAdapters in that order.
 * init looks up the views, loadFeatureItems builds the list, and loadAdapters binds it. The same
 * scroll reset is queued on creation and again on every onResume.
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

public class ChromeExtenstionFragment extends Fragment {
    /**
     * Root of the inflated layout, kept so that init and loadAdapters can find child views and the
     * context without parameters.
     */
    private View view;

    private ScrollView mainScrollView;
    private RecyclerView featureItemRecyclerView;
    private ArrayList<FeatureItem> featureItems;

    public ChromeExtenstionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_chrome_extenstion, container, false);
        init();
        // loadFeatureItems must run before loadAdapters, because the adapter is built from
        // featureItems, which is null until then.
        loadFeatureItems();
        loadAdapters();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // post defers the scroll until layout work already queued on the UI thread is done, so the
        // content has a size; it moves the content to a vertical offset equal to the scroll view's
        // top position in its parent.
        mainScrollView.post(() -> {
            mainScrollView.scrollTo(0, mainScrollView.getTop());
        });
    }

    private void init()
    {
        ImageView banner = view.findViewById(R.id.totp_premium_banner);
        banner.setImageResource(R.drawable.chrome_extension_premium_banner);

        featureItemRecyclerView = view.findViewById(R.id.info_items);
        mainScrollView = view.findViewById(R.id.scroll_view);
        // fullScroll acts at once, and the posted scrollTo below repeats the reset after the
        // content has been laid out.
        mainScrollView.fullScroll(View.FOCUS_UP);
        mainScrollView.post(() -> {
            mainScrollView.scrollTo(0, mainScrollView.getTop());
        });

    }

    private void loadAdapters()
    {
        // A vertical layout with reverseLayout false stacks the items top to bottom in the order
        // they were added.
        featureItemRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(),LinearLayoutManager.VERTICAL,false));
        PremiumFeatureInfoItemAdapter adapter = new PremiumFeatureInfoItemAdapter(featureItems);
        featureItemRecyclerView.setAdapter(adapter);
    }

    private void loadFeatureItems()
    {
        // A new list is created on every onCreateView, so a recreated view never shows items
        // twice.
        featureItems = new ArrayList<>();
        featureItems.add(new FeatureItem("Get desktop notifications", "Access the codes on your desktop Chrome or Firefox browser in a second."));
        featureItems.add(new FeatureItem("One-tap push", "A simple tap is all it takes to push the 2FA codes to your desktop."));
        featureItems.add(new FeatureItem("Auto copy", "No need to manually type in your codes to login. Use the extension's auto-copy feature for quick access."));
        featureItems.add(new FeatureItem("No 3rd party login", "Simply use the same Google Account to login in your browser and the app to enable this feature."));
        featureItems.add(new FeatureItem("Lifetime access to features", "Pay once and enjoy lifetime access to the existing premium features."));
    }
}
