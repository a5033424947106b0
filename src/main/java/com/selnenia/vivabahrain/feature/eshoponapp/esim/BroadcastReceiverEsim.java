/*
 * Receives eSIM download-result broadcasts and forwards them to an IEsimReceiver listener. For the
 * download action it first reports the raw codes, including the extended codes on Android 11 and
 * later, and then picks one outcome from the broadcast result code. OK calls onComplete, ERROR
 * calls onError, and RESOLVABLE_ERROR wraps the same intent in a PendingIntent so the listener can
 * start the system resolution. Any exception thrown while handling a broadcast is logged through
 * writeTrace and not rethrown.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.telephony.euicc.EuiccManager;

import com.selnenia.vivabahrain.data.DataAccess;

public class BroadcastReceiverEsim extends BroadcastReceiver {
    public static final String ACTION_DOWNLOAD_SUBSCRIPTION = "download_subscription";
    public static final String LPA_DECLARED_PERMISSION = "com.selnenia.vivabahrain.lpa.permission.BROADCAST";
    /**
     * The listener is called for every broadcast, starting with onActionReceived, even when the
     * action is not the download action.
     */
    private final IEsimReceiver listener;

    public interface IEsimReceiver {
        void onActionReceived(String action);
        void onCodeReceived(int resultCode, int detailedCode);
        void onCodeReceived(int operationCode, int resultCode, String smdsCode, String smdpCode);
        void onError(int resultCode, int detailedCode);
        void onStartResolution(int resultCode, Intent data, PendingIntent callbackIntent) throws IntentSender.SendIntentException;
        void onComplete();
        void onException(Exception e);
    }

    public BroadcastReceiverEsim(IEsimReceiver listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            listener.onActionReceived(intent.getAction());
            // The action is compared case-insensitively; a null action throws here and ends in the
            // outer catch.
            if (intent.getAction().equalsIgnoreCase(ACTION_DOWNLOAD_SUBSCRIPTION)) {
                int resultCode = getResultCode();
                // -999 marks a detailed code that is missing from the broadcast.
                int detailedCode = intent.getIntExtra(EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_DETAILED_CODE,-999);

                // The operation, error and SM-DX extras exist only from Android 11, so older
                // devices skip this call; the errorCode value goes into the listener's resultCode
                // parameter.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    int operationId = intent.getIntExtra(EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_OPERATION_CODE,-999);
                    int errorCode = intent.getIntExtra(EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_ERROR_CODE,-999);
                    String smdsCode = intent.getStringExtra(EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_SMDX_SUBJECT_CODE);
                    String smdpCode = intent.getStringExtra(EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_SMDX_REASON_CODE);
                    listener.onCodeReceived(operationId, errorCode, smdsCode, smdpCode);
                }

                // Reported on every API level, after the extended codes, and before the outcome
                // callbacks.
                listener.onCodeReceived(resultCode, detailedCode);

                //download success
                if (resultCode == EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK) {
                    listener.onComplete();
                }

                //download and install failed
                if (resultCode == EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_ERROR) {
                    listener.onError(resultCode, detailedCode);
                }

                if (resultCode == EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR) {
                    // From Android 12 a PendingIntent must declare its mutability, so FLAG_MUTABLE
                    // is added there; FLAG_UPDATE_CURRENT refreshes the extras of an existing
                    // PendingIntent for the same intent.
                    PendingIntent mCallbackIntent =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                            : PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    //resolvable error, hand over to the listener to start the resolution
                    try {
                        // A SendIntentException from starting the resolution goes to onException;
                        // other exceptions fall through to the outer catch.
                        listener.onStartResolution(0, intent, mCallbackIntent);
                    } catch (IntentSender.SendIntentException e) {
                        listener.onException(e);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged here, so a listener that throws ends handling without any
            // other callback.
            DataAccess.getInstance().writeTrace(e);
        }
    }
}
