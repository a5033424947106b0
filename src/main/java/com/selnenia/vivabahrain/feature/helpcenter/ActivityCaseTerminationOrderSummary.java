/*
 * Shows the breakdown of termination charges from the TerminationKycData and MSISDN passed in the
 * intent, then lets the user pay the total by card, BenefitPay or STC Pay. Tapping pay opens a
 * method selector, and payNowWithMethod routes the choice. Card payments call
 * submitPaymentTermination and open a web payment form. BenefitPay and STC Pay go through
 * submitPayPlatformPayment, with doSubmitPayPlatformPayment fetching a transaction id before the
 * wallet opens. Each request runs on a background thread and posts its result back through
 * handler. getPaymentStatus and openBillConfirmation then send the user to the success or failure
 * screen.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityPaymentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.helpcenter.model.TerminationKycData;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.lib.view.ViewCheckoutReceiptKeyValue;
import com.selnenia.vivabahrain.lib.view.ViewTotalPay;

import java.math.BigDecimal;
import java.util.HashMap;

import mobi.foo.benefitinapp.listener.BenefitInAppButtonListener;
import mobi.foo.benefitinapp.utils.BenefitInAppButton;

public class ActivityCaseTerminationOrderSummary extends ActionBarActivityPaymentBase {



    /**
     * Read once in initialize from the intent. It supplies every amount on screen, the BenefitPay
     * amount, and the copy sent to the success screen.
     */
    protected TerminationKycData kycData;
    protected String msisdn;
    /**
     * Raw selector key, such as "benefit_pay" or "credit_card", stored in onPay and sent with the
     * status query.
     */
    protected String paymentMethodUsed;
    protected ViewTotalPay viewTotalPay;
    /**
     * Only doSubmitPayPlatformPayment sets this, and onPay resets it before each attempt, so it
     * stays null for card payments when the status is queried.
     */
    protected String payPlatformTransactionId = null;
    /**
     * Its tag is read as the BenefitPay id when the button is clicked; onPay clears both tag and
     * listener before each new attempt.
     */
    protected BenefitInAppButton btnBenefitPay = null;

    @Override
    public void goBack() {
        finish();
    }

    @Override
    protected void displayLoading() {
        // Hides the inline spinner and shows the modal overlay instead, so the screen is covered
        // while a request runs.
        findViewById(R.id.pbLoading).setVisibility(View.GONE);
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideLoading() {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
    }

    /**
     * Nothing is kept across recreation; all data comes from the intent extras.
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected int getContentView() {
        return R.layout.activity_helpcenter_case_termination_order_summary;
    }

    protected TerminationKycData readKycData() {
        // Returns null when the extra is absent, which is why onCreate checks hasExtra before
        // initialize runs.
        return getIntent().getParcelableExtra("TerminationKycData");
    }

    @Override
    protected void onCreate() {
        changeStatusBarColor(R.color.colorwhite, false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(getString(R.string.helpcenter_case_termination_pay_title), true);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        // Both extras are required. If either is missing, a dialog appears that finishes the
        // activity, and initialize never runs, so kycData and msisdn stay null.
        if (!(getIntent() != null && getIntent().hasExtra("TerminationKycData"))) {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
        } else if (!(getIntent() != null && getIntent().hasExtra("MSISDN"))) {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
        } else {
            this.viewTotalPay = findViewById(R.id.viewPay);

            // initialize looks this button up again before attaching its listener.
            this.btnBenefitPay = findViewById(R.id.btnBenefitPay);

            initialize();
        }
    }

    @Override
    protected DataResult submitSamsungPay(String paymentCredential, String amount) {
        // Samsung Pay is never offered here (showSamsungPay returns false); any call just reports
        // an error.
        return new DataResult(DataResult.DATACODE.ERROR);
    }

    protected void initialize() {
        this.kycData = readKycData();
        this.msisdn = getIntent().getStringExtra("MSISDN");

        // toPlainString prints without an exponent even when the scale is negative, which
        // stripTrailingZeros produces for whole values such as 100 (1E+2).
        String totalPay = Environment.formatBigDecimal(kycData.getTotalPayment().stripTrailingZeros(), 3).toPlainString();
        // The pay button's only action is payListener, which leads to onPay and the method
        // selector.
        this.viewTotalPay.setPayListener(getString(R.string.helpcenter_case_termination_order_summary_total_act), this.payListener);
        this.viewTotalPay.setPrice(totalPay);

        this.btnBenefitPay = findViewById(R.id.btnBenefitPay);
        // The listener is attached now, but onPay detaches it on each new selection;
        // doSubmitPayPlatformPayment hands it back to onPaymentWithBenefitPay.
        this.btnBenefitPay.setListener(this.benefitInAppButtonListener);

        ((ViewCheckoutReceiptKeyValue) findViewById(R.id.viewOutstandingBill))
                .setValue(String.format(getString(R.string.helpcenter_case_termination_order_summary_value), Environment.formatBigDecimal(kycData.getOutstandingBill().stripTrailingZeros(), 3).toPlainString()));
        ((ViewCheckoutReceiptKeyValue) findViewById(R.id.viewServicesCharges))
                .setValue(String.format(getString(R.string.helpcenter_case_termination_order_summary_value), Environment.formatBigDecimal(kycData.getServiceTerminationCharges().stripTrailingZeros(), 3).toPlainString()));
        ((ViewCheckoutReceiptKeyValue) findViewById(R.id.viewDevicesCharges))
                .setValue(String.format(getString(R.string.helpcenter_case_termination_order_summary_value), Environment.formatBigDecimal(kycData.getDeviceTerminationCharges().stripTrailingZeros(), 3).toPlainString()));
        ((ViewCheckoutReceiptKeyValue) findViewById(R.id.viewVanityCharges))
                .setValue(String.format(getString(R.string.helpcenter_case_termination_order_summary_value), Environment.formatBigDecimal(kycData.getVanityCharges().stripTrailingZeros(), 3).toPlainString()));
        ((ViewCheckoutReceiptKeyValue) findViewById(R.id.viewOtherCharges))
                .setValue(String.format(getString(R.string.helpcenter_case_termination_order_summary_value), Environment.formatBigDecimal(kycData.getOtherCharges().stripTrailingZeros(), 3).toPlainString()));
        ((ViewCheckoutReceiptKeyValue) findViewById(R.id.viewOverPayments))
                .setValue(String.format(getString(R.string.helpcenter_case_termination_order_summary_value), Environment.formatBigDecimal(kycData.getOverPayment().stripTrailingZeros(), 3).toPlainString()));
        ((ViewCheckoutReceiptKeyValue) findViewById(R.id.viewProcessingFees))
                .setValue(String.format(getString(R.string.helpcenter_case_termination_order_summary_value), Environment.formatBigDecimal(kycData.getProcessingFees().stripTrailingZeros(), 3).toPlainString()));
        ((ViewCheckoutReceiptKeyValue) findViewById(R.id.viewTotal))
                .setValue(String.format(getString(R.string.helpcenter_case_termination_order_summary_value), Environment.formatBigDecimal(kycData.getTotalPayment().stripTrailingZeros(), 3).toPlainString()));
    }

    @Override
    protected boolean processPaymentStatusFailure(DataResult dataResult, HashMap<String, String> initialAdditionalParams) {
        // Opens the failure screen without a transaction id, using the same 2261 request code as
        // getPaymentFailedRequestCode.
        Intent intent = new Intent(ActivityCaseTerminationOrderSummary.this, ActivityCasePaymentFailed.class);
        startActivityForResult(intent, 2261);
        return true;
    }

    @Override
    protected void openBillConfirmation(Object result, HashMap<String, String> initialAdditionalParams) {
        // The cast matches getPaymentStatusResultClassOf. Routing: status "1" with srSucceeded "1"
        // gives success with PROCESSING 0; status "2" gives success with PROCESSING 1 whatever
        // srSucceeded is; anything else, e.g. "1" with "2", gives failure.
        ParseProvider.SimChangeOrderStatus payment = (ParseProvider.SimChangeOrderStatus) result;
        if(payment.paymentStatus.equalsIgnoreCase("1") && payment.srSucceeded.equalsIgnoreCase("1")){
            Intent intent = new Intent(this, ActivityCaseTerminationRequestSuccess.class);
            intent.putExtra("PROCESSING", 0);
            intent.putExtra("MSISDN", msisdn);
            intent.putExtra("TRANSACTION_ID", payment.transactionId);
            // The amount travels to the success screen as a double, not a BigDecimal.
            intent.putExtra("AMOUNT", payment.amount.doubleValue());
            intent.putExtra("TerminationKycData", kycData);
            startActivityForResult(intent, 2254);
        }else if (payment.paymentStatus.equalsIgnoreCase("2")){
            Intent intent = new Intent(this, ActivityCaseTerminationRequestSuccess.class);
            intent.putExtra("PROCESSING", 1);
            intent.putExtra("MSISDN", msisdn);
            intent.putExtra("TRANSACTION_ID", payment.transactionId);
            intent.putExtra("AMOUNT", payment.amount.doubleValue());
            intent.putExtra("TerminationKycData", kycData);
            startActivityForResult(intent, 2254);
        } else if (payment.paymentStatus.equalsIgnoreCase("1") && payment.srSucceeded.equalsIgnoreCase("0")) {
            // Both failure branches pass the transaction id so the failure screen can show it.
            Intent intent = new Intent(ActivityCaseTerminationOrderSummary.this, ActivityCasePaymentFailed.class);
            intent.putExtra("TRANSACTION_ID", payment.transactionId);
            startActivityForResult(intent, 2261);
        }else{
            Intent intent = new Intent(ActivityCaseTerminationOrderSummary.this, ActivityCasePaymentFailed.class);
            intent.putExtra("TRANSACTION_ID", payment.transactionId);
            startActivityForResult(intent, 2261);
        }
    }

    @Override
    protected void openBillConfirmation(String transactionId, String amount, String status) {

    }

    @Override
    protected HashMap<String, String> updatePaymentFailedParams(Object result, HashMap<String, String> initialAdditionalParams) {
        // No extra failure details are added; params pass through unchanged.
        return initialAdditionalParams;
    }

    @Override
    protected boolean showSamsungPay() {
        return false;
    }

    @Override
    protected int getPaymentFailedRequestCode() {
        // Shared by every failure path in this class, so results from the failure screen arrive
        // under one code.
        return 2261;
    }

    @Override
    protected Class<?> getPaymentFailedActivityClassOf() {
        return ActivityCasePaymentFailed.class;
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
    protected DataResult getPaymentStatus(HashMap<String, String> params) {
        // The query sends the "termination" type, the pay-platform transaction id (null for cards)
        // and the raw method key chosen in onPay.
        return DataAccess.getInstance().getSimChangePaymentStatus(this.msisdn, "termination", this.payPlatformTransactionId, params, this.paymentMethodUsed, true);
    }

    @Override
    protected Class<?> getPaymentStatusResultClassOf() {
        return ParseProvider.SimChangeOrderStatus.class;
    }

    protected void payNowWithMethod(String selectedPaymentMethod) {

        // The key comes from the selector sheet. Wallet keys go to the pay-platform path and
        // everything else goes to card submission.
        switch (selectedPaymentMethod) {
            case "benefit_pay":
                this.submitPayPlatformPayment(new PaymentMethod(PaymentMethod.Type.BENEFITPAY));
                break;
            case "stc_pay":
                this.submitPayPlatformPayment(new PaymentMethod(PaymentMethod.Type.STC_PAY));
                break;
            // cards and any other method go through the card payment flow
            case "debit_card":
            case "credit_card":
            default:
                submitPayment(selectedPaymentMethod);
                break;
        }
    }

    protected void submitPayment(String paymentCardType) {
        this.displayLoading();

        // Any key other than "credit_card" is recorded as DEBIT. For example, an unknown
        // "apple_pay" key would be sent as-is but treated as a debit card.
        selectedPaymentMethod = paymentCardType.equalsIgnoreCase("credit_card") ? new PaymentMethod(PaymentMethod.Type.CREDIT) : new PaymentMethod(PaymentMethod.Type.DEBIT);
        // The network call runs off the main thread; handler.post returns to the UI thread before
        // any view is touched.
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().submitPaymentTermination(msisdn, paymentCardType, true);

            this.handler.post(() -> {
                this.hideLoading();
                // preProcessResult gets the first look; then checkDataResultError confirms the
                // payload is a PaymentNewCardResult before the cast below.
                if (preProcessResult(dataResult))
                    return;
                if (checkDataResultError(dataResult, ParseProvider.PaymentNewCardResult.class))
                    return;

                // Opens the payment form together with the redirect and cancel URLs, so the web
                // view can tell completion from cancellation.
                openPaymentWebView(((ParseProvider.PaymentNewCardResult) dataResult.getData()).paymentForm, ((ParseProvider.PaymentNewCardResult) dataResult.getData()).redirectUrl, ((ParseProvider.PaymentNewCardResult) dataResult.getData()).cancelUrl);
            });
        }).start();
    }

    @Override
    protected void doSubmitPayPlatformPayment() {
        this.displayLoading();
        new Thread(() -> {
            // The method key is derived from the type: BENEFITPAY sends "benefit_pay", and any
            // other type sends "stc_pay".
            DataResult dataResult = DataAccess.getInstance().submitPaymentTermination(this.msisdn, this.selectedPaymentMethod.getType().equals(PaymentMethod.Type.BENEFITPAY) ? "benefit_pay" : "stc_pay", true);
            this.handler.post(() -> {
                this.hideLoading();
                if (preProcessResult(dataResult))
                    return;
                if (checkDataResultError(dataResult, ParseProvider.PaymentSavedCardResult.class))
                    return;

                // Stored so a later getPaymentStatus can look up this transaction.
                this.payPlatformTransactionId = ((ParseProvider.PaymentSavedCardResult) dataResult.getData()).transactionID;
                if (this.selectedPaymentMethod.getType().equals(PaymentMethod.Type.STC_PAY)) {
                    // STC Pay needs the id and the total amount. BenefitPay needs the button and
                    // listener, and its amount is read later in onButtonClicked.
                    onPaymentWithBrasaFen(this.payPlatformTransactionId, this.kycData.getTotalPayment());
                } else if (this.selectedPaymentMethod.getType().equals(PaymentMethod.Type.BENEFITPAY)) {
                    onPaymentWithBenefitPay(this.btnBenefitPay, this.payPlatformTransactionId, this.benefitInAppButtonListener);
                }
            });
        }).start();
    }


    @Override
    protected void onPaymentWithBenefitPaySucceeded(String transactionId) {
        // The wallet's transaction id is not used here; success proceeds with an empty parameter
        // map.
        onPaymentSucceeded(new HashMap<>());
    }

    @Override
    protected void onPaymentWithBenefitPayCancelled() {

    }

    @Override
    protected void onPaymentWithBenefitPayFailed(String transactionId, String error) {
        // The failure screen opens without the transaction id or error text.
        Intent intent = new Intent(ActivityCaseTerminationOrderSummary.this, ActivityCasePaymentFailed.class);
        startActivityForResult(intent, 2261);
    }

    /**
     * The view and amount arguments are ignored; the amount always comes from kycData.
     */
    protected final ViewTotalPay.IPay payListener = (view, amount) -> ActivityCaseTerminationOrderSummary.this.onPay();

    private void onPay() {
        // The sheet opens with the method last stored in EoaDataHandler preselected.
        showSheetPaymentMethodSelector(EoaDataHandler.getInstance().getSelectedPaymentMethod(), (selectedPaymentMethod) -> {
            // Clearing these first stops an earlier attempt's id or BenefitPay listener from being
            // reused for the new method.
            this.payPlatformTransactionId = null;
            btnBenefitPay.setTag(null);
            btnBenefitPay.setListener(null);
            this.paymentMethodUsed = selectedPaymentMethod;
            this.payNowWithMethod(selectedPaymentMethod);
        });
    }

    protected final BenefitInAppButtonListener benefitInAppButtonListener = new BenefitInAppButtonListener() {
        @Override
        public void onButtonClicked() {
            // A null tag means no BenefitPay id was set on the button, so a generic error is shown
            // instead of opening the wallet.
            String benefitPayId = (String) ActivityCaseTerminationOrderSummary.this.btnBenefitPay.getTag();
            if (benefitPayId == null) {
                ActivityCaseTerminationOrderSummary.this.displayErrorDialog(R.string.err_generic);
                return;
            }

            // A missing total also stops payment with the generic error.
            BigDecimal pay = (ActivityCaseTerminationOrderSummary.this.kycData).getTotalPayment();
            if (pay == null) {
                ActivityCaseTerminationOrderSummary.this.displayErrorDialog(R.string.err_generic);
                return;
            }

            ActivityCaseTerminationOrderSummary.this.openBenefitPay(benefitPayId, pay);

        }

        @Override
        public void onFail(int error) {
            // 0 means the user cancelled; no error is shown then
            if (error != 0) {
                // Any non-zero code shows the generic error, whatever the specific failure.
                ActivityCaseTerminationOrderSummary.this.displayErrorDialog(R.string.err_generic);
            }

        }
    };
}
