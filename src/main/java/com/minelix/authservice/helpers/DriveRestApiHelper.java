/*
 * Fetches a backup from the signed-in user's Google Drive and hands the raw bytes to a callback.
 * searchKey looks for a key file. If one is found, it is downloaded and its text becomes the
 * password for searchFile; otherwise searchFile runs with an empty password. searchFile looks for
 * the data file and either downloads it or delivers an empty stream. Once the Drive search starts,
 * its outcome reaches getData or getError. The account is read once in the constructor; with no
 * signed-in account mDriveServiceHelper stays null, so searchKey does nothing and searchFile
 * reports an error.
 */
package com.minelix.authservice.helpers;

import android.content.Context;

import com.ammarptn.gdriverest.DriveServiceHelper;
import com.arasthel.asyncjob.AsyncJob;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Objects;

public class DriveRestApiHelper {

    private Context context;
    private DriveRestApiInterface driveRestApiInterface;
    /**
     * Captured once at construction; a later sign-in is only seen by a new instance.
     */
    private GoogleSignInAccount account;
    /**
     * Null when no account was signed in at construction; both search methods check it first.
     */
    private DriveServiceHelper mDriveServiceHelper;

    public DriveRestApiHelper(Context context, DriveRestApiInterface driveRestApiInterface) {
        this.context = context;
        account = GoogleSignIn.getLastSignedInAccount(context);
        this.driveRestApiInterface = driveRestApiInterface;

        if (account != null) {
            mDriveServiceHelper = new DriveServiceHelper(
                    DriveServiceHelper.getGoogleDriveService(
                            context,
                            account,
                            "Totp Authenticator"
                    ));
        }
    }

    /** Search for key of user */
    public void searchKey() {
        // Returns without any callback, unlike searchFile, so a caller waiting on getData or
        // getError hears nothing.
        if (mDriveServiceHelper == null) {
            return;
        }

        try {
            mDriveServiceHelper.searchFile("TOTP BACKUP KEY", "text/plain")
                    .addOnSuccessListener(googleDriveFileHolders -> {
                        // When several files match, the first one in the returned list is used.
                        if ((googleDriveFileHolders != null) && (googleDriveFileHolders.size() > 0)) {
                            readDriveKey(googleDriveFileHolders.get(0).getId());
                        } else {
                            // No key file was found, so the data search goes ahead with an empty
                            // password.
                            searchFile("");
                        }
                    })
                    .addOnFailureListener(e -> driveRestApiInterface.getError(e));
        } catch (Exception e) {
            // Only errors thrown while starting the search land here, and they are just printed
            // with no callback; failures of the task itself reach the failure listener above.
            e.printStackTrace();
        }
    }

    /** Search backup data */
    public void searchFile(String password) {
        if (mDriveServiceHelper == null) {
            driveRestApiInterface.getError(new IllegalStateException("No Google account is signed in"));
            return;
        }

        try {
            mDriveServiceHelper.searchFile("TOTP BACKUP DATA", "text/plain")
                    .addOnSuccessListener(googleDriveFileHolders -> {
                        if ((googleDriveFileHolders != null) && (googleDriveFileHolders.size() > 0)) {
                            readDriveData(googleDriveFileHolders.get(0).getId(), password);
                        } else {
                            // With no backup file the caller still gets getData, with an empty
                            // stream, so it can treat this as no data rather than as an error.
                            OutputStream outputStream = new ByteArrayOutputStream();
                            driveRestApiInterface.getData(outputStream, password);
                        }
                    })
                    .addOnFailureListener(e -> driveRestApiInterface.getError(e));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** load credentials */
    private Drive loadCredentials() {
        // Use the authenticated account to sign in to the Drive service.
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                        context, Collections.singleton(DriveScopes.DRIVE_FILE));
        // requireNonNull throws if account is null; the readers that call this run only after a
        // search succeeded, which needs mDriveServiceHelper and so a non-null account.
        credential.setSelectedAccount(Objects.requireNonNull(account).getAccount());
        // A new Drive client with DRIVE_FILE scope is built for each download, under the same
        // application name the service helper uses.
        return new com.google.api.services.drive.Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                credential)
                .setApplicationName("Totp Authenticator")
                .setRootUrl(DriveServiceHelper.DRIVE_ROOT_URL)
                .build();
    }

    /** Read drive data */
    private void readDriveData(String fileId, String password) {
        Drive googleDriveService = loadCredentials();

        final OutputStream outputStream = new ByteArrayOutputStream();

        // The download runs in a background job, and the stream is filled completely before
        // doWhenFinished passes it on.
        new AsyncJob.AsyncJobBuilder<OutputStream>()
                .doInBackground(() -> {
                    try {
                        googleDriveService
                                .files()
                                .get(fileId)
                                .executeMediaAndDownloadTo(outputStream);
                        return outputStream;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On IOException the result is null and getData receives null, so
                        // implementations must handle a null stream.
                        return null;
                    }
                })
                .doWhenFinished(result -> driveRestApiInterface.getData(result, password))
                .create().start();
    }

    /** Read drive key */
    private void readDriveKey(String fileId) {
        Drive googleDriveService = loadCredentials();

        final OutputStream outputStream = new ByteArrayOutputStream();

        new AsyncJob.AsyncJobBuilder<OutputStream>()
                .doInBackground(() -> {
                    try {
                        googleDriveService
                                .files()
                                .get(fileId)
                                .executeMediaAndDownloadTo(outputStream);
                        return outputStream;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                })
                .doWhenFinished(result -> {
                    // The key file's bytes, turned to text by ByteArrayOutputStream.toString with
                    // the default charset, become the password; a failed key download is reported
                    // through getError instead.
                    if (result != null)
                        searchFile(result.toString());
                    else
                        driveRestApiInterface.getError(new IOException("Backup key download failed"));
                })
                .create().start();
    }

    public interface DriveRestApiInterface {
        /**
         * data holds the downloaded file, is empty when no backup file exists, or is null if the
         * download failed; password is the key text or "".
         */
        void getData(OutputStream data, String password);

        void getError(Exception e);
    }

}
