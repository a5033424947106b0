/*
 * Base for guest e-shop screens that resumes a saved SIM order or device order, routes returned
 * activity results and shows a loading overlay. A saved-session check shows a
 * continue-or-start-new dialog. Continuing reloads the order on a worker thread, screens the
 * result for errors, then reads the stored order again from DataAccess and starts the screen that
 * matches its saved state for a result. Results that carry reset, halt or restart extras are
 * handled here before the superclass sees them. Subclasses supply launchSplashAndRefresh, which
 * both reset paths call.
 */
package com.selnenia.vivabahrain.feature.guest.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2AlmostDone;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2ContactDetails;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2Numbers;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2OrderSummary;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3AddressDetails;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3AlmostDone;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3Cart;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityESimIaGuestDelivery;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityEsimIaAlmostDoneGuestFingerprint;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityEsimIaGuestAddressDetails;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityEsimIaGuestSignature;
import com.selnenia.vivabahrain.feature.home5gbb.ActivityEoaGuestHbbCart;
import com.selnenia.vivabahrain.feature.home5gbb.ActivityEoaGuestMobileNumber;
import com.selnenia.vivabahrain.feature.mbb4g.ActivityEoaGuestMbbCart;
import com.selnenia.vivabahrain.feature.onyx.controller.ControllerOnyxFingerprint;

public abstract class ActivityBaseGuestEshop extends ActivityBaseGuestNativeUrlsDispatcher {

    /**
     * Native URL waiting to be opened by checkDeeplinkAutoOpen; null means nothing is pending, and
     * it is cleared once opened.
     */
    private String deeplinkNativeUrl = null;

    //region Application State Restart

    @Override
    protected void onResetAppState(){
        //simulate app went-to-background
        Environment.APP_BG_TIME = 0;
        //relaunch app and refresh
        launchSplashAndRefresh();
    }

    /**
     * Called by onResetAppState and by onActivityResult when a returned intent has RESET_APP_STATE
     * set to 1.
     */
    protected abstract void launchSplashAndRefresh();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Extras are checked in a fixed order: reset, then HALT, then RESTART. For example, a
        // result with HALT=1 and RESTART=1 only halts, and the saved order is not restarted.
        if (data != null && data.hasExtra("RESET_APP_STATE") && data.getIntExtra("RESET_APP_STATE", 0) == 1) {
            //relaunch app and refresh
            launchSplashAndRefresh();
            return;
        }
        else if (data != null) {
            // A halt ends handling here even when no native URL was supplied, so
            // super.onActivityResult is not called.
            if (data.getIntExtra("HALT", 0) == 1) {
                if (data.hasExtra("LOGGED_OUT_NATIVE_URL") && data.getStringExtra("LOGGED_OUT_NATIVE_URL")!=null){
                    //open requested native screen
                    openNativeScreen(data.getStringExtra("LOGGED_OUT_NATIVE_URL"));
                }
                return;
            }
            if (data.getIntExtra("RESTART", 0) == 1) {
                // Reloads and reopens any saved SIM order, then skips the superclass handling.
                restartSimOrderSavedSession();
                return;
            }
        }
        // Reached when data is null or no known extra is set.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //endregion

    @Override
    protected void onRestoreState(Bundle savedInstanceState) { }

    @Override
    protected void onSaveState(Bundle outState) { }

    //region Callbacks
    @Override
    protected void onResume() {
        super.onResume();
    }
    //endregion

