/*
 * Drives the shop tab for a seeded account whose line already carries two devices. It picks a
 * Galaxy S24 on a 24-month plan for that line, which leads to the early termination contracts
 * screen. There the phone on instalments is chosen for settlement. The cart must then hold the new
 * phone, the settled phone and the settlement amount. Carts in the shared store are emptied before
 * and after the test, so no other test's item shows.
 */
package com.selnenia.vivabahrain.feature.eshoponapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.MainScreenTest;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.eshoponapp.existingplans.earlytermination.ActivityEtContracts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

import backend.ShopEndpoints;

/** A phone from the shop tab on a line whose devices are under contract: one is paid off early to make room. */
public class EarlyTerminationTest extends AppTestBase {

    /** The seeded account whose line has an iPhone 15 on instalments (10 of 24 months billed) and a Galaxy A55 paid in full. */
    private static final String CONTRACTS = "33000005", CONTRACTS_PASSWORD = "Contract#5";

    /**
     * Runs both before and after the test, so neither a leftover cart nor this test's cart reaches
     * another test.
     */
    @Before
    @After
    public void emptyCarts() {
        ShopEndpoints.carts(backend.store).clear();
    }

    @Test
    public void phoneOnInstalmentsPaidOffForANewOne() {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, CONTRACTS, CONTRACTS_PASSWORD);
        // llTabTwo opens the shop tab on the main screen.
        main.findViewById(R.id.llTabTwo).performClick();
        waitUntil(() -> visibleTexts(main).contains("Smartphones"), TIMEOUT_MS, "shop not shown: " + visibleTexts(main));
        ShopJobsTest.click(main, "Smartphones");
        Activity listing = waitForNextActivity();
        waitUntil(() -> visibleTexts(listing).contains("Galaxy S24"), TIMEOUT_MS, "no phones: " + visibleTexts(listing));
        ShopJobsTest.click(listing, "Galaxy S24");
        Activity config = waitForNextActivity();
        // Each choice shows only after the one before it is taken, so each click waits for its
        // text and runs the looper briefly afterwards.
        for (String choice : List.of("Violet", "Pay monthly", "24 months", "Add to my plan")) {
            waitUntil(() -> visibleTexts(config).contains(choice), TIMEOUT_MS, "no " + choice + ": " + visibleTexts(config));
            ShopJobsTest.click(config, choice);
            runFor(300);
        }
        // The line's card reports its two devices, which is why Select leads to contract
        // settlement rather than straight to the cart.
        waitUntil(() -> visibleTexts(config).contains("2 devices under this plan"), TIMEOUT_MS, "no line: " + visibleTexts(config));
        ShopJobsTest.click(config, "Select");

        Activity et = waitForNextActivity();
        assertEquals(ActivityEtContracts.class, et.getClass());
        // 14 instalments of 13.709 left (191.926) with VAT; the phone paid in full leaves nothing to pay, and no amount shows
        waitUntil(() -> visibleTexts(et).containsAll(List.of("iPhone 15", "Galaxy A55", "BD 211.119")), TIMEOUT_MS,
                "contracts not shown: " + visibleTexts(et));
        // Only the iPhone has a settlement row: 24 − 10 = 14 instalments × 13.709 = 191.926, and
        // with 10% VAT 211.1186 shows as BD 211.119.
        assertEquals(1, Collections.frequency(visibleTexts(et), "Device settlement"));
        // Selecting the card marks that contract for settlement; runFor lets the selection apply
        // before Continue.
        contract(et, "iPhone 15").findViewById(R.id.viewClick).performClick();
        runFor(400);
        ShopJobsTest.click(et, "Continue");
        Activity cart;
        // The cart object's monitor is held while the cart screen opens and draws its first frame,
        // so any code synchronizing on the same cart waits until then.
        synchronized (ShopEndpoints.cart(backend.store, "account:" + CONTRACTS)) {
            // Hands the contracts screen's result back to the device configuration screen, which
            // then opens the cart.
            returnResult(config, et);
            cart = waitForNextActivity();
            assertEquals(ActivityEoaCart.class, cart.getClass());
            ShopJobsTest.drawFirstFrame(cart);
        }
        waitUntil(() -> visibleTexts(cart).containsAll(List.of("Samsung Galaxy S24", "iPhone 15", "211.119")), TIMEOUT_MS,
                "cart not shown: " + visibleTexts(cart));
    }

    /** The contract card (clContract) that shows a device's name. */
    private static View contract(Activity et, String device) {
        // Each child of llContracts holds one clContract card. The first card whose title equals
        // the device name is returned, and no match fails the test.
        ViewGroup list = et.findViewById(R.id.llContracts);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i).findViewById(R.id.clContract);
            if (device.equals(((TextView) card.findViewById(R.id.txtHeaderContractTitle)).getText().toString())) return card;
        }
        throw new AssertionError("no " + device);
    }
}
