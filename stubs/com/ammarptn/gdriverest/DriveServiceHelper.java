// Stand-in for the GDrive-Rest-Android library (com.ammarptn.gdriverest), which no registry serves:
// builds the served Drive v3 client for a signed-in account and searches files with it.
package com.ammarptn.gdriverest;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveServiceHelper {

    /**
     * Root URL of the Drive REST service, shared by every Drive client the app builds (each
     * Drive.Builder should call setRootUrl with it). Google's service by default; a test points
     * it at a local server.
     */
    public static String DRIVE_ROOT_URL = Drive.DEFAULT_ROOT_URL;

    private final Executor executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DriveServiceHelper");
        thread.setDaemon(true);
        return thread;
    });
    private final Drive driveService;

    public DriveServiceHelper(Drive driveService) {
        this.driveService = driveService;
    }

    /**
     * A Drive client authorised for the account's Drive files (DRIVE_FILE scope), at
     * DRIVE_ROOT_URL.
     */
    public static Drive getGoogleDriveService(Context context, GoogleSignInAccount account, String appName) {
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setApplicationName(appName)
                .setRootUrl(DRIVE_ROOT_URL)
                .build();
    }

    /**
     * Lists, on a background thread, every file with this exact name and MIME type, reading all
     * pages. The Task's listeners run on the main thread; it fails with the request's exception.
     */
    public Task<List<GoogleDriveFileHolder>> searchFile(String fileName, String mimeType) {
        return Tasks.call(executor, () -> {
            List<GoogleDriveFileHolder> holders = new ArrayList<>();
            String query = "name = '" + escape(fileName) + "' and mimeType ='" + escape(mimeType) + "'";
            String pageToken = null;
            do {
                FileList result = driveService.files().list()
                        .setQ(query)
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, name, mimeType, size, createdTime, modifiedTime)")
                        .setPageToken(pageToken)
                        .execute();
                if (result.getFiles() != null) {
                    for (File file : result.getFiles()) {
                        holders.add(new GoogleDriveFileHolder(file.getId()));
                    }
                }
                pageToken = result.getNextPageToken();
            } while (pageToken != null);
            return holders;
        });
    }

    // Drive queries quote strings with single quotes and escape them with a backslash.
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
