/*
 * Logged-in identity step that drives Ixrerex KYC. Continue, from the button or a fully granted
 * permission request 20500, starts the controller's KYC process and tracks "Ixrerex Started".
 * Controller callbacks move the flow forward. The user ID and applicant data are written to
 * simOrder, and applicant data then opens confirm details (request 2104). Any error opens the
 * manual details sheet. Lead creation submits manual details and opens lead success (2105). VPN
 * and rooted-device failures show sheets whose retry finishes this screen with a retry flag.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2LeadCreationSuccess;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.base.ActivityEsimIaBase;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetEsimIaError;
import com.selnenia.vivabahrain.feature.ixrerex.controller.ControllerIxrerex;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

/**
 * Logged-in identity step using Ixrerex. ixrerexRetryCount starts at 1 and is forwarded to the confirm
 * details screen.
 */
public class ActivityEsimIaAlmostDoneIdentity extends ActivityEsimIaBase {

  //------------------------------------------------------------------
  // Member variables
  //------------------------------------------------------------------
  protected int ixrerexRetryCount = 1;

  //------------------------------------------------------------------
  // Lifecycle
  //------------------------------------------------------------------
  @Override
  protected int getContentView() {
    // This step reuses the eKYC2 almost-done layout.
    return R.layout.activity_ekyc2_almostdone;
  }

  @Override
  protected int getEkyc2ToolbarTitle() {
    return R.string.ekyc_information_title;
  }

  @Override
  protected int getCurrentStep() {
    return 3;
  }

  /**
   * The Ixrerex controller is reset before the base teardown.
   */
  protected void onDestroy() {
    controllerIxrerex.reset();
    super.onDestroy();
  }

  @Override
  protected void onSaveState(Bundle bundle) {
    super.onSaveState(bundle);
  }

  @Override
  protected void onRestoreState(Bundle bundle) {
    super.onRestoreState(bundle);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request 20500: any denied permission stops silently. An empty grantResults also stops
    // silently.
    if (requestCode == 20500) {
      if (grantResults.length == 0) {
        return;
      }
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) {
          return;
        }
      }
      // Once every permission is granted, continueClicked starts the KYC process again.
      continueClicked();
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  protected void onPostCreate() {
    initialize();
  }

  /**
   * A result carrying TRY_IXREREX_AGAIN = 1 is consumed here for any request code. The counter is
   * raised and the base handler is skipped.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the value 1 is consumed; a TRY_IXREREX_AGAIN of 0, or a missing extra, goes to the base
    // handler.
    if (data != null && data.hasExtra("TRY_IXREREX_AGAIN") && data.getIntExtra("TRY_IXREREX_AGAIN", 0) == 1) {
      ixrerexRetryCount++;
      return;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  //------------------------------------------------------------------
  // Flow Variations
  //------------------------------------------------------------------

  protected Ekyc2ActivityBase.Flow getFlow() {
    return Ekyc2ActivityBase.Flow.LOGGED_IN_PLAN_ONLY;
  }

  /**
   * The controller is obtained during field initialization, when the activity object is
   * constructed, with this activity and two false flags. onDestroy resets it.
   */
  protected final ControllerIxrerex controllerIxrerex = ControllerIxrerex.getInstance(this, false, false, new ControllerIxrerex.IControllerIxrerex() {
    @Override
    public void onFailWithVpnConnected() {
      // On a VPN failure, retry finishes this screen with TRY_IXREREX_AGAIN = 1, so the opener
      // counts another attempt.
      BottomSheetEsimIaError bottomSheetEsimIaError = new BottomSheetEsimIaError(ActivityEsimIaAlmostDoneIdentity.this, BottomSheetEsimIaError.LayoutView.ONLY_RETRY);
      bottomSheetEsimIaError.display(BottomSheetEsimIaError.ViewState.VPN_CONNECTED, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
        @Override
        public void onTryAgain() {
          Intent intent = new Intent();
          intent.putExtra("TRY_IXREREX_AGAIN", 1);
          finishWithIntent(intent);
        }

        @Override
        public void onPhysicalDelivery() {
        }

        @Override
        public void onContactUs() {
        }
      });
    }

    @Override
    public void onFailWithRootedDevice() {
      // The rooted-device sheet uses the NO_ACTION layout, but its retry callback still returns
      // TRY_IXREREX_AGAIN = 1.
      BottomSheetEsimIaError bottomSheetEsimIaError = new BottomSheetEsimIaError(ActivityEsimIaAlmostDoneIdentity.this, BottomSheetEsimIaError.LayoutView.NO_ACTION);
      bottomSheetEsimIaError.display(BottomSheetEsimIaError.ViewState.ROOTED_DEVICE, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
        @Override
        public void onTryAgain() {
          Intent intent = new Intent();
          intent.putExtra("TRY_IXREREX_AGAIN", 1);
          finishWithIntent(intent);
        }

        @Override
        public void onPhysicalDelivery() {
        }

        @Override
        public void onContactUs() {
        }
      });
    }

