// Stand-in for the GDrive-Rest-Android library (com.ammarptn.gdriverest), which no registry serves:
// one file found by DriveServiceHelper.searchFile.
package com.ammarptn.gdriverest;

public class GoogleDriveFileHolder {

    private final String id;

    GoogleDriveFileHolder(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
