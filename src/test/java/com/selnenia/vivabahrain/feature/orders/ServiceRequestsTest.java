/*
 * Checks how SIM change requests appear under the requests tab of my orders, opened from the main
 * screen. The backend store is seeded with one open request per test. requestsTab then opens the
 * tab and waits until that request's text is listed. An eSIM switch request opens a detail screen,
 * while a SIM replacement in progress shows as a row that cannot be tapped.
 */
package com.selnenia.vivabahrain.feature.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.eshoponapp.ShopJobsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

import backend.EkycEndpoints;

/** The SIM change requests of the customer's lines, from my orders' requests tab (the main screen's link). */
public class ServiceRequestsTest extends AppTestBase {

    /**
     * Runs both before and after each test, clearing all requests and setting the SIM back to
     * physical, so each test starts and ends from the same state.
     */
    @Before
    @After
    public void noRequests() {
        EkycEndpoints.serviceRequests(backend.store).clear();
        EkycEndpoints.sim(backend.store, PREPAID).type = "physical";
    }

    private Activity requestsTab(String number) {
        Activity orders = openFromMainScreen(PREPAID, PREPAID_PASSWORD, "myorders");
        assertEquals(ActivityOrders.class, orders.getClass());
        // Waits for the tab labels first, because the tab row is filled after the screen opens.
        waitUntil(() -> visibleTexts(orders).contains("Requests"), TIMEOUT_MS, "no tabs");
        ShopJobsTest.click(orders, "Requests");
        // Opening the tab is not enough: the wait lasts until the request's own text is listed.
        waitUntil(() -> visibleTexts(orders).contains(number), TIMEOUT_MS, "request not listed: " + visibleTexts(orders));
        return orders;
    }

    @Test
    public void lineSwitchedToAnESimShowsItsRequestWithTheProfileToInstall() {
        // what a paid switch to eSIM leaves (SwitchToEsimTest runs that flow)
        EkycEndpoints.sim(backend.store, PREPAID).type = "esim";
        // The returned request carries the srNumber that the list and the detail screen show.
        EkycEndpoints.ServiceRequest sr = EkycEndpoints.openServiceRequest(backend.store, PREPAID, "esim_switch");
        Activity orders = requestsTab("Request " + sr.srNumber);
        ShopJobsTest.click(orders, "Request " + sr.srNumber);
        Activity request = waitForNextActivity();
        assertEquals(ActivityRequestSesim.class, request.getClass());
        waitUntil(() -> visibleTexts(request).containsAll(List.of("#" + sr.srNumber, PREPAID, "Switch to eSIM", "Install eSIM")),
                TIMEOUT_MS, "request not shown: " + visibleTexts(request));
    }

    @Test
    public void simReplacementInProgressDoesNotOpen() {
        EkycEndpoints.ServiceRequest sr = EkycEndpoints.openServiceRequest(backend.store, PREPAID, "sim_replace");
        Activity orders = requestsTab("Request " + sr.srNumber);
        // findViewById returns the first row, which is the only request seeded here.
        View row = orders.findViewById(R.id.clViewContent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.txtInProgress).getVisibility());
        // A row with no click listener is what keeps an in-progress replacement from opening.
        assertFalse(row.hasOnClickListeners());
    }
}
