/*
 * Migration version of the termination identity-verification how-to screen. It takes the target
 * plan title and benefit list from the launching intent and keeps them across state save and
 * restore. Once the identity check returns migration KYC data, it forwards them to the migration
 * order summary, together with the inherited ticket, user name, MSISDN and service plan. Failures
 * become one of three ID error sheets. Any other error opens the request-failed screen and shows
 * no sheet.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import android.content.Intent;
import android.os.Bundle;

import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.element.BottomSheetBaseError;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.helpcenter.model.MigratePlanBenefit;
import com.selnenia.vivabahrain.feature.helpcenter.model.MigrationKycData;
import com.selnenia.vivabahrain.feature.ixrerex.element.BottomSheetIxrerexControllerError;

import java.util.ArrayList;

public class ActivityCaseMigrationIdentityVerificationHowTo extends ActivityCaseTerminationIdentityVerificationHowTo {

    private String migratePlanTitle;
    private ArrayList<MigratePlanBenefit> migratePlanBenefits;


    @Override
    protected void onCreate() {
        super.onCreate();
        migratePlanTitle = getIntent().getStringExtra("MIGRATE_PLAN_TITLE");
        migratePlanBenefits = getIntent().getParcelableArrayListExtra("MIGRATE_PLAN_BENEFITS");
        // An absent extra becomes an empty list, so the order summary always gets a non-null list
        // from a fresh start.
        if (migratePlanBenefits == null)
            migratePlanBenefits = new ArrayList<>();
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        // These saved keys differ from the intent extra keys, so onRestoreState must read back
        // exactly "PLAN_TITLE" and "MigratePlanBenefitLIST".
        outState.putString("PLAN_TITLE", migratePlanTitle);
        outState.putParcelableArrayList("MigratePlanBenefitLIST", migratePlanBenefits);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        migratePlanTitle = savedInstanceState.getString("PLAN_TITLE");
        migratePlanBenefits = savedInstanceState.getParcelableArrayList("MigratePlanBenefitLIST");

    }

    @Override
    protected void onIxrerexApplicantDataRetrieved(Ekyc2SumSubInfo ixrerexApplicantData) {
        // Only a MigrationKycData result carries what the order summary needs. Any other applicant
        // data is turned into a KYC_EXTRACTION_FAILED result and goes through the same error path
        // as other failures.
        if (ixrerexApplicantData instanceof MigrationKycData) {
            MigrationKycData kycData = (MigrationKycData) ixrerexApplicantData;
            Intent i = new Intent(this, ActivityCaseMigrationOrderSummary.class);
            i.putExtra("SupportTicket", ticket);
            i.putExtra("USERNAME", userName);
            i.putExtra("MSISDN", msisdn);
            i.putExtra("SERVICE_PLAN", servicePlan);
            i.putExtra("MIGRATE_PLAN_TITLE", migratePlanTitle);
            i.putExtra("MIGRATE_PLAN_BENEFITS", migratePlanBenefits);
            i.putExtra("MigrationKycData", kycData);
            // The summary is started for a result under request code 2258, with the plan title,
            // benefits and KYC data passed along unchanged.
            startActivityForResult(i, 2258);
        } else
            onIxrerexError(new DataResult(DataResult.DATACODE.KYC_EXTRACTION_FAILED));
    }

    @Override
    protected void onIxrerexError(DataResult result) {
        BottomSheetIxrerexControllerError ixrerexError = getBottomSheetIxrerexControllerError(result);
        if (ixrerexError == null)
            return;
        // Both buttons act only for GENERAL_IXREREX_ERROR: the primary one retries through onAct
        // and the secondary one opens contact support. The three ESIM_SWITCH layouts chosen below
        // trigger neither.
        ixrerexError.display(null, null, new BottomSheetBaseError.BottomSheetErrorListener<BottomSheetIxrerexControllerError.LayoutView>() {
            @Override
            public void onActMain(BottomSheetIxrerexControllerError.LayoutView layoutView) {
                if (layoutView.equals(BottomSheetIxrerexControllerError.LayoutView.GENERAL_IXREREX_ERROR))
                    onAct();
            }

            @Override
            public void onActSecondary(BottomSheetIxrerexControllerError.LayoutView layoutView) {
                if (layoutView.equals(BottomSheetIxrerexControllerError.LayoutView.GENERAL_IXREREX_ERROR))
                    showContactSupportSheet();
            }
        });
    }

    @Override
    protected BottomSheetIxrerexControllerError getBottomSheetIxrerexControllerError(DataResult dataResult) {
        // The checks run in a fixed order (mismatch, expired, wrong type), and the first flag that
        // matches picks the layout.
        if (dataResult.isKycIdInfoMisMatch())
            return new BottomSheetIxrerexControllerError(this, BottomSheetIxrerexControllerError.LayoutView.ESIM_SWITCH_ID_INFO_MISMATCH);

        if (dataResult.isKycIdExpired())
            return new BottomSheetIxrerexControllerError(this, BottomSheetIxrerexControllerError.LayoutView.ESIM_SWITCH_ID_EXPIRED);

        if (dataResult.isKycWrongIdType())
            return new BottomSheetIxrerexControllerError(this, BottomSheetIxrerexControllerError.LayoutView.ESIM_SWITCH_ID_WRONG_TYPE);

        // This lookup has a side effect: it opens the failed screen and returns null, so
        // onIxrerexError shows no sheet.
        Intent i = new Intent(this, ActivityCaseMigrationRequestFailed.class);
        startActivityForResult(i, 2259);

        return null;
    }

    @Override
    protected void onAct() {
        // Retrying restarts the migration KYC flow for the same MSISDN, passing this activity in
        // both positions.
        controllerIxrerex.startMigrationKycProcess(this, msisdn, this);

    }
}
