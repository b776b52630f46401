/*
 * An empty class that declares no fields, methods or behaviour at all.
 */
package com.minelix.authservice.viewHelpers.helper;

public class SingleChoiceAlertDialogHelper {
}
