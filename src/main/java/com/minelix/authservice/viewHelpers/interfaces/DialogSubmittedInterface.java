/*
 * A callback reporting saved encryption settings, with a flag and an integer mode.
 */
package com.minelix.authservice.viewHelpers.interfaces;

public interface DialogSubmittedInterface {
    void encryptionSaved(boolean savingEncSettings, int mode);
}
