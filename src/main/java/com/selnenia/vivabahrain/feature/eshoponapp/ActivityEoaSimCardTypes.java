/*
 * Lets the user pick a SIM card type in the logged-in e-shop flow and turns that choice into a
 * number reservation through EoaDataHandler. On success the cart opens. simCardClick stores the
 * card in simOrder first. Both the cart-mix retry and the retry after a CPR update read the card
 * back from simOrder. Failures come in two ways: the reservation listener reacts only to error
 * -1002 by offering a CPR update, and the activity-level onError handles eligibility and cart-mix
 * errors while skipping -1002 and updateCPR failures. The cart icon and badge follow the same
 * loading flag as the plans screen.
 */
package com.selnenia.vivabahrain.feature.eshoponapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2LeadCreationSuccess;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2SimCardTypes;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimTypeCard;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaData;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.element.BottomSheetCprUpdate;
import com.selnenia.vivabahrain.feature.ixrerex.controller.ControllerIxrerex;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

/**
 * Sim card type choice in the e-shop flow. Picking a card reserves a number and opens the cart.
 * Error -1002 leads to a CPR update through ControllerIxrerex.
 */
public class ActivityEoaSimCardTypes extends ActivityEkyc2SimCardTypes {

    @Override
    protected void onPreInitialize() {
        //Set custom toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        //change background color
        findViewById(R.id.appBarLayout).setBackgroundResource(R.color.colorPrimary);
        // hide the step progress
        findViewById(R.id.clStepProgress).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.txtToolbarTitle)).setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
    }

    @Override
    protected void initialize() {
        super.initialize();
        findViewById(R.id.ivCart).setOnClickListener(clickListenerCart);
        findViewById(R.id.ivCart).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // controllerIxrerex was obtained with this activity, so it is reset before the base
        // teardown.
        controllerIxrerex.reset();
        super.onDestroy();
    }

    /**
     * Set by displayLoading and cleared by hideLoading, so onResume leaves the cart hidden while a
     * request is on screen.
     */
    private boolean isLoading = false;

    @Override
    protected void onResume() {
        super.onResume();
        if(!isLoading) {
            findViewById(R.id.ivCart).setVisibility(View.VISIBLE);
            // The badge is shown only when at least one cart item is pending.
            if (EoaDataHandler.getInstance().getCartPendingItems() > 0) {
                findViewById(R.id.ivCartItems).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ivCartItems).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void displayLoading() {
        super.displayLoading();
        isLoading = true;
        // Both cart views stay hidden until hideLoading brings them back.
        findViewById(R.id.ivCart).setVisibility(View.GONE);
        findViewById(R.id.ivCartItems).setVisibility(View.GONE);
    }

    @Override
    protected void hideLoading() {
        super.hideLoading();
        isLoading = false;
        findViewById(R.id.ivCart).setVisibility(View.VISIBLE);
        if (EoaDataHandler.getInstance().getCartPendingItems() > 0) {
            findViewById(R.id.ivCartItems).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ivCartItems).setVisibility(View.GONE);
        }
    }

    @Override
    protected Ekyc2ActivityBase.Flow getFlow() {
        return Ekyc2ActivityBase.Flow.LOGGED_IN_PLAN_ONLY;
    }

    @Override
    protected void simCardClick(SimTypeCard cardSelected) {
        // Retries in onReplace and onIxrerexSuccess read the card back from
        // simOrder.getSimCardType(), so it is stored before reserving.
        storeSimCardType(cardSelected);
        reserveNumber(cardSelected, false);
        Analytics.with(this).track("EKYC - Sim Card Type Clicked", new Properties().putValue("Label", cardSelected.getTitle()));
    }

    @Override
    protected int getCurrentStep() {
        // The step is fixed at 3 whatever the order contents.
        return 3;
    }

    @Override
    public <T> void onError(DataResult dataResult, Class<T> tClass, String methodName) {
        // A true result from preProcessResult means the base dealt with it.
        if (!preProcessResult(dataResult)) {
            // -1002 is not reported here. The listener in reserveNumber reacts to that code with
            // the CPR update sheet.
            if (dataResult.failedWithApiError() && dataResult.getApiError().errorCode == -1002) {
                return;
            }
            // A result that reaches here without failing still gets the generic error dialog.
            if (!dataResult.failed()) {
                displayErrorDialog(R.string.err_generic);
            } else {
                // Failures from updateCPR are dropped, with the name matched without case.
                if(methodName.equalsIgnoreCase("updateCPR")) {
                    return;
                }
                // ELIGIBILITY
                if (dataResult.isElligibilityError()) {
                    if (dataResult.failedWithApiError()) {
                        openEkyc2ErrorPage(dataResult.getApiError().errorTitle, dataResult.getApiError().errorBody);
                    } else {
                        if (dataResult.getMessage() != null && dataResult.getMessage().length() > 0) {
                            openEkyc2ErrorPage(null, dataResult.getMessage());
                        } else {
                            openEkyc2ErrorPage(null, null);
                        }
                    }
                    return;
                }
                // If this is not a cart mix error, the reservation-failed dialog is shown and
                // finish is passed as its callback.
                if (!processCartMixErrors(dataResult, new Ekyc2ActivityBase.ICartMixError() {
                    @Override
                    public void onContinue() {
                        openCart(false);
                    }

                    @Override
                    public void onReplace() {
                        // The retry reads the card from simOrder, which simCardClick stored before
                        // the first attempt.
                        reserveNumber(simOrder.getSimCardType(), true);
                    }
                })) {
                    displayErrorDialog(R.string.err_ekyc_reservefailed, this::finish);
                }
            }
        }
    }

    private void reserveNumber(SimTypeCard cardSelected, boolean replace) {
        // The activity itself is passed alongside the listener, which covers success and the -1002
        // case.
        EoaDataHandler.getInstance().reserveEoaNumber(sessionID, simOrder, cardSelected, replace, this, new EoaDataHandler.IEoaMainDataListener() {
            @Override
            public void onSuccess(EoaData data) {
                openEkyc2ActivityStep(ActivityEoaCart.class, 2127);
                // A null card sends a null SIM type code to the product-added event.
                ecomSegmentProductAdded(simOrder.getPlan(), cardSelected == null ? null: cardSelected.getEcomSegmentSimTypeCode());
            }

            @Override
            public void onError() {

            }

            @Override
            public void onError(DataResult dataResult) {
                // Only -1002 is acted on here, and other codes do nothing in this listener.
                // Confirming the sheet starts the CPR update with the activity as context and
                // callback.
                if (dataResult.failedWithApiError() && dataResult.getApiError().errorCode == -1002) {
                    new BottomSheetCprUpdate(ActivityEoaSimCardTypes.this).display(() -> {
                        controllerIxrerex.startUpdateCprProcess(ActivityEoaSimCardTypes.this, sessionID, true, ActivityEoaSimCardTypes.this);
                    });
                }
            }
        });
    }

    //Cart Implementation
    private void openCart(boolean inAppFlow) {
        Intent intent = new Intent(this, ActivityEoaCart.class);
        // The extra is set only for the icon tap. The cart-mix continue path leaves it absent.
        if (inAppFlow) {
            intent.putExtra("CAN_GO_BACK", true);
        }
        openEkyc3ActivityStep(intent, new DeviceOrder(), 2127);
    }

    private final View.OnClickListener clickListenerCart = v -> openCart(true);

    @Override
    protected boolean requireEkycData() {
        return true;
    }

    @Override
    protected boolean isEkycDataRecoverable() {
        return true;
    }

    /**
     * The empty override means the base reset does not run when it is called on this screen.
     */
    @Override
    protected void resetEkycSessionOrder() {

    }

    /**
     * Only lead creation and Ixrerex success are acted on. The other callbacks are empty.
     */
    private final ControllerIxrerex controllerIxrerex = ControllerIxrerex.getInstance(this, new ControllerIxrerex.IControllerIxrerex() {
        @Override
        public void onTokenRetrieved(String userId, String kycToken) {

        }

        @Override
        public void onLeadCreation(String fullName, String contactNumber, String email) {
            // The lead is submitted with no first argument, and the lead success screen opens only
            // from the completion callback.
            submitManualDetails(null, fullName, contactNumber, email, () -> {
                openEkyc2ActivityStep(ActivityEkyc2LeadCreationSuccess.class, 2105);
            });
        }

        @Override
        public void onCancelLeadCreation() {

        }

        @Override
        public void onMigrationIxrerexSuccess(Ekyc2SumSubInfo ekyc2SumSubInfo, String house, String road, String block, String floor, String city, String email) {

        }

        @Override
        public void onIxrerexSuccess(Ekyc2SumSubInfo ekyc2SumSubInfo) {
            // After identity succeeds, the reservation is retried with replace=false using the
            // card stored in simOrder.
            reserveNumber(simOrder.getSimCardType(), false);
        }

        @Override
        public void onError(DataResult dataResult) {

        }

        @Override
        public void onFailWithVpnConnected() {

        }

        @Override
        public void onFailWithRootedDevice() {

        }
    });

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // for update CPR
        if (requestCode == 20500) {
            // An empty result array, such as an interrupted request, starts nothing.
            if (grantResults.length == 0) {
                return;
            }
            // A single denied permission is enough to stop. The CPR update restarts only when
            // every permission was granted.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            controllerIxrerex.startUpdateCprProcess(this, sessionID, true, this);
        } else {
            // Request codes other than 20500 go to the base.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
