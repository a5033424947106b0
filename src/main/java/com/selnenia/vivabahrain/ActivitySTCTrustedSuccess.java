/*
 * Shows a confirmation screen once the device is recognised as trusted and hands a fixed result
 * back to the activity that started it. The Yes button, the toolbar back action, goBack and the
 * system back key all call confirmTrusted. It finishes with TRUSTED set to 1 and FIRSTTIME set to
 * 0, so the caller gets the same extras whichever of these ways the user leaves.
 */
package com.selnenia.vivabahrain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ActivitySTCTrustedSuccess
        extends ActionBarActivityBase {

    //<editor-fold desc="Overriden Methods">
    @Override
    protected int getContentView() {
        return R.layout.activity_stc_trusted_success;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected void onCreate() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setToolbarTitle(R.string.landing_login);

        if (getSupportActionBar() != null) {
            // The up arrow is hidden, but toolbar and system back presses are still intercepted
            // below, so they report the same trusted result as the Yes button.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }


        ((Button) findViewById(R.id.btnYes)).setOnClickListener(clickListenerYes);
    }

    @Override
    protected boolean onToolbarBackPressed() {
        confirmTrusted();
        return true;
    }

    @Override
    public void goBack() {
        confirmTrusted();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back closes the screen only through
        // finishWithIntent with the trusted extras.
        confirmTrusted();
    }
    //</editor-fold>

    //region Click Listeners
    private final View.OnClickListener clickListenerYes = (view) -> {
        // Only the Yes button records this analytics event; back presses finish with the same
        // result without tracking anything.
        Analytics.with(this).track("Confirm Clicked - Device Trusted", new Properties().putValue("screen_name", "Log - Device already trusted"));
        confirmTrusted();
    };
    //endregion

    //region Business Methods
    private void confirmTrusted() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("TRUSTED", 1);
        returnIntent.putExtra("FIRSTTIME", 0);
        finishWithIntent(returnIntent);
    }
    //endregion
}
