/*
 * Each shareString call builds a fresh send intent and passes it straight to the callback given at
 * construction; the helper keeps no other state.
 */
package com.minelix.authservice.helpers;

import android.content.Intent;

/**
 * Builds a plain-text share intent and hands it to the host, which starts it.
 */
public class ShareStringHelper {

    public interface ShareStringInterface {
        void shareStringIntentCallback(Intent shareIntent);
    }

    private ShareStringInterface shareStringInterface;

    public ShareStringHelper(ShareStringInterface shareStringInterface) {
        this.shareStringInterface = shareStringInterface;
    }

    public void shareString(String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The text goes in as EXTRA_TEXT rather than EXTRA_STREAM, so receivers get the string
        // itself rather than a file.
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareStringInterface.shareStringIntentCallback(shareIntent);
    }
}
