/*
 * Drives the TV streaming subscription screens against the per-line streaming state that
 * AddonEndpoints.streaming returns from the backend store. Each test reaches ActivityShahidStatus,
 * either through the main screen's openNativeScreen with the shahidvip key or by starting it with
 * a LINE extra. It waits for the confirm button to become visible and then follows the flow to the
 * success or error screen. The prepaid line goes straight to success, while the broadband line
 * first needs an email sheet and a four-digit code. The error and upgrade paths are reached by
 * setting status before or during the flow, and tests that change the prepaid line's state restore
 * status 0 in a finally block.
 */
package com.selnenia.vivabahrain.feature.shahid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.MainScreenTest;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.AddonEndpoints;

/** TV streaming subscription: the voice line subscribes at once, the broadband line with an emailed code. */
public class StreamingSubscriptionTest extends AppTestBase {

    @Test
    public void voiceLineSubscribesFromTheMenuLink() {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);
        main.openNativeScreen("shahidvip", DataAccess.getInstance().getCurrentProfile());
        Activity status = waitForNextActivity();
        assertTrue(status instanceof ActivityShahidStatus);

        Button confirm = status.findViewById(R.id.btnConfirm);
        waitUntil(() -> confirm.getVisibility() == View.VISIBLE, TIMEOUT_MS, "the status never loaded");
        confirm.performClick();

        assertTrue(waitForNextActivity() instanceof ActivityShahidSuccess);
        assertEquals(1, AddonEndpoints.streaming(backend.store, PREPAID).status);
    }

    @Test
    public void subscriptionRefusedShowsTheErrorScreen() {
        AddonEndpoints.Streaming state = AddonEndpoints.streaming(backend.store, PREPAID);
        // Status is set to 0 before the main screen opens so that the status screen offers a
        // subscription; the finally block puts 0 back whatever happens.
        state.status = 0;
        try {
            ActivityMainScreen main = MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);
            main.openNativeScreen("shahidvip", DataAccess.getInstance().getCurrentProfile());
            Activity status = waitForNextActivity();
            Button confirm = status.findViewById(R.id.btnConfirm);
            waitUntil(() -> confirm.getVisibility() == View.VISIBLE, TIMEOUT_MS, "the status never loaded");
            // the line subscribed elsewhere meanwhile: the stand-in refuses a second subscription
            state.status = 1;
            confirm.performClick();

            Activity error = waitForNextActivity();
            assertTrue(error instanceof ActivityShahidError);
            assertEquals("Already active", ((TextView) error.findViewById(R.id.txtTitle)).getText().toString());
            assertEquals("Your subscription is already active.", ((TextView) error.findViewById(R.id.txtSubTitle)).getText().toString());
        } finally {
            state.status = 0;
        }
    }

    @Test
    public void broadbandLineNeedsAnEmailAndTheRightCode() {
        signIn(POSTPAID, POSTPAID_PASSWORD);
        // The status screen is started directly for the broadband number with the LINE extra
        // instead of through the main screen.
        Activity status = startActivity(new Intent(RuntimeEnvironment.getApplication(), ActivityShahidStatus.class).putExtra("LINE", "36000002"));
        Button confirm = status.findViewById(R.id.btnConfirm);
        waitUntil(() -> confirm.getVisibility() == View.VISIBLE, TIMEOUT_MS, "the status never loaded");
        // On this line confirm opens an email sheet, which ShadowDialog.getLatestDialog returns
        // below.
        confirm.performClick();

        // Empty email: sending the code does nothing.
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        Button send = sheet.findViewById(R.id.btnSendOtp);
        send.performClick();
        // Half a second passes for anything the click might start; the sheet still showing means
        // the empty email was refused.
        runFor(500);
        assertTrue(sheet.isShowing());

        ((EditText) sheet.findViewById(R.id.edtEmail)).setText("ali@example.com");
        ((EditText) sheet.findViewById(R.id.edtConfirmEmail)).setText("ali@example.com");
        // Both email fields now hold the same address, and the same send button opens the code
        // screen.
        send.performClick();
        Activity otp = waitForNextActivity();
        assertTrue(otp instanceof ActivityShahidOTP);

        // The code the backend stored for this line is read back so that the test can type it.
        String code = AddonEndpoints.streaming(backend.store, "36000002").otp;
        // This picks a four-digit code that surely differs from the real one: 2222 when the code
        // is 1111, else 1111.
        String wrong = code.equals("1111") ? "2222" : "1111";
        typeCode(otp, wrong);
        TextView error = otp.findViewById(R.id.txtCodeError);
        waitUntil(() -> error.getVisibility() == View.VISIBLE, TIMEOUT_MS, "a wrong code was not refused");
        // After the refused code the line's status is still 0, so nothing was subscribed.
        assertEquals(0, AddonEndpoints.streaming(backend.store, "36000002").status);

        typeCode(otp, code);
        Activity success = waitForNextActivity();
        assertTrue(success instanceof ActivityShahidSuccess);
        assertEquals(1, AddonEndpoints.streaming(backend.store, "36000002").status);
        // the username is the e-mail as given, with no country code before it
        assertTrue(((TextView) success.findViewById(R.id.txtUsername)).getText().toString().endsWith(" ali@example.com."));
    }

    @Test
    public void lineNotEligibleAsksForAnUpgradeWithAMobileNumber() {
        AddonEndpoints.Streaming state = AddonEndpoints.streaming(backend.store, PREPAID);
        // Status 2 makes the confirm button open a sheet that asks for a mobile number, as the
        // steps below rely on; the finally block restores both status and mobile.
        state.status = 2;
        try {
            ActivityMainScreen main = MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);
            main.openNativeScreen("shahidvip", DataAccess.getInstance().getCurrentProfile());
            Activity status = waitForNextActivity();
            Button upgrade = status.findViewById(R.id.btnConfirm);
            waitUntil(() -> upgrade.getVisibility() == View.VISIBLE, TIMEOUT_MS, "the status never loaded");
            upgrade.performClick();

            android.app.Dialog sheet = ShadowDialog.getLatestDialog();
            ((EditText) sheet.findViewById(R.id.edtMobile)).setText("36123456");
            sheet.findViewById(R.id.btnConfirm).performClick();
            assertTrue(waitForNextActivity() instanceof ActivityShahidSuccess);
            // Confirming the number moves the status from 2 to 3 and stores the number.
            assertEquals(3, state.status);
            // endsWith accepts the stored number whether or not something is put before the typed
            // digits.
            assertTrue(state.mobile.endsWith("36123456"));
        } finally {
            state.status = 0;
            state.mobile = null;
        }
    }

    /**
     * Types one character of the code into each of the four boxes and then confirms. The code must
     * have at least four characters, or substring throws StringIndexOutOfBoundsException.
     */
    private void typeCode(Activity otp, String code) {
        int[] ids = {R.id.edtNum1, R.id.edtNum2, R.id.edtNum3, R.id.edtNum4};
        for (int i = 0; i < 4; i++) ((EditText) otp.findViewById(ids[i])).setText(code.substring(i, i + 1));
        otp.findViewById(R.id.btnConfirm).performClick();
    }
}
