/*
 * Contact details test screen. It reuses the contact details layout and builds
 * ControllerContactDetails from resident status, the postpaid-data country-code lock and the Saudi
 * flag. Unlike ActivityEkyc2ContactDetails, its lock does not consider HBB or 4G MBB orders.
 * Continue runs only the controller's check.
 */
package com.selnenia.vivabahrain.feature.ekyc2;

import android.view.View;
import android.widget.Button;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.controller.ControllerContactDetails;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;

public class ActivityEkyc2DeliveryDetailsTestPart2 extends Ekyc2ActivityBase {

    private ControllerContactDetails controllerContactDetails;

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
    }


    private void loadComponents() {
        ((Button) findViewById(R.id.btnContinue)).setOnClickListener(view -> onContinueClick());

        View viewContactEmail = findViewById(R.id.viewContactEmail);

        controllerContactDetails = new ControllerContactDetails();
        // Only the postpaid-data rule feeds the country-code lock here.
        controllerContactDetails.init(this, isUserResident(), checkCountryCodeLockForResidents(), isKsaGuestUser(), viewContactEmail, findViewById(R.id.svContent));

    }

    protected boolean checkCountryCodeLockForResidents() {
        // Whenever simOrder is set, its line type and SIM type must be non-null, because equals is
        // called on them.
        return simOrder != null && simOrder.getLineType().equals(SimOrder.LineType.POSTPAID)
                && simOrder.getSimType().equals(SimOrder.SimType.DATA);
    }

    protected boolean isKsaGuestUser() {
        return simOrder != null && simOrder.getSumsubInformation() != null && simOrder.getSumsubInformation().isSaudi();
    }

    protected boolean isUserResident() {
        // A resident origin or any logged-in profile counts as resident. simOrder must be non-null
        // here.
        VivaProfile vivaProfile = DataAccess.getInstance().getCurrentProfile();
        return simOrder.getUserOrigin().equals(SimOrder.UserOrigin.RESIDENT) || (vivaProfile != null && vivaProfile.isLoggedIn());
    }

    private void onContinueClick() {
        controllerContactDetails.checkContactDetails();
    }

    @Override
    protected int getCurrentStep() {
        return 3;
    }

    @Override
    protected boolean requireEkycData() {
        return false;
    }
}
