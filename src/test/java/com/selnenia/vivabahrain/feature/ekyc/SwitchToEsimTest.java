/*
 * Tests SIM changes of the signed-in PREPAID line. These are the switch to eSIM, through
 * eligibility, ID scan, confirmation, Wi-Fi, summary and payment, and the SIM replacement, through
 * eligibility, ID scan, reason and contact, address and payment. Refused and failed cases are
 * covered too: a line that already has an eSIM, another person's card, a scan whose result never
 * arrives, and My SIMs failing to load. fromMySims opens My SIMs and clicks a button of the
 * physical SIM, and an optional Runnable can change the backend between listing and clicking.
 * Shared backend state changed by a test (SIM type, payment issuer, open request, endpoint
 * handler) is put back in a finally block.
 */
package com.selnenia.vivabahrain.feature.ekyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.euicc.EuiccManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.ControllerEsim;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimConfirmDetails;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimEligibility;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimIdentityVerification;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimIdentityVerificationHowTo;
import com.selnenia.vivabahrain.feature.orders.ActivityOrders;
import com.selnenia.vivabahrain.feature.payment.CardForm;
import com.selnenia.vivabahrain.feature.replacesim.ActivityRsim;
import com.selnenia.vivabahrain.feature.replacesim.ActivityRsimReceipt;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimOrderSummary;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimPaymentUnsuccessful;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimReceipt;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimWifi;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import backend.BackendServer;
import backend.EkycEndpoints;
import backend.PaymentEndpoints;
import backend.SignInEndpoints;

/**
 * SIM changes of a signed-in line. Switch to eSIM (menu SWITCH_TO_ESIM, My SIMs): eligibility, ID scan, confirm,
 * Wi-Fi, order summary, payment. SIM replacement (My SIMs): eligibility, ID scan, reason and contact, address, payment.
 */
public class SwitchToEsimTest extends AppTestBase {

    @Before
    public void eSimPhone() throws Exception {
        // Clears ControllerEsim's static singleton through reflection, so each test builds a fresh
        // one and no instance is carried over from an earlier test.
        Field instance = ControllerEsim.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        // Reports eUICC as enabled, so the app treats the device as able to take an eSIM.
        shadowOf((EuiccManager) app.getSystemService(Context.EUICC_SERVICE)).setIsEnabled(true);
        EkycScan.allowCamera();
    }

    /** My SIMs, as the menu's link "switchtoesim" (no number) opens it, then (after meanwhile) a button of the line's physical SIM. */
    private Activity fromMySims(int button, Runnable meanwhile) {
        Activity mySims = openFromMainScreen(PREPAID, PREPAID_PASSWORD, "switchtoesim");
        // The physical SIM's buttons only exist once the SIM list has loaded, so both the view and
        // its click listener are awaited.
        waitUntil(() -> mySims.findViewById(button) != null && mySims.findViewById(button).hasOnClickListeners(), TIMEOUT_MS,
                "no physical SIM listed");
        // Runs after the list is shown and before the click, so a test can change the backend
        // while the screen still shows the old state.
        meanwhile.run();
        mySims.findViewById(button).performClick();
        return waitForNextActivity();
    }

    private Activity openEligibility() {
        // Passes a Runnable that does nothing, for tests that change nothing in between.
        return openEligibility(() -> { });
    }

    private Activity openEligibility(Runnable meanwhile) {
        Activity eligibility = fromMySims(R.id.btnSwitch, meanwhile);
        assertEquals(ActivitySesimEligibility.class, eligibility.getClass());
        waitUntil(() -> eligibility.findViewById(R.id.btnAct).isShown(), TIMEOUT_MS, "eligibility not shown");
        return eligibility;
    }

    @Test
    public void lineWithAnESimIsRefused() {
        try {
            // the line gets its eSIM while My SIMs still shows its physical SIM
            Activity eligibility = openEligibility(() -> EkycEndpoints.sim(backend.store, PREPAID).type = "esim");
            assertEquals(eligibility.getString(R.string.sesim_installed),
                    ((TextView) eligibility.findViewById(R.id.txtEligibilityTitle)).getText().toString());
        } finally {
            // Restores the physical SIM for the other tests.
            EkycEndpoints.sim(backend.store, PREPAID).type = "physical";
        }
    }

