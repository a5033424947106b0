/*
 * Shows the identity details read from the order's SumSub information and lets the user either
 * confirm them or ask to correct them. On confirmation it validates the order and routes to the
 * next step. The SimOrder comes from the inherited state or, if that is null, from the "SimOrder"
 * intent extra in onPreInitialize, which runs before onPostCreate builds the screen. After a
 * successful validation, HBB orders and eSIM-IA orders with no fingerprint requirement go to the
 * address page, eSIM-IA orders needing a fingerprint go to the fingerprint step, and the rest
 * default to the physical SIM type. Validation errors offer dropping the cashback promo or
 * switching to physical delivery.
 */
package com.selnenia.vivabahrain.feature.ekyc2;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.element.BottomSheetBaseError;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityEsimIaAlmostDoneGuestFingerprint;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetEsimIaError;
import com.selnenia.vivabahrain.feature.home5gbb.element.BottomSheetPromoCashbackError;
import com.selnenia.vivabahrain.feature.onyx.controller.ControllerOnyxFingerprint;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ActivityEkyc2ConfirmDetails extends Ekyc2ActivityBase {
    /**
     * Continue button handler; it routes to continueClicked, which starts validation and records
     * the confirmation event.
     */
    private final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            continueClicked();
        }
    };
    /**
     * Handler for the "click here" link, which opens the manual correction sheet.
     */
    private final OnSingleClickListener clickListenerClickHere = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            clickHereClicked();

        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A returning step may ask to fall back to physical SIM delivery
        if (data != null && data.hasExtra("PHYSICAL_DELIVERY") && data.getIntExtra("PHYSICAL_DELIVERY", 0) == 1) {
            // Only an extra value of exactly 1 triggers the fallback, since a missing value reads
            // as 0. Setting the physical card type first means onContinue, passed as the callback
            // to changeSimTypeCard, revalidates the order as a physical one.
            simOrder.setSimCardType(ekyc2Data.getPhysicalSimCardType());
            changeSimTypeCard(this::onContinue);
            // Returning here keeps this result away from the base class handling.
            return;
        }
        // Any other result, including one with a null intent, is left to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc2_confirmdetails;
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.ekyc2_ixrerex_confirming_details;
    }

    @Override
    protected void onPostCreate() {
        initialize();
    }

    @Override
    protected void onPreInitialize() {
        // Uses the same user_type and sim_type properties as the success event in onContinue.
        // sim_type is added only when a card type is known, so the event still fires with just
        // user_type when no order is present.
        Properties properties = new Properties().putValue("user_type", vivaProfile.isLoggedIn() ? "Login" : "Guest");
        // The intent extra is read only while simOrder is still null, so an order that is already
        // held takes precedence over the launching intent.
        if (simOrder == null) {
            if (getIntent() != null)
                simOrder = getIntent().getParcelableExtra("SimOrder");
        }
        if (simOrder != null && simOrder.getSimCardType() != null) {
            properties.putValue("sim_type", simOrder.getSimCardType().getEcomSegmentSimTypeCode());
        }
        Analytics.with(this).track("Ixrerex Completed", properties);
    }

    private void initialize() {
        // Without SumSub data there is nothing to confirm, so a non-recoverable error is shown and
        // dismissing it halts the order. In that case the click listeners are never attached.
        if (!isValidCheckSumSubInformation()) {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::haltOrder);
            return;
        }
        findViewById(R.id.txtClickHere).setOnClickListener(this.clickListenerClickHere);
        findViewById(R.id.btnContinue).setOnClickListener(this.clickListenerContinue);

        ((TextView) findViewById(R.id.txtFullNameValue)).setText(getSumSubInformation().getFullname());
        ((TextView) findViewById(R.id.txtBirthDateValue)).setText(getSumSubInformation().getDateOfBirth());
        ((TextView) findViewById(R.id.txtNationalityValue)).setText(getSumSubInformation().getNationality());
        ((TextView) findViewById(R.id.txtIDNumberValue)).setText(getSumSubInformation().getId());
        ((TextView) findViewById(R.id.txtExpiryValue)).setText(getSumSubInformation().getExpiryDate());
    }

    /**
     * Assumes simOrder is non-null; initialize calls it only after isValidCheckSumSubInformation
     * has passed.
     */
    protected Ekyc2SumSubInfo getSumSubInformation() {
        return simOrder.getSumsubInformation();
    }

    protected boolean isValidCheckSumSubInformation() {
        return simOrder != null && simOrder.getSumsubInformation() != null;
    }


    protected void onContinue() {
        // Everything after validation happens in these callbacks; validateOrder is asked with
        // true.
        validateOrder(true, new Ekyc2ActivityBase.IApiResultListener() {
            @Override
            public void onSuccess() {
                Properties properties = new Properties().putValue("user_type", vivaProfile.isLoggedIn() ? "Login" : "Guest");
                if (simOrder != null && simOrder.getSimCardType() != null) {
                    properties.putValue("sim_type", simOrder.getSimCardType().getEcomSegmentSimTypeCode());
                }
                Analytics.with(ActivityEkyc2ConfirmDetails.this).track("Contact Details Confirmed", properties);
                // HBB orders always take the physical card type, replacing any type already set,
                // and then go to the address page. A null ekyc2Data leaves the type null.
                if (simOrder.getSimType() != null && simOrder.getSimType().equals(SimOrder.SimType.HBB)) {
                    simOrder.setSimCardType(ekyc2Data != null ? ekyc2Data.getPhysicalSimCardType() : null);
                    openKyc2AddressPage();
                } else {
                    if (simOrder.getSimCardType() != null && simOrder.getSimCardType().isESimIA()) {
                        // Missing SumSub data at this point is treated as non-recoverable, just as
                        // in initialize.
                        if (simOrder.getSumsubInformation() == null) {
                            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, () -> haltOrder());
                        } else if (simOrder.getSumsubInformation().getFingerprintRequired().equals(ControllerOnyxFingerprint.FingerprintRequired.NONE)) {
                            // A fingerprint requirement of NONE skips the fingerprint step and
                            // goes straight to the address page.
                            openKyc2AddressPage();
                        } else {
                            // Any other fingerprint requirement opens the fingerprint step with
                            // request code 2183.
                            openEkyc2ActivityStep(ActivityEsimIaAlmostDoneGuestFingerprint.class, 2183);
                        }
                    } else {
                        // Orders that are not eSIM-IA and have no card type default to the
                        // physical one; a type that is already set is kept.
                        if (simOrder.getSimCardType() == null) {
                            simOrder.setSimCardType(ekyc2Data != null ? ekyc2Data.getPhysicalSimCardType() : null);
                        }
                        openKyc2AddressPage();
                    }
                }
            }

            @Override
            public void onError(DataResult dataResult) {
                // A disallowed HBB cashback can be recovered from. The main action sets the
                // cashback promo to 0 and reruns onContinue, so validation is retried without it.
                if (dataResult.isUnallowedHbbCashback()) {
                    BottomSheetPromoCashbackError bottomSheetPromoCashbackError = new BottomSheetPromoCashbackError(ActivityEkyc2ConfirmDetails.this, BottomSheetPromoCashbackError.LayoutView.CASHBACK_ELIGIBILITY_ERROR);
                    bottomSheetPromoCashbackError.display(null, null, new BottomSheetBaseError.BottomSheetErrorListener<BottomSheetPromoCashbackError.LayoutView>() {
                        @Override
                        public void onActMain(BottomSheetPromoCashbackError.LayoutView layoutView) {
                            simOrder.getHbbOrder().setCashbackPromo(0);
                            onContinue();
                        }

                        @Override
                        public void onActSecondary(BottomSheetPromoCashbackError.LayoutView layoutView) {

                        }
                    });
                } else {
                    // Every other error shows the eSIM error sheet in its MAXED_OUT_ESIMS state,
                    // with the physical card's subtitle when a physical type exists.
                    final BottomSheetEsimIaError errSheet = new BottomSheetEsimIaError(ActivityEkyc2ConfirmDetails.this, BottomSheetEsimIaError.LayoutView.FINAL);
                    errSheet.display(BottomSheetEsimIaError.ViewState.MAXED_OUT_ESIMS, ekyc2Data.getPhysicalSimCardType() == null ? null : ekyc2Data.getPhysicalSimCardType().getSubTitle(), null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                        @Override
                        public void onTryAgain() {

                        }

                        @Override
                        public void onContactUs() {

                        }

                        @Override
                        public void onPhysicalDelivery() {
                            // Unlike the result path in onActivityResult, the callback here opens
                            // the address page directly instead of rerunning onContinue.
                            simOrder.setSimCardType(ekyc2Data != null ? ekyc2Data.getPhysicalSimCardType() : null);
                            changeSimTypeCard(() -> openKyc2AddressPage());
                        }
                    });
                }
            }
        });

    }


    protected void onInformationNotCorrect() {
        // Prefills the correction sheet with the SumSub full name, so SumSub data must be present.
        showSheetConfirmDetailsManual(simOrder.getSumsubInformation().getFullname());
    }

    private void clickHereClicked() {
        onInformationNotCorrect();

        // The edit event is tracked after the sheet has been requested.
        Analytics.with(this).track("EKYC - Edit Details Clicked");
    }

    private void continueClicked() {
        onContinue();
        // Tracked on every click, whatever the later validation outcome.
        Analytics.with(this).track("EKYC - User Details Confirmed");
    }

    @Override
    protected int getCurrentStep() {
        return 3;
    }
}
