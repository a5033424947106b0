package com.selnenia.vivabahrain.feature.roamingpayg;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import backend.PaymentEndpoints;

/** Roaming pay as you go, as the account summary opens it for the selected line. */
public class RoamingPaygTest extends AppTestBase {

    @After
    public void turnItOff() {
        PaymentEndpoints.paygo(backend.store).remove(POSTPAID);
    }

    @Test
    public void turningItOnShowsTheSuccessScreen() {
        signIn(POSTPAID, POSTPAID_PASSWORD);
        Activity status = startActivity(new Intent(RuntimeEnvironment.getApplication(), ActivityRoamingPaygStatus.class)
                .putExtra("LINE", POSTPAID));
        TextView state = status.findViewById(R.id.txtStatusValue);
        waitUntil(() -> status.getString(R.string.roamingpayg_status_disabled).contentEquals(state.getText()), TIMEOUT_MS, "no status shown");

        status.findViewById(R.id.btnAct).performClick();

        assertEquals(ActivityRoamingPaygSuccess.class, waitForNextActivity().getClass());
        assertEquals(1, (int) PaymentEndpoints.paygo(backend.store).get(POSTPAID));
    }
}
