/*
 * Signs in as the postpaid line, taps the roaming pay-as-you-go value on the home, and waits for
 * the status screen to show the disabled text. It then presses the screen's action button and
 * expects the success screen and a paygo entry of 1 for that line in the backend store. The @After
 * method removes that entry, so each test starts with no entry for the line.
 */
package com.selnenia.vivabahrain.feature.roamingpayg;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;

import org.junit.After;
import org.junit.Test;

import backend.PaymentEndpoints;

/** Roaming pay as you go, as the main screen's home opens it for the selected line. */
public class RoamingPaygTest extends AppTestBase {

    @After
    public void turnItOff() {
        PaymentEndpoints.paygo(backend.store).remove(POSTPAID);
    }

    @Test
    public void turningItOnShowsTheSuccessScreen() {
        Activity main = openMainScreen(POSTPAID, POSTPAID_PASSWORD);
        // The row can be found before it has a click listener, so the wait needs both before
        // performClick.
        waitUntil(() -> main.findViewById(R.id.txtRoamingPaygValue) != null && main.findViewById(R.id.txtRoamingPaygValue).hasOnClickListeners(),
                TIMEOUT_MS, "no roaming pay as you go row on the home");
        main.findViewById(R.id.txtRoamingPaygValue).performClick();
        Activity status = waitForNextActivity();
        assertEquals(ActivityRoamingPaygStatus.class, status.getClass());
        TextView state = status.findViewById(R.id.txtStatusValue);
        waitUntil(() -> status.getString(R.string.roamingpayg_status_disabled).contentEquals(state.getText()), TIMEOUT_MS, "no status shown");

        status.findViewById(R.id.btnAct).performClick();

        assertEquals(ActivityRoamingPaygSuccess.class, waitForNextActivity().getClass());
        assertEquals(1, (int) PaymentEndpoints.paygo(backend.store).get(POSTPAID));
    }
}
