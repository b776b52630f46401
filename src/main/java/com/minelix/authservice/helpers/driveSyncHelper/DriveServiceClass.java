/*
 * Backs up TOTP key lists to a Google Drive data file, merges them with the Drive copy and
 * restores from it. Work starts in onPostExecute, which calls searchFiles. Its result goes to
 * processDriveFetchResults, which creates the data file, reports to the restore callback, or
 * downloads the file through readDriveData. The download is then either restored or merged in
 * driveSyncCases, and the merge relies on processDriveFetchResults having set googleDriveSyncTime
 * and localDriveSyncTime first. Every upload goes through newBackupFormat, which appends a
 * snapshot to the syncedDriveData history that parseDriveData loaded. Drive calls run in AsyncJob
 * background blocks, and toasts, dialogs and activity starts come from the finish callbacks.
 */
package com.minelix.authservice.helpers.driveSyncHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;
import android.widget.Toast;

import com.arasthel.asyncjob.AsyncJob;
import com.minelix.authservice.R;
import com.minelix.authservice.constant.ApplicationSettings;
import com.minelix.authservice.constant.IntentCodes;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.controllers.home.HomeActivity;
import com.minelix.authservice.driveSync.DriveLoginActivity;
import com.minelix.authservice.helpers.CommonHelper;
import com.minelix.authservice.helpers.DateTimeHelper;
import com.minelix.authservice.helpers.DecryptStringHelper;
import com.minelix.authservice.helpers.EncryptStringHelper;
import com.minelix.authservice.helpers.ExportFileHelper;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.StaticListHelper;
import com.minelix.authservice.models.DriveData;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.viewHelpers.helper.ToastMaker;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Runs as an AsyncTask only to get back onto the main thread: doInBackground returns the Drive
 * service given to the constructor, and the real work starts in onPostExecute.
 */
public class DriveServiceClass extends AsyncTask<String, String, Drive> implements DriveHandleInterface {

    private Context context;
    private Gson gson;
    private SharedPrefsHelper sharedPrefsHelper;
    /**
     * Every date compared during a merge is first brought to this "yyyy-MM-dd HH:mm:ss" form in
     * UTC, so stored sync dates and key dates must be parseable by it.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Once processDriveFetchResults has normalised the two sync times, both hold sdf-form text.
     * prioritySet holds the DEVICE_SYNC_PRIORITY preference, which driveSyncCases defaults to "AA"
     * and compares with "ND" and "FS".
     */
    private String googleDriveSyncTime, localDriveSyncTime, prioritySet = "";
    public static final String KEY_FILE_NAME = "TOTP BACKUP KEY";
    public static final String DATA_FILE_NAME = "TOTP BACKUP DATA";
    private String fileName = ApplicationSettings.DEFAULT_DRIVE_BACKUP_FILE_NAME[0];
    private Drive driveService;
    private DrivePermissionHandler drivePermissionHandler;
    private DriveRestoreHelperInterface driveRestoreHelperInterface;
    /**
     * onPostExecute does nothing unless syncFlag or permissionFlag is set. permissionFlag turns a
     * search into a permission check. restoreFlag sends downloaded content to the restore callback
     * instead of merging it. allDeleteFlag comes from the AUTO_SYNC_ENABLE_GUIDE preference.
     * appReloadFlag reopens HomeActivity after an upload. permissionTempFlag records that the
     * login screen was opened.
     */
    private boolean syncFlag, permissionFlag, restoreFlag, allDeleteFlag, appReloadFlag, permissionTempFlag;
    /**
     * Decoded backup history, oldest entry first. parseDriveData fills it and newBackupFormat
     * appends to it, so each upload carries the earlier snapshots along with the new one.
     */
    private ArrayList<DriveData> syncedDriveData;
    private ToastMaker toastMaker;

