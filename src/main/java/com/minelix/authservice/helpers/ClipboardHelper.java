/*
 * Copies text to the system clipboard after passing it through StringHelper.removeSpace, then
 * shows a toast whose wording depends on sourceType.
 */
package com.minelix.authservice.helpers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.minelix.authservice.viewHelpers.helper.ToastMaker;

public class ClipboardHelper{

    public void copyToClipboard(Context context, String text, int sourceType) {
        text = StringHelper.removeSpace( text );
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService( Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", text);
        ToastMaker toastMaker = new ToastMaker( context );
        // If no clipboard service is returned, an error toast is shown instead of setting the
        // clip.
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        } else {
            toastMaker.errorToast();
        }

        // sourceType 0 shows the copied text itself, for example "Copied 123456 to clipboard". A
        // value of 1 shows a generic message, and any other value shows just "Copied ".
        switch (sourceType) {
            case 0:
               text = "Copied "+text+" to clipboard";
               toastMaker.makeToast( text, Toast.LENGTH_SHORT);
                break;
            case 1:
               text = "Copied to clipboard";
               toastMaker.makeToast( text,Toast.LENGTH_SHORT );
                break;
            default:
               text = "Copied ";
               toastMaker.makeToast( text,Toast.LENGTH_SHORT );
                break;
        }
    }
}
