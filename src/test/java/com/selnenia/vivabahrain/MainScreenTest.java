/*
 * Exercises the main screen that a signed-in user reaches from the launcher: tab switching and
 * selection, sign-out, and native links that open the inbox, plans, SIMs, terminated lines,
 * add-ons and the trusted-only dialog. openMainScreen signs in through DataAccess, loads the menu,
 * launches the app and steps through the started activities until ActivityMainScreen shows home.
 * openLink then feeds a view intent to onNewIntent and returns the activity that follows. Tests
 * that change the backend store (inbox table, unread count, admin flag) put it back in finally
 * blocks, so later tests start from the same data. Views are found by walking the view tree
 * recursively.
 */
package com.selnenia.vivabahrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Account;
import backend.MainScreenEndpoints;
import com.selnenia.vivabahrain.feature.account.fragment.FragmentAccount;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentMethod;
import com.selnenia.vivabahrain.feature.mainscreen.addons.fragment.FragmentAddons;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.fragment.FragmentNtoMerchants;
import com.selnenia.vivabahrain.feature.myplans.ActivityMp;
import com.selnenia.vivabahrain.feature.myplans.ActivityMpPostpaid;
import com.selnenia.vivabahrain.feature.mysims.ActivityMySIMS;
import com.selnenia.vivabahrain.feature.offers.ActivityOffers;
import com.selnenia.vivabahrain.feature.offers.adapter.AdapterInbox;
import com.selnenia.vivabahrain.feature.notifications.ui.ActivityNotificationDetails;
import com.selnenia.vivabahrain.feature.terminatedlines.ui.ActivityTl;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.feature.guest.ActivityGuestMain;
import com.selnenia.vivabahrain.fragments.FragmentSTCAccountSummary;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** The main screen after login: its five tabs and sign-out. */
public class MainScreenTest extends AppTestBase {

    /** Signs in, then starts the app from its launcher until the main screen shows. */
    public static ActivityMainScreen openMainScreen(AppTestBase test, String msisdn, String password) {
        // a returning user: signed in, with the menu the app keeps, so the launcher opens the main screen
        assertTrue(test.signIn(msisdn, password).succeeded());
        // A failed menu load stops the test here, before the launch, instead of later as a
        // home-screen timeout.
        assertTrue(DataAccess.getInstance().getMenuNative(true, true).succeeded());
        // The launcher's first activity is the splash, and other screens can come before the main
        // screen. The loop takes each next activity until the main screen appears and has no bound
        // of its own.
        Activity activity = test.launchLauncher();
        while (!(activity instanceof ActivityMainScreen)) activity = test.waitForNextActivity();
        ActivityMainScreen main = (ActivityMainScreen) activity;
        // Home counts as shown once the top fragment is the account summary.
        test.waitUntil(() -> top(main) instanceof FragmentSTCAccountSummary, TIMEOUT_MS, "home not shown");
        return main;
    }

