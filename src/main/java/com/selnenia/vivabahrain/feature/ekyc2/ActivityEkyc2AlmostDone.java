/*
 * Holds an Ixrerex controller built with this activity and a listener whose callbacks write
 * results onto the shared SIM order. Retrieved applicant data is stored and leads to the
 * confirm-details step, and a retrieved user ID is stored. Lead creation submits the manual
 * details with opening the lead-creation success step as its callback, and errors fall back to a
 * manual details sheet. Continue, and a later grant of every permission for request 20500, start
 * the KYC process; the controller is reset when the screen is destroyed.
 */
package com.selnenia.vivabahrain.feature.ekyc2;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ixrerex.controller.ControllerIxrerex;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

/**
 * Identity-document step: Continue starts the Ixrerex KYC process, and callbacks route the result to
 * the next step.
 */
public class ActivityEkyc2AlmostDone extends Ekyc2ActivityBase {

    /**
     * Created in a field initializer with this activity, so it exists before onPostCreate wires
     * Continue; the same instance is reset in onDestroy.
     */
    protected final ControllerIxrerex controllerIxrerex = ControllerIxrerex.getInstance(this, new ControllerIxrerex.IControllerIxrerex() {
        @Override
        public void onIxrerexSuccess(Ekyc2SumSubInfo ixrerexInfo) {
            onIxrerexApplicantDataRetrieved(ixrerexInfo);
        }

        @Override
        public void onMigrationIxrerexSuccess(Ekyc2SumSubInfo ixrerexInfo, String house, String road, String block, String floor, String city, String email) {

        }

        @Override
        public void onLeadCreation(String fullName, String contactNumber, String email) {
            // Submits with a null first argument and passes opening of the lead-creation success
            // step as the completion callback.
            submitManualDetails(null, fullName, contactNumber, email, () -> openEkyc2ActivityStep(ActivityEkyc2LeadCreationSuccess.class, 2105));
        }

        @Override
        public void onCancelLeadCreation() {

        }

        @Override
        public void onFailWithVpnConnected() {

        }

        @Override
        public void onFailWithRootedDevice() {

        }

        @Override
        public void onTokenRetrieved(String userId, String kycToken) {
            // Only the user ID is kept; the KYC token is not used on this screen.
            onIxrerexUserIdRetrieved(userId);
        }

        @Override
        public void onError(DataResult dataResult) {
            // Any Ixrerex error falls back to the manual confirm-details sheet.
            showSheetConfirmDetailsManual(null);
        }
    });

    private final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            continueClicked();
            Analytics.with(ActivityEkyc2AlmostDone.this).track("EKYC - I.D Continue Clicked");
        }
    };

    protected void onIxrerexApplicantDataRetrieved(Ekyc2SumSubInfo ixrerexInfo) {
        // The applicant information is stored on the order before the confirm-details step opens,
        // whatever the card type.
        simOrder.setSumsubInformation(ixrerexInfo);
        if (simOrder.getSimCardType() != null && simOrder.getSimCardType().isESimIA()) {
            openEkyc2ActivityStep(ActivityEkyc2ConfirmDetails.class, 2104);
        } else {
            openEkyc2ActivityStep(ActivityEkyc2ConfirmDetails.class, 2104);
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Continue is retried only if every permission was granted; a single denial returns
        // silently. An empty result array (interrupted request) returns silently as well.
        if (requestCode == 20500) {
            if (grantResults.length == 0) {
                return;
            }
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            // Reruns the same path as a tap on Continue.
            continueClicked();
        } else {
            // Other request codes keep the base class handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onSaveState(Bundle bundle) {
        super.onSaveState(bundle);
    }

    @Override
    protected void onRestoreState(Bundle bundle) {
        super.onRestoreState(bundle);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc2_almostdone;
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.ekyc_information_title;
    }

    @Override
    protected int getCurrentStep() {
        return 3;
    }

    @Override
    protected void onDestroy() {
        // Reset before the base teardown, because the controller was built with this activity and
        // its listener.
        controllerIxrerex.reset();
        super.onDestroy();
    }

    @Override
    protected void onPostCreate() {
        initialize();
    }

    protected void initialize() {
        findViewById(R.id.btnContinue).setOnClickListener(clickListenerContinue);
        // The description string is rendered as HTML into the text view.
        setTextViewHTML((TextView) findViewById(R.id.txtDescription), getString(R.string.ekyc2_information_description), null);
    }

    protected void onIxrerexUserIdRetrieved(String userId) {
        simOrder.setSumsubUserID(userId);
    }

    protected void continueClicked() {
        // The resident flag is true only when the order's user origin is RESIDENT.
        controllerIxrerex.startKycProcess(this, sessionID, simOrder.getUserOrigin().equals(SimOrder.UserOrigin.RESIDENT), this);
        // user_type reflects the login state, and sim_type is added only when a card type is on
        // the order.
        Properties properties = new Properties().putValue("user_type", (vivaProfile.isLoggedIn() ? "Login" : "Guest"));

        if (simOrder != null) {
            if (simOrder.getSimCardType() != null)
                properties.putValue("sim_type", simOrder.getSimCardType().getEcomSegmentSimTypeCode());
        }

        Analytics.with(this).track("Ixrerex Started", properties);
    }
}
