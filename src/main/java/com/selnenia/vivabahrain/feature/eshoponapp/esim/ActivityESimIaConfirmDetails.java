/*
 * Confirms contact details in an eSIM ordering flow by reusing the ekyc2 confirm-details screen,
 * restyling its toolbar and fixing its flow settings. On continue it validates the order, tracks
 * an analytics event, then opens either the fingerprint step or the signature step depending on
 * the order's flow path and its sumsub information. A face-ID failure or CPR mismatch shows an
 * error sheet. Its retry finishes this activity with a TRY_IXREREX_AGAIN result, and the retry
 * count from the launching intent decides whether the CPR sheet still offers a retry. Activity
 * results carrying PHYSICAL_DELIVERY set to 1 are not passed to the base class.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2ConfirmDetails;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogLeadCreation;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaCart;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetEsimIaError;
import com.selnenia.vivabahrain.feature.onyx.controller.ControllerOnyxFingerprint;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ActivityESimIaConfirmDetails extends ActivityEkyc2ConfirmDetails {

    /**
     * Starts at 1 and is replaced in onPreInitialize. At 3 or more the CPR mismatch sheet uses the
     * FINAL layout, so a count of 2 gives WITH_RETRY and 3 gives FINAL.
     */
    protected int ixrerexRetryCount = 1;

    @Override
    protected void onPreInitialize() {
        // The base setup runs first, and the lines after it only adjust the toolbar, app bar and
        // step progress views.
        super.onPreInitialize();
        ((Toolbar) findViewById(R.id.toolbar)).setNavigationIcon(R.drawable.ic_toolbar_back);
        findViewById(R.id.appBarLayout).setBackgroundResource(R.color.colorPrimary);
        // The step progress strip is hidden on this screen.
        findViewById(R.id.clStepProgress).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txtToolbarTitle)).setTextColor(ContextCompat.getColor(this, R.color.colorwhite));

        // Falls back to 1 when the launching intent has no such extra.
        ixrerexRetryCount = getIntent().getIntExtra("IXREREX_RETRY_COUNT", 1);

    }

    @Override
    protected int getCurrentStep() {
        // Reports a fixed step number to the base flow.
        return 3;
    }

    @Override
    protected Ekyc2ActivityBase.Flow getFlow() {
        return Ekyc2ActivityBase.Flow.LOGGED_IN_PLAN_ONLY;
    }

    @Override
    protected boolean isEkycDataRecoverable() {
        // Tells the base screen that ekyc data can be recovered and, in the next override, that it
        // is not required.
        return true;
    }

    @Override
    protected boolean requireEkycData() {
        return false;
    }

    @Override
    protected Ekyc2SumSubInfo getSumSubInformation() {
        // Reads straight from simOrder without a null check; the sumsub null test lives in
        // isValidCheckSumSubInformation and onContinue.
        return simOrder.getSumsubInformation();
    }

    @Override
    protected boolean isValidCheckSumSubInformation() {
        return simOrder.getSumsubInformation() != null;
    }

    @Override
    protected void showSheetConfirmDetailsManual(String prefilledName) {
        // The sheet is told whether the user origin is RESIDENT. Both dismissing and submitting
        // halt the order, and the submitted name, number and email are not used here.
        new BottomSheetDialogLeadCreation(
                this,
                simOrder.getUserOrigin().equals(SimOrder.UserOrigin.RESIDENT),
                prefilledName
        ).display(new BottomSheetDialogLeadCreation.IBottomSheetDialogLeadCreation() {
            @Override
            public void onDismissed() {
                haltOrder();
            }

            @Override
            public void onSubmit(String name, String contactNumber, String email) {
                haltOrder();
            }
        });
    }

    private void openCart(boolean isDirectCpr) {
        // CAN_GO_BACK is added only for a direct CPR call. The cart opens as an ekyc3 step with a
        // new DeviceOrder and request code 2127.
        Intent i = new Intent(this, ActivityEoaCart.class);
        if (isDirectCpr) {
            i.putExtra("CAN_GO_BACK", true);
        }
        openEkyc3ActivityStep(i, new DeviceOrder(), 2127);
    }

    @Override
    protected void onContinue() {
        // Analytics and navigation run only after validation succeeds; failures are routed to
        // onError below.
        validateOrder(true, new Ekyc2ActivityBase.IApiResultListener() {
            @Override
            public void onSuccess() {

                // user_type is "Login" or "Guest" from the profile's login state.
                Properties props = new Properties().putValue("user_type", vivaProfile.isLoggedIn() ? "Login" : "Guest");
                // sim_type is added only when both the order and its SIM card type are present.
                if (simOrder != null && simOrder.getSimCardType() != null) {
                    props = props.putValue("sim_type", simOrder.getSimCardType().getEcomSegmentSimTypeCode());
                }

                Analytics.with(ActivityESimIaConfirmDetails.this).track("Contact Details Confirmed", props);

                // A missing sumsub record ends the flow, and closing the error dialog halts the
                // order.
                if (simOrder.getSumsubInformation() == null) {
                    displayErrorDialog(R.string.ekyc2_err_nonrecoverable, () -> haltOrder());
                    return;
                }

                // The fingerprint step opens only when the flow path is not ACTIVATE_SIM and
                // fingerprint use is not NONE. An ACTIVATE_SIM order therefore goes straight to
                // the signature step.
                if (!simOrder.getFlowPath().equals(SimOrder.FlowPath.ACTIVATE_SIM) && !simOrder.getSumsubInformation().getFingerprintRequired().equals(ControllerOnyxFingerprint.FingerprintRequired.NONE)) {
                    openEkyc2ActivityStep(ActivityEsimIaAlmostDoneFingerprint.class, 2183);
                    return;
                }

                openEkyc2ActivityStep(ActivityEsimIaSignature.class, 2184);
            }

            @Override
            public void onError(DataResult result) {
                // For a face-ID failure the sheet offers only a retry.
                if (result.isFaceIdVerificationFailed()) {
                    new BottomSheetEsimIaError(
                            ActivityESimIaConfirmDetails.this,
                            BottomSheetEsimIaError.LayoutView.ONLY_RETRY
                    ).display(
                            BottomSheetEsimIaError.ViewState.FACE_ID_VERIFICATION,
                            null,
                            null,
                            new BottomSheetEsimIaError.FingerprintErrorListener() {
                                @Override
                                public void onTryAgain() {

                                    // The caller gets TRY_IXREREX_AGAIN set to 1 and can restart
                                    // the check from there.
                                    Intent data = new Intent();
                                    data.putExtra("TRY_IXREREX_AGAIN", 1);

                                    finishWithIntent(data);
                                }

                                @Override
                                public void onPhysicalDelivery() {

                                }

                                @Override
                                public void onContactUs() {

                                }
                            }
                    );
                }
                // This is a separate if rather than an else, so it is tested even after a face-ID
                // sheet is shown.
                if (result.isCprMismatch()) {
                    new BottomSheetEsimIaError(
                            ActivityESimIaConfirmDetails.this,
                            ixrerexRetryCount >= 3 ? BottomSheetEsimIaError.LayoutView.FINAL : BottomSheetEsimIaError.LayoutView.WITH_RETRY
                    ).display(
                            BottomSheetEsimIaError.ViewState.CPR_MISMATCH,
                            ekyc2Data.getPhysicalSimCardType() == null ? null : ekyc2Data.getPhysicalSimCardType().getSubTitle(),
                            null,
                            new BottomSheetEsimIaError.FingerprintErrorListener() {
                                @Override
                                public void onTryAgain() {

                                    Intent data = new Intent();
                                    data.putExtra("TRY_IXREREX_AGAIN", 1);

                                    finishWithIntent(data);
                                }

                                @Override
                                public void onPhysicalDelivery() {
                                    // Physical delivery opens the cart without the CAN_GO_BACK
                                    // extra.
                                    openCart(false);
                                }

                                @Override
                                public void onContactUs() {

                                }
                            }
                    );
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // Results flagged for physical delivery are not passed on to the base flow
        if (data != null && data.hasExtra("PHYSICAL_DELIVERY")) {
            // Only a value of 1 stops the result; a missing extra or any other value reaches the
            // base handler.
            int value = data.getIntExtra("PHYSICAL_DELIVERY", 0);
            if (value == 1) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
