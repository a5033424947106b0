/*
 * Drives the broadband ordering flows screen by screen and checks what the backend store's cart
 * holds at the end of each flow. Signed-in flows go through routersOf, which opens the main
 * screen, switches to the shop tab, opens a featured plan and presses "Get this plan". Guest flows
 * start from the launcher and open a native screen by its key. Before each click a test waits for
 * the expected text, and it reads the result from BroadbandEndpoints.inCart, keyed by "account:"
 * plus the number for signed-in users or "session:" plus the session id for guests. Payment
 * approval is switched on only inside try/finally blocks.
 */
package com.selnenia.vivabahrain.feature.home5gbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.MainScreenTest;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaCart;
import com.selnenia.vivabahrain.feature.eshoponapp.ShopJobsTest;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.fragment.FragmentEoaHomepage;
import com.selnenia.vivabahrain.feature.mbb4g.ActivityEoaMbbFreeRouters;
import com.selnenia.vivabahrain.feature.mbb4g.ActivityEoaGuestMbbCart;
import com.selnenia.vivabahrain.feature.mbb4g.ActivityEoaGuestMbbFreeRouters;
import com.selnenia.vivabahrain.feature.mbb4g.ActivityEoaGuestMbbOrderSummary;

import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.vivabahrain.feature.ekyc.EkycScan;
import com.selnenia.vivabahrain.feature.home5gbb.data.EoaHbbDataHandler;

import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2AlmostDone;
import com.selnenia.vivabahrain.feature.guest.ActivityGuestMain;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;
import org.junit.Test;

import backend.BroadbandEndpoints;
import backend.ShopEndpoints;

/** Home and mobile broadband shop, from the shop tab's featured plans (signed in) and from the guest links. */
public class BroadbandShopTest extends AppTestBase {

    /**
     * Runs after every test. The store outlives a single test, so a line left in a signed-in cart
     * would be read by inCart in a later test. Only the two account carts are cleared here, not
     * the guest session carts.
     */
    @After
    public void emptyTheCart() {
        ShopEndpoints.cart(backend.store, "account:" + PREPAID).items.clear();
        ShopEndpoints.cart(backend.store, "account:" + POSTPAID).items.clear();
    }

    /** The shop tab's featured plan, opened and taken: the plans screen hands on to the plan's routers. */
    private Activity routersOf(String plan) {
        return routersOf(PREPAID, PREPAID_PASSWORD, plan);
    }

