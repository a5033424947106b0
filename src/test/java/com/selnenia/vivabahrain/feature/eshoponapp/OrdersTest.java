/*
 * Places and pays shop orders through DataAccess calls rather than the screens, then checks what
 * the orders screens show. These are the signed-in customer's order list, the order's details and
 * tracking, and a guest's lookup by order number and ID number. Payment takes three steps: saving
 * a delivery address, starting a card payment for the cart, and reading its status while the
 * backend approves payments. Carts and orders in the shared store are emptied before each test, so
 * only orders placed in that test are listed.
 */
package com.selnenia.vivabahrain.feature.eshoponapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeliveryAddress;
import com.selnenia.vivabahrain.feature.guest.ActivityGuestMain;
import com.selnenia.vivabahrain.feature.orders.ActivityOrders;
import com.selnenia.vivabahrain.feature.orders.ActivityOrdersTrackOrder;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import backend.ShopEndpoints;

/** My orders from the main screen's link: a paid order placed from the cart is listed, its items and total shown, and its tracking. */
public class OrdersTest extends AppTestBase {

    @Before
    public void emptyShop() {
        ShopEndpoints.carts(backend.store).clear();
        ShopEndpoints.orders(backend.store).clear();
    }

    /** Places and pays an order of the postpaid customer from the cart (an iPhone 15 and its delivery address); its number. */
    private String placePaidOrder() {
        signIn(POSTPAID, POSTPAID_PASSWORD);
        DataAccess app = DataAccess.getInstance();
        // Device 103, 128gb in blue, with no line; the order listing names it iPhone 15 (Blue)
        // 128GB.
        assertTrue(app.addToEoaCartNative("s", "103", null, null, null, null, "128gb", "blue", null, null, null, false, true).succeeded());
        return payTheCart(POSTPAID);
    }

    /** Pays the signed-in customer's cart by card, delivered to an address in Manama, with the bank's approval; the order's number. */
    static String payTheCart(String msisdn) {
        // Package-visible and static so the device configuration tests can pay a cart too; it pays
        // whatever the signed-in customer's cart holds.
        DataAccess app = DataAccess.getInstance();
        DeliveryAddress address = new DeliveryAddress();
        address.setBuilding("7");
        address.setRoad("1701");
        address.setBlock("317");
        address.setCity("Manama");
        // The address is saved first because the payment takes the first address read back from
        // the cart.
        assertTrue(app.saveEoaAddressNative(address, 1, null, null, null, true).succeeded());
        ParseProvider.EoaCart cart = (ParseProvider.EoaCart) app.getEoaCartNative(null, null, true).getData();
        ParseProvider.OrderPaymentResult order = (ParseProvider.OrderPaymentResult)
                app.payEoaOrderNative(null, "credit_card", null, cart.addresses.get(0), null, msisdn, true).getData();
        // Approval is on only while the status is read, and the finally turns it off even when the
        // assertion fails, so other tests' payments stay unapproved.
        ShopEndpoints.paymentsApproved = true;
        try {
            DataResult paid = app.getOrderPaymentStatusNative(null, order.transactionID, true);
            assertTrue(paid.succeeded());
            // This order number is what the guest lookup uses later.
            return ((ParseProvider.OrderPaymentStatusResult) paid.getData()).orderID;
        } finally {
            ShopEndpoints.paymentsApproved = false;
        }
    }

    @Test
    public void paidOrderIsListedWithItsItemsAndTracking() {
        // with the iPhone, the postpaid line's Galaxy S24 on instalments, its first instalment (299.000 / 24) paid with the order
        signIn(POSTPAID, POSTPAID_PASSWORD);
        // 12.459 is the instalment passed as the upfront amount, from 299.000 / 24 = 12.4583…
        assertTrue(DataAccess.getInstance().addToEoaCartNative("s", "101", "12.459", "0", "SM-S24-256-24", null, "256gb", "black", null, null, POSTPAID, false, true).succeeded());
        placePaidOrder();
        Activity orders = openFromMainScreen(POSTPAID, POSTPAID_PASSWORD, "myorders");
        assertEquals(ActivityOrders.class, orders.getClass());
        waitUntil(() -> visibleTexts(orders).contains("Galaxy S24 (Black) 256GB, iPhone 15 (Blue) 128GB"), TIMEOUT_MS,
                "order not listed: " + visibleTexts(orders));
        // The order row's title joins both items' names, the Galaxy first.
        ShopJobsTest.click(orders, "Galaxy S24 (Black) 256GB, iPhone 15 (Blue) 128GB");
        Activity items = waitForNextActivity();
        // the upfront price before VAT (329.000), the first instalment paid in advance, and the total paid
        waitUntil(() -> visibleTexts(items).containsAll(List.of("BD 329.00", "BD 375.605")), TIMEOUT_MS, "order not shown: " + visibleTexts(items));
        // The total 375.605 is 329.000 × 1.1 = 361.900 plus the instalment with VAT, 12.459 × 1.1
        // ≈ 13.705; the advance payment row shows the bare instalment.
        assertEquals("BD 12.459", ((TextView) items.findViewById(R.id.viewAdvancedPayments).findViewById(R.id.txtValue)).getText().toString());
        assertEquals("Credit card", ((TextView) items.findViewById(R.id.viewPaymentMethod).findViewById(R.id.txtValue)).getText().toString());
        items.findViewById(R.id.btnTrackOrder).performClick();
        Activity track = waitForNextActivity();
        waitUntil(() -> visibleTexts(track).containsAll(List.of("Order placed", "Paid", "Shipped")), TIMEOUT_MS,
                "tracking not shown: " + visibleTexts(track));
    }

    @Test
    public void guestTracksAnOrderByItsNumberAndTheCustomersId() {
        String orderId = placePaidOrder();
        // Logging out keeps the paid order in the store, so the guest can look it up with no
        // session.
        DataAccess.getInstance().logout();
        ActivityGuestMain guest = (ActivityGuestMain) openGuestScreen();
        guest.openNativeScreen("trackorder");
        Activity form = waitForNextActivity();
        assertEquals(ActivityOrdersTrackOrder.class, form.getClass());
        ((EditText) form.findViewById(R.id.edtOrderNumber)).setText(orderId);
        ((EditText) form.findViewById(R.id.edtIdentityNumber)).setText("850254321");
        // btn1 submits the order number together with the ID number and opens the order found.
        form.findViewById(R.id.btn1).performClick();
        Activity items = waitForNextActivity();
        // Only the iPhone was ordered here: 329.000 × 1.1 = 361.900, shown as BD 361.90.
        waitUntil(() -> visibleTexts(items).contains("BD 361.90"), TIMEOUT_MS, "order not shown: " + visibleTexts(items));
    }
}
