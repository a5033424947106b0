/*
 * Exercises the guest SIM order flow. One test runs the whole path from the "ordersim" link to the
 * receipt: line type, plan, number, delivery, ID scan, address, contact, summary, a refused promo
 * code, a declined payment and a successful retry. The other tests check single behaviours. One
 * picks a number from the better-numbers sheet. One starts the almost-done screen directly and
 * lets every ID poll time out, which ends on the call-back form. One starts the contact screen
 * directly and leaves the email empty. Screens that are started directly get the SimOrder, session
 * id and Ekyc2Data extras from newSimOrder and DataAccess, the same data the real flow would hand
 * on.
 */
package com.selnenia.vivabahrain.feature.ekyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrerex.defaultui.IxrerexActivity;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2AlmostDone;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2ContactDetails;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2LineTypes;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2Numbers;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2OrderSummary;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2PaymentUnsuccessful;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2Plans;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2Receipt;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogLeadCreation;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.guest.ActivityGuestMain;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.ShopEndpoints;

/** Guest SIM order (ekyc2), from the guest link "ordersim": line types, plans, number, SIM type, ID scan, delivery, payment. */
public class GuestSimOrderTest extends AppTestBase {

    @Before
    public void camera() {
        // Runs before every test so that the ID-scan steps can open the camera.
        EkycScan.allowCamera();
    }

    /** The order the guest link "ordersim" starts (ActivityBaseGuestNativeUrlsDispatcher.openNewSimOrder). */
    private static Intent newSimOrder(Class<?> screen) {
        // The order carries SimType.NA and a RESIDENT origin. It is attached under the key
        // "SimOrder" so that a screen started mid-flow finds the same extra it would get from the
        // link.
        SimOrder order = new SimOrder();
        order.setSimType(SimOrder.SimType.NA);
        order.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("SimOrder", order);
    }

