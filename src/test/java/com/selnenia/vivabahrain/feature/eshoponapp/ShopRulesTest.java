/*
 * Checks the shop rules behind the cart and checkout without any screen: each test calls
 * DataAccess's native request methods against the backend and reads the objects ParseProvider
 * parses. emptyShop runs before each test, clearing carts and reserved numbers and making payments
 * decline, so every test starts from an empty shop. Tests that need an account sign in first;
 * cart() and addPhone are the shared steps, and one test wraps the cart endpoint and restores it
 * in finally.
 */
package com.selnenia.vivabahrain.feature.eshoponapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeliveryAddress;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.math.BigDecimal;

import backend.BackendServer;
import backend.ShopEndpoints;

/** The shop rules the cart and checkout rest on, through the app's own requests and parsers against the backend. */
public class ShopRulesTest extends AppTestBase {

    /**
     * The app's data layer instance every test calls, fetched again before each test.
     */
    private DataAccess app;

    @Before
    public void emptyShop() {
        ShopEndpoints.carts(backend.store).clear();
        ShopEndpoints.reservedNumbers(backend.store).clear();
        ShopEndpoints.paymentsApproved = false;
        app = DataAccess.getInstance();
    }

    private ParseProvider.EoaCart cart() {
        // Fails with the result code when the cart cannot be read, and otherwise returns the
        // parsed cart.
        DataResult result = app.getEoaCartNative(null, null, true);
        assertTrue(String.valueOf(result.getCode()), result.succeeded());
        return (ParseProvider.EoaCart) result.getData();
    }

    private void addPhone() {
        // Galaxy S24, 256 GB, black: BHD 299.000 before VAT
        assertTrue(app.addToEoaCartNative("s", "101", null, null, null, null, "256gb", "black", null, null, null, false, true).succeeded());
    }

    @Test
    public void cartTotalTakesThePromoOffAfterVat() {
        signIn(PREPAID, PREPAID_PASSWORD);
        addPhone();
        // The code is given in lower case; the cart stores it as SHOP10, as the next assertion
        // checks.
        assertTrue(app.apcApply("shop10", true).succeeded());
        ParseProvider.EoaCart cart = cart();
        assertEquals("SHOP10", cart.promoCode);
        // compareTo ignores scale, so 29.9 equals the 29.900 the backend may send.
        assertEquals(0, new BigDecimal("29.9").compareTo(cart.promoCodeDiscount));
        // 299.000 * 10% VAT = 29.900, as without the code (the cart's shown total is upfront - promo + VAT);
        // total 299.000 - 29.900 + 29.900 = 299.000
        assertEquals(0, new BigDecimal("29.9").compareTo(cart.totalPricing.vat));
        assertEquals(0, new BigDecimal("299").compareTo(cart.totalPricing.total));
        // An unknown code is refused.
        assertFalse(app.apcApply("NOSUCHCODE", true).succeeded());
    }

    @Test
    public void lineOfAPlanAndADeviceWithoutItsContractLengthStillReads() {
        signIn(POSTPAID, POSTPAID_PASSWORD);
        // Adds the phone on monthly terms against the postpaid line.
        assertTrue(app.addToEoaCartNative("s", "101", "12.459", "0", "SM-S24-256-24", null, "256gb", "black", null, null, POSTPAID, false, true).succeeded());
        BackendServer.Endpoint[] shopCart = new BackendServer.Endpoint[1];
        // Wraps the cart endpoint to drop contractDuration from the first item's Equipment, so the
        // parser is run on an item lacking it.
        shopCart[0] = backend.on("selfcareapi/cart", r -> {
            JSONObject json = (JSONObject) shopCart[0].handle(r);
            json.getJSONArray("items").getJSONObject(0).getJSONObject("Equipment").remove("contractDuration");
            return json;
        });
        try {
            // Reading the item's name shows the cart parsed despite the missing field.
            assertEquals("Galaxy S24", cart().cartItems.get(0).equipment.ocProductName);
        } finally {
            // Puts the original endpoint back even if the parse fails.
            backend.on("selfcareapi/cart", shopCart[0]);
        }
    }

    @Test
    public void numberAnotherCustomerReservedIsRefused() {
        assertTrue(app.reserveEkyc2NumberNative("guest-a", "PP-FLEX-5", null, "33112233", null, false, false).succeeded());
        // Another guest asking for the same number and plan is refused by the backend with an API
        // error.
        DataResult second = app.reserveEkyc2NumberNative("guest-b", "PP-FLEX-5", null, "33112233", null, false, false);
        assertTrue(second.failedWithApiError());
        assertEquals("Number already reserved", second.getApiError().errorTitle);
    }

    @Test
    public void addressWithAnEmptyFieldIsRefused() {
        signIn(PREPAID, PREPAID_PASSWORD);
        DeliveryAddress address = new DeliveryAddress();
        address.setBuilding("12");
        // The empty road is the field that must make the save fail.
        address.setRoad("");
        address.setBlock("338");
        address.setCity("Manama");
        DataResult result = app.saveEoaAddressNative(address, 1, null, null, null, true);
        assertTrue(result.failedWithApiError());
        // The refused address must not have been stored on the cart.
        assertTrue(cart().addresses.isEmpty());
    }

    @Test
    public void declinedCardPaymentLeavesTheCartToPayAgain() {
        signIn(PREPAID, PREPAID_PASSWORD);
        addPhone();
        DeliveryAddress address = new DeliveryAddress();
        address.setBuilding("12");
        address.setRoad("2803");
        address.setBlock("338");
        address.setCity("Manama");
        assertTrue(app.saveEoaAddressNative(address, 1, null, null, null, true).succeeded());
        // Starting a card payment succeeds and returns the order's transaction ID.
        DataResult pay = app.payEoaOrderNative(null, "card", null, cart().addresses.get(0), null, PREPAID, true);
        assertTrue(String.valueOf(pay.getCode()), pay.succeeded());
        ParseProvider.OrderPaymentResult order = (ParseProvider.OrderPaymentResult) pay.getData();
        // With payments left declining by emptyShop, the status check fails.
        DataResult status = app.getOrderPaymentStatusNative(null, order.transactionID, true);
        assertTrue(status.failedWithApiError());
        // The phone stays in the cart, so it can be paid for again.
        assertEquals(1, cart().cartItems.size());
    }
}
