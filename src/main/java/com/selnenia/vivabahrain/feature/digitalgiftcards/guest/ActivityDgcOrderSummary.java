/*
 * Runs the final guest payment step. It shows the order's voucher, store, value, email and
 * VAT-inclusive total, and answers the payment base class's hooks from the DgcOrder extra. The
 * number and balance hooks return an empty string, zero and NOT_AVAILABLE. New-card payment sends
 * the email and OTP through payDigitalGiftCardWithNewCard, then opens the returned form in a web
 * view. Status checks go through getDigitalGiftCardPaymentStatus, and the receipt screen receives
 * the email.
 */
package com.selnenia.vivabahrain.feature.digitalgiftcards.guest;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.element.BottomSheetPayWithMethod;
import com.selnenia.vivabahrain.feature.digitalgiftcards.base.ActivityBaseDgcPayment;
import com.selnenia.vivabahrain.feature.digitalgiftcards.data.DgcDataHandler;
import com.selnenia.vivabahrain.feature.digitalgiftcards.guest.model.DgcOrder;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class ActivityDgcOrderSummary extends ActivityBaseDgcPayment {

    private DgcOrder order;


    @Override
    protected int getContentView() {
        return R.layout.activity_dgc_ordersummary;
    }

    @Override
    protected void onCreate() {
        if (getIntent() == null || !getIntent().hasExtra("DgcOrder")) this.finish();
        loadComponents();
        initialize();
        loadDetails();
    }

    protected void initialize() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.ekyc_ordersummary, true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }
        // Read here, before loadDetails, which dereferences it for every row.
        order = getIntent().getParcelableExtra("DgcOrder");
        // resetUI has an empty body in this class.
        resetUI();
        findViewById(R.id.pbLoading).setVisibility(View.GONE);
        findViewById(R.id.txtPayNow).setOnClickListener(clickListenerPay);
    }

    @Override
    protected Intent getReceiptActivityIntent() {
        // The receipt screen gets the order email under the "EMAIL" key.
        Intent intent = new Intent(this, ActivityDgcReceipt.class);
        intent.putExtra("EMAIL",order.getEmail());
        return intent;
    }

    /**
     * Fills each row's shared txtOrderValue field. The total row and the amount field get the same
     * string: the price is wrapped with BigDecimal.valueOf(double), passed through
     * Environment.getAmountWithVat, formatted with 3, printed without an exponent by toPlainString
     * and prefixed with "BD".
     */
    @Override
    protected void loadDetails() {
        ((TextView) findViewById(R.id.viewVoucher).findViewById(R.id.txtOrderValue)).setText(order.getCardName());
        ((TextView) findViewById(R.id.viewStore).findViewById(R.id.txtOrderValue)).setText(order.getCardStore());
        ((TextView) findViewById(R.id.viewVoucherAmount).findViewById(R.id.txtOrderValue)).setText(order.getCardValue());
        ((TextView) findViewById(R.id.viewEmail).findViewById(R.id.txtOrderValue)).setText(order.getEmail());
        ((TextView) findViewById(R.id.viewTotal).findViewById(R.id.txtOrderValue)).setText("BD" + Environment.formatBigDecimal(Environment.getAmountWithVat(BigDecimal.valueOf(order.getCardPrice())), 3).toPlainString());
        ((TextView) findViewById(R.id.txtAmountValue)).setText("BD" + Environment.formatBigDecimal(Environment.getAmountWithVat(BigDecimal.valueOf(order.getCardPrice())), 3).toPlainString());

    }


    @Override
    protected BigDecimal getVoucherPrice() {
        // Returns the stored price before VAT; only the displayed total adds VAT.
        return BigDecimal.valueOf(order.getCardPrice());
    }

    @Override
    protected String getVoucherName() {
        return order.getCardName();
    }

    @Override
    protected String getVoucherId() {
        return order.getCardId();
    }

    @Override
    protected String getVoucherValue() {
        return order.getCardValue();
    }


    @Override
    protected String getVoucherLabel() {
        // The receipt label follows the subscription flag set on the details screen.
        if(order.isSubscription()){
            return getString(R.string.dgc_receipt_voucher_subscription);
        }else{
            return getString(R.string.dgc_receipt_voucher_credit);
        }
    }


    @Override
    protected String getVoucherStore() {
        return order.getCardStore();
    }

    @Override
    protected String getSelectedMsisdn() {
        return "";
    }
    @Override
    protected String getDefaultPaymentMethod() {
        // A non-empty saved list defaults to "saved_cc"; an empty list gives "credit_card".
        if (!order.getPaymentMethods().isEmpty())
            return "saved_cc";
        else
            return "credit_card";
    }

    @Override
    protected BigDecimal getCreditBalance(String selectedMsisdn) {
        return BigDecimal.ZERO;
    }

    @Override
    protected BottomSheetPayWithMethod.BillBalancePay getBalanceBillPayState() {
        return BottomSheetPayWithMethod.BillBalancePay.NOT_AVAILABLE;
    }

    @Override
    protected boolean isTrusted() {
        return order.isTrusted();
    }

    @Override
    protected DataResult getPaymentStatus(HashMap<String, String> params) {
        // Queries the data layer directly rather than through DgcDataHandler.
        return DataAccess.getInstance().getDigitalGiftCardPaymentStatus(params);
    }


    private void loadComponents() {
    }

    @Override
    protected void resetUI() {

    }

    @Override
    protected ArrayList<PaymentMethod> getPaymentMethods() {
        return order.getPaymentMethods();
    }

    @Override
    protected void submitPaymentWithNewCard(String type) {
        displayLoading();
        // Only "credit_card", matched case-insensitively, gives CREDIT. "CREDIT_CARD" becomes
        // CREDIT; "debit_card" or any other value becomes DEBIT.
        selectedPaymentMethod = type.equalsIgnoreCase("credit_card") ? new PaymentMethod(PaymentMethod.Type.CREDIT) : new PaymentMethod(PaymentMethod.Type.DEBIT);
        String voucherId = getVoucherId();
        // This activity is passed as the error listener. On success, loading is hidden and the web
        // view opens with the returned form plus its redirect and cancel URLs.
        DgcDataHandler.getInstance().payDigitalGiftCardWithNewCard(order.getEmail(), order.getOtp(), voucherId, selectedPaymentMethod, this, (result, details) -> {
            hideLoading();
            openPaymentWebView(result.paymentForm, result.redirectUrl, result.cancelUrl);
        });

    }

}
