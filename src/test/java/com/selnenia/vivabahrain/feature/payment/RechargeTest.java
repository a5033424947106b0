/*
 * Drives the prepaid recharge screens against the backend store. The fields take the PREPAID line
 * and its starting balance for each test. The @After method resets the issuer and the balance,
 * clears any saved cards kept under PREPAID, and sets the voucher code back to 5.000, so the
 * single-use code works again in the next test. Card tests go from the method screen to the web
 * form through CardForm.pay and on to the confirmation. Amount tests read the total field, which
 * adds a processing fee to the typed amount.
 */
package com.selnenia.vivabahrain.feature.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.recharge.ActivityRecharge;
import com.selnenia.vivabahrain.feature.recharge.ActivityRechargeVoucher;
import com.selnenia.vivabahrain.feature.recharge.fragment.FragmentRechargeAllPrepaid;

import org.junit.After;
import org.junit.Test;

import java.math.BigDecimal;
import java.util.List;

import backend.Account;
import backend.PaymentEndpoints;

/** Recharging the signed-in prepaid line by card (its own tab or the all-lines tab) or with a voucher, as the menu's links open them from the main screen. */
public class RechargeTest extends AppTestBase {

    /**
     * These are taken once per test instance, before any test changes the balance; every balance
     * assertion adds to this snapshot.
     */
    private final Account.Line line = backend.store.account(PREPAID).line(PREPAID);
    private final BigDecimal balance = line.balance;

    @After
    public void putTheBalanceBack() {
        PaymentEndpoints.issuer = PaymentEndpoints.DECLINING;
        line.balance = balance;
        // Removing the card entry for PREPAID means every test starts with no saved card on the
        // prepaid account.
        PaymentEndpoints.savedCards(backend.store).remove(PREPAID);
        // voucherRechargesTheLineOnce spends this code, and this line makes it worth 5.000 again.
        PaymentEndpoints.vouchers(backend.store).put(VOUCHER, new BigDecimal("5.000"));
    }

    private static final String VOUCHER = "987654321098";

    @Test
    public void cardRechargesMyPrepaidLine() throws Exception {
        // The card is charged the total shown: 3 with its processing fee of 0.100.
        PaymentEndpoints.issuer = (card, amount) -> new BigDecimal("3.100").compareTo(amount) == 0;
        Activity recharge = openFromMainScreen(PREPAID, PREPAID_PASSWORD, "rechargemyprepaid");
        assertEquals(ActivityRecharge.class, recharge.getClass());
        // The balance text appears once the screen has loaded, and only then is the amount typed.
        waitUntil(() -> recharge.findViewById(R.id.txtMyBalanceAmount) != null
                && ((android.widget.TextView) recharge.findViewById(R.id.txtMyBalanceAmount)).length() > 0, TIMEOUT_MS, "no balance shown");
        ((EditText) recharge.findViewById(R.id.edtMyBalanceEnterAmount)).setText("3");
        // The pause gives the screen time to recompute the total and give Continue its listener
        // before it is clicked.
        runFor(500);
        recharge.findViewById(R.id.btnContinue).performClick();

        Activity methods = waitForNextActivity();
        assertEquals(ActivityPaymentMethod.class, methods.getClass());
        waitUntil(() -> methods.findViewById(R.id.btn1).hasOnClickListeners(), TIMEOUT_MS, "no payment method chosen");
        methods.findViewById(R.id.btn1).performClick();
        Activity form = waitForNextActivity();
        assertEquals(ActivityPaymentWebView.class, form.getClass());
        // The result goes back to methods, the activity that started the form.
        CardForm.pay(methods, form, "4111111111111111");

        Activity receipt = waitForNextActivity();
        assertEquals(ActivityPaymentRechargeConfirmation.class, receipt.getClass());
        // The balance grows by 3 only: the 0.100 fee is charged but not credited.
        assertEquals(0, balance.add(new BigDecimal("3")).compareTo(line.balance));
        // The paid value shows the charged 3.100 as "3.1 BD".
        assertEquals("3.1 BD", ((TextView) receipt.findViewById(R.id.viewAmountPaid).findViewById(R.id.txtPaymentConfirmationValue)).getText().toString());
        // It says the payment went through, with its icon, and its summary has a heading.
        List<String> texts = visibleTexts(receipt);
        assertTrue(texts.toString(), texts.contains(receipt.getString(R.string.eshop_payment_success))
                && texts.contains(receipt.getString(R.string.bill_payment_summary))
                && ((ImageView) receipt.findViewById(R.id.ivIcon)).getDrawable() != null);
    }

    @Test
    public void allPrepaidTabRechargesTheCheckedLine() throws Exception {
        // This issuer approves any card and any amount, so the test checks only the routing and
        // the credit.
        PaymentEndpoints.issuer = (card, amount) -> true;
        View all = openAllPrepaidOwnLine();
        ((EditText) all.findViewById(R.id.edtMyBalanceEnterAmount)).setText("2");
        runFor(500);
        all.findViewById(R.id.btnContinue).performClick();

        Activity methods = waitForNextActivity();
        assertEquals(ActivityPaymentMethod.class, methods.getClass());
        waitUntil(() -> methods.findViewById(R.id.btn1).hasOnClickListeners(), TIMEOUT_MS, "no payment method chosen");
        methods.findViewById(R.id.btn1).performClick();
        Activity form = waitForNextActivity();
        CardForm.pay(methods, form, "4111111111111111");

        assertEquals(ActivityPaymentRechargeConfirmation.class, waitForNextActivity().getClass());
        // The checked line, the signed-in PREPAID line, is credited the 2 typed.
        assertEquals(0, balance.add(new BigDecimal("2")).compareTo(line.balance));
    }

