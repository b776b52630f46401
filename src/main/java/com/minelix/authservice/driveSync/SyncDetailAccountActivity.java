/*
 * Lets the user pick which accounts from a backup entry to restore, then either merges them into
 * the saved account list or replaces that list, and returns to the home screen. The accounts come
 * from the TOTP_DATA intent extra. selectedItemIndexes holds one Boolean per account, in the same
 * order. It is shared with HistoryDetailRecyclerViewAdapter, which reports changes back through
 * itemCountCallBack. The select-all box swaps the flags for a new list and rebuilds the adapter.
 * Ticking replace-all needs confirmation in a dialog. initViews must run before getIntentData, and
 * both must run before setListViewAdapter.
 */
package com.minelix.authservice.driveSync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.home.HomeActivity;
import com.minelix.authservice.helpers.AppDefaultHelper;
import com.minelix.authservice.helpers.DateTimeHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.StaticListHelper;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.viewHelpers.adapters.HistoryDetailRecyclerViewAdapter;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

public class SyncDetailAccountActivity extends AppCompatActivity implements HistoryDetailRecyclerViewAdapter.HistoryDetailCallBack{

    private RecyclerView recyclerView;
    private Button restoreBtn;
    /**
     * Backup accounts from the intent; position i matches flag i in selectedItemIndexes.
     */
    private ArrayList<TotpData> driveList;
    /**
     * Saved accounts from StaticListHelper; may be null, which the merge branch handles.
     */
    private ArrayList<TotpData> staticList;
    private TextView pageTitle;
    private ImageView backButton;
    private CheckBox selectAllCheckBox;
    private CheckBox replaceAllCheckBox;
    private LinearLayout replaceAllParent;
    private TextView selectAllText;
    private HistoryDetailRecyclerViewAdapter historyDetailRecyclerViewAdapter;
    /**
     * Selection flags aligned with driveList; replaced by select-all and by the adapter callback
     * rather than edited in place here.
     */
    private ArrayList<Boolean> selectedItemIndexes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(new AppDefaultHelper(this).setAppTheme());
        setContentView(R.layout.activity_sync_detail_account_activtiy);
        // initViews creates the empty flag list that getIntentData appends to, and the adapter
        // needs both lists filled.
        initViews();
        getIntentData();
        setListViewAdapter();
        staticList = new StaticListHelper(getApplicationContext()).getSavedList();

        restoreBtn.setOnClickListener(view -> {

            // Written on every restore tap, even when nothing is selected and only the toast
            // follows.
            new SharedPrefsHelper().setSharePrefs(getApplicationContext(),"FIRST_ACCOUNT_ADDED_BACKUP",true);

            if(countCheckedItems(selectedItemIndexes)>0){
                // Replace mode keeps only the selected backup accounts, e.g. driveList [A,B,C]
                // with flags [true,false,true] becomes [A,C], dropping all earlier saved ones.
                if(replaceAllCheckBox.isChecked()){
                    staticList = new ArrayList<>();
                    for (int i=0; i<selectedItemIndexes.size();i++){
                        if(selectedItemIndexes.get(i)){
                            staticList.add(driveList.get(i));
                        }
                    }
                    saveToList(staticList);
                }else{
                    // Overwrite saved accounts with the same key, append the others
                    for (int i=0; i<selectedItemIndexes.size();i++){
                        if(selectedItemIndexes.get(i)){
                            // The inner loop does not stop at the first match, so every saved
                            // entry with the same key is overwritten. Example: saved [X(k1),Y(k2)]
                            // with selected Z(k2) and W(k3) gives [X,Z,W].
                            boolean updateAccount = false;
                            if(staticList!=null){
                                for (int j=0; j<staticList.size();j++){
                                    if(staticList.get(j).getKey().equals(driveList.get(i).getKey())){
                                        staticList.set(j,driveList.get(i));
                                        updateAccount = true;
                                    }
                                }
                            }
                            if(!updateAccount){
                                // Covers the case where nothing was saved before, so the list is
                                // created on the first append.
                                if(staticList==null){
                                    staticList = new ArrayList<>();
                                }
                                staticList.add(driveList.get(i));
                            }
                        }
                    }
                    saveToList(staticList);
                }

            }else{
                ToastMaker.showToast(getApplicationContext(),"Please select at least one item to continue");
            }

        });

        backButton.setOnClickListener(view -> super.onBackPressed());

        selectAllCheckBox.setOnClickListener(view -> {
            // Which branch runs depends on the label text, not the checkbox state; a new list is
            // built, so the adapter is recreated below to pick it up.
            selectedItemIndexes = new ArrayList<>();

            if(selectAllText.getText().toString().equals(getString(R.string.sync_history_select_all_sting))){

                selectedItemIndexes.addAll(Collections.nCopies(driveList.size(), true));
                selectAllText.setText(getString(R.string.sync_history_unselect_all_sting));

            }else{
                selectAllText.setText(getString(R.string.sync_history_select_all_sting));
                selectedItemIndexes.addAll(Collections.nCopies(driveList.size(), false));
            }

            // The old adapter still holds the previous flag list, so setListViewAdapter builds a
            // new one with the fresh flags.
            historyDetailRecyclerViewAdapter.notifyDataSetChanged();
            setListViewAdapter();

        });

        // Only turning the box on opens the dialog. The dialog's continue button sets it checked
        // again, and since the state does not change, the dialog is not reopened.
        replaceAllCheckBox.setOnCheckedChangeListener((compoundButton, b) -> {
            if(replaceAllCheckBox.isChecked()){
                showReplaceAccountsModal();
            }
        });

