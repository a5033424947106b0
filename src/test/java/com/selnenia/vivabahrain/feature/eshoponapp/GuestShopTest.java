/*
 * Runs the shop as a guest, covering three paths. The first is the shop tab's featured plans and
 * quick access lists. The second is device browsing with sort and brand filters. The third is an
 * outright tablet purchase that goes through the ID scan, delivery, contact details and card
 * payment to the receipt. Each step taps a visible text or a known view, waits for the next
 * activity, and asserts its class, intent extras or visible texts. The purchase sets
 * ShopEndpoints.paymentsApproved only around the gateway step and clears it in a finally block, so
 * a failed assertion cannot leave approved payments for other tests.
 */
package com.selnenia.vivabahrain.feature.eshoponapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc.EkycScan;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3DeviceConfig;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3Receipt;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.ActivityEoaFeaturedPlans;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.ActivityEoaQuickAccess;
import com.selnenia.vivabahrain.feature.eshoponapp.revamp.productlisting.ActivityGuestProductListing;
import com.selnenia.vivabahrain.feature.guest.ActivityGuestMain;
import com.selnenia.vivabahrain.feature.orders.ActivityOrdersTrackOrder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.ShopEndpoints;

/** The guest's shop tab, which the app opens on a first run: its sections, all featured plans and all quick access links. */
public class GuestShopTest extends AppTestBase {

    @Test
    public void guestShopTabListsFeaturedPlansAndQuickAccess() {
        // Waits for all four sections, since their links are clicked later from this same
        // activity.
        Activity guest = openGuestScreen();
        waitUntil(() -> visibleTexts(guest).containsAll(List.of("Featured plans", "Order a SIM", "More from the shop", "Track your order")),
                TIMEOUT_MS, "shop not shown: " + visibleTexts(guest));

        // Looked up inside viewFeaturedPlans, so that section's own view-all link is the one
        // clicked.
        guest.findViewById(R.id.viewFeaturedPlans).findViewById(R.id.txtViewAllFeaturedPlans).performClick();
        Activity plans = waitForNextActivity();
        assertEquals(ActivityEoaFeaturedPlans.class, plans.getClass());
        assertTrue(visibleTexts(plans).toString(), visibleTexts(plans).containsAll(List.of("Prepaid Flex 5", "Postpaid 25", "BHD 25.000")));
        ShopJobsTest.click(plans, "Postpaid 25");
        Activity order = waitForNextActivity();
        assertEquals(ActivityEoaPlans.class, order.getClass());
        // Tapping Postpaid 25 must pass PO-25 as the featured plan id to the plans screen.
        assertEquals("PO-25", order.getIntent().getStringExtra("FEATURED_PLAN_ID"));
        waitUntil(() -> visibleTexts(order).contains("Get this plan"), TIMEOUT_MS, "no plans: " + visibleTexts(order));

        // The guest activity is still reachable after the plans screens opened, so the quick
        // access section's view-all link is clicked on it directly.
        guest.findViewById(R.id.viewQuickAccess2).findViewById(R.id.txtViewAllEoaServices).performClick();
        Activity links = waitForNextActivity();
        assertEquals(ActivityEoaQuickAccess.class, links.getClass());
        assertTrue(visibleTexts(links).toString(), visibleTexts(links).containsAll(List.of("Track your order", "Gift cards")));
        ShopJobsTest.click(links, "Track your order");
        assertEquals(ActivityOrdersTrackOrder.class, waitForNextActivity().getClass());
    }

