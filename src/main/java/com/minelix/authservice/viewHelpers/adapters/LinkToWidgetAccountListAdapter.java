/*
 * Backs a list of TotpData accounts for an AdapterView through BaseAdapter. The count comes from
 * the list's size, and both the item and the id are the position itself. getView returns the
 * convertView it receives as it is. The constructor also gets the system layout inflater and
 * creates string, icon and bitmap helpers.
 */
package com.minelix.authservice.viewHelpers.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.minelix.authservice.helpers.AccountToIconMapper;
import com.minelix.authservice.helpers.BitmapHelper;
import com.minelix.authservice.helpers.StringHelper;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.viewHelpers.helper.CustomTextViewOpenSansBold;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class LinkToWidgetAccountListAdapter extends BaseAdapter {

    private ArrayList<TotpData> staticTotpDataList;
    /**
     * Static, so every instance shares it, and each new instance replaces it.
     */
    private static LayoutInflater layoutInflater = null;
    private LinkToWidgetAccountListAdapterInterface linkToWidgetAccountListAdapterInterface;
    private StringHelper stringHelper;
    private AccountToIconMapper accountToIconMapper;
    private BitmapHelper bitmapHelper;

    private Activity activity;

    public LinkToWidgetAccountListAdapter(Activity act, ArrayList<TotpData> staticTotpDataList, int layout,
                                          LinkToWidgetAccountListAdapterInterface linkToWidgetAccountListAdapterInterface){

        this.activity = act;
        this.staticTotpDataList = staticTotpDataList;
        this.linkToWidgetAccountListAdapterInterface = linkToWidgetAccountListAdapterInterface;

        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        stringHelper = new StringHelper();
        accountToIconMapper = new AccountToIconMapper(activity);
        bitmapHelper = new BitmapHelper();

    }

    @Override
    public int getCount() {
        return staticTotpDataList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the TotpData at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }

    public interface LinkToWidgetAccountListAdapterInterface
    {
        /**
         * Receives the position of the list item that was clicked.
         */
        void listItemClicked(int position);
    }

    /**
     * Holds a row's icon view and owner-name view.
     */
    public static class ViewHolder
    {
        CircleImageView accountIconImageView;
        CustomTextViewOpenSansBold ownerNameTextView;
    }
}
