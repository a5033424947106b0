/*
 * Shows a read-only summary of an AutoPay setup as three rows built from intent extras: the
 * number, the maximum limit and the payment method. onCreate finishes at once without an
 * AutoPayAccount extra. Otherwise it reads the amount and either a parcelled PaymentMethod or the
 * LFD and CARD_TYPE_CODE strings, then wires the Home button and fills the rows. Back actions
 * finish with no result data, and Home finishes with GOBACKHOMEANDREFRESH set to 1.
 */
package com.selnenia.vivabahrain.feature.autopay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.feature.autopay.model.AutoPayAccount;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;

public class ActivityAutoPayOrderSummary extends ActionBarActivityBase {

    /**
     * Each constant yields one row, and showContent decides the order of the rows on screen.
     */
    private enum OrderType {
        NUMBER,
        MAX_LIMIT,
        PAYMENT_METHOD
    }

    private AutoPayAccount account;
    private Button btnHome = null;
    private String amount = null;
    private PaymentMethod selectedPaymentMethod = null;
    /**
     * lfd and cardTypeCode are set only when no PaymentMethod extra was passed. They then stand in
     * for its getLastFourDigit and getCardType values.
     */
    private String lfd = null;
    private String cardTypeCode = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_autopay_order_summary;
    }

    @Override
    protected void onCreate() {
        // The number row needs the account, so the screen closes before touching any view.
        if (getIntent() == null || !getIntent().hasExtra("AutoPayAccount")) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarTitle(R.string.autopay_order_summary, true);

        btnHome = findViewById(R.id.btnHome);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        account = getIntent().getParcelableExtra("AutoPayAccount");
        amount = getIntent().getStringExtra("AMOUNT");

        // Only one of the two payment sources gets filled. getOrderView checks
        // selectedPaymentMethod for null to choose between them.
        if (getIntent().hasExtra("PaymentMethod")) {
            selectedPaymentMethod = getIntent().getParcelableExtra("PaymentMethod");
        } else {
            lfd = getIntent().getStringExtra("LFD");
            cardTypeCode = getIntent().getStringExtra("CARD_TYPE_CODE");
        }

        initialize();
        showContent();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void goBack() {

        // A null result leaves the decision to the caller. ActivityAutoPaySuccess treats it like a
        // missing home flag and navigates by its source.
        finishWithIntent(null);
    }

    @Override
    public void onBackPressed() {

        finishWithIntent(null);
    }

    @Override
    protected boolean onToolbarBackPressed() {
        finishWithIntent(null);
        return true;
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent data = new Intent();
        data.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(data);
    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    private void initialize() {
        btnHome.setOnClickListener(clickListenerHome);
    }

    private void showContent() {

        LinearLayout llOrder = findViewById(R.id.llOrder);

        // Clearing first stops a repeated call from stacking duplicate rows.
        llOrder.removeAllViews();
        llOrder.addView(getOrderView(OrderType.NUMBER));
        llOrder.addView(getOrderView(OrderType.MAX_LIMIT));
        llOrder.addView(getOrderView(OrderType.PAYMENT_METHOD));
    }

    private View getOrderView(OrderType orderType) {

        // The item is inflated without a parent, so its root layout attributes are dropped and
        // addView supplies the LinearLayout's defaults.
        View view = getLayoutInflater().inflate(R.layout.item_autopay_order, null);

        View ivPaymentMethod = view.findViewById(R.id.ivAutoPayPaymentMethod);
        // INVISIBLE, unlike GONE, keeps the icon's space reserved. Only the payment method row may
        // reveal the icon.
        ivPaymentMethod.setVisibility(View.INVISIBLE);


        switch (orderType) {
            case MAX_LIMIT:
                ((TextView) view.findViewById(R.id.txtAutoPayOrder)).setText(R.string.autopay_order_summary_maxlimit);
                ((TextView) view.findViewById(R.id.txtAutoPayOrderValue)).setText("BHD " + amount);
                break;
            case PAYMENT_METHOD:
                ((TextView) view.findViewById(R.id.txtAutoPayOrder)).setText(R.string.autopay_status_paymentmethod);
                // A passed PaymentMethod wins; otherwise the CARD_TYPE_CODE string is used. The
                // same choice repeats below for the digits.
                String cardType = selectedPaymentMethod == null ? cardTypeCode : selectedPaymentMethod.getCardType();
                int cardResId = PaymentMethod.getCardIconResID(cardType);
                // A resource id of zero or less means no icon is known for this card type, so the
                // icon stays invisible.
                if (cardResId > 0) {
                    view.findViewById(R.id.ivAutoPayPaymentMethod).setVisibility(View.VISIBLE);
                    ((ImageView) view.findViewById(R.id.ivAutoPayPaymentMethod)).setImageResource(cardResId);
                }

                String lfdStr = selectedPaymentMethod == null ? lfd : selectedPaymentMethod.getLastFourDigit();

                ((TextView) view.findViewById(R.id.txtAutoPayOrderValue)).setText("XXXX-" + lfdStr);
                break;
            case NUMBER:
            // Any type not listed above falls through to the number row.
            default:

                ((TextView) view.findViewById(R.id.txtAutoPayOrder)).setText(R.string.autopay_status_number);
                ((TextView) view.findViewById(R.id.txtAutoPayOrderValue)).setText(account.getMsisdnForDisplay());
                break;

        }

        return view;
    }

    private final View.OnClickListener clickListenerHome = v -> homeClick();

    /**
     * Home returns to the caller with the home-and-refresh flag instead of a plain finish.
     */
    private void homeClick() {
        goBackHomeAndRefresh();
    }

}
