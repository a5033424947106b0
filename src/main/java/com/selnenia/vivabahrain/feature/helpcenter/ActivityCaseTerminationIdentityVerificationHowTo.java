/*
 * Runs the termination identity check on top of the eSIM how-to screen. onAct starts the
 * termination KYC process through the inherited controllerIxrerex. A returned applicant record
 * reaches onIxrerexApplicantDataRetrieved, which forwards the ticket, user data and
 * TerminationKycData to the order summary screen, while failures go through onIxrerexError. The
 * ticket, user name and service plan come from the intent in onCreate and are carried through
 * saved state next to the parent's own.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import android.content.Intent;
import android.os.Bundle;

import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.element.BottomSheetBaseError;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.helpcenter.model.SupportTicket;
import com.selnenia.vivabahrain.feature.helpcenter.model.TerminationKycData;
import com.selnenia.vivabahrain.feature.ixrerex.element.BottomSheetIxrerexControllerError;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimIdentityVerificationHowTo;

public class ActivityCaseTerminationIdentityVerificationHowTo extends ActivitySesimIdentityVerificationHowTo {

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
    protected void onSaveState(Bundle savedInstanceState) {
        // Calling super first keeps whatever the parent writes to the same bundle. The keys match
        // the intent extras read in onCreate, so restored and fresh instances read the same
        // values.
        super.onSaveState(savedInstanceState);
        savedInstanceState.putParcelable("SupportTicket", ticket);
        savedInstanceState.putString("USERNAME", userName);
        savedInstanceState.putString("SERVICE_PLAN", servicePlan);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {
        super.onRestoreState(savedInstanceState);
        ticket = savedInstanceState.getParcelable("SupportTicket");
        userName = savedInstanceState.getString("USERNAME");
        servicePlan = savedInstanceState.getString("SERVICE_PLAN");
    }

    @Override
    protected void onIxrerexApplicantDataRetrieved(Ekyc2SumSubInfo info) {
        // Any result that is not TerminationKycData, including null because instanceof is false
        // for null, is reported as KYC_EXTRACTION_FAILED through the same error path as other
        // failures.
        if (info instanceof TerminationKycData) {
            TerminationKycData data = (TerminationKycData) info;

            Intent intent = new Intent(this, ActivityCaseTerminationOrderSummary.class);
            intent.putExtra("SupportTicket", ticket);
            intent.putExtra("USERNAME", userName);
            intent.putExtra("MSISDN", msisdn);
            intent.putExtra("SERVICE_PLAN", servicePlan);
            intent.putExtra("TerminationKycData", data);
            startActivityForResult(intent, 2252);
        } else {
            onIxrerexError(new DataResult(DataResult.DATACODE.KYC_EXTRACTION_FAILED));
        }
    }

    @Override
    protected void onIxrerexError(DataResult result)
    {
        BottomSheetIxrerexControllerError sheet = getBottomSheetIxrerexControllerError(result);
        // A null sheet means getBottomSheetIxrerexControllerError has already launched the
        // request-failed screen, so no sheet is shown.
        if (sheet == null)
            return;

        sheet.display(null, null, new BottomSheetBaseError.BottomSheetErrorListener<BottomSheetIxrerexControllerError.LayoutView>() {
            @Override
            public void onActMain(BottomSheetIxrerexControllerError.LayoutView result) {
                // Both buttons act only when the sheet reports GENERAL_IXREREX_ERROR: the main one
                // retries by calling onAct again, and the secondary one opens the contact-support
                // sheet. For any other layout the press does nothing here.
                if (result.equals(BottomSheetIxrerexControllerError.LayoutView.GENERAL_IXREREX_ERROR)) {
                    onAct();
                }
            }

            @Override
            public void onActSecondary(BottomSheetIxrerexControllerError.LayoutView result) {
                if (result.equals(BottomSheetIxrerexControllerError.LayoutView.GENERAL_IXREREX_ERROR)) {
                    showContactSupportSheet();
                }
            }
        });
    }

    @Override
    protected BottomSheetIxrerexControllerError getBottomSheetIxrerexControllerError(DataResult result)
    {
        // The checks run in order: ID info mismatch, then expired ID, then wrong ID type, each
        // mapped to its own eSIM switch sheet.
        if (result.isKycIdInfoMisMatch())
        {
            return new BottomSheetIxrerexControllerError(this, BottomSheetIxrerexControllerError.LayoutView.ESIM_SWITCH_ID_INFO_MISMATCH);
        }
        else if (result.isKycIdExpired())
        {
            return new BottomSheetIxrerexControllerError(this, BottomSheetIxrerexControllerError.LayoutView.ESIM_SWITCH_ID_EXPIRED);
        }
        else if (result.isKycWrongIdType())
        {
            return new BottomSheetIxrerexControllerError(this, BottomSheetIxrerexControllerError.LayoutView.ESIM_SWITCH_ID_WRONG_TYPE);
        }
        else
        {
            //Display the termination request failed screen.
            Intent intent = new Intent(this, ActivityCaseTerminationRequestFailed.class);
            // Any other failure starts the termination request-failed screen under request code
            // 2253 as a side effect and falls through to return null.
            startActivityForResult(intent, 2253);
        }

        return null;
    }

    @Override
    protected void onAct()
    {
        // Retrying from the error sheet calls this again and restarts the process with the same
        // inherited msisdn.
        controllerIxrerex.startTerminationKycProcess(this, msisdn, this);
    }
}
