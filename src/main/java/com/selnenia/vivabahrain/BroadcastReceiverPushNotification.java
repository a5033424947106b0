package com.selnenia.vivabahrain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnenia.vivabahrain.data.DataAccess;

/**
 * Registered by VivaAppClass for the delete intent of a push notification (PushTest.getDismissIntent):
 * reports to the server that the user dismissed the notification of the campaign member it names.
 */
public class BroadcastReceiverPushNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String campaign = intent.getStringExtra("campaign");
        PendingResult pendingResult = goAsync();
        new Thread(() -> {
            try {
                DataAccess.getInstance().updateServer(campaign, "success", "Dismissed", "");
            } finally {
                pendingResult.finish();
            }
        }).start();
    }
}
