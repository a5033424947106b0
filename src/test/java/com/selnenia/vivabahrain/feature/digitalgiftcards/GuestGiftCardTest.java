/*
 * Tests of a gift card bought by a guest, from the catalogue through the emailed code and order
 * summary to card payment. The first test goes through every screen; the second builds the order
 * that the code screen hands on and starts the summary directly. payByCard acts as the payment
 * gateway by feeding the web view the redirect with a status code, then passes the form's result
 * back to the summary. ShopEndpoints.paymentsApproved is static and shared between tests, so the
 * @After method sets it back to false.
 */
package com.selnenia.vivabahrain.feature.digitalgiftcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.feature.digitalgiftcards.guest.ActivityDgcGetInTouch;
import com.selnenia.vivabahrain.feature.digitalgiftcards.guest.ActivityDgcOrderSummary;
import com.selnenia.vivabahrain.feature.digitalgiftcards.guest.ActivityDgcOtpVerification;
import com.selnenia.vivabahrain.feature.digitalgiftcards.guest.model.DgcOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.ShopJobsTest;
import com.selnenia.vivabahrain.feature.guest.ActivityGuestMain;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import backend.ShopEndpoints;

/** A gift card bought by a guest from the guest link "giftcards": card, email, the emailed code, summary, card payment. */
public class GuestGiftCardTest extends AppTestBase {

    @After
    public void banksDeclineAgain() {
        ShopEndpoints.paymentsApproved = false;
    }

    @Test
    public void guestBuysAGiftCardAfterADeclinedCard() {
        ActivityGuestMain guest = (ActivityGuestMain) openGuestScreen();
        // Opens the screen linked by the name giftcards, as a guest link would.
        guest.openNativeScreen("giftcards");
        Activity dgc = waitForNextActivity();
        waitUntil(() -> visibleTexts(dgc).contains("PlayNet"), TIMEOUT_MS, "catalogue not shown: " + visibleTexts(dgc));
        ShopJobsTest.click(dgc, "PlayNet");
        Activity details = waitForNextActivity();
        assertEquals(com.selnenia.vivabahrain.feature.digitalgiftcards.guest.ActivityDgcDetails.class, details.getClass());
        waitUntil(() -> visibleTexts(details).contains("Bahrain"), TIMEOUT_MS, "no store: " + visibleTexts(details));
        ShopJobsTest.click(details, "Bahrain");
        // The short waits let the screen update after choosing a store and a value, before the
        // next tap.
        runFor(500);
        ShopJobsTest.click(details, "BHD 10.000");
        runFor(500);
        ShopJobsTest.click(details, "Continue");

        Activity contact = waitForNextActivity();
        assertEquals(ActivityDgcGetInTouch.class, contact.getClass());
        ((EditText) contact.findViewById(R.id.viewContactEmail).findViewById(R.id.edt)).setText("mona@example.com");
        contact.findViewById(R.id.btnContinue).performClick();
        Activity otp = waitForNextActivity();
        assertEquals(ActivityDgcOtpVerification.class, otp.getClass());
        // the code that the email carries
        String code = ShopEndpoints.giftCardOtp(backend.store, "mona@example.com");
        int[] boxes = {R.id.edtOtp1, R.id.edtOtp2, R.id.edtOtp3, R.id.edtOtp4};
        // One character of the code goes into each of the four boxes, so the code must be at least
        // four characters long.
        for (int i = 0; i < 4; i++) ((EditText) otp.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        otp.findViewById(R.id.btnContinue).performClick();
        Activity summary = waitForNextActivity();
        assertEquals(ActivityDgcOrderSummary.class, summary.getClass());
        // The summary shows the order total before payment.
        assertTrue(visibleTexts(summary).toString(), visibleTexts(summary).contains("BD11.000"));

        // the issuer declines the card (the gateway's code 51), then a card it takes pays
        assertEquals(ActivityDgcPaymentUnsuccessful.class, payByCard(summary, "51").getClass());
        // From here the shop issues gift cards, until the @After method turns this off again.
        ShopEndpoints.paymentsApproved = true;
        Activity receipt = payByCard(summary, "0");
        assertEquals(com.selnenia.vivabahrain.feature.digitalgiftcards.guest.ActivityDgcReceipt.class, receipt.getClass());
        assertTrue(visibleTexts(receipt).toString(), visibleTexts(receipt).contains("mona@example.com"));
    }

    @Test
    public void cardTheShopCannotIssueIsAnErrorOnTheReceipt() {
        openGuestScreen();
        // The order as the code screen hands it on (ActivityDgcOtpVerification): the card, the email and its code.
        assertTrue(DataAccess.getInstance().sendDigitalGiftCardOtp("mona@example.com").succeeded());
        DgcOrder order = new DgcOrder();
        order.setCardName("PlayNet");
        order.setCardId("PLAYNET-10.000");
        order.setCardStore("Bahrain");
        order.setCardValue("BHD 10.000");
        order.setCardPrice(10.0);
        order.setPaymentMethods(new ArrayList<>());
        order.setEmail("mona@example.com");
        order.setOtp(ShopEndpoints.giftCardOtp(backend.store, "mona@example.com"));
        // The order goes in as the DgcOrder extra, as the code screen passes it on.
        Activity summary = startActivity(new Intent(RuntimeEnvironment.getApplication(), ActivityDgcOrderSummary.class).putExtra("DgcOrder", order));

        // the gateway takes the card, but the shop does not issue the gift card
        Activity receipt = payByCard(summary, "0");
        assertEquals(com.selnenia.vivabahrain.feature.digitalgiftcards.guest.ActivityDgcReceipt.class, receipt.getClass());
        // The receipt screen still opens, with the failure text in place of the success text.
        assertEquals("Your gift card could not be issued.", ((TextView) receipt.findViewById(R.id.txtPaymentSuccess)).getText().toString());
    }

    /** Pay now by card: the gateway's page sends the browser back to the app's redirect URL with its code. */
    private Activity payByCard(Activity summary, String gatewayCode) {
        summary.findViewById(R.id.txtPayNow).performClick();
        // Gives the payment choice dialog time to show before its button is tapped.
        runFor(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPayment).performClick();
        Activity form = waitForNextActivity();
        WebView webView = form.findViewById(R.id.webview);
        // The gateway's return is simulated by handing the web view's client the redirect URL with
        // the status code appended; REDIRECT_URL must already contain a query string, since the
        // code is appended with an ampersand.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, form.getIntent().getStringExtra("REDIRECT_URL") + "&statusCode=" + gatewayCode);
        // Robolectric does not pass results between activities on its own, so the form's result
        // code and intent are handed to the summary for the intent it started for a result.
        shadowOf(summary).receiveResult(shadowOf(summary).getNextStartedActivityForResult().intent,
                shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // The screen the summary opens for the payment's outcome.
        return waitForNextActivity();
    }
}
