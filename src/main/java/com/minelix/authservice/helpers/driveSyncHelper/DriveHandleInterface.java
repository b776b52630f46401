/*
 * Declares Google Drive operations over TOTP backup data, each acting through the Drive client
 * passed in.
 */
package com.minelix.authservice.helpers.driveSyncHelper;

import com.minelix.authservice.models.TotpData;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.ArrayList;

public interface DriveHandleInterface {
    void createNewBackupFile(Drive driveService) throws IOException;

    void updateExistingBackupFile(Drive driveService, String fileId, ArrayList<TotpData> listOfFileContent);

    void searchFiles(Drive driveService);

    /**
     * Unlike a plain boolean, this array can be written by an implementation, and the caller sees
     * the change.
     */
    void createNewKeyFile(Drive driveService, File backupData, File backupKey, boolean[] permissionFlagLocal);

    void readDriveData(Drive driveService, String fileIdData, String fileIdKey, boolean syncFlag);

    /**
     * Callers must handle any checked Exception.
     */
    void driveSyncCases(Drive driveService, String parsedDriveData, String fileIdData) throws Exception;
}
