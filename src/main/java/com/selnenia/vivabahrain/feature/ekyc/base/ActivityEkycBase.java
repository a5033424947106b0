/*
 * Drives a multi-step SIM order flow in which each page of a ViewPager2 is a step fragment. A
 * subclass supplies the step adapter, and the fragments call back into this activity through
 * IEkycActivity. Plan, delivery and SIM card lists come either from the launching intent, with the
 * order optionally restored from a saved session, or from a background plans request. A single
 * Order collects the user's choices as the steps advance. Each network call runs on a new thread
 * and posts back through handler, and the listener is only called if the step that asked is still
 * on screen. The order is saved as a session at key points and reset when the flow ends or the
 * applicant is not eligible.
 */
package com.selnenia.vivabahrain.feature.ekyc.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.ActionBarActivityPaymentBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.ekyc.ActivityEkycConfirmDetailsNotElligible;
import com.selnenia.vivabahrain.feature.ekyc.ActivityEkycPaymentUnsuccessful;
import com.selnenia.vivabahrain.feature.ekyc.IEkycActivity;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycConfirmDetailsSalary;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycDeliveryDetails;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycDeliveryMethods;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycGetStarted;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycInformation;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycNumbers;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycOrderSummary;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycOtp;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycPlans;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycReceipt;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycSimCardTypes;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycSimTypes;
import com.selnenia.vivabahrain.feature.ekyc.model.DeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;
import com.selnenia.vivabahrain.feature.ekyc.model.Plan;
import com.selnenia.vivabahrain.feature.ekyc.model.Receipt;
import com.selnenia.vivabahrain.feature.ekyc.model.SimCardType;
import com.selnenia.vivabahrain.feature.ekyc.model.SumSubInformation;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.segment.analytics.Analytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Base Ekyc Activity Class
 */
public abstract class ActivityEkycBase extends ActionBarActivityPaymentBase implements IEkycActivity {
    // ---- State Variables -----------------------------------------------------------------------
    protected String sessionID = null;
    /**
     * Holds the full plan list. voicePlans and dataPlans hold the lists split by SIM type, and
     * getPlans picks one of them from the order's SIM type. All three stay null until they are
     * filled from the intent or by loadEkycData.
     */
    protected ArrayList<Plan> plans = null;
    protected ArrayList<Plan> voicePlans = null;
    protected ArrayList<Plan> dataPlans = null;

    /**
     * Filled from the intent or by loadEkycData and handed to the steps unchanged through the
     * getters below; null until loaded.
     */
    protected ArrayList<DeliveryMethod> deliveryMethods = null;
    protected ArrayList<SimCardType> simCardTypes = null;

    /**
     * Shared accumulator of the user's choices. onCreate always assigns it before any step runs,
     * and steps receive it through update(order) when they become current.
     */
    protected Order order;
    /**
     * Set when the instance is constructed and overwritten by onRestoreState, so the timeout
     * checked in onResume counts from the first start even across recreation.
     */
    private long startDate = new Date().getTime();

    // ---- Views ---------------------------------------------------------------------------------
    protected ViewPager2 vpSteps;

    // ---- Adapters ------------------------------------------------------------------------------
    protected EkycStepsStateAdapterBase adapter;

    // ---- Abstract Methods ----------------------------------------------------------------------

    /**
     * gets the number of steps
     *
     * @return number of steps
     */
    protected abstract int getStepsSize();

    /**
     * creates the adapter
     *
     * @param fm    host activity
     * @param count Number of segments
     * @return Adapter of the segments
     */
    protected abstract EkycStepsStateAdapterBase createAdapter(FragmentActivity fm, int count, IEkycActivity eKYCStepsActivity);

    /**
     * initializes the title variables
     */
    protected abstract void initToolbarTitles();

    /**
     * gets the array of titles for each state
     *
     * @return Array of strings of each state title
     */
    protected abstract int[] getToolbarTitles();

    /**
     * Called from pageChangeCallback each time ViewPager2 selects a page, including programmatic
     * moves from nextFragment and backFragment.
     */
    protected abstract void onSegmentPageSelected(int position);

