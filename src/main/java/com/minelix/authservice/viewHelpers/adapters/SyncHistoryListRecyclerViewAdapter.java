/*
 * Shows one row per backup snapshot: each bind decrypts the row's stored data with the key given
 * to the constructor, turns it into an account list, and fills in a title and an account preview.
 * DriveData data goes through DecryptStringHelper, then StaticListHelper.decryptData, then
 * getAccountPreviewString. The title is the timestamp parsed by DateTimeHelper. Tapping a row
 * hands the decrypted accounts and the raw timestamp to the SyncHistoryCallbackInterface.
 */
package com.minelix.authservice.viewHelpers.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.minelix.authservice.R;
import com.minelix.authservice.helpers.DateTimeHelper;
import com.minelix.authservice.helpers.DecryptStringHelper;
import com.minelix.authservice.helpers.StaticListHelper;
import com.minelix.authservice.models.DriveData;
import com.minelix.authservice.models.TotpData;

import java.util.ArrayList;

public class SyncHistoryListRecyclerViewAdapter extends RecyclerView.Adapter<SyncHistoryListRecyclerViewAdapter.SyncHistoryListViewHolder> {

    private ArrayList<DriveData> arrayList;
    private Context context;
    private SyncHistoryCallbackInterface syncCallbackInterface;
    /**
     * Supplied as the password constructor argument and used to decrypt every row in
     * onBindViewHolder.
     */
    private String decryptionKey;

    public SyncHistoryListRecyclerViewAdapter(Context context, ArrayList<DriveData> arrayList, SyncHistoryCallbackInterface syncCallbackInterface, String password) {
        this.context = context;
        this.arrayList = arrayList;
        this.syncCallbackInterface = syncCallbackInterface;
        this.decryptionKey = password;
    }

    @Override
    public SyncHistoryListViewHolder onCreateViewHolder(ViewGroup parent,
                                                        int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.sync_history_list_item, parent, false);

        return new SyncHistoryListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SyncHistoryListViewHolder holder, final int position) {

        String currentData = arrayList.get(position).getData();
        // Decryption runs on every bind, so a row scrolled back into view is decrypted again.
        String decryptedData = DecryptStringHelper.decryptString(currentData, this.decryptionKey);
        String listTitleData = arrayList.get(position).getTimeStamp();
        ArrayList<TotpData> totpDataList = StaticListHelper.decryptData(context, decryptedData);

        // A missing timestamp becomes the literal "Unknown", which the next check shows as-is
        // instead of parsing it.
        if (listTitleData == null){
            listTitleData = "Unknown";
        }

        if (!listTitleData.equals("Unknown")) {
            // Rereads the timestamp from the list rather than using listTitleData; both hold the
            // same non-null value at this point.
            listTitleData = DateTimeHelper.parseTimeStamp(arrayList.get(position).getTimeStamp());
            holder.listTitle.setText(listTitleData);
        } else {
            holder.listTitle.setText(listTitleData);
        }
        holder.listDetail.setText(StaticListHelper.getAccountPreviewString(totpDataList));
        // The listener captures the account list decrypted in this bind and passes the raw
        // timestamp, which may be null, rather than the formatted title.
        holder.row.setOnClickListener(view -> {
            syncCallbackInterface.clickedItemIndex(totpDataList,arrayList.get(position).getTimeStamp());
        });

    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    static class SyncHistoryListViewHolder extends RecyclerView.ViewHolder {
        private TextView listTitle;
        private TextView listDetail;
        private RelativeLayout row;

        SyncHistoryListViewHolder(View view) {
            super(view);
            listTitle = view.findViewById(R.id.list_title);
            listDetail = view.findViewById(R.id.list_details);
            row = view.findViewById(R.id.sync_history_row);
        }
    }

    /**
     * Implemented by the screen that owns the list so it can act on the chosen snapshot.
     */
    public interface SyncHistoryCallbackInterface {
        void clickedItemIndex(ArrayList<TotpData> totpDataList, String timeStamp);
    }
}
