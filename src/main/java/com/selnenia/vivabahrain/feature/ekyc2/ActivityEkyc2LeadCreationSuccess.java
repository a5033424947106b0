/*
 * Final screen after a lead is created: it needs no eKYC data, keeps no saved state and reports -1
 * for both the step and the step count. The Go back button, the toolbar back arrow and the system
 * back key all call goBack, which calls haltOrder rather than returning to the previous step.
 */
package com.selnenia.vivabahrain.feature.ekyc2;

import android.os.Bundle;
import android.view.View;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivityEkyc2LeadCreationSuccess extends Ekyc2ActivityBase {

    private final OnSingleClickListener clickListenerGoBack = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            goBack();
        }
    };

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc2_leadcreation_success;
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.ekyc_confirmdetails;
    }

    @Override
    protected boolean requireEkycData() {
        return false;
    }

    @Override
    protected void onPostCreate() {
        findViewById(R.id.btnGoBack).setOnClickListener(clickListenerGoBack);
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void goBack() {
        haltOrder();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the system back key does not finish this
        // activity by itself; what happens is left to haltOrder.
        goBack();
    }

    @Override
    protected void onSaveState(Bundle bundle) {
        // Do Nothing
    }

    @Override
    protected void onRestoreState(Bundle bundle) {
        // Do Nothing
    }

    @Override
    protected int getCurrentStep() {
        return -1; //No step for this screen
    }

    @Override
    protected int getStepsSize() {
        return -1; // Do not show step progress indicator
    }
}
