/*
 * Hosts the guest shop home screen fragment and resumes a guest's saved SIM or device order. On
 * creation it sets up the toolbar and finds the fragment. If the launch intent carries a SimOrder
 * or DeviceOrder, it validates that order's session on a background thread and then opens the step
 * activity that matches the order's saved state. Results from child activities are routed by
 * integer flags in the result intent: some reset or restart state, some replay an action on the
 * fragment, and the rest finish this screen with the same intent. A deep link from the launch
 * intent is held until checkDeeplinkAutoOpen is called, and the language toggle saves the profile
 * locale and relaunches the splash screen before exiting the process.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.selnenia.vivabahrain.ActivitySplash;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.ActivityBaseGuestNativeUrlsDispatcherOld;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.VivaProfile;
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
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3SimCardTypes;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityESimIaGuestDelivery;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityEsimIaAlmostDoneGuestFingerprint;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityEsimIaGuestAddressDetails;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityEsimIaGuestSignature;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.fragment.FragmentEoaGuestHomepage;
import com.selnenia.vivabahrain.feature.home5gbb.ActivityEoaGuestHbbCart;
import com.selnenia.vivabahrain.feature.home5gbb.ActivityEoaGuestHbbOrderSummary;
import com.selnenia.vivabahrain.feature.home5gbb.ActivityEoaGuestMobileNumber;
import com.selnenia.vivabahrain.feature.mbb4g.ActivityEoaGuestMbbCart;
import com.selnenia.vivabahrain.feature.onyx.controller.ControllerOnyxFingerprint;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.Objects;

/**
 * Relies on inherited members such as handler, openNativeScreen, finishWithIntent, the dialog
 * helpers and the saved-session hooks overridden below.
 */
public class ActivityEoaGuestHomepageOld extends ActivityBaseGuestNativeUrlsDispatcherOld {

    /**
     * Taken from the layout in onCreate. When it is null, onCreate stops early, and the result
     * flags that need it pass the intent up instead.
     */
    private FragmentEoaGuestHomepage fragment;
    /**
     * Read from the launch intent's NATIVE_URL extra and kept here until checkDeeplinkAutoOpen
     * opens it and sets it back to null.
     */
    private String deeplinkNativeUrl = null;

    @Override
    protected int getContentView() {
        return R.layout.activity_eoa_guest_homepage;
    }

