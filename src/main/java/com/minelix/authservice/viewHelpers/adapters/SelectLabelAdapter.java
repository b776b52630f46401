/*
 * Shows labels from a map of label name to colour code as tappable rows. Each bind turns the key
 * set into an array and takes the key at the row's position. It then shows the title-cased name
 * and tints the icon with that label's colour. A tap hands the raw key to the callback.
 */
package com.minelix.authservice.viewHelpers.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.minelix.authservice.R;
import com.minelix.authservice.helpers.StringHelper;

import java.util.Map;
import java.util.Set;

public class SelectLabelAdapter extends RecyclerView.Adapter<SelectLabelAdapter.SelectLabelViewHolder> {

    private Context context;
    private Map<String,String> labelHashMap;
    private SelectLabelAdapterInterface selectLabelAdapterInterface;
    private Set<String> allKeys;

    public SelectLabelAdapter(Context context, Map<String, String> labelHashMap, SelectLabelAdapterInterface selectLabelAdapterInterface){
        this.context = context;
        this.labelHashMap = labelHashMap;
        this.selectLabelAdapterInterface = selectLabelAdapterInterface;
        // A key-set view of the map, not a copy, so it follows later changes to the map.
        allKeys = labelHashMap.keySet();
    }

    @NonNull
    @Override
    public SelectLabelAdapter.SelectLabelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.label_dialog_item, parent, false);

        return new SelectLabelAdapter.SelectLabelViewHolder(view) ;
    }


    @Override
    public void onBindViewHolder(@NonNull SelectLabelAdapter.SelectLabelViewHolder holder, int position) {

        // Row order is the map's iteration order: if the keys iterate as work then home, position
        // 1 is home. The array is rebuilt on every bind, so each bind takes time in proportion to
        // the number of labels.
        String labelKey = (String) allKeys.toArray()[position];
        String labelColorCode = labelHashMap.get(labelKey);

        holder.labelName.setText(StringHelper.toTitleCase(labelKey));
        // The colour code must be in a format Color.parseColor accepts, or the bind throws.
        holder.labelColor.setColorFilter(Color.parseColor(labelColorCode));
        holder.itemParent.setOnClickListener(view -> {
            // Passes the key as stored, not the title-cased text shown.
            selectLabelAdapterInterface.selectLabelAdapterItemCallback(labelKey);
        });
    }

    @Override
    public int getItemCount() {
        return labelHashMap.size();
    }

    class SelectLabelViewHolder extends RecyclerView.ViewHolder{

        private TextView labelName;
        private ImageView labelColor;
        private RelativeLayout itemParent;

        SelectLabelViewHolder(@NonNull View itemView) {
            super(itemView);

            labelName = itemView.findViewById(R.id.label_item_title);
            labelColor = itemView.findViewById(R.id.label_item_color);
            itemParent = itemView.findViewById(R.id.label_dialog_parent);

        }
    }

    public interface SelectLabelAdapterInterface {
        void selectLabelAdapterItemCallback(String labelName);
    }
}
