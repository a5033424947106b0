package com.selnenia.vivabahrain.base;

import android.content.Intent;

import com.brasafen.checkout.BrasaFenCheckoutResultListener;
import com.brasafen.checkout.BrasaFenCheckoutSDK;
import com.brasafen.checkout.BrasaFenCheckoutSDKConfiguration;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.element.BottomSheetPayWithMethod;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentBrasaFen;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentWebView;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.feature.samsungpay.controller.ControllerSamsungPay;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import mobi.foo.benefitinapp.data.Transaction;
import mobi.foo.benefitinapp.listener.BenefitInAppButtonListener;
import mobi.foo.benefitinapp.listener.CheckoutListener;
import mobi.foo.benefitinapp.utils.BenefitInAppButton;
import mobi.foo.benefitinapp.utils.BenefitInAppCheckout;
import mobi.foo.benefitinapp.utils.BenefitInAppHelper;

/**
 * Base of the screens that take a payment: card web form (ActivityPaymentWebView, request 2060) followed by the
 * payment status call, BenefitPay, the wallet checkout (ActivityPaymentBrasaFen), the phone maker's pay sheet and the
 * payment method selector. Subclasses say how the status is fetched and where a paid or failed payment goes.
 */
public abstract class ActionBarActivityPaymentBase extends ActionBarActivityBase {

    private static final int REQUEST_PAYMENT_WEB_VIEW = 2060;
    private static final int REQUEST_PAYMENT_BRASAFEN = 2059;
    /** ERROR_I that ActivityPaymentBrasaFen returns when the user leaves the checkout. */
    private static final int BRASAFEN_CANCELLED = 10001;

    protected PaymentMethod selectedPaymentMethod = null;

    public interface IPaymentMethodSelector {
        void onPaymentMethodSelected(String paymentMethod);
    }

    //--------------------------------------------------
    // What the subclasses provide
    //--------------------------------------------------

    protected abstract void displayLoading();

    protected abstract void hideLoading();

    protected abstract boolean isSavePaymentMethod();

    protected abstract boolean isAutopayPaymentMethod();

    /** Asks the server for the outcome of the payment described by the redirect parameters (runs off the main thread). */
    protected abstract DataResult getPaymentStatus(HashMap<String, String> params);

    protected abstract int getPaymentFailedRequestCode();

    protected abstract Class<?> getPaymentFailedActivityClassOf();

    /** The data class a successful payment status holds. */
    protected abstract Class<?> getPaymentStatusResultClassOf();

    protected abstract HashMap<String, String> updatePaymentFailedParams(Object statusData, HashMap<String, String> params);

    /** Returns true when the subclass has shown the failure of the payment status itself. */
    protected abstract boolean processPaymentStatusFailure(DataResult result, HashMap<String, String> params);

    protected abstract void openBillConfirmation(Object statusData, HashMap<String, String> params);

    protected abstract void openBillConfirmation(String first, String second, String third);

    /** Submits the phone maker's pay credential (runs off the main thread). */
    protected abstract DataResult submitSamsungPay(String paymentCredential, String amount);

    /** Submits the order for BenefitPay or the wallet once submitPayPlatformPayment has set selectedPaymentMethod. */
    protected void doSubmitPayPlatformPayment() {
    }

    /** Whether the method selector offers the phone maker's pay. */
    protected boolean showSamsungPay() {
        return true;
    }