    /**
     * Nothing is saved; onCreate rebuilds the fields from the launch intent.
     */
    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onResetAppState() {
        // Clears the shared background time, then forces a fragment refresh and shows the splash.
        Environment.APP_BG_TIME = 0;
        launchSplashAndRefresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Flags are tested in this order and the first match wins. Each is read with a default of
        // 0, so an absent extra never matches. A null intent, or one with no matching flag, falls
        // through to the base class.
        if (data != null) {
            if (data.hasExtra("RESET_APP_STATE") &&
                    data.getIntExtra("RESET_APP_STATE", 0) == 1) {
                // Each handled branch returns so the base class doesn't also process the same
                // result.
                launchSplashAndRefresh();
                return;
            } else if (data.getIntExtra("HALT", 0) == 1) {
                // HALT always stops handling here. A logged-out native URL is opened only when the
                // extra is present and non-null.
                if (data.hasExtra("LOGGED_OUT_NATIVE_URL") && data.getStringExtra("LOGGED_OUT_NATIVE_URL") != null) {
                    openNativeScreen(data.getStringExtra("LOGGED_OUT_NATIVE_URL"));
                }
                return;
            } else if (data.getIntExtra("REGISTERSUCCESS", 0) == 1) {
                // Registration and login success are handed to this screen's caller unchanged by
                // finishing with the same intent, so the caller sees the same flags.
                finishWithIntent(data);
                return;
            } else if (data.getIntExtra("LOGINSUCCESS", 0) == 1) {
                finishWithIntent(data);
                return;
            } else if (data.getIntExtra("REGISTERRETRY", 0) == 1) {
                // A register retry is replayed on the fragment. Without a fragment, the intent
                // goes to the caller instead.
                if (fragment != null) {
                    fragment.onRegisterClick();
                    return;
                } else {
                    finishWithIntent(data);
                    return;
                }
            } else if (data.getIntExtra("LOGINOPEN", 0) == 1) {
                // Same fallback as the register retry, this time for reopening login.
                if (fragment != null) {
                    fragment.onLoginClicked();
                    return;
                } else {
                    finishWithIntent(data);
                    return;
                }
            } else if (data.getIntExtra("FORGOTPASSWORDOPEN", 0) == 1) {
                finishWithIntent(data);
                return;
            } else if (data.getIntExtra("RESETPASSWORDSUCCESS", 0) == 1) {
                finishWithIntent(data);
                return;
            } else if (data.getIntExtra("RESTART", 0) == 1) {
                // Reloads the stored SIM order off the main thread and revalidates its session
                // before resuming it.
                restartSimOrderSavedSession();
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The back icon is set only when an action bar was actually installed from the toolbar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        setToolbarTitle(R.string.eoa_title, true);

        // If the layout has no fragment, onCreate returns before reading the intent. Saved orders
        // and deep links in the intent are then ignored, and update is not called.
        fragment = (FragmentEoaGuestHomepage) getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment == null)
            return;

        // A SimOrder extra takes priority. A DeviceOrder is considered only when no SimOrder extra
        // is present, so at most one validation starts here.
        if (getIntent() != null && getIntent().getParcelableExtra("SimOrder") != null) {
            SimOrder simOrder = Objects.requireNonNull(getIntent().getParcelableExtra("SimOrder"));
            validateAndOpenSavedSession(simOrder);
        } else if (getIntent() != null && getIntent().getParcelableExtra("DeviceOrder") != null) {
            DeviceOrder savedDeviceOrder = Objects.requireNonNull(getIntent().getParcelableExtra("DeviceOrder"));
            validateAndOpenSavedSession(savedDeviceOrder);
        }

        // The deep link is only stored here. It is opened once something calls the public
        // checkDeeplinkAutoOpen.
        if (getIntent() != null && getIntent().hasExtra("NATIVE_URL")) {
            deeplinkNativeUrl = getIntent().getStringExtra("NATIVE_URL");
        }

        // Runs straight away, even while a saved-session validation started above is still running
        // on its background thread.
        fragment.update();
    }

    @Override
    protected void onResume() {
        // Uses the inherited created flag. When it is false, the fragment refreshes without
        // forcing, before the base resume runs.
        if (!created)
            fragment.refreshIfNeeded(false);
        super.onResume();
    }

    @Override
    public void goBack() {
        // Toolbar back and system back both end up here. They finish with a CLOSE_APP flag of 1
        // for the caller rather than a plain finish.
        Intent intent = new Intent();
        intent.putExtra("CLOSE_APP", 1);
        finishWithIntent(intent);
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void displayLoading() {
        // Shows the modal overlay and hides the inline bar. hideLoading hides only the overlay, so
        // pbLoading stays hidden afterwards.
        findViewById(R.id.pbLoading).setVisibility(View.GONE);
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideLoading() {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
    }


    @Override
    protected boolean checkEkyc3SavedSession(ISavedDeviceOrderListener listener) {
        // Returns false without a dialog when there is no saved device order or its session ID is
        // null or empty, so the caller goes on normally. Otherwise it returns true at once and
        // shows a continue or start-new dialog. Continue validates and resumes the order;
        // start-new tells the listener the saved order was cancelled.
        DeviceOrder savedOrder = DataAccess.getInstance().getEkyc3DeviceOrderSavedSession();
        if (savedOrder == null || savedOrder.getSessionId() == null || savedOrder.getSessionId().length() == 0)
            return false;

        displaySTCDialog(getString(R.string.ekyc_savedsession_title),
                getString(R.string.ekyc_savedsession_message),
                R.string.generic_continue,
                R.string.ekyc_savedsession_startnew, new ActionBarActivityBase.ISTCDialog() {
                    @Override
                    public void onPositive() {
                        validateAndOpenSavedSession(savedOrder);
                    }

                    @Override
                    public void onNegative() {
                        listener.onCancelSavedOrder();
                    }
                });
        return true;
    }


    @Override
    protected boolean checkEkyc2SavedSession(ISavedSimOrderListener listener) {
        // Same contract as the eKYC3 check, but for the stored SIM order and its session ID.
        SimOrder savedOrder = DataAccess.getInstance().getEkyc2SimOrderSavedSession();
        if (savedOrder == null || savedOrder.getSessionID() == null || savedOrder.getSessionID().length() == 0)
            return false;

        displaySTCDialog(getString(R.string.ekyc_savedsession_title),
                getString(R.string.ekyc_savedsession_message),
                R.string.generic_continue,
                R.string.ekyc_savedsession_startnew, new ActionBarActivityBase.ISTCDialog() {
                    @Override
                    public void onPositive() {
                        validateAndOpenSavedSession(savedOrder);
                    }

                    @Override
                    public void onNegative() {
                        listener.onCancelSavedOrder();
                    }
                });
        return true;
    }

    // region eKYC3

    private interface ILoadSavedOrderListener {
        /**
         * Called by validateSavedOrderSession with the result data. Callers cast it to Ekyc2Data,
         * because processSavedOrderSessionResult has already rejected any other type.
         */
        void onSuccess(Object data);

        /**
         * Called only after an error dialog's callback runs, so the dialog is dismissed first.
         */
        void onError();
    }

    private void validateAndOpenSavedSession(DeviceOrder deviceOrder) {
        // The EKYC3 type makes an expired session reset the stored device order rather than the
        // SIM order.
        validateSavedOrderSession(Ekyc2ActivityBase.EkycOrderType.EKYC3, deviceOrder.getSessionId(), new ILoadSavedOrderListener() {
            @Override
            public void onSuccess(Object data) {
                Ekyc2Data result = (Ekyc2Data) data;
                openEkyc3SavedSession(result);
            }

            @Override
            public void onError() {
                displayErrorDialog(R.string.err_generic);
            }
        });
    }

    private void openEkyc3SavedSession(Ekyc2Data data) {
        // Reads the stored order again instead of using the one that was validated, so the step
        // follows the stored save state. For example, DELIVERY_DETAILS with a selected plan opens
        // SIM card types (2120) and without a plan opens address details (2116). Any state other
        // than DELIVERY_DETAILS or CART_DETAILS resumes at almost done (2114).
        DeviceOrder deviceOrder = DataAccess.getInstance().getEkyc3DeviceOrderSavedSession();
        switch (deviceOrder.getSaveState()) {
            case DELIVERY_DETAILS: {
                if (deviceOrder.getSelectedPlan() != null) {
                    openEkyc3ActivityStep(data, deviceOrder, ActivityEkyc3SimCardTypes.class, 2120);
                } else {
                    openEkyc3ActivityStep(data, deviceOrder, ActivityEkyc3AddressDetails.class, 2116);
                }
                break;
            }
            case CART_DETAILS: {
                openEkyc3ActivityStep(data, deviceOrder, ActivityEkyc3Cart.class, 2113);
                break;
            }
            default: {
                openEkyc3ActivityStep(data, deviceOrder, ActivityEkyc3AlmostDone.class, 2114);
                break;
            }
        }
    }

    /**
     * The session ID comes from the validated Ekyc2Data, not from the order. Starting for a result
     * sends the step's outcome back through onActivityResult.
     */
    protected <T> void openEkyc3ActivityStep(Ekyc2Data data, DeviceOrder orderData, Class<T> clz, int requestCode) {
        Intent intent = new Intent(this, clz);
        intent.putExtra("SESSIONID", data.getSessionID());
        intent.putExtra("Ekyc2Data", data);
        intent.putExtra("DeviceOrder", orderData);
        startActivityForResult(intent, requestCode);
    }

    // endregion

    // region eKYC2

    private void validateAndOpenSavedSession(SimOrder simOrder) {
        // The EKYC2 type makes an expired session clear both stored SIM order sessions.
        validateSavedOrderSession(Ekyc2ActivityBase.EkycOrderType.EKYC2, simOrder.getSessionID(), new ILoadSavedOrderListener() {
            @Override
            public void onSuccess(Object data) {
                Ekyc2Data result = (Ekyc2Data) data;
                openEkyc2SavedSession(result);
            }

            @Override
            public void onError() {
                displayErrorDialog(R.string.err_generic);
            }
        });
    }

    /**
     * This helper and the two cart helpers below put the same three extras as
     * openEkyc2ActivitySavedStep. The difference is that the session ID is passed in by the
     * caller, which uses the order's own ID.
     */
    private void openEoaGuestHbbOrderSummary(String sessionId, Ekyc2Data data, SimOrder simOrder, int requestCode) {
        Intent intent = new Intent(this, ActivityEoaGuestHbbOrderSummary.class);
        intent.putExtra("SimOrder", simOrder);
        intent.putExtra("SESSIONID", sessionId);
        intent.putExtra("Ekyc2Data", data);
        startActivityForResult(intent, requestCode);
    }

    private void openEoaGuestHbbCart(String sessionId, Ekyc2Data data, SimOrder simOrder, int requestCode) {
        Intent intent = new Intent(this, ActivityEoaGuestHbbCart.class);
        intent.putExtra("SimOrder", simOrder);
        intent.putExtra("SESSIONID", sessionId);
        intent.putExtra("Ekyc2Data", data);
        startActivityForResult(intent, requestCode);
    }

    private void openEoaGuestMbbCart(String sessionId, Ekyc2Data data, SimOrder simOrder, int requestCode) {
        Intent intent = new Intent(this, ActivityEoaGuestMbbCart.class);
        intent.putExtra("SimOrder", simOrder);
        intent.putExtra("SESSIONID", sessionId);
        intent.putExtra("Ekyc2Data", data);
        startActivityForResult(intent, requestCode);
    }

    private void openEkyc2SavedSession(Ekyc2Data data) {
        // Resumes from the stored SIM order's state. A state with no case here opens nothing, so
        // the guest stays on this screen. For example, NUMBER_RESERVED with a home broadband
        // order, or on the ACTIVATE_SIM flow, opens almost done (2103); otherwise it opens the
        // eSIM delivery step (2181).
        SimOrder simOrder = DataAccess.getInstance().getEkyc2SimOrderSavedSession();
        switch (simOrder.getState()) {
            case NUMBER_RESERVATION: {
                // A home broadband order uses its own number screen; other orders use the eKYC2
                // numbers list.
                if (simOrder.getHbbOrder() != null) {
                    openEkyc2ActivitySavedStep(data, simOrder, ActivityEoaGuestMobileNumber.class, 2156);
                } else {
                    openEkyc2ActivitySavedStep(data, simOrder, ActivityEkyc2Numbers.class, 2102);
                }
                break;
            }
            case NUMBER_RESERVED: {
                if (simOrder.getHbbOrder() != null || simOrder.getFlowPath().equals(SimOrder.FlowPath.ACTIVATE_SIM)) {
                    openEkyc2ActivitySavedStep(data, simOrder, ActivityEkyc2AlmostDone.class, 2103);
                } else {
                    openEkyc2ActivitySavedStep(data, simOrder, ActivityESimIaGuestDelivery.class, 2181);
                }
                break;
            }
            case APPLICANT_DETAILS_CONFIRMED: {
                // eSIM IA orders go to the fingerprint step unless their fingerprint requirement
                // is NONE. Every other card type goes straight to the address logic.
                if (simOrder.getSimCardType() != null && simOrder.getSimCardType().isESimIA()) {
                    if (simOrder.getSumsubInformation().getFingerprintRequired().equals(ControllerOnyxFingerprint.FingerprintRequired.NONE)) {
                        openKyc2AddressPage(data, simOrder);
                    } else {
                        openEkyc2ActivitySavedStep(data, simOrder, ActivityEsimIaAlmostDoneGuestFingerprint.class, 2183);
                    }

                } else {
                    openKyc2AddressPage(data, simOrder);
                }
                break;
            }
            case APPLICANT_FINGERPRINT_CONFIRMED: {
                openKyc2AddressPage(data, simOrder);
                break;
            }
            case ORDER_SUMMARY: {
                // The mobile broadband check comes first, so an order that also has a home
                // broadband order opens the mobile broadband cart. All three branches use request
                // code 2107.
                if (simOrder.is4gMbb()) {
                    openEoaGuestMbbCart(simOrder.getSessionID(), data, simOrder, 2107);
                } else if (simOrder.getHbbOrder() != null) {
                    openEoaGuestHbbCart(simOrder.getSessionID(), data, simOrder, 2107);
                } else {
                    openEkyc2ActivitySavedStep(data, simOrder, ActivityEkyc2OrderSummary.class, 2107);
                }
                break;
            }

        }
    }

    private void openKyc2AddressPage(Ekyc2Data data, SimOrder simOrder) {
        // When the address page is skipped, eSIM IA orders open the signature step (2184) and
        // others open contact details. Both contact details and the address page use 2106.
        if (simOrder.doSkipAddressPage()) {
            if (simOrder.getSimCardType() != null && simOrder.getSimCardType().isESimIA()) {
                openEkyc2ActivitySavedStep(data, simOrder, ActivityEsimIaGuestSignature.class, 2184);
            } else {
                openEkyc2ActivitySavedStep(data, simOrder, ActivityEkyc2ContactDetails.class, 2106);
            }
        } else {
            openEkyc2ActivitySavedStep(data, simOrder, ActivityEsimIaGuestAddressDetails.class, 2106);
        }
    }

    private <T> void openEkyc2ActivitySavedStep(Ekyc2Data data, SimOrder simOrder, Class<T> clz, int requestCode) {
        // Carries the session ID from the validated data along with the data itself and the order,
        // under the keys the step activities read.
        Intent intent = new Intent(this, clz);
        intent.putExtra("SESSIONID", data.getSessionID());
        intent.putExtra("Ekyc2Data", data);
        intent.putExtra("SimOrder", simOrder);
        startActivityForResult(intent, requestCode);
    }

    private void validateSavedOrderSession(Ekyc2ActivityBase.EkycOrderType orderType, String sessionId, ILoadSavedOrderListener listener) {
        // Shows loading on the calling thread, runs the plans request on a new thread, then posts
        // back through the inherited handler. Loading is hidden before any dialog appears.
        displayLoading();
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().getEkyc2PlansNative(sessionId, null, true);

            handler.post(() -> {
                hideLoading();

                // If preProcessResult reports it handled the result, neither listener callback
                // runs here.
                if (preProcessResult(result))
                    return;

                // Error results have already shown a dialog and arranged onError, so success is
                // delivered only when this returns false.
                if (processSavedOrderSessionResult(orderType, result, listener))
                    return;

                if (listener != null) {
                    listener.onSuccess(result.getData());
                }
            });
        }).start();
    }

    private void restartSimOrderSavedSession() {
        // The stored order is read off the main thread. Validation starts only when it has a
        // non-empty session ID; otherwise nothing visible happens.
        new Thread(() -> {
            SimOrder simOrder = DataAccess.getInstance().getEkyc2SimOrderSavedSession();

            handler.post(() -> {
                if (simOrder != null && simOrder.getSessionID() != null && simOrder.getSessionID().length() > 0) {
                    validateAndOpenSavedSession(simOrder);
                }
            });
        }).start();
    }

    private void launchSplashAndRefresh() {
        // The fragment is refreshed with force first. The splash opens 300 ms later as a VIEW_ONLY
        // launch.
        fragment.refreshIfNeeded(true);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Intent intent = new Intent(ActivityEoaGuestHomepageOld.this, ActivitySplash.class);
            intent.putExtra("VIEW_ONLY", 1);
            startActivity(intent);
        }, 300);
    }

    /**
     * Returns true when the result is an API error, a general failure, or data that isn't
     * Ekyc2Data. In each case an error dialog is shown and onError runs from its callback. Returns
     * false only for valid data.
     */
    private boolean processSavedOrderSessionResult(Ekyc2ActivityBase.EkycOrderType orderType, DataResult result, ILoadSavedOrderListener loadListener) {
        if (result.failedWithApiError()) {
            // API error code 1 is shown with the session-expired strings. Dismissing it clears the
            // stored session for the order type before onError runs.
            if (result.getApiError().errorCode == 1) {
                displayApiError(R.string.err_ekyc_simorder_sessionexpired_title, R.string.err_ekyc_simorder_sessionexpired_message, () -> {
                    if (orderType.equals(Ekyc2ActivityBase.EkycOrderType.EKYC2)) {
                        // For EKYC2, one reset runs on the main thread and the stored SIM order
                        // reset runs on a new thread. EKYC3 only resets the device order, on a
                        // thread, passing false.
                        DataAccess.getInstance().resetSimOrderSession();
                        new Thread(() -> DataAccess.getInstance().resetEkyc2SimOrderSession()).start();
                    } else {
                        new Thread(() -> DataAccess.getInstance().resetEkyc3DeviceOrderSession(false)).start();
                    }
                    if (loadListener != null)
                        loadListener.onError();
                });
            } else {
                // Any other API error code uses the error's own content for the dialog.
                displayApiError(result.getApiError(), () -> {
                    if (loadListener != null)
                        loadListener.onError();
                });
            }
            return true;
        }

        if (result.failed()) {
            displayErrorDialog(result, () -> {
                if (loadListener != null)
                    loadListener.onError();
            });
            return true;
        }

        // Even a successful result counts as an error when its data isn't valid Ekyc2Data; the
        // guest gets the generic message.
        if (!result.hasValidData(Ekyc2Data.class)) {
            String message = getString(R.string.err_generic);
            displayErrorDialog(message, () -> {
                if (loadListener != null)
                    loadListener.onError();
            });
            return true;
        }

        return false;
    }

    // endregion

    public void checkDeeplinkAutoOpen() {
        // Waits 300 ms, opens the stored URL, then clears it so a later call after it runs finds
        // null and does nothing.
        if (deeplinkNativeUrl != null) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                openNativeScreen(deeplinkNativeUrl);
                deeplinkNativeUrl = null;
            }, 300);
        }
    }

    public void showLanguageSelection(){
        // Shows the language the guest can switch to: a profile in "ar" (any case) gets the
        // English label, any other locale gets Arabic.
        TextView txtName = findViewById(R.id.txtLanguage);
        txtName.setVisibility(View.VISIBLE);
        txtName.setText(DataAccess.getInstance().getCurrentProfile().getLocaleLanguage().equalsIgnoreCase("ar") ?
                R.string.landing_lang_english
                : R.string.landing_lang_arabic);
        txtName.setOnClickListener(clickListenerLanguages);
    }

    /**
     * Logs a "Language Selected" event naming the target language before switching. A null profile
     * takes the Arabic branch.
     */
    private final View.OnClickListener clickListenerLanguages = view -> {
        VivaProfile vivaProfile = DataAccess.getInstance().getCurrentProfile();
        Properties eventProperties = new Properties();
        if (vivaProfile != null && vivaProfile.getLocaleLanguage().equals("ar")){
            eventProperties.put("selected_language", "English");
            Analytics.with(ActivityEoaGuestHomepageOld.this).track("Language Selected", eventProperties);
            englishClick();
        } else {
            eventProperties.put("selected_language", "Arabic");
            Analytics.with(ActivityEoaGuestHomepageOld.this).track("Language Selected", eventProperties);
            arabicClick();
        }
    };

    private void arabicClick(){
        // Acts only when the saved language isn't already "ar". It saves ar/AR to the profile,
        // applies the locale, sets right-to-left layout, starts the splash in a new task and ends
        // the process, so the app restarts in Arabic.
        if(vivaProfile.getLocaleLanguage().compareTo("ar") != 0){
            vivaProfile.setLocaleLanguage("ar");
            vivaProfile.setLocaleCountry("AR");
            DataAccess.getInstance().saveProfile(vivaProfile);
            Environment.changeLocale(vivaProfile.getLocaleLanguage(),vivaProfile.getLocaleCountry(),ActivityEoaGuestHomepageOld.this);
            ViewCompat.setLayoutDirection(getWindow().getDecorView(), View.LAYOUT_DIRECTION_RTL);

            Intent intent = new Intent(ActivityEoaGuestHomepageOld.this, ActivitySplash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Runtime.getRuntime().exit(0);
        }
    }

    private void englishClick(){
        // Mirror of arabicClick: acts only when the language isn't already "en", saves en/US, sets
        // left-to-right layout, then relaunches the splash and ends the process.
        if(vivaProfile.getLocaleLanguage().compareTo("en") != 0){
            vivaProfile.setLocaleLanguage("en");
            vivaProfile.setLocaleCountry("US");
            DataAccess.getInstance().saveProfile(vivaProfile);
            Environment.changeLocale(vivaProfile.getLocaleLanguage(),vivaProfile.getLocaleCountry(),ActivityEoaGuestHomepageOld.this);
            ViewCompat.setLayoutDirection(getWindow().getDecorView(), View.LAYOUT_DIRECTION_LTR);

            Intent intent = new Intent(ActivityEoaGuestHomepageOld.this, ActivitySplash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Runtime.getRuntime().exit(0);
        }
    }
}
