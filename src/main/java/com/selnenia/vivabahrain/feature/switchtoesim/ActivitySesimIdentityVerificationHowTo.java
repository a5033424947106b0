/*
 * Runs the identity-verification (KYC) step of the eSIM switch for the number passed in the
 * "MSISDN" extra. onCreate checks the extras and wires the button, and onAct asks
 * controllerIxrerex to start the KYC process with this activity as the callback. The base class
 * reports back through the overrides: a permission grant runs onAct again, applicant data goes on
 * to ActivitySesimConfirmDetails, and errors open a bottom sheet that offers a retry or contact
 * support. msisdn is the only state, and it is saved and restored across recreation.
 */
package com.selnenia.vivabahrain.feature.switchtoesim;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.IxrerexActivityBase;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.element.BottomSheetBaseError;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.ixrerex.element.BottomSheetIxrerexControllerError;
import com.selnenia.vivabahrain.feature.switchtoesim.model.IxrerexKycData;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivitySesimIdentityVerificationHowTo extends IxrerexActivityBase {

    /**
     * Set only when onCreate finds both the "MSISDN" and "ID_TYPE" extras, or restored from saved
     * state. Otherwise it stays null while the activity finishes.
     */
    protected String msisdn;

    @Override
    protected void onIxrerexPermissionsGranted() {
        // Once permissions are granted, the same KYC request is issued again, so the user does not
        // need to press the button a second time.
        onAct();
    }

    @Override
    protected void onIxrerexApplicantDataRetrieved(Ekyc2SumSubInfo info) {
        // Only IxrerexKycData carries what the confirm screen needs. Any other info type is reported
        // as a KYC extraction failure instead of being forwarded.
        if (info instanceof IxrerexKycData) {
            IxrerexKycData ixrerexKycData = (IxrerexKycData) info;
            // The extra keys "MSISDN" and "IxrerexKycData" are the same ones
            // ActivitySesimOrderSummary reads later in the flow.
            Intent intent = new Intent(this, ActivitySesimConfirmDetails.class);
            intent.putExtra("MSISDN", msisdn);
            intent.putExtra("IxrerexKycData", ixrerexKycData);
            startActivityForResult(intent, 2207);
        } else {
            onIxrerexError(new DataResult(DataResult.DATACODE.KYC_EXTRACTION_FAILED));
        }
    }

    @Override
    protected void onIxrerexError(DataResult result) {
        // The base class picks the sheet and its layout from the result, and the listener below
        // reacts according to that layout.
        final BottomSheetIxrerexControllerError bottomSheetIxrerexControllerError =
                getBottomSheetIxrerexControllerError(result);

        bottomSheetIxrerexControllerError.display(
                null,
                null,
                new BottomSheetBaseError.BottomSheetErrorListener<BottomSheetIxrerexControllerError.LayoutView>() {
                    @Override
                    public void onActMain(BottomSheetIxrerexControllerError.LayoutView layoutView) {
                        // Only the general error layout responds to its buttons: main retries the
                        // KYC request and secondary opens contact support. For any other layout,
                        // both buttons do nothing here.
                        if (layoutView.equals(BottomSheetIxrerexControllerError.LayoutView.GENERAL_IXREREX_ERROR)) {
                            onAct();
                        }
                    }

                    @Override
                    public void onActSecondary(BottomSheetIxrerexControllerError.LayoutView layoutView) {
                        if (layoutView.equals(BottomSheetIxrerexControllerError.LayoutView.GENERAL_IXREREX_ERROR)) {
                            showContactSupportSheet();
                        }
                    }

                }
        );
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // Keeps the number so that a recreated activity can still pass it to
        // startEsimSwitchKycProcess.
        outState.putString("MSISDN", msisdn);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        msisdn = savedInstanceState.getString("MSISDN");
    }

    @Override
    public void onBackPressed() {
        // Every back path simply finishes and returns to the previous screen without setting a
        // result.
        finish();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        finish();
        return true;
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void displayProgress() {
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean hideProgress() {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
        return true;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_sesim_identity_verification_how_to;
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle(getString(R.string.sesim_verification));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        changeStatusBarColor(R.color.colorwhite, false);
        loadComponents();

        // Both extras are required, but only MSISDN is read; ID_TYPE is only checked for presence.
        // If either is missing, a generic error is shown and the activity finishes. The button was
        // already wired in loadComponents by this point.
        if (getIntent() != null && getIntent().hasExtra("MSISDN")) {
            if (getIntent() != null && getIntent().hasExtra("ID_TYPE")) {
                msisdn = getIntent().getStringExtra("MSISDN");
            } else {
                displayErrorDialog(R.string.err_generic);
                finish();
            }
        } else {
            displayErrorDialog(R.string.err_generic);
            finish();
        }
    }

    @Override
    protected boolean isFailForRootedDevices() {
        // Turns on the rooted-device check; onFailWithRootedDevice below is how this screen reacts
        // when it fails.
        return true;
    }

    @Override
    protected void onFailWithRootedDevice() {
        // The rooted-device sheet gets empty listeners, so neither of its buttons can restart the
        // KYC flow from this screen.
        new BottomSheetIxrerexControllerError(ActivitySesimIdentityVerificationHowTo.this, BottomSheetIxrerexControllerError.LayoutView.ROOTED_DEVICE)
                .display(
                        null,
                        null,
                        new BottomSheetBaseError.BottomSheetErrorListener<BottomSheetIxrerexControllerError.LayoutView>() {

                            @Override
                            public void onActMain(BottomSheetIxrerexControllerError.LayoutView parentLayoutView) {
                            }

                            @Override
                            public void onActSecondary(BottomSheetIxrerexControllerError.LayoutView parentLayoutView) {
                            }
                        }
                );
    }

    private void loadComponents() {
        findViewById(R.id.btnAct).setOnClickListener(clickListenerAct);
    }

    private final OnSingleClickListener clickListenerAct = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onAct();
        }
    };

    /**
     * Shared entry point for the button, the permission grant and the error-sheet retry. It passes
     * the stored msisdn, which is null if onCreate bailed out.
     */
    protected void onAct() {
        controllerIxrerex.startEsimSwitchKycProcess(this, msisdn, this);
    }
}
