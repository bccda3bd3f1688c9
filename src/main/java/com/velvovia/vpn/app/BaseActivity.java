package com.velvovia.vpn.app;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Shows the ad kept for returning to the app, if one is loaded. Returns false when none was
     * shown; screens with such an ad override it.
     */
    protected boolean showReturnAdIfReady() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Leaving a screen is when its return ad is offered.
        showReturnAdIfReady();
        super.onBackPressed();
    }
}
