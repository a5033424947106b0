/*
 * Drives the first screen of the CPR update with two background requests, each posting its
 * DataResult back to the main looper. On open, loadCprUpdate shows skeleton placeholders, calls
 * checkCprUpdateEligibilioty, and switches to either the expired-CPR view with Continue or the
 * already-updated view with Home. Continue, or granted Ixrerex permissions, fetches a token and
 * starts the Ixrerex standalone process if the CPR is still expired. Retrieved applicant data then
 * opens ActivityIdentityConfirmDetails. A RETRY=1 result leaves this screen as it was, and errors
 * that are not try-again show an Ixrerex error sheet.
 */
package com.selnenia.vivabahrain.feature.identity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.IxrerexActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.element.BottomSheetBaseError;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.ixrerex.element.BottomSheetIxrerexControllerError;
import com.selnenia.vivabahrain.feature.switchtoesim.model.IxrerexKycData;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;

/**
 * Entry of the CPR update. On open it checks eligibility. On Continue it fetches a token and
 * starts the Ixrerex capture, whose data goes to ActivityIdentityConfirmDetails.
 */
public class ActivityIdentityVerification extends IxrerexActivityBase {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RETRY=1 arrives from ActivityIdentityConfirmDetails' back action and from the failure
        // screen's forwarded result. Returning early keeps the current view, so Continue can start
        // over with a fresh token.
        int retryProp = data != null ? data.getIntExtra("RETRY", 0) : 0;
        if (retryProp == 1) {
            //stay in the activity
            return;
        }

