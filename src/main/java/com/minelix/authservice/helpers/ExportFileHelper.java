package com.minelix.authservice.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;

import androidx.core.content.FileProvider;

import com.minelix.authservice.constant.ApplicationSettings;
import com.minelix.authservice.constant.SharedPrefsKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes backup files: into the backup folder, into a temp folder of the app's cache, or into the
 * cache for sharing.
 */
public class ExportFileHelper {

    private static final String FILE_PROVIDER_AUTHORITY = "com.minelix.authservice2";

    public interface ExportClickHandler {
        void itemClick(Intent shareIntent);
    }

    private Context context;
    private ExportClickHandler exportClickHandler;

    /**
     * The handler may be null when only files are written.
     */
    public ExportFileHelper(Context context, ExportClickHandler exportClickHandler) {
        this.context = context;
        this.exportClickHandler = exportClickHandler;
    }

    /**
     * The custom folder chosen in settings (CUSTOM_BACKUP_LOCATION_PATH while DEFAULT_LOCATION_FLAG
     * is set), else DEFAULT_FOLDER_NAME[0] under the external storage root.
     */
    public static File getBackupFolder(Context context) {
        SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper();
        boolean custom = sharedPrefsHelper.getSharedPrefs(context, SharedPrefsKeys.DEFAULT_LOCATION_FLAG, false);
        String customPath = sharedPrefsHelper.getSharedPrefs(context, SharedPrefsKeys.CUSTOM_BACKUP_LOCATION_PATH, "");
        if (custom && StringHelper.isValidString(customPath)) {
            return new File(customPath);
        }
        return new File(Environment.getExternalStorageDirectory(), ApplicationSettings.DEFAULT_FOLDER_NAME[0]);
    }

    /**
     * Writes DEFAULT_FILE_NAME[0] + unix seconds + ".encrypt" into the backup folder.
     */
    public boolean createNewFolder(String data) {
        File folder = getBackupFolder(context);
        folder.mkdirs();
        return writeFile(new File(folder, newBackupFileName()), data);
    }

    /**
     * Writes the backup into the cache and hands an ACTION_SEND intent for it to the handler.
     */
    public boolean createAndShare(String data) {
        Pair<Boolean, File> saved = saveDataToTemp(ApplicationSettings.DEFAULT_FOLDER_NAME[0],
                newBackupFileName().replace(".encrypt", ""), "encrypt", data);
        if (!saved.first || exportClickHandler == null) {
            return false;
        }
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, saved.second);
        } catch (IllegalArgumentException e) {
            uri = Uri.fromFile(saved.second);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        exportClickHandler.itemClick(shareIntent);
        return true;
    }

    /**
     * Writes data to cacheDir/folderName/baseName.extension. The File is never null, also when
     * writing failed (first is then false).
     */
    public Pair<Boolean, File> saveDataToTemp(String folderName, String baseName, String extension, String data) {
        File folder = new File(context.getCacheDir(), folderName);
        folder.mkdirs();
        File file = new File(folder, baseName + "." + extension);
        return new Pair<>(writeFile(file, data), file);
    }

    private String newBackupFileName() {
        return ApplicationSettings.DEFAULT_FILE_NAME[0] + System.currentTimeMillis() / 1000 + ".encrypt";
    }

    private boolean writeFile(File file, String data) {
        try (OutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
