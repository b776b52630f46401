/*
 * A ProgressBar subclass that keeps the three standard view constructors, so it can be built in
 * code or inflated from XML with attributes and a default style. It adds a synchronized setter
 * that stores a text string on the instance.
 */
package com.minelix.authservice.helpers;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AppProgressBar extends ProgressBar {
    private ProgressBar appProgressBar;
    private RelativeLayout appProgressBarWrapper;
    private TextView appProgressBarTitleTextView;
    private Activity activity;
    private String text;

    public AppProgressBar(Context context) {
        super(context);
    }

    public AppProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

   public synchronized  void setText(String text){

        this.text = text;
        
   }
}
