/*
 * Gives an AppCompatTextView one bundled font by calling the same private helper at the end of all
 * three constructors, for views made in code or inflated from XML.
 */
package com.minelix.authservice.viewHelpers.helper;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.minelix.authservice.R;

/**
 * A TextView in R.font.opensans_semi_bold.
 */
public class CustomTextViewOpenSansBold extends AppCompatTextView {

    public CustomTextViewOpenSansBold(Context context) {
        super(context);
        applyFont(context);
    }

    public CustomTextViewOpenSansBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public CustomTextViewOpenSansBold(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(context);
    }

    /**
     * Called after the superclass constructor has read the attributes, so this typeface overrides
     * whatever the layout or style set.
     */
    private void applyFont(Context context) {
        setTypeface(ResourcesCompat.getFont(context, R.font.opensans_semi_bold));
    }
}
