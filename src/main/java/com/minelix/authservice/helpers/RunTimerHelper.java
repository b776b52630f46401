/*
 * Runs a countdown tied to 30-second wall-clock windows. A java.util.Timer ticks every 120 ms and
 * hands each tick to the UI thread. Each tick updates the countdown text and the progress bar,
 * fades the code text to red and back near the end of the window, and writes a fresh code from
 * TOTPHelper when a window starts. The two fade animators are built once and shared by every
 * runTimer call.
 */
package com.minelix.authservice.helpers;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

import com.minelix.authservice.R;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.Timer;
import java.util.TimerTask;

public class RunTimerHelper {

    private ValueAnimator colorAnimationB2R;
    private ValueAnimator colorAnimationR2B;
    private Activity activity;
    private Integer color;

    public RunTimerHelper(Activity activity) {
        this.activity = activity;
        this.color = fetchAccentColor();
        // One animator fades from the theme color to red and the other fades back, so the text
        // ends each cycle in its normal color.
        this.colorAnimationB2R = ValueAnimator.ofObject(new ArgbEvaluator(), color, Color.RED);
        this.colorAnimationR2B = ValueAnimator.ofObject(new ArgbEvaluator(), Color.RED, color);
    }

    /**
     * Reads colorAccountInfo from the activity theme and falls back to 0 if the attribute is
     * missing; recycle must come after getColor.
     */
    private int fetchAccentColor() {
        TypedValue typedValue = new TypedValue();
        TypedArray a = activity.obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorAccountInfo});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    public void runTimer(TextView timer, TextView currentTOTP, CircularProgressBar circularProgressBar, String secretKey) {
        Timer myTimer = new Timer();
        // Added once per call; each tick only restarts the fades.
        colorAnimationB2R.addUpdateListener(valueAnimator -> currentTOTP.setTextColor((int) valueAnimator.getAnimatedValue()));
        colorAnimationR2B.addUpdateListener(valueAnimator -> currentTOTP.setTextColor((int) valueAnimator.getAnimatedValue()));
        try {
            TimerTask doAsyncTask = new TimerTask() {
                @Override
                public void run() {
                    activity.runOnUiThread(() -> {
                        // The timer ends with its screen.
                        if (activity.isDestroyed()) {
                            myTimer.cancel();
                            return;
                        }
                        // For example, 61 s since the epoch gives 61 % 30 = 1 second elapsed and
                        // 29 seconds left.
                        int secondsElapsed = (int) (System.currentTimeMillis() / 1000 % 30);
                        int secondsLeft = 30 - secondsElapsed;
                        String secondsLeftText = String.valueOf(30 - secondsElapsed);

                        // This shows elapsed seconds, because 30 - secondsLeft equals secondsElapsed.
                        circularProgressBar.setProgressWithAnimation(30 - secondsLeft);
                        colorAnimationB2R.setDuration(500);
                        colorAnimationR2B.setDuration(325);
                        // Pads values below 10, so 7 is shown as "07". The checks below then parse
                        // that text back to a number.
                        timer.setText((30 - secondsElapsed < 10) ? "0" + secondsLeftText : secondsLeftText);

                        // A 120 ms period gives about eight ticks per second, so this check and
                        // the one below match on several ticks in a row.
                        if (Integer.parseInt(timer.getText().toString()) == 6) {
                            colorAnimationB2R.start();
                        }

                        if (Integer.parseInt(timer.getText().toString()) == 1) {
                            colorAnimationR2B.start();
                        }

                        // This is true only during the first second of a window. A timer started
                        // mid-window leaves the code text unchanged until the next window begins.
                        if (secondsLeft == 30) {
                            currentTOTP.setText(new TOTPHelper(secretKey).computeTotpCode());
                            currentTOTP.setTextColor(RunTimerHelper.this.color);
                        }
                    });
                }
            };
            // The first tick runs at once, with no delay, and later ticks follow every 120 ms.
            myTimer.scheduleAtFixedRate(doAsyncTask, 0, 120);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
