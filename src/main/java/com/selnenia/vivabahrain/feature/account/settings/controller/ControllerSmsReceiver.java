/*
 * Waits for one SMS carrying a four-character PIN and passes it to a listener. startSmsRetriever
 * registers a callback with DataAccess keyed by the context's hashCode, then starts the Google
 * Play services SMS Retriever. When a message arrives, the callback parses it, reports either the
 * PIN or a parse error, and unregisters itself. On timeout it unregisters without notifying the
 * listener. One lazily created instance is shared through getInstance.
 */
package com.selnenia.vivabahrain.feature.account.settings.controller;

import android.content.Context;

import com.selnenia.vivabahrain.data.DataAccess;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;

public class ControllerSmsReceiver {

    private static ControllerSmsReceiver instance;

    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static ControllerSmsReceiver getInstance() {
        if(instance == null) {
            instance = new ControllerSmsReceiver();
        }

        return instance;
    }

    private boolean isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    private boolean isHuaweiServicesAvailable(Context context) {
        return false;
    }

    public void startSmsRetriever(Context context, ISmsListener listener) {
        // The key is context.hashCode(), and both callbacks remove with that same key, so the
        // registration is tied to the context passed here.
        DataAccess.getInstance().addSmsReceiver(context.hashCode(), new DataAccess.ISmsMessageReceiver() {
            @Override
            public void onSmsReceived(String parsedSms) {
                String pin = processSmsMessage(parsedSms);
                if(pin != null) {
                    listener.onPinReceived(pin);
                } else {
                    listener.onPinParseError();
                }
                // Unregisters after the first message whether or not parsing succeeded, so another
                // message needs a fresh startSmsRetriever call.
                DataAccess.getInstance().removeSmsReceiver(context.hashCode());
            }

            @Override
            public void onSmsTimeout() {
                // On timeout the listener is told nothing; only the registration is dropped.
                DataAccess.getInstance().removeSmsReceiver(context.hashCode());
            }
        });

        // The callback is registered before the retriever is started.
        startSmsRetrieverForGms(context);
    }

    private void startSmsRetrieverForGms(Context context) {
        SmsRetrieverClient client = SmsRetriever.getClient(context);

        Task<Void> task = client.startSmsRetriever();
        task.addOnSuccessListener(aVoid -> {
        });

        task.addOnFailureListener(e -> {

        });
    }

    private void startSmsRetrieverForHms() {

    }

    // Extracts the 4-character word right before the first dot of the message
    private String processSmsMessage(String parsedSms) {
        // With no dot anywhere, no PIN is taken: the method returns null, which the callback
        // reports as onPinParseError.
        int index = parsedSms.indexOf(".");
        if(index == -1) {
            return null;
        }
        String msg = parsedSms.substring(0, index);
        // Example: "Your code is 4821. Thanks" is cut to "Your code is 4821". The last space comes
        // before "4821", so that is returned.
        index = msg.lastIndexOf(" ");
        if(index == -1) {
            return null;
        }
        String pin = msg.substring(index+1);
        // Any other length, such as "482" or "48210", is rejected. The characters are not checked
        // to be digits.
        if(pin.length() != 4) {
            return null;
        }
        return pin;
    }

    /**
     * Exactly one of these methods runs for each message the callback receives.
     */
    public interface ISmsListener {
        void onPinReceived(String pin);
        void onPinParseError();
    }
}
