/*
 * Shows the guest mobile broadband cart by building one cart row. Clearing the three device and
 * shared-SIM sub-views first lets each helper reveal only the parts the cart response actually
 * contains. Checkout goes on to the guest MBB order summary instead of the home broadband one.
 */
package com.selnenia.vivabahrain.feature.mbb4g;

import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.home5gbb.ActivityEoaGuestHbbCart;
import com.segment.analytics.Analytics;

import java.math.BigDecimal;

public class ActivityEoaGuestMbbCart extends ActivityEoaGuestHbbCart {

    @Override
    protected void checkoutClicked() {
        // The summary screen is opened before the checkout analytics event is sent.
        openEoaGuestMbbOrderSummary();
        Analytics.with(this).track("EKYC - Device Checkout Clicked");
    }

    @Override
    protected void showCartItem(ParseProvider.Ekyc3Cart cartResp) {
        View convertView = getLayoutInflater().inflate(R.layout.view_eoa_mbb_cart_item, null);
        View viewPlanItem = convertView.findViewById(R.id.viewPlanItem);
        View viewHbbItem = convertView.findViewById(R.id.viewMifiItem);
        View viewHbbRouterItem = convertView.findViewById(R.id.viewRouterItem);
        View viewHbbSharedSimsItem = convertView.findViewById(R.id.viewSharedSimsItem);

        // All three optional sub-views start hidden, and each show helper sets its own view back
        // to VISIBLE. A part missing from the response therefore stays hidden.
        viewHbbItem.setVisibility(View.GONE);
        viewHbbRouterItem.setVisibility(View.GONE);
        viewHbbSharedSimsItem.setVisibility(View.GONE);

        showBBPlanItem(viewPlanItem, cartResp.plan);

        if (cartResp.mifiEquipment != null)
            showMbbMifiDevice(viewHbbItem, cartResp.mifiEquipment);

        if (cartResp.broadbandEquipment != null)
            showBBRouterDevice(viewHbbRouterItem, cartResp.broadbandEquipment);

        // cartResp.plan is read here without a null check, so a cart without a plan is not handled
        // by this method.
        if (cartResp.plan.sharedSimsCount > 0)
            showBBSharedSimsCount(viewHbbSharedSimsItem, cartResp.plan);

        // The finished row is appended to llItems, which the parent class owns.
        llItems.addView(convertView);
    }

    /**
     * Fills the MiFi row and hides its contract duration. The monthly charge is always
     * BigDecimal.ZERO formatted with two decimal places, whatever the device data holds.
     */
    private void showMbbMifiDevice(View viewItem, ParseProvider.Ekyc3CartBroadbandEquipment bbEquipment) {
        viewItem.setVisibility(View.VISIBLE);
        ((TextView) viewItem.findViewById(R.id.txtDeviceName)).setText(bbEquipment.ocProductName);
        viewItem.findViewById(R.id.txtContractDuration).setVisibility(View.GONE);
        ((TextView) viewItem.findViewById(R.id.txtMonthlyValue)).setText(Environment.formatBigDecimal(BigDecimal.ZERO, 2).toPlainString());
    }
}
