/*
 * Abstract base for the screens of a multi-step SIM ordering flow with identity checks. It moves
 * the session ID, the Ekyc2Data plans payload and the SimOrder between screens as intent extras.
 * On creation it rebuilds that state from the intent, or reloads it from the backend, before
 * handing control to the subclass through onPostCreate. Backend calls run on new threads through
 * DataAccess, and their results are posted back to the main-thread handler, where the shared
 * failure handling and the loading overlay are applied. Subclasses call in for number reservation,
 * order validation, order summary and payment, and for the step-progress UI.
 */
package com.selnenia.vivabahrain.feature.ekyc2.base;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.VivaAppClass;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.ActionBarActivityPaymentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2AddressDetails;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2ContactDetails;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2Error;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2LeadCreationSuccess;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2OnlineShop;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2PaymentUnsuccessful;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2Receipt;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogLeadCreation;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Plan;
import com.selnenia.vivabahrain.feature.ekyc2.model.NumberPrepaidVoicePlans;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryDetails;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPrepaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimReceipt;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityEsimIaGuestAddressDetails;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityEsimIaGuestSignature;
import com.selnenia.vivabahrain.feature.home5gbb.ActivityEoaGuestHbbCart;
import com.selnenia.vivabahrain.feature.home5gbb.ActivityEoaGuestHbbOrderSummary;
import com.selnenia.vivabahrain.feature.mbb4g.ActivityEoaGuestMbbCart;
import com.selnenia.vivabahrain.feature.mbb4g.ActivityEoaGuestMbbOrderSummary;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.feature.samsungpay.controller.ControllerSamsungPay;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Subclasses supply the toolbar title, their step number and onPostCreate, and may override the
 * hooks below. The fields are shared by every helper: most backend calls read sessionID and
 * simOrder, and the plan getters read ekyc2Data.
 */
public abstract class Ekyc2ActivityBase extends ActionBarActivityPaymentBase implements IEkycApiHandler {
    /**
     * Four-step indicator shown in the guest plan-only flow; updateProgress falls back to the bar
     * in clStepProgress for the other flows.
     */
    protected View viewProgressGuest;
    protected View viewProgressLoggedIn;
    protected View clStepProgress;

    /**
     * Backend session key sent with nearly every request; it stays null until the intent, the
     * restored state or a data load supplies it.
     */
    protected String sessionID = null;
    protected Ekyc2Data ekyc2Data = null;
    protected SimOrder simOrder;

    /**
     * Start of the 15-minute window checked in onResume. It is saved across recreation and reset
     * whenever plans data is loaded or a saved session is validated.
     */
    protected long startDate = new Date().getTime();

    /**
     * String resource ID passed to setToolbarTitle during onCreate.
     */
    protected abstract int getEkyc2ToolbarTitle();

    /**
     * Position used by the progress views; -1 keeps the bar hidden in the device flows, and only 0
     * to 4 light the four-step indicators.
     */
    protected abstract int getCurrentStep();

    /**
     * Runs once the order state is ready, either straight from onCreate or from the loadEkycData
     * callback; subclasses should touch ekyc2Data only from here on.
     */
    protected abstract void onPostCreate();

    /**
     * Runs after the progress views are looked up but before the first updateProgress, so a
     * subclass can set what getFlow or getCurrentStep depend on.
     */
    protected void onPreInitialize() {}

    //to be overridden by the screens that can reload the EKYC data when it is missing
    protected boolean isEkycDataRecoverable() {
        return false;
    }

