/*
 * Sets up the sim-type screen for the in-app shop. It reuses the parent screen, changes the
 * toolbar look, adds a cart icon, and sends both data and voice choices to ActivityEoaPlans. The
 * isLoading flag is shared by the loading hooks and onResume. It decides when the cart icon and
 * its pending-items badge may show, so that they stay hidden while a load is running.
 */
package com.selnenia.vivabahrain.feature.eshoponapp;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2SimTypes;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;

public class ActivityEoaSimTypes extends ActivityEkyc2SimTypes {
    /**
     * Set to true by displayLoading and to false by hideLoading. onResume reads it so that coming
     * back to the screen during a load does not show the icons that displayLoading hid.
     */
    private boolean isLoading = false;

    @Override
    protected void onPreInitialize() {
        ((Toolbar) findViewById(R.id.toolbar)).setNavigationIcon(R.drawable.ic_toolbar_back);
        findViewById(R.id.appBarLayout).setBackgroundResource(R.color.colorPrimary);
        findViewById(R.id.clStepProgress).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txtToolbarTitle)).setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
    }

    @Override
    protected void initialize() {
        super.initialize();

        // Added after super.initialize() so the parent's setup runs first. Then the cart icon gets
        // its click handler and is made visible.
        findViewById(R.id.ivCart).setOnClickListener(clickListenerCart);
        findViewById(R.id.ivCart).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!isLoading) {
            findViewById(R.id.ivCart).setVisibility(View.VISIBLE);

            // The badge shows only when the pending count is above zero. A count of zero or less
            // hides it, so an empty cart shows the icon without the badge.
            if (EoaDataHandler.getInstance().getCartPendingItems() > 0) {
                findViewById(R.id.ivCartItems).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ivCartItems).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void displayLoading() {
        super.displayLoading();
        isLoading = true;
        findViewById(R.id.ivCart).setVisibility(View.GONE);
        findViewById(R.id.ivCartItems).setVisibility(View.GONE);
    }

    @Override
    protected void hideLoading() {
        super.hideLoading();
        isLoading = false;
        // hideLoading checks the pending count itself instead of relying on onResume. A load that
        // ends while the screen is already resumed still brings the icon and the correct badge
        // back.
        findViewById(R.id.ivCart).setVisibility(View.VISIBLE);

        if (EoaDataHandler.getInstance().getCartPendingItems() > 0) {
            findViewById(R.id.ivCartItems).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ivCartItems).setVisibility(View.GONE);
        }
    }

    @Override
    protected Ekyc2ActivityBase.Flow getFlow() {
        return Ekyc2ActivityBase.Flow.LOGGED_IN_PLAN_ONLY;
    }

    private final View.OnClickListener clickListenerCart = view -> openCart();

    private void openCart() {
        Intent intent = new Intent(this, ActivityEoaCart.class);
        // CAN_GO_BACK is always true from this screen. The upgrade screen's openCart(false) leaves
        // the extra out.
        intent.putExtra("CAN_GO_BACK",true);
        // A fresh, empty DeviceOrder goes with request code 2127, the same code the upgrade screen
        // uses to open the cart.
        openEkyc3ActivityStep(intent, new DeviceOrder(), 2127);
    }

    @Override
    protected int getCurrentStep() {
        return 1;
    }

    @Override
    protected void dataSimClicked() {
        // A data sim skips the line-type check and goes straight to the plans screen with code
        // 2132.
        simOrder.setSimType(SimOrder.SimType.DATA);
        openEkyc2ActivityStep(ActivityEoaPlans.class, 2132);
    }

    @Override
    protected void voiceSimClicked() {
        simOrder.setSimType(SimOrder.SimType.VOICE);

        // PREPAID and POSTPAID open the same plans screen with code 2132. Any other line type sets
        // VOICE but opens nothing.
        if (simOrder.getLineType().equals(SimOrder.LineType.PREPAID)) {
            openEkyc2ActivityStep(ActivityEoaPlans.class, 2132);
        } else if (simOrder.getLineType().equals(SimOrder.LineType.POSTPAID)) {
            openEkyc2ActivityStep(ActivityEoaPlans.class, 2132);
        }
    }
}