    // ---- Lifecycle Methods ---------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in setupUI. vpSteps is assigned in onCreate, so it is set
        // here once the activity was created.
        vpSteps.unregisterOnPageChangeCallback(pageChangeCallback);
    }

    /**
     * Overriding on activity result to catch the halting intent
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {

        // validateOrder starts the not-eligible screen with 2088, and getPaymentFailedRequestCode
        // returns 2089. A result for one of these codes whose data carries HALT equal to 1 closes
        // the whole flow instead of passing the result on.
        boolean shouldHalt =
                (requestCode == 2088 ||
                        requestCode == 2092 ||
                        requestCode == 2089);

        // A null data intent, a missing HALT extra or any other request code falls through to the
        // base class handling.
        if (shouldHalt && data != null && data.getIntExtra("HALT", 0) == 1) {
            finish();

            return;
        }


        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onCreate() {
        // Must be looked up before either branch below, because setupUI attaches the adapter to
        // it.
        vpSteps = findViewById(R.id.vpSteps);

        // All four extras must be present to take this path. The voice and data plan lists are
        // read but not required, so they can still be null and make the SIM availability checks
        // return false.
        if (getIntent() != null && getIntent().hasExtra("SESSIONID") &&
                getIntent().hasExtra("PlanLIST") && getIntent().hasExtra("DeliveryMethodLIST") &&
                getIntent().hasExtra("SimCardTypeLIST")) {
            // session ID, plans, delivery methods, sim card types
            plans = getIntent().getParcelableArrayListExtra("PlanLIST");
            voicePlans = getIntent().getParcelableArrayListExtra("PlanLIST_VOICE");
            dataPlans = getIntent().getParcelableArrayListExtra("PlanLIST_DATA");
            deliveryMethods = getIntent().getParcelableArrayListExtra("DeliveryMethodLIST");
            simCardTypes = getIntent().getParcelableArrayListExtra("SimCardTypeLIST");

            // With SAVED_SESSION equal to 1, the order and its session ID come from the stored
            // session and the intent's SESSIONID is not used. Otherwise a fresh order takes the
            // intent's session ID.
            if (getIntent().getIntExtra("SAVED_SESSION", 0) == 1) {
                order = DataAccess.getInstance().getSimOrderSavedSession();
                sessionID = order.getSessionID();

            } else {
                // initialize order
                order = new Order();
                sessionID = getIntent().getStringExtra("SESSIONID");
                order.setSessionID(sessionID);
            }

            // Builds the adapter only after order exists, so fragments created by it can be given
            // the order.
            setupUI(vpSteps);

        } else {
            // initialize order
            order = new Order();
            // load data
            setupUI(vpSteps);

            // Runs after setupUI because its UI callback reads adapter.getFragmentById(0) to push
            // the loaded data into the first step.
            loadEkycData();
        }

        // Titles must be initialized before getToolbarTitles is read; index 0 is the first step's
        // title.
        initToolbarTitles();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(getToolbarTitles()[0], true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc_main;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is added while the activity is visible and removed in onPause, so OTP codes
        // are only auto-filled in the foreground.
        DataAccess.getInstance().addSmsReceiver(this, smsMessageReceiver);

        // 15 * 60 * 1000 is 900000 ms. Resuming 16 minutes after startDate gives 960000 ms, which
        // is more than that, so the flow closes.
        if ((new Date().getTime() - startDate) > 15 * 60 * 1000) {
            // process ended
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        DataAccess.getInstance().removeSmsReceiver(this);
    }

    @Override
    protected void onSaveState(Bundle bundle) {
        // Keys mirror the launch intent extras. START_DATE keeps the timeout base across
        // recreation.
        bundle.putString("SESSIONID", sessionID);
        bundle.putParcelableArrayList("PlanLIST", plans);
        bundle.putParcelableArrayList("DeliveryMethodLIST", deliveryMethods);
        bundle.putParcelableArrayList("SimCardTypeLIST", simCardTypes);
        bundle.putLong("START_DATE", startDate);
    }

    @Override
    protected void onRestoreState(Bundle bundle) {
        sessionID = bundle.getString("SESSIONID");
        plans = bundle.getParcelableArrayList("PlanLIST");
        deliveryMethods = bundle.getParcelableArrayList("DeliveryMethodLIST");
        simCardTypes = bundle.getParcelableArrayList("SimCardTypeLIST");
        // Restoring the original start time means a restart does not reset the 15-minute limit.
        startDate = bundle.getLong("START_DATE");
    }

    @Override
    public void goBack() {
        // Steps back one page when possible and closes the flow only when already on the first
        // page.
        if (backFragment()) {
            return;
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        // Same rule as goBack: the system back key moves one step back before it is ever allowed
        // to leave the activity.
        if (backFragment()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        // Returns true when a step was consumed, so the base class does not also handle the
        // toolbar back press.
        if (backFragment()) {
            return true;
        }

        return super.onToolbarBackPressed();
    }

    @Override
    protected void displayLoading() {
        // The overlay and its progress bar are always shown and hidden together; hideLoading
        // undoes both.
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideLoading() {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
    }

    @Override
    protected DataResult submitSamsungPay(String paymentCredential, String amount) {
        // As default fail the samsung pay process
        return new DataResult(DataResult.DATACODE.NOTFOUND);
    }

    // ---- Getter & Setters ----------------------------------------------------------------------

    @Override
    public <T> boolean matchCurrentFragmentClass(Class<T> clazz) {
        // Returns false before the adapter exists or while the current page's fragment is not
        // created. The match is on the exact class, so a subclass of clazz does not match.
        if (adapter != null && adapter.getFragmentById(vpSteps.getCurrentItem()) != null) {
            return clazz.equals(adapter.getFragmentById(vpSteps.getCurrentItem()).getClass());
        }

        return false;
    }

    @Override
    public boolean isDataSimAvailable() {
        // True only for a non-null, non-empty list; isVoiceSimAvailable applies the same rule to
        // voicePlans.
        return (dataPlans != null) && (dataPlans.size() > 0);
    }

    @Override
    public boolean isVoiceSimAvailable() {
        return (voicePlans != null) && (voicePlans.size() > 0);
    }

    @Override
    public ArrayList<SimCardType> getSimCardTypes() {
        return simCardTypes;
    }

    @Override
    public ArrayList<DeliveryMethod> getDeliveryMethods() {
        return deliveryMethods;
    }

    @Override
    public ArrayList<Plan> getPlans() {
        // Expects the order's SIM type to be chosen already. DATA picks dataPlans, and any other
        // type picks voicePlans.
        return (order.getSimType().equals(Order.SimType.DATA)) ? dataPlans : voicePlans;
    }

    @Override
    public void loadRecommendedNumber(final IRecommendedNumberListener listener) {
        // Runs on a worker thread and needs order.getPlan() to be set by an earlier step, since
        // its part code is sent with the request.
        new Thread(() -> {
            // load recommended data
            DataResult dr = DataAccess.getInstance().getEkycRecommendedNumberNative(
                    sessionID,
                    order.getPlan().getPlanPartCode(),
                    true);

            // return to UI
            handler.post(() -> {
                if (listener != null) {
                    // On failure the listener still gets a value: the placeholder "-" instead of a
                    // number.
                    if (dr.succeeded()) {
                        listener.onNumberReturned((String) dr.getData());
                    } else {
                        listener.onNumberReturned("-");
                    }
                }
            });
        }).start();
    }

    @Override
    public <T> void loadOtherNumbers(final Class<T> clazz, final String pattern, final IOtherNumbersListener listener) {
        new Thread(() -> {
            // load other numbers data
            DataResult dr = DataAccess.getInstance().getEkycNumberSelectionNative(
                    sessionID,
                    order.getPlan().getPlanPartCode(),
                    pattern,
                    true);

            // return to UI
            handler.post(() -> {
                if (listener != null) {
                    // Called before preProcessResult, so the step stops its loading state even
                    // when the result is handled there and nothing else follows.
                    listener.onDoneLoading();

                    if (preProcessResult(dr))
                        return;

                    // Results are only delivered if the requesting step is still the current page;
                    // a stale response after the user moved on is dropped.
                    if (adapter.getFragmentById(vpSteps.getCurrentItem()).getClass().equals(clazz)) {
                        if (dr.succeeded() && dr.hasValidData(HashMap.class)) {
                            // process the data

                            listener.onNumbersReturned((HashMap<String, ArrayList<String>>) dr.getData());

                        } else { // failed
                            // Both a failed call and data that is not a HashMap give the step an
                            // empty map rather than null.
                            listener.onNumbersReturned(new HashMap<>());
                        }
                    }
                }
            });
        }).start();
    }

    @Override
    public <T> void reserveNumbers(final Class<T> clazz, final String selectedNumber, final IResultListener listener) {
        // Shows the blocking overlay; it is hidden in the UI callback only when the requesting
        // step is still current.
        displayLoading();

        new Thread(() -> {
            // request the reservation of the number
            DataResult dr = DataAccess.getInstance().reserveEkycNumberNative(
                    sessionID,
                    order.getPlan().getPlanPartCode(),
                    selectedNumber,
                    null,
                    false,
                    true);

            // return to UI
            handler.post(() -> {
                // The listener null check and the current-step check gate all UI work, including
                // hideLoading and the error dialog.
                if (listener != null && adapter.getFragmentById(vpSteps.getCurrentItem()).getClass().equals(clazz)) {
                    hideLoading();

                    if (preProcessResult(dr))
                        return;

                    if (dr.failed()) {
                        // failed
                        displayErrorDialog(R.string.err_ekyc_reservefailed);
                    } else {
                        // save session
                        new Thread(() -> {
                            // Saves the order as NUMBER_RESERVED on a separate thread so the UI
                            // callback does not wait on storage; onSuccess is called right after
                            // without waiting for the save.
                            DataAccess.getInstance().saveSimOrderSession(order.toJSONString(Order.State.NUMBER_RESERVED));
                        }).start();

                        // store the result
                        listener.onSuccess();
                    }
                }
            });
        }).start();
    }

    @Override
    public <T> void submitManualDetails(final Class<T> clazz, final String fullName, final String contactNumber, final String email, final IResultListener listener) {
        displayLoading();

        new Thread(() -> {
            // send manual details
            DataResult dr = DataAccess.getInstance().leadCreateEkycNumberNative(sessionID, null, fullName, contactNumber, email, true);
            // A successful lead submission clears the saved session on the worker thread before
            // the UI hears about it.
            if (dr.succeeded()) {
                DataAccess.getInstance().resetSimOrderSession();
            }

            // return to UI
            handler.post(() -> {
                if (listener != null && adapter.getFragmentById(vpSteps.getCurrentItem()).getClass().equals(clazz)) {
                    hideLoading();

                    if (preProcessResult(dr))
                        return;

                    if (dr.failed()) {
                        if (dr.failedWithApiError()) {
                            displayApiError(dr.getApiError());
                        } else {
                            displayErrorDialog(dr);
                        }
                    } else {
                        // process the data
                        listener.onSuccess();
                    }
                }
            });
        }).start();
    }

    @Override
    public <T> void sendSmsOTP(final Class<T> clazz, final String number, final ISendOTPListener listener) {
        // onLoading is called at once on the calling thread, before the request thread starts.
        if (listener != null) {
            listener.onLoading();
        }

        new Thread(() -> {
            // send otp
            DataResult dr = DataAccess.getInstance().generateEkycOtpNative(sessionID, number, true);

            // return to UI
            handler.post(() -> {
                // API errors use the API error display and other failures the generic error
                // dialog; onFailed is called first in both cases.
                if (listener != null && adapter.getFragmentById(vpSteps.getCurrentItem()).getClass().equals(clazz)) {
                    if (preProcessResult(dr))
                        return;

                    if (dr.failed()) {
                        listener.onFailed();
                        if (dr.failedWithApiError()) {
                            displayApiError(dr.getApiError());
                        } else {
                            displayErrorDialog(dr);
                        }
                    } else {
                        listener.onSuccess();
                    }
                }
            });
        }).start();
    }

    @Override
    public <T> void sendEmailOTP(final Class<T> clazz, final String email, final ISendOTPListener listener) {
        if (listener != null) {
            listener.onLoading();
        }

        new Thread(() -> {
            // simulated email otp: wait, then report success
            try {
                // Waits about 2000 ms on the worker thread; an interruption is ignored and the
                // code carries on.
                Thread.sleep(2000);
            } catch (Exception e) {
            }

            // The result is always a success with no data, so the step receives onSuccess unless
            // preProcessResult handles it first.
            DataResult dr = new DataResult().succeeds(null);

            // return to UI
            handler.post(() -> {
                if (listener != null && adapter.getFragmentById(vpSteps.getCurrentItem()).getClass().equals(clazz)) {
                    if (preProcessResult(dr))
                        return;

                    if (dr.failed()) {
                        listener.onFailed();
                        if (dr.failedWithApiError()) {
                            displayApiError(dr.getApiError());
                        } else {
                            displayErrorDialog(dr);
                        }
                    } else {
                        listener.onSuccess();
                    }
                }
            });
        }).start();
    }

    @Override
    public <T> void validateOrder(final Class<T> clazz, final IResultListener listener) {
        displayLoading();

        new Thread(() -> {
            // validate order
            DataResult dr = DataAccess.getInstance().validateEkycOrderNative(sessionID, order.getSelectedNumber(), true);

            // return to UI
            handler.post(() -> {
                if (listener != null && adapter.getFragmentById(vpSteps.getCurrentItem()).getClass().equals(clazz)) {
                    hideLoading();

                    if (preProcessResult(dr))
                        return;

                    // On failure the not-eligible screen is opened with a message. It takes the
                    // API error body if there is one, otherwise the result message. With no
                    // message at all, only the error dialog is shown and the user stays on the
                    // step.
                    if (dr.failed()) {
                        Intent intent = new Intent(this, ActivityEkycConfirmDetailsNotElligible.class);
                        if (dr.failedWithApiError()) {
                            intent.putExtra("MESSAGE", dr.getApiError().errorBody);
                        } else {
                            if (dr.getMessage() != null && dr.getMessage().length() > 0) {
                                intent.putExtra("MESSAGE", dr.getMessage());
                            } else {
                                displayErrorDialog(dr);
                                return;
                            }
                        }

                        // The saved session is reset only on the path that leads to the
                        // not-eligible screen.
                        new Thread(() -> {
                            // reset session
                            DataAccess.getInstance().resetSimOrderSession();
                        }).start();

                        // Request code 2088 is one of those onActivityResult checks for the HALT
                        // extra.
                        startActivityForResult(intent, 2088);
                    } else {
                        // save session
                        new Thread(() -> {
                            // On success the order is saved as APPLICANT_DETAILS_CONFIRMED in the
                            // background before the step is told.
                            DataAccess.getInstance().saveSimOrderSession(order.toJSONString(Order.State.APPLICANT_DETAILS_CONFIRMED));
                        }).start();

                        listener.onSuccess();
                    }
                }
            });
        }).start();
    }

    @Override
    public <T> void getApplicantData(final Class<T> clazz, final IApplicantDataListener listener) {
        displayLoading();

        new Thread(() -> {
            // load applicant data
            DataResult dr = DataAccess.getInstance().getEkycDataNative(sessionID, true);

            // return to UI
            handler.post(() -> {
                // Unlike the other calls, preProcessResult runs before the step check here, so it
                // acts even when the user has moved on.
                if (preProcessResult(dr))
                    return;

                if (listener != null && adapter.getFragmentById(vpSteps.getCurrentItem()).getClass().equals(clazz)) {
                    hideLoading();

                    if (dr.failed()) {
                        listener.onDataError();
                    } else {
                        ParseProvider.EkycData data = (ParseProvider.EkycData) dr.getData();

                        // process the data
                        SumSubInformation information = new SumSubInformation(data.fullname, data.birthDate, data.nationality, data.idNumber, data.expiryDate);
                        // The identity details are kept in the order as well as passed to the
                        // step, so later steps and the saved session can use them.
                        order.setSumsubInformation(information);

                        listener.onDataRetrieved(data.fullname, data.birthDate, data.nationality, data.idNumber, data.expiryDate);
                    }
                }
            });
        }).start();
    }

    @Override
    public <T> void getOrderSummary(final Class<T> clazz, final IResultListener listener) {
        displayLoading();

        // Read on the UI thread before the worker starts. With no delivery method chosen, the name
        // "esim" is sent.
        final String deliveryMethodName = order.getDeliveryMethod() == null ? "esim" : order.getDeliveryMethod().getName();

        new Thread(() -> {
            // load order summary
            DataResult dr = DataAccess.getInstance().getEkycOrderSummaryNative(sessionID, deliveryMethodName, true);

            // Saved as ORDER_SUMMARY on the worker thread and only after a successful summary. The
            // error dialog's dismissal check in processResultForFailure reads that state.
            if (dr.succeeded()) {
                DataAccess.getInstance().saveSimOrderSession(order.toJSONString(Order.State.ORDER_SUMMARY));
            }

            // return to UI
            handler.post(() -> {
                if (preProcessResult(dr))
                    return;

                if (listener != null && adapter.getFragmentById(vpSteps.getCurrentItem()).getClass().equals(clazz)) {
                    hideLoading();

                    // Failures stop here after processResultForFailure has shown the right dialog.
                    if (processResultForFailure(dr))
                        return;

                    ParseProvider.OrderSummaryResult data = (ParseProvider.OrderSummaryResult) dr.getData();

                    // The summary's numeric values are stored in the order as strings, overwriting
                    // the prices shown in earlier steps.
                    order.setTotalAmountToPay(String.valueOf(data.totalPrice));
                    order.setVat(String.valueOf(data.vat));
                    order.getPlan().setPrice(String.valueOf(data.planPrice));

                    // Delivery and SIM card prices are only updated for parts the user actually
                    // chose.
                    if (order.getDeliveryMethod() != null) {
                        order.getDeliveryMethod().setPrice(String.valueOf(data.deliveryPrice));
                    }

                    if (order.getSimCardType() != null) {
                        order.getSimCardType().setPrice(String.valueOf(data.simPrice));
                    }

                    listener.onSuccess();
                }
            });
        }).start();
    }

    @Override
    public <T> void submitPayment(Class<T> clazz, final String cardSubType) {
        displayLoading();

        // "credit_card", in any letter case, selects CREDIT, and every other subtype selects
        // DEBIT. The choice is stored in the base class field before the request starts.
        selectedPaymentMethod = (cardSubType.equalsIgnoreCase("credit_card"))
                ? new PaymentMethod(PaymentMethod.Type.CREDIT)
                : new PaymentMethod(PaymentMethod.Type.DEBIT);

        new Thread(() -> {
            // request the order payment
            DataResult dr = DataAccess.getInstance().payOrderNative(sessionID, cardSubType, order, true);

            // return to UI
            handler.post(() -> {
                // The overlay is hidden whatever the result, and there is no current-step check on
                // this path.
                hideLoading();

                // The || short-circuits: processResultForFailure runs only when preProcessResult
                // did not already handle the result.
                if (preProcessResult(dr) || processResultForFailure(dr)) {
                    // done return
                    return;
                }

                // A successful call without OrderPaymentResult data is treated as a generic error.
                if (!dr.hasValidData(ParseProvider.OrderPaymentResult.class)) {
                    displayErrorDialog(R.string.err_generic);

                    return;
                }

                // The transaction ID must be stored before the web view opens, because
                // getPaymentStatus sends it with the status lookup afterwards.
                order.setTransactionID(((ParseProvider.OrderPaymentResult) dr.getData()).transactionID);
                openPaymentWebView(
                        ((ParseProvider.OrderPaymentResult) dr.getData()).paymentForm,
                        ((ParseProvider.OrderPaymentResult) dr.getData()).redirectUrl,
                        ((ParseProvider.OrderPaymentResult) dr.getData()).cancelUrl
                );
            });
        }).start();
    }

    @Override
    public void endProcess() {
        // Finishes through finishWithIntent with an empty intent, without the RESTART extra that
        // the choose-new-number path sets.
        finishWithIntent(new Intent());
    }

    // ---- Entry Methods -------------------------------------------------------------------------

    @Override
    protected int getPaymentFailedRequestCode() {
        // Also one of the codes that onActivityResult checks for the HALT extra.
        return 2089;
    }

    @Override
    protected boolean isSavePaymentMethod() {
        return false;
    }

    @Override
    protected boolean isAutopayPaymentMethod() {
        return false;
    }

    @Override
    protected DataResult getPaymentStatus(HashMap<String, String> postData) {
        // The postData argument is not used; the status is looked up by session ID and the
        // transaction ID stored in submitPayment.
        return DataAccess.getInstance().getOrderPaymentStatusNative(sessionID, order.getTransactionID(), true);
    }

    @Override
    protected void openBillConfirmation(Object postData, HashMap<String, String> paymentPostData) {
        // The cast matches getPaymentStatusResultClassOf, which declares OrderPaymentStatusResult
        // as the expected status type.
        ParseProvider.OrderPaymentStatusResult paymentStatusResult = (ParseProvider.OrderPaymentStatusResult) postData;

        // When the formatter returns null, the receipt falls back to the raw transaction date.
        String formattedTransactionDateTime = Environment.getOrderTransactionDateTime(paymentStatusResult.transactionDate);

        Receipt receipt = new Receipt(
                paymentStatusResult.orderID,
                formattedTransactionDateTime == null ? paymentStatusResult.transactionDate : formattedTransactionDateTime,
                paymentStatusResult.selectedNumber,
                paymentStatusResult.transactionAmount
        );

        // Passes the receipt to moveForward along with the current step's class, which leads on to
        // the receipt step.
        moveForward(adapter.getFragmentById(vpSteps.getCurrentItem()).getClass(), receipt);

        // remove the session
        new Thread(() -> {
            // The session is reset after payment is confirmed, so a later launch does not restore
            // this paid order.
            DataAccess.getInstance().resetSimOrderSession();
        }).start();
    }

    @Override
    protected Class<?> getPaymentStatusResultClassOf() {
        return ParseProvider.OrderPaymentStatusResult.class;
    }

    @Override
    protected HashMap<String, String> updatePaymentFailedParams(Object postData, HashMap<String, String> paymentData) {
        // The payment data is returned unchanged.
        return paymentData;
    }

    @Override
    protected boolean processPaymentStatusFailure(DataResult dr, HashMap<String, String> paymentPostData) {
        // Returns true in every case. When processResultForFailure finds no failure, a generic
        // error is shown instead.
        if (!processResultForFailure(dr)) {
            displayErrorDialog(R.string.err_generic);
        }

        return true;
    }

    @Override
    protected Class<?> getPaymentFailedActivityClassOf() {
        return ActivityEkycPaymentUnsuccessful.class;
    }

    /**
     * No body: this overload does nothing, and the receipt is built by the Object-based overload
     * above.
     */
    @Override
    protected void openBillConfirmation(String orderID, String transactionDate, String selectedNumber) {
    }

    /**
     * Returns true and shows a message for any failed result, or false with no UI for a success.
     * API error code -101 leads to the choose-new-number dialog. Other API errors get a dialog
     * with an empty action. Non-API failures get a dialog that finishes the activity on dismissal
     * only when the order state is ORDER_SUMMARY.
     */
    private boolean processResultForFailure(DataResult dr) {
        if (dr.failed()) {
            if (dr.failedWithApiError()) {
                if (dr.getApiError().errorCode == -101) {
                    displayChooseNewNumberDialog();
                } else {
                    displayApiError(dr.getApiError(), () -> {
                    });
                }
            } else {
                displayErrorDialog(dr, () -> {
                    if (order.getState().equals(Order.State.ORDER_SUMMARY)) {
                        finish();
                    }
                });
            }

            return true;
        }

        return false;
    }

    private void displayChooseNewNumberDialog() {
        // Stays null if cloning or serializing throws, and that null is what onPositive then
        // saves.
        String serializedOrder = null;
        try {
            // A clone is changed so the live order keeps its selected number while the saved copy
            // goes back to NUMBER_RESERVATION with no number.
            Order order1 = order.clone();
            order1.setSelectedNumber(null);
            serializedOrder = order1.toJSONString(Order.State.NUMBER_RESERVATION);
        } catch (Exception ex) {
        }
        final String orderString = serializedOrder;

        displaySTCDialog(getString(R.string.ekyc_purchase_expired),
                getString(R.string.ekyc_purchase_expired_desc),
                R.string.ekyc_purchase_expired_choosenew,
                R.string.cancel,
                new ActionBarActivityBase.ISTCDialog() {
                    @Override
                    public void onPositive() {
                        // Saves first on a worker thread, then posts the finish, so the session is
                        // written before the caller gets the RESTART extra set to 1.
                        new Thread(() -> {
                            // save session
                            DataAccess.getInstance().saveSimOrderSession(orderString);

                            handler.post(() -> {
                                Intent intent = new Intent();
                                intent.putExtra("RESTART", 1);
                                finishWithIntent(intent);
                            });
                        }).start();
                    }

                    @Override
                    public void onNegative() {
                        // The reset runs in the background while the activity finishes at once,
                        // without waiting for it.
                        new Thread(() -> {
                            DataAccess.getInstance().resetSimOrderSession();
                        }).start();
                        finish();
                    }
                });
    }

    /**
     * Registered in setupUI and unregistered in onDestroy; it forwards each page selection to the
     * subclass.
     */
    private final ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            ActivityEkycBase.this.onSegmentPageSelected(position);
        }
    };

    /**
     * Extracts a code with processSmsMessage and auto-fills it only when the current step is
     * exactly FragmentEkycOtp. A null code is ignored, and any exception is swallowed so a bad
     * message cannot crash the flow.
     */
    private final DataAccess.ISmsMessageReceiver smsMessageReceiver = new DataAccess.ISmsMessageReceiver() {
        @Override
        public void onSmsReceived(String message) {
            try {
                String code = processSmsMessage(message);

                if (code != null) {
                    FragmentBase cFragment = adapter.getFragmentById(vpSteps.getCurrentItem());

                    if (cFragment != null && cFragment.getClass().equals(FragmentEkycOtp.class)) {

                        FragmentEkycOtp otpFragment = ((FragmentEkycOtp) cFragment);

                        otpFragment.autoFillPin(code);
                    }
                }

            } catch (Exception ex) {

            }
        }

        // No body: nothing happens when the SMS wait times out.
        @Override
        public void onSmsTimeout() {

        }
    };

    /**
     * Fetches plans with no session ID. The response supplies the session ID used by all later
     * calls, along with every list this class holds.
     */
    private void loadEkycData() {
        displayLoading();

        new Thread(() -> {
            // load plans data
            DataResult dr = DataAccess.getInstance().getEkycPlansNative(null, true);

            // return to UI
            handler.post(() -> {
                hideLoading();

                // Each failure path shows a dialog whose action finishes the activity, since the
                // flow cannot go on without plan data.
                if (dr.failed()) { // failed
                    if (dr.failedWithApiError()) {
                        displayApiError(dr.getApiError(), this::finish);
                    } else {
                        displayErrorDialog(dr, this::finish);
                    }
                } else if (!dr.hasValidData(ParseProvider.EkycPlansResult.class)) { // error in data
                    displayErrorDialog(getString(R.string.err_generic), this::finish);
                } else { // ekyc data retrieved successfully
                    // process data
                    ParseProvider.EkycPlansResult data = (ParseProvider.EkycPlansResult) dr.getData();

                    // The session ID is kept both in the field used by requests and in the order
                    // that gets serialized.
                    sessionID = data.sessionID;
                    order.setSessionID(data.sessionID);

                    plans = data.plans;
                    voicePlans = data.voicePlans;
                    dataPlans = data.dataPlans;

                    deliveryMethods = data.deliveryMethods;
                    simCardTypes = data.simCardTypes;

                    // The first step may have been created before this data arrived, so it is
                    // refreshed with the order. Later steps receive it in nextFragment.
                    if (adapter.getFragmentById(0) != null)
                        adapter.getFragmentById(0).update(order);

                }
            });
        }).start();
    }

    private void setupUI(ViewPager2 pager) {
        // The adapter gets the step count and this activity as the callback target for every step.
        adapter = createAdapter(this, getStepsSize(), this);

        // An offscreen limit equal to the step count keeps created pages alive, so getFragmentById
        // keeps returning fragments for steps already visited.
        pager.setOffscreenPageLimit(getStepsSize());
        pager.setAdapter(adapter);
        pager.registerOnPageChangeCallback(pageChangeCallback);
        // Swiping is off, so pages change only through nextFragment and backFragment, which also
        // keep progress and titles in step.
        pager.setUserInputEnabled(false);

        // Starts the bar at one step filled, for example 1/5 = 0.2 of the width with five steps.
        updateProgress(1);
    }

    /**
     * Returns false on the first page so the caller can close the activity. On the receipt step,
     * back ends the process instead of returning to payment.
     */
    protected boolean backFragment() {
        if (vpSteps.getCurrentItem() > 0) {
            hideLoading();

            if (adapter.getFragmentById(vpSteps.getCurrentItem()).getClass().equals(FragmentEkycReceipt.class)) {
                endProcess();

                return true;
            }

            // Uses the index before the move. Going back from index 3 of 8 sets 3/8, which is the
            // fill for index 2 (index + 1).
            updateProgress(vpSteps.getCurrentItem());
            vpSteps.setCurrentItem(vpSteps.getCurrentItem() - 1);
            // The title is read after setCurrentItem, so it belongs to the page now shown.
            setToolbarTitle(getToolbarTitles()[vpSteps.getCurrentItem()], true);

            // Clears the choice the user is about to remake on the page returned to: ID details,
            // delivery method or OTP.
            if (adapter.getFragmentById(vpSteps.getCurrentItem()).getClass().equals(FragmentEkycInformation.class)) {
                // reset the id passport selection
                order.resetInformation();
            } else if (adapter.getFragmentById(vpSteps.getCurrentItem()).getClass().equals(FragmentEkycSimCardTypes.class)) {
                // reset delivery method
                order.setDeliveryMethod(null);
            } else if (adapter.getFragmentById(vpSteps.getCurrentItem()).getClass().equals(FragmentEkycDeliveryDetails.class)) {
                // reset otp
                order.setOtp(null);
            }

            return true;
        }

        return false;
    }

    /**
     * No upper bound is checked here; callers advance only while a next step exists.
     */
    protected void nextFragment() {
        int nextItem = vpSteps.getCurrentItem() + 1;

        vpSteps.setCurrentItem(nextItem, true);

        // Fill is index + 1. Moving from index 0 to 1 with five steps sets 2/5 = 0.4.
        updateProgress(nextItem + 1);

        FragmentBase cFragment = adapter.getFragmentById(nextItem);

        if (cFragment != null) {
            // The step about to show gets the current order so it reflects choices made on earlier
            // pages.
            cFragment.update(order);
        }

        // Runs after setCurrentItem, so the screen recorded is the new step.
        recordScreenSegmentAnalytics();
    }

    protected void updateProgress(float newProgress) {
        LinearLayout llFilled = findViewById(R.id.llFilled);

        // Float division gives a fraction of the full width between 0 and 1 for values up to the
        // step count.
        float percent = newProgress / getStepsSize();
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) llFilled.getLayoutParams();
        params.matchConstraintPercentWidth = percent;
        llFilled.setLayoutParams(params);
    }

    private void recordScreenSegmentAnalytics() {
        if (adapter == null || vpSteps == null)
            return;

        // Does nothing before setup or while the current step's fragment is not created.
        FragmentBase cFragment = adapter.getFragmentById(vpSteps.getCurrentItem());

        if (cFragment == null)
            return;

        // Each step class maps to one screen name by exact class match; a class not listed records
        // no screen.
        if (cFragment.getClass().equals(FragmentEkycConfirmDetailsSalary.class)) {
            Analytics.with(this).screen("EKYC - Delivery Details Salary");
        } else if (cFragment.getClass().equals(FragmentEkycDeliveryDetails.class)) {
            Analytics.with(this).screen("EKYC - Delivery Details");
        } else if (cFragment.getClass().equals(FragmentEkycDeliveryMethods.class)) {
            Analytics.with(this).screen("EKYC - Delivery Methods");
        } else if (cFragment.getClass().equals(FragmentEkycGetStarted.class)) {
            Analytics.with(this).screen("EKYC - User Type");
        } else if (cFragment.getClass().equals(FragmentEkycInformation.class)) {
            Analytics.with(this).screen("EKYC - I.D Type");
        } else if (cFragment.getClass().equals(FragmentEkycNumbers.class)) {
            Analytics.with(this).screen("EKYC - Number Confirmation");
        } else if (cFragment.getClass().equals(FragmentEkycOrderSummary.class)) {
            Analytics.with(this).screen("EKYC - Order Summary");
        } else if (cFragment.getClass().equals(FragmentEkycOtp.class)) {
            Analytics.with(this).screen("EKYC - OTP Confirmation");
        } else if (cFragment.getClass().equals(FragmentEkycPlans.class)) {
            Analytics.with(this).screen("EKYC - Plan Selection");
        } else if (cFragment.getClass().equals(FragmentEkycReceipt.class)) {
            Analytics.with(this).screen("EKYC - Receipt");
        } else if (cFragment.getClass().equals(FragmentEkycSimCardTypes.class)) {
            Analytics.with(this).screen("EKYC - Sim Card Type");
        } else if (cFragment.getClass().equals(FragmentEkycSimTypes.class)) {
            Analytics.with(this).screen("EKYC - Sim Type");
        }
    }
}
