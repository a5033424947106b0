/*
 * Drives the login screen through its views: the number and password fields are filled and
 * Continue is clicked, then each test waits for the activity to finish or a dialog to appear. It
 * then checks the profile and preferences that DataAccess holds. The tests cover reaching login
 * from the guest screen and handing the result back so the main screen opens, a saved password
 * changed on the server leading to the CRM error screen whose sign-out reopens login, and refusals
 * for a wrong or an empty password. Dialog texts are read by walking the latest dialog's view
 * tree.
 */
package com.selnenia.vivabahrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.feature.guest.ActivityGuestMain;
import com.selnenia.vivabahrain.fragments.FragmentSTCAccountSummary;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The login screen as the guest screen opens it (request 2013): number and password against the stand-in, then the main screen. */
public class LoginScreensTest extends AppTestBase {

    /**
     * Starts the login activity on its own, without the guest screen, for the tests that only
     * check refusals.
     */
    private Activity openLogin() {
        return startActivity(new Intent(RuntimeEnvironment.getApplication(), ActivitySTCLogin.class));
    }

    /**
     * Clicking Continue starts the login; callers then poll with waitUntil for its outcome.
     */
    private static void fill(Activity login, String number, String password) {
        ((EditText) login.findViewById(R.id.edtLineNumber)).setText(number);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        login.findViewById(R.id.btnContinue).performClick();
    }

    /** The texts of the dialog on top. */
    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ShadowDialog returns null when no dialog was shown; this assertion fails with a message
        // instead of a NullPointerException on the next lines.
        assertNotNull("no dialog shown", dialog);
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Depth-first walk that adds the trimmed text of every TextView, shown or hidden, and skips
     * any TextView whose text is null.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText() != null)
            texts.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    @Test
    public void loginFromTheGuestScreenTrustsTheDeviceAndOpensTheMainScreen() {
        Activity guest = openGuestScreen();
        assertEquals(ActivityGuestMain.class, guest.getClass());
        // Tab one is selected and given 300 ms to settle before btnLogin is looked up and clicked.
        guest.findViewById(R.id.llTabOne).performClick();
        runFor(300);
        guest.findViewById(R.id.btnLogin).performClick();
        Activity login = waitForNextActivity();
        assertEquals(ActivitySTCLogin.class, login.getClass());

        fill(login, PREPAID, PREPAID_PASSWORD);
        // The wait ends on either outcome, so a failed login shows up at once instead of as a
        // timeout. The next assertion's message then carries the dialog's texts when a dialog
        // appeared.
        waitUntil(() -> login.isFinishing() || ShadowDialog.getLatestDialog() != null, TIMEOUT_MS, "the login did not end");
        assertTrue(ShadowDialog.getLatestDialog() == null ? "" : dialogTexts().toString(), login.isFinishing());
        // the login's one-time code made this device trusted
        assertNotNull(DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TRUSTEDKEY));
        // Hands the finished login's result back to the guest activity, which must then start the
        // main screen.
        returnResult(guest, login);

        Activity main = waitForNextActivity();
        assertEquals(ActivityMainScreen.class, main.getClass());
        waitUntil(() -> MainScreenTest.top((ActivityMainScreen) main) instanceof FragmentSTCAccountSummary, TIMEOUT_MS, "home not shown");
        // Once the main screen has opened, the guest screen has closed itself.
        assertTrue(guest.isFinishing());
        assertEquals(PREPAID, DataAccess.getInstance().getCurrentProfile().getUsername());
        assertTrue(DataAccess.getInstance().getCurrentProfile().isLoggedIn());
    }

    @Test
    public void savedPasswordChangedElsewhereShowsTheErrorScreenWhoseSignOutOpensTheLogin() {
        assertTrue(signIn(PREPAID, PREPAID_PASSWORD).succeeded());
        // The account's password is changed on the server after signIn saved the old one, so the
        // launcher's sign-in with the saved password fails. The finally block restores the
        // password for the other tests.
        backend.store.account(PREPAID).password = "Changed#elsewhere1";
        try {
            launchLauncher();
            Activity guest = waitForNextActivity();
            assertEquals(ActivityGuestMain.class, guest.getClass());
            // The error screen opens after the guest screen, so the activities are taken in that
            // order.
            Activity error = waitForNextActivity();
            assertEquals(ActivitySTCCRMError.class, error.getClass());

            error.findViewById(R.id.btnSignout).performClick();
            // Sign-out reports LOGOUT = 1 in its result. Returning that result to the guest screen
            // is what opens the login.
            assertEquals(1, shadowOf(error).getResultIntent().getIntExtra("LOGOUT", 0));
            returnResult(guest, error);
            assertEquals(ActivitySTCLogin.class, waitForNextActivity().getClass());
            assertFalse(DataAccess.getInstance().getCurrentProfile().isLoggedIn());
        } finally {
            backend.store.account(PREPAID).password = PREPAID_PASSWORD;
        }
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        Activity login = openLogin();

        fill(login, PREPAID, "Wrong#pass1");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null, TIMEOUT_MS, "no error shown");

        List<String> texts = dialogTexts();
        assertTrue(texts.toString(), texts.contains("Login failed"));
        assertTrue(texts.toString(), texts.contains("The mobile number or password you entered is incorrect."));
        assertFalse(login.isFinishing());
        assertFalse(DataAccess.getInstance().getCurrentProfile().isLoggedIn());
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnyCall() {
        Activity login = openLogin();

        fill(login, PREPAID, "");
        // The expected text comes from the app's own resources, so the check follows whichever
        // string the build supplies. The wait looks for it among the screen's texts, not in a
        // dialog.
        String missing = login.getString(R.string.err_usernamepasswordmissing);
        waitUntil(() -> visibleTexts(login).contains(missing), TIMEOUT_MS, "no error shown: " + visibleTexts(login));
        assertFalse(login.isFinishing());
    }
}
