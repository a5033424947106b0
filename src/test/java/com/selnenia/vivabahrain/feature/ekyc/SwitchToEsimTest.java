package com.selnenia.vivabahrain.feature.ekyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.euicc.EuiccManager;
import android.widget.TextView;

import com.ixrerex.defaultui.IxrerexActivity;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.ControllerEsim;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimConfirmDetails;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimEligibility;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimIdentityVerification;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimIdentityVerificationHowTo;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimOrderSummary;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimWifi;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import backend.EkycEndpoints;

/** Switch to eSIM (menu SWITCH_TO_ESIM, My SIMs): eligibility, ID scan, confirm, Wi-Fi, order summary. */
public class SwitchToEsimTest extends AppTestBase {

    @Before
    public void eSimPhone() throws Exception {
        Field instance = ControllerEsim.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((EuiccManager) app.getSystemService(Context.EUICC_SERVICE)).setIsEnabled(true);
        EkycScan.allowCamera();
        assertTrue(signIn(PREPAID, PREPAID_PASSWORD).succeeded());
    }

    private Activity openEligibility() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySesimEligibility.class);
        intent.putExtra("MSISDN", PREPAID);
        Activity eligibility = startActivity(intent);
        waitUntil(() -> eligibility.findViewById(R.id.btnAct).isShown(), TIMEOUT_MS, "eligibility not shown");
        return eligibility;
    }

    @Test
    public void lineWithAnESimIsRefused() {
        EkycEndpoints.sim(backend.store, PREPAID).type = "esim";
        try {
            Activity eligibility = openEligibility();
            assertEquals(eligibility.getString(R.string.sesim_installed),
                    ((TextView) eligibility.findViewById(R.id.txtEligibilityTitle)).getText().toString());
        } finally {
            EkycEndpoints.sim(backend.store, PREPAID).type = "physical";
        }
    }

    @Test
    public void eligibleLineReachesTheOrderSummary() {
        openEligibility().findViewById(R.id.btnAct).performClick();
        Activity verification = waitForNextActivity();
        assertEquals(ActivitySesimIdentityVerification.class, verification.getClass());
        verification.findViewById(R.id.btnAct).performClick();
        Activity howTo = waitForNextActivity();
        assertEquals(ActivitySesimIdentityVerificationHowTo.class, howTo.getClass());

        EkycScan.shortenPolls();
        howTo.findViewById(R.id.btnAct).performClick();
        Intent[] scan = new Intent[1];
        waitUntil(() -> (scan[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
                TIMEOUT_MS, "the scan did not start");
        assertEquals(IxrerexActivity.class.getName(), scan[0].getComponent().getClassName());
        EkycScan.vendorReads(backend, EkycScan.saraNewCard());
        EkycScan.finish(howTo, scan[0], true);

        Activity confirm = waitForNextActivity();
        assertEquals(ActivitySesimConfirmDetails.class, confirm.getClass());
        confirm.findViewById(R.id.btnContinue).performClick();
        Activity wifi = waitForNextActivity();
        assertEquals(ActivitySesimWifi.class, wifi.getClass());
        wifi.findViewById(R.id.btnAct).performClick();

        Activity summary = waitForNextActivity();
        assertEquals(ActivitySesimOrderSummary.class, summary.getClass());
        assertEquals("1.000", ((TextView) summary.findViewById(R.id.txtAmountValue)).getText().toString());
    }
}
