/*
 * Extends the termination identity-verification screen for plan migration. After the parent's
 * onCreate it also reads the migrate-plan title and benefits. Its onAct opens
 * ActivityCaseMigrationIdentityVerificationHowTo with the inherited ticket and user details, a
 * fixed ID type and those plan extras.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import android.content.Intent;

import com.selnenia.vivabahrain.feature.helpcenter.model.MigratePlanBenefit;

import java.util.ArrayList;

public class ActivityCaseMigrationIdentityVerification extends ActivityCaseTerminationIdentityVerification {

    private String migratePlanTitle;
    private ArrayList<MigratePlanBenefit> migratePlanBenefits;

    @Override
    protected void onCreate(){
        super.onCreate();
        migratePlanTitle = getIntent().getStringExtra("MIGRATE_PLAN_TITLE");
        migratePlanBenefits = getIntent().getParcelableArrayListExtra("MIGRATE_PLAN_BENEFITS");
    }

    @Override
    protected void onAct(){
        Intent i = new Intent(this, ActivityCaseMigrationIdentityVerificationHowTo.class);
        i.putExtra("SupportTicket", ticket);
        i.putExtra("USERNAME", userName);
        i.putExtra("MSISDN", msisdn);
        i.putExtra("SERVICE_PLAN", servicePlan);
        // ID_TYPE is fixed to bahraini id; request code 2257.
        i.putExtra("ID_TYPE", "bahraini id");
        i.putExtra("MIGRATE_PLAN_TITLE", migratePlanTitle);
        i.putExtra("MIGRATE_PLAN_BENEFITS", migratePlanBenefits);
        startActivityForResult(i, 2257);
    }
}
