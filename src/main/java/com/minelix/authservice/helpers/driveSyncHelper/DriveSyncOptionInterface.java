/*
 * Declares three callbacks, sync, merge and cancelSync, that take and return nothing.
 */
package com.minelix.authservice.helpers.driveSyncHelper;

public interface DriveSyncOptionInterface {

    void sync();
    void merge();
    void cancelSync();
}
