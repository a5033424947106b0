/*
 * Drives in-app eSIM installation for activities that extend this base. startESimActivation blocks
 * VPN or rooted devices, checks eSIM support, logs an analytics event and then calls downloadEsim.
 * downloadEsim asks for the LPA broadcast permission if needed, initializes the controller and
 * registers the receiver once, then shows a blocking loading sheet and starts the subscription
 * download. The receiver's callbacks then start a resolution activity, retry once after a first
 * exception, or clear the touch block and show an error or success dialog. Subclasses supply the
 * dialogs and may override what happens on success.
 */
package com.selnenia.vivabahrain.base;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.BroadcastReceiverEsim;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.ControllerEsim;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.InitException;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetESimActivationLoading;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetEsimIaError;
import com.ixrerex.sdk.IxrerexSDK;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public abstract class ActionBarActivityEsimActivationBase extends AppCompatActivityBase {
    /**
     * Set to true just before the first download attempt. onException consumes it to retry once
     * with the saved code, so a second exception reports an error instead of looping.
     */
    private boolean eSimActivationfirstTimeResolutionFail = false;
    /**
     * Kept so the permission callback and the exception retry can run downloadEsim again with the
     * same code.
     */
    private String eSimActivationCode = null;
    /**
     * True only after initialize succeeded and the receiver was registered; onDestroy relies on it
     * to unregister only a receiver that was registered.
     */
    private boolean eSimActivationEnabled = false;
    /**
     * Created lazily and reused by later attempts, including the retry.
     */
    private BottomSheetESimActivationLoading sheetLoading = null;

    private final BroadcastReceiverEsim receiver = new BroadcastReceiverEsim(new BroadcastReceiverEsim.IEsimReceiver() {
        @Override
        public void onStartResolution(int reqCode, Intent reqIntent, PendingIntent reqPendingIntent) throws IntentSender.SendIntentException {
            // The controller's manager launches the resolution UI from this activity with request
            // code 0.
            ControllerEsim.getInstance().getManager().startResolutionActivity(ActionBarActivityEsimActivationBase.this, 0, reqIntent, reqPendingIntent);
        }

        @Override
        public void onError(int errorCode, int provisionError) {
            // Every final callback clears the FLAG_NOT_TOUCHABLE set before the download; without
            // this the window would stay unresponsive.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            hideActivationLoading();
            displayErrorDialog(R.string.err_generic);
        }

        @Override
        public void onException(Exception e) {
            DataAccess.getInstance().writeTrace(e);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            // Example: the first attempt throws, the flag goes from true to false and the download
            // is retried; if the retry also throws, the flag is false, so the loading sheet is
            // hidden and the generic error is shown.
            if (eSimActivationfirstTimeResolutionFail) {
                eSimActivationfirstTimeResolutionFail = false;
                downloadEsim(eSimActivationCode);
            } else {
                hideActivationLoading();
                displayErrorDialog(R.string.err_generic);
            }
        }

        @Override
        public void onComplete() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            hideActivationLoading();
            // Success is reported through the dialog hook; its OK action calls
            // onEsimActivationSuccessful.
            displayErrorDialog(R.string.esim_ia_activation_success, () -> onEsimActivationSuccessful());
        }

        @Override
        public void onActionReceived(String actionName) {
        }

        @Override
        public void onCodeReceived(int resultCode, int detailedCode) {
        }

        @Override
        public void onCodeReceived(int operationCode, int resultCode, String smdsCode, String smdpCode) {
        }
    });

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 3003 matches the request code used in checkESimActivationAccessPermission; any other
        // code is passed to super.
        if (requestCode == 3003) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Once the permission is granted, the saved code runs through downloadEsim from
                // the start.
                downloadEsim(eSimActivationCode);
            } else {
                displayErrorDialog(R.string.esim_ia_activation_permission_error);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.eSimActivationEnabled) {
            // Guarded because unregistering a receiver that was never registered throws
            // IllegalArgumentException.
            unregisterReceiver(receiver);
        }
    }

    private boolean checkESimActivationAccessPermission() {
        // Below API 26 nothing is checked and true is returned. Otherwise the method returns false
        // while the request is pending, and the answer arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ContextCompat.checkSelfPermission(this, "com.selnenia.vivabahrain.lpa.permission.BROADCAST") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{"com.selnenia.vivabahrain.lpa.permission.BROADCAST"}, 3003);
                return false;
            }
        }
        return true;
    }

    private void downloadEsim(String code) {
        this.eSimActivationCode = code;

        if (checkESimActivationAccessPermission()) {
            // Registration happens at most once per activity instance, because the flag stays true
            // after it succeeds.
            if (this.eSimActivationEnabled == false) {
                this.eSimActivationEnabled = ControllerEsim.getInstance().initialize(ActionBarActivityEsimActivationBase.this);
                if (this.eSimActivationEnabled) {
                    // API 33 and later need an explicit export flag, so the receiver is registered
                    // as not exported. On API 26 and later, senders must also hold the LPA
                    // broadcast permission.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        registerReceiver(receiver, new IntentFilter("download_subscription"), "com.selnenia.vivabahrain.lpa.permission.BROADCAST", null, Context.RECEIVER_NOT_EXPORTED);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        registerReceiver(receiver, new IntentFilter("download_subscription"), "com.selnenia.vivabahrain.lpa.permission.BROADCAST", null);
                    } else {
                        registerReceiver(receiver, new IntentFilter("download_subscription"), null, null);
                    }
                }
            }

            // The download runs only on API 28 and later; on older versions the method returns
            // without showing anything. initialize is called again here whatever the earlier
            // result was.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (ControllerEsim.getInstance().initialize(ActionBarActivityEsimActivationBase.this)) {
                    try {
                        if (ControllerEsim.getInstance().isEsimSupported()) {
                            showActivationLoading();
                            // Blocks touches on the window until a receiver callback clears the
                            // flag.
                            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            ControllerEsim.getInstance().downloadSubscription(this, code, true);
                        }
                    } catch (InitException exception) {
                        // DO NOTHING
                    }
                }
            }
        }
    }

    protected void startESimActivation(final String code, final String screen, final String type) {
        // isVpnConnected is checked again to choose the state, so the VPN message wins when the
        // device is both on a VPN and rooted.
        if (Environment.isVpnConnected(ActionBarActivityEsimActivationBase.this) || IxrerexSDK.isRooted(ActionBarActivityEsimActivationBase.this)) {
            final BottomSheetEsimIaError sheetEsimIaError = new BottomSheetEsimIaError(ActionBarActivityEsimActivationBase.this, BottomSheetEsimIaError.LayoutView.NO_ACTION);
            BottomSheetEsimIaError.ViewState state =
                    Environment.isVpnConnected(ActionBarActivityEsimActivationBase.this) ?
                            BottomSheetEsimIaError.ViewState.VPN_CONNECTED : BottomSheetEsimIaError.ViewState.ROOTED_DEVICE;
            // All listener methods are empty, so the sheet only informs the user.
            sheetEsimIaError.display(state, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                @Override
                public void onPhysicalDelivery() {

                }

                @Override
                public void onTryAgain() {

                }

                @Override
                public void onContactUs() {

                }
            });
            return;
        }

        try {
            // Because of short-circuiting, isEsimSupported is only asked after initialize
            // succeeds. A failure in either check, or an InitException, shows the not-supported
            // message.
            if (!ControllerEsim.getInstance().initialize(ActionBarActivityEsimActivationBase.this) ||
                    !ControllerEsim.getInstance().isEsimSupported()) {
                displayErrorDialog(R.string.esim_ia_error_not_supported);
                return;
            }

            Analytics.with(ActionBarActivityEsimActivationBase.this).track("eSIM Install Started",
                    new Properties()
                            .putValue("user_type", type)
                            .putValue("sim_type", "eSIM")
                            .putValue("screen_name", screen));

            DataAccess.getInstance().writeTrace("Event: eSIM Install Started with sim_type=eSIM and screen_name=" + screen);


            // Arms the single retry used by onException.
            eSimActivationfirstTimeResolutionFail = true;
            downloadEsim(code);

        } catch (InitException exception) {
            displayErrorDialog(R.string.esim_ia_error_not_supported);
        }
    }

    /**
     * By default closes the activity once the success dialog is acknowledged; subclasses can
     * override this.
     */
    protected void onEsimActivationSuccessful() {
        finish();
    }

    private void showActivationLoading() {
        if (sheetLoading == null) {
            sheetLoading = new BottomSheetESimActivationLoading(ActionBarActivityEsimActivationBase.this);
        }

        sheetLoading.displayModal();
    }

    private void hideActivationLoading() {
        if (sheetLoading != null) {
            sheetLoading.dismiss();
        }
    }

    /**
     * Passed to displayErrorDialog so the caller can run code from the dialog; the success path
     * uses it to call onEsimActivationSuccessful.
     */
    public interface IErrorMessage {
        void onOK();
    }

    public abstract void displayErrorDialog(int stringID);

    public abstract void displayErrorDialog(int stringID, IErrorMessage errorMessage);

}
