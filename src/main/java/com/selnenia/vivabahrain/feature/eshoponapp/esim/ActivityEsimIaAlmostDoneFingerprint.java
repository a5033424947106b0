/*
 * Logged-in fingerprint step of eSIM instant activation. Setup wires the continue button and shows
 * the one-finger description. It then finishes with a non-recoverable error if the order has no
 * Sumsub information, or switches to the four-finger image and text when the required fingerprint
 * is not THUMB. The continue button, and a fully granted permission request 20500, both go to
 * continueClicked. Confirmation sends a null session and a true flag. Success opens the signature
 * step with request 2184. An error opens a sheet whose retry, physical-delivery and contact
 * options are handled by the shared listener, and failureCount decides whether retry is still
 * offered.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.base.ActivityEsimIaBase;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetEsimIaError;
import com.selnenia.vivabahrain.feature.onyx.controller.ControllerOnyxFingerprint;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;

public class ActivityEsimIaAlmostDoneFingerprint extends ActivityEsimIaBase {

  //------------------------------------------------------------------
  // Member variables
  //------------------------------------------------------------------

  protected int failureCount = 1;

  //------------------------------------------------------------------
  // Lifecycle
  //------------------------------------------------------------------
  @Override
  protected int getContentView() {
    return R.layout.activity_esim_ia_almostdone_fingerprint;
  }

  @Override
  protected int getEkyc2ToolbarTitle() {
    return R.string.esim_ia_fingerprint;
  }

  @Override
  protected int getCurrentStep() {
    // Shown as step 3 in the progress indicator.
    return 3;
  }

  protected void onDestroy() {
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
      continueClicked();
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  protected void onPostCreate() {
    // initialize sets the one-finger text first; the four-finger branch below overwrites it.
    initialize();
    if (simOrder.getSumsubInformation() == null) {
      // Without Sumsub information the finger requirement cannot be read, so the error dialog is
      // shown with finish as its callback.
      displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
      return;
    }

    // Any requirement other than THUMB switches to the four-finger layout. The single-finger image
    // is INVISIBLE rather than GONE, so it keeps its layout space.
    if (!simOrder.getSumsubInformation().getFingerprintRequired().equals(ControllerOnyxFingerprint.FingerprintRequired.THUMB)) {
      findViewById(R.id.ivFingerprint).setVisibility(View.VISIBLE);
      findViewById(R.id.ivFingerprintSingle).setVisibility(View.INVISIBLE);

      setTextViewHTML((TextView) findViewById(R.id.txtDescription), getString(R.string.esim_ia_fingerprint_almost_done_four_fingers), null);
    }
  }

  //------------------------------------------------------------------
  // Flow Variations
  //------------------------------------------------------------------

  protected Ekyc2ActivityBase.Flow getFlow() {
    return Ekyc2ActivityBase.Flow.LOGGED_IN_PLAN_ONLY;
  }

  protected DataResult callConfirmFingerprint(byte[] fingerprintData, byte[] fingerprintKey) {
    // The logged-in call passes no session ID and true as the last flag; the guest subclass passes
    // sessionID and false.
    return DataAccess.getInstance().confirmFingerprintNative(null, fingerprintData, fingerprintKey, true);
  }

  protected void onFingerprintSuccess() {
    openEkyc2ActivityStep(ActivityEsimIaSignature.class, 2184);
  }

  protected void onFingerprintError(DataResult dataResult) {
    // failureCount starts at 1 and grows by one per retry. Counts 1 and 2 give WITH_RETRY, 3 or
    // more give FINAL; after two retries the third error sheet has the final layout.
    BottomSheetEsimIaError bottomSheetEsimIaError = new BottomSheetEsimIaError(this, (failureCount < 3)
        ? BottomSheetEsimIaError.LayoutView.WITH_RETRY
        : BottomSheetEsimIaError.LayoutView.FINAL);

    // The sheet shows the API error body when the call failed with an API error, otherwise the
    // result's message.
    String error = (dataResult.failedWithApiError()) ? dataResult.getApiError().errorBody : dataResult.getMessage();
    // The physical card's subtitle is passed to the sheet, or null when no physical card type is
    // stored.
    String number = (ekyc2Data.getPhysicalSimCardType() == null) ? null : ekyc2Data.getPhysicalSimCardType().getSubTitle();
    bottomSheetEsimIaError.display(BottomSheetEsimIaError.ViewState.FINGERPRINT_ERROR, number, error, fingerPrintErrorListener);
  }

  private final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
    @Override
    public void onPerformClick(View view) {
      // The continue action runs before the click is tracked.
      continueClicked();
      Analytics.with(ActivityEsimIaAlmostDoneFingerprint.this).track("ESIM IA - I.D Continue Clicked");
    }
  };

  //------------------------------------------------------------------
  // Events
  //------------------------------------------------------------------
  private void initialize() {
    findViewById(R.id.btnContinue).setOnClickListener(clickListenerContinue);
    setTextViewHTML((TextView) findViewById(R.id.txtDescription), getString(R.string.esim_ia_fingerprint_almost_done_one_finger), null);
  }

  protected void continueClicked() {
  }

  protected void revertToPhysicalDelivery() {
    openCart(false);
  }

  protected final BottomSheetEsimIaError.FingerprintErrorListener fingerPrintErrorListener = new BottomSheetEsimIaError.FingerprintErrorListener() {
    @Override
    public void onTryAgain() {
      // Retry only raises the counter; the higher count takes effect on the next error sheet's
      // layout.
      tryFingerprintAgain();
    }

    @Override
    public void onPhysicalDelivery() {
      revertToPhysicalDelivery();
    }

    @Override
    public void onContactUs() {

    }
  };

  private void tryFingerprintAgain() {
    failureCount++;
  }
}
