/*
 * Drives the main screen's home under Robolectric, signed in as a seeded prepaid or postpaid line,
 * and checks what the account summary shows, how the line sheet switches lines, and how drags and
 * taps on the top bar move the content beneath it. Tests that change the backend's answers or its
 * stored line do so in place and put the original back in a finally block, so later tests see the
 * seeded data. Gestures are raw MotionEvents given to the window's decor view, with the main
 * looper idled after each step so layout and bar changes land before the next check.
 */
package com.selnenia.vivabahrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.feature.accountsummary.element.SheetAccSumPrepaidRecharge;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/** Home: the account summary of the signed-in line, and the prepaid recharge sheet. */
public class AccountSummaryTest extends AppTestBase {

    @Test
    public void homeShowsTheLineBalanceAndOpensTheRechargeSheet() {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);

        // the line's balance as the stand-in keeps it now (3.25 BHD when seeded; other tests may spend or recharge)
        String balance = backend.store.accountOfLine(PREPAID).line(PREPAID).balance.setScale(2, java.math.RoundingMode.HALF_UP) + " BHD";
        // The balance is rounded half-up to two decimals (a stored 3.25 gives "3.25 BHD", 3.255
        // would give "3.26 BHD"), and the wait polls because the summary comes from a background
        // request.
        waitUntil(() -> visibleTexts(main).contains(balance), TIMEOUT_MS, "balance not shown: " + visibleTexts(main));
        assertTrue(visibleTexts(main).contains("Hello Sara Ahmed"));

