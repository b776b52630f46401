/*
 * Supplies label suggestions for an auto-complete text field. The list given to the constructor is
 * the adapter's live data. A copy taken at construction is the fixed source that every search
 * scans. performFiltering picks matching labels from that copy, and publishResults replaces the
 * live data with them. getView reads the live list, so only matching rows are drawn, each with its
 * title-cased name and a colour tint.
 */
package com.minelix.authservice.viewHelpers.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.minelix.authservice.R;
import com.minelix.authservice.helpers.StringHelper;
import com.minelix.authservice.models.LabelModel;

import java.util.ArrayList;
import java.util.List;

public class CustomAutoCompleteAdapter extends ArrayAdapter<LabelModel> {

    List<LabelModel> labelModelList;
    /**
     * Snapshot copied once in the constructor and never changed by filtering, so each search
     * starts from all labels, not from the last result.
     */
    List<LabelModel> labelModelListFull;

    public CustomAutoCompleteAdapter(@NonNull Context context, List<LabelModel> labelModelList) {
        super(context, 0, labelModelList);
        this.labelModelList = labelModelList;
        labelModelListFull = new ArrayList<>(this.labelModelList);
    }

    private Filter searchLabels = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            List<LabelModel> suggestedLabels = new ArrayList<>();
            FilterResults results = new FilterResults();

            // Null or empty text gives every label, so clearing the field brings back the full
            // list.
            if(constraint == null || constraint.length() == 0) {
                suggestedLabels.addAll(labelModelListFull);
            }else {
                // Trimmed and lower-cased once here, not once per label; text made only of spaces
                // becomes an empty pattern.
                String filterPattern = constraint.toString().trim().toLowerCase();
                for(LabelModel labelModel: labelModelListFull) {
                    if(StringHelper.containsString(filterPattern, labelModel.getLabelName())) {
                            suggestedLabels.add(labelModel);
                    }
                }
            }

            results.values = suggestedLabels;
            results.count = suggestedLabels.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // clear() and addAll() change the same list labelModelList holds, because ArrayAdapter
            // keeps the list it was given as its data.
            clear();
            try {
                addAll((List<LabelModel>)results.values);
            } catch(Exception e) {
                // If the results cannot be added, every label is shown instead of none.
                addAll(labelModelListFull);
                e.printStackTrace();
            }
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // The chosen suggestion is written into the field title-cased, the same way getView
            // shows it.
            return StringHelper.toTitleCase(((LabelModel)resultValue).getLabelName());
        }
    };

    @Override
    public Filter getFilter() {
        return searchLabels;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.label_dialog_item,parent,false);
        }

        TextView labelName = convertView.findViewById(R.id.label_item_title);
        ImageView labelColorView = convertView.findViewById(R.id.label_item_color);

        labelName.setText(StringHelper.toTitleCase(labelModelList.get(position).getLabelName()));
        // The colour code must be one Color.parseColor accepts, such as #RRGGBB, or it throws.
        labelColorView.setColorFilter(Color.parseColor(labelModelList.get(position).getColorCode()));

        return convertView;
    }
}
