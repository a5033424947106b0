/*
 * Adds a shared way to open the cart screen as an eKYC step, passing a new empty DeviceOrder and
 * the fixed request code 2127.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim.base;

import android.content.Intent;

import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaCart;

public abstract class ActivityEsimIaBase extends Ekyc2ActivityBase {

    protected void openCart(boolean canGoBack) {
        Intent intent = new Intent(this, ActivityEoaCart.class);
        // The extra is left out entirely rather than set to false.
        if (canGoBack) intent.putExtra("CAN_GO_BACK", true);
        openEkyc3ActivityStep(intent, new DeviceOrder(), 2127);
    }
}
