/*
 * Shows a list of feature items, each row a title and a description read from the FeatureItem at
 * that position.
 */
package com.minelix.authservice.viewHelpers.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.minelix.authservice.R;
import com.minelix.authservice.models.FeatureItem;

import java.util.ArrayList;

public class PremiumFeatureInfoItemAdapter extends RecyclerView.Adapter<PremiumFeatureInfoItemAdapter.PremiumFeatureViewHolder> {

    /**
     * One row per item; read by position on every bind.
     */
    private ArrayList<FeatureItem> featureItems;

    public PremiumFeatureInfoItemAdapter(ArrayList<FeatureItem> featureItems){
        this.featureItems = featureItems;
    }

    @NonNull
    @Override
    public PremiumFeatureViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated without attaching, because RecyclerView adds it to the parent.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.premium_feature_info_item, parent, false);

        return new PremiumFeatureViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PremiumFeatureViewHolder holder, int position) {
        // Both texts are set on every bind, so a recycled row keeps no leftover text.
        holder.title.setText(featureItems.get(position).getTitile());
        holder.desc.setText(featureItems.get(position).getDesc());

    }

    @Override
    public int getItemCount() {
        return featureItems.size();
    }

    /**
     * Finds the two text views once for each created row.
     */
    class PremiumFeatureViewHolder extends RecyclerView.ViewHolder{
        TextView title;
        TextView desc;

        PremiumFeatureViewHolder(@NonNull View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.premium_feature_title);
            desc = itemView.findViewById(R.id.premium_feature_desc);


        }
    }
}
