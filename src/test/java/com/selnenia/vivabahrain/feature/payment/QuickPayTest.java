/*
 * Exercises quick pay while signed in on the prepaid account, paying the postpaid number's bill or
 * topping up the prepaid number with a voucher. Most tests go through openQuickPayFor, which types
 * and confirms the number, opens the custom-amount editor and enters an amount. Each test then
 * follows one payment path: the card web form driven by CardForm.pay, a bank app or a phone wallet
 * offered because its package is installed in the shadow package manager, or a voucher. Each path
 * ends on a result activity. Validation tests check only when btn1 or Continue gets a listener.
 */
package com.selnenia.vivabahrain.feature.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.quickpay.ActivityQuickPay;
import com.selnenia.vivabahrain.feature.quickpay.base.ActivityBaseQuickPayConfirmNumber;
import com.selnenia.vivabahrain.feature.recharge.model.RechargeAmount;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;

import backend.Account;

/** Quick pay, as the menu's link opens it from the main screen: pay any number's bill. */
public class QuickPayTest extends AppTestBase {

    /**
     * The number must be typed into both fields before btn1 works. The custom amount view becomes
     * visible only after the number is confirmed. After that come the edit tap, the amount and
     * Done, in that order.
     */
    private Activity openQuickPayFor(String number, String amount) {
        // A phone being typed on is in touch mode: there a view that loses its focus hands it to nobody.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Activity quickPay = openFromMainScreen(PREPAID, PREPAID_PASSWORD, "quickpay");
        assertEquals(ActivityQuickPay.class, quickPay.getClass());
        ((EditText) quickPay.findViewById(R.id.edtLineNumber)).setText(number);
        ((EditText) quickPay.findViewById(R.id.edtConfirmLineNumber)).setText(number);
        quickPay.findViewById(R.id.btn1).performClick();
        // Waiting on this visibility keeps the edit tap from landing before the confirmed-number
        // screen has been built.
        waitUntil(() -> quickPay.findViewById(R.id.viewCustomAmount).getVisibility() == View.VISIBLE, TIMEOUT_MS, "number not confirmed");
        quickPay.findViewById(R.id.llEditClickable).performClick();
        ((EditText) quickPay.findViewById(R.id.edtAmountValue)).setText(amount);
        quickPay.findViewById(R.id.txtDone).performClick();
        runFor(600);
        return quickPay;
    }

    @Test
    public void declinedCardEndsOnThePaymentUnsuccessfulScreen() throws Exception {
        Account.Line line = backend.store.account(POSTPAID).line(POSTPAID);
        BigDecimal due = line.amountDue;
        Activity quickPay = openQuickPayFor(POSTPAID, "5.000");
        quickPay.findViewById(R.id.btnContinue).performClick();
        // Continue with a typed amount opens the card web form activity, not the method screen.
        Activity form = waitForNextActivity();
        assertEquals(ActivityPaymentWebView.class, form.getClass());

        // The gateway's issuer declines the card; the web view reaches the app's redirect URL with its status.
        CardForm.pay(quickPay, form, "4111111111111111");

        Activity failed = waitForNextActivity();
        assertEquals(ActivityPaymentUnsuccessful.class, failed.getClass());
        assertTrue(((TextView) failed.findViewById(R.id.txtSubTitle)).getText().toString().toLowerCase().contains("declined"));
        // The bill is unchanged: due and amountDue compare equal after the declined charge.
        assertEquals(0, due.compareTo(line.amountDue));
    }

    @Test
    public void benefitPayDeclinedByTheBankEndsOnThePaymentUnsuccessfulScreen() {
        // The BenefitPay app is on the phone, so quick pay offers it first; its bank declines (the SDK stand-in).
        PackageInfo benefit = new PackageInfo();
        benefit.packageName = "mobi.foo.benefit";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(benefit);
        Activity quickPay = openQuickPayFor(POSTPAID, "5.000");

        quickPay.findViewById(R.id.btnContinue).performClick();

        Activity failed = waitForNextActivity();
        assertEquals(ActivityPaymentUnsuccessful.class, failed.getClass());
        // The subtitle must be exactly "declined" here, whereas the card test only checks that it
        // contains the word.
        assertEquals("declined", ((TextView) failed.findViewById(R.id.txtSubTitle)).getText().toString());
    }

