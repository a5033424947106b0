/*
 * Guest variant of the fingerprint step: it confirms with the guest sessionID and a false flag
 * instead of the logged-in values. On success it saves the order session as
 * APPLICANT_FINGERPRINT_CONFIRMED and opens the address page. Reverting to physical delivery
 * finishes with PHYSICAL_DELIVERY = 1 instead of opening the cart, leaving the choice to the
 * opening screen.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim;

import android.content.Intent;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;

public class ActivityEsimIaAlmostDoneGuestFingerprint extends ActivityEsimIaAlmostDoneFingerprint {

  //------------------------------------------------------------------
  // Lifecycle
  //------------------------------------------------------------------

  protected Ekyc2ActivityBase.Flow getFlow() {
    return Ekyc2ActivityBase.Flow.GUEST_PLAN_ONLY;
  }

  protected DataResult callConfirmFingerprint(byte[] fingerprintData, byte[] fingerprintKey) {
    return DataAccess.getInstance().confirmFingerprintNative(sessionID, fingerprintData, fingerprintKey, false);
  }

  protected void onFingerprintSuccess() {
    // The save runs on a new background thread and is not awaited, so the address page opens while
    // the save may still be running.
    new Thread(() -> DataAccess.getInstance().saveEkyc2SimOrderSession(simOrder.toJSONString(SimOrder.State.APPLICANT_FINGERPRINT_CONFIRMED))).start();
    openKyc2AddressPage();
  }

  @Override
  protected void revertToPhysicalDelivery() {
    Intent intent = new Intent();
    intent.putExtra("PHYSICAL_DELIVERY", 1);
    finishWithIntent(intent);
  }

  protected int getCurrentStep() {
    return 3;
  }
}
