/*
 * Wraps Android's EuiccManager in one lazily created shared instance and polls the backend until
 * an eSIM order completes. initialize must succeed, on API 28 or later, before the manager-based
 * methods run; until then they throw InitException, and getManager returns null. The two check
 * methods show a loading bottom sheet, then poll on a background thread through their private
 * helpers. Before each DataAccess request the helpers sleep for the time given in the delays
 * table, and the result goes to IEsimOrderStatus on the main thread. downloadSubscription hands an
 * activation code to the eUICC and asks for the result as a broadcast.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim.controller;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.euicc.DownloadableSubscription;
import android.telephony.euicc.EuiccInfo;
import android.telephony.euicc.EuiccManager;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetESimIaOrderStatusLoading;

public class ControllerEsim {

    /**
     * One shared instance, so a manager obtained by one initialize call serves every later caller.
     */
    private static ControllerEsim instance;
    private EuiccManager manager = null;
    /**
     * Wait in milliseconds before poll i: none for the first and 10 s for each later one, 13
     * entries in all. A full run of indices 0 to 12 therefore waits 120 s plus request time.
     */
    public long[] delays = {
            0, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000
    };

    public static ControllerEsim getInstance() {
        if (instance == null)  {
            instance = new ControllerEsim();
        }

        return instance;
    }

    /**
     * A second call returns true without looking the service up again. Below API 28, where
     * EuiccManager does not exist, it returns false and the manager stays null.
     */
    public boolean initialize(Context context) {
        if (manager != null) return true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            manager = (EuiccManager) context.getSystemService(Context.EUICC_SERVICE);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Polls up to intervalIndex + 1 times using the session-based request; with intervalIndex 3,
     * polls start at about 0, 10, 20 and 30 s. The sheet is shown before the thread starts and
     * dismissed on every exit path.
     */
    public void checkGuestEsimOrderStatus(ActionBarActivityBase activity, String sessionId, String salesOrderId, int intervalIndex, IEsimOrderStatus iEsimOrderStatus) {
        BottomSheetESimIaOrderStatusLoading bottomSheetOrderStatusLoading = new BottomSheetESimIaOrderStatusLoading(
                activity, BottomSheetESimIaOrderStatusLoading.Type.OUT_COUNTRY_LOADING);
        bottomSheetOrderStatusLoading.displayModal();
        new Thread(() -> {
            for (int i = 0; i <= intervalIndex; i++) {
                ParseProvider.OrderStatusResult orderStatusResult = getGuestEsimOrderStatus(sessionId, salesOrderId, i);

                // The geo check comes first, so a result that is both completed and not allowed
                // ends with onNotAllowed.
                if (!orderStatusResult.geoAllowDownload) {
                    // Dismissing the sheet and running the callback touch the UI, so both are
                    // posted to the main thread instead of running on the worker.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        bottomSheetOrderStatusLoading.dismiss();
                        iEsimOrderStatus.onNotAllowed();
                    });
                    return;
                } else if (orderStatusResult.completed) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        bottomSheetOrderStatusLoading.dismiss();
                        iEsimOrderStatus.onStatusReturned(true);
                    });
                    return;
                }
            }

            // Reached only when no poll returned a geo block or completion, so the result is
            // reported as false.
            new Handler(Looper.getMainLooper()).post(() -> {
                bottomSheetOrderStatusLoading.dismiss();
                iEsimOrderStatus.onStatusReturned(false);
            });
        }).start();
    }

    private ParseProvider.OrderStatusResult getGuestEsimOrderStatus(String sessionId, String salesOrderId, int intervalIndex) {
        // Indices above 12 would run past the 13-entry delays array, so they skip both the sleep
        // and the request and return a default result.
        if (intervalIndex > 12) return new ParseProvider.OrderStatusResult();

        try {
            Thread.sleep(delays[intervalIndex]);
        } catch (Exception ignore) {}
        DataResult orderStatusResult = DataAccess.getInstance().isEsimOrderStatusCompleted(sessionId, salesOrderId);

        // A failed request yields a default result instead of null, so the polling loop can read
        // its fields.
        if (orderStatusResult.failed()) {
            return new ParseProvider.OrderStatusResult();
        }

        return (ParseProvider.OrderStatusResult) orderStatusResult.getData();
    }

    /**
     * Same polling flow as the guest variant, but each request passes only the sales order id and
     * true.
     */
    public void checkEsimOrderStatus(ActionBarActivityBase activity, String salesOrderId, int intervalIndex, IEsimOrderStatus iEsimOrderStatus) {
        BottomSheetESimIaOrderStatusLoading bottomSheetOrderStatusLoading = new BottomSheetESimIaOrderStatusLoading(
                activity, BottomSheetESimIaOrderStatusLoading.Type.OUT_COUNTRY_LOADING);
        bottomSheetOrderStatusLoading.displayModal();
        new Thread(() -> {
            for (int i = 0; i <= intervalIndex; i++) {
                ParseProvider.OrderStatusResult orderStatusResult = getEsimOrderStatus(salesOrderId, i);

                if (!orderStatusResult.geoAllowDownload) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        bottomSheetOrderStatusLoading.dismiss();
                        iEsimOrderStatus.onNotAllowed();
                    });
                    return;
                } else if (orderStatusResult.completed) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        bottomSheetOrderStatusLoading.dismiss();
                        iEsimOrderStatus.onStatusReturned(true);
                    });
                    return;
                }
            }

            new Handler(Looper.getMainLooper()).post(() -> {
                bottomSheetOrderStatusLoading.dismiss();
                iEsimOrderStatus.onStatusReturned(false);
            });
        }).start();
    }

    /**
     * Mirrors getGuestEsimOrderStatus, including the index guard and failure fallback, with the
     * non-guest request.
     */
    private ParseProvider.OrderStatusResult getEsimOrderStatus(String salesOrderId, int intervalIndex) {
        if (intervalIndex > 12) return new ParseProvider.OrderStatusResult();

        try {
            Thread.sleep(delays[intervalIndex]);
        } catch (Exception ignore) {}
        DataResult orderStatusResult = DataAccess.getInstance().isEsimOrderStatusCompleted(salesOrderId, true);

        if (orderStatusResult.failed()) {
            return new ParseProvider.OrderStatusResult();
        }

        return (ParseProvider.OrderStatusResult) orderStatusResult.getData();
    }

    public boolean isEsimSupported() throws InitException {
        if (manager == null) throw new InitException("You need to call initialize before using this method!");
        return manager.isEnabled();
    }

    public boolean isEsimSupported(Context context) throws InitException {
        if (manager == null) throw new InitException("You need to call initialize before using this method!");

        // Returns false whenever Huawei services are available, without asking the manager.
        if (Environment.isHuaweiServicesAvailable(context)) return false;
        return manager.isEnabled();
    }

    public EuiccInfo getEuiccInfo() throws InitException {
        if (manager == null) throw new InitException("You need to call initialize before using this method!");
        return manager.getEuiccInfo();
    }

    public String getOsVersion() throws InitException {
        if (manager == null) throw new InitException("You need to call initialize before using this method!");
        return manager.getEuiccInfo().getOsVersion();
    }

    /**
     * Returns null until initialize succeeds; unlike the other accessors it does not throw.
     */
    public EuiccManager getManager() {
        return manager;
    }

    public void downloadSubscription(Context context, String qrData, boolean enableSim) throws InitException {
        if (manager == null) throw new InitException("You need to call initialize before using this method!");
        // qrData is used directly as the activation code.
        DownloadableSubscription downloadableSubscription = DownloadableSubscription.forActivationCode(qrData);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and later the intent is made explicit to this app's package and the
            // PendingIntent is mutable. The platform requires a mutability flag there and adds the
            // download result to the intent it broadcasts.
            Intent intent = new Intent("download_subscription");
            intent.setPackage(context.getPackageName());
            // Request code 0 with FLAG_UPDATE_CURRENT means repeated downloads share one
            // PendingIntent.
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("download_subscription"), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        manager.downloadSubscription(downloadableSubscription, enableSim, pendingIntent);
    }

    /**
     * From the check methods, callbacks run on the main thread: onNotAllowed for a geo block,
     * onStatusReturned(true) on completion and onStatusReturned(false) when the polls run out.
     */
    public interface IEsimOrderStatus {
        void onNotAllowed();

        void onStatusReturned(boolean result);
    }
}