    /** Opens one of the app's native links on the main screen (as a push or deep link does) and returns the screen it starts. */
    static Activity openLink(AppTestBase test, ActivityMainScreen main, String link) {
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("stcbh://open?n=" + link)));
        return test.waitForNextActivity();
    }

    /**
     * Returns the last fragment in the support manager's list, or null when there are none.
     * Callers test it with instanceof, so a null result just keeps their wait going.
     */
    public static Fragment top(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    @Test
    public void mainScreenShowsFiveTabsWithHomeSelected() {
        ActivityMainScreen main = openMainScreen(this, PREPAID, PREPAID_PASSWORD);

        // The profile keeps the tab list the server sent, and this test expects five entries.
        assertEquals(5, DataAccess.getInstance().getCurrentProfile().getNavigationTabs().size());
        assertTrue(main.findViewById(R.id.llTabOne).isSelected());
        assertFalse(main.findViewById(R.id.llTabFive).isSelected());
        List<String> texts = visibleTexts(main);
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.nav_account)));
    }

    @Test
    public void signOutLinkLogsOutAndOpensGuestMain() {
        ActivityMainScreen main = openMainScreen(this, PREPAID, PREPAID_PASSWORD);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("stcbh://open?n=logout"));
        main.onNewIntent(link);
        // The one-element array lets the lambda keep the intent it found. getNextStartedActivity
        // removes each intent from Robolectric's queue, so a second call would not return it
        // again. Only the intent is checked; the guest screen is never started.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, TIMEOUT_MS, "nothing opened");

        assertEquals(ActivityGuestMain.class.getName(), next[0].getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(DataAccess.getInstance().getCurrentProfile().isLoggedIn());
    }

    @Test
    public void tabsOpenTheirScreensAndOnlyTheChosenTabIsSelected() {
        ActivityMainScreen main = openMainScreen(this, PREPAID, PREPAID_PASSWORD);

        main.findViewById(R.id.llTabThree).performClick();
        waitUntil(() -> top(main) instanceof FragmentNtoMerchants, TIMEOUT_MS, "rewards not shown");
        assertTrue(main.findViewById(R.id.llTabThree).isSelected());
        assertFalse(main.findViewById(R.id.llTabOne).isSelected());

        main.findViewById(R.id.llTabFive).performClick();
        waitUntil(() -> top(main) instanceof FragmentAccount, TIMEOUT_MS, "account not shown");

        main.findViewById(R.id.llTabOne).performClick();
        waitUntil(() -> top(main) instanceof FragmentSTCAccountSummary, TIMEOUT_MS, "home not shown again");
        assertTrue(main.findViewById(R.id.llTabOne).isSelected());
        // Returning to home must hide the toolbar again, the same state as home's first load.
        assertEquals("the home shows no toolbar, as on its first load", View.GONE, main.findViewById(R.id.toolbar).getVisibility());
        assertFalse(main.findViewById(R.id.llTabThree).isSelected());
    }

    @Test
    public void inboxLinkListsTheAccountsNotifications() {
        ActivityMainScreen main = openMainScreen(this, PREPAID, PREPAID_PASSWORD);

        Activity inbox = openLink(this, main, "inbox");

        assertEquals(ActivityOffers.class, inbox.getClass());
        waitUntil(() -> visibleTexts(inbox).contains("Welcome Sara Ahmed"), TIMEOUT_MS, "inbox: " + visibleTexts(inbox));

        // tap climbs from the matching text to the nearest clickable ancestor, so the whole
        // notification row receives the click.
        tap(inbox, "Welcome Sara Ahmed");
        Activity details = waitForNextActivity();
        assertEquals(ActivityNotificationDetails.class, details.getClass());
        waitUntil(() -> "Welcome Sara Ahmed".contentEquals(((TextView) details.findViewById(R.id.txtTitle)).getText()), TIMEOUT_MS, "details: " + visibleTexts(details));
    }

    @Test
    public void inboxItemsInAppLinkOpensItsPage() {
        Activity inbox = openLink(this, openMainScreen(this, PREPAID, PREPAID_PASSWORD), "inbox");
        waitUntil(() -> visibleTexts(inbox).contains("Welcome Sara Ahmed"), TIMEOUT_MS, "inbox: " + visibleTexts(inbox));
        RecyclerView list = inbox.findViewById(R.id.rvOffersAndNotifications);
        // RecyclerView binds only rows near the visible range, so the last notification's text is
        // not in the view tree until the list scrolls to it.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1); // down to the last notification
        waitUntil(() -> visibleTexts(inbox).contains("Your balance"), TIMEOUT_MS, "inbox: " + visibleTexts(inbox));
        tap(inbox, "Your balance");
        Activity details = waitForNextActivity();
        waitUntil(() -> visibleTexts(details).contains("How to pay"), TIMEOUT_MS, "details: " + visibleTexts(details));
        // The details screen's "How to pay" link must open the in-app web view titled with the
        // link's text.
        tap(details, "How to pay");

        Activity page = waitForNextActivity();
        assertEquals(ActivitySTCWebView.class, page.getClass());
        assertEquals("How to pay", ((TextView) page.findViewById(R.id.txtToolbarTitle)).getText().toString());
    }

    @Test
    public void notificationDeletedFromAnInboxWithoutOffersMakesWayForTheNextOne() {
        // an inbox of four notifications and no offers: three show, the fourth waits behind "view all"
        Account account = backend.store.account(PREPAID);
        // Dropping the account's cached inbox makes inboxOf build a new list from the account,
        // with four unread notifications. Items that are not notifications are then removed from
        // that list. This is the same list the server answers from, so a deletion on the server
        // shrinks it from 4 to 3.
        Map<String, List<MainScreenEndpoints.InboxItem>> inboxes = backend.store.table("inbox");
        inboxes.remove(PREPAID);
        account.unreadNotifications = 4;
        List<MainScreenEndpoints.InboxItem> items = MainScreenEndpoints.inboxOf(backend.store, account);
        items.removeIf(item -> !item.notification);
        try {
            Activity inbox = openLink(this, openMainScreen(this, PREPAID, PREPAID_PASSWORD), "inbox");
            waitUntil(() -> visibleTexts(inbox).contains("Welcome Sara Ahmed"), TIMEOUT_MS, "inbox: " + visibleTexts(inbox));
            RecyclerView list = inbox.findViewById(R.id.rvOffersAndNotifications);
            AdapterInbox adapter = (AdapterInbox) list.getAdapter();
            // With four notifications and no offers, the adapter counts only the three it shows.
            assertEquals(3, adapter.getNotificationsCount());

            // Deletes the row at adapter position 1, which the last assertion shows held the
            // welcome notification.
            list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txtDelete).performClick();
            // The list shrinking to 3 shows the delete request reached the server. runFor then
            // lets the screen refresh.
            waitUntil(() -> items.size() == 3, TIMEOUT_MS, "the deletion did not reach the server");
            runFor(500);

            // The count stays at 3 because the fourth notification takes the deleted one's place.
            assertEquals(3, adapter.getNotificationsCount());
            assertFalse(visibleTexts(inbox).contains("Welcome Sara Ahmed"));
        } finally {
            // The account is set back to 2 unread notifications and its inbox is dropped, so the
            // next inboxOf call rebuilds the inbox.
            inboxes.remove(PREPAID);
            account.unreadNotifications = 2;
        }
    }

    /** Taps the clickable view that holds the shown text. */
    private static void tap(Activity activity, String text) {
        // The text must be shown, or textView returns null. The walk then climbs parents until it
        // reaches one with a click listener.
        View item = textView(activity.getWindow().getDecorView(), text);
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
    }

    /**
     * Depth-first search for the first shown TextView whose text matches exactly; it returns null
     * when none does. contentEquals compares the CharSequence directly, so styled text also
     * matches.
     */
    private static View textView(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = textView(((ViewGroup) view).getChildAt(i), text);
                if (hit != null) return hit;
            }
        return null;
    }

    @Test
    public void myPlansAndMySimsListTheLines() {
        ActivityMainScreen main = openMainScreen(this, PREPAID, PREPAID_PASSWORD);

        Activity plans = openLink(this, main, "myplans");
        assertEquals(ActivityMp.class, plans.getClass());
        waitUntil(() -> visibleTexts(plans).contains("Prepaid Flex 5"), TIMEOUT_MS, "plans: " + visibleTexts(plans));
        // The plans screen is finished first, so the next started activity is the SIMs screen and
        // not a leftover from plans.
        plans.finish();

        Activity sims = openLink(this, main, "mysims");
        assertEquals(ActivityMySIMS.class, sims.getClass());
        waitUntil(() -> visibleTexts(sims).contains("97333000001"), TIMEOUT_MS, "sims: " + visibleTexts(sims));
    }

    /** My SIMs, once listed, can be pulled to refresh again. */
    @Test
    public void mySimsCanBeRefreshedOnceLoaded() {
        Activity sims = openLink(this, openMainScreen(this, PREPAID, PREPAID_PASSWORD), "mysims");
        waitUntil(() -> visibleTexts(sims).contains("97333000001"), TIMEOUT_MS, "sims: " + visibleTexts(sims));
        // The pull-to-refresh control must stay enabled after the first load.
        assertTrue(sims.findViewById(R.id.swipeRefresh).isEnabled());
    }

    @Test
    public void postpaidPlanShowsItsContract() {
        ActivityMainScreen main = openMainScreen(this, POSTPAID, POSTPAID_PASSWORD);
        Activity plans = openLink(this, main, "myplans");
        waitUntil(() -> textView(plans.getWindow().getDecorView(), "Postpaid 15") != null, TIMEOUT_MS, "plans: " + visibleTexts(plans));

        // findViewById also searches the view's descendants, so the climb stops at the first
        // ancestor that contains the row's click target.
        View row = textView(plans.getWindow().getDecorView(), "Postpaid 15");
        while (row.findViewById(R.id.viewClick) == null) row = (View) row.getParent();
        row.findViewById(R.id.viewClick).performClick();

        Activity plan = waitForNextActivity();
        assertEquals(ActivityMpPostpaid.class, plan.getClass());
        // The postpaid plan screen fills its contract period after it loads, so the test polls for
        // the value.
        waitUntil(() -> "12 months".contentEquals(((TextView) plan.findViewById(R.id.txtLineContractPeriodValue)).getText()), TIMEOUT_MS, "plan: " + visibleTexts(plan));
    }

    @Test
    public void terminatedLineSelectedGoesToPaymentWithItsAmount() {
        ActivityMainScreen main = openMainScreen(this, POSTPAID, POSTPAID_PASSWORD);

        Activity tl = openLink(this, main, "payterminatedlines");
        assertEquals(ActivityTl.class, tl.getClass());
        waitUntil(() -> visibleTexts(tl).contains("36000099"), TIMEOUT_MS, "terminated lines: " + visibleTexts(tl));
        ViewGroup lines = tl.findViewById(R.id.llContracts);
        // Selecting the first terminated line must show its amount, 12.750, as the plan price.
        lines.getChildAt(0).findViewById(R.id.viewClick).performClick();
        assertEquals("12.750", ((TextView) tl.findViewById(R.id.txtPlanPriceValue)).getText().toString());
        tl.findViewById(R.id.txtContinue).performClick();

        // Only the intent aimed at the payment screen is checked; that screen is not started.
        Intent next = waitForNextIntent(TIMEOUT_MS);
        assertEquals(ActivityPaymentMethod.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void terminatedLinesReloadedAfterThePaymentAreSelectedAfresh() {
        ActivityMainScreen main = openMainScreen(this, POSTPAID, POSTPAID_PASSWORD);
        Activity tl = openLink(this, main, "payterminatedlines");
        waitUntil(() -> visibleTexts(tl).contains("36000099"), TIMEOUT_MS, "terminated lines: " + visibleTexts(tl));
        ViewGroup lines = tl.findViewById(R.id.llContracts);
        lines.getChildAt(0).findViewById(R.id.viewClick).performClick();
        tl.findViewById(R.id.txtContinue).performClick();
        Intent payment = waitForNextIntent(TIMEOUT_MS);

        // The payment screens close asking for the list again, as the receipt's close does.
        shadowOf(tl).receiveResult(payment, Activity.RESULT_OK, new Intent().putExtra("GOBACKTOMAINANDREFRESH", 1));
        waitUntil(() -> visibleTexts(tl).contains("36000099"), TIMEOUT_MS, "terminated lines: " + visibleTexts(tl));
        // lines is the same container, refilled by the reload. Clicking its first row again must
        // show the same price.
        lines.getChildAt(0).findViewById(R.id.viewClick).performClick();

        assertEquals("12.750", ((TextView) tl.findViewById(R.id.txtPlanPriceValue)).getText().toString());
    }

    @Test
    public void terminatedLinesAreForTheAdminOnly() {
        // The account loses its admin flag only for this test; the finally block sets it back.
        Account account = backend.store.accounts().get(POSTPAID);
        account.admin = false;
        try {
            ActivityMainScreen main = openMainScreen(this, POSTPAID, POSTPAID_PASSWORD);

            Activity tl = openLink(this, main, "payterminatedlines");

            // A non-admin gets the access-error view, and the terminated line is not listed.
            waitUntil(() -> tl.findViewById(R.id.viewErrorAccess).isShown(), TIMEOUT_MS, "no access error: " + visibleTexts(tl));
            assertFalse(visibleTexts(tl).contains("36000099"));
        } finally {
            account.admin = true;
        }
    }

    @Test
    public void addonsTabListsTheAddonsOnSale() {
        ActivityMainScreen main = openMainScreen(this, PREPAID, PREPAID_PASSWORD);

        main.findViewById(R.id.llTabFour).performClick();

        waitUntil(() -> top(main) instanceof FragmentAddons, TIMEOUT_MS, "add-ons not shown");
        waitUntil(() -> visibleTexts(main).contains("Data 5 GB"), TIMEOUT_MS, "add-ons: " + visibleTexts(main));
    }

    @Test
    public void trustedOnlyMenuItemInAnUntrustedSessionShowsTheRestrictedDialog() {
        ActivityMainScreen main = openMainScreen(this, PREPAID, PREPAID_PASSWORD);
        main.findViewById(R.id.llTabFive).performClick();
        waitUntil(() -> top(main) instanceof FragmentAccount, TIMEOUT_MS, "account not shown");
        View[] item = new View[1];
        // menuItem returns null until the account fragment has built its menu, so the wait retries
        // the lookup.
        waitUntil(() -> (item[0] = menuItem(top(main).requireView(), "Payment methods")) != null, TIMEOUT_MS, "no payment methods item");

        item[0].performClick();

        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), TIMEOUT_MS, "no dialog");
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.txtTitle);
        // The dialog's texts follow whether the account has a trusted device elsewhere (other tests may trust one).
        int expected = DataAccess.getInstance().getCurrentProfile().hasOneDeviceTrusted()
                ? R.string.trusted_dialog_untrusteddevice : R.string.trusted_dialog_accessdenied;
        assertEquals(main.getString(expected), title.getText().toString());
        // After a 500 ms wait, no activity has been started: the item showed the dialog instead of
        // opening the payment methods.
        runFor(500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static View menuItem(View view, String title) {
        // Matches a view with the id viewClickable whose descendant txtTitle shows exactly the
        // given title. The first match in depth-first order is returned, or null if there is none.
        if (view.getId() == R.id.viewClickable && view.findViewById(R.id.txtTitle) instanceof TextView
                && title.contentEquals(((TextView) view.findViewById(R.id.txtTitle)).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = menuItem(((ViewGroup) view).getChildAt(i), title);
                if (hit != null) return hit;
            }
        return null;
    }
}
