package com.selnenia.vivabahrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrerex.defaultui.IxrerexActivity;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.billnudging.ActivityP2P;
import com.selnenia.vivabahrain.feature.ekyc.EkycScan;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Base of the app's Robolectric tests: starts the backend stand-in once (on the viva.backend port), launches the
 * launcher and follows the screens the app starts, and signs in a seeded account through DataAccess as the login
 * screen does. Each test gets a fresh app (see TestVivaAppClass).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** Seeded accounts of the stand-in (see README.md). */
    public static final String PREPAID = "33000001", PREPAID_PASSWORD = "Prepaid#1";
    public static final String POSTPAID = "33000002", POSTPAID_PASSWORD = "Postpaid#2";

    protected static final long TIMEOUT_MS = 20000;

    protected static BackendServer backend;

    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.startFromSetting();
    }

    @After
    public void closeActivities() {
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = started.get(i);
            try {
                if (i == started.size() - 1) controller.pause().stop();
                controller.destroy();
            } catch (RuntimeException alreadyGone) {
                // the activity went away by itself
            }
        }
        started.clear();
        // The work this test's app started in its own threads ends before the next test's app starts (else it writes into that app).
        long end = System.nanoTime() + 10_000_000_000L;
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive() && t.getName().matches("Thread-\\d+"))) {
            if (System.nanoTime() > end) {
                System.err.println("[after] threads still running: " + Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().matches("Thread-\\d+")).map(t -> t.getName() + " " + java.util.Arrays.asList(t.getStackTrace()).subList(0, Math.min(8, t.getStackTrace().length))).collect(java.util.stream.Collectors.toList()));
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The next test starts the app anew: the shop's data handlers (a guest's shop session and broadband order) go with this process.
        try {
            for (Class<?> handler : new Class<?>[]{com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler.class,
                    com.selnenia.vivabahrain.feature.home5gbb.data.EoaHbbDataHandler.class}) {
                java.lang.reflect.Field instance = handler.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the manifest's launcher activity (ActivitySplash) as the home screen would. */
    protected Activity launchLauncher() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertTrue("no launcher activity in the manifest", launch != null);
        return startActivity(launch);
    }

    /** Creates, starts and resumes the activity an intent names, as the system would after startActivity. */
    @SuppressWarnings("unchecked")
    protected Activity startActivity(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError("the app starts " + intent.getComponent().getClassName() + ", which is not built", e);
        }
        // As the system does: the top activity pauses, the new one comes up, then the old one stops (and goes if it finished).
        ActivityController<? extends Activity> top = started.isEmpty() ? null : started.get(started.size() - 1);
        if (top != null) top.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (controller.get().isFinishing()) {
            // it finished in onCreate (it handed on to another screen): the system destroys it without showing it
            controller.destroy();
            if (top != null && !top.get().isFinishing()) top.resume();
        } else controller.start().postCreate(null).resume().visible();
        if (top != null && (top.get().isFinishing() || !controller.get().isFinishing())) {
            top.stop();
            if (top.get().isFinishing()) {
                top.destroy();
                started.remove(top);
            }
        }
        if (!controller.get().isDestroyed()) started.add(controller);
        return controller.get();
    }

    /** The user leaves the app (home button) and comes back to the screen on top. */
    protected void leaveAndReturn() {
        ActivityController<? extends Activity> top = started.get(started.size() - 1);
        top.pause().stop();
        top.restart().resume();
    }

    /** Gives a finished screen's result to the screen that started it for a result, as the system does. */
    /** The delivery address screen of an ekyc order, after its confirmed details: filled in; returns the contact screen. */
    protected Activity fillDeliveryAddress() {
        Activity address = waitForNextActivity();
        waitUntil(() -> address.findViewById(R.id.txtDeliveryMethodChange).hasOnClickListeners(), TIMEOUT_MS, "no delivery methods");
        int[] fields = {R.id.viewHouseNumber, R.id.viewFloorNumber, R.id.viewRoadNumber, R.id.viewBlockNumber, R.id.viewDirections};
        String[] values = {"7", "1", "1701", "317", "Next to the park"};
        for (int i = 0; i < fields.length; i++)
            ((EditText) address.findViewById(fields[i]).findViewById(R.id.edt)).setText(values[i]);
        address.findViewById(R.id.btnContinue).performClick();
        return waitForNextActivity();
    }

    /** An ekyc order's contact screen: email and number (twice) filled in; returns the screen that follows. */
    protected Activity fillContactDetails(Activity contact) {
        ((EditText) contact.findViewById(R.id.viewContactEmail).findViewById(R.id.edt)).setText("sara@example.com");
        ((EditText) contact.findViewById(R.id.edtContactNumber)).setText("36123456");
        ((EditText) contact.findViewById(R.id.edtConfirmContactNumber)).setText("36123456");
        contact.findViewById(R.id.btnContinue).performClick();
        return waitForNextActivity();
    }

    /**
     * Pays now by card on an ekyc order summary: the gateway's page comes back to the app's redirect URL with its code
     * (0 paid, 51 declined by the issuer); the summary then asks the shop for the payment's status.
     */
    protected Activity payByCardAtTheGateway(Activity summary, String gatewayCode) {
        summary.findViewById(R.id.txtPayNow).performClick();
        android.app.Dialog methods = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        methods.findViewById(R.id.llCreditCard).performClick();
        methods.findViewById(R.id.btnPayment).performClick();
        Activity gateway = waitForNextActivity();
        android.webkit.WebView webView = gateway.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                gateway.getIntent().getStringExtra("REDIRECT_URL") + "&statusCode=" + gatewayCode);
        returnResult(summary, gateway);
        return waitForNextActivity();
    }

    protected static void returnResult(Activity caller, Activity finished) {
        org.robolectric.shadows.ShadowActivity.IntentForResult asked;
        do asked = shadowOf(caller).getNextStartedActivityForResult(); // past the system's prompts (permissions...)
        while (asked != null && (asked.intent.getComponent() == null
                || !asked.intent.getComponent().getClassName().equals(finished.getClass().getName())));
        assertTrue(finished.getClass().getSimpleName() + " was not started for a result", asked != null);
        shadowOf(caller).receiveResult(asked.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Opens the launcher and follows it to the guest screen, as on a first run. */
    protected Activity openGuestScreen() {
        launchLauncher();
        return waitForNextActivity();
    }

    /** The activity on top: the last one started that has not finished. */
    protected Activity currentActivity() {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity activity = started.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) return activity;
        }
        return null;
    }

    /**
     * Lets the app run (main looper, its delayed messages and the background threads of its requests) until it starts
     * another activity, then opens that one and returns it.
     */
    protected Activity waitForNextActivity() {
        return waitForNextActivity(TIMEOUT_MS);
    }

    protected Activity waitForNextActivity(long timeoutMs) {
        return startActivity(waitForNextScreenIntent(timeoutMs));
    }

    /** As waitForNextIntent, past the requests the system answers (a permission prompt...), which are not screens. */
    protected Intent waitForNextScreenIntent(long timeoutMs) {
        Intent next = waitForNextIntent(timeoutMs);
        while (next.getComponent() == null) next = waitForNextIntent(timeoutMs);
        return next;
    }

    /**
     * Signs in the prepaid line and takes its move to postpaid from the main screen's nudge: the offer (ActivityP2P),
     * its disclaimer read and its plan chosen; returns the screen that the app opens next.
     */
    protected Activity takeThePostpaidOffer() {
        ActivityMainScreen main = openMainScreen(PREPAID, PREPAID_PASSWORD);
        // the nudge card's own clickable (other home cards hold a view of that id too)
        waitUntil(() -> main.findViewById(R.id.viewNudge1) != null, TIMEOUT_MS, "no nudge on the main screen");
        ((View) main.findViewById(R.id.viewNudge1).getParent()).findViewById(R.id.viewClickable).performClick();
        Activity offer = waitForNextActivity();
        assertEquals(ActivityP2P.class, offer.getClass());
        waitUntil(() -> offer.findViewById(R.id.llButtons).getVisibility() == View.VISIBLE, TIMEOUT_MS, "no plan shown");
        offer.findViewById(R.id.llPlanDisclaimer).performClick();
        offer.findViewById(R.id.btn1).performClick();
        return waitForNextActivity();
    }

    /**
     * The holder's ID card (EkycScan.saraNewCard) read by the scan that a tap on the button starts, its result handed
     * back to the screen; returns the screen that the app opens next.
     */
    protected Activity scanTheIdCard(Activity screen, int button) {
        EkycScan.shortenPolls();
        screen.findViewById(button).performClick();
        Intent scan = waitForNextScreenIntent(TIMEOUT_MS);
        assertEquals(IxrerexActivity.class.getName(), scan.getComponent().getClassName());
        EkycScan.vendorReads(backend, EkycScan.saraNewCard());
        EkycScan.finish(screen, scan, true);
        return waitForNextActivity();
    }

    /** Lets the app run until it starts another activity, and returns that intent without opening the activity. */
    protected Intent waitForNextIntent(long timeoutMs) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMs,
                "no activity started after " + describe(currentActivity()));
        return next[0];
    }

    /** Runs the main looper (advancing its clock) while background threads work, until the condition holds. */
    protected void waitUntil(BooleanSupplier condition, long timeoutMs, String failure) {
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) fail(failure);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail(failure);
            }
        }
    }

    /** Lets the app run for a while (posted work, delayed messages, background requests). */
    protected void runFor(long millis) {
        // both clocks: a loaded machine may pass the wall time in fewer looper steps than the app's delays need
        long end = System.nanoTime() + millis * 1_000_000L;
        long clockEnd = SystemClock.uptimeMillis() + millis;
        waitUntil(() -> System.nanoTime() > end && SystemClock.uptimeMillis() >= clockEnd, millis + TIMEOUT_MS, "");
    }

    /**
     * A finger's tap at the view's centre: the view scrolled into sight, then a touch down and up at that point of its
     * window, given to the window's root view as the system does (so it reaches whatever takes touches there), then the
     * main looper idled.
     */
    protected static void tap(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
        event = MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in and starts the app from its launcher until the main screen shows its home. */
    protected ActivityMainScreen openMainScreen(String msisdn, String password) {
        return MainScreenTest.openMainScreen(this, msisdn, password);
    }

    /**
     * Signs in, starts the app from its launcher to the main screen, then follows a link of the app's menu
     * (stcbh://open?n=LINK, as a menu item or a notification opens it) and returns the screen it starts.
     */
    protected Activity openFromMainScreen(String msisdn, String password, String link) {
        ActivityMainScreen main = openMainScreen(msisdn, password);
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("stcbh://open?n=" + link)));
        return waitForNextActivity();
    }

    /** Signs in through DataAccess as the login screen does: loginNative, then the profile keeps the credentials. */
    protected DataResult signIn(String msisdn, String password) {
        DataResult result = DataAccess.getInstance().loginNative(msisdn, password);
        if (result.succeeded()) DataAccess.getInstance().saveProfile(msisdn, password, true);
        return result;
    }

    /** The texts of the shown TextViews (buttons included) of an activity's window, top to bottom. */
    protected static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    protected static String describe(Activity activity) {
        return activity == null ? "no activity" : activity.getClass().getSimpleName();
    }
}
