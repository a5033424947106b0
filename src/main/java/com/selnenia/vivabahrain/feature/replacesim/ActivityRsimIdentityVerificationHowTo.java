/*
 * Runs the identity check for a SIM replacement. onAct starts the KYC process through
 * controllerIxrerex with the MSISDN, and onIxrerexApplicantDataRetrieved sends an IxrerexKycData
 * result to ActivityRsimConfirmDetails along with the plan, MSISDN and SIM type.
 */
package com.selnenia.vivabahrain.feature.replacesim;

import android.content.Intent;

import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimIdentityVerificationHowTo;
import com.selnenia.vivabahrain.feature.switchtoesim.model.IxrerexKycData;

public class ActivityRsimIdentityVerificationHowTo extends ActivitySesimIdentityVerificationHowTo {

    private String simType;
    private String plan;


    @Override
    protected void onCreate() {
        super.onCreate();
        // Stored only to be forwarded to the confirmation screen.
        simType = getIntent().getStringExtra("SIM_TYPE");
        plan = getIntent().getStringExtra("PLAN");
    }

    @Override
    protected void onIxrerexApplicantDataRetrieved(Ekyc2SumSubInfo ixrerexKycData) {

        // Only a IxrerexKycData result moves on to confirmation. Any other subtype, or null, is
        // reported as KYC_EXTRACTION_FAILED.
        if (ixrerexKycData instanceof IxrerexKycData) {

            IxrerexKycData kycData = (IxrerexKycData) ixrerexKycData;

            Intent intent = new Intent(this, ActivityRsimConfirmDetails.class);
            intent.putExtra("PLAN", plan);
            intent.putExtra("MSISDN", msisdn);
            intent.putExtra("SIM_TYPE", simType);
            intent.putExtra("IxrerexKycData", kycData);

            // The confirmation screen is opened with request code 2207.
            startActivityForResult(intent, 2207);

        } else {

            onIxrerexError(new DataResult(DataResult.DATACODE.KYC_EXTRACTION_FAILED));
        }
    }

    @Override
    protected void onAct() {

        // Passes this activity both as the context and as the third argument.
        controllerIxrerex.startSimReplaceKycProcess(this, msisdn, this);

    }

}
