/*
 * Runs the identity-check step of the switch. onCreate binds the step-progress views, calls
 * onPreInitialize, then onPostCreate, which reads the line, plan and offer extras and wires
 * Continue. Continue starts the KYC flow in controllerIxrerex, whose callbacks drive the rest.
 * Known KYC errors open a matching error sheet whose Try Again restarts the flow. A migration
 * success caches the returned address and email, then onIxrerexApplicantDataRetrieved forwards
 * everything to the confirm screen.
 */
package com.selnenia.vivabahrain.feature.billnudging;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.billnudging.element.BottomSheetP2PError;
import com.selnenia.vivabahrain.feature.billnudging.model.NudgePlan;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2AlmostDone;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.ixrerex.controller.ControllerIxrerex;
import com.selnenia.vivabahrain.feature.promisepay.element.BottomSheetContact;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

/**
 * Identity-check step of the switch, built on ActivityEkyc2AlmostDone and driven by
 * ControllerIxrerex. On success it forwards the plan, line, offer text, address and email to
 * ActivityP2PConfirmDetails.
 */
public class ActivityP2PVerification extends ActivityEkyc2AlmostDone {
    /**
     * The plan, line and offer text come from the intent in onPostCreate. The address fields and
     * email start null and are filled only by onMigrationIxrerexSuccess.
     */
    private NudgePlan selectedPlan;
    private String lineNumber = null;
    private String offerText = null;
    private String userId = null;
    private String ixrerexToken = null;
    /**
     * Counts CPR mismatches reported during this activity's life, and never resets, so retries
     * accumulate toward the final mismatch sheet.
     */
    private int cprMismatchCount = 0;
    private String house = null;
    private String road = null;
    private String block = null;
    private String floor = null;
    private String city = null;
    private String email = null;

    /**
     * Try Again re-runs the whole KYC flow through continueClicked. Customer support opens the
     * same contact sheet as the failed-switch screen.
     */
    private final BottomSheetP2PError.IP2PListener listenerP2P = new BottomSheetP2PError.IP2PListener() {
        @Override
        public void onTryAgain() {
            continueClicked();
        }

        @Override
        public void onCustomerSupport() {
            BottomSheetContact bottomSheetContact = new BottomSheetContact(ActivityP2PVerification.this);
            bottomSheetContact.display(new BottomSheetContact.ContactUsFullListener() {
                @Override
                public void onCall() {
                    makeCall("555");
                }

                @Override
                public void onWhatsapp() {
                    openWhatsapp("+15555550100");
                }

                @Override
                public void onBot() {
                    openLiveChat("prepaid to postpaid");
                }
            });
        }
    };

    /**
     * Created as a field initializer, so the callbacks are registered when the activity object is
     * built, before onCreate runs.
     */
    protected final ControllerIxrerex controllerIxrerex = ControllerIxrerex.getInstance(this, new ControllerIxrerex.IControllerIxrerex() {
        @Override
        public void onTokenRetrieved(final String userId, final String ixrerexToken) {
            ActivityP2PVerification.this.userId = userId;
            ActivityP2PVerification.this.ixrerexToken = ixrerexToken;
        }

        @Override
        public void onIxrerexSuccess(Ekyc2SumSubInfo info) {
        }

        @Override
        public void onError(final DataResult result) {
            // Only a P2PKycError in the result data opens a sheet. A failure carrying any other
            // data shows nothing here.
            if (result.getData() instanceof ControllerIxrerex.P2PKycError) {
                final ControllerIxrerex.P2PKycError error = (ControllerIxrerex.P2PKycError) result.getData();

                switch (error) {
                    case CPR_EXPIRED:
                        new BottomSheetP2PError(ActivityP2PVerification.this, BottomSheetP2PError.LayoutView.CPR_EXPIRED).display(listenerP2P);
                        break;
                    case CPR_MISMATCH:
                        // The count goes up before it is compared. Mismatches one to three show
                        // CPR_MISMATCH, and the fourth and every later one shows
                        // CPR_MISMATCH_FINAL.
                        cprMismatchCount++;
                        new BottomSheetP2PError(ActivityP2PVerification.this, cprMismatchCount > 3 ?
                                BottomSheetP2PError.LayoutView.CPR_MISMATCH_FINAL : BottomSheetP2PError.LayoutView.CPR_MISMATCH).display(listenerP2P);
                        break;
                    case KYC_EXTRACTION_FAIL:
                        new BottomSheetP2PError(ActivityP2PVerification.this, BottomSheetP2PError.LayoutView.KYX_EXTRACTION_ERROR).display(listenerP2P);
                        break;
                    case WRONG_ID_TYPE:
                        new BottomSheetP2PError(ActivityP2PVerification.this, BottomSheetP2PError.LayoutView.WRONG_ID_TYPE).display(listenerP2P);
                        break;
                    default:
                        new BottomSheetP2PError(ActivityP2PVerification.this, BottomSheetP2PError.LayoutView.GENERIC).display(listenerP2P);
                        break;
                }
            }
        }

        @Override
        public void onLeadCreation(String fullName, String contactNumber, String email) {
        }

        @Override
        public void onCancelLeadCreation() {
            // Do nothing
        }

        // The address and email are cached first because onIxrerexApplicantDataRetrieved reads these
        // fields when it builds the intent.
        @Override
        public void onMigrationIxrerexSuccess(final Ekyc2SumSubInfo info, final String house, final String road, final String block,
                                            final String floor, final String city, final String email) {
            ActivityP2PVerification.this.house = house;
            ActivityP2PVerification.this.road = road;
            ActivityP2PVerification.this.block = block;
            ActivityP2PVerification.this.floor = floor;
            ActivityP2PVerification.this.city = city;
            ActivityP2PVerification.this.email = email;
            ActivityP2PVerification.this.onIxrerexApplicantDataRetrieved(info);
        }

        @Override
        public void onFailWithRootedDevice() {
        }

        @Override
        public void onFailWithVpnConnected() {
        }
    });

