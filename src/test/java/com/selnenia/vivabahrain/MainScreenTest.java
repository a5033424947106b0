package com.selnenia.vivabahrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.feature.guest.ActivityGuestMain;
import com.selnenia.vivabahrain.fragments.FragmentSTCAccountSummary;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The main screen after login: its five tabs and sign-out. */
public class MainScreenTest extends AppTestBase {

    /** Signs in, then starts the app from its launcher until the main screen shows. */
    public static ActivityMainScreen openMainScreen(AppTestBase test, String msisdn, String password) {
        // a returning user: signed in, with the menu the app keeps, so the launcher opens the main screen
        assertTrue(test.signIn(msisdn, password).succeeded());
        assertTrue(DataAccess.getInstance().getMenuNative(true, true).succeeded());
        Activity activity = test.launchLauncher();
        while (!(activity instanceof ActivityMainScreen)) activity = test.waitForNextActivity();
        ActivityMainScreen main = (ActivityMainScreen) activity;
        test.waitUntil(() -> top(main) instanceof FragmentSTCAccountSummary, TIMEOUT_MS, "home not shown");
        return main;
    }

    public static Fragment top(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    @Test
    public void mainScreenShowsFiveTabsWithHomeSelected() {
        ActivityMainScreen main = openMainScreen(this, PREPAID, PREPAID_PASSWORD);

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
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, TIMEOUT_MS, "nothing opened");

        assertEquals(ActivityGuestMain.class.getName(), next[0].getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(DataAccess.getInstance().getCurrentProfile().isLoggedIn());
    }
}
