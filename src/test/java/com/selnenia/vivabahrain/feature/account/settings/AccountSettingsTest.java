/*
 * Walks the account settings screens, reached from the main screen's account tab, and checks what
 * each change leaves in the backend store: a password change behind an identity number and an SMS
 * code, the Arabic restart, the offers notification switch, removal of a trusted device, moving
 * admin rights, a nested account menu, and the e-fada page. openSettings, open and next chain the
 * screens, and each one asserts the exact class of the activity started next. find does a
 * depth-first search for the first view a predicate accepts. Tests that change seeded accounts put
 * them back, and restoreSeededData resets the prepaid password and the postpaid admin line once
 * the class has run.
 */
package com.selnenia.vivabahrain.feature.account.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.ActivitySTCWebView;
import com.selnenia.vivabahrain.ActivitySplash;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.MainScreenTest;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.account.fragment.FragmentAccount;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

import backend.AccountEndpoints;
import backend.SettingsEndpoints;
import backend.SignInEndpoints;

/** The account tab's settings (main screen → Account → Settings) and the e-fada page, against the backend stand-in. */
public class AccountSettingsTest extends AppTestBase {

    /**
     * Runs once after every test in the class has finished.
     */
    @AfterClass
    public static void restoreSeededData() {
        backend.store.account(PREPAID).password = PREPAID_PASSWORD; // the other tests sign in with the seeded password
        // adminRightsMoveToAnotherLine records a new admin line for POSTPAID; dropping it returns
        // the seeded state for the test classes that run later.
        SettingsEndpoints.adminLines(backend.store).remove(POSTPAID);
    }

