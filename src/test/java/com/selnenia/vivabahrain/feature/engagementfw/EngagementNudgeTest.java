/*
 * Pays the postpaid line's bill through the app with a card that the stubbed issuer approves. It
 * then checks that the payment receipt shows a plan upgrade nudge, and that tapping the nudge
 * opens the upgrade screen for the same line. The test changes shared backend state, the card
 * issuer and the line's amount due, and the @After method restores both after each run however it
 * ends.
 */
package com.selnenia.vivabahrain.feature.engagementfw;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.billnudging.ActivityPlanUpgrade;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentRechargeConfirmation;

import org.junit.After;
import org.junit.Test;

import java.math.BigDecimal;

import backend.Account;
import backend.PaymentEndpoints;

/** An engagement nudge of a screen: the bill payment receipt offers the line's plan upgrade, and the nudge opens it. */
public class EngagementNudgeTest extends AppTestBase {

    /**
     * Fetched once per test instance from the shared backend store; the reset below writes back
     * into this same object, so the bill the payment cleared is restored in place.
     */
    private final Account.Line line = backend.store.account(POSTPAID).line(POSTPAID);
    /**
     * The amount due before the payment, kept for the reset.
     */
    private final BigDecimal due = line.amountDue;

    @After
    public void putTheBillBack() {
        // Back to the declining issuer, so card payments in other tests fail unless those tests
        // approve them themselves.
        PaymentEndpoints.issuer = PaymentEndpoints.DECLINING;
        line.amountDue = due;
    }

    @Test
    public void billReceiptNudgeOpensThePlanUpgrade() {
        // Approves any card and any amount, so the payment gets through to the receipt.
        PaymentEndpoints.issuer = (card, amount) -> true;
        Activity bills = openFromMainScreen(POSTPAID, POSTPAID_PASSWORD, "billpaymentmypostpaid");
        // The button must exist and have a listener before the click, because a click before the
        // bill loads would do nothing.
        waitUntil(() -> bills.findViewById(R.id.btnContinue) != null && bills.findViewById(R.id.btnContinue).hasOnClickListeners(),
                TIMEOUT_MS, "the bill is not shown");
        bills.findViewById(R.id.btnContinue).performClick();
        Activity methods = waitForNextActivity();
        waitUntil(() -> methods.findViewById(R.id.btn1).hasOnClickListeners(), TIMEOUT_MS, "no payment method chosen");
        methods.findViewById(R.id.btn1).performClick();
        Activity receipt = waitForNextActivity();
        assertEquals(ActivityPaymentRechargeConfirmation.class, receipt.getClass());

        waitUntil(() -> receipt.findViewById(R.id.viewNudge1NoImage) != null && receipt.findViewById(R.id.viewNudge1NoImage).isShown(),
                TIMEOUT_MS, "no nudge on the receipt: " + visibleTexts(receipt));
        // The tap that follows goes to viewClickable, found through the nudge's parent, not to the
        // nudge view itself.
        View nudge = receipt.findViewById(R.id.viewNudge1NoImage);
        assertEquals("Upgrade to Postpaid 25 for 25 GB a month", ((TextView) nudge.findViewById(R.id.txtContent)).getText().toString());
        ((View) nudge.getParent()).findViewById(R.id.viewClickable).performClick();
        Activity upgrade = waitForNextActivity();
        assertEquals(ActivityPlanUpgrade.class, upgrade.getClass());
        assertEquals(POSTPAID, upgrade.getIntent().getStringExtra("LINENUMBER"));
    }
}
