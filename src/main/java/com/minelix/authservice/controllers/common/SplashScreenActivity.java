/*
 * Shows no layout of its own: it starts HomeActivity and finishes at once, so back from home does
 * not return here.
 */
package com.minelix.authservice.controllers.common;

import android.content.Intent;
import android.os.Bundle;

import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.controllers.home.HomeActivity;

public class SplashScreenActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent goToHome = new Intent(this,HomeActivity.class);
        startActivity(goToHome);
        finish();
    }
}
