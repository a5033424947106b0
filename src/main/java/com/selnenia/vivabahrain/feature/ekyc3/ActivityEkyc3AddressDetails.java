/*
 * Adapts the ekyc2 address-details screen to a guest device order, routing the SIM-type and
 * delivery values the base class reads and stores into a DeviceOrder taken from the launching
 * intent. onCreate needs the "DeviceOrder" extra and finishes without it; otherwise it wires the
 * toolbar and progress views before handing off to onPostCreate. The order also goes into the
 * saved-state bundle and is read back from it, so it survives recreation. On continue, the
 * delivery details are stored in the order, an analytics event is sent, a CART_DETAILS snapshot is
 * saved on a background thread, and the contact-details step opens with the same order.
 */
package com.selnenia.vivabahrain.feature.ekyc3;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2AddressDetails;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryDetails;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class ActivityEkyc3AddressDetails extends ActivityEkyc2AddressDetails {

    /**
     * Holds the SIM choice and the delivery method list, choice and details for this screen; most
     * overrides below read it without a null check.
     */
    protected DeviceOrder deviceOrder;

    @Override
    protected void onCreate() {
        if (getIntent() != null && getIntent().hasExtra("DeviceOrder")) {
            deviceOrder = getIntent().getParcelableExtra("DeviceOrder");
            sessionID = getIntent().getStringExtra("SESSIONID");
            // The session id is copied into the order so the order carries the same session as
            // this activity.
            deviceOrder.setSessionId(sessionID);
            ekyc2Data = getIntent().getParcelableExtra("Ekyc2Data");

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setToolbarTitle(getEkyc2ToolbarTitle(), true);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

            viewProgressGuest = findViewById(R.id.viewProgressGuest);
            clStepProgress = findViewById(R.id.clStepProgress);

            updateProgress();

            onPostCreate();
        } else {
            // Without the extra there is no order, and the overrides that dereference deviceOrder
            // could not run.
            finish();
        }
    }

    @Override
    protected void loadComponents() {
        super.loadComponents();

        // Runs after the base class has loaded its components, then forces the
        // selected-delivery-method view visible for this flow.
        findViewById(R.id.viewDeliveryMethodSelected).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        outState.putParcelable("DeviceOrder", deviceOrder);
    }

    @Override
    protected void onRestoreState(Bundle outState) {
        super.onRestoreState(outState);
        deviceOrder = outState.getParcelable("DeviceOrder");
    }

    @Override
    protected Ekyc2ActivityBase.Flow getFlow() {
        return Ekyc2ActivityBase.Flow.GUEST_DEVICE;
    }

    @Override
    protected String getSimCardTypeName() {
        // Yields null when no SIM card type has been chosen yet.
        return deviceOrder.getSimCardType() != null ? deviceOrder.getSimCardType().getSimTypeCode() : null;
    }

    @Override
    protected boolean isActivateSimFlow() {
        return false;
    }

    @Override
    protected boolean isEsimCardChosen() {
        // True for either eSIM variant; false when no SIM type is set.
        return deviceOrder.getSimCardType() != null && (deviceOrder.getSimCardType().isESim() || deviceOrder.getSimCardType().isESimIA());
    }

    @Override
    protected void storeDeliveryMethods(ArrayList<SimDeliveryMethod> deliveryMethods) {
        deviceOrder.setDeliveryMethods(deliveryMethods);
    }

    @Override
    protected void storeDeliveryMethod(SimDeliveryMethod selectedMethod) {
        deviceOrder.setDeliveryMethod(selectedMethod);
        // Storing a selection also fires the delivery-selection analytics event.
        segmentDeliveryMethodSelection(selectedMethod);
    }

    @Override
    protected void storeDeliveryDetails(SimDeliveryDetails details) {
        deviceOrder.setDeliveryDetails(details);
    }

    @Override
    protected boolean isDeliveryMethodStored() {
        return deviceOrder.getDeliveryMethod() != null;
    }

    @Override
    protected int getStepsSize() {
        // Constant total; with getCurrentStep this screen is step 6 of 9, so adding or removing a
        // screen means updating these values in each activity of the flow.
        return 9;
    }

    @Override
    protected int getCurrentStep() {
        return 6;
    }

    @Override
    protected void resetEkycSessionOrder() {
        // Fire-and-forget on a plain thread; the outcome is not observed here.
        new Thread(() -> DataAccess.getInstance().resetEkyc3DeviceOrderSession(false)).start();
    }

    @Override
    protected void onContinue(SimDeliveryDetails details) {
        Properties properties = new Properties().putValue("user_type", vivaProfile.isLoggedIn() ? "Login" : "Guest");
        if (deviceOrder != null && deviceOrder.getSimCardType() != null) {
            properties = properties.putValue("sim_type", deviceOrder.getSimCardType().getEcomSegmentSimTypeCode());
        }
        Analytics.with(this).track("Address Confirmed", properties);

        // Stored first so the order already holds the details when it is serialized for the
        // snapshot.
        storeDeliveryDetails(details);

        // toJSONString runs inside the new thread, so the order is read there while the next step
        // is being opened.
        new Thread(() -> DataAccess.getInstance().saveEkyc3DeviceOrderSession(deviceOrder.toJSONString(DeviceOrder.SaveState.CART_DETAILS))).start();

        openEkyc3ActivityStep(ActivityEkyc3ContactDetails.class, deviceOrder, 2116);
    }

    @Override
    protected void segmentDeliveryMethodSelection(SimDeliveryMethod selectedMethod) {
        // Unlike onContinue, user_type is always "guest" here; a null method is reported as "NA".
        Properties properties = new Properties().putValue("user_type", "guest").putValue("delivery_option", selectedMethod == null ? "NA" : selectedMethod.getName());
        if (deviceOrder != null && deviceOrder.getSelectedStorage() != null) {
            // Amount is sent only when a storage option is selected; the installment's monthly
            // amount takes precedence over the retail price.
            if (deviceOrder.getSelectedInstallment() != null) {
                properties = properties.putValue("amount", deviceOrder.getSelectedInstallment().getPerMonthAmountStr());
            } else {
                properties = properties.putValue("amount", deviceOrder.getSelectedStorage().getRetailPriceStr());
            }
        }

        Analytics.with(this).track("eAPP - Checkout Delivery Selected", properties);

        DataAccess.getInstance().writeTrace("GUEST KYC3: eAPP - Checkout Delivery Selected");
    }
}
