/*
 * Reuses the eKYC address form to collect the delivery address for a replacement SIM. onCreate
 * reads the flow extras and sets up the toolbar and progress views, then onPostCreate runs
 * loadComponents and initialize. initialize hides the guest progress and the delivery-method
 * section, wires the continue button, and can prefill the address from extras. The store overrides
 * do nothing and the is-queries return false. onContinue merges the entered address with the email
 * and contact number passed in, then opens ActivityRsimOrderSummary with all flow extras.
 */
package com.selnenia.vivabahrain.feature.replacesim;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2AddressDetails;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryDetails;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.feature.switchtoesim.model.IxrerexKycData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Activity responsible for collecting new sim delivery details
 * */
public class ActivityRsimAddressDetails extends ActivityEkyc2AddressDetails {

    protected SimDeliveryDetails deliveryDetails;
    protected String msisdn, plan;
    private String reason, simType;
    private IxrerexKycData kycData;

	/**
	 * - Initializing all the needed values from intent-extra's
	 * */
    @Override
    protected void onCreate() {
        // Without MSISDN or IxrerexKycData the screen closes with no error shown. onContinue also
        // reads deliveryDetails, so the SimDeliveryDetails extra is needed as well.
        if (getIntent() == null || !getIntent().hasExtra("MSISDN") ||
                !getIntent().hasExtra("IxrerexKycData")) {
            finish();
            return;
        }

        deliveryDetails = getIntent().getParcelableExtra("SimDeliveryDetails");
		plan = getIntent().getStringExtra("PLAN");
		msisdn = getIntent().getStringExtra("MSISDN");
        reason = getIntent().getStringExtra("REASON");
        kycData = getIntent().getParcelableExtra("IxrerexKycData");
		simType = getIntent().getStringExtra("SIM_TYPE");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(getEkyc2ToolbarTitle(), true);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        //initialize child views
        viewProgressGuest = findViewById(R.id.viewProgressGuest);
        // These views are assigned here because initialize later hides viewProgressGuest and needs
        // it to be non-null.
        viewProgressLoggedIn = findViewById(R.id.viewProgressLoggedIn);
        clStepProgress = findViewById(R.id.clStepProgress);
        updateProgress();

        onPostCreate();
    }

    @Override
    protected void onSaveState(Bundle _bundle) {
		super.onSaveState(_bundle);
    }

    @Override
    protected void onRestoreState(Bundle _bundle) {
		super.onRestoreState(_bundle);
    }

    @Override
    protected int getCurrentStep() {
        return -1;
    }

    @Override
    protected int getStepsSize() {
        return -1;
    }

    @Override
    protected Ekyc2ActivityBase.Flow getFlow() {
        return Ekyc2ActivityBase.Flow.LOGGED_IN_PLAN_ONLY;
    }

    @Override
    protected String getSimCardTypeName() {
        // The base class always sees a physical card here, even when SIM_TYPE is esim. The real
        // type is forwarded only in onContinue.
        return "physical";
    }

    @Override
    protected void storeDeliveryMethods(ArrayList<SimDeliveryMethod> _data) {

    }

    @Override
    protected boolean isEsimCardChosen() {
        return false;
    }

    @Override
    protected boolean isDeliveryMethodStored() {
        return false;
    }

    @Override
    protected boolean isActivateSimFlow() {
        return false;
    }

    @Override
    protected void storeDeliveryMethod(SimDeliveryMethod _method) {
    }

    @Override
    protected void storeDeliveryDetails(SimDeliveryDetails _data) {
    }

    @Override
    protected void onPostCreate() {
		loadComponents();
		initialize();
    }

    @Override
    protected void initialize() {
        viewProgressGuest.setVisibility(View.GONE);
        findViewById(R.id.viewDeliveryMethodSelected).setVisibility(View.GONE);
        findViewById(R.id.btnContinue).setOnClickListener(clickListenerContinue);
        if (getIntent() != null) {
            // Prefilling happens only when PREFILL_ADDRESS is a non-zero int. Without it, missing
            // BLOCK, FLOOR, HOUSE or ROAD extras are never read.
            if (getIntent().getIntExtra("PREFILL_ADDRESS", 0) != 0) {
                controllerDeliveryAddress.setBlock(getIntent().getStringExtra("BLOCK"));
                controllerDeliveryAddress.setFloor(getIntent().getStringExtra("FLOOR"));
                controllerDeliveryAddress.setHouse(getIntent().getStringExtra("HOUSE"));
                controllerDeliveryAddress.setRoad(getIntent().getStringExtra("ROAD"));
                // CITY holds the English city name. The map turns it into the entry at the same
                // index of the localized array, so for the third English name setCity gets the
                // third localized name plus the English one. Both arrays must list cities in the
                // same order, and the English array must be at least as long as the localized one.
                // An unknown name makes map.get return null, and for repeated English names the
                // later index wins.
                String city = getIntent().getStringExtra("CITY");
                if (city != null) {
                    List<String> cities = Arrays.asList(getResources().getStringArray(R.array.ekyc2_bahraincities));
                    List<String> citiesEN = Arrays.asList(getResources().getStringArray(R.array.ekyc2_bahraincities_en));
                    HashMap<String, String> map = new HashMap<>();
                    for (int i = 0; i < cities.size(); i++) {
                        map.put(citiesEN.get(i), cities.get(i));
                    }
                    controllerDeliveryAddress.setCity(map.get(city), city);
                }
            }
        }
    }


    @Override
    protected void resetEkycSessionOrder() {
    }

    @Override
    protected void onContinue(SimDeliveryDetails data) {
        // The address comes from the form, but email and contact number always come from the
        // SimDeliveryDetails passed into this screen.
        data.setEmail(deliveryDetails.getEmail());
        data.setContactNumber(deliveryDetails.getContactNumber());
        Intent intent = new Intent(this, ActivityRsimOrderSummary.class);
		intent.putExtra("SimDeliveryDetails", data);
        intent.putExtra("MSISDN", msisdn);
        intent.putExtra("PLAN", plan);
        intent.putExtra("REASON", reason);
        // Any casing of "esim" becomes "esim", and every other value becomes "physical".
        // equalsIgnoreCase is called on simType, so the SIM_TYPE extra must be present.
        intent.putExtra("SIM_TYPE", simType.equalsIgnoreCase("esim") ? "esim" :  "physical");
        intent.putExtra("IxrerexKycData", kycData);
        startActivityForResult(intent, 2227);
    }
}
