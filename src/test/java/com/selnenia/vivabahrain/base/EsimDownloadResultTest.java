package com.selnenia.vivabahrain.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.telephony.euicc.DownloadableSubscription;
import android.content.Context;
import android.content.Intent;
import android.telephony.euicc.EuiccManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.BroadcastReceiverEsim;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.ControllerEsim;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEuiccManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The eSIM download result: a screen starts the download of an eSIM profile on the phone's eUICC, and the system
 * answers with the app's "download_subscription" broadcast (sent with the app's own permission), whose result code
 * the screen shows.
 */
@Config(shadows = EsimDownloadResultTest.DeviceEuicc.class)
public class EsimDownloadResultTest extends AppTestBase {

    /** The phone's eUICC (a device): it takes the download of a profile's activation code. */
    @Implements(EuiccManager.class)
    public static class DeviceEuicc extends ShadowEuiccManager {
        public static String downloaded;

        @Implementation
        protected void downloadSubscription(DownloadableSubscription subscription, boolean switchAfterDownload, PendingIntent callback) {
            downloaded = subscription.getEncodedActivationCode();
        }
    }

    @After
    public void noEsimChip() {
        shadowOf(ControllerEsim.getInstance().getManager()).setIsEnabled(false);
    }

    /** The signed-in main screen starts installing an eSIM; the system's result broadcast arrives with this code. */
    private List<String> downloadEndsWith(int resultCode) {
        Activity main = openMainScreen(POSTPAID, POSTPAID_PASSWORD);
        // the app's own signature permission, which the system grants at install
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BroadcastReceiverEsim.LPA_DECLARED_PERMISSION);
        thisPhonesEuicc();
        ((ActionBarActivityEsimActivationBase) main).startESimActivation("LPA:1$smdp.example$ACT-1", "Test", "Login");
        runFor(300);
        assertEquals("LPA:1$smdp.example$ACT-1", DeviceEuicc.downloaded);
        Context app = RuntimeEnvironment.getApplication();
        app.sendOrderedBroadcast(new Intent(BroadcastReceiverEsim.ACTION_DOWNLOAD_SUBSCRIPTION).setPackage(app.getPackageName())
                        .putExtra(EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_DETAILED_CODE, 0),
                BroadcastReceiverEsim.LPA_DECLARED_PERMISSION, null, null, resultCode, null, null);
        runFor(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The eSIM controller takes this phone's eUICC (with an eSIM chip), not the one an earlier test's app held. */
    public static void thisPhonesEuicc() {
        try {
            java.lang.reflect.Field instance = ControllerEsim.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ControllerEsim.getInstance().initialize(RuntimeEnvironment.getApplication());
        shadowOf(ControllerEsim.getInstance().getManager()).setIsEnabled(true);
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    @Test
    public void installedEsimIsReported() {
        List<String> texts = downloadEndsWith(EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK);
        assertTrue(texts.toString(), texts.contains(RuntimeEnvironment.getApplication().getString(com.selnenia.vivabahrain.R.string.esim_ia_activation_success)));
    }

    @Test
    public void failedDownloadShowsTheError() {
        List<String> texts = downloadEndsWith(EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_ERROR);
        assertTrue(texts.toString(), texts.contains("Something went wrong. Please try again."));
    }
}
