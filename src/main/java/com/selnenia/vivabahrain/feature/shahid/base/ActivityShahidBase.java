/*
 * Shared base for ShahidPlus screens: each backend call runs on a new thread and posts its result
 * back through the inherited handler, so result handling and UI changes happen on the handler's
 * thread. Loading the VIP status turns the response into a service package and a state and passes
 * them to a listener. Activation (voice line, or broadband with an emailed OTP) and upgrade calls
 * show progress while they run and open the success screen when they succeed. Most failures go to
 * the inherited error check along with ActivityShahidError and 2095, and subclasses supply the OTP
 * progress and sent callbacks.
 */
package com.selnenia.vivabahrain.feature.shahid.base;

import android.content.Intent;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.shahid.ActivityShahidError;
import com.selnenia.vivabahrain.feature.shahid.ActivityShahidSuccess;

/**
 * ShahidPlus Base Activity
 */

public abstract class ActivityShahidBase extends ActionBarActivityBase {

    /**
     * loadShahidVip picks BB when the response's package equals "broadband", ignoring case, and
     * VOICE for any other value; it never produces NA.
     */
    public enum ServicePackage {
        NA,
        VOICE,
        BB
    }

    /**
     * Built from the numeric status by convertState; any value outside 0 to 3 becomes NA.
     */
    public enum ShahidState {
        NA,
        ELIGIBLE,
        NOT_ELIGIBLE,
        ACTIVE,
        IN_PROGRESS
    }

    // Shahid status listener
    public interface IShahidStatusListener {
        void onShahidStatusLoading();
        /**
         * Runs on the handler's thread, and only after the error check passes.
         */
        void onShahidStatusLoadingEnd(ShahidState state, ServicePackage sp, ParseProvider.ShahidVipStatus parse);
    }

    /* INTERFACES */

    // OTP Request
    // Loading
    protected abstract void onOtpProgress();
    /**
     * requestOtp calls this before its error check, so progress ends on success and on failure
     * alike.
     */
    protected abstract void onOtpProgressEnd();
    // Response
    // Error
    protected void onOtpError(String error) { displayErrorDialog(error, null); }
    // Success
    protected abstract void onOtpSent(String email);

    /* FUNCTIONS */

    // Load the status of Shahid VIP
    protected void loadShahidVip(String mobile, IShahidStatusListener listener) {
        // Loading is signalled on the caller's thread before the worker thread starts.
        if (listener != null)
            listener.onShahidStatusLoading();
        // The network call blocks, so it runs off the main thread; handler.post brings the result
        // back before any listener or UI call.
        new Thread(() -> {
            // Load the status of Shahid VIP
            DataResult dr = DataAccess.getInstance().getShahidVipStatus(mobile, false, true);
            // Update the UI
            handler.post(() -> {
                // Check for error
                if (checkDataResultError(dr, ParseProvider.ShahidVipStatus.class, ActivityShahidError.class, 2095))
                    return;
                // Get Shahid VIP details
                ParseProvider.ShahidVipStatus parse = (ParseProvider.ShahidVipStatus) dr.getData();
                // Get the service package
                ServicePackage sp = parse.servicePackage.equalsIgnoreCase("broadband") ? ServicePackage.BB : ServicePackage.VOICE;
                // Get the state of Shahid VIP for this
                // service package
                ShahidState state = convertState(parse.status);
                // Example: a response with package "Broadband" and status 2 arrives here as BB and
                // NOT_ELIGIBLE.
                if (listener != null)
                    listener.onShahidStatusLoadingEnd(state, sp, parse);
            });
        }).start();
    }

    // Request an OTP
    protected void requestOtp(String mobileEntered, String email) {
        // Update the UI
        onOtpProgress();
        // Like the other requests here, this starts a new thread for each call, with nothing
        // queued or cancelled.
        new Thread(() -> {
            // Request an OTP
            DataResult dr = DataAccess.getInstance().requestOtpForBBShahidVip(mobileEntered, email, true);
            // Update the UI
            handler.post(() -> {
                // Update the UI
                onOtpProgressEnd();
                // Check for error
                if (checkDataResultError(dr))
                    return;
                // OTP was sent successfully
                onOtpSent(email);
            });
        }).start();
    }

