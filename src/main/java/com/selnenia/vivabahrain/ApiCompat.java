/*
 * Static helpers that hand their arguments straight to platform calls from newer API levels. They
 * create a notification channel or a biometric prompt builder, register broadcast receivers with
 * an export flag, and fire a biometric failure callback. None of them checks the API level itself,
 * so VivaAppClass wraps its calls in Build.VERSION checks.
 */
package com.selnenia.vivabahrain;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selnenia.vivabahrain.base.ActionBarActivityEsimActivationBase;
import com.selnenia.vivabahrain.base.AppCompatActivityBase;

public final class ApiCompat {

    /**
     * NotificationChannel exists from API 26. The importance argument takes one of the
     * NotificationManager IMPORTANCE_ constants.
     */
    public static NotificationChannel newNotificationChannel(@NonNull String id,
                                                             @NonNull CharSequence name,
                                                             int importance) {
        return new NotificationChannel(id, name, importance);
    }


    /**
     * The four-argument overloads differ only in the owner type, and each returns what
     * registerReceiver returns: the first matching sticky intent, or null. The int takes
     * Context.RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED, and VivaAppClass passes the latter only
     * on API 33 and above.
     */
    public static Intent registerReceiverCompat(@NonNull ActivityMainScreen context,
                                                @Nullable BroadcastReceiver receiver,
                                                IntentFilter intentFilter,
                                                int exported) {
        return context.registerReceiver(receiver, intentFilter, exported);
    }

    public static Intent registerReceiverCompat(@NonNull ActivitySTCLock context,
                                                @Nullable BroadcastReceiver receiver,
                                                IntentFilter intentFilter,
                                                int exported) {
        return context.registerReceiver(receiver, intentFilter, exported);
    }

    public static Intent registerReceiverCompat(@NonNull ActivitySTCWebView context,
                                                @Nullable BroadcastReceiver receiver,
                                                IntentFilter intentFilter,
                                                int exported) {
        return context.registerReceiver(receiver, intentFilter, exported);
    }

    public static Intent registerReceiverCompat(@NonNull VivaAppClass context,
                                                @Nullable BroadcastReceiver receiver,
                                                IntentFilter intentFilter,
                                                int exported) {
        return context.registerReceiver(receiver, intentFilter, exported);
    }

    /**
     * This form also names a permission the sender must hold, where null means none. It also names
     * the Handler whose thread runs onReceive, where null means the main thread.
     */
    public static Intent registerReceiverCompat(@NonNull ActionBarActivityEsimActivationBase context,
                                                @Nullable BroadcastReceiver receiver,
                                                @NonNull IntentFilter filter,
                                                @Nullable String broadcastPermission,
                                                @Nullable Handler scheduler,
                                                int exported) {
         return context.registerReceiver(receiver, filter, broadcastPermission, scheduler, exported);
    }

    public static Intent registerReceiverCompat(@NonNull AppCompatActivityBase context,
                                                @Nullable BroadcastReceiver receiver,
                                                IntentFilter filter,
                                                int exported) {
       return context.registerReceiver(receiver, filter, exported);
    }

    /**
     * BiometricPrompt.Builder exists from API 28, and VivaAppClass reaches this only after
     * checking for that level.
     */
    public static BiometricPrompt.Builder newBiometricPromptBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    // No-op.
    public static void warmUp() {
    }

    // Notify the callback about the authentication failure
    public static void notifyAuthenticationFailed(@NonNull BiometricPrompt.AuthenticationCallback callback) {
        // The prompt's cancel button and its cancellation signal both land here. Either way they
        // run the same handler as a rejected fingerprint, which in VivaAppClass opens
        // ActivitySTCLock.
        callback.onAuthenticationFailed();
    }

}
