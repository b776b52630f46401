/*
 * Shows images from drawable resource ids, one per row, and opens SyncFeaturesImages when an image
 * is tapped, passing the chosen position.
 */
package com.minelix.authservice.viewHelpers.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.minelix.authservice.R;
import com.minelix.authservice.helpers.driveSyncHelper.SyncFeaturesImages;

import java.util.ArrayList;

public class SyncFeaturesRecyclerView extends RecyclerView.Adapter<SyncFeaturesRecyclerView.SyncFeaturesViewHolder> {

    private Context context;
    /**
     * Resource ids, one per row, passed to setImageResource in list order.
     */
    private ArrayList<Integer> arrayList;

    public SyncFeaturesRecyclerView(Context context, ArrayList<Integer> imageIds){
        this.context = context;
        this.arrayList = imageIds;

    }

    @NonNull
    @Override
    public SyncFeaturesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sync_features_recycler_view_layout, parent, false);
        return new SyncFeaturesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SyncFeaturesViewHolder holder, int position) {

        // Each bind sets the image, so a recycled row never keeps an old one.
        holder.imageView.setImageResource(arrayList.get(position));

        // A tap opens SyncFeaturesImages with the row position as a decimal string under "INDEX",
        // so the receiver must parse it back to an int. No FLAG_ACTIVITY_NEW_TASK is added, so it
        // starts from the row's own context, the Activity.
        holder.imageView.setOnClickListener(view -> {

            // The adapter's stored context is used only to build the Intent's target.
            Intent intent = new Intent(context, SyncFeaturesImages.class);
            intent.putExtra("INDEX", String.valueOf(position));
            view.getContext().startActivity(intent);

        });

    }

    @Override
    public int getItemCount() {
        // One row per image id.
        return arrayList.size();
    }

    /**
     * Holds the single image view, looked up once for each created row.
     */
    class SyncFeaturesViewHolder extends RecyclerView.ViewHolder{
        ImageView imageView;

        SyncFeaturesViewHolder(@NonNull View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.sync_image_item);
        }
    }
}
