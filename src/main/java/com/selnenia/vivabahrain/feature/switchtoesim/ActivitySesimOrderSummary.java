/*
 * Shows the eSIM order total and takes payment for the switch. onCreate requires the KYC data and
 * MSISDN extras, and initialize fills in the amounts and wires the pay and BenefitPay buttons.
 * Pressing pay opens a method selector, and payNowWithMethod routes the choice to a card web form,
 * a pay-platform flow (STC Pay or BenefitPay), or Samsung Pay. The base class then calls
 * getPaymentStatus and openBillConfirmation, which turn the sim-change status into a receipt or
 * failure screen. payPlatformTransactionId, paymentMethodUsed and the BenefitPay button carry
 * state between these steps and are reset on each new selection.
 */
package com.selnenia.vivabahrain.feature.switchtoesim;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityPaymentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.feature.samsungpay.controller.ControllerSamsungPay;
import com.selnenia.vivabahrain.feature.switchtoesim.model.IxrerexKycData;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

import java.math.BigDecimal;
import java.util.HashMap;

import mobi.foo.benefitinapp.listener.BenefitInAppButtonListener;
import mobi.foo.benefitinapp.utils.BenefitInAppButton;

public class ActivitySesimOrderSummary extends ActionBarActivityPaymentBase {

    protected String msisdn;
    protected IxrerexKycData kycData;
    /**
     * Filled from the pay-platform submit response and sent with the status query. It is null for
     * card and Samsung Pay flows and is cleared whenever a method is picked.
     */
    protected String payPlatformTransactionId = null;
    protected BenefitInAppButton btnBenefitPay = null;
    /**
     * The raw key chosen in the selector, such as "stc_pay" or "credit_card", passed unchanged to
     * getPaymentStatus.
     */
    protected String paymentMethodUsed;

