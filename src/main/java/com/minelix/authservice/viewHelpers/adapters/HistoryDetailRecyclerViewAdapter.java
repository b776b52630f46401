/*
 * Lists accounts as rows with an icon, account and issuer names, and a checkbox for choosing
 * several at once. Checked state lives in isCheck, a list kept by index beside the account list
 * and owned by the caller, so it outlasts row reuse. Each bind reads it, and each tap flips one
 * entry and passes the whole list to the callback. The icon is chosen from the account's icon
 * type, and custom icons are drawn as a text initial.
 */
package com.minelix.authservice.viewHelpers.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.minelix.authservice.R;
import com.minelix.authservice.helpers.AccountToIconMapper;
import com.minelix.authservice.helpers.StringHelper;
import com.minelix.authservice.models.TotpData;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class HistoryDetailRecyclerViewAdapter extends RecyclerView.Adapter<HistoryDetailRecyclerViewAdapter.HistoryListViewHolder> {

    private ArrayList<TotpData> arrayList;
    private Context context;
    /**
     * Must have an entry at every index the account list has, or binding throws
     * IndexOutOfBoundsException.
     */
    private ArrayList<Boolean> isCheck;
    private HistoryDetailCallBack historyDetailCallBack;

    public HistoryDetailRecyclerViewAdapter(Context context, ArrayList<TotpData> arrayList,ArrayList<Boolean> isCheck, HistoryDetailCallBack historyDetailCallBack){
        this.context = context;
        this.arrayList  = arrayList;
        this.isCheck = isCheck;
        this.historyDetailCallBack = historyDetailCallBack;
    }

    @NonNull
    @Override
    public HistoryDetailRecyclerViewAdapter.HistoryListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.multiple_choice_account_picker, parent, false);
        return new HistoryDetailRecyclerViewAdapter.HistoryListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryDetailRecyclerViewAdapter.HistoryListViewHolder holder, int position) {
        final String accountName = arrayList.get(position).getName();
        final String issuerName = arrayList.get(position).getIssuer();
        final TotpData.AccountIconType accountType = arrayList.get(position).GetAccountIconType();
        final String iconLabel = arrayList.get(position).getIconLabel();

        AccountToIconMapper accountToIconMapper = new AccountToIconMapper(context);

        // Clears the recycled row's old background and image before the new ones are set.
        holder.accountImage.setBackgroundResource(0);
        holder.accountImage.setImageDrawable(null);

        TotpData.AccountIconType accountIconType = accountType;
        // CUSTOM is drawn the same as TEXT, as a lettered circle.
        if (accountType == TotpData.AccountIconType.CUSTOM) {
            accountIconType = TotpData.AccountIconType.TEXT;
        }

        // For example, TEXT gets the circular placeholder background, no image and a visible
        // initial; ICONSET gets a drawable looked up by iconLabel; any other type gets one looked
        // up by issuer name and no background.
        holder.accountImage.setBackgroundResource(accountIconType == TotpData.AccountIconType.TEXT ? R.drawable.circular_placeholder : 0);
        holder.accountImage.setImageDrawable(accountIconType != TotpData.AccountIconType.TEXT
                ? accountToIconMapper.getDrawableFromAccountName(accountIconType == TotpData.AccountIconType.ICONSET
                ? iconLabel
                : issuerName)
                :
                null);
        holder.accountInitial.setText(StringHelper.initial(issuerName)); //issuer first letter
        // INVISIBLE rather than GONE keeps the initial's space in the layout when an image is
        // shown.
        holder.accountInitial.setVisibility(accountIconType == TotpData.AccountIconType.TEXT ? View.VISIBLE : View.INVISIBLE);

        holder.accountName.setText(accountName);
        holder.issuerName.setText(issuerName);

        holder.checkBox.setChecked(isCheck.get(position));

        holder.relativeLayout.setOnClickListener(view -> {

            // The checkbox and the list both use the value from before the flip, so they end up
            // equal: false becomes true in each.
            holder.checkBox.setChecked(!isCheck.get(position));
            isCheck.set(position, !isCheck.get(position));
            // The callback receives the full shared list after every tap, not only the index that
            // changed.
            historyDetailCallBack.itemCountCallBack(isCheck);

        });

    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    class HistoryListViewHolder extends RecyclerView.ViewHolder{
        private TextView accountName;               //account name
        private TextView accountInitial;            //issuer initial
        private CircleImageView accountImage;       //iconset / text icon
        private TextView issuerName;                //issuer name
        private CheckBox checkBox;
        private RelativeLayout relativeLayout;

        HistoryListViewHolder(@NonNull View itemView) {
            super(itemView);

            accountName = itemView.findViewById(R.id.multiple_choice_account_name);
            accountInitial = itemView.findViewById(R.id.multiple_choice_account_account_initial);
            accountImage = itemView.findViewById(R.id.multiple_choice_account_icon);
            issuerName = itemView.findViewById(R.id.multiple_choice_account_issuer_name);
            checkBox = itemView.findViewById(R.id.multiple_choice_account_checkbox);
            relativeLayout = itemView.findViewById(R.id.multi_choice_root_layout);

        }
    }

    /**
     * Called once per row tap with the shared checked list.
     */
    public interface HistoryDetailCallBack{
        void itemCountCallBack(ArrayList<Boolean> isCheck);
    }
}
