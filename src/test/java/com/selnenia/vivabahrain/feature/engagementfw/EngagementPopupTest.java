/*
 * Seeds a pop-up with an add-on offer for the postpaid line's payment screen, opens bill payment
 * and takes the pop-up's action. The add-on must then be active, and the pop-up must be marked
 * answered and left out of the line's engagement data. The @After method removes both the add-on
 * and the seeded pop-up, so the shared store is as it was before the test.
 */
package com.selnenia.vivabahrain.feature.engagementfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.engagementfw.ui.SheetPopup;
import com.selnenia.vivabahrain.feature.payment.ActivityBillPayment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backend.AddonEndpoints;

/** Engagement pop-ups: one offered on the bill payment screen shows when the screen opens, and its action is taken once. */
public class EngagementPopupTest extends AppTestBase {

    @After
    public void giveBackTheAddon() {
        // Removed whether or not the test got far enough to activate it.
        AddonEndpoints.lineAddons(backend.store, POSTPAID).active.remove("ADD-DATA-5");
        AddonEndpoints.popups(backend.store).remove("P-pay");
    }

    @Test
    public void popUpOfTheBillPaymentScreenActivatesItsOffer() throws Exception {
        // The third argument, "payment", places the pop-up on the bill payment screen; the fourth
        // is the text later expected in the sheet's txtText2.
        AddonEndpoints.Popup popup = new AddonEndpoints.Popup("P-pay", POSTPAID, "payment", "Double your data", "Get 5 GB");
        popup.offerPartCode = "ADD-DATA-5";
        // Keyed by its own id, so the @After removal of "P-pay" finds it.
        AddonEndpoints.popups(backend.store).put(popup.id, popup);
        Activity bills = openFromMainScreen(POSTPAID, POSTPAID_PASSWORD, "billpaymentmypostpaid");
        assertTrue(bills instanceof ActivityBillPayment);

        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SheetPopup && ShadowDialog.getLatestDialog().isShowing(),
                TIMEOUT_MS, "no pop-up on the bill payment screen");
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Double your data", ((TextView) sheet.findViewById(R.id.txtText2)).getText().toString());
        sheet.findViewById(R.id.btn2).performClick();

        // The sheet closing marks the end of the action, so the add-on is checked only after it.
        waitUntil(() -> !sheet.isShowing(), TIMEOUT_MS, "the pop-up stayed open");
        assertTrue(AddonEndpoints.lineAddons(backend.store, POSTPAID).active.containsKey("ADD-DATA-5"));
        // shown once: answered, it is offered no more
        assertTrue(popup.answered);
        // The answered pop-up leaves the popups array in the line's engagement response empty.
        assertFalse(AddonEndpoints.engagement(backend.store, POSTPAID).getJSONArray("popups").length() > 0);
    }
}
