/*
 * Shows a failure screen for a case payment whose only way forward is to close it. The try-again
 * button, the system back action and the toolbar back arrow all call onTryAgain, which finishes
 * the activity and returns to the screen that started it. The base class drives setup through
 * getContentView and onCreate. Here onCreate only does work in initialize, because loadComponents
 * is empty, and nothing is saved or restored.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivityCasePaymentFailed extends ActionBarActivityBase {

    private final OnSingleClickListener clickListenerTryAgain = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onTryAgain();
        }
    };

    @Override
    protected int getContentView() {
        return R.layout.activity_helpcenter_case_payment_failed;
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

    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.helpcenter_case_receipt, true);
        changeStatusBarColor(R.color.colorwhite, false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        // btnAct must exist in the payment-failed layout; otherwise findViewById returns null and
        // attaching the listener fails.
        findViewById(R.id.btnAct).setOnClickListener(clickListenerTryAgain);
    }

    private void onTryAgain()
    {
        finish();
    }

    private void loadComponents() {
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle saveState) {
    }
}
