/*
 * Tests renewing a suspended add-on on the prepaid line from the My package screen, reached from
 * the main screen's plans. There are two paths: a card recharge followed by renewal from the
 * receipt, and a renewal sheet paid from a balance that covers the price. The fields pick up the
 * line, its starting balance and its add-on record from the backend store when the test instance
 * is built. After each test the issuer, the balance, the saved cards and the add-on state are put
 * back.
 */
package com.selnenia.vivabahrain.feature.mypackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.addons.revamp.ActivityAddonsSuccess;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentRechargeConfirmation;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentWebView;
import com.selnenia.vivabahrain.feature.payment.CardForm;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

import backend.Account;
import backend.AddonEndpoints;
import backend.PaymentEndpoints;

/** My package of the prepaid line, from the main screen's plans: a suspended add-on renewed after a card recharge. */
public class MyPackageTest extends AppTestBase {

    /**
     * JUnit builds a new instance for each test, so these fields are read again before every test
     * method.
     */
    private final Account.Line line = backend.store.account(PREPAID).line(PREPAID);
    /**
     * This starting balance is used both to restore the line and as the base for the balance
     * checks.
     */
    private final BigDecimal balance = line.balance;
    private final AddonEndpoints.LineAddons addons = AddonEndpoints.lineAddons(backend.store, PREPAID);

    @After
    public void giveTheLineBack() {
        // Sets the issuer back to DECLINING after each test, undoing the approving issuer set in
        // the first test.
        PaymentEndpoints.issuer = PaymentEndpoints.DECLINING;
        line.balance = balance;
        PaymentEndpoints.savedCards(backend.store).remove(PREPAID);
        addons.active.remove("ADD-DATA-20");
        addons.suspended = null;
    }

    @Test
    public void suspendedAddonIsRenewedAfterARechargeByCard() throws Exception {
        // The monthly add-on (5 BD) could not renew on the balance of 3.250 BD.
        addons.active.put("ADD-DATA-20", "01/01/2027");
        addons.suspended = "ADD-DATA-20";
        // This issuer approves every card and amount, so the card payment below succeeds.
        PaymentEndpoints.issuer = (card, amount) -> true;

        Activity plans = openFromMainScreen(PREPAID, PREPAID_PASSWORD, "myplans");
        waitUntil(() -> plans.findViewById(R.id.viewClick) != null && plans.findViewById(R.id.viewClick).hasOnClickListeners(),
                TIMEOUT_MS, "no plans listed");
        plans.findViewById(R.id.viewClick).performClick();
        Activity myPackage = waitForNextActivity();
        assertEquals(ActivityMyPackage.class, myPackage.getClass());
        ViewGroup list = myPackage.findViewById(R.id.llAddons);
        // Waits for exactly one add-on row, and that row must show the suspension view.
        waitUntil(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.viewSuspension) != null,
                TIMEOUT_MS, "the suspended add-on is not shown");
        list.getChildAt(0).findViewById(R.id.clBtnAct).performClick();

        Activity recharge = waitForNextActivity();
        assertEquals(ActivityMyPackageRecharge.class, recharge.getClass());
        ViewGroup methods = recharge.findViewById(R.id.llPaymentSummaryMethods);
        waitUntil(() -> methods.getChildCount() > 0, TIMEOUT_MS, "no payment methods");
        // Clicks every payment method whose tag is a CREDIT PaymentMethod. The tag is the only way
        // the rows are told apart.
        for (int i = 0; i < methods.getChildCount(); i++) {
            View card = methods.getChildAt(i).findViewById(R.id.llPaymentMethodCard);
            if (((PaymentMethod) card.getTag()).getType() == PaymentMethod.Type.CREDIT) card.performClick();
        }
        // The continue button gets a listener only once there is something to pay.
        waitUntil(() -> recharge.findViewById(R.id.btnContinue).hasOnClickListeners(), TIMEOUT_MS, "nothing to pay");
        recharge.findViewById(R.id.btnContinue).performClick();
        Activity form = waitForNextActivity();
        assertEquals(ActivityPaymentWebView.class, form.getClass());
        // Fills the payment form with the card number and submits it, which returns to the
        // recharge flow.
        CardForm.pay(recharge, form, "4111111111111111");

        Activity receipt = waitForNextActivity();
        assertEquals(ActivityPaymentRechargeConfirmation.class, receipt.getClass());
        // compareTo ignores BigDecimal scale, so 5 and 5.000 count as equal. The recharge has to
        // raise the balance by exactly 5.
        assertEquals(0, balance.add(new BigDecimal("5")).compareTo(line.balance));
        // The receipt offers the add-on's renewal from the new balance, worded and sized to tap.
        View activate = receipt.findViewById(R.id.viewActivateAddonClick);
        assertTrue(visibleTexts(receipt).contains(receipt.getString(R.string.addons_renew_title)) && activate.getHeight() > 0);
        activate.performClick();
        // The renewal clears addons.suspended, and the test waits for that.
        waitUntil(() -> addons.suspended == null, TIMEOUT_MS, "the add-on is still suspended");
        // The renewal takes the same 5 back off. Starting from b, the balance goes b + 5 after the
        // recharge, then b − 5 + 5 = b.
        assertEquals(0, balance.compareTo(line.balance));
    }
    @Test
    public void suspendedAddonIsRenewedFromTheBalanceAfterTheSheetShowsItsPrice() {
        // The balance (10 BD) covers the monthly add-on (5 BD): Renew opens the renewal sheet with the price.
        line.balance = new BigDecimal("10");
        addons.active.put("ADD-DATA-20", "01/01/2027");
        addons.suspended = "ADD-DATA-20";

        Activity plans = openFromMainScreen(PREPAID, PREPAID_PASSWORD, "myplans");
        waitUntil(() -> plans.findViewById(R.id.viewClick) != null && plans.findViewById(R.id.viewClick).hasOnClickListeners(),
                TIMEOUT_MS, "no plans listed");
        plans.findViewById(R.id.viewClick).performClick();
        Activity myPackage = waitForNextActivity();
        ViewGroup list = myPackage.findViewById(R.id.llAddons);
        waitUntil(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.viewSuspension) != null,
                TIMEOUT_MS, "the suspended add-on is not shown");
        list.getChildAt(0).findViewById(R.id.clBtnAct).performClick();

        // When the balance covers the price, Renew opens a sheet instead of the recharge screen.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), TIMEOUT_MS, "no renewal sheet");
        Dialog sheet = ShadowDialog.getLatestDialog();
        String desc = ((TextView) sheet.findViewById(R.id.txtDesc)).getText().toString();
        assertTrue(desc, desc.contains("BD 5"));
        sheet.findViewById(R.id.btnRenew).performClick();

        assertEquals(ActivityAddonsSuccess.class, waitForNextActivity().getClass());
        assertNull(addons.suspended);
        // The renewal is paid from the balance: 10 − 5 = 5.
        assertEquals(0, new BigDecimal("5").compareTo(line.balance));
    }
}