    @Test
    public void eligibleLineSwitchesToAnESimOncePaid() throws Exception {
        // Eligibility leads to identity verification and then to its how-to screen, where the scan
        // starts.
        openEligibility().findViewById(R.id.btnAct).performClick();
        Activity verification = waitForNextActivity();
        assertEquals(ActivitySesimIdentityVerification.class, verification.getClass());
        verification.findViewById(R.id.btnAct).performClick();
        Activity howTo = waitForNextActivity();
        assertEquals(ActivitySesimIdentityVerificationHowTo.class, howTo.getClass());

        Activity confirm = scanTheIdCard(howTo, R.id.btnAct);
        assertEquals(ActivitySesimConfirmDetails.class, confirm.getClass());
        confirm.findViewById(R.id.btnContinue).performClick();
        Activity wifi = waitForNextActivity();
        assertEquals(ActivitySesimWifi.class, wifi.getClass());
        wifi.findViewById(R.id.btnAct).performClick();

        Activity summary = waitForNextActivity();
        assertEquals(ActivitySesimOrderSummary.class, summary.getClass());
        // The summary shows the switch fee before payment.
        assertEquals("1.000", ((TextView) summary.findViewById(R.id.txtAmountValue)).getText().toString());

        // The card issuer declines (the stand-in's default), then a card it takes pays the switch.
        Activity failed = payByCard(summary);
        assertEquals(ActivitySesimPaymentUnsuccessful.class, failed.getClass());
        // After the declined payment the SIM is still physical, so nothing is switched before the
        // payment goes through.
        assertEquals("physical", EkycEndpoints.sim(backend.store, PREPAID).type);
        // An issuer that accepts every card and amount lets the second payment succeed.
        PaymentEndpoints.issuer = (card, amount) -> true;
        try {
            assertEquals(ActivitySesimReceipt.class, payByCard(summary).getClass());
            assertEquals("esim", EkycEndpoints.sim(backend.store, PREPAID).type);
        } finally {
            // Restores the declining issuer and the physical SIM, even if an assertion above
            // fails.
            PaymentEndpoints.issuer = PaymentEndpoints.DECLINING;
            EkycEndpoints.sim(backend.store, PREPAID).type = "physical";
        }
    }

    @Test
    public void anotherPersonsCardIsRefusedOnASheet() {
        openEligibility().findViewById(R.id.btnAct).performClick();
        waitForNextActivity().findViewById(R.id.btnAct).performClick();
        Activity howTo = waitForNextActivity();
        assertEquals(ActivitySesimIdentityVerificationHowTo.class, howTo.getClass());
        EkycScan.shortenPolls();
        howTo.findViewById(R.id.btnAct).performClick();
        Intent scan = waitForNextScreenIntent(TIMEOUT_MS);
        // The vendor reads the card of the other seeded account's holder.
        EkycScan.vendorReads(backend, new EkycEndpoints.IdDocument("850254321", "Ali Hasan", "25/02/1985", "Bahraini", "BH", "28/02/2030"));
        // The scan reports success, so the refusal comes from the backend comparing the read card
        // with the account holder.
        EkycScan.finish(howTo, scan, true);

        // A one-element array lets the wait's lambda store the dialog it found, because a local
        // captured by a lambda cannot be reassigned.
        Dialog[] sheet = new Dialog[1];
        waitUntil(() -> (sheet[0] = ShadowDialog.getLatestDialog()) != null && sheet[0].isShowing()
                && sheet[0].findViewById(R.id.btn1) != null, TIMEOUT_MS, "no error sheet");
        // The sheet's texts are gathered from its whole view tree and checked for the mismatch
        // title.
        assertTrue(texts(sheet[0].getWindow().getDecorView()).contains(howTo.getString(R.string.ekyc_sesim_id_mismatch_title)));
        sheet[0].findViewById(R.id.btn1).performClick();
        waitUntil(() -> !sheet[0].isShowing(), TIMEOUT_MS, "the sheet stays open");
        // Closing the sheet leaves the user on the how-to screen, ready to scan again.
        assertEquals(howTo, currentActivity());
    }

    @Test
    public void cardNeverReadEndsOnTheRetrySheet() {
        openEligibility().findViewById(R.id.btnAct).performClick();
        waitForNextActivity().findViewById(R.id.btnAct).performClick();
        Activity howTo = waitForNextActivity();
        EkycScan.shortenPolls();
        howTo.findViewById(R.id.btnAct).performClick();
        Intent scan = waitForNextScreenIntent(TIMEOUT_MS);
        // The vendor never reads the card: the check stays pending through all the polls.
        EkycScan.finish(howTo, scan, true);

        Dialog[] sheet = new Dialog[1];
        // The sheet must be showing and must carry the scan error title; matching on the title
        // tells this sheet apart from any earlier dialog.
        waitUntil(() -> (sheet[0] = ShadowDialog.getLatestDialog()) != null && sheet[0].isShowing()
                && texts(sheet[0].getWindow().getDecorView()).contains(howTo.getString(R.string.ekyc_ixrerex_error_title)),
                TIMEOUT_MS, "still checking the ID");
        assertEquals(howTo, currentActivity());
    }

