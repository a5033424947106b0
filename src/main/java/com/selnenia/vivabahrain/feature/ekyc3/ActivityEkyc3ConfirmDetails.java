/*
 * Adapts the ekyc2 confirm-details screen to a guest device order: it shows the applicant info
 * held in the order and, on continue, validates the order for the session, applicant id and
 * selected number. A successful validation logs an event, picks the physical or eSIM-IA address
 * screen, settles the SIM card type in the order and saves a DELIVERY_DETAILS snapshot in the
 * background. Failures tagged "validateOrder" are handled in onError, which clears the applicant
 * info, opens an error page and resets the session when the error is not recoverable. Marking the
 * info as incorrect opens a lead-creation sheet for manual details instead.
 */
package com.selnenia.vivabahrain.feature.ekyc3;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2ConfirmDetails;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2LeadCreationSuccess;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogLeadCreation;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityEsimIaKyc3GuestAddressDetails;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ActivityEkyc3ConfirmDetails extends ActivityEkyc2ConfirmDetails {

    protected DeviceOrder deviceOrder;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result whose PHYSICAL_DELIVERY extra equals 1 bypasses the base handling entirely;
        // every other result, including null data, goes to super.
        if (data != null && data.hasExtra("PHYSICAL_DELIVERY") && data.getIntExtra("PHYSICAL_DELIVERY", 0) == 1) {
            // Physical delivery results are ignored here
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate() {
        if (getIntent() != null && getIntent().hasExtra("DeviceOrder")) {
            deviceOrder = getIntent().getParcelableExtra("DeviceOrder");
            sessionID = getIntent().getStringExtra("SESSIONID");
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
            clStepProgress = findViewById(R.id.clStepProgress);

            updateProgress();

            onPostCreate();
        } else {
            finish();
        }
    }

    @Override
    protected void onPreInitialize() {
        Properties properties = new Properties().putValue("user_type", vivaProfile.isLoggedIn() ? "Login" : "Guest");
        // When the field is not set yet, the order is read from the intent itself so the event can
        // still carry the SIM type.
        if (deviceOrder == null && getIntent() != null) {
            deviceOrder = getIntent().getParcelableExtra("DeviceOrder");
        }
        if (deviceOrder != null && deviceOrder.getSimCardType() != null) {
            properties = properties.putValue("sim_type", deviceOrder.getSimCardType().getEcomSegmentSimTypeCode());
        }
        Analytics.with(this).track("Ixrerex Completed", properties);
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
    protected void resetEkycSessionOrder() {
        new Thread(() -> DataAccess.getInstance().resetEkyc3DeviceOrderSession(false)).start();
    }

    @Override
    protected Ekyc2ActivityBase.Flow getFlow() {
        return Ekyc2ActivityBase.Flow.GUEST_DEVICE;
    }

    @Override
    protected Ekyc2SumSubInfo getSumSubInformation() {
        // May return null; isValidCheckSumSubInformation below is the check for that.
        return deviceOrder.getSumSubInfo();
    }

    @Override
    protected boolean isValidCheckSumSubInformation() {
        // False when the order is missing or its applicant info was cleared, as onError does after
        // a failed validation.
        return deviceOrder != null && deviceOrder.getSumSubInfo() != null;
    }

    @Override
    protected int getStepsSize() {
        return 9;
    }

    @Override
    protected int getCurrentStep() {
        // Step 4 of the 9 given by getStepsSize.
        return 4;
    }

    @Override
    protected void onContinue() {
        // Requires applicant info in the order, since getId is called on it directly; the activity
        // is passed as well, and onError below handles results tagged "validateOrder".
        Ekyc3DataHandler.getInstance().validateOrder(sessionID, deviceOrder.getSumSubInfo().getId(), deviceOrder.getSelectedNumber(), this, new Ekyc3DataHandler.IDataListener() {
            @Override
            public void onSuccess(Object data) {
                Properties properties = new Properties().putValue("user_type", vivaProfile.isLoggedIn() ? "Login" : "Guest");
                if (deviceOrder != null && deviceOrder.getSimCardType() != null) {
                    properties = properties.putValue("sim_type", deviceOrder.getSimCardType().getEcomSegmentSimTypeCode());
                }
                Analytics.with(ActivityEkyc3ConfirmDetails.this).track("Contact Details Confirmed", properties);

                // With a selected plan the route depends on the SIM type; without one it always
                // goes to the physical address screen and leaves the SIM type unchanged.
                if (deviceOrder.getSelectedPlan() != null) {
                    // Continue with physical sim flow
                    if (deviceOrder.getSimCardType() == null || deviceOrder.getSimCardType().isPhysicalSim()) {
                        // The SIM type is kept when ekyc2Data is null or lists no SIM types;
                        // otherwise it is replaced by ekyc2Data's physical type, so a null type
                        // with a non-empty list becomes that physical type.
                        deviceOrder.setSimCardType(ekyc2Data == null ? deviceOrder.getSimCardType() : ekyc2Data.getSimCardTypes().isEmpty() ? deviceOrder.getSimCardType() : ekyc2Data.getPhysicalSimCardType());
                        openEkyc3ActivityStep(ActivityEkyc3AddressDetails.class, deviceOrder, 2116);
                    } else {
                        // Continue with e-sim flow
                        deviceOrder.setSimCardType(ekyc2Data == null ? deviceOrder.getSimCardType() : ekyc2Data.getSimCardTypes().isEmpty() ? deviceOrder.getSimCardType() : ekyc2Data.getEsimIaCardType());
                        // Same fallback as above, but the replacement is ekyc2Data's eSIM-IA type
                        // and the IA guest address screen opens.
                        openEkyc3ActivityStep(ActivityEsimIaKyc3GuestAddressDetails.class, deviceOrder, 2116);
                    }
                } else {
                    openEkyc3ActivityStep(ActivityEkyc3AddressDetails.class, deviceOrder, 2116);
                }

                // A DELIVERY_DETAILS snapshot is taken once the SIM type is settled and saved in
                // the background.
                final String orderSnapshot = deviceOrder.toJSONString(DeviceOrder.SaveState.DELIVERY_DETAILS);
                // The string is captured before the thread starts, so the background save never
                // reads the order itself.
                new Thread(() -> DataAccess.getInstance().saveEkyc3DeviceOrderSession(orderSnapshot)).start();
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
    protected void onInformationNotCorrect() {
        showSheetLeadCreation();
    }

    @Override
    public <T> void onError(DataResult errorDataResult, Class<T> dataClass, String operationRef) {
        // Operations other than "validateOrder" get the base handling.
        if (operationRef.equalsIgnoreCase("validateOrder")) {
            // When preProcessResult returns true, the error is taken as handled and nothing else
            // happens here.
            if (!preProcessResult(errorDataResult)) {
                if (errorDataResult.failed()) {
                    if (errorDataResult.failedWithApiError()) {
                        // The session is reset only for non-recoverable errors, but the applicant
                        // info is cleared either way.
                        if (!errorDataResult.isRecoverableError()) {
                            resetEkycSessionOrder();
                        }
                        deviceOrder.setSumSubInfo(null);
                        // API errors give the error page their own title and body.
                        openEkyc2ErrorPage(errorDataResult.getApiError().errorTitle, errorDataResult.getApiError().errorBody);
                    } else if (errorDataResult.getMessage() != null && !errorDataResult.getMessage().isEmpty()) {
                        if (!errorDataResult.isRecoverableError()) {
                            resetEkycSessionOrder();
                        }
                        deviceOrder.setSumSubInfo(null);
                        // A plain message is shown with no title.
                        openEkyc2ErrorPage(null, errorDataResult.getMessage());
                    } else {
                        // A failure with neither an API error nor a message, or a result not
                        // marked failed, falls back to the generic dialog.
                        displayErrorDialog(errorDataResult);
                    }
                } else {
                    displayErrorDialog(errorDataResult);
                }
            }
        } else {
            super.onError(errorDataResult, dataClass, operationRef);
        }
    }

    private void showSheetLeadCreation() {
        // The sheet is prefilled with the applicant's full name, so the applicant info must be
        // present.
        new BottomSheetDialogLeadCreation(this, false, deviceOrder.getSumSubInfo().getFullname()).display(new BottomSheetDialogLeadCreation.IBottomSheetDialogLeadCreation() {
            @Override
            public void onSubmit(String fullName, String contactNumber, String email) {
                // Same submission as the "almost done" step: only onSuccess acts, opening the
                // lead-creation success screen.
                Ekyc3DataHandler.getInstance().submitManualDetails(sessionID, fullName, contactNumber, email, ActivityEkyc3ConfirmDetails.this, new Ekyc3DataHandler.IDataListener() {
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
}