        // The link reaches the running screen through onNewIntent, as a menu item or notification
        // delivers it; the sheet is a dialog, not an activity, so ShadowDialog's latest dialog is
        // checked.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("stcbh://open?n=rechargesheet")));
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SheetAccSumPrepaidRecharge
                && ShadowDialog.getLatestDialog().isShowing(), TIMEOUT_MS, "recharge sheet not shown");
    }

    @Test
    public void prepaidLineDetailsArrowOpensItsDetailsWithTheRoamingRow() {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);
        View arrow = main.findViewById(R.id.ivLineExpandArrowDown);
        // The arrow gets its click listener only after the line data loads, so waiting for
        // visibility alone could click a view that does nothing.
        waitUntil(() -> arrow.isShown() && arrow.hasOnClickListeners(), TIMEOUT_MS, "no details arrow: " + visibleTexts(main));

        arrow.performClick();
        // Nothing is idled after the click, so the row must show within the click handler itself.
        assertTrue(main.findViewById(R.id.clRoamingPayg).isShown());
    }

    @Test
    public void choosingAnotherLineShowsItsSummary() {
        ActivityMainScreen main = chooseTheOtherPostpaidLine();
        TextView msisdn = main.findViewById(R.id.txtMSISDN);

        waitUntil(() -> "36000002".contentEquals(msisdn.getText()), TIMEOUT_MS, "line not changed: " + visibleTexts(main));
    }

    /** Opens the postpaid line's main screen and chooses its other line, 36000002, in the line sheet. */
    private ActivityMainScreen chooseTheOtherPostpaidLine() {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, POSTPAID, POSTPAID_PASSWORD);
        TextView msisdn = main.findViewById(R.id.txtMSISDN);
        // Both the signed-in number and the select control must be shown before the sheet can
        // offer the other line.
        waitUntil(() -> POSTPAID.contentEquals(msisdn.getText()) && main.findViewById(R.id.txtSelect).isShown(), TIMEOUT_MS, "no line choice");

        main.findViewById(R.id.txtSelect).performClick();
        // Each row of the newest dialog carries its StcLine as the tag of its llLineInfo view;
        // rows without such a tag are skipped.
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup lines = sheet.findViewById(R.id.llLines);
        for (int i = 0; i < lines.getChildCount(); i++) {
            View line = lines.getChildAt(i).findViewById(R.id.llLineInfo);
            if (line != null && line.getTag() instanceof StcLine && "36000002".equals(((StcLine) line.getTag()).getMsisdnStripped())) line.performClick();
        }
        // The choice takes effect only on confirm; a row click alone changes nothing on the main
        // screen.
        sheet.findViewById(R.id.btnConfirm).performClick();
        return main;
    }

    /** The first line's reconnection status, answered only after the user chose another line, leaves the chosen line's plan on the card. */
    @Test
    public void aLateReconnectionStatusOfTheEarlierLineLeavesTheChosenLinesPlan() {
        // lineChosen holds back the earlier line's answer; earlierAnswered tells the test that
        // answer has gone out.
        CountDownLatch lineChosen = new CountDownLatch(1), earlierAnswered = new CountDownLatch(1);
        // backend.on installs a handler and returns the one it replaces; the array lets the lambda
        // delegate to that replaced handler, and the finally block reinstalls it.
        BackendServer.Endpoint[] status = new BackendServer.Endpoint[1];
        // the status of the line shown first (asked for without a number) is answered only once the other line is chosen
        status[0] = backend.on("summary/line-reconnection-status", r -> {
            // A request that names an msisdn is for the chosen line and is answered at once; only
            // the request without one is held.
            if (r.param("msisdn") != null) return status[0].handle(r);
            // The hold ends after TIMEOUT_MS even if the latch is never counted down, so the
            // request is answered in any case.
            lineChosen.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            try {
                return status[0].handle(r);
            } finally {
                // Counted down in finally so the test learns the answer was delivered even if the
                // handler throws.
                earlierAnswered.countDown();
            }
        });
        try {
            ActivityMainScreen main = chooseTheOtherPostpaidLine();
            // The plan title is read through the viewMyPlan field of the object MainScreenTest.top
            // returns, since no id reaches it from the activity.
            java.util.function.Supplier<String> planName = () -> ((TextView) ReflectionHelpers.<View>getField(MainScreenTest.top(main), "viewMyPlan")
                    .findViewById(R.id.txtTitle)).getText().toString();
            waitUntil(() -> "Home Broadband 25".equals(planName.get()), TIMEOUT_MS, "chosen line's plan not shown: " + planName.get());

            // Released only once the chosen line's plan shows, so the earlier line's status
            // arrives after the switch.
            lineChosen.countDown();
            waitUntil(() -> earlierAnswered.getCount() == 0, TIMEOUT_MS, "the earlier status was not answered");
            // Gives the main looper time to apply the late answer; the assertion then proves it
            // left the chosen line's plan alone.
            runFor(1500);
            assertEquals("Home Broadband 25", planName.get());
        } finally {
            // Counted again here so a failure before the release does not leave the held request
            // blocking for the full timeout.
            lineChosen.countDown();
            backend.on("summary/line-reconnection-status", status[0]);
        }
    }

    /** A line answered without a status colour shows its status in the app's text colour. */
    @Test
    public void lineStatusWithoutAColourIsShownInTheTextColour() {
        // The stored line is changed in place; its colour is kept and restored in finally so later
        // tests see the seeded value.
        backend.Account.Line line = backend.store.accountOfLine(PREPAID).line(PREPAID);
        String colour = line.statusColor;
        line.statusColor = null;
        try {
            ActivityMainScreen main = MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);
            TextView status = main.findViewById(R.id.txtLineStatusValue);
            waitUntil(() -> main.findViewById(R.id.llQuickServices) != null && main.findViewById(R.id.llQuickServices).isShown(), TIMEOUT_MS, "home not loaded");
            assertEquals("Active", status.getText().toString());
            // With no colour in the answer, the status must use the colortext resource.
            assertEquals(main.getColor(R.color.colortext), status.getCurrentTextColor());
        } finally {
            line.statusColor = colour;
        }
    }

    /** A bottom banner answered without its colours is drawn in the default white text on the pink button. */
    @Test
    public void bottomBannerWithoutColoursUsesTheDefaultColours() {
        BackendServer.Endpoint[] home = new BackendServer.Endpoint[1];
        // The wrapper takes the original home answer and replaces its banners with one banner that
        // has no colour fields; JSONObject.put returns the object, so the calls chain.
        home[0] = backend.on("summary/home", r -> ((org.json.JSONObject) home[0].handle(r)).put("banners", new org.json.JSONArray()
                .put(new org.json.JSONObject().put("title", "Switch to eSIM").put("subtitle", "In a few taps")
                        .put("background_image", "https://cdn.operator.example/banners/esim.png").put("cta_label", "Start"))));
        try {
            ActivityMainScreen main = MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);
            waitUntil(() -> visibleTexts(main).contains("Switch to eSIM"), TIMEOUT_MS, "banner not shown: " + visibleTexts(main));
            View banner = ReflectionHelpers.getField(MainScreenTest.top(main), "viewBottomBanners");
            // Title and button both falling back to white shows the defaults apply to each text
            // separately.
            assertEquals(main.getColor(R.color.colorwhite), ((TextView) banner.findViewById(R.id.txtTitle)).getCurrentTextColor());
            assertEquals(main.getColor(R.color.colorwhite), ((TextView) banner.findViewById(R.id.txtButton)).getCurrentTextColor());
        } finally {
            backend.on("summary/home", home[0]);
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h900dp") // room below the top bar to start a drag on the content
    public void aSteadyDragCollapsesTheTopBarOnceAndBackExpandsItOnce() {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, POSTPAID, POSTPAID_PASSWORD);
        View expanded = main.findViewById(R.id.llLineTitleSpacing), content = main.findViewById(R.id.svContent), bar = main.findViewById(R.id.llFloatingBar);
        waitUntil(() -> main.findViewById(R.id.clQuickServices) != null && main.findViewById(R.id.clQuickServices).isShown(), TIMEOUT_MS, "home not loaded");

        // The drag starts 10 px above the content's bottom edge and moves 400 px up; for content
        // at y 200 and 700 px high it runs from 890 to 490 in 100 steps of 4 px.
        int[] at = new int[2];
        content.getLocationInWindow(at);
        float end = at[1] + content.getHeight() - 10;
        // Exactly one change means the bar collapsed once and did not flicker back while the
        // finger kept moving.
        assertEquals(1, dragFlips(main, expanded, end, end - 400));
        assertFalse(expanded.isShown());
        bar.getLocationInWindow(at);
        // The return drag starts 10 px below the bar, so it begins on the content and not on the
        // bar itself.
        float belowBar = at[1] + bar.getHeight() + 10;
        assertEquals(1, dragFlips(main, expanded, belowBar, belowBar + 400));
        assertTrue(expanded.isShown());
    }

    @Test
    public void aFingerOnTheTopBarOpensNothingScrolledUnderIt() {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, POSTPAID, POSTPAID_PASSWORD);
        waitUntil(() -> main.findViewById(R.id.llQuickServices) != null && main.findViewById(R.id.llQuickServices).isShown(), TIMEOUT_MS, "home not loaded");
        View tile = ((ViewGroup) main.findViewById(R.id.llQuickServices)).getChildAt(0), label = main.findViewById(R.id.txtLineSubtitle);

        // the first quick service scrolled under the bar's "Including VAT" line, which a finger then touches beside its text
        // (a scroll may collapse the bar, which moves that line: aligned again until it stays)
        int[] tileAt = new int[2], labelAt = new int[2];
        for (int i = 0; i < 3; i++) {
            tile.getLocationInWindow(tileAt);
            label.getLocationInWindow(labelAt);
            // Scrolls by the gap between the tile's centre and the label's centre; a tile centred
            // at 600 and a label centred at 150 give scrollBy(0, 450).
            main.findViewById(R.id.svContent).scrollBy(0, tileAt[1] + tile.getHeight() / 2 - labelAt[1] - label.getHeight() / 2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        tile.getLocationInWindow(tileAt);
        label.getLocationInWindow(labelAt);
        float x = tileAt[0] + tile.getWidth() / 2f, y = labelAt[1] + label.getHeight() / 2f;
        // The touch point must fall inside the tile, so a tap that got through the bar would open
        // the tile's screen.
        assertTrue(y > tileAt[1] && y < tileAt[1] + tile.getHeight());
        View root = main.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        runFor(1000);
        // No started activity means the bar kept the touch from the tile scrolled under it.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aDragThatStartsOnTheTopBarScrollsTheHomeAndPullsItToRefresh() {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, POSTPAID, POSTPAID_PASSWORD);
        waitUntil(() -> main.findViewById(R.id.llQuickServices) != null && main.findViewById(R.id.llQuickServices).isShown(), TIMEOUT_MS, "home not loaded");
        View content = main.findViewById(R.id.svContent), label = main.findViewById(R.id.txtLineSubtitle);

        // a finger put on the bar beside its "Including VAT" line, dragged up, then down past the top
        int[] at = new int[2];
        label.getLocationInWindow(at);
        // Only the gesture is wanted here; the count of bar changes is ignored.
        dragFlips(main, label, at[1] + label.getHeight() / 2f, at[1] - 150);
        assertTrue(content.getScrollY() > 0);
        label.getLocationInWindow(at);
        // Measured again because the first drag may have moved the label; 300 px down pulls past
        // the top, which brings the scroll back to 0 and starts a refresh.
        dragFlips(main, label, at[1] + label.getHeight() / 2f, at[1] + 300);
        assertEquals(0, content.getScrollY());
        assertTrue(((SwipeRefreshLayout) main.findViewById(R.id.swiperefresh)).isRefreshing());
    }

    /** The content hidden under the open line panel stays put, so the bar does not collapse over the panel's arrow. */
    @Test
    public void aDragOnTheTopBarWhileTheLinePanelIsOpenMovesNothingAndItsArrowClosesIt() {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);
        waitUntil(() -> main.findViewById(R.id.llQuickServices) != null && main.findViewById(R.id.llQuickServices).isShown(), TIMEOUT_MS, "home not loaded");
        View content = main.findViewById(R.id.svContent), label = main.findViewById(R.id.txtLineSubtitle), arrow = main.findViewById(R.id.ivLineExpandArrow);
        // The tap goes through the root view, so it reaches the arrow as a real finger would and
        // opens the line panel.
        tap(arrow);
        int[] at = new int[2];
        label.getLocationInWindow(at);
        dragFlips(main, label, at[1] + label.getHeight() / 2f, at[1] - 400);
        // Scroll left at 0 means the drag on the bar did not move the content hidden under the
        // panel.
        assertEquals(0, content.getScrollY());
        tap(arrow);
        // The second tap on the arrow closes the panel, and the content shows again.
        assertTrue(content.isShown());
    }

    /** A finger dragged steadily from y0 to y1 in 4 px steps; the number of times the bar changed while it moved. */
    private static int dragFlips(ActivityMainScreen main, View expanded, float y0, float y1) {
        View root = main.getWindow().getDecorView();
        // A quarter of the width keeps the finger away from the centre and the edges of the
        // screen.
        float x = root.getWidth() / 4f;
        boolean was = expanded.isShown();
        int flips = 0;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y0, 0));
        // Steps are the distance divided by 4, truncated: 400 px gives 100 moves and 150 px gives
        // 37, so an uneven distance stops short of y1 until the up event.
        for (int i = 1, steps = (int) Math.abs(y1 - y0) / 4; i <= steps; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + 16L * i, MotionEvent.ACTION_MOVE, x, y0 + Math.signum(y1 - y0) * 4 * i, 0));
            // Idling after each move lets the bar's change take effect before it is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // Each change of visibility counts once, and was follows it so a later change back
            // counts again.
            if (expanded.isShown() != was) { flips++; was = !was; }
        }
        // The up comes 3200 ms after the down, later than every move as long as there are fewer
        // than 200 steps.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 16L * 200, MotionEvent.ACTION_UP, x, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return flips;
    }
}
