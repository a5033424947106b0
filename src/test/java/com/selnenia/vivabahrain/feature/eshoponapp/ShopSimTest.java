/*
 * Walks a SIM order through the shop screens under Robolectric, then checks both what the screens
 * show and what the backend store recorded: reserved numbers, cart lines and signed emails.
 * orderPostpaidSim takes a logged-in customer from the shop tab to the delivery screen, and
 * signForInstantEsim carries that screen through the ID scan and signature. The tests chain these
 * helpers and then add the cart, payment or refusal steps. Carts and reservations are emptied
 * before each test. The static flags ShopEndpoints.paymentsApproved and the eSIM manager's enabled
 * state are shared across tests, so every test that turns them on turns them off in a finally
 * block.
 */
package com.selnenia.vivabahrain.feature.eshoponapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.MainScreenTest;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.EsimDownloadResultTest;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityESimIaDelivery;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityESimIaGuestDelivery;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityEsimIaGuestAddressDetails;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityEsimIaGuestSignature;
import com.selnenia.vivabahrain.feature.ekyc.EkycScan;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityEsimIaAlmostDoneIdentity;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityEsimIaSignature;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.BroadcastReceiverEsim;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetEsimInstallTutorial;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.fragment.FragmentEoaHomepage;
import com.selnenia.vivabahrain.feature.tra.contracts.element.SheetContractDetails;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.ixrerex.defaultui.IxrerexActivity;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.ControllerEsim;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.EkycEndpoints;
import backend.ShopEndpoints;

/** A SIM ordered from the shop tab: SIM kind, plan, number, how the SIM comes, then the cart. */
public class ShopSimTest extends AppTestBase {

    /**
     * Runs before every test so each one starts with no carts and no reserved numbers. Assertions
     * such as exactly one cart line, an empty cart or items.get(0) being this order's line depend
     * on that empty start.
     */
    @Before
    public void emptyShop() {
        ShopEndpoints.carts(backend.store).clear();
        ShopEndpoints.reservedNumbers(backend.store).clear();
    }

