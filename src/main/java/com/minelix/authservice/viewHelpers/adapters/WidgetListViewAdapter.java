/*
 * ListView adapter for choosing accounts in the widget configuration. Each row shows name, issuer,
 * a checkbox driven by the account's selected flag, and an icon. The icon comes from a custom
 * bitmap, then a built-in image keyed by icon label, then one keyed by issuer, then a placeholder
 * with the issuer's uppercase initial. Rows are recycled through a MyViewHolder kept in the view's
 * tag. Selection state lives in TotpData, not in the adapter's Checkable methods.
 */
package com.minelix.authservice.viewHelpers.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.authservice.R;
import com.minelix.authservice.helpers.BitmapHelper;
import com.minelix.authservice.helpers.HashImageHelper;
import com.minelix.authservice.models.TotpData;

import java.util.ArrayList;
import java.util.HashMap;

public class WidgetListViewAdapter extends ArrayAdapter<TotpData> implements Checkable {
    private final ArrayList<TotpData> data;
    private final Context context;
    /**
     * Loaded at construction and reloaded in getView before each lookup that has no custom bitmap.
     */
    private HashMap<String, Integer> hashImagePath;


    public WidgetListViewAdapter(final Context context, final int resourceId, final ArrayList<TotpData> data) {
        super(context, resourceId, data);
        this.context = context;
        this.data = data;
        this.hashImagePath = HashImageHelper.GetHashImages();


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyViewHolder rowViewHolder;
        // Inflates and looks up child views only when there is no recycled row; the holder stored
        // as the tag lets recycled rows skip findViewById.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null)
                convertView = layoutInflater.inflate(R.layout.widget_configuration_listview_item, null, false);
            rowViewHolder = new MyViewHolder();
            if (convertView != null) {
                rowViewHolder.imageView = convertView.findViewById(R.id.configuration_widget_data_layout_image_view);
                rowViewHolder.nameTextView = convertView.findViewById(R.id.configuration_widget_data_layout_text_view);
                rowViewHolder.issuerTextView = convertView.findViewById(R.id.configuration_widget_data_layout_text_view_issuer);
                rowViewHolder.firstCharInitial = convertView.findViewById(R.id.configuration_widget_data_layout_text_view_first_char);
                rowViewHolder.checkBox = convertView.findViewById(R.id.configuration_widget_data_layout_check_text_view);
                convertView.setTag(rowViewHolder);
            }
        } else {
            rowViewHolder = (MyViewHolder) convertView.getTag();
        }
        final TotpData generatorCodeData = data.get(position);
        rowViewHolder.nameTextView.setText(generatorCodeData.getName());
        rowViewHolder.issuerTextView.setText(generatorCodeData.getIssuer());

        String iconName = data.get(position).getIconLabel();
        final boolean selected = data.get(position).getSelected();
        // Set on every bind because a recycled row still shows the previous account's check state.
        rowViewHolder.checkBox.setChecked(selected);


        String issuerName = generatorCodeData.getIssuer();
        Bitmap customBitmap = BitmapHelper.retrieveLocalBitmap(generatorCodeData.getIconPath(), generatorCodeData.getFileName());
        if (customBitmap != null) {
            rowViewHolder.imageView.setImageBitmap(customBitmap);
            rowViewHolder.firstCharInitial.setText(" ");
        } else {
            // Rebuilds the shared image map from the adapter's context on each such bind, then
            // rereads it.
            HashImageHelper.SetHashImages(getContext());
            hashImagePath = HashImageHelper.GetHashImages();
            if (hashImagePath.containsKey(iconName)) {
                rowViewHolder.imageView.setImageResource(hashImagePath.get(iconName));
                rowViewHolder.firstCharInitial.setText(" ");
            } else if (hashImagePath.containsKey(issuerName)) {
                rowViewHolder.imageView.setImageResource(hashImagePath.get(issuerName));
                rowViewHolder.firstCharInitial.setText(" ");
            } else {
                rowViewHolder.imageView.setImageResource(R.drawable.circular_placeholder);
                // E.g. issuer "github" shows "G"; an empty issuer shows a space.
                rowViewHolder.firstCharInitial.setText(issuerName.isEmpty() ? " " : String.valueOf(issuerName.charAt(0)).toUpperCase());
            }
        }

        return convertView;
    }

    /**
     * The Checkable methods do nothing and isChecked always returns false; row check state comes
     * from getSelected in getView.
     */
    @Override
    public void setChecked(boolean checked) {

    }

    @Override
    public boolean isChecked() {
        return false;
    }

    @Override
    public void toggle() {

    }

    @Override
    public TotpData getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the position, not the account, when the
        // list changes.
        return position;
    }


    /**
     * Caches a row's child views so getView can rebind a recycled row without looking them up
     * again.
     */
    private class MyViewHolder {
        ImageView imageView;
        TextView nameTextView, issuerTextView;
        TextView firstCharInitial;
        CheckBox checkBox;
    }
}