    @Override
    protected void onCreate() {
        changeStatusBarColor(R.color.colorwhite, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(getString(R.string.sesim_order_summary_title), true);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        // Both extras must be present. Otherwise a nonrecoverable error dialog closes the screen
        // when dismissed, and initialize is skipped, so kycData stays null.
        if (getIntent() != null && getIntent().hasExtra("IxrerexKycData")) {
            if (getIntent() != null && getIntent().hasExtra("MSISDN")) {
                initialize();
            } else {
                displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
            }
        } else {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_sesim_ordersummary;
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    protected void displayLoading() {
        // Hides the inline spinner and shows the modal overlay instead; hideLoading only removes
        // the overlay and never brings pbLoading back.
        findViewById(R.id.pbLoading).setVisibility(View.GONE);
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideLoading() {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
    }

    protected void initialize() {
        kycData = getIntent().getParcelableExtra("IxrerexKycData");
        msisdn = getIntent().getStringExtra("MSISDN");

        findViewById(R.id.txtPayNow).setOnClickListener(clickListenerPay);

        btnBenefitPay = findViewById(R.id.btnBenefitPay);
        btnBenefitPay.setListener(benefitInAppButtonListener);

        // Trailing zeros are stripped before formatting to 3 places. toPlainString keeps the text
        // free of exponent form, which stripTrailingZeros alone gives for values such as 10
        // (1E+1).
        String amountToPay = Environment.formatBigDecimal(kycData.getAmountToPay().stripTrailingZeros(), 3).toPlainString();
        String amountToPayFormatted = String.format(getString(R.string.sesim_order_summary_total_price), amountToPay);

        // viewEsim and viewTotal each include a row with the same txtOrderValue id, so the lookup
        // is scoped to each parent to reach the right TextView.
        TextView txtAmount = findViewById(R.id.viewEsim).findViewById(R.id.txtOrderValue);
        txtAmount.setText(amountToPayFormatted);

        txtAmount = findViewById(R.id.viewTotal).findViewById(R.id.txtOrderValue);
        txtAmount.setText(amountToPayFormatted);

        ((TextView) findViewById(R.id.txtAmountValue)).setText(amountToPay);
    }

    @Override
    protected boolean isAutopayPaymentMethod() {
        return false;
    }

    @Override
    protected boolean isSavePaymentMethod() {
        return false;
    }

    @Override
    protected boolean processPaymentStatusFailure(DataResult paymentStatus, HashMap<String, String> params) {
        // The status and params are ignored: the failure screen is opened without extras, so it
        // keeps its layout text. Returning true reports the failure as handled.
        Intent intent = new Intent(this, ActivitySesimPaymentUnsuccessful.class);
        startActivityForResult(intent, 2210);
        return true;
    }

    @Override
    protected void openBillConfirmation(Object data, HashMap<String, String> params) {
        ParseProvider.SimChangeOrderStatus result = (ParseProvider.SimChangeOrderStatus) data;
        // The checks run in this order: "1"/"1" opens a plain receipt (2211, no TYPE); "2" opens
        // PROCESSING whatever srSucceeded is; "1"/"0" opens RECEIVED. Any other pair, such as
        // "0"/"1" or "1"/"2", opens the failure screen with the transaction id. All comparisons
        // ignore case.
        if (result.paymentStatus.equalsIgnoreCase("1") && result.srSucceeded.equalsIgnoreCase("1")) {
            Intent intent = new Intent(this, ActivitySesimReceipt.class);
            intent.putExtra("MSISDN", msisdn);
            intent.putExtra("TRANSACTION_ID", result.transactionId);
            intent.putExtra("AMOUNT", result.amount.doubleValue());
            intent.putExtra("IxrerexKycData", kycData);
            startActivityForResult(intent, 2211);
        } else if (result.paymentStatus.equalsIgnoreCase("2")) {
            Intent intent = new Intent(this, ActivitySesimReceipt.class);
            intent.putExtra("MSISDN", msisdn);
            intent.putExtra("TRANSACTION_ID", result.transactionId);
            intent.putExtra("AMOUNT", result.amount.doubleValue());
            // TYPE is sent as the enum ordinal, so the receipt has to read it back against the
            // same ActivitySesimReceipt.Type order.
            intent.putExtra("TYPE", ActivitySesimReceipt.Type.PROCESSING.ordinal());
            intent.putExtra("IxrerexKycData", kycData);
            startActivityForResult(intent, 2212);
        } else if (result.paymentStatus.equalsIgnoreCase("1") && result.srSucceeded.equalsIgnoreCase("0")) {
            Intent intent = new Intent(this, ActivitySesimReceipt.class);
            intent.putExtra("MSISDN", msisdn);
            intent.putExtra("TRANSACTION_ID", result.transactionId);
            intent.putExtra("AMOUNT", result.amount.doubleValue());
            intent.putExtra("TYPE", ActivitySesimReceipt.Type.RECEIVED.ordinal());
            intent.putExtra("IxrerexKycData", kycData);
            startActivityForResult(intent, 2212);
        } else {
            Intent intent = new Intent(this, ActivitySesimPaymentUnsuccessful.class);
            intent.putExtra("TRANSACTION_ID", result.transactionId);
            startActivityForResult(intent, 2210);
        }
    }

    @Override
    protected Class<?> getPaymentFailedActivityClassOf() {
        return ActivitySesimPaymentUnsuccessful.class;
    }

    @Override
    protected int getPaymentFailedRequestCode() {
        return 2210;
    }

    @Override
    protected HashMap<String, String> updatePaymentFailedParams(Object data, HashMap<String, String> params) {
        return params;
    }

    @Override
    protected DataResult getPaymentStatus(HashMap<String, String> params) {
        // Queries the status for the "switch_to_esim" product, using the stored pay-platform
        // transaction id and the method key picked in the selector.
        return DataAccess.getInstance().getSimChangePaymentStatus(
                null,
                "switch_to_esim",
                payPlatformTransactionId,
                params,
                paymentMethodUsed,
                true
        );
    }

    @Override
    protected Class<?> getPaymentStatusResultClassOf() {
        return ParseProvider.SimChangeOrderStatus.class;
    }

    @Override
    protected void openBillConfirmation(String paymentFormHTML, String redirectUrl, String cancelUrl) {
        // Do nothing
    }

    protected void payNowWithMethod(String paymentMethod) {
        // default shares a branch with the card keys, so an unknown key such as "apple_pay" goes
        // to submitPayment and is typed as DEBIT. Labels match by value, so the placement of
        // default does not affect samsung_pay or benefit_pay.
        switch (paymentMethod) {
            case "stc_pay":
                submitPayPlatformPayment(new PaymentMethod(PaymentMethod.Type.STC_PAY));
                break;
            case "debit_card":
            case "credit_card":
            case "click_to_pay":
            default:
                submitPayment(paymentMethod);
                break;
            case "samsung_pay":
                openSamsungPay(kycData.getAmountToPay().doubleValue());
                break;
            case "benefit_pay":
                submitPayPlatformPayment(new PaymentMethod(PaymentMethod.Type.BENEFITPAY));
                break;
        }
    }

    protected void submitPayment(String paymentMethod) {
        displayLoading();

        PaymentMethod.Type paymentMethodToUse;

        // The mapped type only sets selectedPaymentMethod; the server still receives the raw key
        // string.
        switch (paymentMethod) {
            case "credit_card":
                paymentMethodToUse = PaymentMethod.Type.CREDIT;
                break;
            case "click_to_pay":
                paymentMethodToUse = PaymentMethod.Type.CTP;
                break;
            default:
                paymentMethodToUse = PaymentMethod.Type.DEBIT;
        }

        selectedPaymentMethod = new PaymentMethod(paymentMethodToUse);

        // The request runs on a new thread and the result is posted through handler. hideLoading
        // comes first, so the overlay is cleared whatever the outcome.
        new Thread(() -> {
            final DataResult result = DataAccess.getInstance().submitPaymentSimChange(
                    msisdn,
                    "switch_to_esim",
                    paymentMethod,
                    true
            );

            handler.post(() -> {
                hideLoading();

                // preProcessResult and checkDataResultError deal with the handled and error cases.
                // Only a usable PaymentNewCardResult reaches the web view with its form and
                // redirect and cancel URLs.
                if (preProcessResult(result)) {
                    // Do nothing, managed
                } else if (checkDataResultError(result, ParseProvider.PaymentNewCardResult.class)) {
                    // Do nothing, error handled
                } else {
                    openPaymentWebView(
                            ((ParseProvider.PaymentNewCardResult) result.getData()).paymentForm,
                            ((ParseProvider.PaymentNewCardResult) result.getData()).redirectUrl,
                            ((ParseProvider.PaymentNewCardResult) result.getData()).cancelUrl
                    );
                }
            });
        }).start();
    }

    @Override
    protected void doSubmitPayPlatformPayment() {
        displayLoading();

        new Thread(() -> {
            // The key is derived from selectedPaymentMethod: BENEFITPAY sends "benefit_pay" and
            // every other type sends "stc_pay".
            final DataResult result = DataAccess.getInstance().submitPaymentSimChange(
                    msisdn,
                    "switch_to_esim",
                    selectedPaymentMethod.getType().equals(PaymentMethod.Type.BENEFITPAY) ? "benefit_pay" : "stc_pay",
                    true
            );

            handler.post(() -> {
                hideLoading();

                if (preProcessResult(result)) {
                    // Do nothing, managed
                } else if (checkDataResultError(result, ParseProvider.PaymentSavedCardResult.class)) {
                    // Do nothing, error handled
                } else {
                    // The id is stored for the later status query, then handed to the wallet: STC
                    // Pay also gets the KYC amount, and BenefitPay gets the button and its
                    // listener. Any other type stops after storing the id.
                    payPlatformTransactionId = ((ParseProvider.PaymentSavedCardResult)
                            result.getData()).transactionID;

                    if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.STC_PAY)) {
                        onPaymentWithBrasaFen(payPlatformTransactionId, kycData.getAmountToPay());
                    } else if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.BENEFITPAY)) {
                        onPaymentWithBenefitPay(btnBenefitPay, payPlatformTransactionId, benefitInAppButtonListener);
                    }
                }
            });
        }).start();
    }

