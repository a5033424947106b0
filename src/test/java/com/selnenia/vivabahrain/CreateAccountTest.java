/*
 * Walks the account-creation wizard: a line without an account, then the SMS code read straight
 * from the backend's store, then a password. After each step it asserts the pager's current page,
 * and at the end the result extras the wizard finishes with. Results reach the guest screen only
 * through returnResult, passed on by hand from the wizard and then from the welcome screen, and
 * only then does the guest screen sign in. The helpers page, step and enterPin are shared from
 * ForgotPasswordTest.
 */
package com.selnenia.vivabahrain;

import static com.selnenia.vivabahrain.ForgotPasswordTest.enterPin;
import static com.selnenia.vivabahrain.ForgotPasswordTest.page;
import static com.selnenia.vivabahrain.ForgotPasswordTest.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.selnenia.vivabahrain.data.AccountRegistration;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.fragments.FragmentSTCRegister1;
import com.selnenia.vivabahrain.fragments.FragmentSTCRegister2;
import com.selnenia.vivabahrain.fragments.FragmentSTCRegister3;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.AccountEndpoints;

/**
 * Creating an account as the guest screen opens it (request 2008, with the pre-registration it fetched): a line
 * without an account, the code sent by SMS, a password.
 */
public class CreateAccountTest extends AppTestBase {

    /** The seeded stc line that has no account yet (see README.md). */
    private static final String NEW_LINE = "33000003";

    /**
     * Starts the wizard directly with an empty AccountRegistration extra, without the guest
     * screen, then fills and submits the first page. The caller waits for whatever the app does
     * next.
     */
    private Activity openCreateAccount(String number) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySTCCreateAccount.class);
        intent.putExtra("AccountRegistration", new AccountRegistration());
        Activity wizard = startActivity(intent);
        View step1 = page(wizard, FragmentSTCRegister1.class);
        ((EditText) step1.findViewById(R.id.edtLine)).setText(number);
        step1.findViewById(R.id.btnContinue).performClick();
        return wizard;
    }

    @Test
    public void newLineFromTheGuestScreenGetsAnAccountAndIsSignedIn() {
        Activity guest = openGuestScreen();
        guest.findViewById(R.id.llTabOne).performClick();
        // Gives the tab switch time to settle before the create button is clicked.
        runFor(300);
        guest.findViewById(R.id.btnCreate).performClick();
        Activity wizard = waitForNextActivity();
        assertEquals(ActivitySTCCreateAccount.class, wizard.getClass());
        View step1 = page(wizard, FragmentSTCRegister1.class);
        ((EditText) step1.findViewById(R.id.edtLine)).setText(NEW_LINE);
        step1.findViewById(R.id.btnContinue).performClick();
        // Steps are zero-based pager positions: 1 is the code page and 2 the password page.
        waitUntil(() -> step(wizard) == 1, TIMEOUT_MS, "the code page did not open");

        // The backend keeps the code it sent for each number, so the test reads it there and needs
        // no SMS on the device.
        enterPin(page(wizard, FragmentSTCRegister2.class), AccountEndpoints.smsCodes(backend.store).get(NEW_LINE));
        waitUntil(() -> step(wizard) == 2, TIMEOUT_MS, "the password page did not open");
        View step3 = page(wizard, FragmentSTCRegister3.class);
        ((EditText) step3.findViewById(R.id.edtPassword)).setText("Created#2027");
        ((EditText) step3.findViewById(R.id.edtConfirm)).setText("Created#2027");
        step3.findViewById(R.id.btnContinue).performClick();
        // The wizard finishes once registration has gone through. The result intent checked next
        // must carry REGISTERSUCCESS set to 1.
        waitUntil(wizard::isFinishing, TIMEOUT_MS, "the registration did not end");
        assertEquals(1, shadowOf(wizard).getResultIntent().getIntExtra("REGISTERSUCCESS", 0));
        // The guest screen reacts only after returnResult passes it the wizard's result; without
        // this the welcome screen never opens.
        returnResult(guest, wizard);

        // the welcome screen hands the new account back, and the guest screen signs in with it
        Activity success = waitForNextActivity();
        assertEquals(ActivitySTCCreateAccountSuccess.class, success.getClass());
        waitUntil(success::isFinishing, TIMEOUT_MS, "the welcome screen stayed");
        returnResult(guest, success);
        Activity main = waitForNextActivity();
        assertEquals(ActivityMainScreen.class, main.getClass());
        // The signed-in profile's username is the bare eight-digit line, without the country code.
        assertEquals(NEW_LINE, DataAccess.getInstance().getCurrentProfile().getUsername());
    }

    /**
     * The help centre's voice list must end up with exactly two rows, in the order asserted below.
     */
    @Test
    public void needHelpListsTheQuestionsInTheirOrder() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySTCCreateAccount.class);
        intent.putExtra("AccountRegistration", new AccountRegistration());
        Activity wizard = startActivity(intent);
        page(wizard, FragmentSTCRegister1.class).findViewById(R.id.txtNeedHelp).performClick();
        Activity help = waitForNextActivity();
        assertEquals(ActivitySTCRegisterHelpCenter.class, help.getClass());

        android.view.ViewGroup voice = help.findViewById(R.id.llVoice);
        // The rows are added after the questions load, so the test waits on the child count
        // instead of asserting at once.
        waitUntil(() -> voice.getChildCount() == 2, TIMEOUT_MS, "the questions did not load");
        assertEquals("Which number do I use?", ((android.widget.TextView) voice.getChildAt(0).findViewById(R.id.txtQuestion)).getText().toString());
        assertEquals("I did not get the code", ((android.widget.TextView) voice.getChildAt(1).findViewById(R.id.txtQuestion)).getText().toString());
    }

    @Test
    public void lineThatHasAnAccountIsSentToTheLogin() {
        Activity wizard = openCreateAccount(PREPAID);
        // For a line that already has an account, the app shows a dialog instead of moving on.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null, TIMEOUT_MS, "no dialog shown");

        // The pager must still be on the first page.
        assertEquals(0, step(wizard));
        // the dialog's login button closes the wizard with LOGINOPEN
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the click's handler time to set the LOGINOPEN result and close the wizard.
        runFor(300);
        assertEquals(1, shadowOf(wizard).getResultIntent().getIntExtra("LOGINOPEN", 0));
    }
}
