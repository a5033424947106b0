/*
 * Tests that follow the postpaid line's bill nudges to the plan screens they open and check the
 * store once a change goes through. The fields keep the line's plan name and contract end from
 * before the test, and the @After method puts both back. openNudge waits for a nudge whose text
 * starts with the given word, taps its clickable area and waits until the plan screen it opens
 * shows its buttons. One test arrives from the main screen's nudge card, the other from the menu
 * entry "nudges".
 */
package com.selnenia.vivabahrain.feature.billnudging;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.billnudging.multinudge.ActivityNudges;

import org.junit.After;
import org.junit.Test;

import java.time.LocalDate;

import backend.Account;
import backend.PlanEndpoints;

/** The bill nudges of the postpaid line (its plan's upgrade, its contract's renewal) and the plan changes they lead to. */
public class BillNudgesTest extends AppTestBase {

    private final Account.Line line = backend.store.account(POSTPAID).line(POSTPAID);
    private final String plan = line.planName;
    /**
     * The contract end date is read from the store's contract map, keyed by the line's number.
     */
    private final LocalDate contractEnd = PlanEndpoints.contracts(backend.store).get(POSTPAID);

    @After
    public void putThePlanBack() {
        line.planName = plan;
        PlanEndpoints.contracts(backend.store).put(POSTPAID, contractEnd);
    }

    /** Taps the nudge of the list whose text starts with this word and returns the plan screen it opens. */
    private Activity openNudge(Activity nudges, String word) {
        LinearLayout list = nudges.findViewById(R.id.llNudges);
        View[] nudge = new View[1];
        waitUntil(() -> {
            // The loop does not stop at a match, so if several nudges start with the word, the
            // last one is tapped.
            for (int i = 0; i < list.getChildCount(); i++)
                if (((TextView) list.getChildAt(i).findViewById(R.id.txtContent)).getText().toString().startsWith(word))
                    nudge[0] = list.getChildAt(i).findViewById(R.id.llClickable);
            return nudge[0] != null;
        }, TIMEOUT_MS, "no " + word + " nudge");
        nudge[0].performClick();
        Activity planScreen = waitForNextActivity();
        // The buttons become visible once the plan screen has loaded the plan.
        waitUntil(() -> planScreen.findViewById(R.id.llButtons).getVisibility() == View.VISIBLE, TIMEOUT_MS, "no plan shown");
        return planScreen;
    }

    @Test
    public void upgradeNudgeOnTheMainScreenUpgradesThePlanOnceTheTermsAreAccepted() {
        ActivityMainScreen main = openMainScreen(POSTPAID, POSTPAID_PASSWORD);
        // the nudge card's own clickable (other home cards hold a view of that id too)
        waitUntil(() -> main.findViewById(R.id.viewNudge1) != null, TIMEOUT_MS, "no nudges on the main screen");
        ((View) main.findViewById(R.id.viewNudge1).getParent()).findViewById(R.id.viewClickable).performClick();
        Activity nudges = waitForNextActivity();
        assertEquals(ActivityNudges.class, nudges.getClass());
        Activity upgrade = openNudge(nudges, "Upgrade");
        assertEquals(ActivityPlanUpgrade.class, upgrade.getClass());

        // The terms are not accepted yet: the error shows and nothing is asked of the backend.
        upgrade.findViewById(R.id.btn1).performClick();
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.txtPlanDisclaimerError).getVisibility());
        // Half a second gives any request time to reach the backend, so an unchanged plan shows
        // that none was sent.
        runFor(500);
        assertEquals(plan, line.planName);

        // Tapping the disclaimer row accepts the terms the first tap lacked.
        upgrade.findViewById(R.id.llPlanDisclaimer).performClick();
        upgrade.findViewById(R.id.btn1).performClick();
        assertEquals(ActivityAccountSummaryNudgeSuccess.class, waitForNextActivity().getClass());
        // The plan name in the store is now the upgrade's plan.
        assertEquals("Postpaid 25", line.planName);
    }

    @Test
    public void renewalNudgeOfTheMenuRenewsTheContract() {
        Activity nudges = openFromMainScreen(POSTPAID, POSTPAID_PASSWORD, "nudges");
        assertEquals(ActivityNudges.class, nudges.getClass());
        Activity renewal = openNudge(nudges, "Your contract");
        assertEquals(ActivityPlanRenewal.class, renewal.getClass());

        // Unlike the upgrade test, the terms are accepted before the first tap.
        renewal.findViewById(R.id.llPlanDisclaimer).performClick();
        renewal.findViewById(R.id.btn1).performClick();
        assertEquals(ActivityAccountSummaryNudgeSuccess.class, waitForNextActivity().getClass());
        // Renewal moves the contract end 12 months past the end recorded before the test.
        assertEquals(contractEnd.plusMonths(12), PlanEndpoints.contracts(backend.store).get(POSTPAID));
    }
}
