/*
 * Shows a logged-in, plan-only order its SIM choices: eSIM delivery, physical delivery and an eSIM
 * instant-activation card. The instant-activation card's state comes from the card data, the API
 * level and the device's eSIM support. Picking a card stores it on simOrder and reserves a number
 * through EoaDataHandler, and success opens either the instant-activation identity step or the
 * cart. A -1002 reservation error offers a CPR update through the Ixrerex controller, whose
 * success reserves again with the card stored on simOrder. A full grant of permission request
 * 20500 also starts that update, and the four card views must be looked up before initialize uses
 * them.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2LeadCreationSuccess;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2SimCardTypes;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimTypeCard;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaCart;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaData;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.element.BottomSheetCprUpdate;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.ControllerEsim;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.controller.InitException;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetEsimIaError;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetEsimLearnMore;
import com.selnenia.vivabahrain.feature.ixrerex.controller.ControllerIxrerex;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.ixrerex.sdk.IxrerexSDK;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

/**
 * Reuses the base SIM-type screen and replaces its layout, flow, step number and card handling
 * with delivery and instant-activation cards.
 */
public class ActivityESimIaDelivery extends ActivityEkyc2SimCardTypes {
    /**
     * Set to true by displayLoading and back to false by hideLoading, each after the base call.
     */
    private boolean isLoading = false;
    /**
     * The four card views stay null until loadComponents assigns them, so any method that touches
     * them must run after it.
     */
    protected View viewEsimIaSupported;
    protected View viewEsimIaNotSupported;
    protected View viewEsimDelivery;
    protected View viewPhysicalDelivery;

    @Override
    protected int getContentView() {
        return R.layout.activity_esim_ia_delivery;
    }

    @Override
    protected Flow getFlow() {
        return Flow.LOGGED_IN_PLAN_ONLY;
    }

    @Override
    protected boolean requireEkycData() {
        return true;
    }

    /**
     * The empty body replaces the base reset, so this screen resets nothing here.
     */
    @Override
    protected void resetEkycSessionOrder() {

    }

