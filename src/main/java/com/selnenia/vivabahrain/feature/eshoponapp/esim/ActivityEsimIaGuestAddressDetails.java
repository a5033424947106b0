/*
 * Guest address-details step that extends the eKYC2 address screen for eSIM instant activation. In
 * the activate-SIM flow, or when an IA card is chosen, setup only loads components and wires
 * continue, skipping the parent's onPostCreate. The eSIM check is widened to also count IA cards.
 * Continue tracks "Address Confirmed" and stores the delivery details on the order. It then opens
 * contact details (2106), or the guest signature step (2184) when the flow is ACTIVATE_SIM or the
 * card is IA.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim;

import android.os.Bundle;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2AddressDetails;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2ContactDetails;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryDetails;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ActivityEsimIaGuestAddressDetails extends ActivityEkyc2AddressDetails {

  @Override
  protected void onSaveState(Bundle bundle) {
    super.onSaveState(bundle);
  }

  @Override
  protected void onRestoreState(Bundle bundle) {
    super.onRestoreState(bundle);
  }

  @Override
  protected Ekyc2ActivityBase.Flow getFlow() {
    return Ekyc2ActivityBase.Flow.GUEST_PLAN_ONLY;
  }

  @Override
  protected void onPostCreate() {
    // For example, a guest with an IA card gets only the component load and continue listener, not
    // the parent setup.
    if (isActivateSimFlow() || isEsimIaCardChosen()) {
      loadComponents();
      findViewById(R.id.btnContinue).setOnClickListener(clickListenerContinue);
    }
    else {
      super.onPostCreate();
    }
  }

  @Override
  protected boolean isEsimCardChosen() {
    // True for plain eSIM or IA cards and false when no card type is set; isEsimIaCardChosen below
    // covers IA only.
    return simOrder.getSimCardType() != null && (simOrder.getSimCardType().isESim() || simOrder.getSimCardType().isESimIA());
  }

  protected boolean isEsimIaCardChosen() {
    return simOrder.getSimCardType() != null && simOrder.getSimCardType().isESimIA();
  }

  @Override
  protected void storeDeliveryDetails(SimDeliveryDetails simDeliveryDetails) {
    simOrder.setDeliveryDetails(simDeliveryDetails);
  }

  @Override
  protected void onContinue(SimDeliveryDetails simDeliveryDetails) {
    final Properties properties = new Properties().putValue("user_type", (vivaProfile.isLoggedIn() ? "Login" : "Guest"));
    Analytics.with(this).track("Address Confirmed", (simOrder == null || simOrder.getSimCardType() == null ? properties
      : properties.putValue("sim_type", simOrder.getSimCardType().getEcomSegmentSimTypeCode())));

    storeDeliveryDetails(simDeliveryDetails);

    // Contact details open only when the flow is not ACTIVATE_SIM and the card is missing or not
    // IA. For example, an IA card in any flow goes to the guest signature step.
    if (!simOrder.getFlowPath().equals(SimOrder.FlowPath.ACTIVATE_SIM) && (simOrder.getSimCardType() == null || !simOrder.getSimCardType().isESimIA())) {
      openEkyc2ActivityStep(ActivityEkyc2ContactDetails.class, 2106);
    }
    else {
      openEkyc2ActivityStep(ActivityEsimIaGuestSignature.class, 2184);
    }
  }

  @Override
  protected int getCurrentStep() {
    // Shown as step 3 in the progress indicator.
    return 3;
  }
}
