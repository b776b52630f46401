/*
 * A callback interface with one no-argument method, onUpdate, for signalling a change.
 */
package com.minelix.authservice.viewHelpers.interfaces;

public interface EnterKeyEditTextOnChangeListener {
    void onUpdate();
}
