/*
 * Drives the guest rewards trial through the real screens under Robolectric, starting from the
 * launcher and ending on the trial's success screen or on a refusal sheet. Each test first calls
 * openTrialContact, which opens the guest main screen's rewards tab and taps the first clickable
 * merchant to reach the contact form. The form is filled, and the backend store then decides the
 * outcome. The OTP the backend issued is read back from that store, so the test can type a wrong
 * code first and then the right one. The final checks look at the stored preference or at the
 * contact screen's result intent.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.feature.guest.ActivityGuestMain;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers2.guest.ui.ActivityNtoGuestContact;
import com.selnenia.vivabahrain.feature.nontelcooffers2.guest.ui.SheetNtoError;
import com.selnenia.vivabahrain.feature.nontelcooffers2.guest.ui.ActivityNtoGuestOtpVerification;
import com.selnenia.vivabahrain.feature.nontelcooffers2.guest.ui.ActivityNtoGuestSuccess;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backend.AddonEndpoints;

/** Guest rewards trial: a guest taps a merchant, gives a name and number, and the texted code starts the trial. */
public class GuestTrialTest extends AppTestBase {

    @Test
    public void guestStartsTheTrialWithTheTextedCode() {
        Activity contact = openTrialContact();
        ((EditText) contact.findViewById(R.id.viewFullname).findViewById(R.id.edt)).setText("Layla Nasser");
        ((EditText) contact.findViewById(R.id.edtContactNumber)).setText("39112233");
        ((EditText) contact.findViewById(R.id.edtConfirmContactNumber)).setText("39112233");
        contact.findViewById(R.id.btnContinue).performClick();

        Activity otp = waitForNextActivity();
        assertTrue(otp instanceof ActivityNtoGuestOtpVerification);
        String code = AddonEndpoints.guestOtps(backend.store).get("39112233");
        // Picks a wrong code that can never match the issued one: if the issued code is "1111" the
        // test types "2222", otherwise it types "1111".
        typeCode(otp, code.equals("1111") ? "2222" : "1111");
        TextView invalid = otp.findViewById(R.id.txtInvalidOtp);
        waitUntil(() -> invalid.getVisibility() == View.VISIBLE, TIMEOUT_MS, "a wrong code was not refused");

        runFor(1000); // as a person retypes: the continue button takes no second tap within its guard time
        otp.findViewById(R.id.edtOtp1).performClick();
        typeCode(otp, code);
        Intent next = waitForNextIntent(TIMEOUT_MS);
        while (next.getComponent() == null) next = waitForNextIntent(TIMEOUT_MS); // the guest screen asked for location
        assertTrue(startActivity(next) instanceof ActivityNtoGuestSuccess);
        // The number is stored as the typed eight digits with 973 in front, so "39112233" becomes
        // "97339112233".
        assertEquals("97339112233", String.valueOf(DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.GUEST_NTO_NUMBER)));
    }

    @Test
    public void customersNumberIsSentToTheSignIn() {
        Activity contact = openTrialContact();
        ((EditText) contact.findViewById(R.id.viewFullname).findViewById(R.id.edt)).setText("Sara Ahmed");
        ((EditText) contact.findViewById(R.id.edtContactNumber)).setText(PREPAID);
        ((EditText) contact.findViewById(R.id.edtConfirmContactNumber)).setText(PREPAID);
        contact.findViewById(R.id.btnContinue).performClick();

        // The sheet is checked both by type and by isShowing, so a sheet that was created but then
        // dismissed does not pass the wait.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SheetNtoError && ShadowDialog.getLatestDialog().isShowing(),
                TIMEOUT_MS, "the customer's number was not refused");
        android.app.Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals("You already have a plan", ((TextView) refusal.findViewById(R.id.txtHeader)).getText().toString());
        refusal.findViewById(R.id.btn1).performClick();
        assertTrue(contact.isFinishing());
        // The default of 0 makes a missing LOGIN extra fail the check; only an explicit 1 passes.
        assertEquals(1, shadowOf(contact).getResultIntent().getIntExtra("LOGIN", 0));
    }

    /**
     * Needs a code of at least four characters, or substring throws. Each box gets one character,
     * so "1234" puts "1", "2", "3", "4" in boxes one to four, and then Continue is tapped.
     */
    private void typeCode(Activity otp, String code) {
        int[] ids = {R.id.edtOtp1, R.id.edtOtp2, R.id.edtOtp3, R.id.edtOtp4};
        for (int i = 0; i < 4; i++) ((EditText) otp.findViewById(ids[i])).setText(code.substring(i, i + 1));
        otp.findViewById(R.id.btnContinue).performClick();
    }

    /**
     * Depth-first search that returns the first shown view tagged with a Merchant and carrying a
     * click listener, or null if there is none. Tags without a listener are passed over, so a
     * tagged but inert view never wins.
     */
    private static View clickableMerchant(View view) {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees are pruned
        // whole.
        if (!view.isShown()) return null;
        if (view.getTag() instanceof Merchant && view.hasOnClickListeners()) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = clickableMerchant(((ViewGroup) view).getChildAt(i));
                if (hit != null) return hit;
            }
        return null;
    }

    /** The guest's rewards tab, its first merchant, and the trial's contact form that it opens. */
    private Activity openTrialContact() {
        launchLauncher();
        Activity guest = waitForNextActivity();
        assertTrue(guest instanceof ActivityGuestMain);
        guest.findViewById(R.id.llTabThree).performClick();
        // A one-slot array lets the lambda hand the found view back, because a lambda may capture
        // only effectively final locals.
        View[] merchant = new View[1];
        // The failure message is built once, before the wait starts, so it lists the texts visible
        // at that moment.
        waitUntil(() -> (merchant[0] = clickableMerchant(guest.getWindow().getDecorView())) != null, TIMEOUT_MS,
                "no merchant listed: " + visibleTexts(guest));
        merchant[0].performClick();
        Activity contact = waitForNextActivity();
        assertTrue(contact instanceof ActivityNtoGuestContact);
        return contact;
    }
}