    @Test
    public void prepaidSimOrderFromTheLinkToTheReceipt() throws Exception {
        // The guest screen that the launcher opens follows the shop's link "ordersim".
        launchLauncher();
        ActivityGuestMain guest = (ActivityGuestMain) waitForNextActivity();
        guest.openNativeScreen("ordersim");
        Activity lineTypes = waitForNextActivity();
        assertEquals(ActivityEkyc2LineTypes.class, lineTypes.getClass());
        // The prepaid tile gets its click listener only after the line types have loaded; clicking
        // earlier would start nothing.
        waitUntil(() -> lineTypes.findViewById(R.id.viewPrepaid).hasOnClickListeners(), TIMEOUT_MS, "line types not ready");
        lineTypes.findViewById(R.id.viewPrepaid).performClick();
        Activity plans = waitForNextActivity();
        assertEquals(ActivityEkyc2Plans.class, plans.getClass());
        // EkycScan.shown returns the plan's visible Get plan button, or null while the plans are
        // still loading.
        waitUntil(() -> EkycScan.shown(plans, R.id.txtGetPlan) != null, TIMEOUT_MS, "plans not shown");
        assertTrue(visibleTexts(plans).contains("Prepaid Flex 5"));
        EkycScan.shown(plans, R.id.txtGetPlan).performClick();
        Activity numbers = waitForNextActivity();
        assertEquals(ActivityEkyc2Numbers.class, numbers.getClass());
        waitUntil(() -> numbers.findViewById(R.id.btnContinue).hasOnClickListeners(), TIMEOUT_MS, "no number offered");
        // The number offered by default is kept so that the receipt can be checked for it after
        // payment.
        String number = ((TextView) numbers.findViewById(R.id.txtNumberSelected)).getText().toString();
        numbers.findViewById(R.id.btnContinue).performClick();
        Activity delivery = waitForNextActivity();
        // Picks physical delivery through the click area inside that option's view.
        delivery.findViewById(R.id.viewPhysicalDelivery).findViewById(R.id.viewClick).performClick();

        Activity almostDone = waitForNextActivity();
        assertEquals(ActivityEkyc2AlmostDone.class, almostDone.getClass());
        // scanTheIdCard runs the scan from the given button and returns the confirmation screen
        // that follows it.
        Activity confirm = scanTheIdCard(almostDone, R.id.btnContinue);
        assertEquals("Sara Ahmed", ((TextView) confirm.findViewById(R.id.txtFullNameValue)).getText().toString());
        confirm.findViewById(R.id.btnContinue).performClick();

        Activity contact = fillDeliveryAddress();
        assertEquals(ActivityEkyc2ContactDetails.class, contact.getClass());

        Activity summary = fillContactDetails(contact);
        assertEquals(ActivityEkyc2OrderSummary.class, summary.getClass());
        // The promo-code row appears once the summary has loaded, so the total that is checked
        // next is the final amount and not a placeholder.
        waitUntil(() -> summary.findViewById(R.id.viewCartApc).isShown(), TIMEOUT_MS, "no summary");
        assertEquals("5.5", ((TextView) summary.findViewById(R.id.txtAmountValue)).getText().toString());
        // A promo code that the shop does not know is refused in its sheet.
        summary.findViewById(R.id.viewCartApc).performClick();
        // The click on the promo row has just opened the promo sheet, so it is the latest dialog.
        Dialog promo = ShadowDialog.getLatestDialog();
        ((EditText) promo.findViewById(R.id.edtCode)).setText("NOSUCHCODE");
        promo.findViewById(R.id.txtCodeApply).performClick();
        TextView refusal = promo.findViewById(R.id.txtErrorCode);
        // The shop refuses the code asynchronously, so the error text is awaited before its
        // wording is checked.
        waitUntil(() -> refusal.getVisibility() == View.VISIBLE, TIMEOUT_MS, "promo code not refused");
        assertEquals("This promo code is not valid.", refusal.getText().toString());
        // Closes the sheet before the payment step starts from the summary.
        promo.dismiss();

        // The card is declined, then the retried payment goes through.
        Activity failed = payByCardAtTheGateway(summary, "51");
        assertEquals(ActivityEkyc2PaymentUnsuccessful.class, failed.getClass());
        failed.findViewById(R.id.btnRetry).performClick();
        // Retry finishes the failure screen, so the next payment starts again from the summary
        // that is still open underneath.
        assertTrue(failed.isFinishing());
        // This shared static flag is raised only for the retry and lowered again in the finally
        // block.
        ShopEndpoints.paymentsApproved = true;
        try {
            Activity receipt = payByCardAtTheGateway(summary, "0");
            assertEquals(ActivityEkyc2Receipt.class, receipt.getClass());
            assertTrue(visibleTexts(receipt).contains(number));
        } finally {
            ShopEndpoints.paymentsApproved = false;
        }
    }


    @Test
    public void betterNumbersSheetOffersOtherNumbersToChooseFrom() {
        launchLauncher();
        ActivityGuestMain guest = (ActivityGuestMain) waitForNextActivity();
        guest.openNativeScreen("ordersim");
        Activity lineTypes = waitForNextActivity();
        waitUntil(() -> lineTypes.findViewById(R.id.viewPrepaid).hasOnClickListeners(), TIMEOUT_MS, "line types not ready");
        lineTypes.findViewById(R.id.viewPrepaid).performClick();
        Activity plans = waitForNextActivity();
        waitUntil(() -> EkycScan.shown(plans, R.id.txtGetPlan) != null, TIMEOUT_MS, "plans not shown");
        EkycScan.shown(plans, R.id.txtGetPlan).performClick();
        Activity numbers = waitForNextActivity();
        assertEquals(ActivityEkyc2Numbers.class, numbers.getClass());
        waitUntil(() -> numbers.findViewById(R.id.btnContinue).hasOnClickListeners(), TIMEOUT_MS, "no number offered");

        // Opens the sheet of other numbers. Its list is filled asynchronously, so the next lines
        // wait for at least one row.
        numbers.findViewById(R.id.btnBetter).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup list = sheet.findViewById(R.id.llNumbers);
        waitUntil(() -> list.getChildCount() > 0, TIMEOUT_MS, "no other numbers listed");
        // The first listed number is recorded so it can be compared with what the numbers screen
        // shows afterwards.
        String other = ((TextView) list.getChildAt(0).findViewById(R.id.txtTitleNumber)).getText().toString();
        list.getChildAt(0).findViewById(R.id.llClick).performClick();
        // Confirms the choice. The numbers screen then reserves the number and moves on, which the
        // following wait absorbs.
        sheet.findViewById(R.id.btnContinue).performClick();
        // The chosen number is reserved and the order goes on with it.
        waitForNextActivity();
        // The numbers screen is still reachable and is expected to show the chosen number instead
        // of the first one offered.
        assertEquals(other, ((TextView) numbers.findViewById(R.id.txtNumberSelected)).getText().toString());
    }

