/*
 * Shows an error screen with a single action button, and every exit path finishes through goBack
 * with a result intent carrying "BACK" set to 1. The button opens the native "myplans" screen for
 * vivaProfile and then finishes the same way.
 */
package com.selnenia.vivabahrain.feature.billnudging;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;

public class ActivityContractRenewalServiceError extends ActionBarActivityBase {

    public enum Type {UPGRADE, RENEW}

    private final View.OnClickListener clickListenerAct = v -> {
        onActClicked();
    };

    @Override
    protected void onCreate() {
        // Without a launching intent the screen closes at once, before the toolbar or button are
        // set up.
        if(getIntent() == null) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        initialize();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_bn_contract_renewal_service_error;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void goBack() {
        // The caller reads the "BACK" extra from this result intent.
        Intent intent = new Intent();
        intent.putExtra("BACK", 1);
        finishWithIntent(intent);
    }

    private void goBackHome() {
        Intent intent = new Intent();
        intent.putExtra("HOME", 1);
        finishWithIntent(intent);
    }

    private void initialize() {
        findViewById(R.id.btn1).setOnClickListener(clickListenerAct);
    }

    /**
     * Protected so subclasses can swap the destination screen and decide whether to finish
     * afterwards.
     */
    protected void onActClicked(){
        openNativeScreen("myplans", vivaProfile);
        goBack();
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {}
    @Override
    protected void onSaveState(Bundle outState) {}
}
