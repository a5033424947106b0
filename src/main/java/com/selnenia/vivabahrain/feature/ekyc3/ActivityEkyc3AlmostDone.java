/*
 * Adapts the ekyc2 "almost done" step to a guest device order received through the intent, keeping
 * it across state saves. continueClicked starts the Ixrerex KYC process with this activity as its
 * listener and logs a start event. The callbacks onIxrerexUserIdRetrieved and
 * onIxrerexApplicantDataRetrieved write the user id and applicant info into the order; the second
 * also opens the confirm-details step with it. showSheetConfirmDetailsManual offers a
 * lead-creation sheet instead, whose submission sends the manual details for this session and
 * opens the lead-creation success screen.
 */
package com.selnenia.vivabahrain.feature.ekyc3;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2AlmostDone;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2LeadCreationSuccess;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogLeadCreation;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ActivityEkyc3AlmostDone extends ActivityEkyc2AlmostDone {

    protected DeviceOrder deviceOrder;

    @Override
    protected void onCreate() {
        if (getIntent() != null && getIntent().hasExtra("DeviceOrder")) {
            deviceOrder = getIntent().getParcelableExtra("DeviceOrder");
            sessionID = getIntent().getStringExtra("SESSIONID");
            // Ties the order to this activity's session before any later step uses it.
            deviceOrder.setSessionId(sessionID);
            ekyc2Data = getIntent().getParcelableExtra("Ekyc2Data");

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setToolbarTitle(getEkyc2ToolbarTitle(), true);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);


            viewProgressGuest = findViewById(R.id.viewProgressGuest);
            // Unlike the address step, both the guest and the logged-in progress views are looked
            // up here.
            viewProgressLoggedIn = findViewById(R.id.viewProgressLoggedIn);
            clStepProgress = findViewById(R.id.clStepProgress);
            updateProgress();

            onPostCreate();
        } else {
            // No order in the intent means nothing to work on, so the screen closes.
            finish();
        }
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        outState.putParcelable("DeviceOrder", deviceOrder);
    }

    @Override
    protected void onRestoreState(Bundle outState) {
        super.onRestoreState(outState);
        deviceOrder = outState.getParcelable("DeviceOrder");
    }

    @Override
    protected Ekyc2ActivityBase.Flow getFlow() {
        return Ekyc2ActivityBase.Flow.GUEST_DEVICE;
    }

    @Override
    protected int getStepsSize() {
        return 9;
    }

    @Override
    protected int getCurrentStep() {
        // Step 3 of the 9 given by getStepsSize.
        return 3;
    }

    @Override
    protected void onIxrerexApplicantDataRetrieved(Ekyc2SumSubInfo sumSubInfo) {
        // The applicant info must be in the order before the next step opens, since
        // confirm-details reads it from there.
        deviceOrder.setSumSubInfo(sumSubInfo);
        openEkyc3ActivityStep(ActivityEkyc3ConfirmDetails.class, deviceOrder, 2115);
    }

    @Override
    protected void resetEkycSessionOrder() {
        new Thread(() -> DataAccess.getInstance().resetEkyc3DeviceOrderSession(false)).start();
    }

    @Override
    protected void showSheetConfirmDetailsManual(String manualEntryTitleName) {
        new BottomSheetDialogLeadCreation(this, false, manualEntryTitleName).display(new BottomSheetDialogLeadCreation.IBottomSheetDialogLeadCreation() {
            @Override
            public void onSubmit(String fullName, String contactNumber, String email) {
                // Sends the sheet's entries against the current sessionID; only onSuccess acts,
                // opening the lead-creation success screen.
                Ekyc3DataHandler.getInstance().submitManualDetails(sessionID, fullName, contactNumber, email, ActivityEkyc3AlmostDone.this, new Ekyc3DataHandler.IDataListener() {
                    @Override
                    public void onSuccess(Object data) {
                        openEkyc2ActivityStep(ActivityEkyc2LeadCreationSuccess.class, 2105);
                    }

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onError(DataResult errorDataResult) {
                    }
                });
            }

            @Override
            public void onDismissed() {
            }
        });
    }

    @Override
    protected void onIxrerexUserIdRetrieved(String userId) {
        // Only records the id; the flow advances when the applicant data arrives.
        deviceOrder.setSumsubUserID(userId);
    }

    @Override
    protected void continueClicked() {
        // Passing this as the last argument routes the Ixrerex callbacks above back to this
        // activity.
        controllerIxrerex.startKycProcess(this, sessionID, false, this);

        // The start event is tracked right after the process is launched, without waiting for its
        // result.
        Properties properties = new Properties().putValue("user_type", vivaProfile.isLoggedIn() ? "Login" : "Guest");
        if (deviceOrder != null && deviceOrder.getSimCardType() != null) {
            properties = properties.putValue("sim_type", deviceOrder.getSimCardType().getEcomSegmentSimTypeCode());
        }
        Analytics.with(this).track("Ixrerex Started", properties);
    }
}