    @Override
    protected void onPostCreate() {
        // loadComponents must run first, because initialize reads all four view fields and would
        // hit null otherwise.
        loadComponents();
        initialize();
        // initialize has just hidden both instant-activation views, so this block decides which of
        // them, if any, becomes visible.
        SimTypeCard esimIaCard = ekyc2Data.getEsimIaCardType();
        // With no instant-activation card, or a 4G MBB order, both instant-activation views stay
        // hidden.
        if (esimIaCard != null && !simOrder.is4gMbb()) {
            // A maxed-out card shows the not-supported view with its own error text and icon
            // instead of the card's title.
            if (esimIaCard.isESimIAMaxedOut()) {
                viewEsimIaNotSupported.setVisibility(View.VISIBLE);
                ((TextView) viewEsimIaNotSupported.findViewById(R.id.txtError)).setText(R.string.esim_ia_error_maxed_out);
                ((TextView) viewEsimIaNotSupported.findViewById(R.id.txtErrorDesc)).setText(R.string.esim_ia_error_maxed_out_desc);
                ((ImageView) viewEsimIaNotSupported.findViewById(R.id.ivError)).setImageResource(R.drawable.ic_esim_ia_maxed_out);
                // This removes the devices listener that initialize attached, so the maxed-out
                // view cannot be tapped.
                viewEsimIaNotSupported.findViewById(R.id.viewDevicesClick).setOnClickListener(null);
                viewEsimIaNotSupported.findViewById(R.id.ivErrorArrow).setVisibility(View.GONE);
                // Any exception from clearing the background is caught and dropped, so the rest of
                // the screen still loads.
                try {
                    viewEsimIaNotSupported.findViewById(R.id.viewDevicesClick).setBackground(null);
                } catch (Exception e) {
                }

            } else {
                try {
                    // eSIM support is only queried on API 28 (Pie) and above; older devices always
                    // get the not-supported view.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // This call can throw InitException, which the catch below handles.
                        if (ControllerEsim.getInstance().isEsimSupported()) {
                            viewEsimIaSupported.setVisibility(View.VISIBLE);
                            ((TextView) viewEsimIaSupported.findViewById(R.id.txtTitle)).setText(esimIaCard.getTitle());
                            ((TextView) viewEsimIaSupported.findViewById(R.id.txtSubtitle)).setText(esimIaCard.getSubTitle());
                        } else {
                            viewEsimIaNotSupported.setVisibility(View.VISIBLE);
                            ((TextView) viewEsimIaNotSupported.findViewById(R.id.txtTitle)).setText(esimIaCard.getTitle());
                            ((TextView) viewEsimIaNotSupported.findViewById(R.id.txtSubtitle)).setText(esimIaCard.getSubTitle());
                        }
                    } else {
                        viewEsimIaNotSupported.setVisibility(View.VISIBLE);
                        ((TextView) viewEsimIaNotSupported.findViewById(R.id.txtTitle)).setText(esimIaCard.getTitle());
                        ((TextView) viewEsimIaNotSupported.findViewById(R.id.txtSubtitle)).setText(esimIaCard.getSubTitle());
                    }
                } catch (InitException e) {
                    // On InitException only visibility is set; the title and subtitle keep
                    // whatever text the layout holds.
                    viewEsimIaNotSupported.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Styles the toolbar and app bar and hides the step-progress strip, since this screen sits
     * outside the numbered step bar.
     */
    @Override
    protected void onPreInitialize() {
        ((Toolbar) findViewById(R.id.toolbar)).setNavigationIcon(R.drawable.ic_toolbar_back);
        findViewById(R.id.appBarLayout).setBackgroundResource(R.color.colorPrimary);
        findViewById(R.id.clStepProgress).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txtToolbarTitle)).setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
    }

    /**
     * Each delivery card is shown only when its SimTypeCard exists, and a tag row is shown only
     * for a non-null, non-empty tag.
     */
    @Override
    protected void initialize() {
        super.initialize();
        SimTypeCard deliveryEsimCard = ekyc2Data.getEsimDeliveryCardType();
        SimTypeCard deliveryPhysicalCard = ekyc2Data.getPhysicalSimCardType();
        SimTypeCard esimIaCard = ekyc2Data.getEsimIaCardType();
        viewEsimDelivery.setVisibility(View.GONE);
        if (deliveryEsimCard != null) {
            viewEsimDelivery.setVisibility(View.VISIBLE);
            ((TextView) viewEsimDelivery.findViewById(R.id.txtTitle)).setText(deliveryEsimCard.getTitle());
            ((TextView) viewEsimDelivery.findViewById(R.id.txtSubtitle)).setText(deliveryEsimCard.getSubTitle());
            // The card object is stored as the click view's tag, next to the shared
            // clickListenerSimCard listener.
            viewEsimDelivery.findViewById(R.id.viewClick).setTag(deliveryEsimCard);
            viewEsimDelivery.findViewById(R.id.viewClick).setOnClickListener(clickListenerSimCard);
        }
        viewPhysicalDelivery.setVisibility(View.GONE);
        if (deliveryPhysicalCard != null) {
            viewPhysicalDelivery.setVisibility(View.VISIBLE);
            ((TextView) viewPhysicalDelivery.findViewById(R.id.txtTitle)).setText(deliveryPhysicalCard.getTitle());
            ((TextView) viewPhysicalDelivery.findViewById(R.id.txtSubtitle)).setText(deliveryPhysicalCard.getSubTitle());
            viewPhysicalDelivery.findViewById(R.id.viewClick).setTag(deliveryPhysicalCard);
            viewPhysicalDelivery.findViewById(R.id.viewClick).setOnClickListener(clickListenerSimCard);

        }
        // Both instant-activation views start hidden here; onPostCreate later shows at most one of
        // them.
        viewEsimIaSupported.setVisibility(View.GONE);
        viewEsimIaNotSupported.setVisibility(View.GONE);
        viewEsimIaNotSupported.findViewById(R.id.llTag).setVisibility(View.GONE);
        viewEsimIaSupported.findViewById(R.id.llTag).setVisibility(View.GONE);
        viewEsimIaSupported.findViewById(R.id.viewClick).setOnClickListener(clickListenerEsimInstantActivation);
        viewEsimIaNotSupported.findViewById(R.id.viewDevicesClick).setOnClickListener(clickListenerDevicesClick);
        // Both instant-activation views share one tag, so it is shown on both or neither.
        if (esimIaCard != null && esimIaCard.getTag() != null && esimIaCard.getTag().length() > 0) {
            viewEsimIaNotSupported.findViewById(R.id.llTag).setVisibility(View.VISIBLE);
            viewEsimIaSupported.findViewById(R.id.llTag).setVisibility(View.VISIBLE);
            ((TextView) viewEsimIaNotSupported.findViewById(R.id.txtTag)).setText(esimIaCard.getTag());
            ((TextView) viewEsimIaSupported.findViewById(R.id.txtTag)).setText(esimIaCard.getTag());
        }
        if (deliveryPhysicalCard != null && deliveryPhysicalCard.getTag() != null && deliveryPhysicalCard.getTag().length() > 0) {
            viewPhysicalDelivery.findViewById(R.id.llTag).setVisibility(View.VISIBLE);
            ((TextView) viewPhysicalDelivery.findViewById(R.id.txtTag)).setText(deliveryPhysicalCard.getTag());
        }
        if (deliveryEsimCard != null && deliveryEsimCard.getTag() != null && deliveryEsimCard.getTag().length() > 0) {
            viewEsimDelivery.findViewById(R.id.llTag).setVisibility(View.VISIBLE);
            ((TextView) viewEsimDelivery.findViewById(R.id.txtTag)).setText(deliveryEsimCard.getTag());
        }
        // The eSIM controller is given this activity here, before onPostCreate asks it whether
        // eSIM is supported.
        ControllerEsim.getInstance().initialize(this);

        findViewById(R.id.ivCart).setOnClickListener(clickListenerCart);
        findViewById(R.id.ivCart).setVisibility(View.VISIBLE);
        // The cart badge appears only when the pending item count is above zero; a count of 0
        // hides it.
        if (EoaDataHandler.getInstance().getCartPendingItems() > 0) {
            findViewById(R.id.ivCartItems).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ivCartItems).setVisibility(View.GONE);
        }
        findViewById(R.id.viewLearnMore).setOnClickListener(clickListenerLearnMore);

    }

