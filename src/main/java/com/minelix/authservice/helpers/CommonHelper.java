package com.minelix.authservice.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import java.security.SecureRandom;
import java.util.Random;

public class CommonHelper {

/**
 * Hides the soft keyboard of the given activity's window; it stays hidden if it already was.
 * showKeyBoard toggles it, so it shows or hides it depending on its current state.
 */
public static void hideKeyboard(Context context) {
    InputMethodManager imeManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    imeManager.hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), 0);
}

    public static void showKeyBoard(Context context) {
        InputMethodManager imeManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imeManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

/**
 * Builds 30 characters, each drawn uniformly by SecureRandom from the 52-character set below.
 */
public static String getRandomKey() {
    String CHARS = "0123456789qwertyuiopasdfghjklzxcvbnm!@#$%^&*(){}[]<>";

    int SIZE = 30;
    Random rand = new SecureRandom();
    StringBuilder sb = new StringBuilder(SIZE);

    for(int i = 0; i < SIZE; i++)
        sb.append(CHARS.charAt(rand.nextInt(CHARS.length())));
    return sb.toString();
}
}