    @Test
    public void guestBrowsesDevicesByCategorySortAndBrand() {
        Activity guest = openGuestScreen();
        waitUntil(() -> visibleTexts(guest).contains("Smartphones"), TIMEOUT_MS, "no categories: " + visibleTexts(guest));
        ShopJobsTest.click(guest, "Smartphones");
        Activity listing = waitForNextActivity();
        assertEquals(ActivityGuestProductListing.class, listing.getClass());
        waitUntil(() -> visibleTexts(listing).contains("Galaxy S24"), TIMEOUT_MS, "no phones: " + visibleTexts(listing));
        ShopJobsTest.click(listing, "Sort");
        ShopJobsTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Price: high to low");
        // Sorting is checked by the order in which the two names appear in the visible texts.
        waitUntil(() -> visibleTexts(listing).indexOf("iPhone 15") < visibleTexts(listing).indexOf("Galaxy S24"), TIMEOUT_MS, "not sorted: " + visibleTexts(listing));
        ShopJobsTest.click(listing, "Brand: All");
        ShopJobsTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Samsung");
        // The Samsung filter must keep the Galaxy S24 and drop the iPhone 15.
        waitUntil(() -> visibleTexts(listing).contains("Galaxy S24") && !visibleTexts(listing).contains("iPhone 15"), TIMEOUT_MS, "not by brand: " + visibleTexts(listing));
        ShopJobsTest.click(listing, "Galaxy S24");
        Activity device = waitForNextActivity();
        assertEquals(ActivityEkyc3DeviceConfig.class, device.getClass());
        // A guest's device opens the eKYC device configuration with a DeviceOrder whose selected
        // product id is 101.
        assertEquals("101", ((DeviceOrder) device.getIntent().getParcelableExtra("DeviceOrder")).getSelectedDevice().getProductId());
    }

    @Test
    public void guestBuysATabletOutrightToTheReceipt() {
        // Camera access is allowed up front for the ID card scan later in the flow.
        EkycScan.allowCamera();
        // A fresh launch lands on the guest main screen; the wait that follows lets the shop's
        // homepage data load before the deep link to device 104 is opened.
        launchLauncher();
        ActivityGuestMain guest = (ActivityGuestMain) waitForNextActivity();
        waitUntil(() -> EoaDataHandler.getInstance().getEoaHomepageData() != null, TIMEOUT_MS, "no shop session");
        guest.openNativeScreen("eshop/device?id=104");
        Activity config = waitForNextActivity();
        waitUntil(() -> visibleTexts(config).contains("iPad Air"), TIMEOUT_MS, "device not shown: " + visibleTexts(config));
        // its colour, paid in full: no plan and no number
        ((ViewGroup) config.findViewById(R.id.llColor)).getChildAt(0).findViewById(R.id.clColorInfo).performClick();
        // Lets the colour choice apply before full payment is picked.
        runFor(300);
        config.findViewById(R.id.clDeviceFullPayment).performClick();
        runFor(300);
        config.findViewById(R.id.txtContinue).performClick();
        // scanTheIdCard returns the screen after the scan, whose btnContinue moves on to the
        // delivery address and contact details; fillContactDetails returns the cart.
        Activity confirm = scanTheIdCard(waitForNextActivity(), R.id.btnContinue);
        confirm.findViewById(R.id.btnContinue).performClick();
        Activity cart = fillContactDetails(fillDeliveryAddress());
        waitUntil(() -> visibleTexts(cart).contains("Apple iPad Air"), TIMEOUT_MS, "cart not loaded: " + visibleTexts(cart));
        cart.findViewById(R.id.txtContinue).performClick();
        // The expected total follows from 219.000 × 1.1 = 240.900, which the summary shows as
        // 240.90.
        Activity summary = waitForNextActivity();
        // 219.000 and its VAT
        waitUntil(() -> visibleTexts(summary).contains("240.90"), TIMEOUT_MS, "no summary: " + visibleTexts(summary));
        ShopEndpoints.paymentsApproved = true;
        try {
            Activity receipt = payByCardAtTheGateway(summary, "0");
            assertEquals(ActivityEkyc3Receipt.class, receipt.getClass());
            assertTrue(visibleTexts(receipt).toString(), visibleTexts(receipt).contains("iPad Air"));
        } finally {
            ShopEndpoints.paymentsApproved = false;
        }
    }
}
