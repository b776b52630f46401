package com.minelix.authservice.helpers;

import android.graphics.Paint;
import android.util.Patterns;
import android.widget.TextView;

/**
 * Small string and text-view utilities. All members are static; the no-arg constructor exists
 * because some callers keep an instance.
 */
public class StringHelper {

    private static final int MIN_PASSWORD_LENGTH = 6;

    public StringHelper() {
    }

    /**
     * The first letter upper-cased, shown in place of an icon; empty text for an empty name.
     */
    public static String initial(String text) {
        return text.isEmpty() ? "" : String.valueOf(text.charAt(0)).toUpperCase();
    }

    /**
     * False for null, empty or blank text.
     */
    public static boolean isValidString(String text) {
        return text != null && text.trim().length() > 0;
    }

    /**
     * "digital ocean" gives "Digital Ocean": the first letter of each word upper-cased, the rest
     * lower-cased. Whitespace is kept as it is.
     */
    public static String toTitleCase(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(text.length());
        boolean nextUpper = true;
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c)) {
                nextUpper = true;
                builder.append(c);
            } else if (nextUpper) {
                builder.append(Character.toUpperCase(c));
                nextUpper = false;
            } else {
                builder.append(Character.toLowerCase(c));
            }
        }
        return builder.toString();
    }

    /**
     * True if any non-null value, lower-cased, contains the pattern (which callers pass already
     * lower-cased).
     */
    public static boolean containsString(String pattern, String... values) {
        if (pattern == null || values == null) {
            return false;
        }
        for (String value : values) {
            if (value != null && value.toLowerCase().contains(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts sep after every n characters, with no trailing sep: insert("123456", " ", 3) gives
     * "123 456" and insert("12345678", " ", 3) gives "123 456 78".
     */
    public static String insert(String text, String sep, int n) {
        if (text == null || n <= 0) {
            return text;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i += n) {
            if (i > 0) {
                builder.append(sep);
            }
            builder.append(text, i, Math.min(i + n, text.length()));
        }
        return builder.toString();
    }

    /**
     * Removes all whitespace; null gives "".
     */
    public static String removeSpace(String text) {
        return text == null ? "" : text.replaceAll("\\s", "");
    }

    public static boolean isValidEmail(String email) {
        return isValidString(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * "" when the password is acceptable (at least 6 characters), otherwise the message to show
     * with EditText.setError.
     */
    public static String passwordValidator(String password) {
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            return "Password must be at least " + MIN_PASSWORD_LENGTH + " characters";
        }
        return "";
    }

    public static void underLineTextView(TextView textView) {
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Shows the text struck through.
     */
    public static void StrikeText(TextView textView, String text) {
        textView.setText(text);
        textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }
}
