/*
 * Reuses the ekyc2 plan list as a plan picker for the guest device flow. It sets up a postpaid
 * voice SimOrder before the base screen runs its setup. When a plan's details are requested, it
 * returns that plan to the calling activity under SimPostpaidPlan instead of moving forward.
 */
package com.selnenia.vivabahrain.feature.ekyc3;

import android.content.Intent;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2Plans;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Plan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;

public class ActivityEkyc3DevicePlans extends ActivityEkyc2Plans {

    @Override
    protected void onPostCreate() {
        // Created before super.onPostCreate() so the base post-create work runs with this order
        // already in place.
        simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.POSTPAID);
        simOrder.setSimType(SimOrder.SimType.VOICE);

        super.onPostCreate();

        // Progress views for both guest and logged-in layouts are looked up after the base setup.
        viewProgressGuest = findViewById(R.id.viewProgressGuest);
        viewProgressLoggedIn = findViewById(R.id.viewProgressLoggedIn);
        clStepProgress = findViewById(R.id.clStepProgress);
    }

    @Override
    protected Flow getFlow() {
        return Flow.GUEST_DEVICE;
    }

    @Override
    protected void getPlanDetailsClicked(Ekyc2Plan plan) {
        Intent intent = new Intent();
        intent.putExtra("SimPostpaidPlan", plan);
        finishWithIntent(intent);
    }

    @Override
    protected void resetEkycSessionOrder() {
        new Thread(() -> DataAccess.getInstance().resetEkyc3DeviceOrderSession(false))
                .start();
    }

    @Override
    protected int getCurrentStep() {
        // Returns -1 instead of a step number; the other ekyc3 screens return 6.
        return -1;
    }
}
