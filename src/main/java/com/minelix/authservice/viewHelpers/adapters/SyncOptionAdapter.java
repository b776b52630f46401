/*
 * Lists the accounts held in deletedList, each with an icon, and wires the three sync buttons of
 * the DriveSyncOptions screen. Cancel reloads HomeActivity. Force uploads syncedList unchanged.
 * Merge first adds each flagged deletedList entry to syncedList, then uploads. An upload runs in
 * four steps: the accounts are encrypted, wrapped as a new DriveData entry appended to
 * BaseActivity.allBackupData, and the whole list is encrypted again. The result is written to a
 * temp file and sent to the Drive file in the background. On success, shared preferences are
 * replaced and HomeActivity restarts. mergeChecked runs index for index with deletedList, and
 * merge changes syncedList in place.
 */
package com.minelix.authservice.viewHelpers.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.arasthel.asyncjob.AsyncJob;
import com.minelix.authservice.R;
import com.minelix.authservice.constant.ApplicationSettings;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.controllers.home.HomeActivity;
import com.minelix.authservice.helpers.BitmapHelper;
import com.minelix.authservice.helpers.DateTimeHelper;
import com.minelix.authservice.helpers.EncryptStringHelper;
import com.minelix.authservice.helpers.ExportFileHelper;
import com.minelix.authservice.helpers.HashImageHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.StringHelper;
import com.minelix.authservice.helpers.driveSyncHelper.DriveSyncOptions;
import com.minelix.authservice.models.DriveData;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TimeZone;

public class SyncOptionAdapter extends RecyclerView.Adapter<SyncOptionAdapter.SyncViewHolder> {

    private ArrayList<TotpData> deletedList, syncedList;
    private HashMap<String, Integer> hashImagePath;
    private Context context;
    private Button cancelSync, mergeSync, forceSync;
    /**
     * One flag per deletedList entry at the same index; initCheckBox sets each to TRUE, so merge
     * takes every entry unless its flag is toggled.
     */
    private Boolean[] mergeChecked;

    public SyncOptionAdapter(ArrayList<TotpData> deletedList, ArrayList<TotpData> syncedList, DriveSyncOptions driveSyncOptions) {
        this.deletedList = deletedList;
        this.syncedList = syncedList;
        context = driveSyncOptions.getApplicationContext();
        hashImagePath = HashImageHelper.GetHashImages();
        cancelSync = driveSyncOptions.findViewById(R.id.drive_sync_option_button_cancel);
        mergeSync = driveSyncOptions.findViewById(R.id.drive_sync_option_button_merge);
        forceSync = driveSyncOptions.findViewById(R.id.drive_sync_option_button_force);
        // Sized once from deletedList at construction; the flags are indexed by row position.
        mergeChecked = new Boolean[deletedList.size()];
        initCheckBox();
    }

    private void initCheckBox(){
        Arrays.fill(mergeChecked, Boolean.TRUE);
    }