    @Override
    public void onTokenRetrieved(String userId, String kycToken) {
      // The retrieved user ID is stored as the Sumsub user ID on the order.
      onIxrerexUserIdRetrieved(userId);
    }

    @Override
    public void onError(DataResult dataResult) {
      // Any Ixrerex error falls back to the manual details sheet.
      showSheetConfirmDetailsManual(null);
    }

    @Override
    public void onIxrerexSuccess(Ekyc2SumSubInfo ekyc2SumSubInfo) {
      onIxrerexApplicantDataRetrieved(ekyc2SumSubInfo);
    }

    @Override
    public void onCancelLeadCreation() {
    }

    @Override
    public void onLeadCreation(String fullName, String contactNumber, String email) {
      // Manual details are submitted with a null first argument. The lead-success step opens only
      // from the submission's completion callback.
      submitManualDetails(null, fullName, contactNumber, email, () -> openEkyc2ActivityStep(ActivityEkyc2LeadCreationSuccess.class, 2105));
    }

    @Override
    public void onMigrationIxrerexSuccess(Ekyc2SumSubInfo ekyc2SumSubInfo, String house, String road, String block, String floor, String city, String email) {

    }
  });

  private final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
    @Override
    public void onPerformClick(View view) {
      continueClicked();
      Analytics.with(ActivityEsimIaAlmostDoneIdentity.this).track("ESIM IA - I.D Continue Clicked");
    }
  };

  //------------------------------------------------------------------
  // Events
  //------------------------------------------------------------------
  private void initialize() {
    findViewById(R.id.btnContinue).setOnClickListener(clickListenerContinue);
    setTextViewHTML((TextView) findViewById(R.id.txtDescription), getString(R.string.ekyc2_information_description), null);
  }

  protected void onIxrerexUserIdRetrieved(String userId) {
    // Only the ID is recorded here; nothing opens until applicant data arrives.
    simOrder.setSumsubUserID(userId);
  }

  protected void onIxrerexApplicantDataRetrieved(final Ekyc2SumSubInfo sumSubApplicantData) {
    // The applicant data is stored on the order before the confirm-details step opens.
    simOrder.setSumsubInformation(sumSubApplicantData);

    Intent intent = new Intent(this, ActivityESimIaConfirmDetails.class);
    // Forwards the count at the moment data arrives; for example, after one returned retry the
    // count is 2.
    intent.putExtra("IXREREX_RETRY_COUNT", ixrerexRetryCount);

    openEkyc2ActivityStep(intent, 2104);
  }

  protected void continueClicked() {
    // The third argument is true only when the order's user origin is RESIDENT; the activity is
    // passed both as the first and the last argument.
    controllerIxrerex.startKycProcess(this, sessionID, simOrder.getUserOrigin().equals(SimOrder.UserOrigin.RESIDENT), this);

    // user_type is "Login" or "Guest" from the profile's login state. sim_type is added below only
    // when the order and its card type are both present.
    Properties properties = new Properties().putValue("user_type", ((vivaProfile.isLoggedIn()) ? "Login" : "Guest"));
    Analytics.with(this).track("Ixrerex Started", (simOrder == null || simOrder.getSimCardType() == null ? properties
      : properties.putValue("sim_type", simOrder.getSimCardType().getEcomSegmentSimTypeCode())));
  }
}
