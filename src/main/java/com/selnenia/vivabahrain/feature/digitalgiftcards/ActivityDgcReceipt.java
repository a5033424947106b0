/*
 * Shows a receipt for a completed payment, built entirely from intent extras. onCreate copies the
 * extras into fields, then initialize wires the single button and calls fillReceipt, which writes
 * each labelled row. A non-empty error string switches the header to an error title, message and
 * icon. Otherwise the balance-pay flag can swap in balance-specific header texts. The toolbar
 * back, system back, goBack and the button all route to homeClicked, which finishes with a DONE=1
 * result.
 */
package com.selnenia.vivabahrain.feature.digitalgiftcards;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

import java.math.BigDecimal;
import java.util.Date;

public class ActivityDgcReceipt extends ActionBarActivityBase {

    /**
     * The protected fields stay readable by subclasses that override initialize or fillReceipt.
     */
    protected String transactionAmount;
    private String orderId;
    private String transactionId;
    private String dateTime;
    private String selectedNumber;
    private String voucher;
    private String store;
    private String voucherBenefit;
    private String voucherBenefitTitle;
    private boolean saveCC = false;
    protected String error = null;
    protected boolean balancePay = false;

    @Override
    protected int getContentView() {
        return R.layout.activity_dgc_receipt;
    }

    @Override
    protected void onCreate() {
        // ORDER_ID is preferred, and TRANSACTION_ID is read only when ORDER_ID is missing or null,
        // so at most one of the two is set. An empty ORDER_ID is still taken, which leaves
        // transactionId null.
        if(this.getIntent().hasExtra("ORDER_ID") && this.getIntent().getStringExtra("ORDER_ID") != null) {
            this.orderId = this.getIntent().getStringExtra("ORDER_ID");
        } else if(this.getIntent().hasExtra("TRANSACTION_ID") && this.getIntent().getStringExtra("TRANSACTION_ID") != null) {
            this.transactionId = this.getIntent().getStringExtra("TRANSACTION_ID");
        }

        // Missing string extras come back as null and missing boolean extras as false; fillReceipt
        // treats these nulls as absent rows or falls back.
        this.dateTime = this.getIntent().getStringExtra("DATE_TIME");
        this.selectedNumber = this.getIntent().getStringExtra("RECIPIENT_MSISDN");
        this.transactionAmount = this.getIntent().getStringExtra("TRANSACTION_AMOUNT");
        this.saveCC = this.getIntent().getBooleanExtra("SAVE_CC", false);
        this.error = this.getIntent().getStringExtra("ERROR");
        this.voucher = this.getIntent().getStringExtra("VOUCHER");
        this.store = this.getIntent().getStringExtra("STORE");
        this.voucherBenefit = this.getIntent().getStringExtra("VOUCHER_BENEFIT");
        this.voucherBenefitTitle = this.getIntent().getStringExtra("VOUCHER_BENEFIT_TITLE");
        this.balancePay = this.getIntent().getBooleanExtra("BALANCE_PAY", false);

        // Must run after every field is assigned, because fillReceipt reads them all.
        this.initialize();
    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle inState) {

    }

    /**
     * Returning true marks the toolbar back as handled after the DONE result is set.
     */
    @Override
    protected boolean onToolbarBackPressed() {
        this.homeClicked();
        return true;
    }

    /**
     * System back does not use the default finish; it returns the same DONE result as the button.
     */
    @Override
    public void onBackPressed() {
        this.homeClicked();
    }

    @Override
    public void goBack() {
        this.homeClicked();
    }

