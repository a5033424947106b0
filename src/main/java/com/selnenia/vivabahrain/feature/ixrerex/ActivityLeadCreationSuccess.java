/*
 * Shows the success screen that follows lead creation and sets its toolbar, back icon and status
 * bar colour in onCreate. Every exit goes through goBack: the go-back button, the toolbar back
 * arrow and the system back key. goBack then calls goBackHomeAndRefresh, which closes the screen
 * with a result intent. The screen keeps no state, so its save and restore hooks are empty.
 */
package com.selnenia.vivabahrain.feature.ixrerex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivityLeadCreationSuccess extends ActionBarActivityBase {

    /**
     * Click handler for the go-back button, so that a tap gives the same result as the back keys.
     */
    private final OnSingleClickListener clickListenerGoBack = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            goBack();
        }
    };

    @Override
    protected void onCreate() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle(getString(R.string.ekyc_confirmdetails));
        // show back button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }
        changeStatusBarColor(R.color.colorwhite, false);

        findViewById(R.id.btnGoBack).setOnClickListener(clickListenerGoBack);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc2_leadcreation_success;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void goBack() {
        goBackHomeAndRefresh();
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent i = new Intent();
        // The result carries GOHOMEANDREFRESH with value 1.
        i.putExtra("GOHOMEANDREFRESH", 1);
        finishWithIntent(i);
    }

    @Override
    public void onBackPressed() {
        // System back takes the same path, so it never ends the screen with a plain finish.
        goBack();
    }
}
