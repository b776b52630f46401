// Stand-in for the CafeBar library (com.danimahardhika.cafebar), which no registry serves: the
// background colour of a bar.
package com.danimahardhika.cafebar;

public class CafeBarTheme {

    final int color;

    private CafeBarTheme(int color) {
        this.color = color;
    }

    public static CafeBarTheme Custom(int color) {
        return new CafeBarTheme(color);
    }
}
