/*
 * Drives the device-trust screens in Robolectric: the make-trusted prompt given a code the backend
 * refuses, its fail and success screens, the not-trusted screen's walkthrough, and the QR scanner
 * fed a camera frame built in the test. Each flow starts an activity, clicks its button, waits for
 * the next started activity, and hands that child's result back to its parent with returnResult,
 * so the parent's result handling runs as it would on a device. Outcomes are read from the
 * activities' result intents and from the stored trusted-key preference.
 */
package com.selnenia.vivabahrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ae.pelmebex.stc.activities.WalkthroughActivity;

/**
 * The trust prompt that the login opens when its silent trust failed (request 2041): a spent code fails, the fail
 * screen's retry asks for a new code, and the device becomes trusted.
 */
public class TrustDeviceTest extends AppTestBase {

    @Test
    public void spentCodeFailsThenRetryTrustsTheDevice() {
        // The trust request made from the prompt runs for this prepaid account, so its sign-in has
        // to succeed first.
        assertTrue(signIn(PREPAID, PREPAID_PASSWORD).succeeded());
        // The OTP extra carries the spent code, so the first trust attempt is refused.
        Intent prompt = new Intent(RuntimeEnvironment.getApplication(), ActivitySTCMakeTrusted.class)
                .putExtra("OTP", "000000").putExtra("TYPEOFCONNECTION", 1).putExtra("USERNAME", PREPAID);
        Activity makeTrusted = startActivity(prompt);

        makeTrusted.findViewById(R.id.btnYes).performClick();
        // the message, not the progress shown while the backend answers (a ProgressDialog is an AlertDialog too)
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                        && ShadowDialog.getLatestDialog().isShowing(),
                TIMEOUT_MS, "the refused code showed no message");
        // A refused code must leave no trusted key behind.
        assertNull(DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TRUSTEDKEY));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Confirming the refusal message opens the fail screen.
        Activity fail = waitForNextActivity();
        assertEquals(ActivitySTCMakeTrustedFail.class, fail.getClass());
        fail.findViewById(R.id.btnYes).performClick();
        // Delivers the fail screen's retry result to the prompt, whose handling asks for a new
        // code and tries again; without this call the success screen never starts.
        returnResult(makeTrusted, fail);

        Activity success = waitForNextActivity();
        assertEquals(ActivitySTCMakeTrustedSuccess.class, success.getClass());
        // The retry stored a trusted key.
        assertNotNull(DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TRUSTEDKEY));
        success.findViewById(R.id.btnYes).performClick();
        // Only once the success screen's result reaches the prompt does the prompt finish with its
        // own result.
        returnResult(makeTrusted, success);

        assertTrue(makeTrusted.isFinishing());
        // The default of 0 makes a missing TRUSTED extra fail the check.
        assertEquals(1, shadowOf(makeTrusted).getResultIntent().getIntExtra("TRUSTED", 0));
    }

    @Test
    public void walkthroughRetryRetriesTheLogin() {
        // The not-trusted screen is started with no extras.
        Activity notTrusted = startActivity(new Intent(RuntimeEnvironment.getApplication(), ActivitySTCDeviceNotTrusted.class));

        notTrusted.findViewById(R.id.txtShowMe).performClick();
        Activity walkthrough = waitForNextActivity();
        assertEquals(WalkthroughActivity.class, walkthrough.getClass());
        assertTrue(visibleTexts(walkthrough).contains(walkthrough.getString(R.string.walkthrough_devicenottrusted)));
        walkthrough.findViewById(R.id.btnWalkthroughRetry).performClick();
        // The walkthrough writes its own retry flag; returnResult then passes it to the screen
        // that opened it.
        assertEquals(1, shadowOf(walkthrough).getResultIntent().getIntExtra("DEVICENOTTRUSTEDRETRY", 0));
        returnResult(notTrusted, walkthrough);

        assertTrue(notTrusted.isFinishing());
        // The not-trusted screen turns the walkthrough's flag into RETRY=1 and finishes.
        assertEquals(1, shadowOf(notTrusted).getResultIntent().getIntExtra("RETRY", 0));
    }

    @Test
    public void scannerReadsTheQrCodeTheCameraSees() throws Exception {
        // The permission is granted before the scanner starts; the test then reads the scanner's
        // camera field and needs it set.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity scanner = startActivity(new Intent(RuntimeEnvironment.getApplication(), ActivityTrustedQRCodeScanner.class));
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        // The frame is sized from the preview size the camera reports.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // the frame's luminance plane (NV21 starts with it): the code the other device shows, in the middle
        BitMatrix code = new QRCodeWriter().encode("482913", BarcodeFormat.QR_CODE, size.height / 2, size.height / 2);
        // An NV21 frame holds width×height luminance bytes plus half as many chroma bytes; a
        // 640×480 preview gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Only the luminance plane is filled with 255 (white); the chroma bytes stay 0.
        java.util.Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        // Centres the code: a 640×480 preview with a 240×240 matrix gives left = 200 and top =
        // 120.
        int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
        // Each dark module becomes a black luminance byte at row-major offset (top + y) × width +
        // left + x.
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0;

        // Hands the frame to the preview callback the scanner registered, as the camera would.
        shadowOf(camera).invokePreviewCallback(frame);

        // Decoding the frame finishes the scanner and returns the decoded text.
        assertTrue(scanner.isFinishing());
        assertEquals("482913", shadowOf(scanner).getResultIntent().getStringExtra("qrcode"));
    }
}