    /** From the shop tab's "Order a SIM" to the screen that asks how the SIM comes, with the number offered. */
    private Activity orderPostpaidSim(String msisdn, String password, String[] number) {
        // Logs in with the given msisdn and password. Every step asserts the class of the screen
        // that opened, so a flow taking a different branch fails at the step where it diverged.
        // The offered number goes back through number[0], because the return value is already used
        // for the delivery screen.
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, msisdn, password);
        // llTabTwo is the tab that shows FragmentEoaHomepage, as the wait below checks.
        main.findViewById(R.id.llTabTwo).performClick();
        // The tab switch and the homepage's content both arrive later, so the wait needs the
        // homepage fragment on top and the "Order a SIM" entry visible before the click can find
        // anything.
        waitUntil(() -> MainScreenTest.top(main) instanceof FragmentEoaHomepage && visibleTexts(main).contains("Order a SIM"),
                TIMEOUT_MS, "shop not shown: " + visibleTexts(main));
        ShopJobsTest.click(main, "Order a SIM");
        // The SIM types screen is opened by the app; the test only picks it up as the next started
        // activity and checks its class.
        Activity simTypes = waitForNextActivity();
        assertEquals(ActivityEoaSimTypes.class, simTypes.getClass());
        // the screen takes a choice once the order's data has loaded
        waitUntil(() -> simTypes.findViewById(R.id.llVoiceSim).hasOnClickListeners(), TIMEOUT_MS, "no SIM types");
        simTypes.findViewById(R.id.llVoiceSim).performClick();
        Activity plans = waitForNextActivity();
        assertEquals(ActivityEoaPlans.class, plans.getClass());
        // Seeing "Postpaid 25" only shows that the plan list has loaded. The plan actually ordered
        // is whichever one the "Get this plan" click reaches, and the cart tests expect that to be
        // "Postpaid 15".
        waitUntil(() -> visibleTexts(plans).contains("Postpaid 25"), TIMEOUT_MS, "no postpaid plans: " + visibleTexts(plans));
        assertTrue(visibleTexts(plans).contains("12 months"));
        ShopJobsTest.click(plans, "Get this plan");
        Activity numbers = waitForNextActivity();
        assertEquals(ActivityEoaNumbers.class, numbers.getClass());
        TextView offered = numbers.findViewById(R.id.txtNumberSelected);
        // The wait ends once the selected number's text is 8 characters long, the length of the
        // numbers these tests log in with, e.g. 33000005.
        waitUntil(() -> offered.getText().length() == 8, TIMEOUT_MS, "no number offered");
        // Kept so callers can match it against the store's reservations and the cart line.
        number[0] = offered.getText().toString();
        numbers.findViewById(R.id.btnContinue).performClick();
        Activity delivery = waitForNextActivity();
        assertEquals(ActivityESimIaDelivery.class, delivery.getClass());
        return delivery;
    }

    @Test
    public void postpaidSimOrderedToTheCart() {
        // One-element array that orderPostpaidSim fills with the offered number.
        String[] number = new String[1];
        Activity delivery = orderPostpaidSim(POSTPAID, POSTPAID_PASSWORD, number);
        // a phone without an eSIM chip is told that instant activation needs one
        assertTrue(delivery.findViewById(R.id.viewEsimIaNotSupported).isShown());
        Activity cart;
        // the cart screen's first frame (its two pages) is drawn before the shop answers, as on a device (see ShopJobsTest)
        synchronized (ShopEndpoints.cart(backend.store, "account:" + POSTPAID)) {
            delivery.findViewById(R.id.viewPhysicalDelivery).findViewById(R.id.viewClick).performClick();
            cart = waitForNextActivity();
            ShopJobsTest.drawFirstFrame(cart);
        }
        assertEquals(ActivityEoaCart.class, cart.getClass());
        // A logged-in customer's reservation is keyed as "account:" plus the msisdn.
        assertEquals("account:" + POSTPAID, ShopEndpoints.reservedNumbers(backend.store).get(number[0]));
        // Exactly one line, which relies on the @Before clearing carts.
        assertEquals(1, ShopEndpoints.cart(backend.store, "account:" + POSTPAID).items.size());
        // the new postpaid plan's contract summary: its monthly rental with VAT (15.000 + 10%), period and number
        waitUntil(() -> visibleTexts(cart).contains("View contract summary"), TIMEOUT_MS, "no contract summary link: " + visibleTexts(cart));
        ShopJobsTest.click(cart, "View contract summary");
        // Robolectric's latest dialog is the sheet the click just showed.
        Dialog contract = ShadowDialog.getLatestDialog();
        assertTrue(contract instanceof SheetContractDetails && contract.isShowing());
        assertEquals("Postpaid 15", ((TextView) contract.findViewById(R.id.txtPlanName)).getText().toString());
        LinearLayout rows = contract.findViewById(R.id.llPlan);
        List<String> values = new ArrayList<>();
        // Reads each row's txtValue in child order, so the assertion below also checks the order
        // of the rows.
        for (int i = 0; i < rows.getChildCount(); i++) values.add(((TextView) rows.getChildAt(i).findViewById(R.id.txtValue)).getText().toString());
        // Rows are expected as rental, rental with VAT, period and the reserved number. With the
        // rental at 15.000, the VAT row is 15.000 × 1.10 = 16.500.
        assertEquals(List.of("BHD 15.000 / month", "BHD 16.500 / month", "12 months", number[0]), values);
    }

    @Test
    public void numberTakenMeanwhileIsRefused() {
        // One-element array that orderPostpaidSim fills with the offered number.
        String[] number = new String[1];
        Activity delivery = orderPostpaidSim(POSTPAID, POSTPAID_PASSWORD, number);
        // another customer reserves the offered number first
        ShopEndpoints.reservedNumbers(backend.store).put(number[0], "session:another-customer");
        delivery.findViewById(R.id.viewPhysicalDelivery).findViewById(R.id.viewClick).performClick();
        // Waits for the refusal dialog; the click itself returns before the reservation answer
        // arrives.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), TIMEOUT_MS, "no refusal");
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals(delivery.getString(R.string.err_ekyc_reservefailed), ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        // The refused reservation leaves the other owner's hold untouched and puts nothing in this
        // account's cart.
        assertEquals("session:another-customer", ShopEndpoints.reservedNumbers(backend.store).get(number[0]));
        assertTrue(ShopEndpoints.cart(backend.store, "account:" + POSTPAID).items.isEmpty());
    }

    @Test
    public void instantEsimSignedForToTheCart() {
        // the phone has an eSIM chip; the customer lets the app use the camera for the ID scan
        ControllerEsim.getInstance().initialize(RuntimeEnvironment.getApplication());
        shadowOf(ControllerEsim.getInstance().getManager()).setIsEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        try {
            String[] number = new String[1];
            Activity delivery = orderPostpaidSim(POSTPAID, POSTPAID_PASSWORD, number);
            // The card's fields are what the scan delivers to the app; the confirm step later
            // checks that the full name is shown.
            signForInstantEsim(delivery, new EkycEndpoints.IdDocument("850254321", "Ali Hasan", "25/02/1985", "Bahraini", "BH", "28/02/2030"), "ali@example.com");
            // Checks where the started intent points rather than waiting for a cart activity.
            assertEquals(ActivityEoaCart.class.getName(), waitForNextIntent(TIMEOUT_MS).getComponent().getClassName());
            ShopEndpoints.CartItem line = ShopEndpoints.cart(backend.store, "account:" + POSTPAID).items.get(0);
            // Number and SIM type are compared in one assertion, e.g. "<offered number>
            // instantesim".
            assertEquals(number[0] + " instantesim", line.number + " " + line.simType);
            // The email typed on the signature screen is stored against the account key.
            assertEquals("ali@example.com", ShopEndpoints.signedEmails(backend.store).get("account:" + POSTPAID));
        } finally {
            // The controller is a singleton shared by every test, so the enabled flag is reset
            // here. postpaidSimOrderedToTheCart expects the not-supported view.
            shadowOf(ControllerEsim.getInstance().getManager()).setIsEnabled(false);
        }
    }

    /** The delivery screen's instant eSIM on a phone with an eSIM chip: the holder's ID scanned, details confirmed, the contract signed for an email. */
    private void signForInstantEsim(Activity delivery, EkycEndpoints.IdDocument card, String email) {
        // Expects a delivery screen on which the eSIM manager is enabled and the camera permission
        // is granted. The callers set both up before orderPostpaidSim.
        View instant = delivery.findViewById(R.id.viewEsimIaSupported);
        assertTrue(instant.isShown() && visibleTexts(delivery).contains("Instant eSIM"));
        instant.findViewById(R.id.viewClick).performClick();
        Activity identity = waitForNextActivity();
        assertEquals(ActivityEsimIaAlmostDoneIdentity.class, identity.getClass());
        identity.findViewById(R.id.btnContinue).performClick();
        // Robolectric records started intents without launching them, so the scan screen's intent
        // is captured here and the activity is built by hand below.
        Intent scan = waitForNextScreenIntent(TIMEOUT_MS);
        // the scan vendor reads the holder's card
        EkycEndpoints.deliverScan(backend.store, card);
        ActivityController<IxrerexActivity> sdk = Robolectric.buildActivity(IxrerexActivity.class, scan).setup();
        // Pressing the scan screen's positive button makes it set its result.
        sdk.get().findViewById(android.R.id.button1).performClick();
        // Hands that result code and data back to the identity screen, the way the system would
        // deliver an activity result.
        shadowOf(identity).receiveResult(scan, shadowOf(sdk.get()).getResultCode(), shadowOf(sdk.get()).getResultIntent());
        // Destroying the scan screen keeps its controller from outliving the step.
        sdk.destroy();
        // Waits longer than TIMEOUT_MS for the confirm screen, because the identity check runs
        // after the scan result arrives.
        Activity confirm = waitForNextActivity(60000);
        assertTrue(visibleTexts(confirm).contains(card.fullname));
        confirm.findViewById(R.id.btnContinue).performClick();
        Activity signature = waitForNextActivity();
        assertEquals(ActivityEsimIaSignature.class, signature.getClass());
        // The email is typed only after the progress overlay is hidden, that is, once the screen
        // has finished its loading step.
        waitUntil(() -> !signature.findViewById(R.id.clProgress).isShown(), TIMEOUT_MS, "signature screen not ready");
        ((EditText) signature.findViewById(R.id.viewEmail).findViewById(R.id.edt)).setText(email);
        // btn1 submits, and the confirmation dialog's Yes accepts the signing.
        signature.findViewById(R.id.btn1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
    }

    /** The instant eSIM of a customer with no email on file, paid to its receipt, which names the email signed for. */
    @Test
    public void instantEsimPaidToItsReceipt() {
        // The same eSIM and camera setup as instantEsimSignedForToTheCart. Payments are also
        // approved so that checkout can reach the receipt.
        ControllerEsim.getInstance().initialize(RuntimeEnvironment.getApplication());
        shadowOf(ControllerEsim.getInstance().getManager()).setIsEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShopEndpoints.paymentsApproved = true;
        try {
            // Account 33000005 is used for its empty email on file, so the receipt can only name
            // the email typed at signing. The number array is not read afterwards.
            Activity delivery = orderPostpaidSim("33000005", "Contract#5", new String[1]);
            Activity cart;
            // the cart's first frame is drawn before the shop answers, as on a device (see ShopJobsTest)
            synchronized (ShopEndpoints.cart(backend.store, "account:33000005")) {
                signForInstantEsim(delivery, new EkycEndpoints.IdDocument("780312345", "Hasan Jaber", "12/03/1978", "Bahraini", "BH", "28/02/2030"), "hasan@example.com");
                cart = waitForNextActivity();
                ShopJobsTest.drawFirstFrame(cart);
            }
            waitUntil(() -> visibleTexts(cart).contains("Postpaid 15"), TIMEOUT_MS, "cart not shown: " + visibleTexts(cart));
            ShopJobsTest.click(cart, "Proceed to checkout");
            // Waits until the latest dialog is the payment sheet, recognized by its btnPayment.
            waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnPayment) != null, TIMEOUT_MS, "no payment sheet");
            ShadowDialog.getLatestDialog().findViewById(R.id.btnPayment).performClick();
            Activity form = waitForNextActivity();
            WebView webView = form.findViewById(R.id.webview);
            // Feeds the form's WebViewClient the app's own REDIRECT_URL with a statusCode
            // parameter appended, as the gateway's redirect would.
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, form.getIntent().getStringExtra("REDIRECT_URL") + "&statusCode=0");
            // Returns the form's result to the cart, which then opens the receipt.
            returnResult(cart, form);
            Activity receipt = waitForNextActivity();
            assertEquals(ActivityEoaReceipt.class, receipt.getClass());
            assertTrue(visibleTexts(receipt).toString(), visibleTexts(receipt).contains(
                    "Install it on this phone now. Its QR code and your contract were also sent to hasan@example.com."));
        } finally {
            // Both globals are reset even when an assertion fails, so later tests see declined
            // payments and no eSIM support.
            ShopEndpoints.paymentsApproved = false;
            shadowOf(ControllerEsim.getInstance().getManager()).setIsEnabled(false);
        }
    }

    /** A guest's SIM order from the shop tab taken as an instant eSIM: ID scan, address, signed contract, payment, the eSIM installed. */
    @Test
    @Config(shadows = EsimDownloadResultTest.DeviceEuicc.class)
    public void guestInstantEsimPaidAndReadyToInstall() {
        // The DeviceEuicc shadow installed by @Config, plus these helpers, give the device an
        // eUICC and camera access. The final download check reads what that shadow recorded.
        EsimDownloadResultTest.thisPhonesEuicc();
        EkycScan.allowCamera();
        // the app's own signature permission, which the system grants at install
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BroadcastReceiverEsim.LPA_DECLARED_PERMISSION);
        // Static flag shared by all tests; it is reset in the finally block.
        ShopEndpoints.paymentsApproved = true;
        try {
            // The guest screen has no logged-in account, so this order follows the guest delivery,
            // address and signature screens.
            Activity guest = openGuestScreen();
            waitUntil(() -> visibleTexts(guest).contains("Order a SIM"), TIMEOUT_MS, "shop not shown: " + visibleTexts(guest));
            ShopJobsTest.click(guest, "Order a SIM");
            Activity lineTypes = waitForNextActivity();
            // A click before the prepaid option has its listener would do nothing.
            waitUntil(() -> lineTypes.findViewById(R.id.viewPrepaid).hasOnClickListeners(), TIMEOUT_MS, "line types not ready");
            lineTypes.findViewById(R.id.viewPrepaid).performClick();
            Activity plans = waitForNextActivity();
            waitUntil(() -> visibleTexts(plans).contains("Prepaid Flex 5"), TIMEOUT_MS, "plans not shown");
            ShopJobsTest.click(plans, "Get this plan");
            Activity numbers = waitForNextActivity();
            // Here the offered number is taken to be ready once Continue has a listener, and it is
            // read straight from txtNumberSelected.
            waitUntil(() -> numbers.findViewById(R.id.btnContinue).hasOnClickListeners(), TIMEOUT_MS, "no number offered");
            String number = ((TextView) numbers.findViewById(R.id.txtNumberSelected)).getText().toString();
            numbers.findViewById(R.id.btnContinue).performClick();
            Activity delivery = waitForNextActivity();
            assertEquals(ActivityESimIaGuestDelivery.class, delivery.getClass());
            // The guest delivery screen offers instant activation because the device shadow
            // reports an eUICC.
            assertTrue(visibleTexts(delivery).contains("Instant eSIM activation"));
            delivery.findViewById(R.id.viewEsimIaSupported).findViewById(R.id.viewClick).performClick();

            Activity almostDone = waitForNextActivity();
            // scanTheIdCard runs the ID scan from the screen's Continue and returns the screen
            // opened after the check; that screen's own Continue is clicked next.
            scanTheIdCard(almostDone, R.id.btnContinue).findViewById(R.id.btnContinue).performClick();
            // no courier comes: the address is the contract's, with no delivery method to choose
            Activity address = waitForNextActivity();
            assertEquals(ActivityEsimIaGuestAddressDetails.class, address.getClass());
            // Parallel arrays: field i gets value i, e.g. the road field gets "1701", so both
            // arrays must keep the same length and order.
            int[] fields = {R.id.viewHouseNumber, R.id.viewFloorNumber, R.id.viewRoadNumber, R.id.viewBlockNumber, R.id.viewDirections};
            String[] values = {"7", "1", "1701", "317", "Next to the park"};
            for (int i = 0; i < fields.length; i++) ((EditText) address.findViewById(fields[i]).findViewById(R.id.edt)).setText(values[i]);
            address.findViewById(R.id.btnContinue).performClick();

            Activity signature = waitForNextActivity();
            assertEquals(ActivityEsimIaGuestSignature.class, signature.getClass());
            ((EditText) signature.findViewById(R.id.viewContactEmail).findViewById(R.id.edt)).setText("sara@example.com");
            ((EditText) signature.findViewById(R.id.edtContactNumber)).setText("36123456");
            ((EditText) signature.findViewById(R.id.edtConfirmContactNumber)).setText("36123456");
            // the instant eSIM's contract is signed here: not without a signature
            signature.findViewById(R.id.btnContinue).performClick();
            // With no stroke on the pad, the first tap only shows the signature error.
            assertTrue(signature.findViewById(R.id.txtSignatureError).isShown());
            runFor(1000); // the button takes one tap a second
            // Lays the screen out so the pad has a size before touches are sent to it.
            ShopJobsTest.drawFirstFrame(signature);
            SignaturePad pad = signature.findViewById(R.id.padSignature);
            // One stroke starts at (20,20). Five moves each add 30 to x, 10 to y and 20 ms, so
            // move 5 reaches (170,70) at t+100. The stroke is lifted at (170,70) at t+120.
            long t = android.os.SystemClock.uptimeMillis();
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
            for (int i = 1; i <= 5; i++) pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 20 + 30 * i, 20 + 10 * i, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 170, 70, 0));
            // The second tap passes with a signature drawn; Yes confirms signing.
            signature.findViewById(R.id.btnContinue).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
            Activity summary = waitForNextActivity();
            waitUntil(() -> summary.findViewById(R.id.viewCartApc).isShown(), TIMEOUT_MS, "no summary");
            // The amount shown is compared as plain text.
            assertEquals("5.5", ((TextView) summary.findViewById(R.id.txtAmountValue)).getText().toString());

            // Pays through the gateway helper with result "0" and returns the screen opened after
            // payment.
            Activity receipt = payByCardAtTheGateway(summary, "0");
            assertTrue(visibleTexts(receipt).toString(), visibleTexts(receipt).containsAll(List.of("Your eSIM is ready", number,
                    "Install it on this phone now. Its QR code and your contract were also sent to sara@example.com.")));
            // installed on this phone: its eUICC downloads the profile the shop made for the paid order
            receipt.findViewById(R.id.btnInstallEsim).performClick();
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetEsimInstallTutorial, TIMEOUT_MS, "no install steps");
            Dialog steps = ShadowDialog.getLatestDialog();
            for (int i = 0; i < 3; i++) steps.findViewById(R.id.btn1).performClick(); // two steps on, then "Get started"
            // Gives the install flow time to hand the profile to the shadowed eUICC.
            runFor(300);
            // The recorded activation code must start with "LPA:1$", have a non-empty middle and
            // end in "$", digits, "-" and the ordered number. matches tests the whole string, so
            // nothing may follow the number.
            assertTrue(EsimDownloadResultTest.DeviceEuicc.downloaded, EsimDownloadResultTest.DeviceEuicc.downloaded.matches("LPA:1\\$.+\\$\\d+-" + number));
        } finally {
            // Restores the shared payment flag and eSIM manager state whatever the outcome.
            ShopEndpoints.paymentsApproved = false;
            shadowOf(ControllerEsim.getInstance().getManager()).setIsEnabled(false);
        }
    }
}