    //to be overridden by the screens that do not require EKYC data
    protected boolean requireEkycData() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //pass halted results up
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A step that halts the order returns HALT=1. Forwarding the same intent through
        // finishWithIntent lets each earlier screen pass it on in turn, so the whole chain of
        // steps closes.
        if (data != null && data.getIntExtra("HALT", 0) == 1) {
            finishWithIntent(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate() {
        // Any layout used by a subclass must contain a toolbar with this ID, or the navigation
        // icon call below fails.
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

        // updateProgress runs twice: once here to draw the indicator at once, and again after the
        // order data is in place.
        onPreInitialize();
        updateProgress();

        // The fast path needs both the session ID and Ekyc2Data in the extras. SimOrder is
        // optional and gets the session ID copied onto it so later requests and saved sessions
        // agree.
        if (getIntent() != null && getIntent().hasExtra("SESSIONID") && getIntent().hasExtra("Ekyc2Data")) {
            //load data from intent
            ekyc2Data = getIntent().getParcelableExtra("Ekyc2Data");
            simOrder = getIntent().getParcelableExtra("SimOrder");
            sessionID = getIntent().getStringExtra("SESSIONID");

            if (simOrder != null) {
                simOrder.setSessionID(sessionID);
            }

            updateProgress();
            onPostCreate();
        } else {
            if (getIntent() != null) {
                // Without the full extras, any SimOrder that was passed is still kept, and a new
                // empty order is created when none exists, so simOrder is non-null from here on.
                simOrder = getIntent().getParcelableExtra("SimOrder");
            }
            if (simOrder == null) {
                simOrder = new SimOrder();
            }

            // Three outcomes: screens that need no plans data start straight away, screens that
            // cannot reload it halt the whole order, and the rest fetch it first and start only if
            // that load succeeds.
            if (!requireEkycData()) {
                updateProgress();
                onPostCreate();
            } else {
                if (!isEkycDataRecoverable()) {
                    haltOrder();
                } else {
                    //load the EKYC2 data again
                    loadEkycData(data -> {
                        updateProgress();
                        onPostCreate();
                    });
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The limit is 15 * 60 * 1000 = 900000 ms. For example, resuming 16 minutes after
        // startDate gives 960000 > 900000 and halts the order.
        Date currentDate = new Date();
        if (currentDate.getTime() - startDate > 15 * 60 * 1000) {
            handleTimeout();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // Only the session ID, the order and the start time are written to the bundle and read
        // back in onRestoreState, so the timeout keeps counting from the original start after the
        // activity is recreated.
        outState.putString("SESSIONID", sessionID);
        outState.putParcelable("SimOrder", simOrder);
        outState.putLong("START_DATE", startDate);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        sessionID = savedInstanceState.getString("SESSIONID");
        simOrder = savedInstanceState.getParcelable("SimOrder");
        startDate = savedInstanceState.getLong("START_DATE");
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        if (super.onToolbarBackPressed()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void displayLoading() {
        // The inline spinner is hidden and the full-screen overlay with its modal spinner is
        // shown; hideLoading clears only the overlay views.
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
    public void goBackHomeAndRefresh() {
        Intent resultIntent = new Intent();
        // Unlike the halt results, this sends GOBACKHOMEANDREFRESH=1 through finishWithIntent for
        // the caller to act on.
        resultIntent.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(resultIntent);
    }

    @Override
    public void onProgress() {
        displayLoading();
    }

    @Override
    public void onEndProgress() {
        hideLoading();
    }

    @Override
    public <T> void onError(DataResult result, Class<T> tClass, String methodName) {
        // Shared failure path for IEkycApiHandler callbacks: a result consumed by preProcessResult
        // or processResultForFailure stops here, and anything left falls back to the generic error
        // dialog.
        if (preProcessResult(result)) {
            return;
        }

        if (processResultForFailure(result)) {
            //handled
            return;
        }

        displayErrorDialog(R.string.err_generic);
    }

    @Override
    public void onDataError() {
        displayErrorDialog(R.string.err_generic);
    }

    protected void handleTimeout() {
        // Subclasses can override this to react to the 15-minute limit differently; by default the
        // whole order chain is closed.
        haltOrder();
    }

    protected int getStepsSize() {
        // Number of steps the progress bar divides by: 9 for a logged-in user and 10 for a guest.
        return vivaProfile.isLoggedIn() ? 9 : 10;
    }

    protected void haltOrder() {
        Intent resultIntent = new Intent();
        // HALT=1 makes every screen's onActivityResult finish in turn; the variant below adds
        // LOGINOPEN=1 for the screen that started the flow.
        resultIntent.putExtra("HALT", 1);
        finishWithIntent(resultIntent);
    }

    protected void haltOrderAndOpenLogin() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("HALT", 1);
        resultIntent.putExtra("LOGINOPEN", 1);
        finishWithIntent(resultIntent);
    }

    //passes the EKYC2 data on open
    protected <T> void openEkyc2ActivityStep(Intent intent, int requestCode) {
        // The order is passed to the next step along with the session ID. Ekyc2Data is added only
        // when loaded, so the next screen takes the fast path in onCreate only when it is present.
        intent.putExtra("SESSIONID", sessionID);

        if (ekyc2Data != null) {
            intent.putExtra("Ekyc2Data", ekyc2Data);
        }

        intent.putExtra("SimOrder", simOrder);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Same as the Intent overload but builds the intent for the given activity class.
     */
    protected <T> void openEkyc2ActivityStep(Class<T> tClass, int requestCode) {
        Intent intent = new Intent(this, tClass);

        intent.putExtra("SESSIONID", sessionID);

        if (ekyc2Data != null) {
            intent.putExtra("Ekyc2Data", ekyc2Data);
        }

        intent.putExtra("SimOrder", simOrder);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Omits Ekyc2Data, so the target sees only the session ID and order and goes through the
     * reload branch of onCreate.
     */
    protected <T> void openEkyc2ActivityStepWithoutEkyc2Data(Class<T> tClass, int requestCode) {
        Intent intent = new Intent(this, tClass);

        intent.putExtra("SESSIONID", sessionID);

        intent.putExtra("SimOrder", simOrder);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Hands over the session ID and Ekyc2Data, with the DeviceOrder only when given; no SimOrder
     * is attached here.
     */
    protected <T> void openEkyc3ActivityStep(Class<T> activity, DeviceOrder deviceOrder, int requestCode) {
        Intent intent = new Intent(this, activity);
        intent.putExtra("SESSIONID", sessionID);
        intent.putExtra("Ekyc2Data", ekyc2Data);
        if (deviceOrder != null) {
            intent.putExtra("DeviceOrder", deviceOrder);
        }
        startActivityForResult(intent, requestCode);
    }

    protected void openEoaGuestHbbCart() {
        // The order is added before the shared launcher because openEkyc3ActivityStep does not
        // attach SimOrder. The HBB and MBB carts both use request code 2113, and both order
        // summaries use 2117.
        Intent intent = new Intent(this, ActivityEoaGuestHbbCart.class);
        intent.putExtra("SimOrder", simOrder);
        openEkyc3ActivityStep(intent, null, 2113);
    }

    protected void openEoaGuestHbbOrderSummary() {
        Intent intent = new Intent(this, ActivityEoaGuestHbbOrderSummary.class);
        intent.putExtra("SimOrder", simOrder);
        openEkyc3ActivityStep(intent, null, 2117);
    }

    protected void openEoaGuestMbbCart() {
        Intent intent = new Intent(this, ActivityEoaGuestMbbCart.class);
        intent.putExtra("SimOrder", simOrder);
        openEkyc3ActivityStep(intent, null, 2113);
    }

    protected void openEoaGuestMbbOrderSummary() {
        Intent intent = new Intent(this, ActivityEoaGuestMbbOrderSummary.class);
        intent.putExtra("SimOrder", simOrder);
        openEkyc3ActivityStep(intent, null, 2117);
    }

    protected void openEoaGuestHbbReceipt(Intent intent) {
        // The caller prepares the receipt intent; only the order, the session and the plans data
        // are added before the screen opens with request code 2118.
        intent.putExtra("SimOrder", simOrder);

        openEkyc3ActivityStep(intent, null, 2118);
    }

    protected void openEkyc3ActivityStep(Intent intent, DeviceOrder deviceOrder, int requestCode) {
        intent.putExtra("SESSIONID", sessionID);
        intent.putExtra("Ekyc2Data", ekyc2Data);
        if (deviceOrder != null) {
            intent.putExtra("DeviceOrder", deviceOrder);
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Uses the given session ID and data instead of the fields, and attaches no SimOrder.
     */
    protected <T> void openEkyc2ActivityGeneric(Class<T> tClass, String sessionID, Ekyc2Data ekyc2Data, int requestCode) {
        Intent intent = new Intent(this, tClass);
        intent.putExtra("SESSIONID", sessionID);
        intent.putExtra("Ekyc2Data", ekyc2Data);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Like openEkyc2ActivityStep with a prepared intent, except that Ekyc2Data is always put, even
     * when null.
     */
    protected void openEkyc2NumbersFirstActivityStep(Intent intent, int requestCode) {
        intent.putExtra("SESSIONID", sessionID);
        intent.putExtra("Ekyc2Data", ekyc2Data);
        intent.putExtra("SimOrder", simOrder);

        startActivityForResult(intent, requestCode);
    }

    //show bottom sheet for the user to enter the contact details manually
    protected void showSheetConfirmDetailsManual(String prefilledName) {
        // The sheet is told whether the user origin is RESIDENT; simOrder and its user origin must
        // be set. On submit the lead is sent with a null lead type, and only a successful save
        // opens the success screen with request code 2105.
        BottomSheetDialogLeadCreation sheetConfirmDetails = new BottomSheetDialogLeadCreation(this, simOrder.getUserOrigin().equals(SimOrder.UserOrigin.RESIDENT), prefilledName);
        sheetConfirmDetails.display(new BottomSheetDialogLeadCreation.IBottomSheetDialogLeadCreation() {
            @Override
            public void onSubmit(String fullName, String contactNumber, String email) {
                submitManualDetails(null, fullName, contactNumber, email, () -> {
                    openEkyc2ActivityStep(ActivityEkyc2LeadCreationSuccess.class, 2105);
                });
            }

            @Override
            public void onDismissed() {
                //nothing to do
            }
        });
    }

    //display error page
    protected void openEkyc2ErrorPage(String errorMessage, String errorDescription) {
        // A null description falls back to the generic not-eligible text, but an empty one is
        // passed as is. The title falls back to the generic oops text when it is null or empty.
        // Request code 2088.
        Intent intent = new Intent(this, ActivityEkyc2Error.class);
        if (errorDescription == null) {
            intent.putExtra("ERROR", getString(R.string.ekyc_confirmdetails_notelligible_generic));
        } else {
            intent.putExtra("ERROR", errorDescription);
        }
        if (errorMessage != null && errorMessage.length() > 0) {
            intent.putExtra("ERROR_TITLE", errorMessage);
        } else {
            intent.putExtra("ERROR_TITLE", getString(R.string.err_oops));
        }
        startActivityForResult(intent, 2088);
    }

    /**
     * Delivers the suggested number with its duration and category; on failure the number is "-"
     * and the other values are null.
     */
    public interface IRecommendedNumberListener {
        void onNumberReturned(String recommendedNumber, String duration, String category, String categoryId);
    }

    //load the EKYC2 data
    protected void loadEkycData(ILoadDataListener listener) {
        // The fetch runs on a new thread and the result is handled on the main thread through
        // handler.
        displayLoading();

        new Thread(() -> {
            DataResult dataResult = fetchEkyc2Data();

            handler.post(() -> {
                if (preProcessResult(dataResult)) {
                    return;
                }

                hideLoading();

                if (processResultForFailure(dataResult)) {
                    //handled
                    return;
                }

                // A reply without Ekyc2Data shows the generic error, and the screen closes once
                // the dialog is dismissed, since onPostCreate cannot run without the data.
                if (!dataResult.hasValidData(Ekyc2Data.class)) {
                    displayErrorDialog(getString(R.string.err_generic), () -> finish());
                    return;
                }

                // A fresh load restarts the timeout window and takes the session ID that the
                // server returned. That ID is also written onto the order, so a session created by
                // this call is used by every later request.
                startDate = new Date().getTime();
                ekyc2Data = (Ekyc2Data) dataResult.getData();
                sessionID = ekyc2Data.getSessionID();
                if (simOrder == null) {
                    simOrder = new SimOrder();
                }
                simOrder.setSessionID(sessionID);

                if (listener != null) {
                    listener.onSuccess(dataResult.getData());
                }
            });
        }).start();
    }

    protected DataResult fetchEkyc2Data() {
        // Without a session ID the overload without a session is called, so the backend starts a
        // new one; its ID is then read from the returned Ekyc2Data.
        if (sessionID == null) {
            return DataAccess.getInstance().getEkyc2PlansNative(getFeaturedPlanId(), true);
        }
        return DataAccess.getInstance().getEkyc2PlansNative(sessionID, getFeaturedPlanId(), true);
    }

    /**
     * Default of no featured plan; subclasses can return a plan ID to send with the plans request.
     */
    protected String getFeaturedPlanId() {
        return null;
    }

    protected void loadPostpaidVoiceNumberFirstPlans(String category, ILoadDataListener listener) {
        displayLoading();

        new Thread(() -> {
            // Logged-in users call the overload with a flag; guests call the overload with their
            // session ID. The reply must be Ekyc2Data, or the screen closes after the error
            // dialog.
            DataResult result = vivaProfile.isLoggedIn() ?
                    DataAccess.getInstance().getEkyc2PostpaidVoicePlansNative(category, true) :
                    DataAccess.getInstance().getEkyc2PostpaidVoicePlansNative(sessionID, category);

            handler.post(() -> {
                if (preProcessResult(result)) {
                    return;
                }

                hideLoading();

                if (processResultForFailure(result)) {
                    //handled
                    return;
                }

                if (!result.hasValidData(Ekyc2Data.class)) {
                    displayErrorDialog(getString(R.string.err_generic), () -> finish());
                    return;
                }

                if (listener != null) {
                    listener.onSuccess(result.getData());
                }
            });
        }).start();
    }

    protected void loadPrepaidVoicePlans(String category, ILoadDataListener listener) {
        displayLoading();

        new Thread(() -> {
            // Same pattern as the postpaid loader, but a valid reply must be
            // NumberPrepaidVoicePlans.
            DataResult result = vivaProfile.isLoggedIn() ?
                    DataAccess.getInstance().getEkyc2PrepaidVoicePlansNative(category, true) :
                    DataAccess.getInstance().getEkyc2PrepaidVoicePlansNative(sessionID, category);

            handler.post(() -> {
                if (preProcessResult(result)) {
                    return;
                }

                hideLoading();

                if (processResultForFailure(result)) {
                    //handled
                    return;
                }

                if (!result.hasValidData(NumberPrepaidVoicePlans.class)) {
                    displayErrorDialog(getString(R.string.err_generic), () -> finish());
                    return;
                }

                if (listener != null) {
                    listener.onSuccess(result.getData());
                }
            });
        }).start();
    }

    /**
     * Checks a stored session by requesting plans with that ID and no featured plan. The orderType
     * decides which saved session is cleared if the server says it expired.
     */
    protected void validateSavedOrderSession(EkycOrderType orderType, String sessionID, ILoadSavedOrderListener listener) {
        displayLoading();

        new Thread(() -> {
            DataResult result = DataAccess.getInstance().getEkyc2PlansNative(sessionID, null, true);

            handler.post(() -> {
                // Here loading is hidden before preProcessResult, so the overlay clears on every
                // outcome.
                hideLoading();

                if (preProcessResult(result)) {
                    return;
                }

                if (processSavedOrderSessionResult(orderType, result, listener)) {
                    //handled
                    return;
                }

                // Only a reply holding Ekyc2Data gets this far. The given ID becomes the active
                // session and is also set on the data object, which is what later steps receive as
                // extras.
                startDate = new Date().getTime();
                ekyc2Data = (Ekyc2Data) result.getData();
                this.sessionID = sessionID;
                ekyc2Data.setSessionID(sessionID);

                if (listener != null) {
                    listener.onSuccess(result.getData());
                }
            });
        }).start();
    }

    /**
     * These plan getters read straight from ekyc2Data, so they need it to be loaded.
     */
    protected HashMap<String, ArrayList<SimPostpaidPlan>> getPostpaidVoicePlans() {
        return ekyc2Data.getPostpaidVoiceMapPlans();
    }

    protected HashMap<String, ArrayList<SimPostpaidPlan>> getPostpaidDataPlans() {
        return ekyc2Data.getPostpaidDataMapPlans();
    }

    protected ArrayList<SimPostpaidPlan> getPostpaid5gHomeBBPlans() {
        return ekyc2Data.getPostpaid5gHomeBBPlans();
    }

    protected ArrayList<SimPrepaidPlan> getPrepaidVoicePlans() {
        return ekyc2Data.getPrepaidVoicePlans();
    }

    protected ArrayList<SimPrepaidPlan> getPrepaidDataPlans() {
        return ekyc2Data.getPrepaidDataPlans();
    }

    protected HashMap<String, ArrayList<String>> getContractDurations() {
        return ekyc2Data.getMapContractDurations();
    }

    protected ArrayList<String> getContractDurations(String category) {
        // A null category gives an empty list for every SIM type except HBB, whose filters do not
        // depend on a category.
        if (category == null && !simOrder.getSimType().equals(SimOrder.SimType.HBB)) {
            return new ArrayList<>();
        }

        // Filters come from the data category for DATA SIMs, from the home broadband list for HBB,
        // and from the voice category for all other types.
        if (simOrder.getSimType().equals(SimOrder.SimType.DATA)) {
            return ekyc2Data.getPostpaidDataCategory(category).getFilters();
        } else if (simOrder.getSimType().equals(SimOrder.SimType.HBB)) {
            return ekyc2Data.getPostpaid5gHomeBBPlansFilters();
        }

        return ekyc2Data.getPostpaidVoiceCategory(category).getFilters();
    }

    //defaults to 24 months when no filter is available
    protected String getPostpaidPlanSelectedFilter(String category) {
        // The same three-way split by SIM type as getContractDurations. A missing category, or a
        // missing HBB selection, yields "24".
        if (simOrder.getSimType().equals(SimOrder.SimType.DATA)) {
            if (ekyc2Data.getPostpaidDataCategory(category) == null) {
                return "24";
            }
            return ekyc2Data.getPostpaidDataCategory(category).getSelectedFilter();
        } else if (simOrder.getSimType().equals(SimOrder.SimType.HBB)) {
            if (ekyc2Data.getPostpaid5gHomeBBPlansSelectedFilter() == null) {
                return "24";
            }
            return ekyc2Data.getPostpaid5gHomeBBPlansSelectedFilter();
        }

        if (ekyc2Data.getPostpaidVoiceCategory(category) == null) {
            return "24";
        }
        return ekyc2Data.getPostpaidVoiceCategory(category).getSelectedFilter();
    }

    protected void setPostpaidPlanSelectedFilter(String category, String selectedFilter) {
        // For DATA and voice an unknown category is ignored, so the getter keeps returning "24";
        // the HBB selection is always stored.
        if (simOrder.getSimType().equals(SimOrder.SimType.DATA)) {
            if (ekyc2Data.getPostpaidDataCategory(category) != null) {
                ekyc2Data.getPostpaidDataCategory(category).setSelectedFilter(selectedFilter);
            }
        } else if (simOrder.getSimType().equals(SimOrder.SimType.HBB)) {
            ekyc2Data.setPostpaid5gHomeBBPlansSelectedFilter(selectedFilter);
        } else if (ekyc2Data.getPostpaidVoiceCategory(category) != null) {
            ekyc2Data.getPostpaidVoiceCategory(category).setSelectedFilter(selectedFilter);
        }
    }

    protected void loadRecommendedNumber(IRecommendedNumberListener listener) {
        // The number-first flow asks with the session alone, because no plan has been chosen yet;
        // other flows send the chosen plan's part code.
        if (simOrder.getFlowPath().equals(SimOrder.FlowPath.NUMBER_FIRST)) {
            loadNumbersFirstRecommendedNumber(listener);
        } else {
            loadNormalRecommendedNumber(listener);
        }
    }

    private void loadNormalRecommendedNumber(IRecommendedNumberListener listener) {
        new Thread(() -> {
            // No loading overlay is shown for this request; the caller shows its own state until
            // the listener fires.
            DataResult result = DataAccess.getInstance().getEkyc2RecommendedNumberNative(sessionID, simOrder.getPlan().getPlanPartCode(), true);

            handler.post(() -> {
                // A null listener drops the result, and no error dialog is shown on failure.
                if (listener == null) {
                    return;
                }

                if (result.succeeded() && result.hasValidData(ParseProvider.Ekyc2RecommendedNumber.class)) {
                    ParseProvider.Ekyc2RecommendedNumber recommendedNumber = (ParseProvider.Ekyc2RecommendedNumber) result.getData();
                    listener.onNumberReturned(recommendedNumber.recommendedNumber, recommendedNumber.duration, recommendedNumber.category, recommendedNumber.categoryId);
                    return;
                }

                // Any failure or unexpected data yields "-" so the screen can still show a
                // placeholder.
                listener.onNumberReturned("-", null, null, null);
            });
        }).start();
    }

    private void loadNumbersFirstRecommendedNumber(IRecommendedNumberListener listener) {
        new Thread(() -> {
            // Session-only request used by the number-first flow; its result handling matches the
            // plan-based variant above.
            DataResult result = DataAccess.getInstance().getEkyc2RecommendedNumberNative(sessionID, true);

            handler.post(() -> {
                if (listener == null) {
                    return;
                }

                if (result.succeeded() && result.hasValidData(ParseProvider.Ekyc2RecommendedNumber.class)) {
                    ParseProvider.Ekyc2RecommendedNumber recommendedNumber = (ParseProvider.Ekyc2RecommendedNumber) result.getData();
                    listener.onNumberReturned(recommendedNumber.recommendedNumber, recommendedNumber.duration, recommendedNumber.category, recommendedNumber.categoryId);
                    return;
                }

                listener.onNumberReturned("-", null, null, null);
            });
        }).start();
    }

    protected void loadOtherNumbers(String filter, IOtherNumbersListener listener) {
        new Thread(() -> {
            DataResult result;

            // The endpoint is chosen by login state and flow path. Number-first calls carry only
            // the filter, with the session ID for guests; other flows always send the session, the
            // plan part code and the filter.
            if (vivaProfile.isLoggedIn()) {
                result = simOrder.getFlowPath().equals(SimOrder.FlowPath.NUMBER_FIRST) ?
                        DataAccess.getInstance().getEkyc2NumberSelectionNative(filter, true) :
                        DataAccess.getInstance().getEkyc2NumberSelectionNative(sessionID, simOrder.getPlan().getPlanPartCode(), filter, true);
            } else {
                result = simOrder.getFlowPath().equals(SimOrder.FlowPath.NUMBER_FIRST) ?
                        DataAccess.getInstance().getEkyc2NumberSelectionNative(sessionID, filter) :
                        DataAccess.getInstance().getEkyc2NumberSelectionNative(sessionID, simOrder.getPlan().getPlanPartCode(), filter, true);
            }

            handler.post(() -> {
                if (listener == null) {
                    return;
                }

                // onDoneLoading fires before the result checks, so the caller can stop its spinner
                // even if preProcessResult takes over.
                listener.onDoneLoading();

                if (preProcessResult(result)) {
                    return;
                }

                if (result.succeeded() && result.hasValidData(ParseProvider.Ekyc2OtherNumbers.class)) {
                    ParseProvider.Ekyc2OtherNumbers otherNumbers = (ParseProvider.Ekyc2OtherNumbers) result.getData();
                    listener.onNumbersReturned(otherNumbers.mapNumbers, otherNumbers.mapVanity, otherNumbers.mapVanityKeyMapping, otherNumbers.mapVanitySorting, otherNumbers.mapVanityPrices, otherNumbers.isPrepaid);
                    return;
                }

                // On failure the listener receives empty maps and isPrepaid false instead of an
                // error, so the list just shows nothing.
                listener.onNumbersReturned(new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), false);
            });
        }).start();
    }

    protected void displaySimDialog(ISimDialog listener) {
        // Dialog offering to continue or replace when the cart mixes SIM kinds. The layout's own
        // text is used unchanged.
        View dialogContent = getLayoutInflater().inflate(R.layout.dialog_eoa_esim_problem, null);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogContent)
                .setCancelable(true)
                .setPositiveButton(R.string.cart_mix_issue_act_continue, (dialog1, which) -> {
                    listener.onContinue();
                })
                .setNegativeButton(R.string.cart_mix_issue_act_replace, (dialog12, which) -> {
                    listener.onReplace();
                })
                .create();
        dialog.setCancelable(true);
        dialog.setOnCancelListener(dialog1 -> {
        });
        dialog.setOnShowListener(dialogInterface -> {
            // The button colours are set once the dialog is shown, because getButton returns the
            // buttons only after that.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorlink));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorlink));
        });
        dialog.setCanceledOnTouchOutside(true);
        // This listener replaces the empty one set above, so dismissing the dialog with back or an
        // outside tap counts as onContinue.
        dialog.setOnCancelListener(dialog13 -> listener.onContinue());
        try {
            // A failure to show the dialog, for example while the activity is going away, is
            // swallowed and neither callback fires.
            dialog.show();
        } catch (Exception ignore) {

        }
    }

    protected void displaySelfActivationSimMixErrorDialog(ISelfActivationSimMixErrorDialog listener) {
        // Same behaviour as displaySimDialog, with the layout for the self-activation SIM mix
        // error.
        View dialogContent = getLayoutInflater().inflate(R.layout.dialog_eoa_actsim_mix_error, null);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogContent)
                .setCancelable(true)
                .setPositiveButton(R.string.cart_mix_issue_act_continue, (dialog1, which) -> {
                    listener.onContinue();
                })
                .setNegativeButton(R.string.cart_mix_issue_act_replace, (dialog12, which) -> {
                    listener.onReplace();
                })
                .create();
        dialog.setCancelable(true);
        dialog.setOnCancelListener(dialog1 -> {
        });
        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorlink));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorlink));
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(dialog13 -> listener.onContinue());
        try {
            dialog.show();
        } catch (Exception ignore) {

        }
    }

    protected void displayEarlyterminationDialog(IEarlyTerminationDialog listener) {
        // Reuses the eSIM problem layout with its message replaced by the early-termination
        // contract text; the buttons and cancel behave as in displaySimDialog.
        View dialogContent = getLayoutInflater().inflate(R.layout.dialog_eoa_esim_problem, null);
        ((TextView) dialogContent.findViewById(R.id.txtMessage)).setText(R.string.et_contract_cart_problem);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogContent)
                .setCancelable(true)
                .setPositiveButton(R.string.cart_mix_issue_act_continue, (dialog1, which) -> {
                    listener.onContinue();
                })
                .setNegativeButton(R.string.cart_mix_issue_act_replace, (dialog12, which) -> {
                    listener.onReplace();
                })
                .create();
        dialog.setCancelable(true);
        dialog.setOnCancelListener(dialog1 -> {
        });
        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorlink));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorlink));
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(dialog13 -> listener.onContinue());
        try {
            dialog.show();
        } catch (Exception ignore) {

        }
    }

    protected interface ISimDialog {
        void onReplace();
        void onContinue();
    }

    protected interface ISelfActivationSimMixErrorDialog {
        void onReplace();
        void onContinue();
    }

    protected interface IEarlyTerminationDialog {
        void onReplace();
        void onContinue();
    }

    public interface ICartMixError {
        void onContinue();
        void onReplace();
    }

    /**
     * Checks the result flags in a fixed order: early termination first, then eSIM, then
     * self-activation. At most one dialog is shown, and its callbacks go straight to the caller's
     * listener.
     */
    protected boolean processCartMixErrors(DataResult result, ICartMixError listener) {
        if (result.isEarlyTerminationAlreadyUsed()) {
            displayEarlyterminationDialog(new IEarlyTerminationDialog() {
                @Override
                public void onContinue() {
                    listener.onContinue();
                }

                @Override
                public void onReplace() {
                    listener.onReplace();
                }
            });
            return true;
        } else if (result.isEsimAlreadyUsed()) {
            displaySimDialog(new ISimDialog() {
                @Override
                public void onContinue() {
                    listener.onContinue();
                }

                @Override
                public void onReplace() {
                    listener.onReplace();
                }
            });
            return true;
        } else if (result.isSelfActivationAlreadyUsed()) {
            displaySelfActivationSimMixErrorDialog(new ISelfActivationSimMixErrorDialog() {
                @Override
                public void onContinue() {
                    listener.onContinue();
                }

                @Override
                public void onReplace() {
                    listener.onReplace();
                }
            });
            return true;
        } else {
            // A false return means the caller must handle the result itself.
            return false;
        }
    }

    /**
     * Delivers the number lists and vanity data, or empty maps, after onDoneLoading.
     */
    public interface IOtherNumbersListener {
        void onDoneLoading();

        void onNumbersReturned(HashMap<String, ArrayList<String>> mapAvailableNumbers, HashMap<String, Integer> mapAvailableVanity, HashMap<String, String> mapAvailableVanityDescriptions, HashMap<String, Integer> mapAvailableVanityOrder, HashMap<String, BigDecimal> mapAvailableVanityPrice, boolean isPrepaid);
    }

    public interface IOrderSummaryResultListener {
        void onSuccess(ParseProvider.OrderSummaryResult orderSummary);
    }

    public interface IResultListener {
        void onSuccess();
    }

    public interface IApiResultListener {
        void onSuccess();
        void onError(DataResult result);
    }

    /**
     * Receives the integer returned by the BenefitPay confirmation call.
     */
    public interface IBenefitPayConfirmListener {
        void onResult(int result);
    }

    public interface IApplicantAddressListener {
        void onAddressRetrieved(String country, String house, String floor, String road, String block, String city, String contactNumber, String email);
        void onNotAvailable();
        void onDataError();
    }

    public interface ILoadDataListener {
        void onSuccess(Object object);
    }

    /**
     * onError fires only after the user closes the error dialog shown by
     * processSavedOrderSessionResult.
     */
    public interface ILoadSavedOrderListener {
        void onSuccess(Object object);
        void onError();
    }

    /**
     * Chooses which saved session is cleared when a stored session has expired.
     */
    public enum EkycOrderType {
        EKYC2,
        EKYC3
    }

    protected void payNowWithMethod(String paymentMethod) {
        // The start event is tracked before routing. The user type is Login or Guest, and the type
        // is always eShop.
        Analytics.with(this).track("Payment Started",
                new Properties()
                        .putValue("user_type", vivaProfile.isLoggedIn() ? "Login" : "Guest")
                        .putValue("payment_method", paymentMethod)
                        .putValue("type", "eShop"));

        // STC Pay and BenefitPay go through the platform payment path, Samsung Pay only sets up
        // its state, and every other method string goes through submitPayment.
        switch (paymentMethod) {
            case "stc_pay":
                submitPayPlatformPayment(new PaymentMethod(PaymentMethod.Type.STC_PAY));
                break;
            case "benefit_pay":
                submitPayPlatformPayment(new PaymentMethod(PaymentMethod.Type.BENEFITPAY));
                break;
            case "samsung_pay":
                payWithSamsungPay();
                break;
            default:
                submitPayment(paymentMethod);
                break;
        }

        // A second event labels the selected method, based on its case-insensitive name.
        if (paymentMethod.equalsIgnoreCase("credit_card")) {
            Analytics.with(this).track("EKYC - Payment Method Selected", new Properties().putValue("label", "credit card"));
        } else if (paymentMethod.equalsIgnoreCase("debit_card")) {
            Analytics.with(this).track("EKYC - Payment Method Selected", new Properties().putValue("label", "benefit pay"));
        } else {
            Analytics.with(this).track("EKYC - Payment Method Selected", new Properties().putValue("label", "debit card"));
        }
    }

    protected void payWithSamsungPay() {
        // No request is sent here. The overlay is shown and the method recorded, and the Samsung
        // Pay controller is started by openSamsungPay when that is called with the amount.
        displayLoading();
        selectedPaymentMethod = new PaymentMethod(PaymentMethod.Type.SAMSUNG_PAY);
    }

    @Override
    protected void openSamsungPay(double amount) {
        // The controller calls submitPayment to charge the card and checkResult to check the
        // reply. A true checkResult means the result was handled here and the overlay is hidden.
        // onDone goes on to the receipt with no extra parameters.
        ControllerSamsungPay.getInstance().startSamsungPay(this, amount, new ControllerSamsungPay.ISamsungPaySubmit() {
            @Override
            public DataResult submitPayment(String paymentCredential, String amount) {
                return submitSamsungPay(paymentCredential, amount);
            }

            @Override
            public boolean checkResult(DataResult result) {
                boolean handled = onCheckSamsungPayResult(result);
                if (handled) {
                    hideLoading();
                }
                return handled;
            }
        }, new ControllerSamsungPay.ISamsungPay<Object>() {
            @Override
            public void onRecoverableError() {
                hideLoading();
            }

            @Override
            public void onError(DataResult result) {
                hideLoading();
                checkDataResultError(result);
            }

            @Override
            public void onDone(Object response) {
                hideLoading();
                openBillConfirmation(response, new HashMap<String, String>());
            }
        });
    }

    @Override
    protected DataResult submitSamsungPay(String paymentCredential, String amount) {
        // Sends the Samsung Pay credential with the order. The server must return a String
        // transaction ID, or the call ends as a plain ERROR result.
        DataResult result = DataAccess.getInstance().samsungPayEkyc2OrderNative(sessionID, simOrder, paymentCredential);
        if (result.failed()) {
            return result;
        }

        if (!result.hasValidData(String.class)) {
            return new DataResult(DataResult.DATACODE.ERROR);
        }

        // The transaction ID is stored before getPaymentStatus, which reads it from simOrder to
        // query the payment status.
        simOrder.setTransactionID((String) result.getData());
        return getPaymentStatus(new HashMap<>());
    }

    protected boolean onCheckSamsungPayResult(DataResult result) {
        // Returns whatever checkDataResultError reports, so true means the error was handled.
        // Failed payments open the unsuccessful-payment screen with request code 2098.
        if (!checkDataResultError(result, ParseProvider.OrderPaymentStatusResult.class, ActivityEkyc2PaymentUnsuccessful.class, 2098)) {
            return false;
        }

        return true;
    }

    @Override
    protected boolean processPaymentStatusFailure(DataResult result, HashMap<String, String> data) {
        // Always returns true. processResultForFailure already shows a dialog for any failed
        // result, so the generic dialog appears only when the result had not failed.
        if (!processResultForFailure(result)) {
            displayErrorDialog(R.string.err_generic);
        }

        return true;
    }

    @Override
    protected void openBillConfirmation(Object response, HashMap<String, String> data) {
        // The response must be an OrderPaymentStatusResult.
        ParseProvider.OrderPaymentStatusResult paymentStatus = (ParseProvider.OrderPaymentStatusResult) response;

        // If the transaction date cannot be reformatted, the raw value from the server is shown.
        String transactionDateFormatted = Environment.getOrderTransactionDateTime(paymentStatus.transactionDate);
        if (transactionDateFormatted == null) {
            transactionDateFormatted = paymentStatus.transactionDate;
        }

        // The first receipt value is the identity-check record ID, or an empty string when there
        // is none. The receipt also takes the server's order ID, date, number and amount, and the
        // VAT computed earlier by getOrderSummary.
        SimReceipt simReceipt = new SimReceipt(
                simOrder != null && simOrder.getSumsubInformation() != null ? simOrder.getSumsubInformation().getId() : "",
                paymentStatus.orderID,
                transactionDateFormatted,
                paymentStatus.selectedNumber,
                paymentStatus.transactionAmount,
                simOrder.getVat()
        );
        simOrder.setReceipt(simReceipt);
        // The saved order session is cleared once paid, so a paid order is not offered again, and
        // the receipt opens with request code 2108.
        resetEkycSessionOrder();

        openEkyc2ActivityStep(ActivityEkyc2Receipt.class, 2108);
    }

    @Override
    protected HashMap<String, String> updatePaymentFailedParams(Object response, HashMap<String, String> data) {
        // The failure parameters pass through unchanged to the shared failed-payment flow.
        return data;
    }

    @Override
    protected Class<?> getPaymentFailedActivityClassOf() {
        return ActivityEkyc2PaymentUnsuccessful.class;
    }

    @Override
    protected int getPaymentFailedRequestCode() {
        return 2098;
    }

    @Override
    protected DataResult getPaymentStatus(HashMap<String, String> data) {
        // Needs the transaction ID stored by submitPayment or submitSamsungPay.
        return DataAccess.getInstance().getOrderPaymentStatusNative(sessionID, this.simOrder.getTransactionID(), true);
    }

    @Override
    protected Class<?> getPaymentStatusResultClassOf() {
        return ParseProvider.OrderPaymentStatusResult.class;
    }

    @Override
    protected void openBillConfirmation(String registrationNumber, String mobileNumber, String orderID) {
    }

    @Override
    protected boolean isSavePaymentMethod() {
        // Payment methods are never saved and autopay is never enabled for this flow.
        return false;
    }

    @Override
    protected boolean isAutopayPaymentMethod() {
        return false;
    }

    protected Flow getFlow() {
        // Default flow; subclasses override this to pick which progress indicator updateProgress
        // draws.
        return Flow.GUEST_PLAN_ONLY;
    }

    public enum Flow {
        GUEST_PLAN_ONLY,
        GUEST_DEVICE,
        LOGGED_IN_PLAN_ONLY,
        LOGGED_IN_DEVICE
    }

    protected void openGuestModeEshopNativeUrl(String nativeUrl) {
        // Closes the order chain the same way as haltOrder, carrying the URL for the first screen
        // to open.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("HALT", 1);
        resultIntent.putExtra("LOGGED_OUT_NATIVE_URL", nativeUrl);
        finishWithIntent(resultIntent);
    }

    protected void openKyc2AddressPage() {
        // Does nothing when no order exists.
        if (simOrder == null) {
            return;
        }

        // When the address page is skipped, the usual next screen is contact details. The
        // signature screen (request code 2184) is used instead for the activate-SIM flow or an
        // eSIM IA card, and otherwise the address screen opens (request code 2106).
        if (simOrder.doSkipAddressPage()) {
            if (!simOrder.getFlowPath().equals(SimOrder.FlowPath.ACTIVATE_SIM) && (simOrder.getSimCardType() == null || !simOrder.getSimCardType().isESimIA())) {
                openEkyc2ActivityStep(ActivityEkyc2ContactDetails.class, 2106);
            } else {
                openEkyc2ActivityStep(ActivityEsimIaGuestSignature.class, 2184);
            }
        } else {
            openEkyc2ActivityStep(ActivityEsimIaGuestAddressDetails.class, 2106);
        }
    }

    protected void updateProgress() {
        // The plan-only flows use the four-dot indicators and return at once; the device flows
        // hide both and use the proportional bar below.
        if (getFlow().equals(Flow.GUEST_PLAN_ONLY)) {
            updateProgressForGuestPlanOnly();
            return;
        } else if (getFlow().equals(Flow.LOGGED_IN_PLAN_ONLY)) {
            updateProgressForLoggedInPlanOnly();
            return;
        }

        //hide progress
        if (viewProgressGuest != null) {
            viewProgressGuest.setVisibility(View.GONE);
        }

        if (viewProgressLoggedIn != null) {
            viewProgressLoggedIn.setVisibility(View.GONE);
        }

        // -1 from either method leaves the bar hidden.
        if (getCurrentStep() == -1 || getStepsSize() == -1) {
            return;
        }

        if (clStepProgress != null) {
            clStepProgress.setVisibility(View.VISIBLE);

            LinearLayout llFilled = findViewById(R.id.llFilled);

            // The filled part's width is the share of finished steps. For example, guest step 3 of
            // 10 gives 0.3, and logged-in step 3 of 9 gives about 0.333.
            float percentWidth = (getCurrentStep() * 1.0f) / (getStepsSize() * 1.0f);
            ConstraintLayout.LayoutParams llFilledLayoutParams = (ConstraintLayout.LayoutParams) llFilled.getLayoutParams();
            llFilledLayoutParams.matchConstraintPercentWidth = percentWidth;
            llFilled.setLayoutParams(llFilledLayoutParams);
        }
    }

    /**
     * Step n fills dots one to n and the connecting lines before the n-th dot. For example, step 2
     * fills txtOne and txtTwo and colours only llOne. Step 0 leaves everything in the remaining
     * style, and any value outside 0 to 4 hides the indicator.
     */
    private void updateProgressForGuestPlanOnly() {
        if (viewProgressGuest == null) {
            return;
        }

        // The logged-in indicator is made INVISIBLE, not GONE, so it still takes up its space in
        // the layout.
        viewProgressGuest.setVisibility(View.VISIBLE);
        if (viewProgressLoggedIn != null) {
            viewProgressLoggedIn.setVisibility(View.INVISIBLE);
        }

        switch (getCurrentStep()) {
            case 0: {
                viewProgressGuest.findViewById(R.id.llOne).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));
                viewProgressGuest.findViewById(R.id.llTwo).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));
                viewProgressGuest.findViewById(R.id.llThree).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));

                viewProgressGuest.findViewById(R.id.txtOne).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
                viewProgressGuest.findViewById(R.id.txtTwo).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
                viewProgressGuest.findViewById(R.id.txtThree).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
                viewProgressGuest.findViewById(R.id.txtFour).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
                break;
            }
            case 1: {
                viewProgressGuest.findViewById(R.id.llOne).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));
                viewProgressGuest.findViewById(R.id.llTwo).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));
                viewProgressGuest.findViewById(R.id.llThree).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));

                viewProgressGuest.findViewById(R.id.txtOne).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
                viewProgressGuest.findViewById(R.id.txtTwo).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
                viewProgressGuest.findViewById(R.id.txtThree).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
                viewProgressGuest.findViewById(R.id.txtFour).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
                break;
            }
            case 2: {
                viewProgressGuest.findViewById(R.id.llOne).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                viewProgressGuest.findViewById(R.id.llTwo).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));
                viewProgressGuest.findViewById(R.id.llThree).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));

                viewProgressGuest.findViewById(R.id.txtOne).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
                viewProgressGuest.findViewById(R.id.txtTwo).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
                viewProgressGuest.findViewById(R.id.txtThree).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
                viewProgressGuest.findViewById(R.id.txtFour).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
                break;
            }
            case 3: {
                viewProgressGuest.findViewById(R.id.llOne).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                viewProgressGuest.findViewById(R.id.llTwo).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                viewProgressGuest.findViewById(R.id.llThree).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));

                viewProgressGuest.findViewById(R.id.txtOne).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
                viewProgressGuest.findViewById(R.id.txtTwo).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
                viewProgressGuest.findViewById(R.id.txtThree).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
                viewProgressGuest.findViewById(R.id.txtFour).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
                break;
            }
            case 4: {
                viewProgressGuest.findViewById(R.id.llOne).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                viewProgressGuest.findViewById(R.id.llTwo).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                viewProgressGuest.findViewById(R.id.llThree).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

                viewProgressGuest.findViewById(R.id.txtOne).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
                viewProgressGuest.findViewById(R.id.txtTwo).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
                viewProgressGuest.findViewById(R.id.txtThree).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
                viewProgressGuest.findViewById(R.id.txtFour).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
                break;
            }
            default: {
                viewProgressGuest.setVisibility(View.GONE);
                break;
            }
        }
    }

    private void updateProgressForLoggedInPlanOnly() {
        // Both views must exist, or nothing is changed. The colouring matches the guest version
        // step for step, and any value outside 0 to 4 hides both views.
        if (viewProgressLoggedIn == null || viewProgressGuest == null) {
            return;
        }

        if (viewProgressGuest != null) {
            viewProgressGuest.setVisibility(View.INVISIBLE);
        }
        viewProgressLoggedIn.setVisibility(View.VISIBLE);


        switch (getCurrentStep()) {
            case 0: {
                viewProgressLoggedIn.findViewById(R.id.llOne).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));
                viewProgressLoggedIn.findViewById(R.id.llTwo).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));
                viewProgressLoggedIn.findViewById(R.id.llThree).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));

                viewProgressLoggedIn.findViewById(R.id.txtOne).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
                viewProgressLoggedIn.findViewById(R.id.txtTwo).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
                viewProgressLoggedIn.findViewById(R.id.txtThree).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
                viewProgressLoggedIn.findViewById(R.id.txtFour).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
                break;
            }
            case 1: {
                viewProgressLoggedIn.findViewById(R.id.llOne).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));
                viewProgressLoggedIn.findViewById(R.id.llTwo).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));
                viewProgressLoggedIn.findViewById(R.id.llThree).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));

                viewProgressLoggedIn.findViewById(R.id.txtOne).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
                viewProgressLoggedIn.findViewById(R.id.txtTwo).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
                viewProgressLoggedIn.findViewById(R.id.txtThree).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
                viewProgressLoggedIn.findViewById(R.id.txtFour).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
                break;
            }
            case 2: {
                viewProgressLoggedIn.findViewById(R.id.llOne).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                viewProgressLoggedIn.findViewById(R.id.llTwo).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));
                viewProgressLoggedIn.findViewById(R.id.llThree).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));

                viewProgressLoggedIn.findViewById(R.id.txtOne).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
                viewProgressLoggedIn.findViewById(R.id.txtTwo).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
                viewProgressLoggedIn.findViewById(R.id.txtThree).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
                viewProgressLoggedIn.findViewById(R.id.txtFour).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
                break;
            }
            case 3: {
                viewProgressLoggedIn.findViewById(R.id.llOne).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                viewProgressLoggedIn.findViewById(R.id.llTwo).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                viewProgressLoggedIn.findViewById(R.id.llThree).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));

                viewProgressLoggedIn.findViewById(R.id.txtOne).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
                viewProgressLoggedIn.findViewById(R.id.txtTwo).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
                viewProgressLoggedIn.findViewById(R.id.txtThree).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
                viewProgressLoggedIn.findViewById(R.id.txtFour).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
                break;
            }
            case 4: {
                viewProgressLoggedIn.findViewById(R.id.llOne).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                viewProgressLoggedIn.findViewById(R.id.llTwo).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                viewProgressLoggedIn.findViewById(R.id.llThree).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

                viewProgressLoggedIn.findViewById(R.id.txtOne).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
                viewProgressLoggedIn.findViewById(R.id.txtTwo).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
                viewProgressLoggedIn.findViewById(R.id.txtThree).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
                viewProgressLoggedIn.findViewById(R.id.txtFour).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
                break;
            }
            default: {
                if (viewProgressGuest != null) {
                    viewProgressGuest.setVisibility(View.GONE);
                }
                viewProgressLoggedIn.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Creates a lead with the typed contact details. On success the saved order session is cleared
     * while still on the worker thread, because the order ends as a lead.
     */
    protected void submitManualDetails(String leadType, String fullName, String contactNumber, String email, IResultListener listener) {
        displayLoading();

        new Thread(() -> {
            DataResult result = DataAccess.getInstance().leadCreateEkycNumberNative(sessionID, leadType, fullName, contactNumber, email, true);

            if (result.succeeded()) {
                resetEkycSessionOrder();
            }

            handler.post(() -> {
                hideLoading();

                if (preProcessResult(result)) {
                    return;
                }

                // Failures show the API error, or else the result's own error dialog. The listener
                // is called only on success.
                if (result.failed()) {
                    if (result.failedWithApiError()) {
                        displayApiError(result.getApiError());
                        return;
                    }
                    displayErrorDialog(result);
                    return;
                }

                listener.onSuccess();
            });
        }).start();
    }

    protected void reserveNumber(String selectedNumber, IResultListener listener) {
        displayLoading();

        new Thread(() -> {
            // Three reservation calls: a postpaid plan also sends its contract part code, a
            // prepaid plan with an advance sends its number of months, and any other plan reserves
            // with just the plan part code.
            DataResult result =
                    (simOrder.getPlan() instanceof SimPostpaidPlan) ?
                            DataAccess.getInstance().reserveEkyc2NumberNative(sessionID, simOrder.getPlan().getPlanPartCode(), ((SimPostpaidPlan) simOrder.getPlan()).getContractPartCode(), selectedNumber, null, false, true)
                            :
                            simOrder.hasPrepaidPlanAdvance() ?
                                    DataAccess.getInstance().reserveEkycNumberWithAdvanceNative(sessionID, simOrder.getPlan().getPlanPartCode(), selectedNumber, null, simOrder.getPrepaidPlanAdvance().getCountOfMonths(), false, true)
                                    :
                                    DataAccess.getInstance().reserveEkycNumberNative(sessionID, simOrder.getPlan().getPlanPartCode(), selectedNumber, null, false, true);

            handler.post(() -> {
                hideLoading();

                if (preProcessResult(result)) {
                    return;
                }

                if (result.failed()) {
                    // Eligibility failures open the error page with the API title and body, then
                    // the plain message, then the default texts. Every other failure shows the
                    // reserve-failed dialog and keeps the user on the screen.
                    if (result.isElligibilityError()) {
                        if (result.failedWithApiError()) {
                            openEkyc2ErrorPage(result.getApiError().errorTitle, result.getApiError().errorBody);
                        } else if (result.getMessage() != null && result.getMessage().length() > 0) {
                            openEkyc2ErrorPage(null, result.getMessage());
                        } else {
                            openEkyc2ErrorPage(null, null);
                        }
                    } else {
                        displayErrorDialog(R.string.err_ekyc_reservefailed);
                    }
                    return;
                }

                // The order is saved as NUMBER_RESERVED on its own thread, so the callback is not
                // held up by the write. The listener runs first, then the product-added event is
                // tracked.
                new Thread(() -> {
                    DataAccess.getInstance().saveEkyc2SimOrderSession(simOrder.toJSONString(SimOrder.State.NUMBER_RESERVED));
                }).start();

                listener.onSuccess();
                ecomSegmentProductAdded(simOrder.getPlan(), null);
            });
        }).start();
    }

    protected void reserveSelfActivationSimNumber(String selectedNumber, String selfActivationBarcode, String selfActivationPin, IResultListener listener) {
        displayLoading();

        new Thread(() -> {
            // Same as reserveNumber but also sends the self-activation SIM barcode and PIN.
            // Prepaid plans always use the call without an advance.
            DataResult result =
                    (simOrder.getPlan() instanceof SimPostpaidPlan) ?
                            DataAccess.getInstance().reserveEkyc2NumberSelfActivationSimNative(sessionID, simOrder.getPlan().getPlanPartCode(), ((SimPostpaidPlan) simOrder.getPlan()).getContractPartCode(), selectedNumber, null, selfActivationBarcode, selfActivationPin, false, true)
                            :
                            DataAccess.getInstance().reserveEkycNumberSelfActivationSimNative(sessionID, simOrder.getPlan().getPlanPartCode(), selectedNumber, null, selfActivationBarcode, selfActivationPin, false, true);

            handler.post(() -> {
                hideLoading();

                if (preProcessResult(result)) {
                    return;
                }

                if (result.failed()) {
                    if (result.isElligibilityError()) {
                        if (result.failedWithApiError()) {
                            openEkyc2ErrorPage(result.getApiError().errorTitle, result.getApiError().errorBody);
                        } else if (result.getMessage() != null && result.getMessage().length() > 0) {
                            openEkyc2ErrorPage(null, result.getMessage());
                        } else {
                            openEkyc2ErrorPage(null, null);
                        }
                    } else {
                        displayErrorDialog(R.string.err_ekyc_reservefailed);
                    }
                    return;
                }

                new Thread(() -> {
                    DataAccess.getInstance().saveEkyc2SimOrderSession(simOrder.toJSONString(SimOrder.State.NUMBER_RESERVED));
                }).start();

                listener.onSuccess();
                ecomSegmentProductAdded(simOrder.getPlan(), null);
            });
        }).start();
    }

    protected void reserveSelfActivationSimNumberForPrepaidData(Ekyc2Plan plan, String selectedNumber, String selfActivationBarcode, String selfActivationPin, boolean isDataOnly, IResultListener listener) {
        displayLoading();

        new Thread(() -> {
            // Reserves with the given plan instead of the order's plan and passes isDataOnly. The
            // saved session and the analytics still use simOrder's plan.
            DataResult result =
                    DataAccess.getInstance().reserveEkycNumberSelfActivationSimNative(sessionID, plan.getPlanPartCode(), selectedNumber, null, selfActivationBarcode, selfActivationPin, isDataOnly, true);

            handler.post(() -> {
                hideLoading();

                if (preProcessResult(result)) {
                    return;
                }

                if (result.failed()) {
                    if (result.isElligibilityError()) {
                        if (result.failedWithApiError()) {
                            openEkyc2ErrorPage(result.getApiError().errorTitle, result.getApiError().errorBody);
                        } else if (result.getMessage() != null && result.getMessage().length() > 0) {
                            openEkyc2ErrorPage(null, result.getMessage());
                        } else {
                            openEkyc2ErrorPage(null, null);
                        }
                    } else {
                        displayErrorDialog(R.string.err_ekyc_reservefailed);
                    }
                    return;
                }

                new Thread(() -> {
                    DataAccess.getInstance().saveEkyc2SimOrderSession(simOrder.toJSONString(SimOrder.State.NUMBER_RESERVED));
                }).start();

                listener.onSuccess();
                ecomSegmentProductAdded(simOrder.getPlan(), null);
            });
        }).start();
    }

    protected void getSumSubToken(ISumSubTokenListener listener) {
        displayLoading();

        new Thread(() -> {
            // Fetches the identity-check token for the session.
            DataResult result = DataAccess.getInstance().getSumSubTokenNative(sessionID, true);

            handler.post(() -> {
                if (preProcessResult(result)) {
                    hideLoading();
                    return;
                }

                if (result.failed()) {
                    hideLoading();

                    if (result.failedWithApiError()) {
                        displayApiError(result.getApiError());
                        return;
                    }

                    displayErrorDialog(result);
                    return;
                }

                // The user ID is stored on the order before the token goes to the listener.
                simOrder.setSumsubUserID(((ParseProvider.SumSubToken) result.getData()).userID);

                if (listener != null) {
                    listener.onTokenRetrieved(((ParseProvider.SumSubToken) result.getData()).token);
                }

                // On success the overlay stays up for 1000 ms after the token is handed over,
                // while the caller launches the identity check.
                handler.postDelayed(() -> hideLoading(), 1000);
            });
        }).start();
    }

    protected interface ISumSubTokenListener {
        void onTokenRetrieved(String token);
    }

    protected void validateOrder(boolean showOnLastCheckError, IApiResultListener listener) {
        displayLoading();

        new Thread(() -> {
            DataResult result;

            if (simOrder.getSimType() != null && simOrder.getSimType().equals(SimOrder.SimType.HBB)) {
                // For HBB orders a cashback promo of 0 sends 1 and any other value sends 0. Other
                // SIM types call the overload without that flag.
                result = DataAccess.getInstance().validateEkycOrderNative(sessionID, simOrder.getHbbOrder().getCashbackPromo() == 0 ? 1 : 0, simOrder.getSelectedNumber(), true);
            } else {
                result = DataAccess.getInstance().validateEkycOrderNative(sessionID, simOrder.getSelectedNumber(), true);
            }

            handler.post(() -> {
                hideLoading();

                if (preProcessResult(result)) {
                    return;
                }

                if (result.failed()) {
                    if (result.failedWithApiError()) {
                        // With showOnLastCheckError set, a CPR mismatch, a failed face check, the
                        // eSIM limit or a disallowed HBB cashback goes back to the caller. Every
                        // other API error opens the error page.
                        if (showOnLastCheckError && (result.isCprMismatch() || result.isFaceIdVerificationFailed() || result.isMaxedOutEsims() || result.isUnallowedHbbCashback())) {
                            listener.onError(result);
                        } else {
                            // A non-recoverable error also clears the saved session. Either way
                            // the identity-check data is dropped, so the check must be run again.
                            if (!result.isRecoverableError()) {
                                resetEkycSessionOrder();
                            }
                            simOrder.setSumsubInformation(null);
                            openEkyc2ErrorPage(result.getApiError().errorTitle, result.getApiError().errorBody);
                        }
                    } else if (result.getMessage() != null && result.getMessage().length() > 0) {
                        if (!result.isRecoverableError()) {
                            resetEkycSessionOrder();
                        }
                        simOrder.setSumsubInformation(null);
                        openEkyc2ErrorPage(null, result.getMessage());
                    } else {
                        // A failure with neither an API error nor a message shows the result's own
                        // error dialog and keeps the saved session.
                        displayErrorDialog(result);
                    }
                    return;
                }

                // Only guest orders are saved as APPLICANT_DETAILS_CONFIRMED before the listener
                // is told.
                if (!vivaProfile.isLoggedIn()) {
                    new Thread(() -> {
                        DataAccess.getInstance().saveEkyc2SimOrderSession(simOrder.toJSONString(SimOrder.State.APPLICANT_DETAILS_CONFIRMED));
                    }).start();
                }
                listener.onSuccess();
            });
        }).start();
    }

    protected void resetEkycSessionOrder() {
        // Runs on its own thread, and the caller does not wait for it.
        new Thread(() -> {
            DataAccess.getInstance().resetEkyc2SimOrderSession();
        }).start();
    }

    protected void changeNumberLock(String oldNumber, String newNumber, IResultListener listener) {
        displayLoading();

        new Thread(() -> {
            // Logged-in users change the held number without a session ID; guests send their
            // session ID with the old and new numbers. Failure handling matches reserveNumber.
            DataResult result = vivaProfile.isLoggedIn() ? DataAccess.getInstance().changeEkyc2NumberNative(oldNumber, newNumber, true) : DataAccess.getInstance().changeEkyc2NumberNative(sessionID, oldNumber, newNumber);

            handler.post(() -> {
                hideLoading();

                if (preProcessResult(result)) {
                    return;
                }

                if (result.failed()) {
                    if (result.isElligibilityError()) {
                        if (result.failedWithApiError()) {
                            openEkyc2ErrorPage(result.getApiError().errorTitle, result.getApiError().errorBody);
                        } else if (result.getMessage() != null && result.getMessage().length() > 0) {
                            openEkyc2ErrorPage(null, result.getMessage());
                        } else {
                            openEkyc2ErrorPage(null, null);
                        }
                    } else {
                        displayErrorDialog(R.string.err_ekyc_reservefailed);
                    }
                    return;
                }

                listener.onSuccess();
            });
        }).start();
    }

    protected void changeSimTypeCard(IResultListener listener) {
        displayLoading();

        new Thread(() -> {
            // Sends the code of the chosen SIM card type, so simOrder.getSimCardType() must be
            // set. On success the order is saved again as NUMBER_RESERVED.
            DataResult result = DataAccess.getInstance().changeSimType(sessionID, simOrder.getSimCardType().getSimTypeCode());

            handler.post(() -> {
                hideLoading();

                if (preProcessResult(result)) {
                    return;
                }

                if (result.failed()) {
                    if (result.isElligibilityError()) {
                        if (result.failedWithApiError()) {
                            openEkyc2ErrorPage(result.getApiError().errorTitle, result.getApiError().errorBody);
                        } else if (result.getMessage() != null && result.getMessage().length() > 0) {
                            openEkyc2ErrorPage(null, result.getMessage());
                        } else {
                            openEkyc2ErrorPage(null, null);
                        }
                    } else {
                        displayErrorDialog(R.string.err_ekyc_reservefailed);
                    }
                    return;
                }

                new Thread(() -> {
                    DataAccess.getInstance().saveEkyc2SimOrderSession(simOrder.toJSONString(SimOrder.State.NUMBER_RESERVED));
                }).start();
                listener.onSuccess();
            });
        }).start();
    }

    protected void getOrderSummary(IOrderSummaryResultListener listener) {
        // Promo codes are cleared before the request, so a failed summary leaves none applied.
        Ekyc3DataHandler.getInstance().clearPromoCodes();
        displayLoading();

        // A null delivery method is sent as "normal".
        String deliveryMethod = simOrder.getDeliveryMethod() == null ? "normal" : simOrder.getDeliveryMethod().getName();

        new Thread(() -> {
            DataResult result = DataAccess.getInstance().getEkycOrderSummaryNative(sessionID, deliveryMethod, true);

            if (result.succeeded()) {
                //restore the order from the saved session when the plan is missing
                if (simOrder.getPlan() == null) {
                    simOrder = DataAccess.getInstance().getEkyc2SimOrderSavedSession();
                }
                DataAccess.getInstance().saveEkyc2SimOrderSession(simOrder.toJSONString(SimOrder.State.ORDER_SUMMARY));
            }

            new Handler(Looper.getMainLooper()).post(() -> {
                if (preProcessResult(result)) {
                    return;
                }

                hideLoading();

                if (processResultForFailure(result)) {
                    //handled
                    return;
                }

                ParseProvider.OrderSummaryResult orderSummary = (ParseProvider.OrderSummaryResult) result.getData();
                // Server figures overwrite the local totals: total, VAT and plan price always, and
                // delivery and SIM prices only when those parts exist. openBillConfirmation later
                // reads the VAT for the receipt.
                simOrder.setTotalAmountToPay(String.valueOf(orderSummary.totalPrice));
                simOrder.setVat(String.valueOf(orderSummary.vat));
                simOrder.getPlan().setPrice(BigDecimal.valueOf(orderSummary.planPrice));
                if (simOrder.getDeliveryMethod() != null) {
                    simOrder.getDeliveryMethod().setPrice(String.valueOf(orderSummary.deliveryPrice));
                }
                if (simOrder.getSimCardType() != null) {
                    simOrder.getSimCardType().setPrice(String.valueOf(orderSummary.simPrice));
                }
                // The promo code is stored again from the summary, replacing the one cleared at
                // the start.
                Ekyc3DataHandler.getInstance().setPromoCode(orderSummary.promoCode, orderSummary.promoCodeDiscount);

                listener.onSuccess(orderSummary);
                ecomSegmentOrderSummaryView();
            });
        }).start();
    }

    protected void submitPayment(String paymentMethod) {
        displayLoading();

        PaymentMethod.Type paymentType;
        // "credit_card" maps to CREDIT, "click_to_pay" to CTP, and any other string to DEBIT.
        if (paymentMethod.equals("credit_card")) {
            paymentType = PaymentMethod.Type.CREDIT;
        } else if (paymentMethod.equals("click_to_pay")) {
            paymentType = PaymentMethod.Type.CTP;
        } else {
            paymentType = PaymentMethod.Type.DEBIT;
        }
        selectedPaymentMethod = new PaymentMethod(paymentType);

        new Thread(() -> {
            DataResult result = DataAccess.getInstance().payEkyc2OrderNative(sessionID, paymentMethod, simOrder, true);

            handler.post(() -> {
                hideLoading();

                if (preProcessResult(result)) {
                    return;
                }

                if (processResultForFailure(result)) {
                    onSubmitPaymentFailureForSegment(result);
                    return;
                }

                // The expected reply type is String for benefit_pay and stc_pay and
                // OrderPaymentResult for every other method. On a mismatch the failure hook runs
                // and the generic error is shown.
                if (!result.hasValidData(!paymentMethod.equalsIgnoreCase("benefit_pay") && !paymentMethod.equalsIgnoreCase("stc_pay") ? ParseProvider.OrderPaymentResult.class : String.class)) {
                    onSubmitPaymentFailureForSegment(new DataResult(DataResult.DATACODE.RESPONSE_DATA_OBJECT_INVALID));
                    displayErrorDialog(R.string.err_generic);
                    return;
                }

                ParseProvider.OrderPaymentResult paymentResult = (ParseProvider.OrderPaymentResult) result.getData();
                // The transaction ID is stored before the payment page opens, so the later status
                // check can use it.
                simOrder.setTransactionID(paymentResult.transactionID);
                openPaymentWebView(paymentResult.paymentForm, paymentResult.redirectUrl, paymentResult.cancelUrl);
            });
        }).start();
    }

    protected void confirmBenefitPayPayment(String benefitPayTransaction, String paymentMethod, int resultCode, IBenefitPayConfirmListener listener) {
        displayLoading();

        new Thread(() -> {
            // Needs both a delivery method and delivery details on the order. Building, road,
            // block, city, description, contact number and email are all sent with the BenefitPay
            // transaction and its result code.
            DataResult result = DataAccess.getInstance().confirmEkycOrderWithBenefitPayNative(sessionID, benefitPayTransaction, paymentMethod, resultCode, simOrder.getDeliveryMethod(),
                    simOrder.getDeliveryDetails().getBuilding(),
                    simOrder.getDeliveryDetails().getRoad(),
                    simOrder.getDeliveryDetails().getBlock(),
                    simOrder.getDeliveryDetails().getCity(),
                    simOrder.getDeliveryDetails().getDescription(),
                    simOrder.getDeliveryDetails().getContactNumber(),
                    simOrder.getDeliveryDetails().getEmail());

            handler.post(() -> {
                hideLoading();

                if (preProcessResult(result)) {
                    return;
                }

                if (processResultForFailure(result)) {
                    onConfirmBenefitPayFailedForSegment(benefitPayTransaction, resultCode, result);
                    return;
                }

                // The server must return an Integer, which goes to the listener unchanged.
                if (!result.hasValidData(Integer.class)) {
                    onConfirmBenefitPayFailedForSegment(benefitPayTransaction, resultCode, new DataResult(DataResult.DATACODE.RESPONSE_DATA_OBJECT_INVALID));
                    displayErrorDialog(R.string.err_generic);
                    return;
                }

                listener.onResult((Integer) result.getData());
            });
        }).start();
    }

    protected void getApplicantAddress(IApplicantAddressListener listener) {
        displayLoading();

        new Thread(() -> {
            DataResult result = DataAccess.getInstance().getEkycCustomerAddressNative(sessionID, true);

            handler.post(() -> {
                if (preProcessResult(result)) {
                    return;
                }

                hideLoading();

                if (processResultForFailure(result)) {
                    //handled
                    return;
                }

                ParseProvider.EkycCustomerAddress address = (ParseProvider.EkycCustomerAddress) result.getData();
                // The delivery details are filled from the customer's address with an empty
                // description; the country goes only to the listener.
                SimDeliveryDetails deliveryDetails = new SimDeliveryDetails(address.house, address.floor, address.road, address.block, address.city, address.contactNumber, address.email, "");
                simOrder.setDeliveryDetails(deliveryDetails);

                listener.onAddressRetrieved(address.country, address.house, address.floor, address.road, address.block, address.city, address.contactNumber, address.email);
            });
        }).start();
    }

    protected interface IGoogleReverseGeocodeListener {
        void onSuccess(String address, String latitude, String longitude, String location, String platformID);
    }

    protected interface IApplicantDataListener {
        void onDataError();
        void onDataRetrieved();
    }

    /**
     * Empty hooks called on payment and BenefitPay failures; subclasses override them to track
     * those failures.
     */
    protected void onSubmitPaymentFailureForSegment(DataResult result) {
    }

    protected void onConfirmBenefitPayFailedForSegment(String benefitPayTransaction, int resultCode, DataResult result) {
    }

    protected void ecomSegmentOrderSummaryView() {
        // Nothing is tracked without a plan.
        if (simOrder == null || simOrder.getPlan() == null) {
            return;
        }

        Analytics analytics = Analytics.with(this);
        Properties segmentProps = new Properties();

        segmentProps.putValue("session_id", simOrder == null ? sessionID : simOrder.getSessionID());
        segmentProps.putValue("adid", VivaAppClass.adid);
        segmentProps.putValue("value", simOrder.getTotalAmountToPay());

        ArrayList<Properties.Product> segmentProducts = new ArrayList<>();
        // Position -1 is passed for the plan product, and the SIM type code is null when no card
        // type is set.
        Properties.Product planSegmentProduct = getEcomSegmentPlanProduct(-1, simOrder.getSimCardType() == null ? null : simOrder.getSimCardType().getEcomSegmentSimTypeCode(), simOrder.getPlan());
        if (planSegmentProduct != null) {
            segmentProducts.add(planSegmentProduct);
        }

        if (segmentProducts.size() > 0) {
            // Tracking errors are written to the trace log and do not reach the caller.
            try {
                segmentProps.putProducts(segmentProducts.toArray(new Properties.Product[0]));
                if (Environment.LOGGING) {
                    DataAccess.getInstance().writeTrace("Cart Viewed\n" + segmentProps.toJsonObject().toString());
                }
                analytics.track("Cart Viewed", segmentProps);
            } catch (Exception ex) {
                DataAccess.getInstance().writeTrace(ex);
            }
        }
    }

    protected void ecomSegmentProductAdded(Ekyc2Plan plan, String simType) {
        Analytics analytics = Analytics.with(this);
        Properties segmentProps = new Properties();

        segmentProps.putValue("session_id", simOrder == null ? sessionID : simOrder.getSessionID());
        segmentProps.putValue("adid", VivaAppClass.adid);

        ArrayList<Properties.Product> segmentProducts = new ArrayList<>();
        BigDecimal value = BigDecimal.ZERO;
        // The value is the plan price alone, with trailing zeros stripped before formatting; for
        // example 12.500 becomes 12.5 before Environment.formatBigDecimal is called with 1.
        value = value.add(plan.getPrice());
        Properties.Product planSegmentProduct = getEcomSegmentPlanProduct(plan.getPosition(), simType, plan);
        if (planSegmentProduct != null) {
            segmentProducts.add(planSegmentProduct);
        }
        segmentProps.put("value", Environment.formatBigDecimal(value.stripTrailingZeros(), 1).toPlainString());

        if (segmentProducts.size() > 0) {
            try {
                segmentProps.putProducts(segmentProducts.toArray(new Properties.Product[0]));
                if (Environment.LOGGING) {
                    DataAccess.getInstance().writeTrace("Product Added\n" + segmentProps.toJsonObject().toString());
                }
                analytics.track("Product Added", segmentProps);
            } catch (Exception ex) {
                DataAccess.getInstance().writeTrace(ex);
            }
        }
    }

    protected void ecomSegmentCheckoutComplete(String checkoutStep, String checkoutStepName, String paymentMethod) {
        Analytics analytics = Analytics.with(this);
        Properties segmentProps = new Properties();

        segmentProps.putValue("session_id", sessionID);
        if (simOrder != null && simOrder.getPlan() != null) {
            // The value adds router, device and shared-SIM prices to the plan price. For example,
            // a plan at 10, a router at 5 and a device at 3 with two shared SIMs costing 2 give
            // 20. The shared-SIM price is added only when the count is above zero.
            BigDecimal orderAmount = simOrder.getPlan().getPrice();
            if (simOrder.getHbbOrder() != null) {
                if (simOrder.getHbbOrder().getRouter() != null) {
                    orderAmount = orderAmount.add(simOrder.getHbbOrder().getRouter().getRouterDiAmount());
                }
                if (simOrder.getHbbOrder().getDevice() != null) {
                    orderAmount = orderAmount.add(simOrder.getHbbOrder().getDevice().getRouterDiAmount());
                }
                if (simOrder.getHbbOrder().getSharedSimCount() > 0) {
                    orderAmount = orderAmount.add(simOrder.getHbbOrder().getSharedSimsPrice());
                }
            }

            segmentProps.putValue("value", Environment.formatBigDecimal(orderAmount.stripTrailingZeros(), 1).toPlainString());
        }
        segmentProps.putValue("step_number", checkoutStep);
        segmentProps.putValue("step_name", checkoutStepName);
        segmentProps.putValue("step_value", paymentMethod);

        analytics.track("Checkout Step Completed", segmentProps);
    }

    protected boolean isNumberFirstFlowPath() {
        // False when there is no order.
        return (simOrder != null && simOrder.getFlowPath().equals(SimOrder.FlowPath.NUMBER_FIRST));
    }

    /**
     * Returns true for every failed result and false only for a successful one, so callers stop on
     * true.
     */
    protected boolean processResultForFailure(DataResult result) {
        if (result.failed()) {
            if (result.failedWithApiError()) {
                // Error code -101 with a session on the order opens the choose-new-number dialog
                // instead of the plain API error.
                if (result.getApiError().errorCode == -101 && simOrder != null && (simOrder.getSessionID() != null)) {
                    displayChooseNewNumberDialog();
                    return true;
                }
                displayApiError(result.getApiError(), () -> {
                    // After the dialog, the online shop and address screens close. For non-API
                    // errors, any screen also closes once the order has reached ORDER_SUMMARY.
                    if ((this instanceof ActivityEkyc2OnlineShop) || (this instanceof ActivityEkyc2AddressDetails)) {
                        finish();
                    }
                });
            } else {
                displayErrorDialog(result, () -> {
                    if ((this instanceof ActivityEkyc2OnlineShop) || (this instanceof ActivityEkyc2AddressDetails)) {
                        finish();
                    } else if (simOrder != null && simOrder.getState().equals(SimOrder.State.ORDER_SUMMARY)) {
                        finish();
                    }
                });
            }
        } else {
            return false;
        }

        return true;
    }

    private void displayChooseNewNumberDialog() {
        String simOrderJson = null;
        try {
            // A copy of the order with the chosen number and its duration and categories cleared
            // is saved as NUMBER_RESERVATION. If cloning fails, the JSON stays null and null is
            // what gets saved.
            SimOrder btnOrder = simOrder.clone();
            btnOrder.setSelectedNumber(null);
            btnOrder.setSelectedNumberDuration(null);
            btnOrder.setSelectedNumberCategory(null);
            btnOrder.setSelectedNumberCategoryId(null);
            simOrderJson = btnOrder.toJSONString(SimOrder.State.NUMBER_RESERVATION);
        } catch (Exception ignore) {}
        String finalSimOrderJson = simOrderJson;

        displaySTCDialog(getString(R.string.ekyc_purchase_expired), getString(R.string.ekyc_purchase_expired_desc), R.string.ekyc_purchase_expired_choosenew, R.string.cancel, new ActionBarActivityBase.ISTCDialog() {
            @Override
            public void onPositive() {
                // The copy is saved on its own thread before RESTART=1 is returned, so the
                // restarted flow reads the cleared order.
                new Thread(() -> {
                    DataAccess.getInstance().saveEkyc2SimOrderSession(finalSimOrderJson);
                    handler.post(() -> {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("RESTART", 1);
                        finishWithIntent(resultIntent);
                    });
                }).start();
            }

            @Override
            public void onNegative() {
                // Cancel clears the saved session and closes only this screen.
                resetEkycSessionOrder();
                finish();
            }
        });
    }

    private boolean processSavedOrderSessionResult(EkycOrderType orderType, DataResult result, ILoadSavedOrderListener listener) {
        if (result.failedWithApiError()) {
            // API error code 1 shows the session-expired dialog, then clears the EKYC2 order
            // sessions or the EKYC3 device session depending on orderType.
            if (result.getApiError().errorCode == 1) {
                displayApiError(R.string.err_ekyc_simorder_sessionexpired_title, R.string.err_ekyc_simorder_sessionexpired_message, () -> {
                    if (orderType.equals(EkycOrderType.EKYC2)) {
                        DataAccess.getInstance().resetSimOrderSession();
                        new Thread(() -> DataAccess.getInstance().resetEkyc2SimOrderSession()).start();
                    } else {
                        new Thread(() -> DataAccess.getInstance().resetEkyc3DeviceOrderSession(false)).start();
                    }
                    if (listener != null) {
                        listener.onError();
                    }
                });
            } else {
                displayApiError(result.getApiError(), () -> {
                    if (listener != null) {
                        listener.onError();
                    }
                });
            }
        } else if (result.failed()) {
            displayErrorDialog(result, () -> {
                if (listener != null) {
                    listener.onError();
                }
            });
        } else if (!result.hasValidData(Ekyc2Data.class)) {
            displayErrorDialog(getString(R.string.err_generic), () -> {
                if (listener != null) {
                    listener.onError();
                }
            });
        } else {
            // Returns false only when the result succeeded and holds Ekyc2Data. In every other
            // case a dialog is shown, and its close calls listener.onError.
            return false;
        }
        return true;
    }
}