    private Activity activity;
    public DriveServiceClass(Context context, boolean syncFlag, boolean permissionFlag, boolean restoreFlag, boolean appReloadFlag,
                             Drive driveService, DrivePermissionHandler drivePermissionHandler, DriveRestoreHelperInterface driveRestoreHelperInterface) {
        this.context = context;
        gson = new Gson();
        sharedPrefsHelper = new SharedPrefsHelper();
        // Set once here so every sdf format and parse in this object uses UTC, matching the UTC
        // calendars used for new sync dates.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        localDriveSyncTime = sharedPrefsHelper.getSharedPrefs(context, "DEVICE_SYNC_DATE", "");
        allDeleteFlag = sharedPrefsHelper.getSharedPrefs(context, "AUTO_SYNC_ENABLE_GUIDE", false);

        toastMaker = new ToastMaker (context);

        this.syncFlag = syncFlag;
        this.permissionFlag = permissionFlag;
        this.restoreFlag = restoreFlag;
        this.appReloadFlag = appReloadFlag;
        this.driveService = driveService;
        // The context must be an Activity, or this cast throws ClassCastException; searchFiles
        // needs it for startActivityForResult.
        activity = (Activity) context;
        this.drivePermissionHandler = drivePermissionHandler;
        this.driveRestoreHelperInterface = driveRestoreHelperInterface;
    }

    /**
     * Reached only when a permission check listed files without a consent error.
     */
    private void drivePermissionGranted () {

        drivePermissionHandler.drivePermissionCallback();
    }

    /**
     * Trims the history, and runs only when parseDriveData finds more than 30 entries, so indices
     * 0 to 28 always exist. The reversed copy puts the newest entry at index 0. If
     * DateTimeHelper.checkDaysInBetween holds for the oldest entry, the loop finds the smallest
     * index up to 28 where it holds. Only the entries before that index are kept, turned back into
     * oldest-first order.
     */
    private void modifySyncedAccounts () {

        ArrayList<DriveData> modifiedList = new ArrayList<>(syncedDriveData);
        Collections.reverse(modifiedList);

        int position = -1;
        Long currentTimestamp = System.currentTimeMillis();
        if (DateTimeHelper.checkDaysInBetween(Long.valueOf(modifiedList.get(modifiedList.size() - 1).getTimeStamp()), currentTimestamp, 30)) {

            for (int index = 28; index >= 0; index--) {

                if (DateTimeHelper.checkDaysInBetween(Long.valueOf(modifiedList.get(index).getTimeStamp()), currentTimestamp, 30))
                    position = index;
            }
        }

        if (position != -1) {

            // Example: with 35 entries and the check holding at reversed indices 10 through 28,
            // position is 10 and the ten newest entries remain. If the check never holds, position
            // stays -1 and the history is unchanged.
            modifiedList = new ArrayList<>(modifiedList.subList(0, position));
            Collections.reverse(modifiedList);
            syncedDriveData = modifiedList;
        }
    }

    /**
     * The file text is decrypted once. If that text is a non-empty JSON array of DriveData, the
     * array becomes syncedDriveData, and the newest entry's data is decrypted again and returned,
     * or an empty string if that second decryption gives null. Otherwise, including on any
     * exception, the first decrypted text is returned.
     */
    private String parseDriveData (String decodedFile, String encryptPassword) {

        String parsedData = DecryptStringHelper.decryptString(decodedFile, encryptPassword);

        try {

            DriveData[] allData = gson.fromJson(parsedData, DriveData[].class);
            if (allData != null) {

                if (allData.length > 0) {

                    // A fresh list replaces any history loaded earlier by this object.
                    syncedDriveData = new ArrayList<>();
                    syncedDriveData.addAll(Arrays.asList(allData));

                    if (syncedDriveData.size() > 30)
                        modifySyncedAccounts();

                    parsedData = DecryptStringHelper.decryptString(syncedDriveData.get(syncedDriveData.size()-1).getData(), encryptPassword);
                    if (parsedData == null)
                        return "";
                }
            }
        } catch (Exception ignored) {

        }

        return parsedData;
    }

    /**
     * Wraps one snapshot, already encrypted by getCurrentAccounts, as a DriveData stamped with the
     * current epoch milliseconds. It appends the entry to the history and encrypts the whole JSON
     * array again, giving the two layers parseDriveData removes. A null history starts a new one,
     * and each call adds one entry.
     */
    private String newBackupFormat (String data) {

        String timeStamp = System.currentTimeMillis() + "";

        if (syncedDriveData == null)
            syncedDriveData = new ArrayList<>();
        syncedDriveData.add(new DriveData(timeStamp, data));

        String backupFormat = gson.toJson(syncedDriveData);

        return EncryptStringHelper.encryptString(backupFormat, ApplicationSettings.DRIVE_PASSWORD);
    }

