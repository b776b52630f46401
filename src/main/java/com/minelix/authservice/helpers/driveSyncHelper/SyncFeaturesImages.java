/*
 * Screen that reorders a fixed array of feature images so the one at the position given by the
 * INDEX string extra comes first. It then copies the images into imagesList, hides the FAQ text
 * and wires the back button.
 */
package com.minelix.authservice.helpers.driveSyncHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.minelix.authservice.R;

import java.util.ArrayList;
import java.util.List;

public class SyncFeaturesImages extends AppCompatActivity {


    ImageView backButton;
    TextView faqText;
    List<Integer> imagesList;
    int[] featuresImagesPath = {};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_features_images);
        Intent intent = getIntent();
        int defaultPosition = Integer.parseInt(intent.getStringExtra("INDEX"));
        // swapImage runs before init, so the list built in init already has the chosen image
        // first.
        swapImage(defaultPosition);
        init();
        backButton.setOnClickListener(view -> onBackPressed());
    }

    /**
     * Moves the image at defaultPosition to index 0 by swapping. A position past the array's end
     * leaves it as it is.
     */
    private void swapImage(int defaultPosition) {
        if (defaultPosition >= featuresImagesPath.length) {
            return;
        }
        // Example: {a, b, c} with position 2 becomes {c, b, a}, and position 0 swaps the first
        // element with itself.
        int temp = featuresImagesPath[0];
        featuresImagesPath[0] = featuresImagesPath[defaultPosition];
        featuresImagesPath[defaultPosition] = temp;
    }

    private void init() {
        imagesList = new ArrayList<>();
        faqText = findViewById(R.id.faq_text_view);
        faqText.setVisibility(View.INVISIBLE);
        backButton = findViewById(R.id.activity_faq_toolbar_close_button);
        for (int image : featuresImagesPath) {
            imagesList.add(image);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