    /**
     * Learn-more uses OnSingleClickListener through onPerformClick, while the other listeners are
     * plain lambdas.
     */
    private final OnSingleClickListener clickListenerLearnMore = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            openLearnMoreSheet();
        }
    };

    /**
     * The toolbar cart opens with CAN_GO_BACK set, unlike the cart-mix "continue" path.
     */
    private final View.OnClickListener clickListenerCart = v -> openCart(true);
    private final View.OnClickListener clickListenerEsimInstantActivation = v -> onStartEsimInstanActivationFlow();
    private final View.OnClickListener clickListenerDevicesClick = v -> onShopFordevices();
    /**
     * Built when the field is initialised, with this activity as context. Only the success and
     * lead-creation callbacks act; the others have empty bodies.
     */
    private final ControllerIxrerex controllerIxrerex = ControllerIxrerex.getInstance(this, new ControllerIxrerex.IControllerIxrerex() {
        @Override
        public void onIxrerexSuccess(Ekyc2SumSubInfo ekyc2SumSubInfo) {
            // Reads the card back from simOrder rather than taking it as a parameter, which is why
            // card selection stores it there first.
            reserveNumber(simOrder.getSimCardType(), false);
        }

        @Override
        public void onTokenRetrieved(String userId, String kycToken) {

        }

        @Override
        public void onError(DataResult result) {

        }

        @Override
        public void onCancelLeadCreation() {

        }

        @Override
        public void onFailWithRootedDevice() {

        }

        @Override
        public void onFailWithVpnConnected() {

        }

        @Override
        public void onLeadCreation(String fullName, String contactNumber, String email) {
            // Lead details are submitted with a null first argument, and the success step opens
            // with request code 2105 once submission completes.
            submitManualDetails(null, fullName, contactNumber, email, () -> openEkyc2ActivityStep(ActivityEkyc2LeadCreationSuccess.class, 2105));
        }

        @Override
        public void onMigrationIxrerexSuccess(Ekyc2SumSubInfo ekyc2SumSubInfo, String house, String road, String block, String floor, String city, String email) {

        }
    });

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A single denied permission, or an empty grantResults array from an interrupted
        // request, drops the request with no message.
        if (requestCode == 20500) {
            if (grantResults.length == 0) {
                return;
            }
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            // Runs only when every entry in grantResults is granted.
            controllerIxrerex.startUpdateCprProcess(this, sessionID, true, this);
            return;
        }
        // Any other request code goes to the base handler.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // The Ixrerex controller is reset before the base teardown runs.
        controllerIxrerex.reset();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void displayLoading() {
        super.displayLoading();
        isLoading = true;
    }

    @Override
    protected void hideLoading() {
        super.hideLoading();
        isLoading = false;
    }


    @Override
    public <T> void onError(DataResult dataResult, Class<T> tClass, String api) {
        // A true result from preProcessResult means the base already dealt with the error, so
        // nothing below runs.
        if (!preProcessResult(dataResult)) {
            // API error -1002 returns without a dialog.
            if (dataResult.failedWithApiError() && dataResult.getApiError().errorCode == -1002) {
                return;
            }
            // A result that reports no failure but still arrives here gets the generic error
            // dialog.
            if (!dataResult.failed()) {
                displayErrorDialog(R.string.err_generic);
                return;
            }
            // Errors from the updateCPR call are dropped without a message.
            if (api.equalsIgnoreCase("updateCPR")) {
                return;
            }
            // Eligibility errors open the error page using the API error's title and body, then
            // the plain message, then nulls when both are missing.
            if (dataResult.isElligibilityError()) {
                if (dataResult.failedWithApiError()) {
                    openEkyc2ErrorPage(dataResult.getApiError().errorTitle, dataResult.getApiError().errorBody);
                } else if (dataResult.getMessage() != null && dataResult.getMessage().length() > 0) {
                    openEkyc2ErrorPage(null, dataResult.getMessage());
                } else {
                    openEkyc2ErrorPage(null, null);
                }
            } else if (!processCartMixErrors(dataResult, new ICartMixError() {
                @Override
                public void onContinue() {
                    openCart(false);
                }

                @Override
                public void onReplace() {
                    reserveNumber(simOrder.getSimCardType(), true);
                }
            })) {
                // Any other failure shows the reservation-failed dialog and passes finish as its
                // callback.
                displayErrorDialog(R.string.err_ekyc_reservefailed, ActivityESimIaDelivery.this::finish);
            }
        }
    }

    /**
     * Looks up the four card containers by id; initialize and onPostCreate depend on these fields
     * being set.
     */
    protected void loadComponents() {
        viewEsimIaSupported = findViewById(R.id.viewEsimIaSupported);
        viewEsimIaNotSupported = findViewById(R.id.viewEsimIaNotSupported);
        viewEsimDelivery = findViewById(R.id.viewEsimDelivery);
        viewPhysicalDelivery = findViewById(R.id.viewPhysicalDelivery);
    }

    @Override
    protected boolean isEkycDataRecoverable() {
        return true;
    }

    @Override
    protected int getCurrentStep() {
        return 3;
    }

    /**
     * On success the product-added event is sent, then an instant-activation card opens the
     * identity step (2182) and any other card, including null, opens the cart (2127).
     */
    protected void reserveNumber(SimTypeCard simTypeCard, boolean singleItem) {
        EoaDataHandler.getInstance().reserveEoaNumber(sessionID, simOrder, simTypeCard, singleItem, this, new EoaDataHandler.IEoaMainDataListener() {
            @Override
            public void onSuccess(EoaData o) {
                // A null card sends a null SIM type code instead of throwing.
                ecomSegmentProductAdded(simOrder.getPlan(), simTypeCard == null ? null : simTypeCard.getEcomSegmentSimTypeCode());
                if (simTypeCard != null && simTypeCard.isESimIA()) {
                    openEkyc2ActivityStep(ActivityEsimIaAlmostDoneIdentity.class, 2182);
                } else {
                    openEkyc2ActivityStep(ActivityEoaCart.class, 2127);
                }
            }

            @Override
            public void onError(DataResult dataResult) {
                // Only -1002 gets a response, a CPR-update sheet whose action starts the Ixrerex
                // update. Every other error, and the no-argument onError, does nothing.
                if (dataResult.failedWithApiError() && dataResult.getApiError().errorCode == -1002) {
                    new BottomSheetCprUpdate(ActivityESimIaDelivery.this).display(() -> {
                        controllerIxrerex.startUpdateCprProcess(ActivityESimIaDelivery.this, sessionID, true, ActivityESimIaDelivery.this);
                    });

                }
            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * A new, empty DeviceOrder is passed, and the request code 2127 matches the one used when
     * reservation routes to the cart.
     */
    private void openCart(boolean canGoBack) {
        Intent intent = new Intent(this, ActivityEoaCart.class);
        if (canGoBack) {
            intent.putExtra("CAN_GO_BACK", true);
        }
        openEkyc3ActivityStep(intent, new DeviceOrder(), 2127);
    }

    /**
     * The card is stored on the order first, because the later Ixrerex success and the
     * cart-replace retry read it back from simOrder.
     */
    @Override
    protected void simCardClick(SimTypeCard simTypeCard) {
        // The card is stored on the order first, because the later Ixrerex success and the
        // cart-replace retry read it back from simOrder.
        storeSimCardType(simTypeCard);
        reserveNumber(simTypeCard, false);
        // The analytics event is tracked after the reservation call has been made.
        Analytics.with(this).track("SIM Type Selected", new Properties().putValue("user_type", "Login").putValue("sim_type", simTypeCard.getEcomSegmentSimTypeCode()));

    }

    @Override
    protected void storeSimCardType(SimTypeCard simTypeCard) {
        simOrder.setSimCardType(simTypeCard);
    }

    protected void onStartEsimInstanActivationFlow() {
        // The rooted check runs before the VPN check, so a rooted device on a VPN only sees the
        // rooted sheet.
        boolean rootedDevice = IxrerexSDK.isRooted(this);
        if (rootedDevice) {
            // The sheet's listener methods are empty, and the return below stops the flow without
            // storing a card or reserving.
            new BottomSheetEsimIaError(this, BottomSheetEsimIaError.LayoutView.NO_ACTION).display(BottomSheetEsimIaError.ViewState.ROOTED_DEVICE, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                @Override
                public void onTryAgain() {

                }

                @Override
                public void onContactUs() {

                }

                @Override
                public void onPhysicalDelivery() {

                }
            });
            return;
        }
        boolean isVpnConnected = Environment.isVpnConnected(this);
        // A VPN connection shows the retry-only sheet, whose callbacks are empty, and then stops
        // the flow.
        if (isVpnConnected) {
            new BottomSheetEsimIaError(this, BottomSheetEsimIaError.LayoutView.ONLY_RETRY).display(BottomSheetEsimIaError.ViewState.VPN_CONNECTED, null, null, new BottomSheetEsimIaError.FingerprintErrorListener() {
                @Override
                public void onTryAgain() {

                }

                @Override
                public void onContactUs() {

                }

                @Override
                public void onPhysicalDelivery() {

                }
            });
            return;
        }
        // The instant-activation card is stored before reserving, matching simCardClick, but the
        // analytics sim_type is the fixed value "eSIM".
        SimTypeCard esimIaCard = ekyc2Data.getEsimIaCardType();
        storeSimCardType(esimIaCard);
        Analytics.with(this).track("SIM Type Selected", new Properties().putValue("user_type", "Login").putValue("sim_type", "eSIM"));
        reserveNumber(esimIaCard, false);


    }


    protected void onShopFordevices() {
        // Opens the native eshop listing screen with the current profile.
        openNativeScreen("eshop/listing", vivaProfile);

    }

    protected void openLearnMoreSheet() {
        // The learn-more sheet is given an empty title and the eSIM HTML from ekyc2Data.
        new BottomSheetEsimLearnMore(this).display("", ekyc2Data.getEsimHtml());
    }
}
