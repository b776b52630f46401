/*
 * Loads the backup history from Drive, decrypts it, and lists its entries so one can be opened for
 * restore. onCreate shows a loader and asks DriveRestApiHelper to search, passing the first
 * ApplicationSettings.PASSWORD entry. The result comes back through getData or getError. Decrypted
 * text that parses as a DriveData array is shown in reverse stored order; anything else becomes a
 * single entry dated "Unknown". Tapping an entry that has accounts opens SyncDetailAccountActivity
 * with those accounts and the entry's date.
 */
package com.minelix.authservice.driveSync;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minelix.authservice.R;
import com.minelix.authservice.constant.ApplicationSettings;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.helpers.AppDefaultHelper;
import com.minelix.authservice.helpers.DecryptStringHelper;
import com.minelix.authservice.helpers.DriveRestApiHelper;
import com.minelix.authservice.models.DriveData;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.viewHelpers.adapters.SyncHistoryListRecyclerViewAdapter;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;
import com.google.gson.Gson;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class SyncHistoryActivity extends BaseActivity implements DriveRestApiHelper.DriveRestApiInterface,
        SyncHistoryListRecyclerViewAdapter.SyncHistoryCallbackInterface {


    private LinearLayout loaderView;
    private LinearLayout accountView;
    /**
     * Entries shown in the list, in reverse of their stored order.
     */
    private ArrayList<DriveData> syncedDriveData;
    private RecyclerView recyclerView;
    private ToastMaker toastMaker;
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(new AppDefaultHelper(this).setAppTheme());
        setContentView(R.layout.activity_sync_history);
        initViews();
        // The loader stays visible until getData or getError hides it.
        loaderView.setVisibility(View.VISIBLE);accountView.setVisibility(View.GONE);
        new DriveRestApiHelper(SyncHistoryActivity.this,SyncHistoryActivity.this)
                .searchFile(ApplicationSettings.PASSWORD[0]);

        backButton.setOnClickListener(view -> super.onBackPressed());
    }

    private void initViews(){
        loaderView = findViewById(R.id.loader_view);
        accountView = findViewById(R.id.account_view);
        recyclerView = findViewById(R.id.account_view_list_view);
        toastMaker = new ToastMaker(getApplicationContext());
        backButton = findViewById(R.id.activity_faq_toolbar_close_button);
    }

    private void parseDriveData(String data,String password){

        // Decryption runs outside the try, so an exception from it is not handled by the fallback
        // below.
        String decryptData = DecryptStringHelper.decryptString(data, password);

        try{
            // Decrypted text that is not a JSON array of DriveData throws here and falls to the
            // single-entry fallback.
            DriveData[] driveArray = new Gson().fromJson(decryptData, DriveData[].class);

            // An array that parses to null or is empty shows nothing, with no toast.
            if(driveArray!=null && driveArray.length>0){
                syncedDriveData = new ArrayList<>();
                syncedDriveData.addAll(Arrays.asList(driveArray));

                if(syncedDriveData!=null && syncedDriveData.size()>0){
                    // Reversal puts the last stored entry at the top of the list.
                    Collections.reverse(syncedDriveData);
                    setListViewAdapter(password);
                }
            }
        }catch (Exception e){

            // Data is not a history array: show it as a single entry of unknown date
            try{
                syncedDriveData = new ArrayList<>();
                // The fallback stores the raw received text, not the decrypted text, and uses the
                // date "Unknown", which the detail screen treats as an undated backup.
                syncedDriveData.add(new DriveData("Unknown",data));

                if(syncedDriveData!=null && syncedDriveData.size()>0){
                    setListViewAdapter(password);
                }
            }catch (Exception e1){
                toastMaker.errorToast();
            }

        }
    }

    private void setListViewAdapter(String password){
        recyclerView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL, false));
        // The password goes to the adapter together with the entries.
        recyclerView.setAdapter(new SyncHistoryListRecyclerViewAdapter(getApplicationContext(),syncedDriveData,SyncHistoryActivity.this,password));
    }

    @Override
    public void getData(OutputStream data, String password) {
        loaderView.setVisibility(View.GONE);

        if(data!=null){
            accountView.setVisibility(View.VISIBLE);
            // The stream's toString text is what gets decrypted and parsed.
            parseDriveData(data.toString(),password);
        }else{
            toastMaker.errorToast();
        }
    }


    @Override
    public void getError(Exception e) {
        // On error the account view stays hidden, so only the toast is shown.
        loaderView.setVisibility(View.GONE);
        toastMaker.errorToast();
    }

    @Override
    public void clickedItemIndex(ArrayList<TotpData> data, String date) {
        // Entries with no accounts show a toast instead of opening the detail screen.
        if(data!=null && data.size()>0){
            Intent intent = new Intent(getApplicationContext(),SyncDetailAccountActivity.class);
            intent.putParcelableArrayListExtra("TOTP_DATA",data);
            intent.putExtra("DATE",date);
            startActivity(intent);
        }else{
            new ToastMaker(getApplicationContext())
                    .makeToast("No account available to restore", Toast.LENGTH_SHORT);
        }
    }
}
