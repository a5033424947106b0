/*
 * Shows the final screen after a successful standalone CPR update. The back key, toolbar back,
 * goBack and the Home button all pass through onDone and homeClick into goBackHomeAndRefresh. That
 * method finishes with GOHOMEANDREFRESH=1 for the caller. The screen has no state to save and no
 * progress to show.
 */
package com.selnenia.vivabahrain.feature.identity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivityIdentitySuccess extends ActionBarActivityBase {

    @Override
    public void onBackPressed() {
        onDone();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        onDone();
        return true;
    }

    @Override
    public void goBack() {
        onDone();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_identity_success;
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent intent = new Intent();
        // ActivityIdentityConfirmDetails does not check this flag itself and hands any result
        // without RETRY=1 to its inherited onActivityResult.
        intent.putExtra("GOHOMEANDREFRESH", 1);
        finishWithIntent(intent);
    }

    @Override
    protected void onCreate() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle(getString(R.string.identity_cpr_update_header));
        if (getSupportActionBar() != null) {
            // No up arrow is shown here, unlike on the failure screen, yet toolbar back is still
            // overridden to go home.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        changeStatusBarColor(R.color.colorwhite, false);

        loadComponents();
        initialize();
    }

    @Override
    public void displayProgress() {

    }

    @Override
    public boolean hideProgress() {
        return true;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    /**
     * This listener is bound to btnHome in initialize, so pressing Home takes the same exit as
     * every back action.
     */
    private final OnSingleClickListener clickListenerHome = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            homeClick();
        }
    };

    /*
    --Functional Methods--------------------------------------------------------------------------
     */

    private void initialize() {
        findViewById(R.id.btnHome).setOnClickListener(clickListenerHome);
    }

    private void loadComponents() {

    }

    /**
     * Back and Done have no separate outcome here; both end in goBackHomeAndRefresh.
     */
    private void onDone() {
        homeClick();
    }

    private void homeClick() {
        goBackHomeAndRefresh();
    }
}
