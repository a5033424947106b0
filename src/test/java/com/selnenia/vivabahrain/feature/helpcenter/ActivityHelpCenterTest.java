/*
 * Drives the help center from the account tab through search, guides, support, tracked cases, and
 * case termination and migration. openHelpCenter is the shared entry. openCases and openCase reach
 * a case, and scanOwnersId and payByCard are the shared ID and card steps. Tests that change
 * PaymentEndpoints.issuer or records in backend.store put them back in a finally block, because
 * later tests read the same store.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.MainScreenTest;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.account.fragment.FragmentAccount;
import com.ixrerex.defaultui.IxrerexActivity;
import com.selnenia.vivabahrain.feature.communication.ui.ActivityDaldarioChat;
import com.selnenia.vivabahrain.feature.ekyc.EkycScan;
import com.selnenia.vivabahrain.feature.helpcenter.model.SupportTicket;
import com.selnenia.vivabahrain.feature.payment.CardForm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.List;

import backend.Account;
import backend.EkycEndpoints;
import backend.HelpCenterEndpoints;
import backend.PaymentEndpoints;
import backend.PlanEndpoints;

/** The help center as the account tab opens it (main screen → Account → Help center) against the backend stand-in. */
public class ActivityHelpCenterTest extends AppTestBase {

    private Activity openHelpCenter(String msisdn, String password) {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, msisdn, password);
        // llTabFive is the tab that shows FragmentAccount, as the wait checks.
        main.findViewById(R.id.llTabFive).performClick();
        waitUntil(() -> MainScreenTest.top(main) instanceof FragmentAccount, TIMEOUT_MS, "no account tab");
        View[] row = new View[1];
        // Polls the account menu until a row titled "Help center" exists. The row is kept in an
        // array for use after the lambda.
        waitUntil(() -> (row[0] = find(MainScreenTest.top(main).requireView().findViewById(R.id.llAccountMenu), "Help center")) != null,
                TIMEOUT_MS, "no help center in the account menu");
        // The click goes to the row's inner viewClickable, which holds the listener.
        row[0].findViewById(R.id.viewClickable).performClick();
        Activity help = next(ActivityHelpCenter.class);
        // Waits for both the knowledge base and the FAQs, since they show separately.
        waitUntil(() -> help.findViewById(R.id.clKnowledgeBaseContent).isShown() && help.findViewById(R.id.llFaqs).isShown(), TIMEOUT_MS, "home not loaded");
        runFor(1000); // the screen and its fragment each load the home once
        return help;
    }

    /** The row (a child of the list) whose txtTitle shows the text. */
    private static View find(ViewGroup list, String title) {
        // Looks at direct children only and returns the first match. Rows without a txtTitle are
        // skipped, and contentEquals compares the CharSequence without converting it.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.txtTitle);
            if (text != null && title.contentEquals(text.getText())) return list.getChildAt(i);
        }
        return null;
    }

    private Activity next(Class<? extends Activity> expected) {
        // Takes the next started activity and fails at once if it is not the expected screen.
        Activity next = waitForNextActivity();
        assertEquals(expected, next.getClass());
        return next;
    }

    @Test
    public void searchFindsArticlesOrNoneAndAnArticleTakesFeedback() {
        Activity help = openHelpCenter(PREPAID, PREPAID_PASSWORD);
        EditText search = help.findViewById(R.id.edtSearch);
        RecyclerView results = help.findViewById(R.id.rvHelpcenterSearchResults);
        // Typing starts the search; at least two roaming articles must come back, and the
        // knowledge base content is hidden while results show.
        search.setText("roaming");
        waitUntil(() -> results.getAdapter() != null && results.getAdapter().getItemCount() >= 2, TIMEOUT_MS, "roaming not found");
        assertEquals(View.GONE, help.findViewById(R.id.clKnowledgeBaseContent).getVisibility());
        // A query that matches nothing empties the adapter, while the results panel stays shown.
        search.setText("zzqx");
        waitUntil(() -> results.getAdapter().getItemCount() == 0, TIMEOUT_MS, "an article matched nonsense");
        assertTrue(help.findViewById(R.id.viewSearchResults).isShown());

        search.setText("balance");
        waitUntil(() -> results.getAdapter().getItemCount() == 1, TIMEOUT_MS, "balance not found");
        // A RecyclerView creates child views only on layout, so it is measured and laid out by
        // hand before getChildAt(0).
        results.measure(0, 0);
        results.layout(0, 0, 1000, 2000);
        results.getChildAt(0).performClick();
        Activity article = next(ActivityArticle.class);
        assertEquals("Why is my balance lower than expected?", ((TextView) article.findViewById(R.id.txtTitle)).getText().toString());
        article.findViewById(R.id.btnYes).performClick();
        waitUntil(() -> article.findViewById(R.id.txtFeedbackThanks).isShown(), TIMEOUT_MS, "no thanks");
        // The newest feedback entry is the one this tap added: article "201" with reason "yes".
        List<HelpCenterEndpoints.Feedback> feedback = HelpCenterEndpoints.feedback(backend.store);
        assertEquals("201", feedback.get(feedback.size() - 1).articleId);
        assertEquals("yes", feedback.get(feedback.size() - 1).reason);
    }

    @Test
    public void guidesOpenByCategoryToTheArticle() {
        Activity help = openHelpCenter(PREPAID, PREPAID_PASSWORD);
        help.findViewById(R.id.llUserGuides).performClick();
        Activity guides = next(ActivityArtifacts.class);
        ViewGroup top = guides.findViewById(R.id.llTopArtifacts);
        // The top guides section lists two guides.
        waitUntil(() -> top.getChildCount() == 2, TIMEOUT_MS, "top guides: " + top.getChildCount());

        guides.findViewById(R.id.txtViewAll).performClick();
        Activity categories = next(ActivityArtifactsCategories.class);
        ExpandableListView list = categories.findViewById(R.id.lstCategories);
        waitUntil(() -> list.getExpandableListAdapter() != null, TIMEOUT_MS, "no categories");
        // Finds the "Roaming" group by scanning every group; if several matched, the last one
        // wins.
        int roaming = -1;
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
            if ("Roaming".equals(list.getExpandableListAdapter().getGroup(g))) roaming = g;
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(roaming));
        // The child row is built straight from the adapter and clicked, without the list having
        // laid it out.
        list.getExpandableListAdapter().getChildView(roaming, 0, true, null, list).performClick();

        Activity items = next(ActivityArtifactsCategoryItems.class);
        ListView articles = items.findViewById(R.id.lstSubCategories);
        assertEquals(1, articles.getAdapter().getCount());
        // Same approach for the ListView: the row comes from getView and is clicked directly.
        articles.getAdapter().getView(0, null, articles).performClick();
        Activity article = next(ActivityArticle.class);
        assertEquals("Set up roaming before you travel", ((TextView) article.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void supportCallsTheNumberAndOpensTheLiveChat() {
        Activity help = openHelpCenter(PREPAID, PREPAID_PASSWORD);
        help.findViewById(R.id.llSupport).performClick();
        Activity support = next(ActivitySupport.class);
        support.findViewById(R.id.llCallUs).performClick();
        // Robolectric does not launch the dial intent, so it is read from the started activities.
        Intent dial = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:196", dial.getDataString());

        support.findViewById(R.id.llLiveChat).performClick();
        next(ActivityDaldarioChat.class);
    }

    private ViewGroup openCases(String msisdn, String password, int count) {
        // count is the number of tickets this line has. The wait holds until the list exists with
        // exactly that many rows, so a partly filled list is never returned.
        Activity help = openHelpCenter(msisdn, password);
        help.findViewById(R.id.clTrackCases).performClick();
        Activity cases = next(ActivityTrackCases.class);
        ViewGroup[] tickets = new ViewGroup[1];
        waitUntil(() -> (tickets[0] = cases.findViewById(R.id.llTickets)) != null && tickets[0].getChildCount() == count, TIMEOUT_MS, "cases not listed");
        return tickets[0];
    }

    @Test
    public void trackedCasesOpenByTheirType() {
        ViewGroup[] tickets = {openCases(POSTPAID, POSTPAID_PASSWORD, 2)};
        // The tickets list's context is the tracked cases screen.
        Activity cases = (Activity) tickets[0].getContext();
        List<String> texts = visibleTexts(cases);
        // A termination case is among the listed texts.
        assertTrue(texts.toString(), texts.contains(cases.getString(R.string.helpcenter_case_termination)));

        // The first row opens its case, which shows its ticket id.
        tickets[0].getChildAt(0).performClick();
        Activity billing = next(ActivityCase.class);
        assertTrue(visibleTexts(billing).contains("#TT100001"));
    }

    /** The user leaves the tracked cases while their pages still load the list: the loads end without a crash. */
    @Test
    public void casesLeftWhileTheirListLoadsEndQuietly() throws Exception {
        Activity help = openHelpCenter(POSTPAID, POSTPAID_PASSWORD);
        help.findViewById(R.id.clTrackCases).performClick();
        // The screen is built from the captured intent rather than picked up as a started
        // activity, so the test controls its lifecycle.
        ActivityController<ActivityTrackCases> controller = Robolectric.buildActivity(ActivityTrackCases.class, waitForNextScreenIntent(TIMEOUT_MS));
        // The screen's list worker, held while the user leaves: each page's load waits for it.
        Field worker = ActivityTrackCases.class.getDeclaredField("dataWorker");
        worker.setAccessible(true);
        // Uncaught exceptions from any thread are recorded rather than ending the run. The list is
        // copy-on-write because worker threads add to it.
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Setup, page creation and destroy all happen while the monitor is held, so the loads
            // can only go on after the screen is gone.
            synchronized (worker.get(controller.get())) {
                controller.setup();
                // Three fragments means the pages exist and have started their loads.
                waitUntil(() -> controller.get().getSupportFragmentManager().getFragments().size() == 3, TIMEOUT_MS, "no pages");
                runFor(500);
                controller.pause().stop().destroy();
            }
            // After the lock is released, the held loads run to their end; any crash shows up in
            // crashes.
            runFor(1000);
        } finally {
            // The previous handler is restored so other tests keep normal crash handling.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    /** Opens the case of this kind, as the tracked cases list it: the postpaid line's termination, the prepaid line's move. */
    private void openCase(boolean termination) {
        // Camera permission is needed by the later ID scan.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The postpaid line has two tracked cases and the prepaid line one.
        ViewGroup tickets = termination ? openCases(POSTPAID, POSTPAID_PASSWORD, 2) : openCases(PREPAID, PREPAID_PASSWORD, 1);
        // Each row's tag is its SupportTicket; every row of the wanted kind is clicked.
        for (int i = 0; i < tickets.getChildCount(); i++) {
            SupportTicket ticket = (SupportTicket) tickets.getChildAt(i).getTag();
            if (termination ? ticket.isTerminationTicket() : ticket.isMigrationTicket()) tickets.getChildAt(i).performClick();
        }
    }

    /** The owner scans the ID card on the how-to screen; returns the screen the app opens after the check. */
    private Activity scanOwnersId(Activity howTo, EkycEndpoints.IdDocument card) {
        // Starts the scan from the how-to screen. The scan screen is built by hand from the
        // captured intent with the card queued, and its result goes back to the how-to screen.
        howTo.findViewById(R.id.btnAct).performClick();
        Intent scan = waitForNextScreenIntent(TIMEOUT_MS);
        assertEquals(IxrerexActivity.class.getName(), scan.getComponent().getClassName());
        EkycEndpoints.deliverScan(backend.store, card);
        ActivityController<IxrerexActivity> sdk = Robolectric.buildActivity(IxrerexActivity.class, scan).setup();
        sdk.get().findViewById(android.R.id.button1).performClick();
        shadowOf(howTo).receiveResult(scan, shadowOf(sdk.get()).getResultCode(), shadowOf(sdk.get()).getResultIntent());
        sdk.destroy();
        return waitForNextActivity(60000); // the controller polls the check a few times
    }

    @Test
    public void terminationChecksTheOwnersIdAndIsPaid() throws Exception {
        openCase(true);
        // Confirm, then accept the disclaimer and continue, then continue past identity
        // verification to the how-to screen.
        next(ActivityCaseTermination.class).findViewById(R.id.btnConfirmPay).performClick();
        Activity pay = next(ActivityCaseTerminationPay.class);
        pay.findViewById(R.id.llTerminationDisclaimer).performClick();
        pay.findViewById(R.id.btnAct).performClick();
        next(ActivityCaseTerminationIdentityVerification.class).findViewById(R.id.btnAct).performClick();

        Activity summary = scanOwnersId(next(ActivityCaseTerminationIdentityVerificationHowTo.class),
                new EkycEndpoints.IdDocument("850254321", "Ali Hasan", "25/02/1985", "Bahraini", "BH", "28/02/2030"));
        assertEquals(ActivityCaseTerminationOrderSummary.class, summary.getClass());
        // the bill still due and the processing fee
        assertTrue(visibleTexts(summary).toString(), visibleTexts(summary).contains("BD 17.500"));

        // The termination case is the store's case at index 1; its status must change to
        // Completed.
        HelpCenterEndpoints.Case terminated = HelpCenterEndpoints.cases(backend.store).get(1);
        Account.Line line = backend.store.account(POSTPAID).line(POSTPAID);
        // The amount due is saved so the finally block can restore it.
        BigDecimal due = line.amountDue;
        // An issuer that approves every card replaces the declining one for this payment only.
        PaymentEndpoints.issuer = (card, amount) -> true;
        try {
            assertEquals(ActivityCaseTerminationRequestSuccess.class, payByCard(summary).getClass());
            assertEquals("Completed", terminated.status);
            assertEquals("Terminated", line.status);
        } finally {
            PaymentEndpoints.issuer = PaymentEndpoints.DECLINING;
            terminated.status = "Open";
            terminated.closed = null;
            line.status = "Active";
            line.amountDue = due;
        }
    }

    /** Pay, by card: the gateway's form is sent with a card and the browser comes back to the app's redirect URL. */
    private Activity payByCard(Activity summary) throws Exception {
        // Opens the payment methods, picks credit card and goes on to the gateway.
        summary.findViewById(R.id.txtPay).performClick();
        Dialog methods = ShadowDialog.getLatestDialog();
        methods.findViewById(R.id.llCreditCard).performClick();
        methods.findViewById(R.id.btnPayment).performClick();
        Activity gateway = waitForNextActivity();
        // CardForm.pay fills the gateway form with this card and sends it for the summary.
        CardForm.pay(summary, gateway, "4111111111111111");
        return waitForNextActivity();
    }

    @Test
    public void migrationChecksTheOwnersIdAndAsksForTheFirstMonth() throws Exception {
        openCase(false);
        next(ActivityCaseMigration.class).findViewById(R.id.btnMigrate).performClick();
        Activity pay = next(ActivityCaseMigrationPay.class);
        // The pay screen shows the first month's amount, and the order summary shows the same
        // amount.
        assertTrue(visibleTexts(pay).toString(), visibleTexts(pay).contains("BD 16.500"));
        pay.findViewById(R.id.llMigrationDisclaimer).performClick();
        pay.findViewById(R.id.btnAct).performClick();
        next(ActivityCaseMigrationIdentityVerification.class).findViewById(R.id.btnAct).performClick();

        // Uses the ID card from EkycScan, for the prepaid line's owner.
        Activity summary = scanOwnersId(next(ActivityCaseMigrationIdentityVerificationHowTo.class), EkycScan.saraNewCard());
        assertEquals(ActivityCaseMigrationOrderSummary.class, summary.getClass());
        assertTrue(visibleTexts(summary).toString(), visibleTexts(summary).contains("BD 16.500"));

        // The migration case is the store's case at index 2.
        HelpCenterEndpoints.Case migrated = HelpCenterEndpoints.cases(backend.store).get(2);
        Account.Line line = backend.store.account(PREPAID).line(PREPAID);
        String plan = line.planName;
        BigDecimal balance = line.balance;
        PaymentEndpoints.issuer = (card, amount) -> true;
        try {
            Activity receipt = payByCard(summary);
            assertEquals(ActivityCaseMigrationRequestSuccess.class, receipt.getClass());
            assertTrue(visibleTexts(receipt).toString(), visibleTexts(receipt).contains("BD 16.500"));
            assertEquals("Completed", migrated.status);
            assertEquals("Postpaid 15", line.planName);
            // After migration the line is no longer prepaid and carries the postpaid plan.
            assertFalse(line.isPrepaid());
        } finally {
            // Restores the issuer, the case and the line. It also removes the contract created for
            // the prepaid line, so later tests find the line prepaid again.
            PaymentEndpoints.issuer = PaymentEndpoints.DECLINING;
            migrated.status = "Open";
            migrated.closed = null;
            line.serviceType = "prepaid";
            line.planName = plan;
            line.balance = balance;
            PlanEndpoints.contracts(backend.store).remove(PREPAID);
        }
    }
}
