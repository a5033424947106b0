/*
 * Builds the receipt shown after a termination request, or a processing screen when the caller
 * asks for one. onCreate reads the charges parcel first, then the transaction id, then the total
 * amount, which falls back to the parcel's total payment. initialize then sets up the toolbar and
 * fills one key-value row per charge plus the total. readKycData and initialize are protected, so
 * a subclass can supply the charges another way or change the rows. Every exit (the toolbar back
 * arrow, goBack and the button) finishes with a result Intent carrying HOME=1.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.helpcenter.model.TerminationKycData;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.selnenia.vivabahrain.lib.view.ViewCheckoutReceiptKeyValue;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;

public class ActivityCaseTerminationRequestSuccess extends ActionBarActivityBase {
    /**
     * Charge breakdown returned by readKycData; it must be non-null before onCreate computes the
     * default amount.
     */
    protected TerminationKycData kycData;
    private String transactionId;
    /**
     * Total shown in the receipt's total row, taken from the AMOUNT extra when present.
     */
    private double amount = 0.0;

    @Override
    protected int getContentView() {
        // PROCESSING=1 selects the processing layout. Any other value, such as 0 or 2, or a
        // missing extra or intent, gives the done layout. Both layouts must contain every view id
        // that initialize looks up and casts, or setup fails.
        return (getIntent() != null && getIntent().hasExtra("PROCESSING")) ? (getIntent().getIntExtra("PROCESSING", 0) == 1 ? R.layout.activity_helpcenter_case_termination_request_processing : R.layout.activity_helpcenter_case_termination_request_done) : R.layout.activity_helpcenter_case_termination_request_done;
    }

    @Override
    protected void onCreate() {
        // The parcel is read first because the fallback passed to getDoubleExtra is evaluated
        // eagerly. kycData.getTotalPayment() runs even when AMOUNT is present, so a missing parcel
        // fails on the amount line.
        kycData = readKycData();
        // If TRANSACTION_ID is absent, getStringExtra returns null and that null is passed to the
        // transaction row.
        transactionId = getIntent().getStringExtra("TRANSACTION_ID");
        // Example: with AMOUNT=12.5 the total row gets 12.5. Without AMOUNT, a total payment of
        // 12.500 becomes the double 12.5.
        amount = getIntent().getDoubleExtra("AMOUNT", kycData.getTotalPayment().doubleValue());
        loadComponents();
        initialize();
    }

    @Override
    public void goBack() {
        onHome();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        onHome();
        return true;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {
    }

    /**
     * Takes the charges from the TerminationKycData extra. A subclass can override this to obtain
     * them elsewhere.
     */
    protected TerminationKycData readKycData(){
        return getIntent().getParcelableExtra("TerminationKycData");
    }

    protected void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.helpcenter_case_receipt, true);
        changeStatusBarColor(R.color.colorwhite, false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        // The button goes home like both back paths. In the rows below, BigDecimal.valueOf turns
        // the double total into its shortest decimal text, so 0.1 stays 0.1 rather than the long
        // binary expansion that new BigDecimal(0.1) would give.
        findViewById(R.id.btnAct).setOnClickListener(clickListenerHome);

        // The receipt time is the device clock when the screen is built, not a value sent by the
        // caller. Each charge row strips trailing zeros before formatting to 3 places. The total
        // starts as a double and keeps its full precision before the same formatting.
        String formattedDateTime = Environment.getDateTimeForPayment(new Date().getTime(), "dd-MMM-yyy | h:mm a");
        ((ViewCheckoutReceiptKeyValue)findViewById(R.id.viewDateTime)).setValue(formattedDateTime);
        ((ViewCheckoutReceiptKeyValue)findViewById(R.id.viewTransaction)).setValue(transactionId);
        ((ViewCheckoutReceiptKeyValue)findViewById(R.id.viewOutstandingBill)).setValue(String.format(getString(R.string.helpcenter_case_termination_order_summary_value), Environment.formatBigDecimal(kycData.getOutstandingBill().stripTrailingZeros(), 3).toPlainString()));
        ((ViewCheckoutReceiptKeyValue)findViewById(R.id.viewServicesCharges)).setValue(String.format(getString(R.string.helpcenter_case_termination_order_summary_value), Environment.formatBigDecimal(kycData.getServiceTerminationCharges().stripTrailingZeros(), 3).toPlainString()));
        ((ViewCheckoutReceiptKeyValue)findViewById(R.id.viewDevicesCharges)).setValue(String.format(getString(R.string.helpcenter_case_termination_order_summary_value), Environment.formatBigDecimal(kycData.getDeviceTerminationCharges().stripTrailingZeros(), 3).toPlainString()));
        ((ViewCheckoutReceiptKeyValue)findViewById(R.id.viewVanityCharges)).setValue(String.format(getString(R.string.helpcenter_case_termination_order_summary_value), Environment.formatBigDecimal(kycData.getVanityCharges().stripTrailingZeros(), 3).toPlainString()));
        ((ViewCheckoutReceiptKeyValue)findViewById(R.id.viewOtherCharges)).setValue(String.format(getString(R.string.helpcenter_case_termination_order_summary_value), Environment.formatBigDecimal(kycData.getOtherCharges().stripTrailingZeros(), 3).toPlainString()));
        ((ViewCheckoutReceiptKeyValue)findViewById(R.id.viewOverPayments)).setValue(String.format(getString(R.string.helpcenter_case_termination_order_summary_value), Environment.formatBigDecimal(kycData.getOverPayment().stripTrailingZeros(), 3).toPlainString()));
        ((ViewCheckoutReceiptKeyValue)findViewById(R.id.viewProcessingFees)).setValue(String.format(getString(R.string.helpcenter_case_termination_order_summary_value), Environment.formatBigDecimal(kycData.getProcessingFees().stripTrailingZeros(), 3).toPlainString()));
        ((ViewCheckoutReceiptKeyValue)findViewById(R.id.viewTotal)).setValue(String.format(getString(R.string.helpcenter_case_termination_order_summary_value), Environment.formatBigDecimal(BigDecimal.valueOf(amount).round(MathContext.UNLIMITED).stripTrailingZeros(), 3).toPlainString()));
    }

    /**
     * Finishes through the base's finishWithIntent with HOME=1 in the result Intent; no other data
     * is returned.
     */
    private void onHome() {
        Intent intent = new Intent();
        intent.putExtra("HOME", 1);
        finishWithIntent(intent);
    }

    private final OnSingleClickListener clickListenerHome = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onHome();
        }
    };

    private void loadComponents() {

    }
}
