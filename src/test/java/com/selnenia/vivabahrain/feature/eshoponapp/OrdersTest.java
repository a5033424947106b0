package com.selnenia.vivabahrain.feature.eshoponapp;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeliveryAddress;
import com.selnenia.vivabahrain.feature.orders.ActivityOrders;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** My orders: an order placed from the cart is listed with its number and status. */
public class OrdersTest extends AppTestBase {

    @Test
    public void placedOrderIsListed() {
        signIn(POSTPAID, POSTPAID_PASSWORD);
        DataAccess app = DataAccess.getInstance();
        assertTrue(app.addToEoaCartNative("s", "103", null, null, null, null, "128gb", "blue", null, null, null, false, true).succeeded());
        DeliveryAddress address = new DeliveryAddress();
        address.setBuilding("7");
        address.setRoad("1701");
        address.setBlock("317");
        address.setCity("Manama");
        assertTrue(app.saveEoaAddressNative(address, 1, null, null, null, true).succeeded());
        ParseProvider.EoaCart cart = (ParseProvider.EoaCart) app.getEoaCartNative(null, null, true).getData();
        ParseProvider.OrderPaymentResult order = (ParseProvider.OrderPaymentResult)
                app.payEoaOrderNative(null, "card", null, cart.addresses.get(0), null, POSTPAID, true).getData();
        app.getOrderPaymentStatusNative(null, order.transactionID, true);

        ActivityOrders orders = (ActivityOrders) startActivity(new Intent(RuntimeEnvironment.getApplication(), ActivityOrders.class));
        waitUntil(() -> String.join(" ", visibleTexts(orders)).contains("iPhone 15"), TIMEOUT_MS,
                "order not listed: " + visibleTexts(orders));
    }
}
