/*
 * Guest variant of the product listing screen. It keeps the parent's setup but hides the cart icon
 * after the parent's initialize runs. A device click calls ecomSegmentProductClicked, stores the
 * device on deviceOrder, then opens ActivityEkyc3DeviceConfig with deviceOrder and 2111.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.revamp.productlisting;

import android.view.View;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3DeviceConfig;
import com.selnenia.vivabahrain.feature.ekyc3.model.Device;

public class ActivityGuestProductListing extends ActivityProductListing {

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
    }

    @Override
    protected void initialize() {
        super.initialize();
        //hide cart icon
        findViewById(R.id.ivCart).setVisibility(View.GONE);
    }

    @Override
    protected void deviceClicked(Device device) {
        ecomSegmentProductClicked(selectedCategory,device);
        // The device is set on deviceOrder before the order is handed on, so the next step
        // receives the chosen device.
        deviceOrder.setSelectedDevice(device);
        openEkyc3ActivityStep(ActivityEkyc3DeviceConfig.class, deviceOrder, 2111);
    }

    @Override
    protected int getCurrentStep() {
        return 1;
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return -1;
    }
}
