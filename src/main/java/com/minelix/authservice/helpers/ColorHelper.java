/*
 * Tints image views and drawables, and resolves theme color attributes into packed ARGB ints.
 * Colors come either directly as ints or from the context's theme. getColorById uses
 * obtainStyledAttributes and getColorsFromAttrs uses resolveAttribute, and changeDrawableIconTint
 * relies on getColorsFromAttrs to tint a wrapped drawable.
 */
package com.minelix.authservice.helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.annotation.AttrRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;

import java.util.Objects;

public class ColorHelper {


    public static void disableStepColor(ImageView imageView,int color) {
            imageView.setColorFilter(color);
    }
    public static  int getColorById(final Context context, final int attributes) {
        // The new TypedValue's data is 0, so only the context's theme is used. If the attribute
        // is missing, getColor returns 0, which is transparent.
        final TypedArray typedArray = context.obtainStyledAttributes(new TypedValue().data, new int[]{attributes});
        final int color = typedArray.getColor(0, 0);
        typedArray.recycle();
        return color;
    }

    /**
     * setColorFilter with 0 applies a fully transparent color, so the image shows in its own
     * colors again.
     */
    public static void stepComplete(ImageView imageView) {
        imageView.setColorFilter( 0);
    }

    public static void setColorFiler(Context context, ImageView imageView,int color) {
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(color));
    }

    public  static  Drawable changeDrawableIconTint(@NonNull Context context, @DrawableRes int drawableId, @AttrRes int colorAttr) {
        // requireNonNull throws a NullPointerException if the resource cannot be loaded, and
        // wrapping the drawable lets DrawableCompat apply the tint to it.
        Drawable drawable = DrawableCompat.wrap(Objects.requireNonNull(AppCompatResources.getDrawable(context, drawableId)));
        DrawableCompat.setTint(drawable,getColorsFromAttrs(context,colorAttr));
        return drawable;
    }
    /**
     * Resolves every given attribute against the theme but returns only the first one's data. If
     * it is called with no attributes, colors[0] throws an ArrayIndexOutOfBoundsException.
     */
    static int getColorsFromAttrs(Context context,@AttrRes  int... colorAttrs) {

        int count = colorAttrs.length;
        Resources.Theme theme = context.getTheme();
        TypedValue outValue = new TypedValue();
        int[] colors = new int[count];
        for (int j = 0; j < count; j++) {
         theme.resolveAttribute(colorAttrs[j], outValue, true);
            colors[j] = outValue.data;
        }
        return colors[0];
    }
    
}