    /**
     * Signs in, opens the account tab, and from its fixed menu opens the settings screen.
     */
    private Activity openSettings(String msisdn, String password) {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, msisdn, password);
        // The fifth tab is the account tab, as the wait on the next line checks.
        main.findViewById(R.id.llTabFive).performClick();
        waitUntil(() -> MainScreenTest.top(main) instanceof FragmentAccount, TIMEOUT_MS, "no account tab");
        // Gives the tab's menu time to lay out before its row is tapped.
        runFor(300);
        // The fourth fixed menu row opens settings, which next then checks.
        tap(MainScreenTest.top(main).requireView().findViewById(R.id.viewFixedMenu4).findViewById(R.id.viewClickable));
        return next(ActivitySettingsMain.class);
    }

    /**
     * Compares classes with equals rather than instanceof, so a subclass of the expected screen
     * fails.
     */
    private Activity next(Class<? extends Activity> expected) {
        Activity next = waitForNextActivity();
        assertEquals(expected, next.getClass());
        return next;
    }

    /**
     * The row is a layout id whose viewClickable child is tapped.
     */
    private Activity open(Activity from, int row, Class<? extends Activity> expected) {
        tap(from.findViewById(row).findViewById(R.id.viewClickable));
        return next(expected);
    }

    /**
     * Tests the view before its children and returns the first match in pre-order, or null; the
     * children of a matching view are not searched.
     */
    private static View find(View view, java.util.function.Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = find(((ViewGroup) view).getChildAt(i), test);
                if (hit != null) return hit;
            }
        return null;
    }

    /**
     * Writes one character into each of the four boxes; a code shorter than four characters makes
     * substring throw.
     */
    private static void enterCode(Activity otp, String code) {
        int[] boxes = {R.id.edtOtp1, R.id.edtOtp2, R.id.edtOtp3, R.id.edtOtp4};
        for (int i = 0; i < 4; i++) ((EditText) otp.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        otp.findViewById(R.id.btnContinue).performClick();
    }

    @Test
    public void passwordChangesAfterTheCprAndTheSmsCodeAndAWrongCodeIsRefused() {
        // Settings → password and security → change password, which asks for the identity number
        // first.
        Activity security = open(openSettings(PREPAID, PREPAID_PASSWORD), R.id.viewPassword, ActivitySettingsPasswordSecurity.class);
        Activity details = open(security, R.id.viewChangePassword, ActivitySettingsDetailsVerification.class);
        ((EditText) details.findViewById(R.id.viewIdentity).findViewById(R.id.edt)).setText("880101001");
        // Continue with the identity number sends an SMS code and opens the code screen.
        details.findViewById(R.id.btnContinue).performClick();

        Activity otp = next(ActivitySettingsOtpVerification.class);
        // The code the backend generated for this line, read straight from the store.
        String sent = AccountEndpoints.smsCodes(backend.store).get(PREPAID);
        assertNotNull(sent);
        // Builds a wrong code of the same length: "0420" becomes "0421", and "9999" wraps to
        // "0000" through the modulo and the %04d padding.
        enterCode(otp, String.format("%04d", (Integer.parseInt(sent) + 1) % 10000));
        // A wrong code shows the error label.
        waitUntil(() -> otp.findViewById(R.id.txtInvalidOtp).getVisibility() == View.VISIBLE, TIMEOUT_MS, "a wrong code was taken");
        // A wrong code must not start the change screen.
        assertNull(shadowOf(otp).getNextStartedActivity());

        runFor(2000);
        // The right code, sent after the refused one, still opens the change screen.
        enterCode(otp, sent);
        setNewPassword("NewPass#99");
        // The store holds the new password exactly as it was typed.
        assertEquals("NewPass#99", backend.store.account(PREPAID).password);
    }

    /** On the change screen that a valid code opens: the new password twice, Continue, the success screen. */
    private void setNewPassword(String password) {
        // A valid code opens the change screen directly.
        Activity change = next(ActivitySettingsChangePassword.class);
        ((EditText) change.findViewById(R.id.viewNewPassword).findViewById(R.id.edt)).setText(password);
        ((EditText) change.findViewById(R.id.viewConfirmNewPassword).findViewById(R.id.edt)).setText(password);
        change.findViewById(R.id.btnContinue).performClick();
        // The success screen means the backend accepted the change.
        next(ActivitySettingsChangePasswordSuccess.class);
    }

    /** A new password with "+" and "&" reaches the backend as typed. */
    @Test
    public void passwordWithPlusAndAmpersandIsStoredAsTyped() {
        backend.store.account(PREPAID).password = PREPAID_PASSWORD; // another test of this class may have changed it
        // The finally block restores the seeded password even when an assertion fails.
        try {
            Activity security = open(openSettings(PREPAID, PREPAID_PASSWORD), R.id.viewPassword, ActivitySettingsPasswordSecurity.class);
            Activity details = open(security, R.id.viewChangePassword, ActivitySettingsDetailsVerification.class);
            ((EditText) details.findViewById(R.id.viewIdentity).findViewById(R.id.edt)).setText("880101001");
            details.findViewById(R.id.btnContinue).performClick();
            Activity otp = next(ActivitySettingsOtpVerification.class);
            enterCode(otp, AccountEndpoints.smsCodes(backend.store).get(PREPAID));
            setNewPassword("New+Pass&99");
            // "+" and "&" have special meanings in form encoding (a space and a field separator),
            // so reading them back unchanged shows they were not altered on the way.
            assertEquals("New+Pass&99", backend.store.account(PREPAID).password);
        } finally {
            backend.store.account(PREPAID).password = PREPAID_PASSWORD; // the other tests sign in with the seeded password
        }
    }

    /** The language row saves Arabic and restarts the app from its launcher: its screens come back in Arabic, right to left. */
    @Test
    public void languageRowRestartsTheAppInArabic() {
        Activity settings = openSettings(PREPAID, PREPAID_PASSWORD);
        // Kept so that the finally block can restore it.
        SecurityManager system = System.getSecurityManager();
        // the app ends its process after starting the launcher again; the test's JVM goes on instead
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so only the exit is intercepted.
            @Override
            public void checkPermission(Permission permission) {
            }

            // System.exit called from the app throws here, and the catch below ends the click as
            // the process would have ended.
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            settings.findViewById(R.id.viewLanguage).findViewById(R.id.viewClickable).performClick();
            runFor(TIMEOUT_MS);
            // Reached only when no exit happened within the timeout.
            fail("the app did not restart");
        } catch (SecurityException restarted) {
            // the process would end here
        } finally {
            // Restored in finally, so later tests run without the intercepting manager.
            System.setSecurityManager(system);
        }
        // The restart starts the splash screen; the loop then waits through any screens in between
        // until the main screen appears.
        Activity activity = next(ActivitySplash.class);
        while (!(activity instanceof ActivityMainScreen)) activity = waitForNextActivity();
        ActivityMainScreen main = (ActivityMainScreen) activity;
        // The account tab's title has to show in Arabic.
        waitUntil(() -> visibleTexts(main).contains("الحساب"), TIMEOUT_MS, "the account tab is not named in Arabic: " + visibleTexts(main));
        // Arabic also turns the layout direction to right to left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, main.getWindow().getDecorView().getLayoutDirection());
    }

    @Test
    public void notificationSwitchTellsTheServer() {
        // Each of these tests signs in again and opens its own settings screen.
        Activity notifications = open(openSettings(PREPAID, PREPAID_PASSWORD), R.id.viewNotification, ActivitySettingsNotifications.class);
        // A one-element array, because the lambda cannot assign to a local variable.
        View[] offers = new View[1];
        // Matches a row whose title reads "Offers" and that has a switch; rows without a title or
        // without a switch are skipped.
        waitUntil(() -> (offers[0] = find(notifications.findViewById(R.id.llAccountMenu), v -> v.findViewById(R.id.txtTitle) instanceof TextView
                && "Offers".contentEquals(((TextView) v.findViewById(R.id.txtTitle)).getText()) && v.findViewById(R.id.sw) != null)) != null,
                TIMEOUT_MS, "no preferences");
        CompoundButton sw = offers[0].findViewById(R.id.sw);
        // The seeded preference for offers is on.
        assertTrue(sw.isChecked());
        // Changing the switch in code fires its listener, just as a tap would.
        sw.setChecked(false);

        waitUntil(() -> {
            // The backend keys push preferences by the device's Android ID.
            JSONObject entry = backend.store.<JSONObject>table("push-tokens").get(Environment.getAndroidID());
            // Passes only once the offers entry under "push" reads "off".
            return entry != null && entry.optJSONObject("push") != null && "off".equals(entry.optJSONObject("push").optString("offers"));
        }, TIMEOUT_MS, "the server did not learn the change");
    }

    @Test
    public void trustedDeviceShowsItsActivityAndRemovingItSignsOut() {
        // The login result carries the randomOTP that establishing trust needs.
        ParseProvider.NativeLoginResult login = (ParseProvider.NativeLoginResult) signIn(POSTPAID, POSTPAID_PASSWORD).getData();
        // Trusts the device under the name "Work phone" before the settings screen is opened.
        assertTrue(DataAccess.getInstance().establishTrustNative("Work phone", 1, login.randomOTP, false).succeeded());
        Activity security = open(openSettings(POSTPAID, POSTPAID_PASSWORD), R.id.viewPassword, ActivitySettingsPasswordSecurity.class);
        Activity devices = open(security, R.id.viewTrustedDevices, ActivitySettingsTrustedDevices.class);
        // Waits until the device row exists and has its data attached as a tag.
        waitUntil(() -> devices.findViewById(R.id.rlTrustedDevice) != null && devices.findViewById(R.id.rlTrustedDevice).getTag() != null,
                TIMEOUT_MS, "no trusted device");
        assertTrue(visibleTexts(devices).toString(), visibleTexts(devices).contains("Work phone"));

        devices.findViewById(R.id.rlTrustedDevice).performClick();
        Activity activities = next(ActivitySettingsTrustedDeviceActivities.class);
        // The device's activity list shows its sign-in.
        assertTrue(visibleTexts(activities).toString(), visibleTexts(activities).contains("Sign in"));
        activities.findViewById(R.id.rlTrustedDeviceRemove).performClick();
        // Removing a device asks for confirmation first.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, TIMEOUT_MS, "no confirmation");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Any dialog other than the confirmation is the sign-out warning that follows it.
        waitUntil(() -> ShadowDialog.getLatestDialog() != confirm, TIMEOUT_MS, "no sign-out warning");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOne).performClick();
        // The activities screen finishes once the removal is done.
        waitUntil(activities::isFinishing, TIMEOUT_MS, "still trusted");
        // A LOGOUT flag of 1 tells the screen that opened it to sign out.
        assertEquals(1, shadowOf(activities).getResultIntent().getIntExtra("LOGOUT", 0));
        // No trusted device may be left for POSTPAID in the store.
        for (SignInEndpoints.TrustedDevice device : SignInEndpoints.trustedDevices(backend.store).values())
            assertFalse(POSTPAID.equals(device.msisdn));
    }

    @Test
    public void adminRightsMoveToAnotherLine() {
        Activity admin = open(openSettings(POSTPAID, POSTPAID_PASSWORD), R.id.viewAdminRights, ActivitySettingsAdminRights.class);
        // Waits until the reassign link is shown and the current admin line has been filled in.
        waitUntil(() -> admin.findViewById(R.id.txtReassign).isShown() && ((TextView) admin.findViewById(R.id.txtAccountUser)).length() > 0,
                TIMEOUT_MS, "no admin shown");
        // The postpaid line starts as its own admin.
        assertTrue(((TextView) admin.findViewById(R.id.txtAccountUser)).getText().toString().contains(POSTPAID));

        // Reassign opens a sheet that lists the account's lines.
        admin.findViewById(R.id.txtReassign).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Finds the tagged line row whose title contains the target line.
        View broadband = find(sheet.findViewById(R.id.llLines), v -> v.getId() == R.id.llLineInfo && v.getTag() != null
                && v.findViewById(R.id.txtTitleLine) != null && ((TextView) v.findViewById(R.id.txtTitleLine)).getText().toString().contains("36000002"));
        broadband.performClick();
        // Confirming sends the move to the backend.
        sheet.findViewById(R.id.btnConfirm).performClick();
        waitUntil(() -> ((TextView) admin.findViewById(R.id.txtAccountUser)).getText().toString().contains("36000002"), TIMEOUT_MS, "admin not moved");
        // The store now maps POSTPAID to the new admin line, which restoreSeededData removes
        // afterwards.
        assertEquals("36000002", SettingsEndpoints.adminLines(backend.store).get(POSTPAID));
    }

    @Test
    public void accountMenuItemWithSubItemsOpensTheNextLevel() {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);
        main.findViewById(R.id.llTabFive).performClick();
        waitUntil(() -> MainScreenTest.top(main) instanceof FragmentAccount, TIMEOUT_MS, "no account tab");
        View[] addOns = new View[1];
        // Polls for the menu row titled "Add-ons", which has sub-items.
        waitUntil(() -> (addOns[0] = find(MainScreenTest.top(main).requireView().findViewById(R.id.llAccountMenu), v -> v.getId() == R.id.viewClickable
                && "Add-ons".contentEquals(((TextView) v.findViewById(R.id.txtTitle)).getText()))) != null, TIMEOUT_MS, "no add-ons in the menu");
        addOns[0].performClick();
        // An item with sub-items opens another menu level instead of a feature screen.
        Activity level = next(com.selnenia.vivabahrain.feature.account.ActivityAccountLevelX.class);
        assertTrue(visibleTexts(level).toString(), visibleTexts(level).containsAll(java.util.Arrays.asList("Add-ons", "My add-ons", "Buy add-ons")));

        // find returns null when the row is missing, so this click would then throw a
        // NullPointerException.
        find(level.findViewById(R.id.llAccountMenu), v -> v.getId() == R.id.viewClickable
                && "Buy add-ons".contentEquals(((TextView) v.findViewById(R.id.txtTitle)).getText())).performClick();
        assertTrue(level.isFinishing()); // the add-ons live on the main screen, which opens them
        // The NATIVE route names the screen that the main screen must open.
        assertEquals("addonsavailable", shadowOf(level).getResultIntent().getStringExtra("NATIVE"));
    }

    @Test
    public void efadaLinkOpensTheSealAndItsPage() {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);
        main.openNativeScreen("efada", DataAccess.getInstance().getCurrentProfile()); // as the deep link "efada" does
        Activity efada = next(ActivitySettingsEfada.class);
        // The seal's click listener is set once the e-fada data has loaded.
        waitUntil(() -> efada.findViewById(R.id.ivEfada).hasOnClickListeners(), TIMEOUT_MS, "no e-fada");
        // The seal image also has to be loaded before it is clicked.
        waitUntil(() -> ((ImageView) efada.findViewById(R.id.ivEfada)).getDrawable() != null, TIMEOUT_MS, "no seal");

        efada.findViewById(R.id.ivEfada).performClick();
        // Clicking the seal starts a web view screen instead of handling the click in place.
        Intent page = shadowOf(efada).getNextStartedActivity();
        assertEquals(ActivitySTCWebView.class.getName(), page.getComponent().getClassName());
        // The page's extras must hold the e-fada path for the signed-in line.
        assertTrue(String.valueOf(page.getExtras()), String.valueOf(page.getExtras()).contains("/settings/efada/" + PREPAID));
    }
}
