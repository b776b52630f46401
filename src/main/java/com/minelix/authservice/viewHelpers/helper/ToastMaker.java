/*
 * Shows toasts either through an instance that keeps one context for its preset messages or
 * through the static showToast with a context per call. Both end in show(), which skips null text
 * and moves calls made off the main thread onto the main looper.
 */
package com.minelix.authservice.viewHelpers.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.minelix.authservice.R;

/**
 * Toasts through the application context, posted to the main thread when called from another
 * thread, so activities, services and receivers can all use it.
 */
public class ToastMaker {

    private Context context;

    /**
     * A null context throws here, because appContext calls getApplicationContext on it.
     */
    public ToastMaker(Context context) {
        this.context = appContext(context);
    }

    public void makeToast(String text, int duration) {
        show(context, text, duration);
    }

    public void errorToast() {
        makeToast(context.getString(R.string.toast_error_text), Toast.LENGTH_SHORT);
    }

    public void permissionDenied() {
        makeToast(context.getString(R.string.toast_permission_denied), Toast.LENGTH_SHORT);
    }

    public void qrCodeError() {
        makeToast(context.getString(R.string.message_invalid_qr_code), Toast.LENGTH_SHORT);
    }

    /**
     * Does nothing for a null context or text.
     */
    public static void showToast(Context context, String text) {
        if (context != null) {
            show(appContext(context), text, Toast.LENGTH_SHORT);
        }
    }

    private static Context appContext(Context context) {
        // A context not yet attached to an application can return null here; then the given
        // context is used as is.
        Context appContext = context.getApplicationContext();
        return appContext != null ? appContext : context;
    }

    private static void show(Context context, String text, int duration) {
        if (text == null) {
            return;
        }
        // Compares the calling thread's looper with the main one; a worker thread without a looper
        // gets null and takes the posting branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, duration).show());
        }
    }
}
