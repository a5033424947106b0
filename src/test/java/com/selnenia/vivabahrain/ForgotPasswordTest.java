/*
 * Drives forgot password from the login screen. It enters the number and ID number, reads the SMS
 * code from the backend's store and sets a new password. It then checks that the old password is
 * refused and passes results back by hand, from success screen to login to guest screen, until the
 * main screen opens for the account. It also defines the static helpers page, step and enterPin
 * that CreateAccountTest uses.
 */
package com.selnenia.vivabahrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.fragments.FragmentSTCForgotPassword1;
import com.selnenia.vivabahrain.fragments.FragmentSTCForgotPassword2;
import com.selnenia.vivabahrain.fragments.FragmentSTCForgotPassword3;
import com.selnenia.vivabahrain.fragments.FragmentSTCForgotPassword4;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import backend.AccountEndpoints;

/** Forgot password from the login screen: number, ID number, the code sent by SMS, a new password, then sign-in with it. */
public class ForgotPasswordTest extends AppTestBase {

    /** The seeded account kept for this test (see README.md). */
    private static final String NUMBER = "33000004", PASSWORD = "Forgot#4444", ID_NUMBER = "880404004";
    /**
     * The new password is never checked directly; the final sign-in shows that it took effect.
     */
    private static final String NEW_PASSWORD = "Renewed#2027";

    /** The view of the wizard page of this type (all four pages are kept by the pager). */
    static View page(Activity activity, Class<? extends Fragment> type) {
        // Searches the fragment manager, not the pager, and returns the first fragment of the
        // type. A page that has no fragment yet fails the test with its class name.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return fragment.getView();
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** The wizard's current page. */
    static int step(Activity activity) {
        // The zero-based current item of the vpSteps pager.
        return ((ViewPager) activity.findViewById(R.id.vpSteps)).getCurrentItem();
    }

    /**
     * Only the first four characters of pin are typed, one per box. A pin shorter than four throws
     * from substring, then the page is submitted.
     */
    static void enterPin(View page, String pin) {
        ((EditText) page.findViewById(R.id.edtNum1)).setText(pin.substring(0, 1));
        ((EditText) page.findViewById(R.id.edtNum2)).setText(pin.substring(1, 2));
        ((EditText) page.findViewById(R.id.edtNum3)).setText(pin.substring(2, 3));
        ((EditText) page.findViewById(R.id.edtNum4)).setText(pin.substring(3, 4));
        page.findViewById(R.id.btnContinue).performClick();
    }

    private Activity openForgotPassword(Activity login) {
        login.findViewById(R.id.txtForgotPassword).performClick();
        Activity wizard = waitForNextActivity();
        assertEquals(ActivitySTCForgotPassword.class, wizard.getClass());

        View step1 = page(wizard, FragmentSTCForgotPassword1.class);
        ((EditText) step1.findViewById(R.id.edtLine)).setText(NUMBER);
        step1.findViewById(R.id.btnContinue).performClick();
        // Looking up the page before the wait works because the pager already holds every page.
        View step2 = page(wizard, FragmentSTCForgotPassword2.class);
        waitUntil(() -> step(wizard) == 1, TIMEOUT_MS, "the ID number page did not open");
        ((EditText) step2.findViewById(R.id.edtCPR)).setText(ID_NUMBER);
        step2.findViewById(R.id.btnContinue).performClick();
        waitUntil(() -> step(wizard) == 2, TIMEOUT_MS, "the code page did not open");
        return wizard;
    }

    @Test
    public void codeFromTheSmsAndANewPasswordResetTheAccountAndSignIn() {
        Activity guest = openGuestScreen();
        guest.findViewById(R.id.llTabOne).performClick();
        runFor(300);
        guest.findViewById(R.id.btnLogin).performClick();
        Activity login = waitForNextActivity();
        Activity wizard = openForgotPassword(login);

        // The code is the one the backend recorded for NUMBER when the code page opened.
        enterPin(page(wizard, FragmentSTCForgotPassword3.class), AccountEndpoints.smsCodes(backend.store).get(NUMBER));
        View step4 = page(wizard, FragmentSTCForgotPassword4.class);
        waitUntil(() -> step(wizard) == 3, TIMEOUT_MS, "the password page did not open");
        ((EditText) step4.findViewById(R.id.edtPassword)).setText(NEW_PASSWORD);
        ((EditText) step4.findViewById(R.id.edtConfirm)).setText(NEW_PASSWORD);
        step4.findViewById(R.id.btnContinue).performClick();
        waitUntil(wizard::isFinishing, TIMEOUT_MS, "the reset did not end");
        assertEquals(1, shadowOf(wizard).getResultIntent().getIntExtra("RESETPASSWORDSUCCESS", 0));
        // Right after the reset, signing in with the old password must fail with an API error.
        assertTrue(DataAccess.getInstance().loginNative(NUMBER, PASSWORD).failedWithApiError());
        returnResult(login, wizard);

        // the success screen, then the login hands the new password to the guest screen, which signs in with it
        Activity success = waitForNextActivity();
        assertEquals(ActivitySTCResetPasswordSuccess.class, success.getClass());
        waitUntil(success::isFinishing, TIMEOUT_MS, "the success screen stayed");
        returnResult(login, success);
        // Once given the success screen's result, the login finishes, and its own result is then
        // passed to the guest screen.
        assertTrue(login.isFinishing());
        returnResult(guest, login);
        Activity main = waitForNextActivity();
        assertEquals(ActivityMainScreen.class, main.getClass());
        assertEquals(NUMBER, DataAccess.getInstance().getCurrentProfile().getUsername());
    }

    @Test
    public void wrongCodeKeepsTheCodePageWithItsError() {
        Activity wizard = openForgotPassword(startActivity(new Intent(RuntimeEnvironment.getApplication(), ActivitySTCLogin.class)));
        String sent = AccountEndpoints.smsCodes(backend.store).get(NUMBER);
        // Picks a four-digit code that is sure to differ from the one sent.
        String wrong = sent.equals("1111") ? "2222" : "1111";

        View step3 = page(wizard, FragmentSTCForgotPassword3.class);
        enterPin(step3, wrong);
        waitUntil(() -> step3.findViewById(R.id.txtCodeError).isShown(), TIMEOUT_MS, "no code error shown");

        // After a wrong code the pager stays on the code page (2) and the wizard does not finish.
        assertEquals(2, step(wizard));
        assertFalse(wizard.isFinishing());
    }
}