    @Test
    public void phoneMakerPayFromTheWalletPaysTheBill() {
        // The maker's wallet app is on the phone and its wallet pays (the SDK stand-in declines unless a test says so).
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = "com.samsung.android.spay";
        // Unlike the bank app, the wallet package gets an enabled ApplicationInfo before the app
        // offers it.
        wallet.applicationInfo = new ApplicationInfo();
        wallet.applicationInfo.packageName = wallet.packageName;
        wallet.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wallet);
        // PaymentManager.wallet is static and this class has no @After, so the finally block below
        // restores it together with the line's due amount.
        PaymentManager.wallet = (merchant, amount) -> true;
        Account.Line line = backend.store.account(POSTPAID).line(POSTPAID);
        BigDecimal due = line.amountDue;
        try {
            Activity quickPay = openQuickPayFor(POSTPAID, "5.000");
            LinearLayout methods = quickPay.findViewById(R.id.llPaymentSummaryMethods);
            View[] row = new View[1];
            // Searches the method rows for a card with the wallet's tag whose row is visible; a
            // hidden row does not count as the wallet being offered.
            waitUntil(() -> {
                for (int i = 0; i < methods.getChildCount(); i++) {
                    View card = methods.getChildAt(i).findViewById(R.id.llPaymentMethodCard);
                    if ("samsung_pay".equals(card.getTag()) && methods.getChildAt(i).getVisibility() == View.VISIBLE) row[0] = card;
                }
                return row[0] != null;
            }, TIMEOUT_MS, "the wallet is not offered");
            row[0].performClick();
            runFor(500);
            quickPay.findViewById(R.id.btnContinue).performClick();

            assertEquals(ActivityPaymentRechargeConfirmation.class, waitForNextActivity().getClass());
            // Only the 5 typed is paid: a due of 20.000 must become 15.000.
            assertEquals(0, due.subtract(new BigDecimal("5")).compareTo(line.amountDue));
        } finally {
            PaymentManager.wallet = PaymentManager.DECLINING;
            line.amountDue = due;
        }
    }

    /** A prepaid voucher priced below the credit it gives (a bonus): the total to pay is its price and fee, as charged. */
    @Test
    public void prepaidVoucherIsTotalledAtItsPrice() throws Exception {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Activity quickPay = openFromMainScreen(PREPAID, PREPAID_PASSWORD, "quickpay");
        ((EditText) quickPay.findViewById(R.id.edtLineNumber)).setText(PREPAID);
        ((EditText) quickPay.findViewById(R.id.edtConfirmLineNumber)).setText(PREPAID);
        quickPay.findViewById(R.id.btn1).performClick();
        waitUntil(() -> quickPay.findViewById(R.id.txtSelectVoucher).isShown(), TIMEOUT_MS, "number not confirmed");
        // the line's vouchers as the backend may send them: BHD 5.000 that credits BHD 6.000
        Field confirmed = ActivityBaseQuickPayConfirmNumber.class.getDeclaredField("lineNumberResult");
        confirmed.setAccessible(true);
        ArrayList<RechargeAmount> vouchers = ((ParseProvider.QuickpayValidateNumberResult) confirmed.get(quickPay)).voiceRechargeAmounts;
        vouchers.clear();
        vouchers.add(RechargeAmount.createVoice(RechargeAmount.createObject(new JSONObject("{\"title\": \"BHD 5\", \"field_price\": 5, "
                + "\"recharge_amount\": 6, \"validity_voice\": 30, \"validity_broadband\": -1, \"processing_fee\": 0.1}"))));

        quickPay.findViewById(R.id.txtSelectVoucher).performClick();
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.llRechargeAmounts)).getChildAt(0).performClick();
        runFor(600);

        // The amount shows the 5.000 price, not the 6 of credit; the total is 5 plus the 0.1 fee,
        // shown as 5.100.
        assertEquals("5.000", ((TextView) quickPay.findViewById(R.id.txtAmountValue)).getText().toString());
        assertEquals("5.100", ((TextView) quickPay.findViewById(R.id.txtMyBillTotalAmountValue)).getText().toString());
    }

    @Test
    public void amountBelowTheMinimumCannotBePaid() {
        // 0.300 lies below the minimum, so the error shows and Continue gets no listener.
        Activity quickPay = openQuickPayFor(POSTPAID, "0.300");

        assertEquals(View.VISIBLE, quickPay.findViewById(R.id.txtErrorMinAmount).getVisibility());
        assertFalse(quickPay.findViewById(R.id.btnContinue).hasOnClickListeners());
    }

    @Test
    public void numberChangedAfterItsConfirmationMustBeConfirmedAgain() {
        Activity quickPay = openFromMainScreen(PREPAID, PREPAID_PASSWORD, "quickpay");
        EditText number = quickPay.findViewById(R.id.edtLineNumber);
        EditText confirm = quickPay.findViewById(R.id.edtConfirmLineNumber);
        number.setText(POSTPAID);
        confirm.setText(POSTPAID);
        // btn1 gets its listener as soon as both fields hold the same number.
        assertTrue(quickPay.findViewById(R.id.btn1).hasOnClickListeners());

        // Another valid number in place of the confirmed one: it is not confirmed yet.
        number.setText(PREPAID);

        // Editing the first field clears the confirmation field, and btn1 loses its listener.
        assertEquals("", confirm.getText().toString());
        assertFalse(quickPay.findViewById(R.id.btn1).hasOnClickListeners());
    }

    @Test
    public void emptyNumberCannotBeConfirmed() {
        // The activity is started directly, without signing in, because only the state of the form
        // is checked.
        Activity quickPay = startActivity(new Intent(RuntimeEnvironment.getApplication(), ActivityQuickPay.class));
        ((EditText) quickPay.findViewById(R.id.edtLineNumber)).setText("");

        assertFalse(quickPay.findViewById(R.id.btn1).hasOnClickListeners());
        // The confirmation field is INVISIBLE rather than GONE while the number is empty.
        assertEquals(View.INVISIBLE, quickPay.findViewById(R.id.edtConfirmLineNumber).getVisibility());
    }
}
