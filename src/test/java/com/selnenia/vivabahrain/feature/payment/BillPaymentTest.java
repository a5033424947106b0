/*
 * Drives the bill-payment screens end to end against the backend store from AppTestBase. Each test
 * signs in through openFromMainScreen, clicks through the activities, and uses waitUntil to wait
 * for views or backend records. All tests share the POSTPAID line's amountDue and the static
 * PaymentEndpoints.issuer. The fields capture the line and its starting due amount, and the @After
 * method puts both back, so a paid or zeroed bill in one test does not carry into the next.
 */
package com.selnenia.vivabahrain.feature.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.payment.fragment.FragmentBillPaymentAllPostpaid;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.Account;
import backend.PaymentEndpoints;

/**
 * Paying the signed-in postpaid line's bill, as the menu's "my bill" link opens it from the main screen, with the card
 * saved on the account, and the receipt mailed to a new address, which becomes the account's; the last bill downloaded
 * from the same screen; another line of the account picked on the number's sheet.
 */
public class BillPaymentTest extends AppTestBase {

    /**
     * JUnit builds a new instance for each test method, so the line is looked up and due is
     * captured before that test changes anything; due is also the amount the receipt mail and the
     * PDF are checked against.
     */
    private final Account.Line line = backend.store.account(POSTPAID).line(POSTPAID);
    private final BigDecimal due = line.amountDue;

    /**
     * This runs after every test, pass or fail, and resets the static issuer that
     * savedCardPaysTheBill replaces with an approving lambda.
     */
    @After
    public void putTheBillBack() {
        PaymentEndpoints.issuer = PaymentEndpoints.DECLINING;
        line.amountDue = due;
    }

    @Test
    public void savedCardPaysTheBill() {
        // The card's bank takes the charge (the stand-in's issuer declines unless a test says otherwise).
        PaymentEndpoints.issuer = (card, amount) -> true;
        // The menu key opens the bill screen; the assertion fails if the app landed on any other
        // activity.
        Activity bills = openFromMainScreen(POSTPAID, POSTPAID_PASSWORD, "billpaymentmypostpaid");
        assertEquals(ActivityBillPayment.class, bills.getClass());
        // The button can exist before the loaded bill gives it a listener, so the wait checks
        // both; a click made earlier would do nothing.
        waitUntil(() -> bills.findViewById(R.id.btnContinue) != null && bills.findViewById(R.id.btnContinue).hasOnClickListeners(),
                TIMEOUT_MS, "the bill is not shown");
        bills.findViewById(R.id.btnContinue).performClick();

        // With the saved card, btn1 leads straight to the confirmation screen and no card web form
        // opens in between.
        Activity methods = waitForNextActivity();
        assertEquals(ActivityPaymentMethod.class, methods.getClass());
        Button pay = methods.findViewById(R.id.btn1);
        waitUntil(pay::hasOnClickListeners, TIMEOUT_MS, "no payment method chosen");
        pay.performClick();

        Activity receipt = waitForNextActivity();
        assertEquals(ActivityPaymentRechargeConfirmation.class, receipt.getClass());
        // compareTo is used instead of equals so that a zero at any scale, such as 0.000, passes;
        // the whole due amount has been paid.
        assertEquals(0, BigDecimal.ZERO.compareTo(line.amountDue));

        // The receipt goes to the address the customer types: a tap on the field opens it for editing.
        EditText email = receipt.findViewById(R.id.edtBillConfirmationEmail);
        // tap is used instead of performClick because the field only becomes enabled and focused
        // through the touch, which the next assertion checks.
        tap(email);
        assertTrue(email.isEnabled() && email.hasFocus());
        email.setText("ali.receipts@example.com");
        tap(receipt.findViewById(R.id.txtBillConfirmationSendReceipt));
        // Polls the sent-mails table for a mail to the typed address whose body carries the
        // snapshot total; for a due of 12.500 it looks for "Total: BHD 12.500".
        waitUntil(() -> backend.store.<JSONObject>table("sent-mails").values().stream().anyMatch(mail ->
                "ali.receipts@example.com".equals(mail.optString("to")) && mail.optString("body").contains("Total: BHD " + due)),
                TIMEOUT_MS, "no receipt mailed");
        // Sending the receipt to a new address also stores that address on the account, read here
        // straight from the store.
        assertEquals("ali.receipts@example.com", backend.store.account(POSTPAID).email);
    }

