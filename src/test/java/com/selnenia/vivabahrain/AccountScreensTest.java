/*
 * Robolectric tests that sign in the prepaid account, then drive a screen, a service or a
 * broadcast. Each test checks both what opens next and what backend.store records. Asynchronous
 * results are polled with waitUntil for up to TIMEOUT_MS and fail with the given message. Store
 * entries are keyed by the device's Android ID, so each check reads the entry for
 * Environment.getAndroidID().
 */
package com.selnenia.vivabahrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.PushNotificationAction;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Map;

/** The account screens that hang off the main screen, and the notification handlers, against the stand-in. */
public class AccountScreensTest extends AppTestBase {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Depth-first search for the preference row whose title is exactly title. Each child's subtree
     * is checked for a txtPreferenceTitle with that text and a swPreference switch before the
     * search goes deeper. Returns null when no row matches, which waitUntil treats as not loaded
     * yet.
     */
    private static SwitchCompat findSwitch(View view, String title) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                TextView label = child.findViewById(R.id.txtPreferenceTitle);
                if (label != null && title.contentEquals(label.getText()) && child.findViewById(R.id.swPreference) != null)
                    return child.findViewById(R.id.swPreference);
                SwitchCompat found = findSwitch(child, title);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void turningOffANotificationPreferenceTellsTheServer() {
        assertTrue(signIn(PREPAID, PREPAID_PASSWORD).succeeded());
        Activity preferences = startActivity(new Intent(app(), ActivityNotificationPreferences.class));
        // A one-element array, so that the lambda below can hand back the switch it found.
        SwitchCompat[] offers = new SwitchCompat[1];
        waitUntil(() -> (offers[0] = findSwitch(preferences.findViewById(R.id.llPreferences), "Offers")) != null,
                TIMEOUT_MS, "the preferences did not load");

        // The Offers preference must start on, or switching it off would not be a change.
        assertTrue(offers[0].isChecked());
        // Fires the switch's listener the way a user toggle would.
        offers[0].setChecked(false);

        Map<String, JSONObject> tokens = backend.store.table("push-tokens");
        // Polls until the token entry's push object reports offers as "off". A missing entry or a
        // missing push object counts as not yet.
        waitUntil(() -> {
            JSONObject entry = tokens.get(Environment.getAndroidID());
            return entry != null && "off".equals(entry.optJSONObject("push") == null ? null : entry.optJSONObject("push").optString("offers"));
        }, TIMEOUT_MS, "the server did not learn the change");
        // Billing is still on, which shows that the request changed only this one preference.
        assertEquals("on", tokens.get(Environment.getAndroidID()).optJSONObject("push").optString("billing"));
    }

    @Test
    public void bookingAVisitOpensTheBookingPage() {
        assertTrue(signIn(PREPAID, PREPAID_PASSWORD).succeeded());
        // TAB 0 selects the store locator's first tab.
        Activity storeLocator = startActivity(new Intent(app(), ActivityStoreLocator.class).putExtra("TAB", 0));

        storeLocator.findViewById(R.id.btnBookVisit).performClick();
        Intent[] opened = new Intent[1];
        // The booking page opens outside the app as an ACTION_VIEW link.
        waitUntil(() -> (opened[0] = shadowOf(storeLocator).getNextStartedActivity()) != null, TIMEOUT_MS, "nothing opened");

        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals("https://skiplino.example/book?branch=all", opened[0].getDataString());
    }

