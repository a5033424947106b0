/*
 * Runs the delivery step of the guest device flow on top of the ekyc2 delivery screen. Its storage
 * hooks are redirected so that delivery methods, the chosen method and the delivery details are
 * kept on a DeviceOrder. The order comes from the intent and survives state saves. It also
 * supplies the SIM type the base screen asks about. On continue, the order is saved in the
 * background and handed to the cart step with request code 2113.
 */
package com.selnenia.vivabahrain.feature.ekyc3;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2DeliveryDetails;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryDetails;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class ActivityEkyc3DeliveryDetails extends ActivityEkyc2DeliveryDetails {

    /**
     * Order shared by every hook below. It is set in onCreate or onRestoreState and must be
     * non-null before those hooks run.
     */
    protected DeviceOrder deviceOrder;

    @Override
    protected void onCreate() {
        // Closes the screen when no order was passed. The return keeps the dereferences below from
        // running after finish().
        if (getIntent() == null || !getIntent().hasExtra("DeviceOrder")) {
            finish();
            return;
        }

        deviceOrder = getIntent().getParcelableExtra("DeviceOrder");
        sessionID = getIntent().getStringExtra("SESSIONID");
        // Copies the intent's session id onto the order so later steps receive it with the order.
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

        // Runs last so the base post-create work sees the order, session and views assigned above.
        onPostCreate();
    }

    @Override
    protected void loadComponents() {
        super.loadComponents();
        // Done after super.loadComponents() so the view is shown once the base layout setup has
        // run.
        findViewById(R.id.viewDeliveryMethodSelected).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        // Saved next to the base state so the order can be rebuilt in onRestoreState after
        // recreation.
        outState.putParcelable("DeviceOrder", deviceOrder);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        deviceOrder = savedInstanceState.getParcelable("DeviceOrder");
    }

    @Override
    protected Flow getFlow() {
        return Flow.GUEST_DEVICE;
    }

    @Override
    protected boolean isUserLoggedIn() {
        return false;
    }

    @Override
    protected void checkCountryCodeLockForResidents() {

    }

    @Override
    protected String getSimCardTypeName() {
        // Returns the chosen SIM type's code, or null when the order has no SIM type yet.
        if (deviceOrder.getSimCardType() != null) {
            return deviceOrder.getSimCardType().getSimTypeCode();
        }
        return null;
    }

    @Override
    protected boolean isEsimCardChosen() {
        // An order with no SIM type chosen counts as not eSIM.
        if (deviceOrder.getSimCardType() != null) {
            return deviceOrder.getSimCardType().isESim();
        }
        return false;
    }

    @Override
    protected void storeDeliveryMethods(ArrayList<SimDeliveryMethod> list) {
        // Delivery methods handed over by the base screen are kept on the order.
        deviceOrder.setDeliveryMethods(list);
    }

    @Override
    protected void storeDeliveryMethod(SimDeliveryMethod method) {
        deviceOrder.setDeliveryMethod(method);

        // Each stored choice is tracked immediately. segmentDeliveryMethodSelection also handles a
        // null method.
        segmentDeliveryMethodSelection(method);
    }

    @Override
    protected void storeDeliveryDetails(SimDeliveryDetails details) {
        deviceOrder.setDeliveryDetails(details);
    }

    @Override
    protected boolean isDeliveryMethodStored() {
        // True once any delivery method has been stored through storeDeliveryMethod.
        return deviceOrder.getDeliveryMethod() != null;
    }

    @Override
    protected void resetEkycSessionOrder() {
        new Thread(() -> DataAccess.getInstance().resetEkyc3DeviceOrderSession(false))
                .start();
    }

    @Override
    protected void onContinue(SimDeliveryDetails deliveryDetails) {
        if (isUserLoggedIn()) {
            // This path validates the order's selected number against the session first. Details
            // are stored and the cart opened only in onSuccess, and neither error callback changes
            // any state.
            Ekyc3DataHandler.getInstance().validateOrder(sessionID, null, deviceOrder.getSelectedNumber(), this, new Ekyc3DataHandler.IDataListener() {
                @Override
                public void onSuccess(Object data) {
                    storeDeliveryDetails(deliveryDetails);

                    // Save state
                    new Thread(() -> DataAccess.getInstance().saveEkyc3DeviceOrderSession(deviceOrder.toJSONString(DeviceOrder.SaveState.CART_DETAILS)))
                            .start();

                    openEkyc3ActivityStep(ActivityEkyc3Cart.class, deviceOrder, 2113);
                }

                @Override
                public void onError() {

                }

                @Override
                public void onError(DataResult dataResult) {

                }
            });
        } else {
            // This path stores the details and moves on without validation. The JSON save runs on
            // a background thread and is not awaited before the cart opens.
            storeDeliveryDetails(deliveryDetails);

            // Save state
            new Thread(() -> DataAccess.getInstance().saveEkyc3DeviceOrderSession(deviceOrder.toJSONString(DeviceOrder.SaveState.CART_DETAILS)))
                    .start();

            openEkyc3ActivityStep(ActivityEkyc3Cart.class, deviceOrder, 2113);
        }
    }

    @Override
    protected int getCurrentStep() {
        // Reported to the base class with getStepsSize as step 6 of 9.
        return 6;
    }

    @Override
    protected int getStepsSize() {
        return 9;
    }

    @Override
    protected void segmentDeliveryMethodSelection(SimDeliveryMethod method) {
        // With a null method, delivery_option is NA. If an installment is selected, amount is its
        // per-month string; otherwise it is the storage's retail price string. With no storage
        // selected, amount is left out.
        Properties properties = new Properties()
                .putValue("user_type", "guest")
                .putValue("delivery_option", method == null ? "NA" : method.getName());
        if (deviceOrder != null && deviceOrder.getSelectedStorage() != null) {
            if (deviceOrder.getSelectedInstallment() != null) {
                properties = properties.putValue("amount", deviceOrder.getSelectedInstallment().getPerMonthAmountStr());
            } else {
                properties = properties.putValue("amount", deviceOrder.getSelectedStorage().getRetailPriceStr());
            }
        }
        Analytics.with(this)
                .track("eAPP - Checkout Delivery Selected", properties);

        // Records the same event through DataAccess's trace as well as analytics.
        DataAccess.getInstance().writeTrace("GUEST KYC3: eAPP - Checkout Delivery Selected");
    }

    @Override
    protected boolean isUserResident() {
        return false;
    }

}
