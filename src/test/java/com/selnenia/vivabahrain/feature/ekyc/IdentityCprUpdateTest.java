package com.selnenia.vivabahrain.feature.ekyc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ixrerex.defaultui.IxrerexActivity;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.identity.ActivityIdentityConfirmDetails;
import com.selnenia.vivabahrain.feature.identity.ActivityIdentitySuccess;
import com.selnenia.vivabahrain.feature.identity.ActivityIdentityVerification;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import backend.EkycEndpoints;

/** CPR update (menu CPR_UPDATE): eligibility, token, ID scan, polling of the KYC result, confirm, update. */
public class IdentityCprUpdateTest extends AppTestBase {

    @Before
    public void camera() {
        EkycScan.allowCamera();
    }

    /** The menu's link "cprupdate" (CPR_UPDATE) on the main screen of the account whose CPR card has expired. */
    private Activity openVerification() {
        Activity verification = openFromMainScreen(PREPAID, PREPAID_PASSWORD, "cprupdate");
        assertEquals(ActivityIdentityVerification.class, verification.getClass());
        waitUntil(() -> verification.findViewById(R.id.btnAct).isShown(), TIMEOUT_MS, "eligibility not shown");
        return verification;
    }

    @Test
    public void scannedCardUpdatesTheCpr() {
        Activity verification = openVerification();
        EkycScan.shortenPolls();
        verification.findViewById(R.id.btnAct).performClick();

        Intent scan = nextStarted(IxrerexActivity.class);
        EkycScan.vendorReads(backend, EkycScan.saraNewCard());
        EkycScan.finish(verification, scan, true);

        Activity confirm = waitForNextActivity();
        assertEquals(ActivityIdentityConfirmDetails.class, confirm.getClass());
        assertEquals("900112345", ((TextView) confirm.findViewById(R.id.txtIDNumberValue)).getText().toString());
        confirm.findViewById(R.id.btnContinue).performClick();

        assertEquals(ActivityIdentitySuccess.class, waitForNextActivity().getClass());
        assertEquals("31/01/2031", EkycEndpoints.identities(backend.store).get(PREPAID).expiryDate);
    }

    @Test
    public void cancelledScanStaysOnTheVerification() {
        Activity verification = openVerification();
        verification.findViewById(R.id.btnAct).performClick();

        EkycScan.finish(verification, nextStarted(IxrerexActivity.class), false);
        runFor(300);

        assertEquals(verification, currentActivity());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private Intent nextStarted(Class<?> type) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
                TIMEOUT_MS, "nothing started");
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }
}
