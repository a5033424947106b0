/*
 * Address-details step of the ekyc3 guest eSIM flow. The state and creation overrides only
 * delegate to the parent, so the one change is what happens on continue.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim;

import android.os.Bundle;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryDetails;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3AddressDetails;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3ContactDetails;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ActivityEsimIaKyc3GuestAddressDetails extends ActivityEkyc3AddressDetails {

    @Override
    protected void onSaveState(Bundle bundle) {
        super.onSaveState(bundle);
    }

    @Override
    protected void onRestoreState(Bundle bundle) {
        super.onRestoreState(bundle);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
    }

    /**
     * Tracks an Address Confirmed event with user_type, adding sim_type only when both the order
     * and its SIM card type are known. It then stores the details and saves the order as
     * CART_DETAILS JSON on a fire-and-forget thread whose result is ignored. Finally it opens
     * contact details with request code 2116 without waiting for that save.
     */
    @Override
    protected void onContinue(SimDeliveryDetails deliveryDetails) {
        Properties properties =  new Properties()
                .putValue("user_type", vivaProfile.isLoggedIn() ? "Login" : "Guest");
        if (deviceOrder != null && deviceOrder.getSimCardType() != null)
            properties.putValue("sim_type", deviceOrder.getSimCardType().getEcomSegmentSimTypeCode());
        Analytics.with(ActivityEsimIaKyc3GuestAddressDetails.this).track("Address Confirmed", properties);

        storeDeliveryDetails(deliveryDetails);
        new Thread(() -> DataAccess.getInstance().saveEkyc3DeviceOrderSession(deviceOrder.toJSONString(DeviceOrder.SaveState.CART_DETAILS))).start();
        openEkyc3ActivityStep(ActivityEkyc3ContactDetails.class, deviceOrder, 2116);
    }

}