    private final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            continueClicked();
        }
    };

    @Override
    protected void onCreate() {
        changeStatusBarColor(R.color.colorwhite, false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(getEkyc2ToolbarTitle(), true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        viewProgressGuest = findViewById(R.id.viewProgressGuest);
        viewProgressLoggedIn = findViewById(R.id.viewProgressLoggedIn);
        clStepProgress = findViewById(R.id.clStepProgress);

        // onPreInitialize from the base runs first. onPostCreate comes second and is where this
        // class reads its own extras.
        onPreInitialize();
        onPostCreate();
    }

    @Override
    protected int getCurrentStep() {
        return -1;
    }

    /**
     * The intent takes its address and email from fields cached by onMigrationIxrerexSuccess, and
     * its plan, line and offer from onPostCreate. When this runs through another base path, those
     * address fields may still be null.
     */
    @Override
    protected void onIxrerexApplicantDataRetrieved(Ekyc2SumSubInfo info) {
        Intent intent = new Intent(this, ActivityP2PConfirmDetails.class);
        intent.putExtra("Ekyc2SumSubInfo", info);
        intent.putExtra("NudgePlan", selectedPlan);
        intent.putExtra("LINE_NUMBER", lineNumber);
        intent.putExtra("OFFER_TEXT", offerText);
        intent.putExtra("HOUSE", house);
        intent.putExtra("ROAD", road);
        intent.putExtra("BLOCK", block);
        intent.putExtra("FLOOR", floor);
        intent.putExtra("CITY", city);
        intent.putExtra("EMAIL", email);
        startActivityForResult(intent, 2199);
    }

    @Override
    protected void onIxrerexUserIdRetrieved(String userId) {
        // Do nothing
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_bn_p2p_verification;
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.generic_empty;
    }

    @Override
    protected void onPostCreate() {
        // Like the signature screen, this requires LINE_NUMBER and NudgePlan. Without them the
        // error dialog finishes the activity and Continue is never wired.
        if (getIntent() != null && getIntent().hasExtra("LINE_NUMBER") && getIntent().hasExtra("NudgePlan")) {
            lineNumber = getIntent().getStringExtra("LINE_NUMBER");
            offerText = getIntent().getStringExtra("OFFER_TEXT");
            selectedPlan = getIntent().getParcelableExtra("NudgePlan");

            initialize();
        } else {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
        }
    }

    @Override
    protected void initialize() {
        findViewById(R.id.btnContinue).setOnClickListener(clickListenerContinue);
    }

    @Override
    protected void continueClicked() {
        // Every tap, and every Try Again, starts a new P2P KYC run for the current line. The
        // result comes back only through the controller's callbacks.
        controllerIxrerex.startP2PKycProcess(this, lineNumber, this);
    }
}
