/*
 * A callback reporting the new checked state of the extension push data setting.
 */
package com.minelix.authservice.viewHelpers.interfaces;

public interface SettingsUpdateInterface {
    void extensionPushDataUpdated(boolean checked);
}
