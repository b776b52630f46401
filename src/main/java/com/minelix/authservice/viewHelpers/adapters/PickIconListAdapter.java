/*
 * Shows selectable icons in a list, each row an image and its name. getView reuses recycled rows
 * through a tagged ViewHolder. It takes each image from a name-to-drawable map loaded once in the
 * constructor. It also sets a click listener that reports the icon's name through
 * PickIconListAdapterInterface.
 */
package com.minelix.authservice.viewHelpers.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.authservice.R;
import com.minelix.authservice.helpers.HashImageHelper;
import com.minelix.authservice.models.PickIcon;

import java.util.ArrayList;
import java.util.HashMap;

public class PickIconListAdapter extends BaseAdapter {
    /**
     * Static and shared by every instance; each constructor call replaces it.
     */
    private static LayoutInflater layoutInflater = null;

    private ArrayList<PickIcon> iconsList;
    private PickIconListAdapterInterface pickIconListAdapterInterface;
    /**
     * Maps icon names to drawable resource ids, as built by HashImageHelper.GetHashImages().
     */
    private HashMap<String, Integer> hashImagePath;

    private Context context;


    public PickIconListAdapter(Activity act, PickIconListAdapterInterface pickIconListAdapterInterface,
                               ArrayList<PickIcon> iconsList, Resources resources, Context context){

        this.pickIconListAdapterInterface = pickIconListAdapterInterface;
        this.iconsList = iconsList;
        this.context = context;

        layoutInflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        hashImagePath = HashImageHelper.GetHashImages();

    }

    @Override
    public int getCount() {
        return iconsList.size();
    }

    @Override
    public Object getItem(int position) {
        return iconsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row inflates the layout and stores its two views in a tag; a recycled row reads
        // that tag back instead of searching again.
        if(convertView == null){
            convertView = layoutInflater.inflate(R.layout.pick_icon_list_view_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.iconImageView = convertView.findViewById(R.id.icon_image_view);
            viewHolder.iconNameTextView = convertView.findViewById(R.id.icon_name_text_view);


            convertView.setTag(viewHolder);

        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        PickIcon pickIcon = iconsList.get(position);

        String iconName = pickIcon.getIconName();
        // "None" gets the gallery placeholder. Any other name must be a key in the map, since a
        // missing key gives null and unboxing it to an int throws NullPointerException.
        if (!iconName.equals("None")) {
            viewHolder.iconImageView.setBackgroundResource(hashImagePath.get(pickIcon.getIconName()));
        } else {
            viewHolder.iconImageView.setBackgroundResource(R.drawable.gallery_placeholder_128x128);
        }
        viewHolder.iconNameTextView.setText(iconName);

        try {
            // Set on every bind so a recycled row reports the icon now at its position, not the
            // one it first showed.
            convertView.setOnClickListener(v -> pickIconListAdapterInterface.pickIconListItemClicked(iconsList.get(position).getIconName()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    public interface PickIconListAdapterInterface
    {
        /**
         * Receives the icon name, "None" included.
         */
        void pickIconListItemClicked(String iconName);
    }

    public static class ViewHolder
    {
        ImageView iconImageView;
        TextView iconNameTextView;
    }
}
