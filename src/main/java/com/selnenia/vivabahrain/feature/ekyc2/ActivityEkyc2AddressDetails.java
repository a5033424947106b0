/*
 * Collects the SIM delivery address and the delivery method for an order. After creation it wires
 * the continue button and the six address inputs, then requests the delivery methods for the
 * chosen SIM card type. On success the list is kept on ekyc2Data, and the default entry, or else
 * the first, is stored on the order and shown with its price. The change link opens a bottom sheet
 * whose choice replaces the stored method. Continue proceeds only when the address controller
 * accepts the inputs, then saves the address on the order and opens the contact-details step.
 */
package com.selnenia.vivabahrain.feature.ekyc2;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.controller.ControllerDeliveryAddress;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogDeliveryMethods;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryDetails;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Objects;

public class ActivityEkyc2AddressDetails extends Ekyc2ActivityBase {

    /**
     * Created in loadComponents around the six address inputs before the method list is requested,
     * so both click handlers can rely on it for validation, input values and hiding the keyboard.
     */
    protected ControllerDeliveryAddress controllerDeliveryAddress;

    /**
     * Hides the keyboard and opens the method sheet, then tracks the click; it is attached only in
     * initialize, after the method list has arrived.
     */
    private final OnSingleClickListener clickListenerChangeDelivery = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            changeDeliveryClicked();
            Analytics.with(ActivityEkyc2AddressDetails.this).track("EKYC - Change Delivery Method Clicked");
        }
    };

    /**
     * Attached in both loadComponents and initialize, so Continue works even while the method list
     * is still loading.
     */
    protected final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            continueClicked();
        }
    };

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc2_address_details;
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.esim_ia_address;
    }

    @Override
    protected int getCurrentStep() {
        return 3;
    }

    @Override
    protected void onPostCreate() {
        // Views and the address controller are set up before the request, so the address can be
        // entered while the methods load.
        loadComponents();

        // A null type name is passed when no card type is on the order yet.
        Ekyc3DataHandler.getInstance().getDeliveryMethods(sessionID, getSimCardTypeName(), this, new Ekyc3DataHandler.IDataListener() {
            @Override
            public void onSuccess(Object object) {
                // The listener reports an untyped Object, which is cast to the method list this
                // request returns.
                ArrayList<SimDeliveryMethod> methodsArray = (ArrayList<SimDeliveryMethod>) object;
                // The list goes to the storeDeliveryMethods hook and onto ekyc2Data before
                // initialize runs, because initialize reads it back from ekyc2Data; requireNonNull
                // throws if ekyc2Data is null.
                storeDeliveryMethods(methodsArray);
                Objects.requireNonNull(ekyc2Data).setDeliveryMethods(methodsArray);
                initialize();
            }

            @Override
            public void onError(DataResult dataResult) {
                // A failed request is already shown by processResultForFailure, which closes this
                // screen.
            }

            @Override
            public void onError() {
                // An error without a result shows the non-recoverable dialog, with haltOrder
                // passed as its callback.
                displayErrorDialog(R.string.ekyc2_err_nonrecoverable, ActivityEkyc2AddressDetails.this::haltOrder);
            }
        });
    }

    protected void loadComponents() {
        Button btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
        btnContinue.setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
        btnContinue.setOnClickListener(clickListenerContinue);
        // Activate-SIM flows and eSIM orders hide the delivery-method row, while the address
        // inputs stay visible.
        if (isActivateSimFlow() || isEsimCardChosen()) {
            findViewById(R.id.viewDeliveryMethodSelected).setVisibility(View.GONE);
        }

        View inputHouse = findViewById(R.id.viewHouseNumber);
        View inputFloor = findViewById(R.id.viewFloorNumber);
        View inputRoad = findViewById(R.id.viewRoadNumber);
        View inputBlock = findViewById(R.id.viewBlockNumber);
        View inputCity = findViewById(R.id.viewCity);
        View inputCityDirections = findViewById(R.id.viewDirections);
        controllerDeliveryAddress = new ControllerDeliveryAddress();
        controllerDeliveryAddress.init(this, inputHouse, inputFloor, inputRoad, inputBlock, inputCity, inputCityDirections);
    }

    /**
     * Returns null when no card type is on the order, otherwise that type's code.
     */
    protected String getSimCardTypeName() {
        if (simOrder.getSimCardType() == null)
            return null;

        return simOrder.getSimCardType().getSimTypeCode();
    }

    protected boolean isEsimCardChosen() {
        return (simOrder.getSimCardType() != null && simOrder.getSimCardType().isESim());
    }

    protected boolean isActivateSimFlow() {
        return simOrder.getFlowPath().equals(SimOrder.FlowPath.ACTIVATE_SIM);
    }

    protected void initialize() {
        // Wired here, after the list has been stored on ekyc2Data, rather than in loadComponents.
        findViewById(R.id.txtDeliveryMethodChange).setOnClickListener(clickListenerChangeDelivery);
        findViewById(R.id.btnContinue).setOnClickListener(clickListenerContinue);

        ArrayList<SimDeliveryMethod> methods = ekyc2Data.getDeliveryMethods();
        // The first method flagged as default wins and the loop stops, so for [A, B default, C
        // default] B is stored and shown. A null or empty list shows the non-recoverable error and
        // halts the order.
        if (methods != null && methods.size() > 0) {
            for (SimDeliveryMethod method : methods) {
                if (method.isDefaultMethod()) {
                    storeDeliveryMethod(method);
                    setDelivery(method);
                    break;
                }
            }

            // The fallback runs only when the order still holds no method, so with no default
            // entry the first entry is used.
            if (!isDeliveryMethodStored()) {
                storeDeliveryMethod(methods.get(0));
                setDelivery(methods.get(0));
            }
        } else {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::haltOrder);
        }
    }

    /**
     * Shows the method title followed by its price in brackets, or by the free label when the
     * price is zero.
     */
    private void setDelivery(SimDeliveryMethod method) {
        String price = method.getPrice();

        // A price such as "0.000" counts as zero and shows the free label. "1.500" is stripped to
        // 1.5 before formatting, giving "(BD " plus the formatted value plus ")". If parsing
        // throws, the raw price string from the method is appended unchanged.
        try {
            BigDecimal bd = new BigDecimal(price);
            if (bd.doubleValue() == 0) {
                price = "(" + getString(R.string.ekyc_deliverymethods_free) + ")";
            } else {
                price = "(BD " + Environment.formatBigDecimal(bd.stripTrailingZeros()).toPlainString() + ")";
            }
        } catch (Exception e) {
        }

        ((TextView) findViewById(R.id.txtDeliveryMethodName)).setText(method.getTitle() + " " + price);
        ((TextView) findViewById(R.id.txtDeliveryMethodDescription)).setText(method.getSubTitle());
    }


    /**
     * Does nothing in this class; it receives the fetched list before the list is saved on
     * ekyc2Data.
     */
    protected void storeDeliveryMethods(ArrayList<SimDeliveryMethod> methodsArray) {

    }

    /**
     * Every call, both the automatic pick in initialize and each sheet selection, sends a checkout
     * event with step "1"; a null method is stored without the event.
     */
    protected void storeDeliveryMethod(SimDeliveryMethod method) {
        simOrder.setDeliveryMethod(method);
        if (method != null) {
            ecomSegmentCheckoutComplete("1", "Delivery Details", method.getName());
        }
    }

    protected boolean isDeliveryMethodStored() {
        return (simOrder.getDeliveryMethod() != null);
    }

    protected void storeDeliveryDetails(SimDeliveryDetails deliveryDetails) {
        if (simOrder.getSimCardType() != null && (simOrder.getSimCardType().isESim())) {

        }
        simOrder.setDeliveryDetails(deliveryDetails);
    }

    /**
     * The address is saved first, so it is already on the order when the contact-details step is
     * opened.
     */
    protected void onContinue(SimDeliveryDetails deliveryDetails) {
        storeDeliveryDetails(deliveryDetails);
        openEkyc2ActivityStep(ActivityEkyc2ContactDetails.class, 2106);
    }

    /**
     * user_type is fixed to "guest", delivery_option is "NA" for a null method, and amount is sent
     * only when the order has a total to pay; a trace line is also written.
     */
    protected void segmentDeliveryMethodSelection(SimDeliveryMethod method) {
        Properties properties = new Properties()
                .putValue("user_type", "guest")
                .putValue("delivery_option", (method == null ? "NA" : method.getName()));

        if (simOrder != null && simOrder.getTotalAmountToPay() != null)
            properties.putValue("amount", simOrder.getTotalAmountToPay());

        Analytics.with(this).track("eAPP - Checkout Delivery Selected", properties);
        DataAccess.getInstance().writeTrace("GUEST KYC2: eAPP - Checkout Delivery Selected");
    }

    /**
     * Hides the keyboard before the sheet opens. The sheet lists the methods stored on ekyc2Data,
     * a selection is stored and displayed, and dismissing it changes nothing.
     */
    private void changeDeliveryClicked() {
        controllerDeliveryAddress.hideSoftKeyboard(this);

        new BottomSheetDialogDeliveryMethods(this).display(
                ekyc2Data.getDeliveryMethods(),
                new BottomSheetDialogDeliveryMethods.IBottomSheetDialogDeliveryMethods() {
                    @Override
                    public void onSelected(SimDeliveryMethod method) {
                        storeDeliveryMethod(method);
                        setDelivery(method);
                    }

                    @Override
                    public void onDismissed() {
                    }
                });
    }

    private void continueClicked() {
        // Nothing happens when the address check fails. Otherwise the six values are read in
        // house, floor, road, block, city, directions order to build the details.
        if (controllerDeliveryAddress.checkAddress()) {
            controllerDeliveryAddress.hideSoftKeyboard(this);

            SimDeliveryDetails details = new SimDeliveryDetails(
                    controllerDeliveryAddress.getHouse(),
                    controllerDeliveryAddress.getFloor(),
                    controllerDeliveryAddress.getRoad(),
                    controllerDeliveryAddress.getBlock(),
                    controllerDeliveryAddress.getCity(),
                    controllerDeliveryAddress.getDirections());

            onContinue(details);
            // Tracked after onContinue has stored the address and requested the next step.
            Analytics.with(ActivityEkyc2AddressDetails.this).track("EKYC - Delivery Details Confirmed");
        }
    }
}
