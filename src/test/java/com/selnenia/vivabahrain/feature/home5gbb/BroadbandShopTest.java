package com.selnenia.vivabahrain.feature.home5gbb;

import static org.junit.Assert.assertEquals;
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

import android.widget.EditText;

import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2AlmostDone;
import com.selnenia.vivabahrain.feature.guest.ActivityGuestMain;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;
import org.junit.Test;

import backend.BroadbandEndpoints;
import backend.ShopEndpoints;

/** Home and mobile broadband shop, from the shop tab's featured plans (signed in). */
public class BroadbandShopTest extends AppTestBase {

    @After
    public void emptyTheCart() {
        ShopEndpoints.cart(backend.store, "account:" + PREPAID).items.clear();
    }

    /** The shop tab's featured plan, opened and taken: the plans screen hands on to the plan's routers. */
    private Activity routersOf(String plan) {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);
        main.findViewById(R.id.llTabTwo).performClick();
        waitUntil(() -> MainScreenTest.top(main) instanceof FragmentEoaHomepage && visibleTexts(main).contains(plan),
                TIMEOUT_MS, "shop not shown: " + visibleTexts(main));
        ShopJobsTest.click(main, plan);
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
        ShopJobsTest.click(routers, "2");
        runFor(500);
        routers.findViewById(R.id.btn1).performClick();
        Activity promos = waitForNextActivity();
        promos.findViewById(R.id.viewDiscountedDevice).findViewById(R.id.viewClick).performClick();
        Activity devices = waitForNextActivity();
        waitUntil(() -> visibleTexts(devices).contains("Smart Speaker"), TIMEOUT_MS, "no devices: " + visibleTexts(devices));
        ShopJobsTest.click(devices, "Smart Speaker");
        devices.findViewById(R.id.btn1).performClick();

        Intent cart = waitForNextIntent(TIMEOUT_MS);
        assertEquals(ActivityEoaCart.class.getName(), cart.getComponent().getClassName());
        BroadbandEndpoints.Choice line = BroadbandEndpoints.inCart(backend.store, "account:" + PREPAID);
        assertEquals("HBB-R2", line.router.productId);
        assertEquals("HBB-D1", line.device.productId);
        assertEquals(2, line.sharedSims);
        assertTrue(!line.cashback);
    }

    @Test
    public void mobilePlanWithItsFreeRouterGoesToTheCart() {
        Activity freeRouters = routersOf("Mobile Data 20");
        assertEquals(ActivityEoaMbbFreeRouters.class, freeRouters.getClass());
        waitUntil(() -> visibleTexts(freeRouters).contains("4G Pocket Router"), TIMEOUT_MS, "no free router: " + visibleTexts(freeRouters));
        ShopJobsTest.click(freeRouters, "1");
        runFor(500);
        freeRouters.findViewById(R.id.btn1).performClick();

        Intent cart = waitForNextIntent(TIMEOUT_MS);
        assertEquals(ActivityEoaCart.class.getName(), cart.getComponent().getClassName());
        BroadbandEndpoints.Choice line = BroadbandEndpoints.inCart(backend.store, "account:" + PREPAID);
        assertEquals("MBB-R1", line.freeRouter.productId);
        assertEquals(1, line.sharedSims);
    }

    @Test
    public void guestHomePlanWithTheCashbackAndAContactNumberGoesOnToTheIdCheck() {
        launchLauncher();
        ActivityGuestMain guest = (ActivityGuestMain) waitForNextActivity();
        guest.openNativeScreen("orderhbbsim");
        Activity plans = waitForNextActivity();
        waitUntil(() -> visibleTexts(plans).contains("Home 5G 100"), TIMEOUT_MS, "no plans: " + visibleTexts(plans));
        ShopJobsTest.click(plans, "Get this plan");
        Activity routers = waitForNextActivity();
        assertEquals(ActivityEoaGuestHbbRouters.class, routers.getClass());
        waitUntil(() -> visibleTexts(routers).contains("5G Home Router"), TIMEOUT_MS, "no routers: " + visibleTexts(routers));
        ShopJobsTest.click(routers, "5G Home Router");
        runFor(500);
        routers.findViewById(R.id.btn1).performClick();
        Activity promos = waitForNextActivity();
        promos.findViewById(R.id.viewCashback).findViewById(R.id.viewClick).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAct).performClick();
        Activity contact = waitForNextActivity();
        ((EditText) contact.findViewById(R.id.edtMobileNumber)).setText("36123456");
        contact.findViewById(R.id.btn1).performClick();

        Activity almostDone = waitForNextActivity();
        assertEquals(ActivityEkyc2AlmostDone.class, almostDone.getClass());
        String session = almostDone.getIntent().getStringExtra("SESSIONID");
        BroadbandEndpoints.Choice line = BroadbandEndpoints.inCart(backend.store, "session:" + session);
        assertEquals("HBB-R1", line.router.productId);
        assertTrue(line.cashback);
        assertEquals("36123456", line.contactNumber);
    }
}
