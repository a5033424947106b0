package com.selnenia.vivabahrain.feature.eshoponapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import backend.ShopEndpoints;

/** A device on the customer's own line, from the shop's device link: what each kind of line offers. */
public class DeviceConfigTest extends AppTestBase {

    @Before
    @After
    public void emptyCarts() {
        ShopEndpoints.carts(backend.store).clear();
    }

    /** The phone on instalments, with the account's lines listed under "Add to my plan". */
    private Activity linesFor(String msisdn, String password) {
        Activity config = openFromMainScreen(msisdn, password, "eshop/device?id=101");
        assertEquals(ActivityEoaDeviceConfig.class, config.getClass());
        waitUntil(() -> visibleTexts(config).contains("Violet"), TIMEOUT_MS, "device not shown");
        for (String choice : List.of("Violet", "Pay monthly", "24 months", "Add to my plan")) {
            // each choice shows once the one before it has been taken (some ask the shop)
            waitUntil(() -> visibleTexts(config).contains(choice), TIMEOUT_MS, "no " + choice + ": " + visibleTexts(config));
            ShopJobsTest.click(config, choice);
            runFor(300);
        }
        waitUntil(() -> visibleTexts(config).contains(msisdn), TIMEOUT_MS, "no lines");
        return config;
    }

    /** Runs a choice that opens the cart, and waits until the cart shows the texts. */
    private Activity cartAfter(Runnable choice, String owner, List<String> texts) {
        Activity cart;
        synchronized (ShopEndpoints.cart(backend.store, "account:" + owner)) {
            choice.run();
            cart = waitForNextActivity();
            assertEquals(ActivityEoaCart.class, cart.getClass());
            ShopJobsTest.drawFirstFrame(cart);
        }
        waitUntil(() -> visibleTexts(cart).containsAll(texts), TIMEOUT_MS, "cart not shown: " + texts);
        return cart;
    }

    @Test
    public void postpaidLineTakesTheDeviceOnItsOwnPlanOnce() {
        Activity config = linesFor(POSTPAID, POSTPAID_PASSWORD);
        assertTrue(visibleTexts(config).contains("Postpaid 15"));
        Activity cart = cartAfter(() -> ShopJobsTest.click(config, "Select"), POSTPAID, List.of("Samsung Galaxy S24", "24 months contract", "12.459", "12.459 BHD"));
        // the contract's device amount: 299.000 with VAT
        cart.findViewById(R.id.txtViewContractSummary).performClick();
        ArrayList<View> amount = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(amount, "BHD 328.900", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(!amount.isEmpty());
        // the line now has a device in the cart: it can only replace it
        Activity again = linesFor(POSTPAID, POSTPAID_PASSWORD);
        assertTrue(visibleTexts(again).contains("Select and replace"));
    }

    @Test
    public void prepaidLineMovesToAPostpaidPlanFirst() {
        Activity config = linesFor(PREPAID, PREPAID_PASSWORD);
        assertTrue(visibleTexts(config).contains("Move to postpaid: a prepaid line takes a device with a postpaid plan."));
        ShopJobsTest.click(config, "View plans");
        Activity upgrades = waitForNextActivity();
        assertEquals(ActivityEoaUpgradePlans.class, upgrades.getClass());
        waitUntil(() -> visibleTexts(upgrades).contains("Postpaid 25"), TIMEOUT_MS, "no plans");
        ArrayList<View> get = new ArrayList<>();
        upgrades.getWindow().getDecorView().findViewsWithText(get, "Get this plan", View.FIND_VIEWS_WITH_TEXT);
        cartAfter(() -> get.get(1).performClick(), PREPAID, List.of("Samsung Galaxy S24", "Postpaid 25", "27.500"));
    }

    @Test
    public void lineWithAPhoneOnInstalmentsTakesNoOther() {
        Set<String> orders = new HashSet<>(ShopEndpoints.orders(backend.store).keySet());
        try {
            // the postpaid line's phone on instalments, ordered and paid
            signIn(POSTPAID, POSTPAID_PASSWORD);
            DataAccess app = DataAccess.getInstance();
            assertTrue(app.addToEoaCartNative("s", "101", "12.459", "0", "SM-S24-256-24", null, "256gb", "black", null, null, POSTPAID, false, true).succeeded());
            OrdersTest.payTheCart(POSTPAID);

            Activity config = linesFor(POSTPAID, POSTPAID_PASSWORD);
            List<String> texts = visibleTexts(config);
            assertTrue(texts.toString(), texts.contains("Not eligible") && !texts.contains("Select and replace"));
        } finally {
            ShopEndpoints.orders(backend.store).keySet().retainAll(orders);
        }
    }
}
