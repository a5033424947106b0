/*
 * Reuses the eSIM identity-verification screen for a termination case. onCreate lets the parent
 * set up first, then reads the ticket, user name and service plan from the intent. onAct forwards
 * those values and the inherited msisdn to the how-to screen, with the ID type fixed to "bahraini
 * id", under request code 2251.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import android.content.Intent;

import com.selnenia.vivabahrain.feature.helpcenter.model.SupportTicket;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimIdentityVerification;

public class ActivityCaseTerminationIdentityVerification extends ActivitySesimIdentityVerification {

    protected SupportTicket ticket;
    protected String userName;
    protected String servicePlan;

    @Override
    protected void onCreate() {
        super.onCreate();
        ticket = getIntent().getParcelableExtra("SupportTicket");
        userName = getIntent().getStringExtra("USERNAME");
        servicePlan = getIntent().getStringExtra("SERVICE_PLAN");
    }

    @Override
    protected void onAct()
    {
        Intent intent = new Intent(this, ActivityCaseTerminationIdentityVerificationHowTo.class);
        intent.putExtra("SupportTicket", ticket);
        intent.putExtra("USERNAME", userName);
        intent.putExtra("MSISDN", msisdn);
        intent.putExtra("SERVICE_PLAN", servicePlan);
        intent.putExtra("ID_TYPE", "bahraini id");

        startActivityForResult(intent, 2251);
    }
}