    /**
     * Serialises the list as the key of a one-entry map whose value is the current epoch seconds,
     * which is the shape driveSyncCases reads back through the first map key. The result is
     * encrypted with DRIVE_PASSWORD. An empty list gives an empty string and a toast instead.
     */
    private String getCurrentAccounts (ArrayList<TotpData> list) {

        Map<String, String> data = new LinkedHashMap<>();
        String date = String.valueOf(System.currentTimeMillis() / 1000);

        gson = new Gson();

        data.put(gson.toJson(list), date);

        String json = gson.toJson(data);

        if (list.size() == 0) {
            toastMaker.makeToast("Empty List! Please add a new key before proceeding.", Toast.LENGTH_SHORT);
            return "";
        }

        return EncryptStringHelper.encryptString(json, ApplicationSettings.DRIVE_PASSWORD);
    }

    /**
     * Stamps every key with the given time as both its created and modified date, which changes
     * the caller's objects, then serialises them. Null or empty input gives an empty string and a
     * toast.
     */
    private String getCurrentAccountsWithTime (ArrayList<TotpData> list, String timeStamp) {

        if (list == null)
            list = new ArrayList<>();

        if (list.size() == 0) {
            toastMaker.makeToast("Empty List! Please add a new key before proceeding.", Toast.LENGTH_SHORT);
            return "";
        }

        for (int i = 0; i < list.size(); i++) {

            list.get(i).setDateCreated(timeStamp);
            list.get(i).setDateModified(timeStamp);
        }

        return getCurrentAccounts(list);
    }

    /**
     * Handles local keys that the merge dropped. With priority "ND" they are stamped with the sync
     * date and appended, and the result is uploaded and stored locally straight away. Otherwise a
     * dialog offers DriveSyncOptions, which gets both lists and the date as extras and gets the
     * history, service and file id through BaseActivity statics. Cancel writes nothing.
     */
    private void generateSyncPopup (ArrayList<TotpData> localData, ArrayList<TotpData> finalKeys, String currentDate, Drive mService, String fileId) {

        if (prioritySet.equals("ND")) {

            for (TotpData data : localData) {

                data.setDateCreated(currentDate);
                data.setDateModified(currentDate);
                finalKeys.add(data);
            }

            updateExistingBackupFile(mService, fileId, finalKeys);
            String json = gson.toJson(finalKeys);

            // The merged list replaces the stored key list, and the favorite and other lists are
            // emptied.
            sharedPrefsHelper.setSharePrefs(context, "STATIC_TOTP_CODES_LIST", json);
            sharedPrefsHelper.setSharePrefs(context, "FAVORITE_TOTP_CODES_LIST", "");
            sharedPrefsHelper.setSharePrefs(context, "OTHER_TOTP_CODES_LIST", "");

            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.sync_review_message);
        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setTitle("Sync Review")
                .setPositiveButton("Review Accounts", (dialog, which) -> {
                    Intent intent = new Intent(context, DriveSyncOptions.class);
                    intent.putParcelableArrayListExtra("TOTP_DATA", localData);
                    intent.putParcelableArrayListExtra("SYNCED_LIST", finalKeys);
                    BaseActivity.allBackupData = syncedDriveData;
                    intent.putExtra("DATE_MODIFIED", currentDate);
                    BaseActivity.setService(mService);
                    BaseActivity.setFileId(fileId);
                    context.startActivity(intent);
                })
                .setNegativeButton("Cancel Sync", (dialog, which) -> {
                    toastMaker.makeToast("Sync Cancelled", Toast.LENGTH_SHORT);
                });
        builder.create();
        builder.show();
    }

