package com.minelix.authservice.helpers;

public class IntHelper {

    /**
     *
     * @param initial value to be rounded
     * @param precision up to how many decimals places
     * @return value rounded to particular decimal places
     */
    public static float round(float initial, int precision) {

        // Precision 0 or 1 still scales by 10, since the loop adds a factor only from 2 up.
        int scale = 10;
        int integralValue;

        for (int i = 1; i < precision; i++) {
            scale *= 10;
        }

        // Example: round(2.346f, 2) scales by 100 to 234.6, rounds up to 235 and returns 2.35.
        initial = initial * scale;
        integralValue = (int) Math.floor(initial);
        float decimal = initial - (float) integralValue;
        int value = (decimal >= 0.5f) ? integralValue + 1 : integralValue;
        return ((float) value / (float) scale);
    }
}
