package com.selnenia.vivabahrain.feature.payment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Button;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;

import org.junit.After;
import org.junit.Test;

import java.math.BigDecimal;

import backend.Account;
import backend.PaymentEndpoints;

/** Paying the signed-in postpaid line's bill, as the menu's "my bill" link opens it from the main screen, with the card saved on the account. */
public class BillPaymentTest extends AppTestBase {

    private final Account.Line line = backend.store.account(POSTPAID).line(POSTPAID);
    private final BigDecimal due = line.amountDue;

    @After
    public void putTheBillBack() {
        PaymentEndpoints.issuer = PaymentEndpoints.DECLINING;
        line.amountDue = due;
    }

    @Test
    public void savedCardPaysTheBill() {
        // The card's bank takes the charge (the stand-in's issuer declines unless a test says otherwise).
        PaymentEndpoints.issuer = (card, amount) -> true;
        Activity bills = openFromMainScreen(POSTPAID, POSTPAID_PASSWORD, "billpaymentmypostpaid");
        assertEquals(ActivityBillPayment.class, bills.getClass());
        waitUntil(() -> bills.findViewById(R.id.btnContinue) != null && bills.findViewById(R.id.btnContinue).hasOnClickListeners(),
                TIMEOUT_MS, "the bill is not shown");
        bills.findViewById(R.id.btnContinue).performClick();

        Activity methods = waitForNextActivity();
        assertEquals(ActivityPaymentMethod.class, methods.getClass());
        Button pay = methods.findViewById(R.id.btn1);
        waitUntil(pay::hasOnClickListeners, TIMEOUT_MS, "no payment method chosen");
        pay.performClick();

        assertEquals(ActivityPaymentRechargeConfirmation.class, waitForNextActivity().getClass());
        assertEquals(0, BigDecimal.ZERO.compareTo(line.amountDue));
    }
}
