package com.selnenia.vivabahrain.feature.eshoponapp.crosssell;

import android.content.Intent;
import android.view.View;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaCart;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaDeviceConfig;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;

/**
 * Device configuration screen used in the cross sell flow.
 * Shows the cart indicator when the cart has pending items and opens the cart with a new order.
 */
public class ActivityEoaCrossSellDeviceConfig extends ActivityEoaDeviceConfig {

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so the indicator reflects cart changes made on other screens.
        if (EoaDataHandler.getInstance().getCartPendingItems() > 0) {
            findViewById(R.id.ivCartItems).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ivCartItems).setVisibility(View.GONE);
        }
    }

    @Override
    protected void openCart(boolean resetHistory) {
        // The cart opens with a new empty DeviceOrder, not the order being configured here.
        final Intent intent = new Intent(this, ActivityEoaCart.class);
        if (resetHistory) {
            intent.putExtra("CAN_GO_BACK", false);
        }

        // Request code for the cart screen
        openEkyc3ActivityStep(intent, new DeviceOrder(), 2127);
    }
}