    @Override
    protected void onPaymentWithBenefitPaySucceeded(String total) {
        // The reported total is ignored, and success is signalled with empty params.
        onPaymentSucceeded(new HashMap<>());
    }

    @Override
    protected void onPaymentWithBenefitPayCancelled() {
        // Do nothing
    }

    @Override
    protected void onPaymentWithBenefitPayFailed(String errorCode, String errorMessage) {
        // The error code and message are not forwarded, so the failure screen shows its layout
        // text.
        Intent intent = new Intent(this, ActivitySesimPaymentUnsuccessful.class);
        startActivityForResult(intent, 2210);
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // do nothing
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // do nothing
    }

    @Override
    protected void openSamsungPay(double total) {
        displayLoading();

        // The controller submits through submitSamsungPay, and checkResult hides loading only when
        // checkDataResultError has handled an error. On success, onDone passes the result to
        // openBillConfirmation, which casts it to SimChangeOrderStatus.
        ControllerSamsungPay.getInstance().startSamsungPay(this, total,
                new ControllerSamsungPay.ISamsungPaySubmit() {
                    @Override
                    public DataResult submitPayment(String paymentCredential, String amount) {
                        return submitSamsungPay(paymentCredential, amount);
                    }

                    @Override
                    public boolean checkResult(DataResult result) {
                        boolean errorManaged = checkDataResultError(result, ParseProvider.SimChangeOrderStatus.class, ActivitySesimPaymentUnsuccessful.class, 2210);
                        if (errorManaged) {
                            hideLoading();
                        }
                        return errorManaged;
                    }
                }
                ,new ControllerSamsungPay.ISamsungPay<Object>() {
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
                    public void onDone(Object result) {
                        hideLoading();
                        openBillConfirmation(result, new HashMap<>());
                    }
                }
        );
    }

