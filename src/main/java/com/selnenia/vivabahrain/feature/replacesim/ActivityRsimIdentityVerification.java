/*
 * Reuses the eSIM identity-verification screen for SIM replacement. It also carries SIM_TYPE and
 * PLAN from its intent, so the action button can pass them to
 * ActivityRsimIdentityVerificationHowTo with the inherited msisdn and idType.
 */
package com.selnenia.vivabahrain.feature.replacesim;

import android.content.Intent;

import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimIdentityVerification;

public class ActivityRsimIdentityVerification extends ActivitySesimIdentityVerification {

    private String simType;
    private String plan;


    @Override
    protected void onCreate() {
        super.onCreate();


        // Read after the parent's setup; each is null if the extra is absent.
        simType = getIntent().getStringExtra("SIM_TYPE");
        plan = getIntent().getStringExtra("PLAN");
    }

    @Override
    protected void onAct() {

        Intent intent = new Intent(this, ActivityRsimIdentityVerificationHowTo.class);
        intent.putExtra("PLAN", plan);
        intent.putExtra("MSISDN", msisdn);
        intent.putExtra("ID_TYPE", idType);
        intent.putExtra("SIM_TYPE", simType);

        startActivityForResult(intent, 2206);
    }
}