    /**
     * Checks that a scan whose result never arrives ends on the lead-creation sheet rather than
     * moving ahead.
     */
    @Test
    public void idNeverReadEndsOnTheCallBackForm() {
        // As the plans step hands the order on (Ekyc2ActivityBase.openEkyc2ActivityStep): the session and its data.
        Ekyc2Data data = (Ekyc2Data) DataAccess.getInstance().getEkyc2PlansNative(null, true).getData();
        Intent intent = newSimOrder(ActivityEkyc2AlmostDone.class);
        intent.putExtra("SESSIONID", data.getSessionID()).putExtra("Ekyc2Data", data);
        Activity almostDone = startActivity(intent);
        waitUntil(() -> almostDone.findViewById(R.id.btnContinue).hasOnClickListeners(), TIMEOUT_MS, "screen not ready");
        // Shortens the polling of the ID result so that every poll can run out within TIMEOUT_MS.
        EkycScan.shortenPolls();
        almostDone.findViewById(R.id.btnContinue).performClick();
        // The scan is started as an intent to IxrerexActivity. It is captured here rather than
        // run, so the test can finish it on its own terms.
        Intent scan = waitForNextScreenIntent(TIMEOUT_MS);
        assertEquals(IxrerexActivity.class.getName(), scan.getComponent().getClassName());
        // The scan screen reports that it finished, but nothing has been made readable for the
        // vendor, so every poll that follows finds no result.
        EkycScan.finish(almostDone, scan, true);

        // The lead-creation sheet appears only after all the shortened polls have come back
        // without a result.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialogLeadCreation, TIMEOUT_MS,
                "no call-back form after the polls");
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
    }

    @Test
    public void contactDetailsWithoutEmailGoNoFurther() {
        Ekyc2Data data = (Ekyc2Data) DataAccess.getInstance().getEkyc2PlansNative(null, true).getData();
        Intent intent = newSimOrder(ActivityEkyc2ContactDetails.class);
        intent.putExtra("SESSIONID", data.getSessionID()).putExtra("Ekyc2Data", data);
        Activity contact = startActivity(intent);
        waitUntil(() -> contact.findViewById(R.id.btnContinue).hasOnClickListeners(), TIMEOUT_MS, "screen not ready");
        ((EditText) contact.findViewById(R.id.edtContactNumber)).setText("36123456");
        ((EditText) contact.findViewById(R.id.edtConfirmContactNumber)).setText("36123456");

        contact.findViewById(R.id.btnContinue).performClick();
        // Gives the screen 500 ms to run its validation and to start any activity it might start.
        runFor(500);

        // No activity was started, so the missing email stopped the flow on this screen.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        View email = contact.findViewById(R.id.viewContactEmail);
        // The email field's top hint turns to the app's red colour, which is how the screen marks
        // the empty field.
        assertEquals(ContextCompat.getColor(contact, R.color.colorred),
                ((TextView) email.findViewById(R.id.txtTopHint)).getCurrentTextColor());
    }
}