    @Test
    public void allPrepaidTabTakesAnAmountTypedFromItsPoint() {
        View all = openAllPrepaidOwnLine();
        EditText amount = all.findViewById(R.id.edtMyBalanceEnterAmount);

        // 0.5 typed as ".5": the point comes first.
        amount.setText(".");
        amount.setText(".5");
        runFor(500);

        // It is paid with the processing fee of the recharge amounts (0.100).
        TextView total = all.findViewById(R.id.txtMyBillTotalAmountValue);
        // 0.5 plus the 0.1 fee gives 0.6, compared by value.
        assertEquals(0, new BigDecimal("0.6").compareTo(new BigDecimal(total.getText().toString())));
        assertTrue(all.findViewById(R.id.btnContinue).hasOnClickListeners());
    }

    /** Opens the All prepaid tab and waits for its own line, open for an amount; gives the tab's page. */
    private View openAllPrepaidOwnLine() {
        // The All prepaid page is a child fragment of the fragmentRecharge host. The wait takes
        // the page whose line text equals PREPAID and whose amount skeleton is visible, the sign
        // the test uses that the line is open for an amount. The array slot gets the page out of
        // the lambda.
        Activity recharge = openFromMainScreen(PREPAID, PREPAID_PASSWORD, "rechargeallprepaid");
        Fragment host = ((AppCompatActivity) recharge).getSupportFragmentManager().findFragmentById(R.id.fragmentRecharge);
        View[] all = new View[1];
        waitUntil(() -> {
            for (Fragment page : host.getChildFragmentManager().getFragments())
                if (page instanceof FragmentRechargeAllPrepaid && page.getView() != null
                        && page.getView().findViewById(R.id.txtMyPrepaidLine) != null
                        && PREPAID.contentEquals(((TextView) page.getView().findViewById(R.id.txtMyPrepaidLine)).getText())
                        && page.getView().findViewById(R.id.skeletonMyBalanceEnterAmount) != null
                        && page.getView().findViewById(R.id.skeletonMyBalanceEnterAmount).getVisibility() == View.VISIBLE)
                    all[0] = page.getView();
            return all[0] != null;
        }, TIMEOUT_MS, "the own line is not open for an amount");
        return all[0];
    }

    @Test
    public void typedAmountCarriesTheFeeAndMustReachTheMinimum() {
        Activity recharge = openFromMainScreen(PREPAID, PREPAID_PASSWORD, "rechargemyprepaid");
        TextView total = recharge.findViewById(R.id.txtMyBillTotalAmountValue);
        waitUntil(() -> ((TextView) recharge.findViewById(R.id.txtMyBalanceAmount)).length() > 0, TIMEOUT_MS, "no balance shown");
        EditText amount = recharge.findViewById(R.id.edtMyBalanceEnterAmount);

        // 4 is paid with the processing fee of the nearest amount below it (3 BHD, fee 0.100).
        amount.setText("4");
        // 4 takes the 0.1 fee of the 3 amount, so the total is 4.1.
        assertEquals(0, new BigDecimal("4.1").compareTo(new BigDecimal(total.getText().toString())));
        assertTrue(recharge.findViewById(R.id.btnContinue).hasOnClickListeners());

        // Below the minimum of 0.400: nothing to pay, no way on.
        amount.setText("0.3");
        // With 0.3, the total drops to zero rather than 0.3 plus the fee.
        assertEquals(0, BigDecimal.ZERO.compareTo(new BigDecimal(total.getText().toString())));
        assertFalse(recharge.findViewById(R.id.btnContinue).hasOnClickListeners());
    }

    @Test
    public void voucherRechargesTheLineOnce() {
        Activity vouchers = openFromMainScreen(PREPAID, PREPAID_PASSWORD, "rechargevoucher");
        assertEquals(ActivityRechargeVoucher.class, vouchers.getClass());
        EditText code = vouchers.findViewById(R.id.edtVoucherEnterCode);
        code.setText(VOUCHER);
        // The first use credits the voucher's 5.000 and opens the confirmation screen.
        vouchers.findViewById(R.id.btnVoucherRecharge).performClick();

        assertEquals(ActivityPaymentRechargeConfirmation.class, waitForNextActivity().getClass());
        assertEquals(0, balance.add(new BigDecimal("5")).compareTo(line.balance));

        // The used code again: the error shows beside the field and the balance stays.
        code.setText(VOUCHER);
        // The second use of the spent code shows the field error, and the balance stays at the
        // snapshot plus 5.
        vouchers.findViewById(R.id.btnVoucherRecharge).performClick();
        TextView error = vouchers.findViewById(R.id.txtVoucherCodeError);
        waitUntil(() -> error.getVisibility() == View.VISIBLE, TIMEOUT_MS, "no error shown");
        assertEquals(0, balance.add(new BigDecimal("5")).compareTo(line.balance));
    }
}
