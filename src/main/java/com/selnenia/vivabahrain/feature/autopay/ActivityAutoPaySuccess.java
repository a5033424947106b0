/*
 * Confirms an AutoPay activation or deactivation and then moves on without user input. onCreate
 * finishes unless the Source and ACTIVATE extras exist. It then sets the title and message from
 * extras with fallbacks, and for an activation it keeps the account, amount and payment details.
 * After 3000 ms a deactivation finishes toward home or the AutoPay screen, depending on the
 * source. An activation instead opens ActivityAutoPayOrderSummary under request 2072 and applies
 * the same source rule when that screen returns. Back actions are ignored, so the timed step
 * decides where the user goes.
 */
package com.selnenia.vivabahrain.feature.autopay;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.feature.autopay.model.AutoPayAccount;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;

import java.util.Objects;

public class ActivityAutoPaySuccess extends ActionBarActivityBase {

    public enum Source {
        AUTOPAY,
        ACCOUNT_SUMMARY
    }

    private boolean activation = false;
    private Source source = Source.AUTOPAY;
    private AutoPayAccount account = null;
    private PaymentMethod selectedPaymentMethod = null;
    private String amount = null;
    private String lfd = null;
    private String cardTypeCode = null;

    @Override
    protected int getContentView() {
        return R.layout.activity_autopay_success;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A home flag from the order summary wins. Any other result, including the null data its
        // back actions return, falls back to the same source rule the timer uses for a
        // deactivation.
        if (requestCode == 2072) {
            if (data != null && data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1) {
                goBackHomeAndRefresh();

            } else {
                if (source.equals(Source.ACCOUNT_SUMMARY)) {
                    goBackHomeAndRefresh();
                } else {
                    goBackToAutoPay();
                }
            }

            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarTitle(R.string.autopay_setup);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        if (getIntent() == null || !getIntent().hasExtra(Source.class.getSimpleName()) || !getIntent().hasExtra("ACTIVATE")) {
            finish();
            return;
        }

        String title = getString(R.string.autopay_success);
        String msg = null;

        // Each override applies only when its extra is present with at least one character;
        // otherwise the default stays.
        if (getIntent().hasExtra("REGISTER_CC_TITLE") && getIntent().getStringExtra("REGISTER_CC_TITLE") != null && Objects.requireNonNull(getIntent().getStringExtra("REGISTER_CC_TITLE")).length() > 0)
            title = getIntent().getStringExtra("REGISTER_CC_TITLE");
        if (getIntent().hasExtra("REGISTER_CC_MESSAGE") && getIntent().getStringExtra("REGISTER_CC_MESSAGE") != null && Objects.requireNonNull(getIntent().getStringExtra("REGISTER_CC_MESSAGE")).length() > 0)
            msg = getIntent().getStringExtra("REGISTER_CC_MESSAGE");
        // Message precedence is REGISTER_CC_MESSAGE, then MESSAGE, then a built-in text chosen by
        // ACTIVATE. A value of 1 gives the success message, and any other value gives the
        // deactivation message.
        if (msg == null) {
            if (getIntent().hasExtra("MESSAGE") && getIntent().getStringExtra("MESSAGE") != null && Objects.requireNonNull(getIntent().getStringExtra("MESSAGE")).length() > 0)
                msg = getIntent().getStringExtra("MESSAGE");
        }

        if (msg == null) {
            if (getIntent().getIntExtra("ACTIVATE", 0) == 1) {
                msg = getString(R.string.autopay_success_message);
            } else {
                msg = getString(R.string.autopay_success_deactivatemessage);
            }
        }


        ((TextView) findViewById(R.id.txtDescription)).setText(msg);
        ((TextView) findViewById(R.id.txtTitle)).setText(title);

        // The ordinal is read the same way as by the sender, so a value of 0 gives AUTOPAY.
        source = Source.values()[getIntent().getIntExtra(Source.class.getSimpleName(), 0)];
        activation = getIntent().getIntExtra("ACTIVATE", 0) == 1;
        account = getIntent().getParcelableExtra("AutoPayAccount");
        // The amount and payment details are needed only to build the order summary, so a
        // deactivation skips them.
        if (activation) {
            if (getIntent().hasExtra("PaymentMethod")) {
                selectedPaymentMethod = getIntent().getParcelableExtra("PaymentMethod");
            } else {
                lfd = getIntent().getStringExtra("LFD");
                cardTypeCode = getIntent().getStringExtra("CARD_TYPE_CODE");
            }
            amount = getIntent().getStringExtra("AMOUNT");
        }

        // Leave the success screen automatically after a short delay
        handler.postDelayed(() -> {
            // The delayed step picks the exit: a deactivation returns by source, and an activation
            // continues to the order summary.
            if (!activation) {

                if (source.equals(Source.ACCOUNT_SUMMARY)) {
                    goBackHomeAndRefresh();
                } else {
                    goBackToAutoPay();
                }
            } else {
                gotoOrderSummary();
            }
        }, 3000);
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent data = new Intent();
        data.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(data);
    }

    /**
     * Left empty, like onBackPressed, so no back action leaves before the delayed step.
     * onToolbarBackPressed returns true to mark the toolbar press as handled.
     */
    @Override
    public void goBack() {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected boolean onToolbarBackPressed() {
        return true;
    }

    /**
     * The AUTOPAY flag is what ActivityAutoPayStatus checks before finishing back toward the
     * AutoPay screen.
     */
    private void goBackToAutoPay() {
        Intent data = new Intent();
        data.putExtra("AUTOPAY", 1);
        finishWithIntent(data);
    }

    /**
     * Sends the extras ActivityAutoPayOrderSummary reads, with only one of the two payment sources
     * included.
     */
    private void gotoOrderSummary() {

        Intent intent = new Intent(ActivityAutoPaySuccess.this, ActivityAutoPayOrderSummary.class);
        intent.putExtra("AutoPayAccount", account);
        intent.putExtra("AMOUNT", amount);
        if (selectedPaymentMethod != null) {
            intent.putExtra("PaymentMethod", selectedPaymentMethod);
        } else {
            intent.putExtra("LFD", lfd);
            intent.putExtra("CARD_TYPE_CODE", cardTypeCode);
        }
        startActivityForResult(intent, 2072);
    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle outState) {

    }

}