    @Test
    public void roamingOnboardingShowsOnceWhenSignedInAbroad() {
        assertTrue(signIn(PREPAID, PREPAID_PASSWORD).succeeded());
        // the check runs when a screen comes back to the front after its first showing
        ActivityController<ActivityStoreLocator> storeLocator = Robolectric.buildActivity(ActivityStoreLocator.class,
                new Intent(app(), ActivityStoreLocator.class)).setup();
        // Roaming is set after the first showing, so only the later resume can see it.
        shadowOf((TelephonyManager) storeLocator.get().getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        // Pausing and then resuming brings the screen to the front again and runs the roaming
        // check.
        storeLocator.pause().resume();
        Activity onboarding = waitForNextActivity();
        assertEquals(Activity_Roaming_OnBoarding.class, onboarding.getClass());
        ((ViewPager) onboarding.findViewById(R.id.vpFragments)).setCurrentItem(3, false);
        // Gives the pager time to attach its fragments before they are searched.
        runFor(300);
        View start = null;
        // The button is taken from the fragment whose "order" argument is 4. If no such fragment
        // exists, start stays null and the click below fails.
        for (androidx.fragment.app.Fragment page : ((androidx.fragment.app.FragmentActivity) onboarding).getSupportFragmentManager().getFragments())
            if (page.getArguments() != null && page.getArguments().getInt("order") == 4) start = page.getView().findViewById(R.id.btnStart);
        start.performClick();
        waitUntil(onboarding::isFinishing, TIMEOUT_MS, "the onboarding did not end");

        // The onboarding cleared its flag, so it will not show again.
        assertFalse(DataAccess.getInstance().doDisplayOnBoardingRoaming());
        // Takes the controller-built screen through the rest of its lifecycle.
        storeLocator.pause().stop().destroy();
    }

    @Test
    public void notificationActionOpensItsTargetAndReportsIt() {
        assertTrue(signIn(PREPAID, PREPAID_PASSWORD).succeeded());
        // A single CALL action whose link is the number to dial.
        PushNotificationAction call = new PushNotificationAction();
        call.setType("CALL");
        call.setLinkEnglish("80008000");
        ArrayList<PushNotificationAction> actions = new ArrayList<>();
        actions.add(call);
        // as PushTest builds the intent of a notification's action button
        Bundle bundle = new Bundle();
        // The ordinal tells the dispatcher which command to run. "action" names which listed
        // action was pressed, and "id" is the campaign whose status is reported.
        bundle.putInt("start", ServiceNotificationDispatcher.ServiceStartCmd.NOTIFICATIONACTION.ordinal());
        bundle.putInt("notid", 7);
        bundle.putString("action", "CALL");
        bundle.putString("id", "mc-77");
        bundle.putParcelableArrayList("PushNotificationActionlist", actions);

        // Creating and starting the service runs its command right away, so the dial intent can be
        // read on the next line.
        Robolectric.buildService(ServiceNotificationDispatcher.class, new Intent(app(), ServiceNotificationDispatcher.class).putExtras(bundle))
                .create().startCommand(0, 1);

        // Started activities are recorded on the application's shadow.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:80008000", dial.getDataString());
        Map<String, JSONObject> statuses = backend.store.table("push-statuses");
        // Statuses are keyed as "campaign|Android ID".
        waitUntil(() -> statuses.containsKey("mc-77|" + Environment.getAndroidID()), TIMEOUT_MS, "no status reported");
        // Pressing an action is reported as a conversion.
        assertEquals("Converted", statuses.get("mc-77|" + Environment.getAndroidID()).optString("user_status"));
    }

    @Test
    public void dismissingANotificationIsReported() {
        assertTrue(signIn(PREPAID, PREPAID_PASSWORD).succeeded());

        // setPackage limits the broadcast to this app's own receivers, and "campaign" names the
        // notification that was dismissed.
        app().sendBroadcast(new Intent("com.selnenia.vivabahrain.data.PUSH_NOTIFICATION_DELETE")
                .setPackage(app().getPackageName()).putExtra("campaign", "cm-9"));

        Map<String, JSONObject> statuses = backend.store.table("push-statuses");
        waitUntil(() -> statuses.containsKey("cm-9|" + Environment.getAndroidID()), TIMEOUT_MS, "the dismissal was not reported");
        // Dismissing the notification is reported with the "Dismissed" status.
        assertEquals("Dismissed", statuses.get("cm-9|" + Environment.getAndroidID()).optString("user_status"));
    }
}
