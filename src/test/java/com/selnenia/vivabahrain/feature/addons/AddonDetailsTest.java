package com.selnenia.vivabahrain.feature.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.addons.revamp.element.BottomSheetDialogAddonDetails;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonAvailable;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.HashMap;

import backend.Account;
import backend.AddonEndpoints;

/** Add-on details: the sheet activates an add-on of the line's list and deactivates an active one; an active add-on is not activated again. */
public class AddonDetailsTest extends AppTestBase {

    private final Account.Line prepaid = backend.store.account(PREPAID).line(PREPAID);
    private final Account.Line postpaid = backend.store.account(POSTPAID).line(POSTPAID);
    private final BigDecimal balance = prepaid.balance, due = postpaid.amountDue;

    /** Gives the seeded lines their balance, bill and add-ons back (the other tests read them). */
    @After
    public void giveTheLinesBack() {
        prepaid.balance = balance;
        postpaid.amountDue = due;
        AddonEndpoints.lineAddons(backend.store, PREPAID).active.clear();
        AddonEndpoints.lineAddons(backend.store, POSTPAID).active.clear();
    }

    @Test
    public void sheetActivatesAnAddonOfTheLinesList() {
        signIn(PREPAID, PREPAID_PASSWORD);
        StcAddonAvailable addon = availableAddon("ADD-DATA-5");
        assertFalse(addon.isActive());
        ActionBarActivityBase host = (ActionBarActivityBase) startActivity(new Intent(RuntimeEnvironment.getApplication(),
                ActivitySTCAddonsAddonFailed.class).putExtra("ERROR_DESC", ""));
        String[] outcome = new String[1];

        BottomSheetDialogAddonDetails sheet = new BottomSheetDialogAddonDetails(host, BottomSheetDialogAddonDetails.Source.ADDONS, PREPAID, true, 3.25);
        sheet.display(addon, new HashMap<>(), new Outcome(outcome));
        sheet.findViewById(R.id.btnAddonAct).performClick();
        waitUntil(() -> outcome[0] != null, TIMEOUT_MS, "the sheet never reported the activation");

        assertEquals("activated", outcome[0]);
        assertFalse(sheet.isShowing());
        assertTrue(AddonEndpoints.lineAddons(backend.store, PREPAID).active.containsKey("ADD-DATA-5"));
        assertTrue(availableAddon("ADD-DATA-5").isActive());
    }

    @Test
    public void sheetDeactivatesAnActiveAddonOnceConfirmed() {
        signIn(PREPAID, PREPAID_PASSWORD);
        assertTrue(DataAccess.getInstance().activateAddonNative(PREPAID, "ADD-INTL-60", true).succeeded());
        StcAddonAvailable addon = availableAddon("ADD-INTL-60");
        assertTrue(addon.isActive());
        ActionBarActivityBase host = (ActionBarActivityBase) startActivity(new Intent(RuntimeEnvironment.getApplication(),
                ActivitySTCAddonsAddonFailed.class).putExtra("ERROR_DESC", ""));
        String[] outcome = new String[1];

        BottomSheetDialogAddonDetails sheet = new BottomSheetDialogAddonDetails(host, BottomSheetDialogAddonDetails.Source.ADDONS, PREPAID, true, 3.25);
        sheet.display(addon, new HashMap<>(), new Outcome(outcome));
        sheet.findViewById(R.id.btnAddonAct).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        waitUntil(() -> outcome[0] != null, TIMEOUT_MS, "the sheet never reported the deactivation");

        assertEquals("deactivated", outcome[0]);
        assertFalse(AddonEndpoints.lineAddons(backend.store, PREPAID).active.containsKey("ADD-INTL-60"));
    }

    @Test
    public void activeAddonIsNotActivatedAgain() {
        signIn(POSTPAID, POSTPAID_PASSWORD);
        DataResult first = DataAccess.getInstance().activateAddonNative(POSTPAID, "ADD-ROAM-GCC", true);
        DataResult second = DataAccess.getInstance().activateAddonNative(POSTPAID, "ADD-ROAM-GCC", true);

        assertTrue(first.succeeded());
        assertTrue(second.failedWithApiError());
        assertEquals("Already active", second.getApiError().errorTitle);
    }

    private StcAddonAvailable availableAddon(String partCode) {
        ParseProvider.AddonsCategoriesResult result = (ParseProvider.AddonsCategoriesResult)
                DataAccess.getInstance().getAddonsCategoriesNative(PREPAID, new HashMap<>(), true).getData();
        for (StcAddonAvailable addon : result.allAddons) if (addon.getPartCode().equals(partCode)) return addon;
        StcAddonAvailable active = result.mapAddonsActive.get(partCode);
        if (active != null) return active;
        throw new AssertionError(partCode + " is not in the line's add-ons");
    }

    /** What the add-ons tab does with the sheet's outcome, noted. */
    private static class Outcome implements BottomSheetDialogAddonDetails.IBottomSheetDialogAddonDetails {
        private final String[] outcome;

        Outcome(String[] outcome) {
            this.outcome = outcome;
        }

        @Override public void onActivateRequested(StcAddon addon) { outcome[0] = "activated"; }
        @Override public void onDeActivateRequested(StcAddon addon) { outcome[0] = "deactivated"; }
        @Override public void onActivateRequestFailed(DataResult result) { outcome[0] = "activation failed"; }
        @Override public void onDeActivateRequestFailed(DataResult result) { outcome[0] = "deactivation failed"; }
        @Override public void onNotEnoughPrepaidBalance() { outcome[0] = "balance"; }
        @Override public void onDismissed() { }
    }
}