        // Only results without RETRY=1, including a null intent, reach the base handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onIxrerexPermissionsGranted() {
        // Granted permissions re-enter the Continue path, so a new token is fetched rather than an
        // earlier one being reused.
        continueClick();
    }

    @Override
    protected void onIxrerexApplicantDataRetrieved(final Ekyc2SumSubInfo data) {
        // Only IxrerexKycData is passed on to ActivityIdentityConfirmDetails. Any other
        // Ekyc2SumSubInfo subtype falls through to the error below.
        if (data instanceof IxrerexKycData) {
            final IxrerexKycData ixrerexKycData = (IxrerexKycData) data;
            final Intent intent = new Intent(this, ActivityIdentityConfirmDetails.class);
            // The signed-in profile's username is sent under the MSISDN key.
            intent.putExtra("MSISDN", vivaProfile.getUsername());
            intent.putExtra("IxrerexKycData", ixrerexKycData);
            startActivityForResult(intent, 2214);
            return;

        }

        //if the data isn't Ixrerex KYC data then mark it as failed
        onIxrerexError(new DataResult(DataResult.DATACODE.KYC_EXTRACTION_FAILED));
    }

    @Override
    protected void onIxrerexError(final DataResult result) {
        // no bottom sheet for try-again errors
        if (result.isErrorTryAgain()) {
            return;
        }

        // getBottomSheetIxrerexControllerError picks the sheet for this result. Both arguments
        // before the listener are passed as null.
        getBottomSheetIxrerexControllerError(result).display(null, null, new BottomSheetBaseError.BottomSheetErrorListener<BottomSheetIxrerexControllerError.LayoutView>() {
            @Override
            public void onActMain(BottomSheetIxrerexControllerError.LayoutView type) {

            }

            @Override
            public void onActSecondary(BottomSheetIxrerexControllerError.LayoutView type) {
                // Only the general Ixrerex error offers contact support here. The main action adds
                // nothing.
                if (type.equals(BottomSheetIxrerexControllerError.LayoutView.GENERAL_IXREREX_ERROR)) {
                    showContactSupportSheet();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back from this first screen just closes it, with no result intent.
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
        // The modal progress is used only for the token request; the eligibility check shows
        // skeletons instead.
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
        return R.layout.activity_identity_verification;
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle(getString(R.string.identity_cpr_update_header));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }
        changeStatusBarColor(R.color.colorwhite, false);

        loadComponents();
        initialize();
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    /*
    --Variables-----------------------------------------------------------------------------------
     */

    private View llSecurity = null;
    /**
     * loadComponents fills these view references once, and they stay null until then, so the
     * display methods must not run before onCreate reaches it.
     */
    private Button btnAct = null;
    private View viewCprUpdated = null;
    private View llVerification = null;
    private View llCprId = null;

    private SkeletonLayout skeletonTxtVerificationTitle = null;
    private SkeletonLayout skeletonTxtVerificationDesc = null;
    private SkeletonLayout skeletonTxtVerificationSubDesc = null;

    /**
     * These two listeners take turns on the single btnAct button, depending on which state is
     * shown.
     */
    private final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            continueClick();
        }
    };
    private final OnSingleClickListener clickListenerHome = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            homeClick();
        }
    };

    /*
    --Functional Methods--------------------------------------------------------------------------
     */

    private void loadComponents() {
        llSecurity = findViewById(R.id.llSecurity);
        btnAct = findViewById(R.id.btnAct);
        viewCprUpdated = findViewById(R.id.viewCprUpdated);
        llVerification = findViewById(R.id.llVerification);
        // These children are looked up inside llVerification, so the layout must nest them there.
        llCprId = llVerification.findViewById(R.id.llCprId);
        skeletonTxtVerificationTitle = llVerification.findViewById(R.id.skeletonTxtVerificationTitle);
        skeletonTxtVerificationDesc = llVerification.findViewById(R.id.skeletonTxtVerificationDesc);
        skeletonTxtVerificationSubDesc = llVerification.findViewById(R.id.skeletonTxtVerificationSubDesc);
    }

    private void initialize() {
        // Eligibility is fetched on every creation of the activity, since onRestoreState and
        // onSaveState keep nothing.
        loadCprUpdate();
    }

    private void displaySkeletons() {
        skeletonTxtVerificationTitle.showSkeleton();
        skeletonTxtVerificationDesc.showSkeleton();
        skeletonTxtVerificationSubDesc.showSkeleton();
        // INVISIBLE, not GONE, keeps these views' space in the layout while the skeletons load.
        llCprId.setVisibility(View.INVISIBLE);

        btnAct.setVisibility(View.INVISIBLE);
        llSecurity.setVisibility(View.INVISIBLE);
    }

    private void displayNoNeedForUpdate() {
        // In the already-updated state the verification block is removed entirely and btnAct
        // becomes a Home button.
        llVerification.setVisibility(View.GONE);
        viewCprUpdated.setVisibility(View.VISIBLE);
        llSecurity.setVisibility(View.VISIBLE);
        btnAct.setVisibility(View.VISIBLE);
        btnAct.setOnClickListener(clickListenerHome);
        btnAct.setText(R.string.identity_success_home);
    }

    private void displayCprExpired() {
        llVerification.setVisibility(View.VISIBLE);
        viewCprUpdated.setVisibility(View.GONE);
        llCprId.setVisibility(View.VISIBLE);
        llSecurity.setVisibility(View.VISIBLE);
        btnAct.setVisibility(View.VISIBLE);
        // In the expired state btnAct is reused as Continue, replacing any Home listener set
        // earlier.
        btnAct.setOnClickListener(clickListenerContinue);
        btnAct.setText(R.string.generic_continue);

        // The real text replaces the skeletons only in this state; displayNoNeedForUpdate hides
        // their container instead.
        skeletonTxtVerificationDesc.showOriginal();
        skeletonTxtVerificationSubDesc.showOriginal();
        skeletonTxtVerificationTitle.showOriginal();
    }

    private void loadCprUpdate() {

        displaySkeletons();

        new Thread(() -> {

            // This is a blocking call, hence the separate thread. It runs once per call, with no
            // retry here.
            final DataResult result = DataAccess.getInstance().checkCprUpdateEligibilioty(true);
            new Handler(Looper.getMainLooper()).post(() -> {

                // If preProcessResult or checkDataResultError returns true, the callback stops
                // here without choosing either state view.
                if (preProcessResult(result)) {
                    return;
                }

                if (checkDataResultError(result, ParseProvider.CprUpdateEligibility.class)) {
                    return;
                }

                // The cast relies on checkDataResultError having accepted the data as
                // CprUpdateEligibility; cprExpired alone decides which view is shown.
                final ParseProvider.CprUpdateEligibility cprUpdateEligibility = (ParseProvider.CprUpdateEligibility) result.getData();
                if (cprUpdateEligibility.cprExpired) {
                    displayCprExpired();
                } else {
                    displayNoNeedForUpdate();
                }

            });
        }).start();
    }

    private void getCprUpdateToken() {

        displayProgress();

        new Thread(() -> {

            final DataResult result = DataAccess.getInstance().getCprUpdateToken(true);
            new Handler(Looper.getMainLooper()).post(() -> {

                // Progress is hidden before the checks, so every outcome, including an early
                // return, clears the overlay.
                hideProgress();

                if (preProcessResult(result)) {
                    return;
                }

                if (checkDataResultError(result, ParseProvider.CprUpdateEligibility.class)) {
                    return;
                }

                final ParseProvider.CprUpdateEligibility cprUpdateEligibility = (ParseProvider.CprUpdateEligibility) result.getData();
                // Expiry is checked again on the token response, which is parsed as the same
                // CprUpdateEligibility type. If it is no longer expired, the screen shows the
                // updated state instead of starting Ixrerex.
                if (cprUpdateEligibility.cprExpired) {
                    // The kycToken from this response is handed to the Ixrerex standalone CPR update
                    // process.
                    controllerIxrerex.startStandaloneCprUpdateProcess(this, cprUpdateEligibility.kycToken, this);
                } else {
                    displayNoNeedForUpdate();
                }

            });
        }).start();
    }

    private void continueClick() {
        // This is the single entry for Continue, used by both the button and the permission
        // callback.
        getCprUpdateToken();
    }

    private void homeClick() {
        // Home leaves through the inherited goBackHomeAndRefresh rather than a plain finish.
        goBackHomeAndRefresh();
    }

}
