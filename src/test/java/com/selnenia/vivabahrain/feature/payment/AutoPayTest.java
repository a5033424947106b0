/*
 * Tests setting up auto pay for a postpaid line, starting from the main screen's auto pay link.
 * openSetupOfOwnLine finds the row for the account's own number and opens its summary screen. From
 * there a test picks either the saved card or a new card through the card form. The outcome is
 * read from the backend's auto pay record and the screen that follows. The PaymentEndpoints.issuer
 * setting decides whether a new card is approved, and the After method clears auto pays and drops
 * every saved card except CC-1001.
 */
package com.selnenia.vivabahrain.feature.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.autopay.ActivityAutoPay;
import com.selnenia.vivabahrain.feature.autopay.ActivityAutoPayOrderSummary;
import com.selnenia.vivabahrain.feature.autopay.ActivityAutoPaySuccess;
import com.selnenia.vivabahrain.feature.autopay.ActivityAutoPaySummary;
import com.selnenia.vivabahrain.feature.autopay.ActivityAutoPayUnsuccessful;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backend.PaymentEndpoints;

/** Auto pay of a postpaid line's bills, as the menu's "auto pay" link opens it from the main screen. */
public class AutoPayTest extends AppTestBase {

    @After
    public void turnItOff() {
        PaymentEndpoints.autoPays(backend.store).clear();
        // Keeps only the seeded card, so cards added by the new-card tests do not appear in later
        // tests.
        PaymentEndpoints.savedCards(backend.store).get(POSTPAID).removeIf(card -> !card.id.equals("CC-1001"));
    }

    /** Opens auto pay from the main screen and sets it up for the account's own line. */
    private Activity openSetupOfOwnLine() {
        Activity autoPay = openFromMainScreen(POSTPAID, POSTPAID_PASSWORD, "billpaymentautopay");
        assertEquals(ActivityAutoPay.class, autoPay.getClass());
        LinearLayout lines = autoPay.findViewById(R.id.llContent);
        View[] own = new View[1];
        // Every poll rescans all rows, and the last row containing the number wins. The wait ends
        // only once that row's button has a listener.
        waitUntil(() -> {
            for (int i = 0; i < lines.getChildCount(); i++) {
                TextView number = lines.getChildAt(i).findViewById(R.id.txtAutoPayLine);
                if (number != null && number.getText().toString().contains(POSTPAID)) own[0] = lines.getChildAt(i);
            }
            return own[0] != null && own[0].findViewById(R.id.btnCta).hasOnClickListeners();
        }, TIMEOUT_MS, "the line is not listed");
        own[0].findViewById(R.id.btnCta).performClick();
        Activity setup = waitForNextActivity();
        assertEquals(ActivityAutoPaySummary.class, setup.getClass());
        return setup;
    }

    @Test
    public void savedCardPaysTheBillsFromNowOn() {
        // Tapping btn1 straight away uses the defaults, which are the saved card and a limit equal
        // to the bill due.
        Activity setup = openSetupOfOwnLine();
        // The saved card is chosen first; the limit is the bill due.
        setup.findViewById(R.id.btn1).performClick();

        assertEquals(ActivityAutoPaySuccess.class, waitForNextActivity().getClass());
        assertEquals("CC-1001", PaymentEndpoints.autoPays(backend.store).get(POSTPAID).card.id);
    }

    @Test
    public void newCardDeclinedByItsIssuerLeavesAutoPayOff() throws Exception {
        Activity setup = openSetupOfOwnLine();
        LinearLayout methods = setup.findViewById(R.id.llPaymentMethods);
        // The new-card option is the last child of the payment methods list.
        methods.getChildAt(methods.getChildCount() - 1).findViewById(R.id.llPaymentMethodCard).performClick();
        setup.findViewById(R.id.btn1).performClick();
        Activity form = waitForNextActivity();
        assertEquals(ActivityPaymentWebView.class, form.getClass());

        // Relies on the issuer being DECLINING, the value the other tests restore in their finally
        // blocks.
        CardForm.pay(setup, form, "4111111111111111");

        assertEquals(ActivityAutoPayUnsuccessful.class, waitForNextActivity().getClass());
        // A declined card leaves no auto pay record for the line.
        assertNull(PaymentEndpoints.autoPays(backend.store).get(POSTPAID));
    }
    @Test
    public void newCardTakenByItsIssuerTurnsAutoPayOnAndShowsTheOrder() throws Exception {
        // Approves every card, so the new card is accepted.
        PaymentEndpoints.issuer = (card, amount) -> true;
        try {
            Activity setup = openSetupOfOwnLine();
            LinearLayout methods = setup.findViewById(R.id.llPaymentMethods);
            methods.getChildAt(methods.getChildCount() - 1).findViewById(R.id.llPaymentMethodCard).performClick();
            setup.findViewById(R.id.btn1).performClick();
            Activity form = waitForNextActivity();
            CardForm.pay(setup, form, "5555444433331111");

            assertEquals(ActivityAutoPaySuccess.class, waitForNextActivity().getClass());
            Activity order = waitForNextActivity();
            assertEquals(ActivityAutoPayOrderSummary.class, order.getClass());
            // The order shows only the last four digits of the card, so the number ending 1111
            // appears as "XXXX-1111".
            assertTrue(visibleTexts(order).toString(), visibleTexts(order).contains("XXXX-1111"));
            assertEquals("MASTERCARD", PaymentEndpoints.autoPays(backend.store).get(POSTPAID).card.cardType);
        } finally {
            // Restores the declining issuer even when an assertion failed.
            PaymentEndpoints.issuer = PaymentEndpoints.DECLINING;
        }
    }

    /** A decimal point typed first (as for ".5") is not an amount yet: the sheet says so and keeps Continue off. */
    @Test
    public void amountSheetTakesALoneDecimalPointAsNoAmountYet() {
        Activity setup = openSetupOfOwnLine();
        setup.findViewById(R.id.llPaymentViewDetails).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.edtAutoPayEnterAmount)).setText(".");

        // Typing "." alone brings up the error at once.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.txtMonthlyPayError).getVisibility());
        // No click listener on Continue is what keeps the button off.
        assertFalse(sheet.findViewById(R.id.btnContinue).hasOnClickListeners());
    }
}
