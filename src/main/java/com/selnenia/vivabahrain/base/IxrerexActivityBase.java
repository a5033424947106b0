/*
 * Runs identity verification through a ControllerIxrerex and turns its callbacks into overridable
 * hooks for subclasses, with a manual lead form as the fallback. The controller is built with this
 * activity and the subclass's rooted-device and VPN policy, and is reset when the activity is
 * destroyed. By default, verification errors open the lead sheet. A submitted lead, whether from
 * the sheet or from the controller, goes to the server on a background thread and, on success,
 * opens the lead creation success screen. Permission results with the Ixrerex request code reach
 * onIxrerexPermissionsGranted only when every permission was granted.
 */
package com.selnenia.vivabahrain.base;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogLeadCreation;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.ixrerex.ActivityLeadCreationSuccess;
import com.selnenia.vivabahrain.feature.ixrerex.controller.ControllerIxrerex;
import com.selnenia.vivabahrain.feature.ixrerex.element.BottomSheetIxrerexControllerError;
import com.selnenia.vivabahrain.feature.promisepay.element.BottomSheetContact;

/**
 * Base for screens that run Ixrerex verification and fall back to a manual lead form.
 */
public abstract class IxrerexActivityBase extends ActionBarActivityBase
    implements IEkycApiHandler
{
    /**
     * Built during field initialization, so isFailForRootedDevices and isFailForVpnConnections are
     * called before any subclass constructor body or subclass field initializer runs; overrides
     * must not rely on subclass fields.
     */
    protected final ControllerIxrerex controllerIxrerex = ControllerIxrerex.getInstance(this, isFailForRootedDevices(), isFailForVpnConnections(), new ControllerIxrerex.IControllerIxrerex()
    {
        @Override public void onFailWithVpnConnected() { IxrerexActivityBase.this.onFailWithVpnConnected(); }
        @Override public void onFailWithRootedDevice() { IxrerexActivityBase.this.onFailWithRootedDevice(); }
        @Override public void onTokenRetrieved(String userId, String kycToken) { IxrerexActivityBase.this.onIxrerexTokenRetrieved(userId, kycToken); }
        @Override public void onError(DataResult result) { IxrerexActivityBase.this.onIxrerexError(result); }
        @Override public void onIxrerexSuccess(Ekyc2SumSubInfo applicantData) { IxrerexActivityBase.this.onIxrerexApplicantDataRetrieved(applicantData); }
        // Leads from the controller carry no session id and no lead type.
        @Override public void onLeadCreation(String fullName, String contactNumber, String email) { IxrerexActivityBase.this.submitManualDetails(null, null, fullName, contactNumber, email); }
        @Override public void onCancelLeadCreation() { IxrerexActivityBase.this.onCancelLeadCreation(); }
        // Migration success from the controller is ignored by this base.
        @Override public void onMigrationIxrerexSuccess(Ekyc2SumSubInfo data, String house, String road, String block, String floor, String city, String email) { }

    });

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code used when asking for the Ixrerex permissions
        if (requestCode == 20500) {
            // Any denial ends handling silently. An empty grantResults array means the request
            // was cancelled and also ends handling.
            if (grantResults.length == 0) return;
            for (int grantResult : grantResults) if (grantResult != PackageManager.PERMISSION_GRANTED) return;
            // Reached only when at least one result exists and every result is PERMISSION_GRANTED.
            onIxrerexPermissionsGranted();
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override protected void onDestroy()
    {
        // Resets the controller before the base teardown runs.
        controllerIxrerex.reset();
        super.onDestroy();
    }

    // region IEkycApiHandler

    @Override public void onProgress()
    {
        displayProgress();
    }

    @Override public void onEndProgress()
    {
        hideProgress();
    }

    @Override public <T> void onError(DataResult result, Class<T> operation, String apiName)
    {
        // preProcessResult and checkDataResultError each get a chance to handle the result, and
        // the generic dialog shows only when neither reports it handled. The operation and apiName
        // arguments are not used here.
        if (preProcessResult(result) || checkDataResultError(result)) { return; }
        displayErrorDialog(R.string.err_generic);
    }

    @Override public void onDataError()
    {
        displayErrorDialog(R.string.err_generic);
    }

    @Override public void goBackHomeAndRefresh()
    {
        Intent data = new Intent();
        // The caller receives GOHOMEANDREFRESH = 1 through finishWithIntent.
        data.putExtra("GOHOMEANDREFRESH", 1);
        finishWithIntent(data);
    }

    // endregion



    // region Abstract/Virtual

    protected abstract void onIxrerexApplicantDataRetrieved(Ekyc2SumSubInfo applicantData);

    protected abstract void onIxrerexPermissionsGranted();

    protected void onIxrerexError(DataResult result)
    {
        // The default reaction to any controller error is the manual lead sheet, cancelable and
        // with no lead type.
        showSheetConfirmDetailsManual(null, true);
    }

    protected BottomSheetIxrerexControllerError getBottomSheetIxrerexControllerError(DataResult result)
    {
        // Checks run in order and the first match wins, so a result flagged as both mismatched and
        // expired gets the mismatch layout. Extraction failures and every other result get the
        // general layout.
        if (result.isKycIdInfoMisMatch()) {
            return new BottomSheetIxrerexControllerError(this, BottomSheetIxrerexControllerError.LayoutView.ESIM_SWITCH_ID_INFO_MISMATCH);
        }
        if (result.isKycIdExpired()) {
            return new BottomSheetIxrerexControllerError(this, BottomSheetIxrerexControllerError.LayoutView.ESIM_SWITCH_ID_EXPIRED);
        }
        if (result.isKycWrongIdType()) {
            return new BottomSheetIxrerexControllerError(this, BottomSheetIxrerexControllerError.LayoutView.ESIM_SWITCH_ID_WRONG_TYPE);
        }
        if (result.isKycExtractionFailed()) {
            return new BottomSheetIxrerexControllerError(this, BottomSheetIxrerexControllerError.LayoutView.GENERAL_IXREREX_ERROR);
        }

        return new BottomSheetIxrerexControllerError(this, BottomSheetIxrerexControllerError.LayoutView.GENERAL_IXREREX_ERROR);
    }

    /**
     * Read when the controller field is initialized, so a value returned later does not affect
     * that controller.
     */
    protected boolean isFailForRootedDevices()
    {
        return false; // Override
    }

    protected boolean isFailForVpnConnections()
    {
        return false; // Override
    }

    protected void onFailWithVpnConnected() { } // Override

    protected void onFailWithRootedDevice() { } // Override

    protected void onCancelLeadCreation() { }  // Override

    protected void onIxrerexTokenRetrieved(String userId, String kycToken) { /* Override */ }

    // endregion



    // region Bottom Sheet Dialogs

    protected void showContactSupportSheet()
    {
        // The call, WhatsApp and chat choices route to makeCall, openWhatsapp and openLiveChat
        // with fixed arguments.
        BottomSheetContact bsContact = new BottomSheetContact(this);
        bsContact.display(new BottomSheetContact.ContactUsFullListener()
        {
            @Override
            public void onCall()
            {
                makeCall("100");
            }

            @Override
            public void onWhatsapp()
            {
                openWhatsapp("+97300000000");
            }

            @Override
            public void onBot()
            {
                openLiveChat("");
            }
        });
    }

    protected void showSheetConfirmDetailsManual(String leadType, boolean cancelable)
    {
        BottomSheetDialogLeadCreation bsLeadSumSub = new BottomSheetDialogLeadCreation(this, cancelable, null);
        bsLeadSumSub.display(new BottomSheetDialogLeadCreation.IBottomSheetDialogLeadCreation()
        {
            // Dismissing the sheet counts as cancelling lead creation.
            @Override public void onDismissed() { IxrerexActivityBase.this.onCancelLeadCreation(); }

            @Override public void onSubmit(String fullName, String contactNumber, String email)
            {
                // Submissions from the sheet carry the lead type given to this method and no
                // session id.
                submitManualDetails(null, leadType, fullName, contactNumber, email);
            }
        });
    }

    protected void submitManualDetails(String sessionId, String leadType, String fullName, String contactNumber, String email)
    {
        // Progress shows on the calling thread, the request runs on a new thread, and the outcome
        // is posted back through handler before any dialog or screen is shown.
        displayProgress();
        new Thread(() ->
        {
            DataResult result = DataAccess.getInstance().leadCreateEkycNumberNative(sessionId, leadType, fullName, contactNumber, email, true);
            handler.post(() -> {
                hideProgress();
                // preProcessResult runs first and ends handling when it returns true. Otherwise a
                // failure shows the API error when there is one, or a dialog for the result, and
                // only success calls onManualLeadSubmitted.
                if (preProcessResult(result)) return;

                if (result.failed()) {
                    if (result.failedWithApiError())
                        displayApiError(result.getApiError());
                    else
                        displayErrorDialog(result);
                    return;
                }

                onManualLeadSubmitted();
            });
        }).start();
    }

    /**
     * This is the default success step; override it to replace the success screen.
     */
    protected void onManualLeadSubmitted()
    {
        Intent leadCreationSuccess = new Intent(this, ActivityLeadCreationSuccess.class);
        // Request code for the lead creation success screen
        startActivityForResult(leadCreationSuccess, 2105);
    }

    // endregion
}
