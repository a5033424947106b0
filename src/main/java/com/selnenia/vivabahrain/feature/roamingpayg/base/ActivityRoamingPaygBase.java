/*
 * Base activity for a line's roaming pay-as-you-go service: it loads the status, activates it and
 * deactivates it, each time making the blocking DataAccess call on a new thread and posting the
 * result back through the inherited handler. A status load reports to an optional
 * IRoamingPaygStatusListener. Activation and deactivation wrap the call in the progress indicator
 * and open the success screen. Failed results go to the inherited checkDataResultError with the
 * error activity and code 2139.
 */
package com.selnenia.vivabahrain.feature.roamingpayg.base;

import android.content.Intent;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.roamingpayg.ActivityRoamingPaygError;
import com.selnenia.vivabahrain.feature.roamingpayg.ActivityRoamingPaygSuccess;

public abstract class ActivityRoamingPaygBase extends ActionBarActivityBase {

    /**
     * The order of these constants matters, because the server's integer is used as the ordinal: 0
     * is NOT_ACTIVE, 1 ACTIVE, 2 NOT_ELIGIBLE, 3 PENDING. Reordering or inserting a constant
     * changes how every status is read.
     */
    public enum RoamingPaygState {
        NOT_ACTIVE,
        ACTIVE,
        NOT_ELIGIBLE,
        PENDING
    }

    /* load the roaming payg status */
    protected void loadRoamingPaygStatus(String lineNumber, IRoamingPaygStatusListener delegate) {
        // The delegate is optional; when it is null the request still runs and only the callbacks
        // are skipped.
        if (delegate != null)
            delegate.onRoamingPaygStatusLoading();

        new Thread(() -> {
            final DataResult<Integer> result = DataAccess.getInstance().getRoamingPaygStatus(lineNumber, true);

            handler.post(() -> {
                // When the error check takes over, the method returns early and the delegate never
                // gets onRoamingPaygStatusLoadingEnd for this load.
                if (checkDataResultError(result, Integer.class, ActivityRoamingPaygError.class, 2139))
                    return;

                Integer state = result.getData();

                RoamingPaygState paygState;

                // A value outside 0..3, for example 7 or -1, falls back to NOT_ACTIVE instead of
                // throwing on the array index.
                if (state >= 0 && state < RoamingPaygState.values().length)
                    paygState = RoamingPaygState.values()[state];
                else
                    paygState = RoamingPaygState.NOT_ACTIVE;

                if (delegate != null)
                    delegate.onRoamingPaygStatusLoadingEnd(paygState);
            });
        }).start();
    }

    /* activate roaming payg */
    protected void activateRoamingPayg(String lineNumber) {
        displayProgress();

        new Thread(() -> {
            final DataResult<Integer> result = DataAccess.getInstance().activateRoamingPayg(lineNumber, true);

            handler.post(() -> {
                // Progress is hidden before the error check, so it is cleared on the failure path
                // as well as on success.
                hideProgress();

                if (checkDataResultError(result, ActivityRoamingPaygError.class, 2139))
                    return;

                showSuccess(lineNumber);
            });
        }).start();
    }

    protected void deactivateRoamingPayg(String lineNumber) {
        displayProgress();

        new Thread(() -> {
            final DataResult<Integer> result = DataAccess.getInstance().deactivateRoamingPayg(lineNumber, true);

            handler.post(() -> {
                hideProgress();

                if (checkDataResultError(result, ActivityRoamingPaygError.class, 2139))
                    return;

                // Deactivation ends on the same success screen as activation; only the DataAccess
                // call differs.
                showSuccess(lineNumber);
            });
        }).start();
    }

    /* display an error */
    protected void showError() {
        // Builds an ERROR result with no data so that errors raised locally go through the same
        // routing as errors from the server.
        checkDataResultError(new DataResult<>(DataResult.DATACODE.ERROR), ActivityRoamingPaygError.class, 2139);
    }

    /* display a success */
    protected void showSuccess(String lineNumber) {
        Intent iActivityRoamingPaygSuccess = new Intent(this, ActivityRoamingPaygSuccess.class);
        iActivityRoamingPaygSuccess.putExtra("LINE_NUMBER", lineNumber);
        // The success screen is opened for a result with request code 2138, and the line number
        // goes with it as LINE_NUMBER.
        startActivityForResult(iActivityRoamingPaygSuccess, 2138);
    }

    public interface IRoamingPaygStatusListener {
        void onRoamingPaygStatusLoading();
        void onRoamingPaygStatusLoadingEnd(RoamingPaygState status);
    }
}