    /**
     * If HomeActivity is already in the task, CLEAR_TOP closes the activities above it.
     */
    private void reloadActivity () {

        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected Drive doInBackground(String... strings) {
        return driveService;
    }

    @Override
    protected void onPostExecute(Drive driveService) {
        super.onPostExecute(this.driveService);

        // With neither flag set, running the task has no further effect.
        if (syncFlag || permissionFlag) {
            try {
                searchFiles(this.driveService);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Finds the data and key files by name. The one-element arrays let the background lambda
     * change the page token and the permission state, and report a failed listing.
     */
    @Override
    public void searchFiles(final Drive driveService) {
        final String[] pageToken = {null};
        final boolean[] permissionFlagLocal = {false};
        final boolean[] listingFailed = {false};

        new AsyncJob.AsyncJobBuilder<FileList>()
            .doInBackground(() -> {

                do {
                    FileList result;
                    try {
                        // The query matches either file name. The requested fields include
                        // modifiedTime and createdTime, which processDriveFetchResults reads.
                        result = driveService.files().list()
                            .setQ(String.format("name='%s' OR name='%s'", DATA_FILE_NAME, KEY_FILE_NAME))
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name, createdTime, modifiedTime)")
                            .setPageToken(pageToken[0])
                            .execute();
                    } catch (UserRecoverableAuthIOException e) {
                        // Drive asked for consent. With permissionFlag the consent screen starts
                        // with request code 405; otherwise the login screen opens. Either way the
                        // listing failed, so the search ends here.
                        permissionFlagLocal[0] = true;
                        if (permissionFlag) {
                            activity.startActivityForResult(e.getIntent(), IntentCodes.DRIVE_PERMISSION);
                        } else {
                            Intent intent = new Intent(context, DriveLoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TOAST", "Please allow drive permission to continue");
                            permissionTempFlag = true;
                            context.startActivity(intent);
                        }
                        return null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        listingFailed[0] = true;
                        return null;
                    }

                    // permissionFlagLocal is still false at this point because every catch that
                    // sets it returns, so the test reduces to !permissionFlag. In a permission
                    // check the page is not examined and pageToken stays null, so one successful
                    // call ends the loop. Otherwise the first page with any match is returned, and
                    // empty pages are followed through their token.
                    if (!permissionFlag || permissionFlagLocal[0]) {
                        if (result != null) {
                            if (!result.getFiles().isEmpty())
                                return result;
                            pageToken[0] = result.getNextPageToken();
                        }
                    }

                } while (pageToken[0] != null);

                // Reached when no page matched, and after any successful permission check.
                return null;
            })
            .doWhenFinished(fileResult -> {

                // A permission check that listed without a consent error counts as granted and
                // ends here.
                if (permissionFlag && !permissionFlagLocal[0]) {

                    drivePermissionGranted();
                    return;
                }
                // A failed listing is not "no file": nothing is created or restored. After a
                // consent error the opened screen stands in for the error toast.
                if (listingFailed[0] || permissionFlagLocal[0]) {
                    if (listingFailed[0])
                        toastMaker.errorToast();
                    return;
                }
                if (fileResult != null) {
                    File key = null;
                    File data = null;

                    // If several files share a name, the last one listed wins.
                    for (File file : fileResult.getFiles()) {

                        switch (file.get("name").toString()) {
                            case KEY_FILE_NAME:
                                key = file;
                                break;

                            case DATA_FILE_NAME:
                                data = file;
                                break;
                        }
                    }

                    processDriveFetchResults(driveService, data, key, permissionFlagLocal);
                } else {
                    // No match: a restore receives -1 from restoreBackupOptions, and a sync
                    // creates a new data file.
                    processDriveFetchResults(driveService, null, null, permissionFlagLocal);
                }
            })
            .create()
            .start();
    }

    /**
     * Without a data file, a restore reports -1 to restoreBackupOptions and a sync creates a new
     * backup file. With a data file and no permission check, the file's modified time, or its
     * created time when that is missing, is used before the download. A restore receives it as the
     * cloud date, and a merge stores it as googleDriveSyncTime. With permissionFlag set and a data
     * file present, nothing happens.
     */
    private void processDriveFetchResults (Drive driveService, File data, File key, boolean[] permissionFlagLocal) {

        if (data == null) {

            if (restoreFlag)
                driveRestoreHelperInterface.restoreBackupOptions(-1);
            else {
                try {
                    createNewBackupFile(driveService);
                } catch (IOException e) {
                    toastMaker.errorToast();
                }
            }
        } else {

            if (!permissionFlag) {

                // Read again because an upload may have changed this preference since the
                // constructor read it.
                localDriveSyncTime = sharedPrefsHelper.getSharedPrefs(context, "DEVICE_SYNC_DATE", "");

                Object driveModifiedTime = data.get("modifiedTime");
                if (driveModifiedTime == null)
                    driveModifiedTime = data.get("createdTime");

                if (restoreFlag) {

                    BaseActivity.setCloudBackupDate(driveModifiedTime);
                    driveRestoreHelperInterface.updateAppDate(driveModifiedTime);
                    readDriveData(driveService, data.getId(), null, false);
                } else {

                    // On a first sync this device adopts the Drive file's time as its own last
                    // sync time, so both merge cut-offs start out equal.
                    if (localDriveSyncTime.length() == 0) {

                        sharedPrefsHelper.setSharePrefs(context, "DEVICE_SYNC_DATE", Objects.requireNonNull(driveModifiedTime).toString());
                        localDriveSyncTime = driveModifiedTime.toString();
                    }

                    // The stored sync date is either RFC 3339 text from Drive's DateTime or
                    // Date.toString text in UTC (DateTimeHelper.formatSyncDate). DateTime parses the first
                    // and the deprecated Date(String) parser the second. Both end in the sdf form
                    // that driveSyncCases parses.
                    try {

                        DateTime dt = new DateTime(localDriveSyncTime);
                        localDriveSyncTime = sdf.format(new Date(dt.getValue()));
                    } catch (Exception e) {
                        localDriveSyncTime = sdf.format(new Date(localDriveSyncTime));
                    }

                    // The cast relies on Drive returning its time fields as DateTime objects.
                    googleDriveSyncTime = sdf.format(new Date(((DateTime) Objects.requireNonNull(driveModifiedTime)).getValue()));

                    readDriveData(driveService, data.getId(), null, true);
                }
            }
        }
    }

    /**
     * Downloads the data file as text into memory on a background thread. If the download fails,
     * the background block returns null, and reading from that null map throws inside the finish
     * block's try, so neither restore nor merge runs.
     */
    @Override
    public void readDriveData(Drive drive, String fileIdData, String fileIdKey, boolean syncFlag) {

        if (drive == null)
            return;

        final HashMap<String, String> result = new HashMap<>();
        new AsyncJob.AsyncJobBuilder<HashMap>()
                .doInBackground(() -> {

                    try {

                        ByteArrayOutputStream bufferData = new ByteArrayOutputStream();

                        if (fileIdData != null) {

                            drive.files().get(fileIdData)
                                    .executeMediaAndDownloadTo(bufferData);
                            result.put("data", bufferData.toString());
                        }

                        return result;

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    return null;
                })
                .doWhenFinished(downloaded -> {

                    String decodedFile;

                    try {

                        // The assignment sets ApplicationSettings.DRIVE_PASSWORD to PASSWORD[0]
                        // before decrypting, so later encryption in getCurrentAccounts and
                        // newBackupFormat also uses that value.
                        decodedFile = parseDriveData((String) downloaded.get("data"), ApplicationSettings.DRIVE_PASSWORD = ApplicationSettings.PASSWORD[0]);

                        // This syncFlag is the parameter, which shadows the field.
                        if (syncFlag)
                            driveSyncCases(drive, decodedFile, fileIdData);
                        else
                            driveRestoreHelperInterface.restoreBackupFileContent(decodedFile);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                })
                .create()
                .start();
    }

    /**
     * Uploads a random key from CommonHelper as the key file through a temporary local file. It
     * then passes the created file, or null if the upload failed, back into
     * processDriveFetchResults together with the given data file. A failed temporary save shows
     * only the error toast.
     */
    @Override
    public void createNewKeyFile(Drive mService, File backupData, File backupKey, boolean[] permissionFlagLocal) {

        final String name = ApplicationSettings.DEFAULT_DRIVE_BACKUP_FILE_NAME[1];
        String data = CommonHelper.getRandomKey();

        File fileMetadata = new File();
        fileMetadata.setName(KEY_FILE_NAME);

        ExportFileHelper exportFileHelper = new ExportFileHelper(context, null);
        Pair<Boolean, java.io.File> saveStatus = exportFileHelper.saveDataToTemp(ApplicationSettings.DEFAULT_SYNC_FOLDER[0], name.split("\\.")[0], name.split("\\.")[1], data);
        if (saveStatus.first) {

            FileContent fileContent = new FileContent("text/plain", saveStatus.second);

            if (mService.files() != null) {

                new AsyncJob.AsyncJobBuilder<File>()
                        .doInBackground(() -> {

                            try {
                                return mService.files().create(fileMetadata, fileContent)
                                        .setFields("id")
                                        .execute();
                            } catch (IOException e) {
                                return null;
                            }
                        })
                        .doWhenFinished(createdKey -> processDriveFetchResults(mService, backupData, createdKey, permissionFlagLocal))
                        .create()
                        .start();
            }
        } else {
            toastMaker.errorToast();
        }
    }

    /**
     * Starts a backup from the local key list. It stores the current UTC time as the device sync
     * date, stamps every key with that time in sdf form, and appends the snapshot to the history.
     * It then writes the content to a temporary file and creates the Drive data file from it.
     */
    @Override
    public void createNewBackupFile(Drive mService) throws IOException {

        final String name = ApplicationSettings.DEFAULT_DRIVE_BACKUP_FILE_NAME[0];
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Stored as Date.toString text in UTC; processDriveFetchResults parses that form in its
        // fallback branch.
        String time = DateTimeHelper.formatSyncDate(calendar.getTime());
        sharedPrefsHelper.setSharePrefs(context, "DEVICE_SYNC_DATE", time);
        String timeStamp = sdf.format(new Date(time));

        StaticListHelper staticListHelper = new StaticListHelper(context);
        ArrayList<TotpData> allKeys = staticListHelper.getStaticList();
        String data = newBackupFormat(getCurrentAccountsWithTime(allKeys, timeStamp));

        File fileMetadata = new File();
        fileMetadata.setName(DATA_FILE_NAME);

        ExportFileHelper exportFileHelper = new ExportFileHelper(context, null);
        Pair<Boolean, java.io.File> saveStatus = exportFileHelper.saveDataToTemp(ApplicationSettings.DEFAULT_SYNC_FOLDER[0], name.split("\\.")[0], name.split("\\.")[1], data);
        if (saveStatus.first) {

            FileContent fileContent = new FileContent("text/plain", saveStatus.second);

            if (mService.files() != null) {

                new AsyncJob.AsyncJobBuilder<File>()
                        .doInBackground(() -> {

                            try {
                                return mService.files().create(fileMetadata, fileContent)
                                        .setFields("id")
                                        .execute();
                            } catch (IOException e) {
                                return null;
                            }
                        })
                        .doWhenFinished(createdFile -> {

                            if (createdFile != null) {

                                toastMaker.makeToast("Sync completed", Toast.LENGTH_SHORT);
                                if (appReloadFlag)
                                    reloadActivity();
                            } else {
                                // A failed upload stays silent while a permission check or the
                                // login screen is in progress.
                                if (!permissionFlag && !permissionTempFlag)
                                    toastMaker.errorToast();
                            }
                        })
                        .create()
                        .start();
            }
        } else {
            toastMaker.errorToast();
        }
    }

    /**
     * Merges Drive's key list with the local one and uploads the result; an empty local list
     * counts as null. If Drive is empty and local keys exist, they are uploaded unchanged. If
     * allDeleteFlag is set and there are no local keys, an empty list is uploaded. Every other
     * case runs the merge below, which matches keys by getKey in maps where a repeated key keeps
     * its last entry.
     */
    @Override
    public void driveSyncCases(Drive mService, String parsedDriveData, String fileIdData) throws Exception {

        StaticListHelper staticListHelper = new StaticListHelper(context);
        ArrayList<TotpData> localKeys = staticListHelper.getStaticList();

        try {
            if (localKeys.size() == 0)
                localKeys = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        prioritySet = sharedPrefsHelper.getSharedPrefs(context, "DEVICE_SYNC_PRIORITY", "");

        if (prioritySet.length() == 0)
            prioritySet = "AA";

        if (parsedDriveData.length() == 0 && localKeys != null && !allDeleteFlag) {

            updateExistingBackupFile(mService, fileIdData, localKeys);
        } else if (allDeleteFlag && localKeys == null) {

            updateExistingBackupFile(mService, fileIdData, new ArrayList<>());
        } else {

            ArrayList<TotpData> googleKeys = new ArrayList<>();
            if (parsedDriveData.length() > 0) {

                Type type = new TypeToken<Map<String, String>>() {
                }.getType();
                Map<String, String> myMap = gson.fromJson(parsedDriveData, type);
                // The Drive snapshot is the first key of a one-entry map, as written by
                // getCurrentAccounts.
                String json = myMap.entrySet().iterator().next().getKey();

                googleKeys = staticListHelper.dataToArrayList(json);
            }

            ArrayList<TotpData> finalKeys = new ArrayList<>();

            HashMap<String, TotpData> addedKeys = new HashMap<>();
            HashMap<String, TotpData> driveKeyMap = new HashMap<>();
            HashMap<String, TotpData> localKeyMap = new HashMap<>();

            if (googleKeys != null) {
                for (TotpData data : googleKeys)
                    driveKeyMap.put(data.getKey(), data);
            }

            if (localKeys != null) {
                for (TotpData data : localKeys)
                    localKeyMap.put(data.getKey(), data);
            }

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            String currentTimeStamp = DateTimeHelper.formatSyncDate(calendar.getTime());
            // currentDate is the current time in sdf form; at the end every merged key gets it as
            // its created and modified date.
            String currentDate = sdf.format(new Date(currentTimeStamp));

            if (localKeys != null) {

                if (googleKeys == null || googleKeys.size() == 0) {

                    for (TotpData data : localKeys) {

                        finalKeys.add(data);
                        addedKeys.put(data.getKey(), data);
                    }
                } else {

                    // A local key is kept when it was modified after the Drive file, when Drive
                    // also has it, or when it has no modified date. Example: with the Drive file
                    // at 10:00, a local-only key modified at 09:00 is dropped here, and one
                    // modified at 11:00 is kept.
                    Date d1 = sdf.parse(googleDriveSyncTime);

                    for (TotpData data : localKeys) {

                        if (data.getDateModified() != null) {

                            Date d2 = sdf.parse(data.getDateModified());

                            if (d2.compareTo(d1) > 0 || driveKeyMap.containsKey(data.getKey())) {

                                finalKeys.add(data);
                                addedKeys.put(data.getKey(), data);
                            }
                        } else {

                            finalKeys.add(data);
                            addedKeys.put(data.getKey(), data);
                        }
                    }
                }
            }

            if (googleKeys != null) {

                if (localKeys == null)
                    finalKeys.addAll(googleKeys);
                else {

                    // A Drive key is kept when it was modified at or after this device's last sync
                    // and was not already taken from the local list; Drive keys with no modified
                    // date are always appended. Example: with the last local sync at 10:00, a
                    // Drive key modified at 09:00 that is not in the local list is dropped.
                    Date localDate = sdf.parse(localDriveSyncTime);

                    for (TotpData data : googleKeys) {

                        if (data.getDateModified() != null) {

                            Date d2 = sdf.parse(data.getDateModified());

                            if (d2.compareTo(localDate) >= 0) {

                                if (!addedKeys.containsKey(data.getKey())) {
                                    finalKeys.add(data);
                                }
                            }
                        } else
                            finalKeys.add(data);
                    }
                }
            }

            // For each position whose key is in both lists with dates on both sides, the newer
            // copy replaces it, and the local copy wins a tie. Replacements are collected first
            // and applied after the loop.
            HashMap<Integer, TotpData> duplicateKeys = new HashMap<>();
            if (finalKeys.size() > 0) {

                Date d1;

                for (int i = 0; i < finalKeys.size(); i++) {

                    if (localKeyMap.containsKey(finalKeys.get(i).getKey())
                            && driveKeyMap.containsKey(finalKeys.get(i).getKey())) {

                        TotpData localData = localKeyMap.get(finalKeys.get(i).getKey());
                        TotpData googleData = driveKeyMap.get(finalKeys.get(i).getKey());

                        if (Objects.requireNonNull(localData).getDateModified() != null && Objects.requireNonNull(googleData).getDateModified() != null) {

                            d1 = sdf.parse(localData.getDateModified());
                            Date d2 = sdf.parse(googleData.getDateModified());

                            if (d1.compareTo(d2) >= 0) {

                                duplicateKeys.put(i, localData);
                            } else {

                                duplicateKeys.put(i, googleData);
                            }
                        }
                    }
                }
            }

            if (duplicateKeys.size() > 0) {
                for (Integer value : duplicateKeys.keySet()) {

                    finalKeys.set(value, duplicateKeys.get(value));
                }
            }

            ArrayList<TotpData> localCustomSortingData = new ArrayList<>();

            // Unless priority is "FS", local keys missing from the merge are collected for
            // generateSyncPopup. Example: with local keys A and B and a merge holding only A, B is
            // offered for review.
            if (!prioritySet.equals("FS")) {

                if (finalKeys.size() > 0 && localKeyMap.size() > 0) {
                    for (String key : localKeyMap.keySet()) {

                        boolean isExists = false;
                        for (TotpData data : finalKeys) {
                            if (data.getKey().equals(Objects.requireNonNull(localKeyMap.get(key)).getKey())) {
                                isExists = true;
                            }
                        }
                        if (!isExists) {

                            localCustomSortingData.add(localKeyMap.get(key));
                        }
                    }
                }
            }

            // Stamping comes after the leftover check, so leftover keys keep their own dates until
            // generateSyncPopup handles them.
            if (finalKeys.size() > 0) {

                for (int i = 0; i < finalKeys.size(); i++) {

                    finalKeys.get(i).setDateModified(currentDate);
                    finalKeys.get(i).setDateCreated(currentDate);
                }

                if (localCustomSortingData.size() > 0) {

                    generateSyncPopup(localCustomSortingData, finalKeys, currentDate, mService, fileIdData);
                } else {
                    updateExistingBackupFile(mService, fileIdData, finalKeys);
                    String json = gson.toJson(finalKeys);

                    sharedPrefsHelper.setSharePrefs(context, "STATIC_TOTP_CODES_LIST", json);
                    sharedPrefsHelper.setSharePrefs(context, "FAVORITE_TOTP_CODES_LIST", "");
                    sharedPrefsHelper.setSharePrefs(context, "OTHER_TOTP_CODES_LIST", "");
                }
            } else {
                // An empty merge ends here with no upload and no local write.
                toastMaker.makeToast("Already synced", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Builds the encrypted content on the calling thread, which appends a new history entry. In
     * the background it writes that content to a temporary file, replaces the Drive file's content
     * by id, and only then stores the new device sync date. Any exception there returns false and
     * shows the error toast.
     */
    @Override
    public void updateExistingBackupFile(Drive drive, String fileIdData, ArrayList<TotpData> mergedData) {

        String data = newBackupFormat(getCurrentAccounts(mergedData));

        new AsyncJob.AsyncJobBuilder<Boolean>()
                .doInBackground(() -> {

                    try {
                        File fileMetadata = new File();
                        fileMetadata.setName(DATA_FILE_NAME);

                        ExportFileHelper exportFileHelper = new ExportFileHelper(context, null);
                        // The temporary file takes the first two dot-separated parts of fileName
                        // as its base name and extension.
                        Pair<Boolean, java.io.File> saveStatus = exportFileHelper.saveDataToTemp(ApplicationSettings.DEFAULT_SYNC_FOLDER[0], fileName.split("\\.")[0], fileName.split("\\.")[1], data);

                        FileContent mediaContent = new FileContent("text/plain", saveStatus.second);

                        drive.files().update(fileIdData, fileMetadata, mediaContent).execute();

                        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

                        sharedPrefsHelper.setSharePrefs(context, "DEVICE_SYNC_DATE", DateTimeHelper.formatSyncDate(calendar.getTime()));

                        return true;
                    } catch (Exception e) {

                        return false;
                    }
                })
                .doWhenFinished(updated -> {

                    if (updated) {

                        if (appReloadFlag)
                            reloadActivity();
                    } else {

                        toastMaker.errorToast();
                    }
                })
                .create()
                .start();
    }

    /**
     * Implemented by the caller of a permission check and called from drivePermissionGranted.
     */
    public interface DrivePermissionHandler {
        void drivePermissionCallback();
    }

    /**
     * restoreBackupFileContent receives the text returned by parseDriveData. updateAppDate
     * receives the Drive file's time object. restoreBackupOptions receives -1 when no data file
     * exists.
     */
    public interface DriveRestoreHelperInterface {
        void restoreBackupFileContent(String content);
        void updateAppDate(Object date);
        void restoreBackupOptions(int fileCount);
    }
}
