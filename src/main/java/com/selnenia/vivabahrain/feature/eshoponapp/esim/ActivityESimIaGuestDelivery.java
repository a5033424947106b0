/*
 * Guest-mode eSIM delivery screen that decides which eSIM instant-activation panel to show and
 * records the chosen SIM type. After setup, onPostCreate shows the not-supported panel in one of
 * two cases: the stored IA card is maxed out, or the device fails the eSIM support check. It shows
 * the supported panel only when that check passes. Choosing a card and starting instant activation
 * follow the same path: store the card, call changeSimTypeCard, then open the almost-done step
 * with request 2103 from its callback. Instant activation is stopped first by a rooted-device or
 * VPN error sheet. For guests, the toolbar is restyled, the step progress is hidden and the cart
 * icons are hidden.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim;

import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2AlmostDone;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimTypeCard;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.ControllerEsim;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.InitException;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetEsimIaError;
import com.ixrerex.sdk.IxrerexSDK;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ActivityESimIaGuestDelivery extends ActivityESimIaDelivery {

  //------------------------------------------------------------------
  // Lifecycle
  //------------------------------------------------------------------

  @Override
  protected boolean requireEkycData() {
    return true;
  }

  @Override
  protected boolean isEkycDataRecoverable() {
    return true;
  }

  @Override
  protected void onPostCreate() {
    // Setup runs before the early return below, so the toolbar and cart changes apply even when no
    // eSIM panel is shown.
    loadComponents();
    initialize();

    // With no IA card type, or when simOrder.is4gMbb() is true, neither panel is made visible here
    // and both keep their layout state.
    if (ekyc2Data.getEsimIaCardType() == null || simOrder.is4gMbb()) {
      return;
    }

    final SimTypeCard esimIaCard = ekyc2Data.getEsimIaCardType();

    // A maxed-out card reuses the not-supported panel with maxed-out text and icon. It also
    // removes the devices-row click listener, arrow and background, so the row no longer acts as a
    // link.
    if (esimIaCard.isESimIAMaxedOut()) {
      viewEsimIaNotSupported.setVisibility(View.VISIBLE);

      ((TextView) viewEsimIaNotSupported.findViewById(R.id.txtError)).setText(R.string.esim_ia_error_maxed_out);
      ((TextView) viewEsimIaNotSupported.findViewById(R.id.txtErrorDesc)).setText(R.string.esim_ia_error_maxed_out_desc);
      ((ImageView) viewEsimIaNotSupported.findViewById(R.id.ivError)).setImageResource(R.drawable.ic_esim_ia_maxed_out);

      viewEsimIaNotSupported.findViewById(R.id.viewDevicesClick).setOnClickListener(null);
      viewEsimIaNotSupported.findViewById(R.id.ivErrorArrow).setVisibility(View.GONE);
      // A failure clearing the background is swallowed; the panel is already visible and its texts
      // are already set.
      try {
        viewEsimIaNotSupported.findViewById(R.id.viewDevicesClick).setBackground(null);
      } catch (Exception ignored) {
      }
    }
    else {
      // The support check runs only on API 28 (P) and above; older devices always get the
      // not-supported panel.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        try {
          if (ControllerEsim.getInstance().isEsimSupported()) {
            viewEsimIaSupported.setVisibility(View.VISIBLE);
          }
          else {
            viewEsimIaNotSupported.setVisibility(View.VISIBLE);
          }
        }
        catch (InitException e) {
          // An InitException from the eSIM controller is treated the same as an unsupported
          // device.
          viewEsimIaNotSupported.setVisibility(View.VISIBLE);
        }
      }
      else {
        viewEsimIaNotSupported.setVisibility(View.VISIBLE);
      }
    }
  }

  //------------------------------------------------------------------
  // Flow Variations
  //------------------------------------------------------------------
  @Override
  protected void reserveNumber(SimTypeCard simTypeCard, boolean isEsim) {
  }

  @Override
  protected Ekyc2ActivityBase.Flow getFlow() {
    return Ekyc2ActivityBase.Flow.GUEST_PLAN_ONLY;
  }

  //------------------------------------------------------------------
  // Extended Functionality
  //------------------------------------------------------------------

  protected void resetEkycSessionOrder() {
    DataAccess.getInstance().resetEkyc2SimOrderSession();
  }

  /**
   * Guest styling: back arrow, primary-colour app bar, hidden step progress and white title text.
   */
  protected void onPreInitialize() {
    final Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
    findViewById(R.id.appBarLayout).setBackgroundResource(R.color.colorPrimary);
    findViewById(R.id.clStepProgress).setVisibility(View.GONE);
    ((TextView) findViewById(R.id.txtToolbarTitle)).setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
  }

  protected void initialize() {
    // The base initialize runs first, then the cart icon and its item badge are hidden and the
    // icon's click listener is removed.
    super.initialize();
    findViewById(R.id.ivCart).setOnClickListener(null);
    findViewById(R.id.ivCart).setVisibility(View.GONE);
    findViewById(R.id.ivCartItems).setVisibility(View.GONE);
  }

  protected int getCurrentStep() {
    return 2;
  }

  protected void simCardClick(SimTypeCard simCard) {
    // The card is stored before changeSimTypeCard. The next step (request 2103) opens only from
    // that call's completion callback.
    storeSimCardType(simCard);
    changeSimTypeCard(() -> openEkyc2ActivityStep(ActivityEkyc2AlmostDone.class, 2103));
    Analytics.with(this).track("SIM Type Selected", new Properties()
      .putValue("user_type", "Guest")
      .putValue("sim_type", simCard.getEcomSegmentSimTypeCode()));
  }

  protected void onStartEsimInstanActivationFlow() {
    // The root check runs before the VPN check. Either one shows its sheet and returns, so nothing
    // is tracked or stored. The listener callbacks are empty, so the sheet buttons trigger no
    // further action here.
    if (IxrerexSDK.isRooted(this)) {
      BottomSheetEsimIaError bottomSheetEsimIaError = new BottomSheetEsimIaError(this, BottomSheetEsimIaError.LayoutView.NO_ACTION);
      bottomSheetEsimIaError.display(BottomSheetEsimIaError.ViewState.ROOTED_DEVICE, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
        @Override
        public void onTryAgain() {
        }

        @Override
        public void onPhysicalDelivery() {
        }

        @Override
        public void onContactUs() {
        }
      });
      return;
    }
    else if (Environment.isVpnConnected(this)) {
      BottomSheetEsimIaError bottomSheetEsimIaError = new BottomSheetEsimIaError(this, BottomSheetEsimIaError.LayoutView.ONLY_RETRY);
      bottomSheetEsimIaError.display(BottomSheetEsimIaError.ViewState.VPN_CONNECTED, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
        @Override
        public void onTryAgain() {
        }

        @Override
        public void onPhysicalDelivery() {
        }

        @Override
        public void onContactUs() {
        }
      });
      return;
    }

    // The sim_type is the fixed value "eSIM", not the card's segment code that simCardClick sends.
    Analytics.with(this).track("SIM Type Selected", new Properties()
      .putValue("user_type", "Guest")
      .putValue("sim_type", "eSIM"));

    storeSimCardType(ekyc2Data.getEsimIaCardType());
    changeSimTypeCard(() -> openEkyc2ActivityStep(ActivityEkyc2AlmostDone.class, 2103));
  }

  protected void onShopFordevices() {
    openGuestModeEshopNativeUrl("eshop/listing");
  }
}
