/*
 * Runs the SIM card type step of the guest device purchase flow, reusing the ekyc2 selection
 * screen while carrying a DeviceOrder through the steps. onCreate requires the DeviceOrder extra,
 * copies the session id into it, then sets up the toolbar and progress before onPostCreate. A
 * chosen card is stored in deviceOrder and the address details step is opened with that order. The
 * order is also saved to and restored from the state bundle.
 */
package com.selnenia.vivabahrain.feature.ekyc3;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2SimCardTypes;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimTypeCard;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ActivityEkyc3SimCardTypes extends ActivityEkyc2SimCardTypes {

    protected DeviceOrder deviceOrder;

    @Override
    protected void onCreate() {

        // Without a DeviceOrder extra the screen closes at once, because every later step reads
        // deviceOrder.
        if(getIntent() == null || !getIntent().hasExtra("DeviceOrder")) {
            finish();
            return;
        }
        else {
            deviceOrder = getIntent().getParcelableExtra("DeviceOrder");
            sessionID = getIntent().getStringExtra("SESSIONID");
            // Copies the session id into the order so the following steps receive it with the
            // order.
            deviceOrder.setSessionId(sessionID);
            ekyc2Data = getIntent().getParcelableExtra("Ekyc2Data");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(getEkyc2ToolbarTitle(),true);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        viewProgressGuest = findViewById(R.id.viewProgressGuest);
        clStepProgress = findViewById(R.id.clStepProgress);
        // The progress views must be looked up before updateProgress uses them.
        updateProgress();
        onPostCreate();
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        outState.putParcelable("DeviceOrder", deviceOrder);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        deviceOrder = savedInstanceState.getParcelable("DeviceOrder");
    }

    @Override
    protected Ekyc2ActivityBase.Flow getFlow() {
        return Ekyc2ActivityBase.Flow.GUEST_DEVICE;
    }

    @Override
    protected void resetEkycSessionOrder() {
        // The reset runs on a background thread and is not awaited.
        new Thread(()->DataAccess.getInstance().resetEkyc3DeviceOrderSession(false)).start();
    }

    @Override
    protected int getCurrentStep() {
        // Step 5 of the 9 steps reported by getStepsSize.
        return 5;
    }

    @Override
    protected int getStepsSize() {
        return 9;
    }

    @Override
    protected void storeSimCardType(SimTypeCard simTypeCard) {
        deviceOrder.setSimCardType(simTypeCard);
    }

    @Override
    protected void simCardClick(SimTypeCard simTypeCard) {
        storeSimCardType(simTypeCard);
        // The SIM type is stored first, so the address step receives an order that already holds
        // it.
        openEkyc3ActivityStep(ActivityEkyc3AddressDetails.class, deviceOrder, 2116);
        Analytics.with(ActivityEkyc3SimCardTypes.this).track("EKYC - Sim Card Type Clicked", new Properties().putValue("Label", simTypeCard.getTitle()));
    }
}
