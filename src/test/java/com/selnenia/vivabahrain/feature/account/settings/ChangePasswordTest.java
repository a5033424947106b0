package com.selnenia.vivabahrain.feature.account.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.feature.communication.ui.ActivityDaldarioChatTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.AccountEndpoints;
import backend.BackendServer;

/** Password and security → change password: the owner's CPR, the SMS code (a wrong one first), the new password. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ActivityDaldarioChatTest.App.class)
public class ChangePasswordTest {

    private static BackendServer backend;

    @BeforeClass
    public static void startServices() throws Exception {
        backend = BackendServer.startFromSetting();
    }

    @AfterClass
    public static void restorePassword() {
        backend.store.account("33000001").password = "Prepaid#1"; // the other tests sign in with the seeded password
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    private static <T extends Activity> T next(Activity from, Class<T> expected) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    private static void enterCode(Activity otp, String code) {
        int[] boxes = {R.id.edtOtp1, R.id.edtOtp2, R.id.edtOtp3, R.id.edtOtp4};
        for (int i = 0; i < 4; i++) ((EditText) otp.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        otp.findViewById(R.id.btnContinue).performClick();
    }

    @Test
    public void passwordChangesAfterTheCprAndTheSmsCodeAndAWrongCodeIsRefused() throws Exception {
        assertTrue(DataAccess.getInstance().loginNative("33000001", "Prepaid#1").succeeded());
        DataAccess.getInstance().saveProfile("33000001", "Prepaid#1", true);

        ActivitySettingsPasswordSecurity security = Robolectric.buildActivity(ActivitySettingsPasswordSecurity.class).setup().get();
        security.findViewById(R.id.viewChangePassword).findViewById(R.id.viewClickable).performClick();
        ActivitySettingsDetailsVerification details = next(security, ActivitySettingsDetailsVerification.class);
        ((EditText) details.findViewById(R.id.viewIdentity).findViewById(R.id.edt)).setText("880101001");
        details.findViewById(R.id.btnContinue).performClick();

        ActivitySettingsOtpVerification otp = next(details, ActivitySettingsOtpVerification.class);
        String sent = AccountEndpoints.smsCodes(backend.store).get("33000001");
        assertNotNull(sent);
        String wrong = String.format("%04d", (Integer.parseInt(sent) + 1) % 10000);
        enterCode(otp, wrong);
        waitFor(() -> otp.findViewById(R.id.txtInvalidOtp).getVisibility() == View.VISIBLE);
        assertEquals(null, shadowOf(otp).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        enterCode(otp, sent);
        ActivitySettingsChangePassword change = next(otp, ActivitySettingsChangePassword.class);
        ((EditText) change.findViewById(R.id.viewNewPassword).findViewById(R.id.edt)).setText("NewPass#99");
        ((EditText) change.findViewById(R.id.viewConfirmNewPassword).findViewById(R.id.edt)).setText("NewPass#99");
        change.findViewById(R.id.btnContinue).performClick();
        next(change, ActivitySettingsChangePasswordSuccess.class);
        assertEquals("NewPass#99", backend.store.account("33000001").password);
    }
}
