/*
 * Shows the failure screen after a standalone CPR update attempt. Retry, the back key, toolbar
 * back and goBack all reach onDone, which finishes with RETRY=1. ActivityIdentityConfirmDetails
 * passes that intent on, so ActivityIdentityVerification stays open and Continue can be pressed
 * again.
 */
package com.selnenia.vivabahrain.feature.identity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivityIdentityUnSuccessful extends ActionBarActivityBase {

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
        return R.layout.activity_identity_unsuccessful;
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle(getString(R.string.identity_cpr_update_header));
        if (getSupportActionBar() != null) {
            // Unlike the success screen, an up arrow is shown here, and it leads to the same RETRY
            // exit as the Retry button.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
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
     * This listener is attached to btnRetry in initialize, which onCreate calls after the toolbar
     * setup.
     */
    private final OnSingleClickListener clickListenerRetry = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            retryClick();
        }
    };

    /*
    --Functional Methods--------------------------------------------------------------------------
     */

    private void initialize() {
        findViewById(R.id.btnRetry).setOnClickListener(clickListenerRetry);
    }

    private void loadComponents() {

    }

    /**
     * This screen has no exit that reports failure: every way out, including Retry, returns the
     * same RETRY=1 intent.
     */
    private void onDone() {
        Intent intent = new Intent();
        intent.putExtra("RETRY", 1);
        finishWithIntent(intent);
    }


    /**
     * Retry adds nothing beyond onDone, so the new attempt starts from the caller's screen.
     */
    private void retryClick() {
        onDone();
    }

}
