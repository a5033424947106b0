/*
 * Collects the guest's email and contact number for a device order by reusing the ekyc2 contact
 * screen and pointing its hooks at a DeviceOrder. The order arrives through the intent and is kept
 * across state saves. When continue is pressed and validation passes, the contact data is written
 * into the order, the order is saved on a background thread, and it is handed to the cart step.
 */
package com.selnenia.vivabahrain.feature.ekyc3;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2ContactDetails;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.segment.analytics.Analytics;

/**
 * Asks the user about their contact details (email and phone number).
 *
 * @see DeviceOrder
 */
public class ActivityEkyc3ContactDetails extends ActivityEkyc2ContactDetails {

    /**
     * Order carried through the device flow: read from the intent in onCreate or from saved state
     * in onRestoreState, then changed here and passed to the next step.
     */
    protected DeviceOrder deviceOrder;

    @Override
    protected void onCreate() {
        // Without a DeviceOrder extra the screen cannot work, so it closes. The return stops the
        // lines below, which dereference deviceOrder, from running after finish().
        if (getIntent() == null || !getIntent().hasExtra("DeviceOrder")) {
            finish();
            return;
        }

        deviceOrder = getIntent().getParcelableExtra("DeviceOrder");
        // The session id from the intent is copied onto the order so it travels with the order to
        // later steps.
        sessionID = getIntent().getStringExtra("SESSIONID");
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

        // Called last so the base class's post-create work sees the order, session and views
        // assigned above.
        onPostCreate();
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        // Stored next to the base state so onRestoreState can rebuild the order when the activity
        // is recreated.
        outState.putParcelable("DeviceOrder", deviceOrder);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        deviceOrder = savedInstanceState.getParcelable("DeviceOrder");
    }

    @Override
    protected Ekyc2ActivityBase.Flow getFlow() {
        return Flow.GUEST_DEVICE;
    }

    @Override
    protected void resetEkycSessionOrder() {
        // The reset runs on a new thread, off the UI thread, and nothing waits for it to finish.
        new Thread(() -> DataAccess.getInstance().resetEkyc3DeviceOrderSession(false))
                .start();
    }

    @Override
    protected void continueClicked() {
        // Fields are copied only when the base controller's check passes; otherwise a click does
        // nothing here.
        if (controllerContactDetails.checkContactDetails()) {
            controllerContactDetails.hideSoftKeyboard(this);
            // Relies on the order already holding delivery details, since getDeliveryDetails() is
            // dereferenced without a null check.
            deviceOrder.getDeliveryDetails().setEmail(controllerContactDetails.getEmail());
            deviceOrder.getDeliveryDetails().setContactNumber(controllerContactDetails.getContactNumber());

            // Save state
            new Thread(() -> DataAccess.getInstance().saveEkyc3DeviceOrderSession(deviceOrder.toJSONString(DeviceOrder.SaveState.CART_DETAILS)))
                    .start();

            // The cart opens at once with request code 2113, while the background save started
            // just above may still be running.
            openEkyc3ActivityStep(ActivityEkyc3Cart.class, deviceOrder, 2113);

            Analytics.with(this)
                    .track("EKYC3 - Delivery Details Confirmed");
        }
    }

    /**
     * Both resident hooks answer false for this flow.
     */
    @Override
    protected boolean checkCountryCodeLockForResidents() {
        return false;
    }

    @Override
    protected boolean isUserResident() {
        return false;
    }

    @Override
    protected int getCurrentStep() {
        // Reported to the base class together with getStepsSize, giving step 6 of 9.
        return 6;
    }

    @Override
    protected int getStepsSize() {
        return 9;
    }

}