    /**
     * Click handling is delegated to onPerformClick, which runs the same exit as back.
     */
    protected final OnSingleClickListener clickListenerHome = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            homeClicked();
        }
    };

    /**
     * Protected, so subclasses can change the wiring or the receipt filling.
     */
    protected void initialize() {
        this.findViewById(R.id.btn1).setOnClickListener(this.clickListenerHome);

        this.fillReceipt();
    }

    protected void fillReceipt() {

        //region error or balance payment header
        if(this.error != null && !this.error.isEmpty()) {
            ((TextView) this.findViewById(R.id.txtPaymentSuccess)).setText(this.error);

            // With an error, the title shows the error string and the message is set from the
            // error description resource, whose link dials 124. The icon switches to the error
            // image.
            String groupId = this.getString(R.string.dgc_receipt_error_desc);
            setTextViewHTML((TextView) this.findViewById(R.id.txtPaymentSuccessMessage), groupId, text -> {
                makeCall("124");
            });

            ((ImageView) this.findViewById(R.id.ivIcon)).setImageResource(R.drawable.ic_dgc_error);
        } else {
            // With no error and balancePay false, the header keeps the layout's own texts.
            if(this.balancePay) {
                ((TextView) this.findViewById(R.id.txtPaymentSuccess)).setText(R.string.dgc_receipt_balance_success_title);
                ((TextView) this.findViewById(R.id.txtPaymentSuccessMessage)).setText(R.string.dgc_receipt_balance_success_description);
            }
        }
        //endregion

        //region Receipt
        //region order id
        final View viewOrder = this.findViewById(R.id.viewOrder);

        // The first row shows the order number when present; otherwise it shows the transaction id
        // label and value, even if that value is null.
        if(this.orderId != null && !this.orderId.isEmpty()) {
            ((TextView) viewOrder.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc_receipt_ordernumber);
            ((TextView) viewOrder.findViewById(R.id.txtReceiptValue)).setText(this.orderId);
        } else {
            ((TextView) viewOrder.findViewById(R.id.txtReceiptTitle)).setText(R.string.bill_payment_transactionid);
            ((TextView) viewOrder.findViewById(R.id.txtReceiptValue)).setText(this.transactionId);
        }
        // The unit label is hidden on every row except amount paid. The benefit row leaves it at
        // the layout default.
        viewOrder.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);
        //endregion

        //region date and time
        final View viewDateAndTime = this.findViewById(R.id.viewDateAndTime);
        ((TextView) viewDateAndTime.findViewById(R.id.txtReceiptTitle)).setText(R.string.dgc_receipt_order_date);

        // The current time is formatted before the check, whether or not it ends up being used.
        String dateTimeForPayment = Environment.getDateTimeForPayment(new Date().getTime(), "dd-MMM-yyy | h:mm a");

        // A passed value is kept only if it is longer than 4 characters. For example, "12:30" (5)
        // is kept, while null or "" falls back to now.
        this.dateTime = (this.dateTime != null && this.dateTime.length() > 4) ? this.dateTime : dateTimeForPayment;

        ((TextView) viewDateAndTime.findViewById(R.id.txtReceiptValue)).setText(this.dateTime);
        viewDateAndTime.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);
        //endregion

        //region stc number
        final View viewStcNumber = this.findViewById(R.id.viewStcNumber);
        // This row and the next two are hidden only when the extra is null; an empty string still
        // shows the row with a blank value.
        if(this.selectedNumber != null) {
            ((TextView) viewStcNumber.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc_receipt_number);
            ((TextView) viewStcNumber.findViewById(R.id.txtReceiptValue)).setText(this.selectedNumber);
            viewStcNumber.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);
        } else {
            viewStcNumber.setVisibility(View.GONE);
        }
        //endregion

        //region voucher
        final View viewVoucher = this.findViewById(R.id.viewVoucher);
        if(this.voucher != null) {
            ((TextView) viewVoucher.findViewById(R.id.txtReceiptTitle)).setText(R.string.dgc_receipt_voucher);
            ((TextView) viewVoucher.findViewById(R.id.txtReceiptValue)).setText(this.voucher);
            viewVoucher.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);
        } else {
            viewVoucher.setVisibility(View.GONE);
        }
        //endregion

        //region store
        final View viewStore = this.findViewById(R.id.viewStore);
        if(this.store != null) {
            ((TextView) viewStore.findViewById(R.id.txtReceiptTitle)).setText(R.string.dgc_receipt_store);
            ((TextView) viewStore.findViewById(R.id.txtReceiptValue)).setText(this.store);
            viewStore.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);
        } else {
            viewStore.setVisibility(View.GONE);
        }
        //endregion

        //region benefit
        final View viewBenefit = this.findViewById(R.id.viewBenefit);
        ((TextView) viewBenefit.findViewById(R.id.txtReceiptTitle)).setText(this.voucherBenefitTitle);
        ((TextView) viewBenefit.findViewById(R.id.txtReceiptValue)).setText(this.voucherBenefit);
        //endregion

        //region amount paid
        final View viewAmountPaid = this.findViewById(R.id.viewAmountPaid);
        ((TextView) viewAmountPaid.findViewById(R.id.txtReceiptTitle)).setText(R.string.dgc_receipt_amount_paid);
        ((TextView) viewAmountPaid.findViewById(R.id.txtReceiptValue)).setText(this.transactionAmount);
        // Set explicitly to VISIBLE so the amount row shows its unit, unlike the other rows.
        viewAmountPaid.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.VISIBLE);
        //endregion

        //region vat included
        String vatPercent = BigDecimal.valueOf(100.0)
                .multiply(Environment.VAT).stripTrailingZeros()
                .toPlainString();
        // The percentage fills the placeholder in the localized "VAT included" string.
        String vatIncludedStr = String.format(this.getString(R.string.dgc_receipt_vat_included), vatPercent);
        ((TextView) this.findViewById(R.id.txtVatIncluded)).setText(vatIncludedStr);
        //endregion

        //endregion
    }

    /**
     * Every exit from this screen ends here, handing the caller DONE=1.
     */
    private void homeClicked() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("DONE", 1);
        finishWithIntent(returnIntent);
    }
}