    @Override
    public SyncViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.sync_options_item, parent, false);
        return new SyncViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SyncViewHolder holder, int position) {

        final TotpData totpData = deletedList.get(position);
        String mainTextString = totpData.getName() + " (" + totpData.getIssuer() + ")";
        String issuer = totpData.getIssuer();
        String iconLabel = totpData.getIconLabel();
        // Icon order: a stored custom bitmap wins, then a built-in image keyed by icon label, then
        // the placeholder with the issuer's initial.
        Bitmap customBitmap = BitmapHelper.retrieveLocalBitmap(totpData.getIconPath(), totpData.getFileName());

        holder.nameTextView.setText(mainTextString);

        if (customBitmap != null) {
            holder.accountIconImageView.setImageBitmap(customBitmap);
        } else if (hashImagePath.containsKey(iconLabel)) {
            try {
                holder.accountIconImageView.setImageResource(hashImagePath.get(iconLabel));
                holder.accountIconImageView.setBackgroundColor(Color.TRANSPARENT);
                // A space rather than empty text blanks the initial shown over the placeholder.
                holder.firstCharInitial.setText(" ");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            holder.accountIconImageView.setImageDrawable(context.getDrawable(R.drawable.circular_placeholder));
            holder.firstCharInitial.setText(StringHelper.initial(issuer));
        }

        holder.checkBox.setOnClickListener(view -> {
            // Uses the position captured when this row was bound to flip its flag.
            mergeChecked[position] = !mergeChecked[position];


        });
        // The buttons belong to the activity, not the row, so every bind reassigns the same
        // listeners; none depend on position, so whichever bind ran last behaves the same.
        cancelSync.setOnClickListener(view -> {
            new ToastMaker(context).makeToast("Sync cancelled", Toast.LENGTH_LONG);
            reloadActivity();
        });

        forceSync.setOnClickListener(view -> {
            new ToastMaker(context).makeToast("Force syncing ", Toast.LENGTH_LONG);
            // Uploads syncedList as it stands, so the new snapshot holds none of the deletedList
            // entries unless they were already in syncedList.
            updateExistingBackupFile(BaseActivity.getService(), BaseActivity.getFileId(), syncedList);
        });

        mergeSync.setOnClickListener(view -> {
            new ToastMaker(context).makeToast("Merging account ", Toast.LENGTH_LONG);
            for (int i = 0; i < mergeChecked.length; i++){
                // contains relies on TotpData equality to skip accounts already present, so
                // repeated clicks add each flagged entry at most once; syncedList is then also
                // what gets written to prefs on success.
                if (mergeChecked[i] && !syncedList.contains(deletedList.get(i)))
                    syncedList.add(deletedList.get(i));
            }

            updateExistingBackupFile(BaseActivity.getService(), BaseActivity.getFileId(), syncedList);

        });
    }

    @Override
    public int getItemCount() {
        return deletedList.size();
    }

    private String newBackupFormat(String jsonString) {
        // Milliseconds here, while getCurrentAccounts stamps its payload in seconds.
        String newTimeStamp = System.currentTimeMillis() + "";
        //get backup data
        ArrayList<DriveData> backupDataList = BaseActivity.allBackupData;
        // When allBackupData is non-null the new entry is appended to that shared list itself, not
        // to a copy.
        if (backupDataList == null) backupDataList = new ArrayList<>();

        //add new backup data to list
        DriveData newBackupData = new DriveData(newTimeStamp, jsonString);
        backupDataList.add(newBackupData);

        //encrypt and return
        String listJson = new Gson().toJson(backupDataList);
        // The payload passed in is already encrypted with the same DRIVE_PASSWORD; the list of
        // entries around it is encrypted a second time.
        return EncryptStringHelper.encryptString(listJson, ApplicationSettings.DRIVE_PASSWORD);
    }

    private void updateExistingBackupFile(Drive mDriveService, String fileID, ArrayList<TotpData> accountList) {

        // First create file locally
        String backUpFileFullName[] = ApplicationSettings.DEFAULT_DRIVE_BACKUP_FILE_NAME;
        String mFileName = backUpFileFullName[0];
        String backupContent = newBackupFormat(getCurrentAccounts(accountList));
        ExportFileHelper exportFileHelper = new ExportFileHelper(context, null);
        // The name is split on dots into base and extension, e.g. "a.b" gives "a" and "b", so the
        // name needs at least one dot. The temp file is written on the calling thread before the
        // background job starts.
        Pair<Boolean, java.io.File> response = exportFileHelper.saveDataToTemp(ApplicationSettings.DEFAULT_FOLDER_NAME[0], mFileName.split("\\.")[0], mFileName.split("\\.")[1], backupContent);

        new AsyncJob.AsyncJobBuilder<Boolean>()
                .doInBackground(() -> {
                    try {
                        File fileMetadata = new File();
                        fileMetadata.setName("TOTP BACKUP DATA");

                        // response.first tells whether the temp file was written; only then is the
                        // Drive file with fileID renamed and given the new content.
                        if (response.first) {
                            FileContent mediaContent = new FileContent("text/plain", response.second);
                            mDriveService.files().update(fileID, fileMetadata, mediaContent).execute();
                            // The sync date is stored in UTC under DEVICE_SYNC_DATE only after the
                            // Drive update returns.
                            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            new SharedPrefsHelper().setSharePrefs(context, "DEVICE_SYNC_DATE", DateTimeHelper.formatSyncDate(c.getTime()));
                            return true;
                        } else {
                            return false;
                        }

                    } catch (Exception e) {
                        // Any exception, including a failed network call, becomes false and leads
                        // to the error toast.
                        return false;
                    }
                })
                .doWhenFinished(synced -> {
                    // On success the synced list replaces STATIC_TOTP_CODES_LIST, the favorite and
                    // other lists are set to empty strings, and HomeActivity is restarted; on
                    // failure prefs stay unchanged.
                    Gson gson = new Gson();
                    if (synced) {
                        Toast.makeText(context, "Sync completed", Toast.LENGTH_SHORT).show();
                        String staticList = gson.toJson(syncedList);
                        SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper();
                        sharedPrefsHelper.setSharePrefs(context, "STATIC_TOTP_CODES_LIST", staticList);
                        sharedPrefsHelper.setSharePrefs(context, "FAVORITE_TOTP_CODES_LIST", "");
                        sharedPrefsHelper.setSharePrefs(context, "OTHER_TOTP_CODES_LIST", "");
                        reloadActivity();
                    } else {
                        Toast.makeText(context, "Some error occurred", Toast.LENGTH_SHORT).show();
                    }

                }).create().start();

    }

    private void reloadActivity(){
        Intent intent = new Intent(context, HomeActivity.class);
        // clear the activities above HomeActivity and start it from the application context
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    private String getCurrentAccounts(final ArrayList<TotpData> userData) {
        // Seconds since the epoch, e.g. 1234567890123 ms becomes "1234567890".
        final String timestamp = Long.toString(System.currentTimeMillis() / 1000);
        LinkedHashMap<String, String> newBackupTOtpList = new LinkedHashMap<>();
        Gson gson = new Gson();
        // The map holds a single entry: its key is the account list as JSON text and its value is
        // the timestamp.
        newBackupTOtpList.put(gson.toJson(userData), timestamp);
        String newBackupPrefList = gson.toJson(newBackupTOtpList);

        // An empty list shows a toast and returns an empty string, which newBackupFormat still
        // wraps and uploads as a backup entry.
        if (userData.size() != 0) {
            return EncryptStringHelper.encryptString(newBackupPrefList, ApplicationSettings.DRIVE_PASSWORD);
        } else {
            Toast.makeText(context, "Empty List! Please add a new key before proceeding.", Toast.LENGTH_SHORT).show();
            return "";
        }

    }

    static class SyncViewHolder extends RecyclerView.ViewHolder {


        TextView nameTextView, firstCharInitial;
        ImageView accountIconImageView;
        CheckBox checkBox;

        SyncViewHolder(View view) {
            super(view);
            this.nameTextView = view.findViewById(R.id.sync_options_name_text_view);
            this.accountIconImageView = view.findViewById(R.id.sync_options_account_icon_image_view);
            this.firstCharInitial = view.findViewById(R.id.sync_options_name_intial_text_view);
            this.checkBox = view.findViewById(R.id.sync_options_checkBox);
            // While invisible the checkbox takes no taps, so the merge flags keep their initial
            // TRUE values.
            this.checkBox.setVisibility(View.INVISIBLE);
        }

    }
}
