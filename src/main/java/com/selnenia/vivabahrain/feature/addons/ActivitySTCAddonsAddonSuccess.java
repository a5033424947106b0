/*
 * Success screen shown after activating or deactivating an add-on. The description depends only on
 * whether the intent has an ACTIVATE extra; without it, the deactivation text is shown. Each run
 * of onCreate records an Add_On_Success analytics event. Every exit finishes with a result intent.
 * Back, toolbar back and "activate other" all return ADDONS=1, and the home button returns
 * GOBACKHOMEANDREFRESH=1.
 */
package com.selnenia.vivabahrain.feature.addons;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.segment.analytics.Analytics;

public class ActivitySTCAddonsAddonSuccess extends ActionBarActivityBase {

    @Override
    protected int getContentView() {
        return R.layout.activity_stc_addons_addon_success;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.addons_addon_activate_success);
        if(getSupportActionBar() != null) {
            // No up arrow, so the user leaves through the buttons or back, and each of these sets
            // a result.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        findViewById(R.id.btnHome).setOnClickListener(clickListenerHome);
        findViewById(R.id.btnActivateOther).setOnClickListener(clickListenerActivateOther);


        String description = "";
        // Get Success Description
        if(getIntent() != null && getIntent().hasExtra("ACTIVATE")) {
            description = getString(R.string.addons_addon_activate_success_desc);
        } else {
            description = getString(R.string.addons_addon_deactivate_success_desc);
        }
        TextView txtSuccessDescription = findViewById(R.id.txtSuccessDescription);
        txtSuccessDescription.setText(description);

        // Sent each time this onCreate runs, so every creation of the screen records one more
        // event.
        Analytics.with(this).track("Add_On_Success");
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBackToAddons();
        return true;
    }

    @Override
    public void goBack() {
        goBackToAddons();
    }

    @Override
    public void onBackPressed() {
        // Back returns ADDONS=1 here, unlike the failure screen, which finishes with no result.
        goBackToAddons();
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent intent = new Intent();
        intent.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(intent);
    }

    // Button Listeners

    private final View.OnClickListener clickListenerHome = (View v) -> {
        goBackHomeAndRefresh();
    };

    private final View.OnClickListener clickListenerActivateOther = (View v) -> {
        onActivateOtherClick();
    };

    // Method Implementation
    private void onActivateOtherClick() {
        // Same result as goBackToAddons, so the caller cannot tell this button from back.
        Intent intent = new Intent();
        intent.putExtra("ADDONS", 1);
        finishWithIntent(intent);
    }

    private void goBackToAddons() {
        Intent intent = new Intent();
        intent.putExtra("ADDONS", 1);
        finishWithIntent(intent);
    }

}
