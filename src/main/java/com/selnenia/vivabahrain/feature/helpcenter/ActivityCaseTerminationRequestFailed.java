/*
 * Shows the screen for a failed termination request and closes it on every exit path. The toolbar
 * back arrow, the goBack hook and the action button all lead to onTryAgain, which just finishes
 * the activity. onCreate sets up a toolbar with a back arrow and wires the button, and nothing is
 * saved or restored across recreation.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivityCaseTerminationRequestFailed extends ActionBarActivityBase {

    @Override
    protected int getContentView() {
        return R.layout.activity_helpcenter_case_termination_request_failed;
    }

    @Override
    protected void onCreate() {
        loadComponents();
        initialize();
    }

    @Override
    public void goBack() {
        onTryAgain();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        onTryAgain();
        return true;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {
    }

    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.helpcenter_case_identity_verification, true);
        changeStatusBarColor(R.color.colorwhite, false);

        // The support action bar can be null, so the up arrow and its icon are set only when one
        // exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        findViewById(R.id.btnAct).setOnClickListener(clickListenerTryAgain);
    }

    private final OnSingleClickListener clickListenerTryAgain = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onTryAgain();
        }
    };

    /**
     * Finishes without setting a result, so the user lands back on the screen that started this
     * one and can try again from there.
     */
    private void onTryAgain() {
        finish();
    }

    private void loadComponents() {

    }
}
