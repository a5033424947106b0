/*
 * Reuses the ekyc3 device-plans screen for the e-shop flow, reporting step -1 and the logged-in
 * device flow to its base class.
 */
package com.selnenia.vivabahrain.feature.eshoponapp;

import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3DevicePlans;

public class ActivityEoaDevicePlans extends ActivityEkyc3DevicePlans {
    @Override
    protected int getCurrentStep() {
        return -1;
    }

    @Override
    protected Ekyc2ActivityBase.Flow getFlow() {
        return Ekyc2ActivityBase.Flow.LOGGED_IN_DEVICE;
    }
}