    @Override
    protected DataResult submitSamsungPay(String paymentCredential, String amount) {
        // amount is not sent. Only msisdn and the credential reach the request.
        return DataAccess.getInstance().submitSamsungPaySimChange(
                msisdn,
                "switch_to_esim",
                paymentCredential,
                true
        );
    }

    protected final OnSingleClickListener clickListenerPay = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            payClicked();
        }
    };

    private void payClicked() {
        showSheetPaymentMethodSelector(
                EoaDataHandler.getInstance().getSelectedPaymentMethod(),
                paymentMethodToUse -> {
                    // Each new selection clears the previous transaction id. It also clears the
                    // BenefitPay button's tag and listener, so a stale scan value cannot open
                    // BenefitPay until the pay-platform flow sets them up again.
                    payPlatformTransactionId = null;

                    btnBenefitPay.setTag(null);
                    btnBenefitPay.setListener(null);

                    paymentMethodUsed = paymentMethodToUse;
                    payNowWithMethod(paymentMethodToUse);
                });
    }

    protected final BenefitInAppButtonListener benefitInAppButtonListener = new BenefitInAppButtonListener() {
        @Override
        public void onButtonClicked() {
            // The tag holds the scan value. If it is null, no BenefitPay transaction has been
            // prepared and a generic error is shown; a null amount is treated the same way.
            String scan = (String) btnBenefitPay.getTag();

            if (scan == null) {
                displayErrorDialog(R.string.err_generic);
            } else {
                BigDecimal amountToPay = kycData.getAmountToPay();

                if (amountToPay == null) {
                    displayErrorDialog(R.string.err_generic);
                } else {
                    openBenefitPay(scan, amountToPay);
                }
            }
        }

        @Override
        public void onFail(int responseCode) {
            // A response code of 0 is ignored; any other code shows a generic error.
            if (responseCode != 0) {
                displayErrorDialog(R.string.err_generic);
            }
        }
    };
}
