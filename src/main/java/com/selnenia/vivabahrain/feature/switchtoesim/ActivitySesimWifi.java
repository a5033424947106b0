/*
 * Shows a step in the switch-to-eSIM flow that carries the KYC data and MSISDN from its intent on
 * to the order summary. onCreate checks that both extras exist, and initialize then stores them in
 * fields and wires the continue button. A continue click starts ActivitySesimOrderSummary with the
 * same two extras and sends an analytics event.
 */
package com.selnenia.vivabahrain.feature.switchtoesim;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.feature.switchtoesim.model.IxrerexKycData;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;

public class ActivitySesimWifi extends ActionBarActivityBase {

    /**
     * This field and msisdn are set only in initialize. The continue button is wired in the same
     * method, so a click cannot reach continueClicked before they are filled.
     */
    private IxrerexKycData kycData;
    private String msisdn;

    @Override
    protected void onCreate() {
        changeStatusBarColor(R.color.colorwhite, false);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        setToolbarTitle(getString(R.string.sesim), true);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        // Both IxrerexKycData and MSISDN are required. If either is missing, an error is shown, the
        // screen finishes, and the continue button is never wired.
        if (getIntent() == null || !getIntent().hasExtra("IxrerexKycData")) {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
            return;
        }

        if (getIntent() == null || !getIntent().hasExtra("MSISDN")) {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
            return;
        }

        initialize();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_sesim_wifi;
    }

    @Override
    protected void onSaveState(Bundle out) {

    }

    @Override
    protected void onRestoreState(Bundle state) {

    }

    /**
     * Back handling is left empty here, so calls routed to goBack do nothing on this screen.
     */
    @Override
    public void goBack() {

    }

    /*
        --> views
     */

    private void initialize() {

        // getParcelableExtra returns a Parcelable, which is cast to the model type that the
        // previous screen put under this key.
        kycData = (IxrerexKycData) getIntent().getParcelableExtra("IxrerexKycData");
        msisdn = getIntent().getStringExtra("MSISDN");



        findViewById(R.id.btnAct).setOnClickListener(clickListenerContinue);

    }

    private final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            continueClicked();
            // The analytics event is sent after the order summary has been requested.
            // startActivityForResult does not block, so both happen in the same click.
            Analytics.with(ActivitySesimWifi.this).track("User Details Confirmed");
        }
    };



    private void continueClicked() {

        Intent sesimOrderSummary = new Intent(ActivitySesimWifi.this, ActivitySesimOrderSummary.class);
        sesimOrderSummary.putExtra("MSISDN", msisdn);
        sesimOrderSummary.putExtra("IxrerexKycData", kycData);
        // Request code 2209 identifies the order summary when its result comes back to this
        // activity.
        startActivityForResult(sesimOrderSummary, 2209);

    }


}