    /**
     * Returns the screen opened by "Get this plan", which depends on the plan. A home plan opens
     * ActivityEoaHbbRouters and a mobile plan opens ActivityEoaMbbFreeRouters, as the tests
     * assert.
     */
    private Activity routersOf(String msisdn, String password, String plan) {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, msisdn, password);
        main.findViewById(R.id.llTabTwo).performClick();
        // Waits until the shop fragment is on top and lists the plan, so the click below lands on
        // a filled list.
        waitUntil(() -> MainScreenTest.top(main) instanceof FragmentEoaHomepage && visibleTexts(main).contains(plan),
                TIMEOUT_MS, "shop not shown: " + visibleTexts(main));
        ShopJobsTest.click(main, plan);
        // waitForNextActivity gives the activity started by the click just before it, so each step
        // has to follow the click that opens its screen.
        Activity plans = waitForNextActivity();
        waitUntil(() -> visibleTexts(plans).contains(plan), TIMEOUT_MS, "no plans: " + visibleTexts(plans));
        ShopJobsTest.click(plans, "Get this plan");
        return waitForNextActivity();
    }

    @Test
    public void homePlanWithRouterAndDiscountedDeviceGoesToTheCart() {
        Activity routers = routersOf("Home 5G 50");
        assertEquals(ActivityEoaHbbRouters.class, routers.getClass());
        waitUntil(() -> visibleTexts(routers).contains("5G Home Router Pro"), TIMEOUT_MS, "no routers: " + visibleTexts(routers));
        ShopJobsTest.click(routers, "5G Home Router Pro");
        // "2" is the shared SIM count picked on the routers screen; it comes back below as
        // sharedSims 2.
        ShopJobsTest.click(routers, "2");
        // Lets the count pick settle before the continue button is pressed.
        runFor(500);
        routers.findViewById(R.id.btn1).performClick();
        Activity promos = waitForNextActivity();
        // The click target is the inner viewClick of the discounted device card, not the card
        // itself.
        promos.findViewById(R.id.viewDiscountedDevice).findViewById(R.id.viewClick).performClick();
        Activity devices = waitForNextActivity();
        waitUntil(() -> visibleTexts(devices).contains("Smart Speaker"), TIMEOUT_MS, "no devices: " + visibleTexts(devices));
        ShopJobsTest.click(devices, "Smart Speaker");
        devices.findViewById(R.id.btn1).performClick();

        // The cart intent is only captured, not started. The test reads the backend cart directly
        // instead of the cart screen.
        Intent cart = waitForNextIntent(TIMEOUT_MS);
        assertEquals(ActivityEoaCart.class.getName(), cart.getComponent().getClassName());
        BroadbandEndpoints.Choice line = BroadbandEndpoints.inCart(backend.store, "account:" + PREPAID);
        assertEquals("HBB-R2", line.router.productId);
        assertEquals("HBB-D1", line.device.productId);
        assertEquals(2, line.sharedSims);
        // A discounted device was taken instead of the cashback, so the line carries no cashback.
        assertTrue(!line.cashback);
    }

    /** The Home 5G cashback: the postpaid account, whose 36000002 is a broadband line, sees it dimmed; the prepaid one takes it. */
    @Test
    public void homeCashbackIsTakenOnlyByAnAccountWithoutABroadbandLine() {
        android.view.View cashback = homeCashbackOf(POSTPAID, POSTPAID_PASSWORD);
        tap(cashback);
        // The postpaid account's card is dimmed (alpha below 1), and tapping it opens no dialog.
        assertTrue(cashback.getAlpha() < 1 && ShadowDialog.getLatestDialog() == null);

        android.view.View prepaidCashback = homeCashbackOf(PREPAID, PREPAID_PASSWORD);
        // The prepaid account's card is at full opacity, which marks it as selectable.
        assertEquals(1f, prepaidCashback.getAlpha(), 0);
        tap(prepaidCashback);
        // Tapping the cashback opens a confirmation dialog. Its action button adds the cashback
        // and moves on to the cart.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAct).performClick();
        assertEquals(ActivityEoaCart.class.getName(), waitForNextIntent(TIMEOUT_MS).getComponent().getClassName());
        assertTrue(BroadbandEndpoints.inCart(backend.store, "account:" + PREPAID).cashback);
    }

    /** Home 5G 50's router taken: the screen after it, with its cashback card. */
    private android.view.View homeCashbackOf(String msisdn, String password) {
        Activity routers = routersOf(msisdn, password, "Home 5G 50");
        waitUntil(() -> visibleTexts(routers).contains("5G Home Router"), TIMEOUT_MS, "no routers: " + visibleTexts(routers));
        ShopJobsTest.click(routers, "5G Home Router");
        routers.findViewById(R.id.btn1).performClick();
        // Returns the cashback card view rather than the activity, so callers can check its alpha
        // and tap it.
        return waitForNextActivity().findViewById(R.id.viewCashback);
    }

    /** Home 5G 50's router taken and its discounted device promo: the devices screen with its list. */
    private Activity homeDevicesOf(String msisdn, String password) {
        Activity routers = routersOf(msisdn, password, "Home 5G 50");
        waitUntil(() -> visibleTexts(routers).contains("5G Home Router"), TIMEOUT_MS, "no routers: " + visibleTexts(routers));
        ShopJobsTest.click(routers, "5G Home Router");
        routers.findViewById(R.id.btn1).performClick();
        // On the promos screen after the router, the discounted device card leads to the devices
        // list.
        waitForNextActivity().findViewById(R.id.viewDiscountedDevice).findViewById(R.id.viewClick).performClick();
        Activity devices = waitForNextActivity();
        waitUntil(() -> visibleTexts(devices).contains("Smart Speaker"), TIMEOUT_MS, "no devices: " + visibleTexts(devices));
        return devices;
    }

    /** Skip on the devices screen: the plan goes on without a device, the cashback asked first where offered. */
    @Test
    public void homePlanGoesOnWithoutADeviceBySkip() {
        tap(homeDevicesOf(PREPAID, PREPAID_PASSWORD).findViewById(R.id.txtToolbarSkip));
        // Skip for the prepaid account opens the cashback question. Its action button accepts it,
        // so the line ends up with no device and the cashback set.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAct).performClick();
        assertEquals(ActivityEoaCart.class.getName(), waitForNextIntent(TIMEOUT_MS).getComponent().getClassName());
        BroadbandEndpoints.Choice line = BroadbandEndpoints.inCart(backend.store, "account:" + PREPAID);
        assertTrue(line.device == null && line.cashback);
    }

    /** A home plan skipped into the cart (postpaid: no cashback) takes a discounted device from the cart's promotions. */
    @Test
    public void cartHomePlanTakesADiscountedDevice() {
        // For postpaid, Skip goes on to the cart without a dialog because the cashback is not
        // offered.
        tap(homeDevicesOf(POSTPAID, POSTPAID_PASSWORD).findViewById(R.id.txtToolbarSkip));
        Activity cart;
        // Holds the monitor of the postpaid cart object while the cart activity starts and draws
        // its first frame. Any code that synchronizes on the same object waits until then.
        synchronized (ShopEndpoints.cart(backend.store, "account:" + POSTPAID)) {
            // The intent from waitForNextIntent is only captured, so the cart activity is started
            // here by hand.
            cart = startActivity(waitForNextIntent(TIMEOUT_MS));
            ShopJobsTest.drawFirstFrame(cart);
        }
        waitUntil(() -> visibleTexts(cart).contains("Home 5G 50"), TIMEOUT_MS, "cart not loaded: " + visibleTexts(cart));
        // The add button of the cart's promotions opens a dialog that holds the discounted device
        // card.
        tap(cart.findViewById(R.id.viewPromosAdd).findViewById(R.id.btnAct));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.viewDiscountedDevice).findViewById(R.id.viewClick));
        Activity devices = waitForNextActivity();
        waitUntil(() -> visibleTexts(devices).contains("Smart Speaker"), TIMEOUT_MS, "no devices: " + visibleTexts(devices));
        ShopJobsTest.click(devices, "Smart Speaker");
        devices.findViewById(R.id.btn1).performClick();
        // The devices screen finishing shows the pick was sent back. returnResult then hands that
        // result to the cart, and the next wait checks that the cart shows the device.
        waitUntil(devices::isFinishing, TIMEOUT_MS, "device not added");
        returnResult(cart, devices);
        waitUntil(() -> visibleTexts(cart).contains("Smart Speaker"), TIMEOUT_MS, "no device in the cart: " + visibleTexts(cart));
        assertEquals("HBB-D1", BroadbandEndpoints.inCart(backend.store, "account:" + POSTPAID).device.productId);
    }

    @Test
    public void mobilePlanWithItsFreeRouterGoesToTheCart() {
        Activity freeRouters = routersOf("Mobile Data 20");
        assertEquals(ActivityEoaMbbFreeRouters.class, freeRouters.getClass());
        waitUntil(() -> visibleTexts(freeRouters).contains("4G Pocket Router"), TIMEOUT_MS, "no free router: " + visibleTexts(freeRouters));
        // "1" is the shared SIM count, checked below as sharedSims 1.
        ShopJobsTest.click(freeRouters, "1");
        runFor(500);
        freeRouters.findViewById(R.id.btn1).performClick();

        Intent cart = waitForNextIntent(TIMEOUT_MS);
        assertEquals(ActivityEoaCart.class.getName(), cart.getComponent().getClassName());
        BroadbandEndpoints.Choice line = BroadbandEndpoints.inCart(backend.store, "account:" + PREPAID);
        assertEquals("MBB-R1", line.freeRouter.productId);
        assertEquals(1, line.sharedSims);
    }

    /** The cart that the mobile plan's free router opens gets the order's eKYC data, which the order's later steps hand on. */
    @Test
    public void mobilePlanCartGetsTheOrdersEkycData() {
        Activity freeRouters = routersOf("Mobile Data 20");
        waitUntil(() -> visibleTexts(freeRouters).contains("4G Pocket Router"), TIMEOUT_MS, "no free router: " + visibleTexts(freeRouters));
        // No SIM count is picked here. The test only checks that the cart intent carries a
        // non-null Ekyc2Data parcelable.
        runFor(500);
        freeRouters.findViewById(R.id.btn1).performClick();

        Intent cart = waitForNextIntent(TIMEOUT_MS);
        assertEquals(ActivityEoaCart.class.getName(), cart.getComponent().getClassName());
        assertNotNull(cart.getParcelableExtra("Ekyc2Data"));
    }

    /** From the guest link, the first home plan with its first router and the cashback promo: the contact number screen. */
    private Activity guestContactScreen() {
        return guestContactScreen("cashback");
    }

    /** As above, with the cashback or the discounted device (the smart speaker) as the plan's promo, or the devices skipped into the cashback. */
    private Activity guestContactScreen(String promo) {
        // Allows the camera, which the ID scan in idCheckAndAddress needs later in the guest flow.
        EkycScan.allowCamera();
        launchLauncher();
        ActivityGuestMain guest = (ActivityGuestMain) waitForNextActivity();
        guest.openNativeScreen("orderhbbsim");
        Activity plans = waitForNextActivity();
        // Waits until the list shows "Home 5G 100", then presses the first "Get this plan". The
        // guest carts in the tests that follow show "Home 5G 50".
        waitUntil(() -> visibleTexts(plans).contains("Home 5G 100"), TIMEOUT_MS, "no plans: " + visibleTexts(plans));
        ShopJobsTest.click(plans, "Get this plan");
        Activity routers = waitForNextActivity();
        assertEquals(ActivityEoaGuestHbbRouters.class, routers.getClass());
        waitUntil(() -> visibleTexts(routers).contains("5G Home Router"), TIMEOUT_MS, "no routers: " + visibleTexts(routers));
        ShopJobsTest.click(routers, "5G Home Router");
        runFor(500);
        routers.findViewById(R.id.btn1).performClick();
        Activity promos = waitForNextActivity();
        // promo is "cashback", "device" or "skip". Any value other than "cashback" goes to the
        // devices screen, and any value there other than "skip" takes the Smart Speaker. For
        // example, "device" opens the devices list, skips the skip branch and picks the Smart
        // Speaker.
        if (!promo.equals("cashback")) {
            promos.findViewById(R.id.viewDiscountedDevice).findViewById(R.id.viewClick).performClick();
            Activity devices = waitForNextActivity();
            waitUntil(() -> visibleTexts(devices).contains("Smart Speaker"), TIMEOUT_MS, "no devices: " + visibleTexts(devices));
            if (promo.equals("skip")) {
                tap(devices.findViewById(R.id.txtToolbarSkip));
                // After Skip, the dialog's action button accepts the cashback and the flow goes on
                // to the contact number screen.
                ShadowDialog.getLatestDialog().findViewById(R.id.btnAct).performClick();
                return waitForNextActivity();
            }
            ShopJobsTest.click(devices, "Smart Speaker");
            devices.findViewById(R.id.btn1).performClick();
            return waitForNextActivity();
        }
        // The cashback card's click opens a confirmation dialog, and its action button is pressed
        // on the next line.
        promos.findViewById(R.id.viewCashback).findViewById(R.id.viewClick).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAct).performClick();
        return waitForNextActivity();
    }

    /** From the contact number screen, a guest's order paid: the receipt's texts. */
    private java.util.List<String> guestReceiptTexts(Activity contact, String inCart) {
        ((EditText) contact.findViewById(R.id.edtMobileNumber)).setText("36123456");
        contact.findViewById(R.id.btn1).performClick();
        // The screen after the contact number goes through the ID check and delivery address,
        // which ends on the guest cart.
        Activity cart = idCheckAndAddress(waitForNextActivity());
        waitUntil(() -> visibleTexts(cart).contains(inCart), TIMEOUT_MS, "cart not loaded: " + visibleTexts(cart));
        cart.findViewById(R.id.txtContinue).performClick();
        Activity summary = waitForNextActivity();
        // The summary shows "-" as the amount until its data arrives.
        waitUntil(() -> !"-".equals(((TextView) summary.findViewById(R.id.txtAmountValue)).getText().toString()), TIMEOUT_MS, "no summary");
        // paymentsApproved is a static flag on ShopEndpoints. The finally block turns it off
        // again, so a failed assertion cannot leave payments approved for later tests.
        ShopEndpoints.paymentsApproved = true;
        try {
            Activity receipt = payByCardAtTheGateway(summary, "0");
            assertEquals(ActivityEoaGuestBBReceipt.class, receipt.getClass());
            return visibleTexts(receipt);
        } finally {
            ShopEndpoints.paymentsApproved = false;
        }
    }

    @Test
    public void guestHomePlanWithADiscountedDeviceHasItOnTheReceipt() {
        java.util.List<String> receipt = guestReceiptTexts(guestContactScreen("device"), "Smart Speaker");
        // The receipt lists the router and the device as one comma-joined text.
        assertTrue(receipt.toString(), receipt.contains("5G Home Router, Smart Speaker"));
    }

    /** Skip on the guest devices screen, then Yes to the cashback: the receipt names the cashback that the link offered. */
    @Test
    public void guestHomePlanSkippedIntoTheCashbackHasItsAmountOnTheReceipt() {
        java.util.List<String> receipt = guestReceiptTexts(guestContactScreen("skip"), "Home 5G 50");
        // The receipt writes the contact number with the +973 prefix and the cashback amount with
        // three decimals.
        assertTrue(receipt.toString(), receipt.contains("We will call you on +97336123456 about your BHD 30.000 cashback: it comes back on your bill over your first months."));
    }

    @Test
    public void guestContactNumberMustBeALocalMobileNumber() {
        Activity contact = guestContactScreen();
        EditText number = contact.findViewById(R.id.edtMobileNumber);
        // Seven digits leave the continue button without a click listener, so it cannot be
        // pressed.
        number.setText("3612345");
        assertTrue(!contact.findViewById(R.id.btn1).hasOnClickListeners());
        // Eight digits give the button a listener, but this number starting with 17 is refused
        // with an error dialog.
        number.setText("17123456");
        contact.findViewById(R.id.btn1).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), TIMEOUT_MS, "not refused");
        assertEquals("Enter a valid mobile number",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage)).getText().toString());
        runFor(300);
        // no screen of the app follows (a permission prompt that the system answers is not one)
        android.content.Intent next;
        // Drains every activity start that was recorded. Each one must have a null component, so
        // no screen of the app was opened.
        while ((next = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            assertEquals(null, next.getComponent());
        // The refused number is never stored on the guest session's cart.
        assertEquals(null, BroadbandEndpoints.inCart(backend.store, "session:" + EoaHbbDataHandler.getInstance().getSessionId()).contactNumber);
    }

    @Test
    public void guestContactNumberTypedThenDeletedIsNotTaken() {
        Activity contact = guestContactScreen();
        EditText number = contact.findViewById(R.id.edtMobileNumber);
        number.setText("36123456");
        assertTrue(contact.findViewById(R.id.btn1).hasOnClickListeners());
        // Clearing the field takes the click listener off the button again.
        number.setText("");
        assertTrue(!contact.findViewById(R.id.btn1).hasOnClickListeners());
    }

    @Test
    public void guestHomePlanWithTheCashbackFromTheLinkToTheReceipt() {
        Activity contact = guestContactScreen();
        ((EditText) contact.findViewById(R.id.edtMobileNumber)).setText("36123456");
        contact.findViewById(R.id.btn1).performClick();

        Activity almostDone = waitForNextActivity();
        assertEquals(ActivityEkyc2AlmostDone.class, almostDone.getClass());
        // The session id arrives as the SESSIONID extra, and with the "session:" prefix it keys
        // the guest cart in the store.
        String session = almostDone.getIntent().getStringExtra("SESSIONID");
        BroadbandEndpoints.Choice line = BroadbandEndpoints.inCart(backend.store, "session:" + session);
        assertEquals("HBB-R1", line.router.productId);
        assertTrue(line.cashback);
        assertEquals("36123456", line.contactNumber);

        Activity cart = idCheckAndAddress(almostDone);
        assertEquals(ActivityEoaGuestHbbCart.class, cart.getClass());
        waitUntil(() -> visibleTexts(cart).contains("Home 5G 50"), TIMEOUT_MS, "cart not loaded: " + visibleTexts(cart));
        assertEquals("22.00", ((TextView) cart.findViewById(R.id.txtCartPriceValue)).getText().toString()); // first month and VAT
        // Checks that the router and 4.00 appear among the cart's visible texts.
        assertTrue(visibleTexts(cart).toString(), visibleTexts(cart).containsAll(java.util.List.of("5G Home Router", "4.00")));
        cart.findViewById(R.id.txtContinue).performClick();
        Activity summary = waitForNextActivity();
        assertEquals(ActivityEoaGuestHbbOrderSummary.class, summary.getClass());
        waitUntil(() -> !"-".equals(((TextView) summary.findViewById(R.id.txtAmountValue)).getText().toString()), TIMEOUT_MS, "no summary");
        ShopEndpoints.paymentsApproved = true;
        try {
            Activity receipt = payByCardAtTheGateway(summary, "0");
            assertEquals(ActivityEoaGuestBBReceipt.class, receipt.getClass());
            assertTrue(visibleTexts(receipt).toString(), visibleTexts(receipt).containsAll(java.util.List.of("5G Home Router", "Home 5G 50",
                    "We will call you on +97336123456 about your BHD 30.000 cashback: it comes back on your bill over your first months.")));
        } finally {
            ShopEndpoints.paymentsApproved = false;
        }
    }

    @Test
    public void guestMobilePlanWithItsFreeRouterFromTheLinkToTheReceipt() {
        EkycScan.allowCamera();
        launchLauncher();
        ActivityGuestMain guest = (ActivityGuestMain) waitForNextActivity();
        // "orderpostpaidbbsim" opens the mobile broadband plans, where the routers screen is the
        // free routers one.
        guest.openNativeScreen("orderpostpaidbbsim");
        Activity plans = waitForNextActivity();
        waitUntil(() -> visibleTexts(plans).contains("Mobile Data 20"), TIMEOUT_MS, "no plans: " + visibleTexts(plans));
        ShopJobsTest.click(plans, "Get this plan");
        Activity freeRouters = waitForNextActivity();
        assertEquals(ActivityEoaGuestMbbFreeRouters.class, freeRouters.getClass());
        waitUntil(() -> visibleTexts(freeRouters).contains("4G Pocket Router"), TIMEOUT_MS, "no free router: " + visibleTexts(freeRouters));
        ShopJobsTest.click(freeRouters, "1");
        runFor(500);
        freeRouters.findViewById(R.id.btn1).performClick();

        Activity cart = idCheckAndAddress(waitForNextActivity());
        assertEquals(ActivityEoaGuestMbbCart.class, cart.getClass());
        waitUntil(() -> visibleTexts(cart).contains("Mobile Data 20"), TIMEOUT_MS, "cart not loaded: " + visibleTexts(cart));
        assertTrue(visibleTexts(cart).toString(), visibleTexts(cart).containsAll(java.util.List.of("4G Pocket Router", "1 shared SIMs")));
        cart.findViewById(R.id.txtContinue).performClick();
        Activity summary = waitForNextActivity();
        assertEquals(ActivityEoaGuestMbbOrderSummary.class, summary.getClass());
        waitUntil(() -> !"-".equals(((TextView) summary.findViewById(R.id.txtAmountValue)).getText().toString()), TIMEOUT_MS, "no summary");
        // The summary shows the amount with two decimals (8.80), while the receipt below shows it
        // with three (8.800).
        assertEquals("8.80", ((TextView) summary.findViewById(R.id.txtAmountValue)).getText().toString());
        ShopEndpoints.paymentsApproved = true;
        try {
            Activity receipt = payByCardAtTheGateway(summary, "0");
            assertEquals(ActivityEoaGuestBBReceipt.class, receipt.getClass());
            assertTrue(visibleTexts(receipt).toString(), visibleTexts(receipt).containsAll(java.util.List.of("Mobile Data 20", "8.800")));
        } finally {
            ShopEndpoints.paymentsApproved = false;
        }
    }

    /** The ID scan of the holder, then the delivery address and contact: the screen the order goes on to. */
    private Activity idCheckAndAddress(Activity almostDone) {
        // Scans the ID card from the almost-done screen, confirms it, then fills the delivery
        // address and the contact details. It returns the screen those lead to, which the callers
        // treat as the guest cart.
        Activity confirm = scanTheIdCard(almostDone, R.id.btnContinue);
        confirm.findViewById(R.id.btnContinue).performClick();
        return fillContactDetails(fillDeliveryAddress());
    }
}