    // Activate Shahid for the subscriber on VOICE line package
    protected void activateVoiceLineShahid(String contactNumber, ShahidState state, ServicePackage sp, String shahidLoginLink) {
        // Progress is shown before the thread starts and hidden in the posted callback before the
        // result is checked, so every outcome clears it.
        displayProgress();
        new Thread(() -> {
            DataResult dr = DataAccess.getInstance().activateVoiceShahidVip(contactNumber, true);
            handler.post(() -> {
                hideProgress();
                // On failure the check sends the user to the Shahid error screen and the success
                // screen is skipped.
                if (checkDataResultError(dr, ActivityShahidError.class, 2095))
                    return;
                // The voice path passes the contact number through as the success screen's
                // USERNAME extra.
                showSuccess(state, sp, contactNumber, shahidLoginLink);
            });
        }).start();
    }

    // Activate Shahid on BB line package
    protected void activateBBLineShahid(String email, String otp, String mobileEntered, ShahidState state, ServicePackage sp, String shahidLoginLink) {
        displayProgress();
        new Thread(() -> {
            DataResult dr = DataAccess.getInstance().activateBBShahidVip(mobileEntered, email, otp, true);
            handler.post(() -> {
                hideProgress();
                // Check to see if this is an OTP error
                if (dr.failedWithApiError()
                        && dr.getApiError().mapErrors != null
                        && dr.getApiError().mapErrors.size() > 0
                        && dr.getApiError().mapErrors.containsKey("otp")) {
                    // An API error keyed "otp" goes to onOtpError, which by default shows a
                    // dialog, so the user can enter the code again instead of being sent to the
                    // error screen.
                    onOtpError(dr.getApiError().mapErrors.get("otp"));
                    return;
                }
                // Any other failure, including an API error without an "otp" key, goes to the
                // error screen.
                if (checkDataResultError(dr, ActivityShahidError.class, 2095))
                    return;
                // The broadband path passes the email, not a phone number, as the username.
                showSuccess(state, sp, email, shahidLoginLink);
            });
        }).start();
    }

    // Send upgrade request
    protected void upgradeLineToShahid(String mobile, String contactNumber, ShahidState state, ServicePackage sp) {
        displayProgress();
        new Thread(() -> {
            // Send upgrade request
            DataResult dr = DataAccess.getInstance().upgradeShahidVip(contactNumber, mobile, true);
            // Update the UI
            handler.post(() -> {
                hideProgress();
                if (checkDataResultError(dr, ActivityShahidError.class, 2095))
                    return;
                // The upgrade path has no login link, so the success screen gets null.
                showSuccess(state, sp, contactNumber, null);
            });
        }).start();
    }

    protected void showError() {
        // Builds a bare ERROR result so the usual error check opens the Shahid error screen
        // without a real request.
        checkDataResultError(new DataResult(DataResult.DATACODE.ERROR), ActivityShahidError.class, 2095);
    }

    protected void showSuccess(ShahidState state, ServicePackage sp, String contactNumber, String shahidLoginLink) {
        Intent iSuccess = new Intent(this, ActivityShahidSuccess.class);
        // Example: a NOT_ELIGIBLE state sets ACTION_UPGRADE to 1 and any other state sets 0;
        // IS_VOICE_LINE is 1 for every package except BB, NA included.
        iSuccess.putExtra("ACTION_UPGRADE", state.equals(ShahidState.NOT_ELIGIBLE) ? 1 : 0);
        iSuccess.putExtra("IS_VOICE_LINE", !sp.equals(ServicePackage.BB) ? 1 : 0);
        iSuccess.putExtra("USERNAME", contactNumber);
        iSuccess.putExtra("SHAHID_LOGIN_LINK", shahidLoginLink);
        // Started for a result with request code 2096.
        startActivityForResult(iSuccess, 2096);
    }

    // Convert between the states
    private ShahidState convertState(int serviceStatus) {
        ShahidState state = ShahidState.NA;
        // Example: 1 becomes ACTIVE, while -1 or 4 match no case and stay NA.
        switch (serviceStatus) {
            case 0: state = ShahidState.ELIGIBLE; break;
            case 1: state = ShahidState.ACTIVE; break;
            case 2: state = ShahidState.NOT_ELIGIBLE; break;
            case 3: state = ShahidState.IN_PROGRESS; break;
        }
        return state;
    }

}
