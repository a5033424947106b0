/*
 * Launches the app without logging in and checks that the guest main screen appears. From it, the
 * more tab's support icon must open the guest help center with content. openGuestMain is the
 * shared launch step that asserts the landing screen.
 */
package com.selnenia.vivabahrain.feature.guest;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.guest.fragment.FragmentGuestMore;

import org.junit.Test;

/** Guest mode: the guest screen's bottom bar from the launcher, its more tab's help center. */
public class GuestModeTest extends AppTestBase {

    private ActivityGuestMain openGuestMain() {
        launchLauncher();
        Activity guest = waitForNextActivity();
        assertEquals(ActivityGuestMain.class, guest.getClass());
        return (ActivityGuestMain) guest;
    }

    @Test
    public void moreTabOpensTheGuestHelpCenter() {
        ActivityGuestMain guest = openGuestMain();

        guest.findViewById(R.id.llTabFour).performClick();
        // ivSupport is looked up through the activity, so the more fragment must be visible before
        // the click can find it.
        waitUntil(() -> guest.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof FragmentGuestMore && f.isVisible()), TIMEOUT_MS, "more tab not shown");
        guest.findViewById(R.id.ivSupport).performClick();

        Activity support = waitForNextActivity();
        assertEquals(ActivityGuestSupport.class, support.getClass());
        // More than one visible text is taken as the help center having loaded its content.
        waitUntil(() -> visibleTexts(support).size() > 1, TIMEOUT_MS, "help center empty");
    }
}
