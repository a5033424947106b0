/*
 * Migration order summary built on the termination summary flow. readKycData supplies
 * MigrationKycData as the KYC data, and the screen shows the migration charge. Payments go to the
 * migration submit endpoint, by card through a web form or through the STC Pay or BenefitPay
 * paths. openBillConfirmation then routes the sim-change status result to the success or
 * payment-failed screen. The transaction id stored by doSubmitPayPlatformPayment is the one
 * getPaymentStatus later queries.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import android.content.Intent;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.helpcenter.model.MigratePlanBenefit;
import com.selnenia.vivabahrain.feature.helpcenter.model.MigrationKycData;
import com.selnenia.vivabahrain.feature.helpcenter.model.TerminationKycData;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.lib.view.ViewCheckoutReceiptKeyValue;
import com.selnenia.vivabahrain.lib.view.ViewTotalPay;

import java.util.ArrayList;
import java.util.HashMap;

import mobi.foo.benefitinapp.utils.BenefitInAppButton;

public class ActivityCaseMigrationOrderSummary extends ActivityCaseTerminationOrderSummary {

    protected MigrationKycData migrationKycData;

    private String migratePlanTitle;
    private ArrayList<MigratePlanBenefit> migratePlanBenefits;

    @Override
    protected int getContentView() {
        return R.layout.activity_helpcenter_case_migration_order_summary;
    }

    @Override
    protected TerminationKycData readKycData() {
        // The value is kept in migrationKycData for the migration charge and also returned to the
        // base flow. That return type requires MigrationKycData to be a TerminationKycData.
        migrationKycData = getIntent().getParcelableExtra("MigrationKycData");
        return migrationKycData;
    }

    @Override
    protected void onCreate() {
        changeStatusBarColor(R.color.colorwhite, false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(getString(R.string.helpcenter_case_termination_pay_title), true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        // A missing KYC payload or MSISDN ends the screen: a non-recoverable error dialog finishes
        // the activity, and initialize is never reached.
        if (getIntent() == null || !getIntent().hasExtra("MigrationKycData")) {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
            return;
        }

        if (getIntent() == null || !getIntent().hasExtra("MSISDN")) {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
            return;
        }
        // The total view and BenefitPay button are bound here, before initialize runs.
        viewTotalPay = findViewById(R.id.viewPay);
        btnBenefitPay = findViewById(R.id.btnBenefitPay);
        initialize();
    }

    @Override
    protected void initialize() {
        super.initialize();
        migratePlanTitle = getIntent().getStringExtra("MIGRATE_PLAN_TITLE");
        // The charge line below reads migrationKycData, which is assigned only in readKycData, so
        // that must already have run. toPlainString prints the formatted amount without exponent
        // notation.
        migratePlanBenefits = getIntent().getParcelableArrayListExtra("MIGRATE_PLAN_BENEFITS");
        ((ViewCheckoutReceiptKeyValue) findViewById(R.id.viewMigrationCharges)).setValue(
                String.format(getString(R.string.helpcenter_case_termination_order_summary_value), Environment.formatBigDecimal(migrationKycData.getMigrationCharges().stripTrailingZeros(), 3).toPlainString()));
    }

    @Override
    protected void openBillConfirmation(Object result, HashMap<String, String> paymentProviders) {
        ParseProvider.SimChangeOrderStatus paymentData = (ParseProvider.SimChangeOrderStatus) result;
        // Routing by status: "1" with srSucceeded "1" opens success with PROCESSING 0. "2" opens
        // success with PROCESSING 1, whatever srSucceeded is. "1" with "0" and every other
        // combination (for example status "0") open the payment-failed screen with only the
        // transaction id.
        if (paymentData.paymentStatus.equalsIgnoreCase("1") && paymentData.srSucceeded.equalsIgnoreCase("1")) {
            Intent i = new Intent(this, ActivityCaseMigrationRequestSuccess.class);
            i.putExtra("PROCESSING", 0);
            i.putExtra("MSISDN", msisdn);
            i.putExtra("TRANSACTION_ID", paymentData.transactionId);
            i.putExtra("AMOUNT", paymentData.amount.doubleValue());
            i.putExtra("MIGRATE_PLAN_TITLE", migratePlanTitle);
            i.putExtra("MIGRATE_PLAN_BENEFITS", migratePlanBenefits);
            i.putExtra("MigrationKycData", kycData);
            startActivityForResult(i, 2260);
        } else if (paymentData.paymentStatus.equalsIgnoreCase("2")) {
            Intent i = new Intent(this, ActivityCaseMigrationRequestSuccess.class);
            i.putExtra("PROCESSING", 1);
            i.putExtra("MSISDN", msisdn);
            i.putExtra("TRANSACTION_ID", paymentData.transactionId);
            i.putExtra("AMOUNT", paymentData.amount.doubleValue());
            i.putExtra("MIGRATE_PLAN_TITLE", migratePlanTitle);
            i.putExtra("MIGRATE_PLAN_BENEFITS", migratePlanBenefits);
            i.putExtra("MigrationKycData", kycData);
            startActivityForResult(i, 2260);
        } else if (paymentData.paymentStatus.equalsIgnoreCase("1") && paymentData.srSucceeded.equalsIgnoreCase("0")) {
            Intent i = new Intent(this, ActivityCasePaymentFailed.class);
            i.putExtra("TRANSACTION_ID", paymentData.transactionId);
            startActivityForResult(i, 2261);
        } else {
            Intent i = new Intent(this, ActivityCasePaymentFailed.class);
            i.putExtra("TRANSACTION_ID", paymentData.transactionId);
            startActivityForResult(i, 2261);
        }
    }

    @Override
    protected DataResult getPaymentStatus(HashMap<String, String> params) {
        // Queries the sim-change status for the "migration" type, keyed by
        // payPlatformTransactionId.
        return DataAccess.getInstance().getSimChangePaymentStatus(msisdn, "migration", payPlatformTransactionId, params, paymentMethodUsed, true);
    }

    @Override
    protected void submitPayment(String paymentType) {
        displayLoading();
        // Only "credit_card" (in any case) is recorded as CREDIT. Any other payment type string is
        // recorded as DEBIT.
        selectedPaymentMethod = paymentType.equalsIgnoreCase("credit_card") ? new PaymentMethod(PaymentMethod.Type.CREDIT) : new PaymentMethod(PaymentMethod.Type.DEBIT);
        // The network call runs on a worker thread, and its result is posted through handler so
        // the loading state and views change on the UI thread.
        new Thread(() -> {
            DataResult response = DataAccess.getInstance().submitPaymentMigration(msisdn, paymentType, true);
            handler.post(() -> {
                hideLoading();
                // Either check returning true means the error was already handled, so the method
                // stops. Otherwise the data is a PaymentNewCardResult, and its form and URLs open
                // the payment web view.
                if (preProcessResult(response) ||
                        checkDataResultError(response, ParseProvider.PaymentNewCardResult.class))
                    return;
                ParseProvider.PaymentNewCardResult transactionData = (ParseProvider.PaymentNewCardResult) response.getData();
                openPaymentWebView(transactionData.paymentForm, transactionData.redirectUrl, transactionData.cancelUrl);
            });
        }).start();
    }

    @Override
    protected void doSubmitPayPlatformPayment() {
        displayLoading();
        new Thread(() -> {
            // BENEFITPAY is submitted as "benefit_pay", and every other selected type as
            // "stc_pay".
            DataResult response = DataAccess.getInstance().submitPaymentMigration(msisdn, selectedPaymentMethod.getType().equals(PaymentMethod.Type.BENEFITPAY) ? "benefit_pay" : "stc_pay", true);
            handler.post(() -> {
                hideLoading();
                if (preProcessResult(response) ||
                        checkDataResultError(response, ParseProvider.PaymentSavedCardResult.class))
                    return;
                ParseProvider.PaymentSavedCardResult transactionData = (ParseProvider.PaymentSavedCardResult) response.getData();
                // The transaction id is stored so that getPaymentStatus can later check this same
                // payment.
                payPlatformTransactionId = transactionData.transactionID;
                // STC_PAY pays with the KYC total payment, and BENEFITPAY launches through the
                // BenefitPay button and listener. Any other type starts neither.
                if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.STC_PAY))
                    onPaymentWithBrasaFen(payPlatformTransactionId, kycData.getTotalPayment());
                else if (selectedPaymentMethod.getType().equals(PaymentMethod.Type.BENEFITPAY))
                    onPaymentWithBenefitPay(btnBenefitPay, payPlatformTransactionId, benefitInAppButtonListener);
            });
        }).start();
    }
}
