/*
 * Base class for the screens of the device-order flow, built on the Ekyc3 activity base. It
 * carries one DeviceOrder between screens through intent extras and saved state, sets up a toolbar
 * with a white title and a back icon, and hides the step-progress views. New steps are opened with
 * the session ID attached. A failed payment triggers a status query on a background thread, and
 * its outcome is shown on the payment-failed screen. onCreate reads the incoming order and session
 * first, because the session is copied into the order and later payment status calls depend on
 * both.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc3.base.Ekyc3ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;

import java.util.HashMap;
import java.util.Objects;

public abstract class EoaActivityBase extends Ekyc3ActivityBase {

    /**
     * Order being built across the flow, shared with subclasses. onRestoreState replaces the whole
     * object with the saved one.
     */
    protected DeviceOrder deviceOrder;

    @Override
    protected void onCreate() {
        // With no intent or no DeviceOrder extra, the flow starts from an empty order so the
        // session ID can still be stored on it below.
        if (getIntent() == null || !getIntent().hasExtra("DeviceOrder")) {
            deviceOrder = new DeviceOrder();
        } else {
            deviceOrder = getIntent().getParcelableExtra("DeviceOrder");
        }

        sessionID = getIntent().getStringExtra("SESSIONID");
        deviceOrder.setSessionId(sessionID);

        ekyc2Data = getIntent().getParcelableExtra("Ekyc2Data");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarTitle(getEkyc2ToolbarTitle(), true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Set after enabling home-as-up so this icon replaces the default up arrow.
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);

        findViewById(R.id.appBarLayout).setBackgroundResource(R.color.colorPrimary);

        viewProgressGuest = findViewById(R.id.viewProgressGuest);
        viewProgressLoggedIn = findViewById(R.id.viewProgressLoggedIn);

        // These screens show no step indicator, consistent with getStepsSize returning 0 and
        // getCurrentStep returning -1. Each progress view may be absent from a layout, hence the
        // null checks.
        clStepProgress = findViewById(R.id.clStepProgress);
        if (clStepProgress != null) {
            clStepProgress.setVisibility(View.GONE);
        }

        if (viewProgressGuest != null) {
            viewProgressGuest.setVisibility(View.GONE);
        }
        if (viewProgressLoggedIn != null) {
            viewProgressLoggedIn.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.txtToolbarTitle)).setTextColor(ContextCompat.getColor(this, R.color.colorwhite));

        // Subclass setup runs last, once the order, session and toolbar are ready.
        onPostCreate();
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);

        // Saved under the same key the intent uses, so onRestoreState reads it back the same way.
        outState.putParcelable("DeviceOrder", deviceOrder);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);

        deviceOrder = savedInstanceState.getParcelable("DeviceOrder");
    }

    @Override
    protected int getStepsSize() {
        return 0;
    }

    @Override
    protected int getCurrentStep() {
        return -1;
    }

    @Override
    protected void resetEkycSessionOrder() {

    }

    /**
     * Only the session ID is attached; the DeviceOrder is not passed to the next step here.
     */
    protected <T> void openEoaActivityStep(final Class<T> clazz, final int requestCode) {
        final Intent intent = new Intent(this, clazz);
        intent.putExtra("SESSIONID", sessionID);
        startActivityForResult(intent, requestCode);
    }

    protected void openEoaActivityStep(final Intent intent, final int requestCode) {
        intent.putExtra("SESSIONID", sessionID);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onPaymentFailed(final HashMap<String, String> params) {
        // Loading shows here and is hidden on the main thread once the status call returns.
        displayLoading();

        // savecc is sent as "1" or "0" only for a method that is not SAVED, while autopay is
        // always sent.
        if (selectedPaymentMethod.getType() != PaymentMethod.Type.SAVED) {
            params.put("savecc", isSavePaymentMethod() ? "1" : "0");
        }
        params.put("autopay", isAutopayPaymentMethod() ? "1" : "0");

        // The status request runs off the main thread, and its result is posted back through
        // handler because the UI work must run on the main thread.
        final Thread threadTransactionStatus = new Thread(() -> {
            final DataResult dataResult = getPaymentStatus(params);

            handler.post(() -> {
                hideLoading();

                // A true result means preProcessResult has already dealt with this outcome, so no
                // failure screen is opened.
                if (preProcessResult(dataResult)) {
                    return;
                }

                // A positive resource id for the status code replaces any server-sent description
                // with the app's own text.
                final int statusResId = Environment.translateStatusCode(params.get("statusCode"));
                if (statusResId > 0) {
                    params.remove("statusDescription");
                    params.put("statusDescription", getString(statusResId));
                }

                final Intent intent = new Intent(this, getPaymentFailedActivityClassOf());
                // On a failed result the screen gets only an ERROR text: the status description if
                // it is non-empty, otherwise the API error body, otherwise the result message.
                if (dataResult.failed()) {
                    if (!params.containsKey("statusDescription") || params.get("statusDescription") == null || Objects.requireNonNull(params.get("statusDescription")).length() <= 0) {
                        if (dataResult.failedWithApiError()) {
                            intent.putExtra("ERROR", dataResult.getApiError().errorBody);
                        } else {
                            intent.putExtra("ERROR", dataResult.getMessage());
                        }
                    } else {
                        intent.putExtra("ERROR", params.get("statusDescription"));
                    }

                    startActivityForResult(intent, getPaymentFailedRequestCode());
                    return;
                }

                // On a successful status call, the params as adjusted by updatePaymentFailedParams
                // go to the failed screen under PARAMS.
                intent.putExtra("PARAMS", updatePaymentFailedParams(dataResult, params));

                startActivityForResult(intent, getPaymentFailedRequestCode());
            });
        });

        threadTransactionStatus.start();
    }

    @Override
    protected DataResult getPaymentStatus(HashMap<String, String> params) {
        // The params argument is not used; the status is looked up by session and by the order's
        // transaction ID.
        return DataAccess.getInstance().getOrderPaymentStatusNative(sessionID, deviceOrder.getTransactionID(), true);
    }
}
