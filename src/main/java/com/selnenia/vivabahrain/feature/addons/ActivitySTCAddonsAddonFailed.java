/*
 * Failure screen shown after an add-on action. It shows a title and a description from the
 * launching intent and lets the user retry or go home. ERROR_TITLE and ERROR_DESC fill the two
 * texts; without them it falls back to the activation-failure title and the generic error string.
 * The retry button finishes with RETRY=1 and the home button with GOBACKHOMEANDREFRESH=1. Toolbar
 * and system back just finish.
 */
package com.selnenia.vivabahrain.feature.addons;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;

public class ActivitySTCAddonsAddonFailed extends ActionBarActivityBase {

    @Override
    protected int getContentView() {
        return R.layout.activity_stc_addons_addon_failed;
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
        setToolbarTitle(R.string.addons_addon_activate_failure);
        if(getSupportActionBar() != null) {
            // No up arrow is shown, so the user leaves through the buttons or system back.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        findViewById(R.id.btnHome).setOnClickListener(clickListenerHome);
        findViewById(R.id.btnRetry).setOnClickListener(clickListenerRetry);


        String errorTitle = "";
        String errorDescription = "";

        // Get Error Title
        if(getIntent() != null && getIntent().hasExtra("ERROR_TITLE")) {
            // A key that is present is used as-is, even with a null value, rather than the
            // fallback.
            errorTitle = getIntent().getStringExtra("ERROR_TITLE");
        } else {
            errorTitle = getString(R.string.addons_addon_activate_failure);
        }
        TextView txtErrorTitle = findViewById(R.id.txtErrorTitle);
        txtErrorTitle.setText(errorTitle);

        // Get Error Description
        if(getIntent() != null && getIntent().hasExtra("ERROR_DESC")) {
            // The description follows the same rule: a present key wins over err_generic.
            errorDescription = getIntent().getStringExtra("ERROR_DESC");
        } else {
            errorDescription = getString(R.string.err_generic);
        }
        TextView txtErrorDescription = findViewById(R.id.txtErrorDescription);
        txtErrorDescription.setText(errorDescription);
    }

    @Override
    protected boolean onToolbarBackPressed() {
        finish();
        return true;
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Finishes without a result intent, so the caller sees neither RETRY nor
        // GOBACKHOMEANDREFRESH.
        finish();
    }


    @Override
    public void goBackHomeAndRefresh() {
        Intent intent = new Intent();
        intent.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(intent);
    }

    // Button Listeners

    private final View.OnClickListener clickListenerHome = (View v) -> {
        // The home button reuses goBackHomeAndRefresh, so it sets the same extra as that method.
        goBackHomeAndRefresh();
    };

    private final View.OnClickListener clickListenerRetry = (View v) -> {
        onRetryClick();
    };

    // Method Implementation
    private void onRetryClick() {
        // Only this path puts RETRY in the result, which is how the caller can tell retry apart
        // from home or back.
        Intent intent = new Intent();
        intent.putExtra("RETRY", 1);
        finishWithIntent(intent);
    }

}
