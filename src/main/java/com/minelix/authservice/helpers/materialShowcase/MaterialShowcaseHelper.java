/*
 * Builds and starts a four-step guided tour that highlights, in order, a drawer entry, a
 * manual-add view, a save button and a delete button, each with a rectangular cutout and localized
 * text. The caller passes the four target views, and each becomes one step of a single sequence
 * that shares one config. The context given to the constructor must be an Activity at run time,
 * because every library call casts it. Any exception, including a failed cast, is caught and only
 * printed, so the tour simply does not appear.
 */
package com.minelix.authservice.helpers.materialShowcase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.minelix.authservice.R;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class MaterialShowcaseHelper {

    /**
     * Shared by all builder calls and string lookups; it is cast to Activity, so a non-Activity
     * context ends in the catch block.
     */
    private Context context;
    public MaterialShowcaseHelper(Context context){
        this.context=context;
    }

    public  void runShowcaseSequenceOnViews(View enterKeyDrawerItem,
                                            View manualAdd,
                                            View saveButton,
                                            View deleteButton){
        try {
            // The fixed sequence ID is what the library uses to remember that this tour was
            // already shown, so changing the string makes it run again.
            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence((Activity) context, "TOTP_AUTH_SCS_07");
            ShowcaseConfig config = new ShowcaseConfig();
            config.setDelay(500); // half second between each showcase view

            // Alpha 75 of 255 gives a black mask about 29% opaque over the screen.
            config.setMaskColor(Color.argb(75,0,0,0));

            MaterialShowcaseView.Builder builder1  = new MaterialShowcaseView.Builder((Activity) context)
                    .setTarget(enterKeyDrawerItem)
                    .setDismissText(context.getString(R.string.next_string))
                    .setContentText(context.getString(R.string.enter_key_manually_showcase_view_1_string))
                    .withRectangleShape();

            MaterialShowcaseView.Builder builder2  = new MaterialShowcaseView.Builder((Activity) context)
                    .setTarget(manualAdd)
                    .setDismissText(context.getString(R.string.next_string))
                    .setContentText(context.getString(R.string.enter_key_manually_showcase_view_2_string))
                    .withRectangleShape();

            MaterialShowcaseView.Builder builder3  = new MaterialShowcaseView.Builder((Activity) context)
                    .setTarget(saveButton)
                    .setDismissText(context.getString(R.string.next_string))
                    .setContentText(context.getString(R.string.enter_key_manually_showcase_view_3_string))
                    .withRectangleShape();

            // The last step uses the "got it" dismiss text instead of "next", marking the end of
            // the tour.
            MaterialShowcaseView.Builder builder4  = new MaterialShowcaseView.Builder((Activity) context)
                    .setTarget(deleteButton)
                    .setDismissText(context.getString(R.string.got_it_string))
                    .setContentText(context.getString(R.string.enter_key_manually_showcase_view_4_string))
                    .withRectangleShape();

            // The config is set before any item is added so that each added item picks up the
            // delay and mask color.
            sequence.setConfig(config);
            sequence.addSequenceItem(builder1.build());
            sequence.addSequenceItem(builder2.build());
            sequence.addSequenceItem(builder3.build());
            sequence.addSequenceItem(builder4.build());

            // Steps appear in the order they were added, each after the previous one is dismissed.
            sequence.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
