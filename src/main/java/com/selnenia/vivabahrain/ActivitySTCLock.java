/*
 * Covers the app with a lock screen that is cleared by biometric authentication or, on Android 10
 * and later, by the device credential. Tapping the unlock text shows a platform BiometricPrompt,
 * which is built once and reused. Success sends a broadcast restricted to this package, and the
 * activity's own receiver turns it into a finish 200 ms later. DataAccess is told the view is
 * locked in onStart and unlocked in onDestroy. Back presses are ignored. After a cancel or
 * lockout, the text counts down before it offers unlock again.
 */
package com.selnenia.vivabahrain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.data.DataAccess;

import java.util.concurrent.Executor;

public class ActivitySTCLock extends AppCompatActivity {

    Handler handler = new Handler();
    private BiometricPrompt biometricPrompt = null;
    private TextView txtUnlock = null;
    /**
     * Finishing goes through this broadcast and a 200 ms delay rather than happening directly
     * inside the authentication callback.
     */
    BroadcastReceiver onBiometricAuthComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 200);
        }
    };
    private android.hardware.biometrics.BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            // Error codes 5 (cancel) and 7 (lockout) start the 30-second countdown after 250 ms.
            // Code 2 resets the unlock text after 250 ms. Any other code leaves the prompt
            // dismissed with no further action.
            if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED || errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startTimer();
                    }
                }, 250);
            } else if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_UNABLE_TO_PROCESS) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txtUnlock.setText(R.string.biometric_app_unlock);
                    }
                }, 250);
            }
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            // setPackage limits delivery to this app, matching the not-exported receiver
            // registered in onStart.
            sendBroadcast(new Intent("android.intent.action.STC_BIOMETRIC_AUTH_COMPLETE").setPackage(getPackageName()));
        }

        // A single failed match does nothing here and the prompt stays open; the Android 9
        // negative button also ends up in this empty method.
        @Override
        public void onAuthenticationFailed() {

        }

    };
    private Thread threadTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stc_lock);
        txtUnlock = findViewById(R.id.txtUnlock);
        txtUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Executor executor = ContextCompat.getMainExecutor(ActivitySTCLock.this);
                displayBiometricPrompt(executor, callback);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks the app as locked while this screen exists; onDestroy clears the mark.
        DataAccess.getInstance().setLockedWithView();
        // listen for the completed biometric authentication
        ApiCompat.registerReceiverCompat(this, onBiometricAuthComplete, new IntentFilter("android.intent.action.STC_BIOMETRIC_AUTH_COMPLETE"), RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DataAccess.getInstance().setUnLockedWithView();
        unregisterReceiver(onBiometricAuthComplete);
    }

    /**
     * Left empty, so the back key does not leave the lock screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * The prompt is built on the first call only and reused afterwards. Android 10 and later allow
     * the device credential as a fallback, with no confirmation step. Android 9 needs a negative
     * button instead, and tapping it calls onAuthenticationFailed on the given callback.
     */
    private void displayBiometricPrompt(Executor executor, android.hardware.biometrics.BiometricPrompt.AuthenticationCallback biometricCallback) {
        if (biometricPrompt == null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {// requires android 10
                biometricPrompt = new BiometricPrompt.Builder(getApplicationContext())
                        .setTitle(getString(R.string.biometric_title))
                        .setSubtitle(getString(R.string.biometric_subtitle))
                        .setDescription(getString(R.string.biometric_description))
                        .setDeviceCredentialAllowed(true)
                        .setConfirmationRequired(false)
                        .build();// if face or fingerprint fails to authenticate opens device security
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) { // requires android 9
                biometricPrompt = new BiometricPrompt.Builder(getApplicationContext())
                        .setTitle(getString(R.string.biometric_title))
                        .setSubtitle(getString(R.string.biometric_subtitle))
                        .setDescription(getString(R.string.biometric_description))
                        .setNegativeButton(getString(R.string.biometric_cancel), getApplicationContext().getMainExecutor(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                biometricCallback.onAuthenticationFailed();
                            }
                        })
                        .build();
            }
        }
        // A fresh signal is made for every authenticate call; its cancel listener does nothing.
        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {

            }
        });

        biometricPrompt.authenticate(cancellationSignal, executor, biometricCallback);
    }

    /**
     * Only one countdown runs at a time: a call made while threadTimer is alive returns at once.
     * The text first shows 30. The worker then sleeps 1 s per tick and posts 30 minus the tick
     * count, so it shows 29 down to 0 over about 30 s before the unlock text returns.
     */
    final void startTimer() {
        if (threadTimer != null) {
            if (threadTimer.isAlive()) {
                return;
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                txtUnlock.setText(String.format(getString(R.string.biometric_app_retry), "30"));
            }
        });

        threadTimer = new Thread(new Runnable() {
            @Override
            public void run() {
                int cnt = 0;
                do {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ignored) {
                    }

                    cnt++;
                    final int cnt1 = cnt;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            txtUnlock.setText(String.format(getString(R.string.biometric_app_retry), String.valueOf(30 - cnt1)));
                        }
                    });
                } while (cnt < 30);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        txtUnlock.setText(R.string.biometric_app_unlock);
                    }
                });

                // Clearing the field means the next call to startTimer skips the alive check and
                // can start a new countdown.
                threadTimer = null;
            }
        });
        threadTimer.start();
    }
}
