/*
 * Collects the contact email and phone number through ControllerContactDetails and writes them
 * into the order's delivery details. It then saves the order session and moves on to a cart or to
 * the order summary. onPostCreate first wires the continue button and then builds the controller.
 * The controller is told whether the user counts as resident, whether the country code is locked
 * (postpaid data, HBB or 4G MBB orders) and whether the SumSub data marks a Saudi user.
 */
package com.selnenia.vivabahrain.feature.ekyc2;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.controller.ControllerContactDetails;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;

public class ActivityEkyc2ContactDetails extends Ekyc2ActivityBase {

    private final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // The event below is tracked even when the details fail the controller's check.
            continueClicked();
            Analytics.with(ActivityEkyc2ContactDetails.this).track("EKYC - Delivery Details Confirmed");
        }
    };

    protected ControllerContactDetails controllerContactDetails;

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc2_contact_details;
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.ekyc2_contact_details;
    }

    @Override
    protected void onPostCreate() {
        loadComponents();
        initialize();
    }


    private void loadComponents() {
        ((Button) findViewById(R.id.btnContinue)).setOnClickListener(this.clickListenerContinue);
    }

    protected void initialize() {
        View viewContactEmail = findViewById(R.id.viewContactEmail);
        controllerContactDetails = new ControllerContactDetails();
        // The country code is locked when either the postpaid-data rule or the HBB/4G MBB rule
        // holds.
        controllerContactDetails.init(this, isUserResident(), checkCountryCodeLockForResidents() || checkCountryCodeLockForHbb(), isKsaGuestUser(), viewContactEmail, findViewById(R.id.svContent));

        LinearLayout linearLayoutContent = findViewById(R.id.llContent);
        // The signature view is removed from the content layout, so this screen never shows it.
        linearLayoutContent.removeView(findViewById(R.id.viewSignature));
    }

    protected boolean checkCountryCodeLockForResidents() {
        // Whenever simOrder is set, its line type and SIM type must be non-null, because equals is
        // called on them.
        return simOrder != null && simOrder.getLineType().equals(SimOrder.LineType.POSTPAID)
                && simOrder.getSimType().equals(SimOrder.SimType.DATA);
    }

    protected boolean checkCountryCodeLockForHbb() {
        return simOrder != null && (simOrder.getSimType().equals(SimOrder.SimType.HBB) || simOrder.is4gMbb());
    }

    protected boolean isKsaGuestUser() {
        return simOrder != null && simOrder.getSumsubInformation() != null && simOrder.getSumsubInformation().isSaudi();
    }

    protected boolean isUserResident() {
        VivaProfile vivaProfile = DataAccess.getInstance().getCurrentProfile();
        // A resident origin or any logged-in profile counts as resident. simOrder must be non-null
        // here.
        return simOrder.getUserOrigin().equals(SimOrder.UserOrigin.RESIDENT) || (vivaProfile != null && vivaProfile.isLoggedIn());
    }

    protected void continueClicked() {
        // Nothing is saved or opened unless the controller accepts the entered details.
        if (controllerContactDetails.checkContactDetails()) {

            controllerContactDetails.hideSoftKeyboard(this);

            simOrder.getDeliveryDetails().setEmail(controllerContactDetails.getEmail());
            simOrder.getDeliveryDetails().setContactNumber(controllerContactDetails.getContactNumber());
            // The session is saved on its own thread in ORDER_SUMMARY state, and navigation below
            // does not wait for the write to finish.
            new Thread(() -> DataAccess.getInstance().saveEkyc2SimOrderSession(simOrder.toJSONString(SimOrder.State.ORDER_SUMMARY))).start();
            // HBB orders go to the HBB cart and 4G MBB orders to the MBB cart. All others open the
            // order summary with request code 2107.
            if (simOrder.getSimType().equals(SimOrder.SimType.HBB)) {
                openEoaGuestHbbCart();
            } else if (simOrder.is4gMbb()) {
                openEoaGuestMbbCart();
            } else {
                openEkyc2ActivityStep(ActivityEkyc2OrderSummary.class, 2107);
            }
            // Checkout step "2" is reported with the entered email on every route.
            ecomSegmentCheckoutComplete("2", "Contact Details", controllerContactDetails.getEmail());
        }
    }

    @Override
    protected int getCurrentStep() {
        return 4;
    }

}
