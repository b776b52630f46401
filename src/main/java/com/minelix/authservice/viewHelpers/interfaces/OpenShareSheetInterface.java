/*
 * A callback asking its implementer to open a share sheet for a given URL.
 */
package com.minelix.authservice.viewHelpers.interfaces;

public interface OpenShareSheetInterface {
    void openShareSheet(String url);
}
