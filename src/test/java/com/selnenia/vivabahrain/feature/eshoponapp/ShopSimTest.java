package com.selnenia.vivabahrain.feature.eshoponapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.MainScreenTest;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.ActivityESimIaDelivery;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.fragment.FragmentEoaHomepage;
import com.selnenia.vivabahrain.feature.tra.contracts.element.SheetContractDetails;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.ShopEndpoints;

/** A SIM ordered from the shop tab: SIM kind, plan, number, how the SIM comes, then the cart. */
public class ShopSimTest extends AppTestBase {

    @Before
    public void emptyShop() {
        ShopEndpoints.carts(backend.store).clear();
        ShopEndpoints.reservedNumbers(backend.store).clear();
    }

    /** From the shop tab's "Order a SIM" to the screen that asks how the SIM comes, with the number offered. */
    private Activity orderPostpaidSim(String[] number) {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, POSTPAID, POSTPAID_PASSWORD);
        main.findViewById(R.id.llTabTwo).performClick();
        waitUntil(() -> MainScreenTest.top(main) instanceof FragmentEoaHomepage && visibleTexts(main).contains("Order a SIM"),
                TIMEOUT_MS, "shop not shown: " + visibleTexts(main));
        ShopJobsTest.click(main, "Order a SIM");
        Activity simTypes = waitForNextActivity();
        assertEquals(ActivityEoaSimTypes.class, simTypes.getClass());
        simTypes.findViewById(R.id.llVoiceSim).performClick();
        Activity plans = waitForNextActivity();
        assertEquals(ActivityEoaPlans.class, plans.getClass());
        waitUntil(() -> visibleTexts(plans).contains("Postpaid 25"), TIMEOUT_MS, "no postpaid plans: " + visibleTexts(plans));
        assertTrue(visibleTexts(plans).contains("12 months"));
        ShopJobsTest.click(plans, "Get this plan");
        Activity numbers = waitForNextActivity();
        assertEquals(ActivityEoaNumbers.class, numbers.getClass());
        TextView offered = numbers.findViewById(R.id.txtNumberSelected);
        waitUntil(() -> offered.getText().length() == 8, TIMEOUT_MS, "no number offered");
        number[0] = offered.getText().toString();
        numbers.findViewById(R.id.btnContinue).performClick();
        Activity delivery = waitForNextActivity();
        assertEquals(ActivityESimIaDelivery.class, delivery.getClass());
        return delivery;
    }

    @Test
    public void postpaidSimOrderedToTheCart() {
        String[] number = new String[1];
        Activity delivery = orderPostpaidSim(number);
        delivery.findViewById(R.id.viewPhysicalDelivery).findViewById(R.id.viewClick).performClick();
        Activity cart = waitForNextActivity();
        assertEquals(ActivityEoaCart.class, cart.getClass());
        assertEquals("account:" + POSTPAID, ShopEndpoints.reservedNumbers(backend.store).get(number[0]));
        assertEquals(1, ShopEndpoints.cart(backend.store, "account:" + POSTPAID).items.size());
        // the new postpaid plan's contract summary: its monthly rental with VAT (15.000 + 10%), period and number
        waitUntil(() -> visibleTexts(cart).contains("View contract summary"), TIMEOUT_MS, "no contract summary link: " + visibleTexts(cart));
        ShopJobsTest.click(cart, "View contract summary");
        Dialog contract = ShadowDialog.getLatestDialog();
        assertTrue(contract instanceof SheetContractDetails && contract.isShowing());
        assertEquals("Postpaid 15", ((TextView) contract.findViewById(R.id.txtPlanName)).getText().toString());
        LinearLayout rows = contract.findViewById(R.id.llPlan);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) values.add(((TextView) rows.getChildAt(i).findViewById(R.id.txtValue)).getText().toString());
        assertEquals(List.of("BHD 15.000 / month", "BHD 16.500 / month", "12 months", number[0]), values);
    }

    @Test
    public void numberTakenMeanwhileIsRefused() {
        String[] number = new String[1];
        Activity delivery = orderPostpaidSim(number);
        // another customer reserves the offered number first
        ShopEndpoints.reservedNumbers(backend.store).put(number[0], "session:another-customer");
        delivery.findViewById(R.id.viewPhysicalDelivery).findViewById(R.id.viewClick).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), TIMEOUT_MS, "no refusal");
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals(delivery.getString(R.string.err_ekyc_reservefailed), ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        assertEquals("session:another-customer", ShopEndpoints.reservedNumbers(backend.store).get(number[0]));
        assertTrue(ShopEndpoints.cart(backend.store, "account:" + POSTPAID).items.isEmpty());
    }
}
