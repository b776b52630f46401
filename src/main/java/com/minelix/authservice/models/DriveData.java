/*
 * Pairs a timestamp with a TOTP data string, both read-only after construction.
 */
package com.minelix.authservice.models;

public class DriveData {
    private String timeStamp;
    private String totpData;
    public DriveData(String timeStamp, String totpMap) {
        this.timeStamp = timeStamp;
        this.totpData = totpMap;
    }

    public String getData() {
        return totpData;
    }

    public String getTimeStamp() {
        return timeStamp;
    }
}
