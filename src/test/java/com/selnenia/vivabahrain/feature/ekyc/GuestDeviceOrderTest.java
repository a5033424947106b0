/*
 * Drives a guest through ordering a phone in instalments with a plan, under Robolectric. The
 * launcher opens the guest screen, whose native link "eshop/device?id=101" opens the device
 * configuration. From there the flow goes to the plan list and back, then the ID scan, the
 * delivery and contact forms, the cart, the order summary and a card payment. Each step waits for
 * the next activity, and for that screen's asynchronously loaded data, before it clicks anything.
 * The static ShopEndpoints.paymentsApproved flag is shared with other tests, so it is raised only
 * around the retried payment and is put back in a finally block.
 */
package com.selnenia.vivabahrain.feature.ekyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2PaymentUnsuccessful;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3AlmostDone;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3Cart;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3OrderSummary;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3Receipt;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3DeviceConfig;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3DevicePlans;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.guest.ActivityGuestMain;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import backend.ShopEndpoints;

/** Guest device order (ekyc3), from the guest link "eshop/device": configuration, plan, ID scan, delivery, cart, payment. */
public class GuestDeviceOrderTest extends AppTestBase {

    @Before
    public void camera() {
        // Runs before every test in this class so that the ID-scan step further on can open the
        // camera.
        EkycScan.allowCamera();
    }

    @Test
    public void phoneInInstalmentsWithAPlanFromTheLinkToTheReceipt() {
        launchLauncher();
        ActivityGuestMain guest = (ActivityGuestMain) waitForNextActivity();
        // The device link is opened only once the shop's homepage data is loaded, so the device
        // screen starts with a shop session in place.
        waitUntil(() -> EoaDataHandler.getInstance().getEoaHomepageData() != null, TIMEOUT_MS, "no shop session");
        guest.openNativeScreen("eshop/device?id=101");
        Activity config = waitForNextActivity();
        assertEquals(ActivityEkyc3DeviceConfig.class, config.getClass());
        // The device name is filled in asynchronously; waiting for it means the colour and payment
        // option lists below are populated before they are read.
        waitUntil(() -> "Galaxy S24".equals(text(config, R.id.txtDeviceName)), TIMEOUT_MS, "device not shown");

        // The only storage is taken; a colour, then instalments over 24 months and a new plan.
        pick(((ViewGroup) config.findViewById(R.id.llColor)).getChildAt(0).findViewById(R.id.clColorInfo));
        // The instalment option has to be selected before its list of payment periods is read on
        // the next line.
        pick(config.findViewById(R.id.clDeviceInstallment));
        // Takes the first entry of the instalment list; the 24-month figures asserted in the cart
        // follow from this choice.
        pick(((ViewGroup) config.findViewById(R.id.llDeviceInstallmentPayments)).getChildAt(0)
                .findViewById(R.id.clDeviceInstallmentPayment));
        pick(config.findViewById(R.id.clDeviceNewPlan));
        waitUntil(() -> config.findViewById(R.id.viewSelectedPlan).isShown(), TIMEOUT_MS, "no plan offered");
        assertEquals("Postpaid 15", text(config, R.id.txtDevicePlanName));
        // Worked number: 299.000 / 24 = 12.4583…, which is expected as 12.459 (rounded up at the
        // third decimal), and adding the plan's 15.000 gives 27.459.
        assertEquals("27.459", text(config, R.id.txtPlanPriceValue)); // 15.000 + 299.000 / 24 a month

        // Opens the plan list. After a plan is taken there, returnResult passes that screen's
        // result back to the configuration screen.
        pick(config.findViewById(R.id.llDevicePlanChange));
        Activity plans = waitForNextActivity();
        assertEquals(ActivityEkyc3DevicePlans.class, plans.getClass());
        waitUntil(() -> EkycScan.shown(plans, R.id.txtGetPlan) != null, TIMEOUT_MS, "plans not shown");
        EkycScan.shown(plans, R.id.txtGetPlan).performClick();
        returnResult(config, plans);
        // Continue gets a click listener only after a number has been assigned to the chosen plan,
        // so the wait keeps the test from clicking a button that does nothing yet.
        waitUntil(() -> config.findViewById(R.id.txtContinue).hasOnClickListeners(), TIMEOUT_MS, "no number for the plan");
        assertTrue(visibleTexts(config).toString(), visibleTexts(config).contains("24-month contract.")); // the device's contract
        // The assigned number is kept here so that the receipt can be checked for the same number
        // at the end.
        String number = text(config, R.id.txtDevicePlanNumber);
        pick(config.findViewById(R.id.txtContinue));

        Activity almostDone = waitForNextActivity();
        assertEquals(ActivityEkyc3AlmostDone.class, almostDone.getClass());
        Activity confirm = scanTheIdCard(almostDone, R.id.btnContinue);
        assertEquals("Sara Ahmed", text(confirm, R.id.txtFullNameValue));
        confirm.findViewById(R.id.btnContinue).performClick();

        // The two helpers fill the delivery form and then the contact form, and return the
        // activity that follows them, which in this flow is the cart.
        Activity cart = fillContactDetails(fillDeliveryAddress());
        assertEquals(ActivityEkyc3Cart.class, cart.getClass());
        waitUntil(() -> visibleTexts(cart).contains("Postpaid 15"), TIMEOUT_MS, "cart not loaded");
        // the phone's instalment: 299.000 over 24 months
        assertTrue(visibleTexts(cart).toString(), visibleTexts(cart).containsAll(List.of("Samsung Galaxy S24", "24 months contract", "12.459")));
        cart.findViewById(R.id.txtContinue).performClick();

        Activity summary = waitForNextActivity();
        assertEquals(ActivityEkyc3OrderSummary.class, summary.getClass());
        // The amount shows "-" until the summary has loaded, so any other text means the order
        // total has arrived.
        waitUntil(() -> !"-".equals(text(summary, R.id.txtAmountValue)), TIMEOUT_MS, "no summary");
        assertTrue(visibleTexts(summary).contains("Galaxy S24"));

        // The card is declined, then the retried payment goes through.
        Activity failed = payByCardAtTheGateway(summary, "51");
        assertEquals(ActivityEkyc2PaymentUnsuccessful.class, failed.getClass());
        failed.findViewById(R.id.btnRetry).performClick();
        // The flag is static and shared by every test; it is raised only for the retry, and the
        // finally block lowers it even when an assertion fails.
        ShopEndpoints.paymentsApproved = true;
        try {
            Activity receipt = payByCardAtTheGateway(summary, "0");
            assertEquals(ActivityEkyc3Receipt.class, receipt.getClass());
            assertTrue(visibleTexts(receipt).containsAll(List.of("Galaxy S24", "Postpaid 15", number)));
        } finally {
            ShopEndpoints.paymentsApproved = false;
        }
    }


    /**
     * Clicks the view and then lets 300 ms of the app run, so the configuration screen reacts to
     * each choice before the next one is made.
     */
    private void pick(View view) {
        view.performClick();
        runFor(300);
    }

    /**
     * Casts the found view to TextView. An id that is not on the screen, or that is not a
     * TextView, makes the test fail with an exception here.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