    //--------------------------------------------------
    // Inter activity communication
    //--------------------------------------------------

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_PAYMENT_WEB_VIEW) {
            // CANCELLED is checked first, as in ActivityPaymentMethod.
            if (data != null && data.getIntExtra("CANCELLED", 0) == 1) {
                onPaymentCancelled(getParams(data));
            } else if (data != null && data.getIntExtra("SUCCEEDED", 0) == 1) {
                onPaymentSucceeded(getParams(data));
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == REQUEST_PAYMENT_BRASAFEN && data != null && data.hasExtra("TRANSACTION_ID")) {
            onBrasaFenResult(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK) {
                try {
                    BenefitInAppHelper.handleResult(data);
                } catch (Exception e) {

                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, String> getParams(final Intent data) {
        HashMap<String, String> params = (HashMap<String, String>) data.getSerializableExtra("PARAMS");
        return params != null ? params : new HashMap<>();
    }

    //--------------------------------------------------
    // Card web form
    //--------------------------------------------------

    protected void openPaymentWebView(final String paymentForm, final String redirectUrl, final String cancelUrl) {
        Intent intent = new Intent(this, ActivityPaymentWebView.class);
        intent.putExtra("FORM_SUBMIT", paymentForm);
        intent.putExtra("REDIRECT_URL", redirectUrl);
        intent.putExtra("CANCEL_URL", cancelUrl);
        startActivityForResult(intent, REQUEST_PAYMENT_WEB_VIEW);
    }

    /** "savecc" goes only with a method that is not saved yet; "autopay" always. */
    private void addPaymentOptions(final HashMap<String, String> params) {
        if (selectedPaymentMethod == null || selectedPaymentMethod.getType() != PaymentMethod.Type.SAVED)
            params.put("savecc", isSavePaymentMethod() ? "1" : "0");
        params.put("autopay", isAutopayPaymentMethod() ? "1" : "0");
    }

    /**
     * The form reported a paid transaction: the status call decides between the confirmation and the failed screen.
     */
    protected void onPaymentSucceeded(final HashMap<String, String> params) {
        displayLoading();
        addPaymentOptions(params);

        new Thread(() -> {
            final DataResult result = getPaymentStatus(params);
            handler.post(() -> {
                hideLoading();

                if (preProcessResult(result))
                    return;

                if (result.failed() || !result.hasValidData(getPaymentStatusResultClassOf())) {
                    if (processPaymentStatusFailure(result, params))
                        return;
                    openPaymentFailed(result, params);
                    return;
                }

                openBillConfirmation(result.getData(), params);
            });
        }).start();
    }

    /**
     * The form reported a failed transaction: the status is still fetched, and the failed screen always opens.
     */
    protected void onPaymentFailed(final HashMap<String, String> params) {
        displayLoading();
        addPaymentOptions(params);

        new Thread(() -> {
            final DataResult result = getPaymentStatus(params);
            handler.post(() -> {
                hideLoading();

                if (preProcessResult(result))
                    return;

                openPaymentFailed(result, params);
            });
        }).start();
    }

    protected void onPaymentCancelled(final HashMap<String, String> params) {
        onPaymentFailed(params);
    }

    /**
     * A local text for the status code replaces the server's description. A failed status call gives the error text;
     * a successful one passes the parameters on.
     */
    private void openPaymentFailed(final DataResult result, final HashMap<String, String> params) {
        int statusCode = Environment.translateStatusCode(params.get("statusCode"));
        if (statusCode > 0) {
            params.remove("statusDescription");
            params.put("statusDescription", getString(statusCode));
        }

        Intent intent = new Intent(this, getPaymentFailedActivityClassOf());
        if (result.failed()) {
            if (params.get("statusDescription") != null && !params.get("statusDescription").isEmpty())
                intent.putExtra("ERROR", params.get("statusDescription"));
            else if (result.failedWithApiError())
                intent.putExtra("ERROR", result.getApiError().errorBody);
            else
                intent.putExtra("ERROR", result.getMessage());
        } else {
            intent.putExtra("PARAMS", updatePaymentFailedParams(result.getData(), params));
        }
        startActivityForResult(intent, getPaymentFailedRequestCode());
    }

    protected String getTransactionIdFromRedirectParams(final HashMap<String, String> params, final String defaultValue) {
        if (params != null && params.get("transactionId") != null && !params.get("transactionId").isEmpty())
            return params.get("transactionId");
        return defaultValue;
    }

    //--------------------------------------------------
    // Payment method selector
    //--------------------------------------------------

    public void showSheetPaymentMethodSelector(final String selectedPaymentMethod, final IPaymentMethodSelector listener) {
        new BottomSheetPayWithMethod(this, selectedPaymentMethod, isBenefitPayAppInstalled(), showSamsungPay(),
                BottomSheetPayWithMethod.BillBalancePay.NOT_AVAILABLE, true, new ArrayList<>())
                .display(new BottomSheetPayWithMethod.IPayWithtMethodListener() {
                    @Override
                    public void onPayWithMethod(String paymentMethod) {
                        listener.onPaymentMethodSelected(paymentMethod);
                    }

                    @Override
                    public void onPayWithSavedCard(PaymentMethod paymentMethod) {
                    }

                    @Override
                    public void onGoToSettings() {
                    }
                });
    }

    //--------------------------------------------------
    // BenefitPay and the wallet
    //--------------------------------------------------

    protected void submitPayPlatformPayment(final PaymentMethod paymentMethod) {
        selectedPaymentMethod = paymentMethod;
        doSubmitPayPlatformPayment();
    }

    /**
     * Keeps the transaction id on the button and clicks it, so that the listener starts the checkout
     * (openBenefitPay).
     */
    protected void onPaymentWithBenefitPay(final BenefitInAppButton btnBenefitPay, final String transactionId,
                                           final BenefitInAppButtonListener listener) {
        btnBenefitPay.setTag(transactionId);
        btnBenefitPay.setListener(listener);
        btnBenefitPay.post(btnBenefitPay::callOnClick);
    }

    /** Both outcomes are confirmed with the server using the SDK's reference number. */
    protected void openBenefitPay(final String transactionId, final BigDecimal amount) {
        BenefitInAppCheckout.newInstance(this,
                "YOUR_BENEFIT_PAY_APP_ID",
                transactionId,
                "YOUR_BENEFIT_PAY_MERCHANT_ID",
                "YOUR_BENEFIT_PAY_SECRET_KEY",
                Environment.formatBigDecimal(amount.stripTrailingZeros(), 1).toPlainString(),
                Environment.BENEFIT_PAY_MERCHANT_COUNTRY,
                Environment.BENEFIT_PAY_MERCHANT_CURRENCY,
                Environment.BENEFIT_PAY_MCC,
                Environment.BENEFIT_PAY_MERCHANT_NAME,
                Environment.BENEFIT_PAY_MERCHANT_CITY,
                new CheckoutListener() {
                    @Override
                    public void onTransactionSuccess(Transaction transaction) {
                        onPaymentWithBenefitPaySucceeded(transaction.getReferenceNumber());
                    }

                    @Override
                    public void onTransactionFail(Transaction transaction) {
                        onPaymentWithBenefitPayFailed(transaction.getReferenceNumber(), transaction.getTransactionMessage());
                    }
                });
    }

    /** The wallet checkout runs in ActivityPaymentBrasaFen, which returns TRANSACTION_ID and, on failure, ERROR_I and ERROR. */
    protected void onPaymentWithBrasaFen(final String transactionId, final BigDecimal amount) {
        Intent intent = new Intent(this, ActivityPaymentBrasaFen.class);
        intent.putExtra("TRANSACTION_ID", transactionId);
        intent.putExtra("AMOUNT", amount);
        startActivityForResult(intent, REQUEST_PAYMENT_BRASAFEN);
    }

    private void onBrasaFenResult(final Intent data) {
        String transactionId = data.getStringExtra("TRANSACTION_ID");
        if (!data.hasExtra("ERROR_I")) {
            onPaymentWithBenefitPaySucceeded(transactionId);
        } else if (data.getIntExtra("ERROR_I", 0) == BRASAFEN_CANCELLED) {
            onPaymentWithBenefitPayCancelled();
        } else if (Environment.STAGING) {
            // In staging the raw SDK error code and text are shown, and no status lookup is made.
            displayErrorDialog("Error: " + data.getIntExtra("ERROR_I", 0) + " - " + data.getStringExtra("ERROR"), null);
        } else {
            onPaymentWithBenefitPayFailed(transactionId, data.getStringExtra("ERROR"));
        }
    }

    /** Without a status call of the subclass's own, the paid transaction goes through the payment status. */
    protected void onPaymentWithBenefitPaySucceeded(final String transactionId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("transactionId", transactionId);
        onPaymentSucceeded(params);
    }

    protected void onPaymentWithBenefitPayFailed(final String transactionId, final String message) {
        HashMap<String, String> params = new HashMap<>();
        params.put("transactionId", transactionId);
        if (message != null)
            params.put("statusDescription", message);
        onPaymentFailed(params);
    }

    protected void onPaymentWithBenefitPayCancelled() {
        hideLoading();
    }

    //--------------------------------------------------
    // Phone maker's pay
    //--------------------------------------------------

    protected void openSamsungPay(final double amount) {
        ControllerSamsungPay.getInstance().startSamsungPay(this, amount,
                new ControllerSamsungPay.ISamsungPaySubmit() {
                    @Override
                    public DataResult<?> submitPayment(String paymentCredential, String amount) {
                        return submitSamsungPay(paymentCredential, amount);
                    }

                    @Override
                    public boolean checkResult(DataResult<?> result) {
                        boolean handled = checkDataResultError(result, getPaymentStatusResultClassOf(),
                                getPaymentFailedActivityClassOf(), getPaymentFailedRequestCode());
                        if (handled)
                            hideLoading();
                        return handled;
                    }
                }, new ControllerSamsungPay.ISamsungPay<Object>() {
                    @Override
                    public void onRecoverableError() {
                        hideLoading();
                    }

                    @Override
                    public void onError(final DataResult<?> result) {
                        hideLoading();
                        checkDataResultError(result);
                    }

                    @Override
                    public void onDone(final Object paymentStatusResult) {
                        hideLoading();
                        openBillConfirmation(paymentStatusResult, null);
                    }
                });
    }
}
