/*
 * Tests the CPR update flow for the PREPAID account, whose ID card is given a past expiry date
 * before each test and has its real date restored after it. One test goes from the menu link
 * through the eligibility screen and the ID scan to confirmation, and checks the new expiry date
 * in the backend. Another checks that the shop's cart asks for the card to be updated before
 * checkout and resumes checkout after a scan. A third checks that a cancelled scan leaves the user
 * on the verification screen. The scan screen is never run: its intent is captured and finished
 * through EkycScan.
 */
package com.selnenia.vivabahrain.feature.ekyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ixrerex.defaultui.IxrerexActivity;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaCart;
import com.selnenia.vivabahrain.feature.eshoponapp.ShopJobsTest;
import com.selnenia.vivabahrain.feature.identity.ActivityIdentityConfirmDetails;
import com.selnenia.vivabahrain.feature.identity.ActivityIdentitySuccess;
import com.selnenia.vivabahrain.feature.identity.ActivityIdentityVerification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;


import backend.EkycEndpoints;
import backend.ShopEndpoints;

/** CPR update (menu CPR_UPDATE): eligibility, token, ID scan, polling of the KYC result, confirm, update. */
public class IdentityCprUpdateTest extends AppTestBase {

    /**
     * This is the backend store's own ID document for PREPAID, so changing its fields changes what
     * the backend serves and what later tests see.
     */
    private final EkycEndpoints.IdDocument card = EkycEndpoints.identities(backend.store).get(PREPAID);
    private final String expiry = card.expiryDate;

    /** The customer's CPR card has run out. */
    @Before
    public void camera() {
        EkycScan.allowCamera();
        // A date in the past makes the account's CPR card count as expired for every test here.
        card.expiryDate = "31/01/2025";
    }

    @After
    public void putTheCardBack() {
        // Puts the original date back, including after a test that has moved it to 2031.
        card.expiryDate = expiry;
    }

    /** The menu's link "cprupdate" (CPR_UPDATE) on the main screen of the account whose CPR card has expired. */
    private Activity openVerification() {
        Activity verification = openFromMainScreen(PREPAID, PREPAID_PASSWORD, "cprupdate");
        assertEquals(ActivityIdentityVerification.class, verification.getClass());
        // The action button appears only after the eligibility check has answered.
        waitUntil(() -> verification.findViewById(R.id.btnAct).isShown(), TIMEOUT_MS, "eligibility not shown");
        return verification;
    }

    @Test
    public void scannedCardUpdatesTheCpr() {
        Activity verification = openVerification();
        Activity confirm = scanTheIdCard(verification, R.id.btnAct);
        assertEquals(ActivityIdentityConfirmDetails.class, confirm.getClass());
        // The confirmation screen shows the ID number read from the scan.
        assertEquals("900112345", ((TextView) confirm.findViewById(R.id.txtIDNumberValue)).getText().toString());
        confirm.findViewById(R.id.btnContinue).performClick();

        assertEquals(ActivityIdentitySuccess.class, waitForNextActivity().getClass());
        // The update writes the new card's expiry into the backend record, which is read back
        // here.
        assertEquals("31/01/2031", EkycEndpoints.identities(backend.store).get(PREPAID).expiryDate);
    }

    /** The shop's cart of a customer whose CPR card has run out asks for the new card before checkout. */
    @Test
    public void cartUpdatesAnExpiredCprBeforeCheckout() {
        signIn(PREPAID, PREPAID_PASSWORD);
        // The shared carts are emptied so the cart holds only the item added on the next line.
        ShopEndpoints.carts(backend.store).clear();
        // Adds the item through DataAccess without going through the shop's screens; the flag
        // means the call returned success.
        assertTrue(DataAccess.getInstance().addToEoaCartNative("s", "102", null, null, null, null, "128gb", "navy", null, null, null, false, true).succeeded());
        Activity cart;
        // the cart screen's first frame (its two pages) is drawn before the shop answers, as on a device (see ShopJobsTest)
        synchronized (ShopEndpoints.cart(backend.store, "account:" + PREPAID)) {
            // The cart screen is both opened and drawn while the cart object's monitor is held, so
            // its first frame comes before the shop's reply.
            cart = openFromMainScreen(PREPAID, PREPAID_PASSWORD, "eshop/cart");
            ShopJobsTest.drawFirstFrame(cart);
        }
        assertEquals(ActivityEoaCart.class, cart.getClass());
        waitUntil(() -> visibleTexts(cart).contains("Update details"), TIMEOUT_MS, "no update asked: " + visibleTexts(cart));
        assertTrue(visibleTexts(cart).toString(), visibleTexts(cart).contains("Your CPR card expired on 31/01/2025. Please update your details to check out."));
        // Shortened polls let the scan result be collected within TIMEOUT_MS.
        EkycScan.shortenPolls();
        cart.findViewById(R.id.txtContinue).performClick();

        Intent scan = nextStarted(IxrerexActivity.class);
        // Makes the vendor read a new card, which carries the later expiry date that the update
        // applies.
        EkycScan.vendorReads(backend, EkycScan.saraNewCard());
        // true finishes the scan as completed; the cancelled case passes false.
        EkycScan.finish(cart, scan, true);

        // The expired-card banner hides once the update has gone through.
        waitUntil(() -> !cart.findViewById(R.id.viewCartCprExpired).isShown(), TIMEOUT_MS, "still expired: " + visibleTexts(cart));
        // The document object in the store was changed in place, so the field held by this test
        // shows the new date.
        assertEquals("31/01/2031", card.expiryDate);
        cart.findViewById(R.id.txtContinue).performClick();
        waitUntil(() -> visibleTexts(cart).contains("Add an address"), TIMEOUT_MS, "no checkout: " + visibleTexts(cart));
        // Empties the carts again so the added item does not carry over into other tests.
        ShopEndpoints.carts(backend.store).clear();
    }

    @Test
    public void cancelledScanStaysOnTheVerification() {
        Activity verification = openVerification();
        verification.findViewById(R.id.btnAct).performClick();

        // Finishing the scan with false reports it as cancelled.
        EkycScan.finish(verification, nextStarted(IxrerexActivity.class), false);
        runFor(300);

        assertEquals(verification, currentActivity());
        // No further screen was started after the cancelled scan.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Waits for the next screen intent and checks its target class, returning the intent so it can
     * be finished later.
     */
    private Intent nextStarted(Class<?> type) {
        Intent next = waitForNextScreenIntent(TIMEOUT_MS);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }
}