    /**
     * Collects the texts of a view and all of its descendants, depth first and in child order.
     * Buttons count as well, since they are TextViews.
     */
    private static java.util.List<String> texts(android.view.View view) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) out.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return out;
    }

    @Test
    public void lostSimIsReplacedOncePaid() throws Exception {
        // The replace button of the physical SIM leads to the replacement flow, with nothing
        // changed in between.
        Activity rsim = fromMySims(R.id.btnReplace, () -> { });
        assertEquals(ActivityRsim.class, rsim.getClass());
        waitUntil(() -> rsim.findViewById(R.id.btnAct).isShown(), TIMEOUT_MS, "eligibility not shown");
        rsim.findViewById(R.id.btnAct).performClick();
        waitForNextActivity().findViewById(R.id.btnAct).performClick();
        Activity howTo = waitForNextActivity();
        // The scan returns the confirmation screen, and its Continue leads to the contact details.
        scanTheIdCard(howTo, R.id.btnAct).findViewById(R.id.btnContinue).performClick();

        Activity contact = waitForNextActivity();
        waitUntil(() -> contact.findViewById(R.id.btnContinue).hasOnClickListeners(), TIMEOUT_MS, "contact details not ready");
        // Opens the reason picker. The 300 ms run lets the sheet appear before it is read as the
        // latest dialog.
        contact.findViewById(R.id.viewReason).findViewById(R.id.viewClick).performClick();
        runFor(300);
        Dialog reasons = ShadowDialog.getLatestDialog();
        reasons.findViewById(R.id.viewLost).performClick();
        reasons.findViewById(R.id.btnSelect).performClick();
        ((EditText) contact.findViewById(R.id.viewContactEmail).findViewById(R.id.edt)).setText("sara@example.com");
        ((EditText) contact.findViewById(R.id.edtContactNumber)).setText("36123456");
        contact.findViewById(R.id.btnContinue).performClick();
        Activity address = waitForNextActivity();
        // The fields and values arrays are matched by index, so they must stay the same length and
        // in the same order.
        int[] fields = {R.id.viewHouseNumber, R.id.viewFloorNumber, R.id.viewRoadNumber, R.id.viewBlockNumber, R.id.viewDirections};
        String[] values = {"7", "1", "1701", "317", "Next to the park"};
        for (int i = 0; i < fields.length; i++)
            ((EditText) address.findViewById(fields[i]).findViewById(R.id.edt)).setText(values[i]);
        address.findViewById(R.id.btnContinue).performClick();

        Activity summary = waitForNextActivity();
        // The summary shows the replacement fee before payment.
        assertEquals("2.000", ((TextView) summary.findViewById(R.id.txtAmountValue)).getText().toString());
        PaymentEndpoints.issuer = (card, amount) -> true;
        try {
            Activity receipt = payByCard(summary);
            assertEquals(ActivityRsimReceipt.class, receipt.getClass());
            // A paid replacement leaves an open request on the line in the backend.
            assertTrue(EkycEndpoints.sim(backend.store, PREPAID).openRequest);
            tap(receipt.findViewById(R.id.btn1)); // View my requests, under the fold at 320x470dp
            assertEquals(ActivityOrders.class, waitForNextActivity().getClass());
        } finally {
            PaymentEndpoints.issuer = PaymentEndpoints.DECLINING;
            // Restores the declining issuer and clears the open request for the other tests.
            EkycEndpoints.sim(backend.store, PREPAID).openRequest = false;
        }
    }

    /** My SIMs whose list the backend does not give offers Contact us; its sheet's WhatsApp row opens WhatsApp. */
    @Test
    public void simsThatDoNotLoadOfferWhatsAppUnderContactUs() {
        // backend.on swaps the handler for the SIM list endpoint for one that returns an error,
        // and gives back the previous handler so it can be restored.
        BackendServer.Endpoint sims = backend.on("settings/get-esim-profiles", r -> SignInEndpoints.error("Try again later", "Your SIMs could not be loaded."));
        try {
            Activity mySims = openFromMainScreen(PREPAID, PREPAID_PASSWORD, "switchtoesim");
            View contact = mySims.findViewById(R.id.viewError).findViewById(R.id.btnContact);
            waitUntil(contact::isShown, TIMEOUT_MS, "no error shown");
            tap(contact);
            // the Contact us sheet's second row, under Chat with us, by finger at 320x470dp
            tap(ShadowDialog.getLatestDialog().findViewById(R.id.viewWhatsappClick));
            // Opening WhatsApp is a view intent to a URL, captured instead of starting an external
            // app.
            Intent whatsapp = waitForNextIntent(TIMEOUT_MS);
            assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
            assertEquals("https://api.whatsapp.com/send?phone=+15555550100", whatsapp.getDataString());
        } finally {
            // Puts the original SIM list handler back even if an assertion above fails.
            backend.on("settings/get-esim-profiles", sims);
        }
    }

    /** Pay now, by card: the gateway's form is sent with a card and the browser comes back to the app's redirect URL. */
    private Activity payByCard(Activity summary) throws Exception {
        // Pay now opens the payment-method dialog. Choosing card and confirming starts the gateway
        // screen.
        summary.findViewById(R.id.txtPayNow).performClick();
        Dialog methods = ShadowDialog.getLatestDialog();
        methods.findViewById(R.id.llCreditCard).performClick();
        methods.findViewById(R.id.btnPayment).performClick();
        Activity gateway = waitForNextActivity();
        // CardForm.pay submits the gateway's form with the given card number. The activity after
        // the gateway is the receipt or the failure screen, depending on the issuer.
        CardForm.pay(summary, gateway, "4111111111111111");
        return waitForNextActivity();
    }
}