    @Test
    public void lastBillDownloadsAndOpensAsPdf() throws Exception {
        Activity bills = openFromMainScreen(POSTPAID, POSTPAID_PASSWORD, "billpaymentmypostpaid");
        waitUntil(() -> bills.findViewById(R.id.txtMyBillViewDetails) != null
                && bills.findViewById(R.id.txtMyBillViewDetails).hasOnClickListeners(), TIMEOUT_MS, "the bill is not shown");
        // The details link is clicked first and the download row right after it, with no wait
        // between the two clicks.
        bills.findViewById(R.id.txtMyBillViewDetails).performClick();
        bills.findViewById(R.id.llBillViewDownload).performClick();

        // The download ends in an ACTION_VIEW intent with the PDF MIME type; the file is read back
        // from the app's external Documents folder using the URI's last path segment.
        Intent viewer = waitForNextIntent(TIMEOUT_MS);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        File pdf = new File(bills.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS), viewer.getData().getLastPathSegment());
        // US-ASCII is enough here: the "%PDF" header and the amount are plain ASCII, and any other
        // bytes only become replacement characters.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII);
        assertTrue(text.startsWith("%PDF") && text.contains("BHD " + due));
    }

    @Test
    public void anotherLinePickedOnTheSheetShowsItsBill() {
        Activity bills = openFromMainScreen(POSTPAID, POSTPAID_PASSWORD, "billpaymentmypostpaid");
        // llMSISDN is the number row that opens the line sheet; clicking it before it has a
        // listener would open nothing.
        waitUntil(() -> bills.findViewById(R.id.llMSISDN).hasOnClickListeners(), TIMEOUT_MS, "no line to pick");
        bills.findViewById(R.id.llMSISDN).performClick();
        // getLatestDialog returns the dialog shown most recently, which is the sheet just opened.
        LinearLayout lines = ShadowDialog.getLatestDialog().findViewById(R.id.llLines);
        assertEquals(3, lines.getChildCount()); // both postpaid lines above Confirm
        lines.getChildAt(1).findViewById(R.id.llLineInfo).performClick();
        lines.findViewById(R.id.btnConfirm).performClick();

        TextView amount = bills.findViewById(R.id.txtMyBillAmount);
        // The prefix is built with BigDecimal.toString, so the scale matters: a due of 7.500
        // matches "7.500 " but would not match "7.5 ".
        waitUntil(() -> amount.getText().toString().startsWith(backend.store.account(POSTPAID).line("36000002").amountDue + " "),
                TIMEOUT_MS, "the other line's bill is not shown: " + amount.getText());
    }

    @Test
    public void allBillsTabTakesNoPaymentOnceTheTotalIsBackToZero() {
        // the line's bill is paid: nothing is billed on it
        line.amountDue = BigDecimal.ZERO;
        Activity bills = openFromMainScreen(POSTPAID, POSTPAID_PASSWORD, "billpaymentallpostpaid");
        ((TabLayout) bills.findViewById(R.id.tabs)).getTabAt(1).select();
        Fragment host = ((AppCompatActivity) bills).getSupportFragmentManager().findFragmentById(R.id.fragmentBillPayment);
        View[] page = new View[1];
        // The test takes a tag on the first row's billed option as the sign that the row is ready
        // for an amount. page is a one-slot array because a lambda can capture only effectively
        // final locals.
        waitUntil(() -> {
            for (Fragment tab : host.getChildFragmentManager().getFragments())
                if (tab instanceof FragmentBillPaymentAllPostpaid && tab.getView() != null
                        && ((LinearLayout) tab.getView().findViewById(R.id.llContent)).getChildCount() > 0
                        && ((LinearLayout) tab.getView().findViewById(R.id.llContent)).getChildAt(0).findViewById(R.id.clMyBillBilled).getTag() != null)
                    page[0] = tab.getView();
            return page[0] != null;
        }, TIMEOUT_MS, "the own line is not open for an amount");
        View own = ((LinearLayout) page[0].findViewById(R.id.llContent)).getChildAt(0);
        TextView total = page[0].findViewById(R.id.txtMyBillTotalAmountValue);
        Button next = page[0].findViewById(R.id.btnContinue);

        ((EditText) own.findViewById(R.id.edtMyBillEnterAmount)).setText("5");
        assertTrue(next.hasOnClickListeners());
        // back to the billed amount, which is nothing
        own.findViewById(R.id.clMyBillBilled).performClick();

        // Selecting the billed option replaces the typed 5 with the billed 0, so the total reads
        // zero and Continue loses its listener.
        assertEquals(0, BigDecimal.ZERO.compareTo(new BigDecimal(total.getText().toString())));
        assertFalse(next.hasOnClickListeners());
    }
}
