package com.selnenia.vivabahrain.feature.eshoponapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.ActivityEoaFeaturedPlans;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.ActivityEoaQuickAccess;
import com.selnenia.vivabahrain.feature.orders.ActivityOrdersTrackOrder;

import org.junit.Test;

import java.util.List;

/** The guest's shop tab, which the app opens on a first run: its sections, all featured plans and all quick access links. */
public class GuestShopTest extends AppTestBase {

    @Test
    public void guestShopTabListsFeaturedPlansAndQuickAccess() {
        Activity guest = openGuestScreen();
        waitUntil(() -> visibleTexts(guest).containsAll(List.of("Featured plans", "Order a SIM", "More from the shop", "Track your order")),
                TIMEOUT_MS, "shop not shown: " + visibleTexts(guest));

        guest.findViewById(R.id.viewFeaturedPlans).findViewById(R.id.txtViewAllFeaturedPlans).performClick();
        Activity plans = waitForNextActivity();
        assertEquals(ActivityEoaFeaturedPlans.class, plans.getClass());
        assertTrue(visibleTexts(plans).toString(), visibleTexts(plans).containsAll(List.of("Prepaid Flex 5", "Postpaid 25", "BHD 25.000")));
        ShopJobsTest.click(plans, "Postpaid 25");
        Activity order = waitForNextActivity();
        assertEquals(ActivityEoaPlans.class, order.getClass());
        assertEquals("PO-25", order.getIntent().getStringExtra("FEATURED_PLAN_ID"));
        waitUntil(() -> visibleTexts(order).contains("Get this plan"), TIMEOUT_MS, "no plans: " + visibleTexts(order));

        guest.findViewById(R.id.viewQuickAccess2).findViewById(R.id.txtViewAllEoaServices).performClick();
        Activity links = waitForNextActivity();
        assertEquals(ActivityEoaQuickAccess.class, links.getClass());
        assertTrue(visibleTexts(links).toString(), visibleTexts(links).containsAll(List.of("Track your order", "Gift cards")));
        ShopJobsTest.click(links, "Track your order");
        assertEquals(ActivityOrdersTrackOrder.class, waitForNextActivity().getClass());
    }
}
