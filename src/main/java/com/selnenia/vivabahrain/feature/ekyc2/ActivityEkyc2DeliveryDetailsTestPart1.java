/*
 * Delivery address test screen. It hands the six address field views to ControllerDeliveryAddress
 * and opens the contact details test screen once the controller's address check passes. The
 * change-delivery link hides the keyboard and shows the delivery methods sheet. It returns false
 * from both requireEkycData and isEkycDataRecoverable.
 */
package com.selnenia.vivabahrain.feature.ekyc2;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.controller.ControllerDeliveryAddress;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogDeliveryMethods;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

import java.util.ArrayList;

public class ActivityEkyc2DeliveryDetailsTestPart1 extends Ekyc2ActivityBase {

    private final OnSingleClickListener clickListenerChangeDelivery = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            changeDeliveryClicked();
        }
    };

    private ControllerDeliveryAddress controllerDeliveryAddress;

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc2_address_details;
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.ekyc_deliverydetails_title;
    }

    @Override
    protected void onPostCreate() {
        loadComponents();
    }


    private void loadComponents() {
        ((Button) findViewById(R.id.btnContinue)).setOnClickListener(view -> onContinueClick());
        // Link that opens the delivery methods sheet.
        findViewById(R.id.txtDeliveryMethodChange).setOnClickListener(this.clickListenerChangeDelivery);

        View viewHouseNumber = findViewById(R.id.viewHouseNumber);
        View viewFloorNumber = findViewById(R.id.viewFloorNumber);
        View viewRoadNumber = findViewById(R.id.viewRoadNumber);
        View viewBlockNumber = findViewById(R.id.viewBlockNumber);
        View viewCity = findViewById(R.id.viewCity);
        View viewDirections = findViewById(R.id.viewDirections);

        // The controller receives the field views in the order house, floor, road, block, city and
        // directions.
        controllerDeliveryAddress = new ControllerDeliveryAddress();
        controllerDeliveryAddress.init(this, viewHouseNumber, viewFloorNumber, viewRoadNumber, viewBlockNumber, viewCity, viewDirections);

    }

    private void onContinueClick() {
        // The next screen is started with plain startActivity rather than the step helper, so no
        // request code is attached.
        if (controllerDeliveryAddress.checkAddress()) {
            startActivity(new Intent(this, ActivityEkyc2DeliveryDetailsTestPart2.class));
        }
    }

    private void changeDeliveryClicked() {
        // The keyboard is hidden before the sheet is shown.
        controllerDeliveryAddress.hideSoftKeyboard(this);
        BottomSheetDialogDeliveryMethods bottomSheetDialogDeliveryMethods = new BottomSheetDialogDeliveryMethods(this);
        // The sheet is given a new, empty list of delivery methods.
        bottomSheetDialogDeliveryMethods.display(new ArrayList<>(), new BottomSheetDialogDeliveryMethods.IBottomSheetDialogDeliveryMethods() {
            @Override
            public void onSelected(SimDeliveryMethod simDeliveryMethod) {

            }

            @Override
            public void onDismissed() {

            }
        });
    }

    @Override
    protected int getCurrentStep() {
        return 3;
    }

    @Override
    protected boolean isEkycDataRecoverable() {
        return false;
    }

    @Override
    protected boolean requireEkycData() {
        return false;
    }

}
