package com.selnenia.vivabahrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The trust prompt that the login opens when its silent trust failed (request 2041): a spent code fails, the fail
 * screen's retry asks for a new code, and the device becomes trusted.
 */
public class TrustDeviceTest extends AppTestBase {

    /** Gives a finished screen's result to the screen that started it, as the system does. */
    private void returnResult(Activity caller, Activity finished) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertNotNull("nothing was started for a result", started);
        shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    @Test
    public void spentCodeFailsThenRetryTrustsTheDevice() {
        assertTrue(signIn(PREPAID, PREPAID_PASSWORD).succeeded());
        Intent prompt = new Intent(RuntimeEnvironment.getApplication(), ActivitySTCMakeTrusted.class)
                .putExtra("OTP", "000000").putExtra("TYPEOFCONNECTION", 1).putExtra("USERNAME", PREPAID);
        Activity makeTrusted = startActivity(prompt);

        makeTrusted.findViewById(R.id.btnYes).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(),
                TIMEOUT_MS, "the refused code showed no message");
        assertNull(DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TRUSTEDKEY));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Activity fail = waitForNextActivity();
        assertEquals(ActivitySTCMakeTrustedFail.class, fail.getClass());
        fail.findViewById(R.id.btnYes).performClick();
        returnResult(makeTrusted, fail);

        Activity success = waitForNextActivity();
        assertEquals(ActivitySTCMakeTrustedSuccess.class, success.getClass());
        assertNotNull(DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TRUSTEDKEY));
        success.findViewById(R.id.btnYes).performClick();
        returnResult(makeTrusted, success);

        assertTrue(makeTrusted.isFinishing());
        assertEquals(1, shadowOf(makeTrusted).getResultIntent().getIntExtra("TRUSTED", 0));
    }
}