        // Tapping the whole row toggles the box, which goes through the listener above.
        replaceAllParent.setOnClickListener(view -> {
            replaceAllCheckBox.setChecked(!replaceAllCheckBox.isChecked());
        });
    }


    /**
     * Confirms replace-all; cancelling or pressing back unticks the box, so replace mode is only
     * kept after continue.
     */
    private void showReplaceAccountsModal(){

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertLayout = inflater.inflate(R.layout.replace_all_alert_dialog_layout, null);

        TextView cancelBtn = alertLayout.findViewById(R.id.cancel_action);
        TextView continueBtn = alertLayout.findViewById(R.id.continue_action);
        TextView replaceAllWarning = alertLayout.findViewById(R.id.replace_all_warning);

        // The flags overload of Html.fromHtml exists from API 24; older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            replaceAllWarning.setText(Html.fromHtml(getString(R.string.replace_all_desc), Html.FROM_HTML_MODE_LEGACY));
        } else {
            replaceAllWarning.setText(Html.fromHtml(getString(R.string.replace_all_desc)));
        }

        alert.setView(alertLayout);

        AlertDialog dialog= alert.create();
        // The user must choose continue or cancel, so the checkbox state always matches the
        // choice.
        dialog.setCanceledOnTouchOutside(false);

        cancelBtn.setOnClickListener(view -> {
            dialog.dismiss();
            replaceAllCheckBox.setChecked(false);
        });

        continueBtn.setOnClickListener(view -> {
            replaceAllCheckBox.setChecked(true);
            dialog.dismiss();
        });

        dialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {

            if(keyCode == KeyEvent.KEYCODE_BACK){
                replaceAllCheckBox.setChecked(false);
                dialog.dismiss();
            }
            // Returning true consumes every key while the dialog is open; only back has an effect.
            return true;
        });

        dialog.show();

    }

    /**
     * Number of true flags; an empty list gives 0, which blocks the restore.
     */
    private int countCheckedItems(ArrayList<Boolean> selectedItemIndexes){

        int count = 0;

        for (int i=0; i<selectedItemIndexes.size();i++){
            if(selectedItemIndexes.get(i)){
                count++;
            }
        }

        return count;
    }

    private void getIntentData(){

        Intent intent = getIntent();

        // Any failure, such as a missing extra making driveList.size() throw, resets both lists to
        // empty so the screen shows no rows.
        try{
            driveList = intent.getParcelableArrayListExtra("TOTP_DATA");
            selectedItemIndexes.addAll(Collections.nCopies(driveList.size(), false));

            String date = intent.getStringExtra("DATE");

            // Suffix used for every title; a count prefix is added only when a date extra is
            // present.
            String title = ". " + getString(R.string.sync_history_restore_activity_title);

            if(date!=null){
                try{
                    // "Unknown" is the date SyncHistoryActivity gives a backup that is not a
                    // history array.
                    if(!date.equals("Unknown")){

                        // For example, 3 accounts give "3 accounts from " + parsed date + ". " +
                        // restore title.
                        title = driveList.size() + " accounts from " +  DateTimeHelper.parseTimeStamp(date) + title;
                    }else{
                        title = driveList.size() + " accounts available " + title;
                    }

                    pageTitle.setText(title);
                }catch (Exception e){
                    // A date that fails to parse replaces the whole title with "Unknown".
                    pageTitle.setText("Unknown");
                }
            }

        }catch (Exception e){
            driveList = new ArrayList<>();
            selectedItemIndexes = new ArrayList<>();
        }
    }

    private void setListViewAdapter(){
        // The adapter gets this activity as its callback, so selection changes reach
        // itemCountCallBack.
        historyDetailRecyclerViewAdapter = new HistoryDetailRecyclerViewAdapter(getApplicationContext(),driveList,selectedItemIndexes, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(historyDetailRecyclerViewAdapter);
    }


    private void initViews(){
        recyclerView = findViewById(R.id.account_view_list_view);
        restoreBtn = findViewById(R.id.restore_selected_btn);
        pageTitle = findViewById(R.id.account_list_view_title);
        backButton = findViewById(R.id.activity_faq_toolbar_close_button);
        selectAllCheckBox = findViewById(R.id.select_all_check_box);
        selectAllText = findViewById(R.id.select_all_text);
        // Created empty here so getIntentData can append one flag per account.
        selectedItemIndexes = new ArrayList<>();
        replaceAllCheckBox = findViewById(R.id.replace_all_check_box);
        replaceAllParent = findViewById(R.id.select_all_desc);
    }

    /**
     * A null list skips saving but still shows the toast, opens home and finishes. Otherwise the
     * list is stored as Gson JSON under STATIC_TOTP_CODES_LIST and copied into staticList.
     */
    private void saveToList(ArrayList<TotpData> staticListNew){

        if(staticListNew!=null){
            new SharedPrefsHelper().setSharePrefs(getApplicationContext(),"STATIC_TOTP_CODES_LIST",new Gson().toJson(staticListNew));
            staticList = new ArrayList<>();
            staticList.addAll(staticListNew);
        }

        ToastMaker.showToast(getApplicationContext(),"List Updated");
        Intent intent = new Intent(getApplicationContext(),HomeActivity.class);
        // CLEAR_TOP closes activities above a running HomeActivity in the task; the reload extra
        // is passed to home.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("autoSyncRestore","reload");
        startActivity(intent);
        finish();
    }


    /**
     * Any change to a single row unticks select-all and resets its label, so the next tap on it
     * selects all again. The adapter's flag list then becomes this activity's list.
     */
    @Override
    public void itemCountCallBack(ArrayList<Boolean> selectedItemIndexes){

        if(selectAllCheckBox.isChecked()){
            selectAllText.setText(getString(R.string.sync_history_select_all_sting));
            selectAllCheckBox.setChecked(false);
        }

        this.selectedItemIndexes = selectedItemIndexes;
    }
}