    //region Base Methods
    @Override
    protected void displayLoading() {
        // The layout must contain clNormalProgress and pbNormalProgress; llNavBarCover is optional
        // and is null-checked.
        findViewById(R.id.clNormalProgress).setVisibility(View.VISIBLE);
        //auto start progress spinner
        findViewById(R.id.pbNormalProgress).setVisibility(View.VISIBLE);
        if (findViewById(R.id.llNavBarCover) != null)
            findViewById(R.id.llNavBarCover).setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideLoading() {
        // Mirrors displayLoading, so the same layout rules apply.
        findViewById(R.id.clNormalProgress).setVisibility(View.GONE);
        //hide progress spinner
        findViewById(R.id.pbNormalProgress).setVisibility(View.GONE);
        if (findViewById(R.id.llNavBarCover) != null)
            findViewById(R.id.llNavBarCover).setVisibility(View.GONE);
    }


    //endregion

    //region eKyc3 Saved Session
    @Override
    public boolean checkEkyc3SavedSession(ISavedDeviceOrderListener listener) {
        // A saved device order only counts when it has a non-empty session ID; otherwise false
        // lets the caller go on without a dialog.
        DeviceOrder deviceOrder = DataAccess.getInstance().getEkyc3DeviceOrderSavedSession();
        if (deviceOrder != null && deviceOrder.getSessionId() != null && !deviceOrder.getSessionId().isEmpty()) {
            int cancel = R.string.ekyc_savedsession_startnew;
            displaySTCDialog(
                    getString(R.string.ekyc_savedsession_title),
                    getString(R.string.ekyc_savedsession_message),
                    R.string.generic_continue,
                    cancel,
                    new ActionBarActivityBase.ISTCDialog() {
                        @Override
                        public void onPositive() {
                            //open saved order
                            validateAndOpenSavedSession(deviceOrder);
                        }

                        @Override
                        public void onNegative() {
                            // Starting new hands control back to the caller; this class does not
                            // clear the saved device order itself.
                            listener.onCancelSavedOrder();
                        }
                    });
            // True only means the dialog was shown; the user's choice arrives later through the
            // dialog callbacks.
            return true;
        }
        return false;
    }

    private void validateAndOpenSavedSession(DeviceOrder deviceOrder) {
        // Both order types are reloaded with the same plans request, keyed by the saved session
        // ID.
        validateSavedOrderSession(Ekyc2ActivityBase.EkycOrderType.EKYC3, deviceOrder.getSessionId(), new ILoadSavedOrderListener() {
            @Override
            public void onSuccess(Object data) {
                //if valid open activity
                openEkyc3SavedSession((Ekyc2Data) data);
            }

            @Override
            public void onError() {
                // Also reached after processSavedOrderSessionResult has shown its own error, so a
                // generic error dialog follows that one.
                displayErrorDialog(R.string.err_generic);
            }
        });
    }

    private void openEkyc3SavedSession(Ekyc2Data ekyc2Data) {
        //open next page with saved data
        DeviceOrder deviceOrder = DataAccess.getInstance().getEkyc3DeviceOrderSavedSession();
        // Reads the stored device order again rather than using the one that was validated. Its
        // save state picks the screen: CART_DETAILS opens the cart, DELIVERY_DETAILS opens address
        // details, and any other state opens the final step.
        switch (deviceOrder.getSaveState()) {
            case CART_DETAILS:
                openEkyc3ActivityStep(ekyc2Data, deviceOrder, ActivityEkyc3Cart.class, 2113);
                break;
            case DELIVERY_DETAILS:
                if (deviceOrder.getSelectedPlan() != null) {
                    openEkyc3ActivityStep(ekyc2Data, deviceOrder, ActivityEkyc3AddressDetails.class, 2116);
                } else {
                    openEkyc3ActivityStep(ekyc2Data, deviceOrder, ActivityEkyc3AddressDetails.class, 2116);
                }
                break;
            default:
                openEkyc3ActivityStep(ekyc2Data, deviceOrder, ActivityEkyc3AlmostDone.class, 2114);
                break;
        }
    }

    /**
     * SESSIONID comes from the reloaded Ekyc2Data, not from the stored device order.
     */
    protected <T> void openEkyc3ActivityStep(Ekyc2Data ekyc2Data, DeviceOrder deviceOrder, Class<T> activityClass, int requestCode) {
        Intent intent = new Intent(ActivityBaseGuestEshop.this, activityClass);
        intent.putExtra("SESSIONID", ekyc2Data.getSessionID());
        intent.putExtra("Ekyc2Data", ekyc2Data);
        intent.putExtra("DeviceOrder", deviceOrder);
        startActivityForResult(intent, requestCode);
    }
    //endregion

    //region eKyc2 Saved Session
    @Override
    public boolean checkEkyc2SavedSession(ISavedSimOrderListener listener) {
        SimOrder simOrder = DataAccess.getInstance().getEkyc2SimOrderSavedSession();
        // Same rule as the device order check: a saved SIM order counts only with a non-empty
        // session ID.
        if (simOrder != null && simOrder.getSessionID() != null && !simOrder.getSessionID().isEmpty()) {
            int cancel = R.string.ekyc_savedsession_startnew;
            displaySTCDialog(
                    getString(R.string.ekyc_savedsession_title),
                    getString(R.string.ekyc_savedsession_message),
                    R.string.generic_continue,
                    cancel,
                    new ActionBarActivityBase.ISTCDialog() {
                        @Override
                        public void onPositive() {
                            //open saved order
                            validateAndOpenSavedSession(simOrder);
                        }

                        @Override
                        public void onNegative() {
                            // As with device orders, the saved SIM order is left for the caller to
                            // handle.
                            listener.onCancelSavedOrder();
                        }
                    });
            return true;
        }
        return false;
    }

    private void validateAndOpenSavedSession(final SimOrder simOrder) {
        // The reloaded data is cast to Ekyc2Data, which processSavedOrderSessionResult has already
        // checked with hasValidData.
        validateSavedOrderSession(Ekyc2ActivityBase.EkycOrderType.EKYC2, simOrder.getSessionID(), new ILoadSavedOrderListener() {
            @Override
            public void onSuccess(Object data) {
                //if valid open activity
                openEkyc2SavedSession((Ekyc2Data) data);
            }

            @Override
            public void onError() {
                // Follows any error dialog already shown by processSavedOrderSessionResult.
                displayErrorDialog(R.string.err_generic);
            }
        });
    }

    private void openEoaGuestHbbCart(String orderId, Ekyc2Data ekyc2Data, SimOrder simOrder, int requestCode) {
        Intent intent = new Intent(this, ActivityEoaGuestHbbCart.class);
        intent.putExtra("SimOrder", simOrder);
        // orderId is the SIM order's own session ID, while openEkyc2ActivitySavedStep uses the ID
        // from Ekyc2Data.
        intent.putExtra("SESSIONID", orderId);
        intent.putExtra("Ekyc2Data", ekyc2Data);
        startActivityForResult(intent, requestCode);
    }

    private void openEoaGuestMbbCart(String orderId, Ekyc2Data ekyc2Data, SimOrder simOrder, int requestCode) {
        Intent intent = new Intent(this, ActivityEoaGuestMbbCart.class);
        intent.putExtra("SimOrder", simOrder);
        intent.putExtra("SESSIONID", orderId);
        intent.putExtra("Ekyc2Data", ekyc2Data);
        startActivityForResult(intent, requestCode);
    }

    private void openEkyc2SavedSession(Ekyc2Data ekyc2Data) {
        //open next page with saved data
        SimOrder simOrder = DataAccess.getInstance().getEkyc2SimOrderSavedSession();
        // Reads the stored SIM order again. A state with no case here opens nothing, and the
        // loading overlay has already been hidden.
        switch (simOrder.getState()) {

            case ORDER_SUMMARY:
                // 4G MBB is tested before HBB, so an order that is both goes to the MBB cart. All
                // three summary screens share request code 2107.
                if (simOrder.is4gMbb()) {
                    openEoaGuestMbbCart(simOrder.getSessionID(), ekyc2Data, simOrder, 2107);
                    break;
                }
                if (simOrder.getHbbOrder() != null) {
                    openEoaGuestHbbCart(simOrder.getSessionID(), ekyc2Data, simOrder, 2107);
                } else {
                    openEkyc2ActivitySavedStep(ekyc2Data, simOrder, ActivityEkyc2OrderSummary.class, 2107);
                }
                break;
            case NUMBER_RESERVATION:
                // HBB orders reserve their number on their own screen (2156); other orders use the
                // standard numbers screen (2102).
                if (simOrder.getHbbOrder() != null) {

                    openEkyc2ActivitySavedStep(ekyc2Data, simOrder, ActivityEoaGuestMobileNumber.class, 2156);
                } else {
                    openEkyc2ActivitySavedStep(ekyc2Data, simOrder, ActivityEkyc2Numbers.class, 2102);
                }
                break;

            case NUMBER_RESERVED:
                // HBB orders and the ACTIVATE_SIM flow skip delivery and go straight to the final
                // step (2103); every other reserved order goes to the eSIM guest delivery screen
                // (2181).
                if (simOrder.getHbbOrder() != null || simOrder.getFlowPath().equals(SimOrder.FlowPath.ACTIVATE_SIM)) {
                    openEkyc2ActivitySavedStep(ekyc2Data, simOrder, ActivityEkyc2AlmostDone.class, 2103);
                } else {
                    openEkyc2ActivitySavedStep(ekyc2Data, simOrder, ActivityESimIaGuestDelivery.class, 2181);
                }
                break;
            case APPLICANT_DETAILS_CONFIRMED:
                // Only eSIM IA orders can need a fingerprint step. For example, an eSIM IA order
                // whose fingerprint requirement is not NONE opens the fingerprint screen (2183),
                // while a physical SIM goes straight to the address logic.
                if (simOrder.getSimCardType() != null && simOrder.getSimCardType().isESimIA()) {
                    if (simOrder.getSumsubInformation().getFingerprintRequired().equals(ControllerOnyxFingerprint.FingerprintRequired.NONE)) {
                        openKyc2AddressPage(ekyc2Data, simOrder);
                    } else {
                        openEkyc2ActivitySavedStep(ekyc2Data, simOrder, ActivityEsimIaAlmostDoneGuestFingerprint.class, 2183);
                    }
                } else {
                    openKyc2AddressPage(ekyc2Data, simOrder);
                }
                break;
            case APPLICANT_FINGERPRINT_CONFIRMED:
                // Once the fingerprint is confirmed, the flow continues exactly as for an order
                // that needs no fingerprint.
                openKyc2AddressPage(ekyc2Data, simOrder);
                break;
        }
    }

    private void openKyc2AddressPage(Ekyc2Data ekyc2Data, SimOrder simOrder) {
        // When the address page is skipped, eSIM IA orders go to the signature screen (2184) and
        // others go to contact details (2106). When it is not skipped, every order uses the eSIM
        // guest address screen, which shares request code 2106 with contact details.
        if (simOrder.doSkipAddressPage()) {
            if (simOrder.getSimCardType() != null && simOrder.getSimCardType().isESimIA()) {
                openEkyc2ActivitySavedStep(ekyc2Data, simOrder, ActivityEsimIaGuestSignature.class, 2184);
            } else {
                openEkyc2ActivitySavedStep(ekyc2Data, simOrder, ActivityEkyc2ContactDetails.class, 2106);
            }
        } else {
            openEkyc2ActivitySavedStep(ekyc2Data, simOrder, ActivityEsimIaGuestAddressDetails.class, 2106);
        }
    }

    private <T> void openEkyc2ActivitySavedStep(Ekyc2Data ekyc2Data, SimOrder simOrder, Class<T> activityClass, int requestCode) {
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("SESSIONID", ekyc2Data.getSessionID());
        intent.putExtra("Ekyc2Data", ekyc2Data);
        intent.putExtra("SimOrder", simOrder);
        startActivityForResult(intent, requestCode);
    }
    //endregion

    //region Saved Session (Common)
    private interface ILoadSavedOrderListener {
        void onSuccess(Object data);

        void onError();
    }

    private void validateSavedOrderSession(Ekyc2ActivityBase.EkycOrderType orderType, String orderId, ILoadSavedOrderListener listener) {
        displayLoading();
        // The request runs off the calling thread, and its result is handled through the inherited
        // handler, where the overlay is hidden first.
        Thread thread = new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getEkyc2PlansNative(orderId, null, true);
            handler.post(() -> {
                hideLoading();
                // Only when preProcessResult returns false is the result checked further.
                // onSuccess is called only if processSavedOrderSessionResult reports no error.
                if (!preProcessResult(dataResult)) {
                    if (processSavedOrderSessionResult(orderType, dataResult, listener)) {
                        return;
                    }
                    if (listener != null) {
                        listener.onSuccess(dataResult.getData());
                    }
                }
            });
        });
        thread.start();
    }

    private void restartSimOrderSavedSession() {
        // Reads the saved SIM order on a worker thread and does nothing if no usable session ID is
        // stored.
        new Thread(() -> {
            SimOrder simOrder = DataAccess.getInstance().getEkyc2SimOrderSavedSession();
            handler.post(() -> {
                if (simOrder != null && simOrder.getSessionID() != null && !simOrder.getSessionID().isEmpty()) {
                    validateAndOpenSavedSession(simOrder);
                }
            });
        }).start();
    }

    /**
     * Returns true when it has shown an error and routed the listener to onError. Checks run in
     * order: API error, any other failure, then missing or invalid Ekyc2Data.
     */
    private boolean processSavedOrderSessionResult(Ekyc2ActivityBase.EkycOrderType orderType, DataResult dataResult, ILoadSavedOrderListener listener) {
        if (dataResult.failedWithApiError()) {
            // error code 1: saved order session expired
            if (dataResult.getApiError().errorCode == 1) {
                // An expired session clears the stored order before reporting the error. For EKYC2
                // the SIM order session is reset at once and the eKYC2 session is reset on a
                // worker thread; for EKYC3 only the device order is reset, on a worker thread.
                displayApiError(R.string.err_ekyc_simorder_sessionexpired_title, R.string.err_ekyc_simorder_sessionexpired_message, () -> {
                    if (orderType.equals(Ekyc2ActivityBase.EkycOrderType.EKYC2)) {
                        DataAccess.getInstance().resetSimOrderSession();
                        new Thread(() -> {
                            DataAccess.getInstance().resetEkyc2SimOrderSession();
                        }).start();
                    } else {
                        new Thread(() -> {
                            DataAccess.getInstance().resetEkyc3DeviceOrderSession(false);
                        }).start();
                    }
                    if (listener != null) {
                        // Runs when the expired-session dialog calls back, which may be before the
                        // background reset has finished.
                        listener.onError();
                    }
                });
            } else {
                displayApiError(dataResult.getApiError(), () -> {
                    if (listener != null) {
                        listener.onError();
                    }
                });
            }
            return true;
        }
        if (dataResult.failed()) {
            // Covers failures that are not API errors, for example a failed request.
            displayErrorDialog(dataResult, () -> {
                if (listener != null) {
                    listener.onError();
                }
            });
            return true;
        }
        if (!dataResult.hasValidData(Ekyc2Data.class)) {
            // The request succeeded but carried no valid Ekyc2Data, so it is treated as a generic
            // error.
            displayErrorDialog(getString(R.string.err_generic), () -> {
                if (listener != null) {
                    listener.onError();
                }
            });
            return true;
        }
        // False means the data is usable and the caller may pass it to onSuccess.
        return false;
    }
    //endregion

    //region Notifications Actions

    public void checkDeeplinkAutoOpen(){
        // Nothing is scheduled when no URL is pending.
        if(deeplinkNativeUrl!=null){
            final Handler handler = new Handler(Looper.getMainLooper());
            // deeplinkNativeUrl is read when the delayed task runs, 300 ms later, not when it is
            // posted. Clearing it afterwards stops a repeat open on the next call.
            handler.postDelayed(() -> {
                //open relevant screen
                openNativeScreen(deeplinkNativeUrl);
                deeplinkNativeUrl = null;
            }, 300);
        }
    }
    //endregion
}
