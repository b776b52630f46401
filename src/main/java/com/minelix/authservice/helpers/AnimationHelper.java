/*
 * Loads the app's slide-up, fade-in and fade-out animation resources, and hides or shows views by
 * moving them vertically with property animations.
 */
package com.minelix.authservice.helpers;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.minelix.authservice.R;

public class AnimationHelper {

    public static Animation getSlideUpAnimation(Context context) {
        return AnimationUtils.loadAnimation(context, R.anim.slide_up);
    }

    public static Animation getFadeIn(Context context){
        return AnimationUtils.loadAnimation(context, R.anim.fade_in);
    }

    public static Animation getFadeOut(Context context){
        return AnimationUtils.loadAnimation(context, R.anim.fade_out);
    }
    /**
     * Each view is set to GONE and then animated upward by its own height, so a 48-pixel-tall view
     * ends at translationY -48.
     */
    public static  void hideViewWithAnimation(View... views) {
            for (View v: views) {
                v.setVisibility(View.GONE);
                v.animate().translationY(-v.getHeight());
            }
    }

    /**
     * Reverses hideViewWithAnimation: each view becomes visible and slides back to its resting
     * offset of 0.
     */
    public static void showViewWithAnimation(View... views) {
        for (View v : views) {
            v.setVisibility(View.VISIBLE);
            v.animate().translationY(0);
        }
    }
}
