/*
 * Shows the search layout and nothing more; the activity adds no behavior beyond setting that
 * content view.
 */
package com.minelix.authservice.controllers.home;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.minelix.authservice.R;

public class SearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

    }

}
