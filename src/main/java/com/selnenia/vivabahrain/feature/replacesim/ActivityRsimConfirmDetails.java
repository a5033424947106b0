/*
 * Reuses the switch-to-eSIM confirm-details screen for SIM replacement. After the parent's
 * initialize, it reads the SIM_TYPE and PLAN extras. On continue it sends them, with the inherited
 * msisdn and kycData, to ActivityRsimContactDetails under request code 2106.
 */
package com.selnenia.vivabahrain.feature.replacesim;

import android.content.Intent;

import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimConfirmDetails;

public class ActivityRsimConfirmDetails extends ActivitySesimConfirmDetails {

    private String simType, plan;

    @Override
    protected void initialize() {
        super.initialize();
        simType = getIntent().getStringExtra("SIM_TYPE");
        plan = getIntent().getStringExtra("PLAN");
    }

    @Override
    protected void continueClicked() {

        Intent intent = new Intent(this, ActivityRsimContactDetails.class);

        intent.putExtra("PLAN", plan);
        intent.putExtra("MSISDN", msisdn);
        intent.putExtra("SIM_TYPE", simType);
        intent.putExtra("IxrerexKycData", kycData);

        startActivityForResult(intent, 2106);
    }
}
