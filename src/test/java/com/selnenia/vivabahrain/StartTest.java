/*
 * Runs the launcher's start-up against the backend and inspects the intent the splash starts next.
 * On a first run that intent opens the guest screen; with a saved sign-in, the splash signs in
 * again on the way there and adds one server session. A third test checks that trustOTPNative's
 * request reaches the backend, which stores the code it received for each number.
 */
package com.selnenia.vivabahrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.guest.ActivityGuestMain;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** The start: the launcher runs its real start-up against the backend stand-in. */
public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensTheGuestScreenOnAFirstRun() {
        Activity splash = launchLauncher();
        assertEquals(ActivitySplash.class, splash.getClass());

        // Taking the intent, not the started activity, lets the test read its extras before
        // anything opens.
        Intent next = waitForNextIntent(TIMEOUT_MS);

        assertEquals(ActivityGuestMain.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("FB-DEFFERED-APPLINKS", 0));
        assertTrue(splash.isFinishing());

        // the guest screen opens with its bottom bar, the shop tab loaded from the stand-in
        Activity guest = startActivity(next);
        assertFalse(guest.isFinishing());
        runFor(1000);
        List<String> texts = visibleTexts(guest);
        for (int tab : new int[]{R.string.guest_nav_login, R.string.guest_nav_shop, R.string.guest_nav_rewards, R.string.guest_nav_more})
            assertTrue(texts.toString(), texts.contains(guest.getString(tab)));
    }

    @Test
    public void savedPasswordSignsInAgainOnTheWayToTheGuestScreen() {
        assertTrue(signIn(PREPAID, PREPAID_PASSWORD).succeeded());
        // The session count is read before launching, so the splash's sign-in must add exactly one
        // session.
        int sessions = backend.store.table("sessions").size();

        launchLauncher();
        Intent next = waitForNextIntent(TIMEOUT_MS);

        assertEquals(ActivityGuestMain.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("SPLASH_AUTO_LOGIN", 0));
        // The state travels as the enum's ordinal. The default of -1 keeps a missing extra from
        // matching ordinal 0.
        assertEquals(ActivitySplash.AutoLoginState.LOGGED_IN_NOT_TRUSTED.ordinal(), next.getIntExtra("AUTO_LOGIN_STATE", -1));
        assertEquals(PREPAID, next.getStringExtra("AUTO_LOGIN_USER"));
        assertEquals(sessions + 1, backend.store.table("sessions").size());
    }

    @Test
    public void backendSettingSendsTheAppsHostsToTheStandIn() {
        // trustotp goes to the scp host, which the app names in full; the stand-in keeps the code it received.
        DataResult result = DataAccess.getInstance().trustOTPNative(PREPAID);

        Map<String, String> otps = backend.store.table("trust-otps");
        // The code the app returned must equal the one the backend recorded for the number.
        assertEquals(result.getData(), otps.get(PREPAID));
    }
}
