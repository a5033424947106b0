/*
 * Seeds spin offers for the prepaid line in the shared backend store and drives the app through
 * them. The tests cover a wheel on the recharge screen, a telco prize activated from its result
 * sheet, and an already played rewards prize listed on the wins screen. Each test signs in through
 * the main screen and opens a native screen by its key. It then reads Robolectric's latest dialog
 * to see which sheet is up.
 */
package com.selnenia.vivabahrain.feature.engagementfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.MainScreenTest;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementData;
import com.selnenia.vivabahrain.feature.engagementfw.spintowin.ramadan.ui.ActivitySpinRamadanPrizes;
import com.selnenia.vivabahrain.feature.engagementfw.spintowin.ramadan.ui.prompt.SheetSpinResultTelco;
import com.selnenia.vivabahrain.feature.engagementfw.spintowin.ui.SheetSpinResult;
import com.selnenia.vivabahrain.feature.engagementfw.spintowin.ui.SheetSpinToWin;
import com.selnenia.vivabahrain.feature.recharge.ActivityRecharge;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backend.AddonEndpoints;

/**
 * Spin to win: a wheel offered on the recharge screen is spun once and lands on its prize; a telco prize is activated
 * from its result; won rewards are listed.
 */
public class SpinToWinTest extends AppTestBase {

    @Test
    public void wheelOfTheRechargeScreenIsSpunOnce() {
        // The fourth argument sets the prize kind: "bau" here ends on SheetSpinResult, while
        // "telco" in the next test ends on SheetSpinResultTelco.
        AddonEndpoints.Spin spin = new AddonEndpoints.Spin("S-recharge", PREPAID, "recharge3", "bau", "500 MB data");
        AddonEndpoints.spins(backend.store).put(spin.id, spin);
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);
        // Uses the current profile, which the sign-in just set.
        main.openNativeScreen("rechargemyprepaid", DataAccess.getInstance().getCurrentProfile());
        Activity recharge = waitForNextActivity();
        assertTrue(recharge instanceof ActivityRecharge);

        // The wheel is offered as the recharge screen opens, with no tap needed.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SheetSpinToWin && ShadowDialog.getLatestDialog().isShowing(),
                TIMEOUT_MS, "no wheel offered");
        Dialog wheel = ShadowDialog.getLatestDialog();
        // btn1 spins the wheel.
        wheel.findViewById(R.id.btn1).performClick();

        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SheetSpinResult && ShadowDialog.getLatestDialog().isShowing(),
                TIMEOUT_MS, "no result after the spin");
        assertEquals("500 MB data", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtSuccessHeader)).getText().toString());
        // A spun wheel is marked played in the backend, and the app's cached spins for the
        // recharge screen are empty, so the wheel is not offered again.
        assertTrue(spin.played);
        assertTrue(DataAccess.getInstance().getCashedEngagementSpins(PREPAID, EngagementData.Screen.RECHARGE).isEmpty());
    }

    @Test
    public void telcoPrizeIsActivatedFromItsResult() {
        AddonEndpoints.Spin spin = new AddonEndpoints.Spin("S-telco", PREPAID, "recharge3", "telco", "Data 5 GB");
        spin.offerPartCode = "ADD-DATA-5";
        AddonEndpoints.spins(backend.store).put(spin.id, spin);
        // Removed first, so the later containsKey check can only pass if this prize activated it.
        AddonEndpoints.lineAddons(backend.store, PREPAID).active.remove("ADD-DATA-5");
        try {
            ActivityMainScreen main = MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);
            main.openNativeScreen("rechargemyprepaid", DataAccess.getInstance().getCurrentProfile());
            // The recharge screen itself is not asserted here; only the sheets on top of it
            // matter.
            waitForNextActivity();
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SheetSpinToWin && ShadowDialog.getLatestDialog().isShowing(),
                    TIMEOUT_MS, "no wheel offered");
            ShadowDialog.getLatestDialog().findViewById(R.id.btn1).performClick();

            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SheetSpinResultTelco && ShadowDialog.getLatestDialog().isShowing(),
                    TIMEOUT_MS, "no result after the spin");
            Dialog result = ShadowDialog.getLatestDialog();
            assertEquals("Data 5 GB", ((TextView) result.findViewById(R.id.txtSuccessHeader)).getText().toString());
            // On a telco result, btn1 reads Activate now, and its click activates the add-on; the
            // sheet closing shows that the activation has finished.
            assertEquals("Activate now", ((TextView) result.findViewById(R.id.btn1)).getText().toString());
            result.findViewById(R.id.btn1).performClick();
            waitUntil(() -> !result.isShowing(), TIMEOUT_MS, "the prize was not activated");
            assertTrue(AddonEndpoints.lineAddons(backend.store, PREPAID).active.containsKey("ADD-DATA-5"));
        } finally {
            // the add-ons tab's tests expect the line without it
            AddonEndpoints.lineAddons(backend.store, PREPAID).active.remove("ADD-DATA-5");
        }
    }

    @Test
    public void wonRewardsAreListedUnderMyWins() {
        // Already played, so it appears as a won prize. merchantId is set so the listed prize
        // carries a merchant, and the test expects City Cinema to show.
        AddonEndpoints.Spin spin = new AddonEndpoints.Spin("S-wins", PREPAID, "homepage", "rewards", "Cinema ticket");
        spin.merchantId = "M200";
        spin.played = true;
        AddonEndpoints.spins(backend.store).put(spin.id, spin);
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);
        main.openNativeScreen("mynontelcowins", DataAccess.getInstance().getCurrentProfile());
        Activity wins = waitForNextActivity();
        assertTrue(wins instanceof ActivitySpinRamadanPrizes);
        // Waits first for the screen's heading and then for the prize's own text, which is not the
        // spin's prize name "Cinema ticket".
        waitUntil(() -> visibleTexts(wins).contains("My wins"), TIMEOUT_MS, "wins not loaded: " + visibleTexts(wins));
        waitUntil(() -> visibleTexts(wins).contains("One free ticket"), TIMEOUT_MS, "prize not listed: " + visibleTexts(wins));
        assertTrue(visibleTexts(wins).contains("City Cinema"));
    }
}
