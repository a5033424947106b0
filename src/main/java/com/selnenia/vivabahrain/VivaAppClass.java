/*
 * Sets up app-wide services when the process starts and locks the app with a biometric prompt when
 * it returns to the foreground. onCreate records fingerprint hardware support, starts Clarity,
 * Segment and Adjust, registers a push-notification delete receiver, installs a lifecycle tracker
 * and a crash-tracing handler, and refreshes the server token off the main thread. The tracker
 * counts started activities other than ActivitySTCLock. When that count rises from zero it
 * schedules a lock check, and when it falls back to zero it stamps Environment.APP_BG_TIME. The
 * lock check reads the biometric state on a worker thread, then shows one reused BiometricPrompt
 * whose error or failure opens ActivitySTCLock.
 */
package com.selnenia.vivabahrain;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.SecurityPrompts;
import com.selnenia.vivabahrain.data.providers.LogManager;
import com.selnenia.vivabahrain.lib.SheetGlobalMessage;
import com.selnenia.vivabahrain.lib.model.GlobalMessage;
import com.microsoft.clarity.Clarity;
import com.microsoft.clarity.ClarityConfig;
import com.microsoft.clarity.models.ApplicationFramework;
import com.microsoft.clarity.models.LogLevel;
import com.segment.analytics.Analytics;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class VivaAppClass extends Application {

    /**
     * new Handler() binds to the looper of the creating thread, which for an Application is the
     * main thread. Messages and the lock prompt posted through it therefore run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Built on the first lock prompt and reused afterwards, so the title, texts and cancel-button
     * action set then apply to every later prompt.
     */
    private BiometricPrompt biometricPrompt = null;
    /**
     * Created lazily by getCallBack and shared by every prompt, including the cancel-button action
     * captured when the prompt was built.
     */
    private BiometricPrompt.AuthenticationCallback callback = null;
    public static String adid;
    public static String googleid;
    /**
     * Read from DataAccess in onCreate and passed to Adjust as the external device id when not
     * null.
     */
    public static String deviceUUID;

    @Override
    public void onCreate() {
        super.onCreate();
        // The fingerprint feature is checked only on API 28 and above, the same levels that use
        // the prompt. This code only ever sets the flag to true, and without it
        // fetchBiometricPromptState reports UNDEFINED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            boolean biometricsHardwareFeatureAvailable = packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
            if (biometricsHardwareFeatureAvailable) {
                Environment.biometricsHardwareFeatureAvailable = true;
            }
        }
//microsoft clarity
        ClarityConfig config = new ClarityConfig("YOUR_CLARITY_PROJECT_ID", null, LogLevel.None, false, true, Collections.singletonList("*"), ApplicationFramework.Native, Collections.emptyList(), Collections.emptyList(), false ,null);
        Clarity.initialize(getApplicationContext(), config);
//segment
        Analytics analytics;
        // Staging builds flush after every event, with a queue size of 1 and a 5 ms interval, so
        // each event is sent almost at once. Production keeps the library's default batching.
        if (Environment.STAGING)
            analytics = new Analytics.Builder(getApplicationContext(), "YOUR_SEGMENT_WRITE_KEY").trackApplicationLifecycleEvents().recordScreenViews().flushInterval(5, TimeUnit.MILLISECONDS).flushQueueSize(1).build();
        else
            analytics = new Analytics.Builder(getApplicationContext(), "YOUR_SEGMENT_WRITE_KEY").trackApplicationLifecycleEvents().recordScreenViews().build();
        // Once registered as the singleton, Analytics.with(context) elsewhere returns this
        // configured instance.
        Analytics.setSingletonInstance(analytics);
        // On API 33 and above the receiver is registered with RECEIVER_NOT_EXPORTED through
        // ApiCompat. Older versions use the two-argument form, which carries no export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApiCompat.registerReceiverCompat(VivaAppClass.this,new
                            BroadcastReceiverPushNotification(),
                    new IntentFilter("com.selnenia.vivabahrain.data.PUSH_NOTIFICATION_DELETE"),
                    RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(
                    new BroadcastReceiverPushNotification(),
                    new IntentFilter("com.selnenia.vivabahrain.data.PUSH_NOTIFICATION_DELETE")
            );
        }

        // Registered before any activity starts, so the tracker's count begins at zero and the
        // first launched activity already triggers onAppComingToForeground.
        registerActivityLifecycleCallbacks(new AppLifecycleTracker());
        // Posting through handler makes showMaintenanceMessage run on the main thread, whatever
        // thread DataAccess calls the listener from.
        DataAccess.getInstance().setOnMaintenanceMessageListener(message -> handler.post(() -> showMaintenanceMessage(message)));
        // The crash handler captures the current default in its field initializer. It must
        // therefore be constructed before setDefaultUncaughtExceptionHandler replaces that
        // default, so the old handler is kept and chained.
        if (Environment.LOGGING) {
            LogManager.getInstance(VivaAppClass.this);
            Thread.UncaughtExceptionHandler handler = new UnhandledExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        Environment.LoadConfig(getApplicationContext(), true);

        // The token refresh runs on a plain background thread and only for a logged-in profile, so
        // onCreate does not wait on it.
        new Thread(() -> {
            final DataAccess dataAccess = DataAccess.getInstance();
            if (dataAccess.getCurrentProfile().isLoggedIn()) {
                dataAccess.updateServerToken(null, 1);
            }
        }).start();

        String adjustEnv = "production";
        if (Environment.STAGING)
            adjustEnv = "sandbox";

        AdjustConfig config2 = new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", adjustEnv);
        config2.setFbAppId("com.selnenia.vivabahrain");
        config2.setLogLevel(com.adjust.sdk.LogLevel.WARN);
        deviceUUID = DataAccess.getInstance().getLocalDeviceUUID();
        if (deviceUUID != null)
            config2.setExternalDeviceId(deviceUUID);
        Adjust.initSdk(config2);
        // Both ids arrive later through callbacks and are stored in the static fields, and readers
        // see null until those callbacks run.
        Adjust.getAdid(adid -> VivaAppClass.adid = adid);
        Adjust.getGoogleAdId(this.getApplicationContext(), googleid -> VivaAppClass.googleid = googleid);

    }

    /**
     * Turns the stored biometric setting into whether a prompt can be shown now, and is called
     * from a worker thread. Any stored value other than YES is returned unchanged. YES stays YES
     * only on API 28 and above, with the fingerprint flag set and a device that can authenticate.
     * On API 29 and above, BiometricManager must return BIOMETRIC_SUCCESS, and on API 28 at least
     * one fingerprint must be enrolled. For example, YES on an API 30 device with nothing enrolled
     * gives UNDEFINED.
     */
    protected SecurityPrompts.STATE fetchBiometricPromptState() {
        SecurityPrompts.STATE ret = DataAccess.getInstance().stcGetBiometricSetting();
        if (ret == SecurityPrompts.STATE.YES) {

            // Downgrading first means every early return below reports UNDEFINED instead of the
            // stored YES.
            ret = SecurityPrompts.STATE.UNDEFINED;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                //check for the support of the hardware
                if (!Environment.biometricsHardwareFeatureAvailable) return ret;
                if (getApplicationContext() == null) return ret;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    BiometricManager biometricPrompt = BiometricManager.from(getApplicationContext());
                    if (biometricPrompt.canAuthenticate() != BiometricManager.BIOMETRIC_SUCCESS) return ret;
                    else ret = SecurityPrompts.STATE.YES;
                } else {
                    FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(getApplicationContext());
                    if (fingerprintManagerCompat.hasEnrolledFingerprints()) {
                        ret = SecurityPrompts.STATE.YES;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Writes the throwable through DataAccess.writeTrace, then hands it to the handler that was
     * the default when this instance was created. The usual crash handling therefore still follows
     * the trace.
     */
    private static class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public void uncaughtException(@NonNull Thread t, Throwable e) {
            DataAccess.getInstance().writeTrace(e);
            if (previous != null)
                previous.uncaughtException(t, e);
        }
    }

    /**
     * Records, in epoch milliseconds, when the last tracked activity stopped.
     */
    private void onAppWentToBackground() {
        Environment.APP_BG_TIME = new Date().getTime();
    }

    /**
     * On API 28 and above it waits 300 ms, then asks DataAccess.shouldLockApp. If a lock is due,
     * the biometric state is read on a new thread, and the prompt is posted back to the main
     * thread only when the state is YES and no lock view already covers the app. Below API 28
     * nothing happens.
     */
    private void onAppComingToForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            handler.postDelayed(() -> {
                if (!DataAccess.getInstance().shouldLockApp())
                    return;
                new Thread(() -> {
                    SecurityPrompts.STATE state = fetchBiometricPromptState();
                    if (state == SecurityPrompts.STATE.YES)
                        handler.post(() -> {
                            //check if the view are locking the app
                            if (!DataAccess.getInstance().isLockedWithView()) {
                                Executor executor = ContextCompat.getMainExecutor(VivaAppClass.this);
                                displayBiometricPrompt(executor, getCallBack());
                            }
                        });
                }).start();
            }, 300);
        }
    }

    /**
     * Builds the prompt once, with its title, subtitle, description and cancel button taken from
     * string resources. It then starts authentication each time it is called. The two branches
     * differ only in setConfirmationRequired(false), which exists from API 29 and skips the extra
     * confirm tap after a passive biometric such as face.
     */
    private void displayBiometricPrompt(Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        if (biometricPrompt == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ApiCompat.warmUp();
                biometricPrompt = ApiCompat.newBiometricPromptBuilder(getApplicationContext())
                        .setTitle(getString(R.string.biometric_title))
                        .setSubtitle(getString(R.string.biometric_subtitle))
                        .setDescription(getString(R.string.biometric_description))
                        .setNegativeButton(getString(R.string.biometric_cancel), getApplicationContext().getMainExecutor(), (dialog, which) -> {
                            //this is where you can trigger your callback
                            ApiCompat.notifyAuthenticationFailed(callback);
                        })
                        .setConfirmationRequired(false)
                        .build();
            } else {
                ApiCompat.warmUp();
                biometricPrompt = ApiCompat.newBiometricPromptBuilder(getApplicationContext())
                        .setTitle(getString(R.string.biometric_title))
                        .setSubtitle(getString(R.string.biometric_subtitle))
                        .setDescription(getString(R.string.biometric_description))
                        .setNegativeButton(getString(R.string.biometric_cancel), getApplicationContext().getMainExecutor(), (dialog, which) -> {
                            //this is where you can trigger your callback
                            ApiCompat.notifyAuthenticationFailed(callback);
                        })
                        .build();
            }
        }
        // A fresh signal is made on every call. If it is cancelled, it reports failure through the
        // same callback as the cancel button.
        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(() -> ApiCompat.notifyAuthenticationFailed(callback));
        biometricPrompt.authenticate(cancellationSignal, executor, callback);
    }

    /**
     * Counts started activities to tell when the whole app moves between foreground and
     * background. ActivitySTCLock is skipped in both start and stop, so showing or closing the
     * lock screen never triggers another lock check or background stamp.
     */
    private class AppLifecycleTracker implements ActivityLifecycleCallbacks {
        private int numStarted = 0;

        @Override
        public void onActivityCreated(@NonNull Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            if (activity instanceof ActivitySTCLock) return;
            // For example, the first launched activity takes the count from 0 to 1 and calls
            // onAppComingToForeground. A second activity starts (count 2) before the first stops
            // (count 1), so no background event fires between screens.
            if (numStarted == 0) {
                onAppComingToForeground();
            }
            numStarted++;
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            if (activity instanceof ActivitySTCLock) return;
            // Starts and stops must pair for each tracked activity, and a count of 0 means none of
            // them is visible.
            numStarted--;
            if (numStarted == 0) {
                onAppWentToBackground();
            }
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    }

    /**
     * Creates the callback once on API 28 and above and returns the same instance afterwards,
     * while below API 28 it returns null. Error and failure both open ActivitySTCLock, and success
     * broadcasts STC_BIOMETRIC_AUTH_COMPLETE. onAuthenticationFailed also runs for each
     * unrecognised attempt while the prompt is open, and for the cancel button through ApiCompat.
     */
    private BiometricPrompt.AuthenticationCallback getCallBack() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (callback == null) {
                callback = new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        Intent intent = new Intent(VivaAppClass.this, ActivitySTCLock.class);
                        // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a
                        // context that is not an activity, such as the Application.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Environment.getCurrentContext().startActivity(intent);
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        super.onAuthenticationHelp(helpCode, helpString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        Environment.getCurrentContext().sendBroadcast(new Intent("android.intent.action.STC_BIOMETRIC_AUTH_COMPLETE"));
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        Intent intent = new Intent(VivaAppClass.this, ActivitySTCLock.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Environment.getCurrentContext().startActivity(intent);
                    }

                };
            } else {
                return callback;
            }
        }
        return callback;
    }

    /**
     * Set when a sheet is shown and cleared by that sheet's dismiss listener, both on the main
     * thread here.
     */
    private boolean maintenanceMessageShowing = false;

    /**
     * True while the global maintenance message is on screen; error screens opened meanwhile
     * close at once.
     */
    public boolean isMaintenanceMessageShowing() {
        return maintenanceMessageShowing;
    }

    /** Shows a maintenance message that the server sent, over the screen in front. */
    private void showMaintenanceMessage(GlobalMessage message) {
        // If a second message arrives while a sheet is open, the flag is still true and that
        // message is dropped, not queued. With no top activity the message is dropped as well.
        Activity activity = DataAccess.getInstance().getTopActivity();
        if (activity == null || maintenanceMessageShowing)
            return;
        SheetGlobalMessage sheet = new SheetGlobalMessage(activity, message);
        // The dismiss listener is attached before display, so closing the sheet clears the flag
        // and lets the next message show.
        sheet.setOnDismissListener(dialog -> maintenanceMessageShowing = false);
        maintenanceMessageShowing = true;
        sheet.display();
    }
}
