/*
 * Signs in, stores login options that turn the device lock on or off, and drives Robolectric's
 * biometric shadows to check when the fingerprint prompt appears and how the lock screen reacts to
 * a passed, failed, cancelled or unprocessable check. The @After hook clears the static hardware
 * flag and the prompt shadow, which would otherwise carry into the next test.
 */
package com.selnenia.vivabahrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.SecurityPrompts;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * App lock: with the device lock chosen in the login options, coming back to the app asks for the fingerprint; a
 * failed check opens the lock screen, which asks again (the device credential allowed) and closes once it passes.
 */
public class AppLockTest extends AppTestBase {

    @After
    public void noFingerprintHardware() {
        Environment.biometricsHardwareFeatureAvailable = false;
        ShadowBiometricPrompt.reset();
    }

    /** Signs in to the main screen with the device lock on, on a device with an enrolled fingerprint. */
    private void mainScreenWithDeviceLock(boolean deviceLock) throws Exception {
        MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);
        // as the login options store the user's choice
        SecurityPrompts prompts = new SecurityPrompts(PREPAID);
        // Saved credentials are on in both cases, so only the biometrics choice differs between
        // the prompt and no-prompt tests.
        prompts.setSaveCredentials(SecurityPrompts.STATE.YES);
        prompts.setEnableBiometrics(deviceLock ? SecurityPrompts.STATE.YES : SecurityPrompts.STATE.NO);
        // Stored as JSON under the SECURITYPROMPTS preference, where the app reads the user's
        // choice.
        DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.SECURITYPROMPTS, prompts.toJSONObject().toString());
        // The app's hardware flag and the BiometricManager shadow must both allow authentication
        // before any prompt is shown.
        Environment.biometricsHardwareFeatureAvailable = true;
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
    }

    @Test
    public void failedFingerprintLocksTheAppUntilTheLockScreensCheckPasses() throws Exception {
        mainScreenWithDeviceLock(true);

        // Pauses and stops the top screen, then restarts and resumes it, as a trip to the home
        // screen does.
        leaveAndReturn();
        waitUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, TIMEOUT_MS, "no fingerprint prompt on return");
        // A single failure is enough to open the lock screen and mark the app locked.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        Activity lock = waitForNextActivity();
        assertEquals(ActivitySTCLock.class, lock.getClass());
        assertTrue(DataAccess.getInstance().isLockedWithView());

        // The unlock text starts a fresh check, which is then passed.
        lock.findViewById(R.id.txtUnlock).performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitUntil(lock::isFinishing, TIMEOUT_MS, "the lock screen stayed after a passed check");
    }

    @Test
    public void cancelledCheckOnTheLockScreenCountsDownBeforeTheNextTry() {
        Activity lock = startActivity(new Intent(RuntimeEnvironment.getApplication(), ActivitySTCLock.class));

        lock.findViewById(R.id.txtUnlock).performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Cancelled");
        // After a cancel the screen shows a retry countdown that starts at 30.
        waitUntil(() -> visibleTexts(lock).contains(lock.getString(R.string.biometric_app_retry, "30")), TIMEOUT_MS,
                "no countdown after a cancelled check");

        // Back does not finish the lock screen, so the app stays locked.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
    }

    @Test
    public void checkThatCouldNotBeProcessedKeepsTheLockScreen() {
        Activity lock = startActivity(new Intent(RuntimeEnvironment.getApplication(), ActivitySTCLock.class));

        lock.findViewById(R.id.txtUnlock).performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_UNABLE_TO_PROCESS, "Unable to process");
        // Gives any delayed reaction to the error time to run before the screen is checked.
        runFor(1000);

        assertFalse(lock.isFinishing());
        assertTrue(DataAccess.getInstance().isLockedWithView());
    }

    @Test
    public void noPromptWithoutTheDeviceLock() throws Exception {
        mainScreenWithDeviceLock(false);

        leaveAndReturn();
        runFor(1000);

        // With the device lock off, returning to the app shows no prompt at all.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }
}
