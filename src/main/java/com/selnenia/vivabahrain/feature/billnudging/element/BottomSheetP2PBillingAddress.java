/*
 * Presents a full-height bottom sheet for editing a billing address, prefilled from the values
 * passed to display and handed to a listener on save. display stores the values and the listener,
 * then initialize hides the delivery-address heading, binds a ControllerDeliveryAddress to the six
 * input sections and pushes the stored values into it. Continue goes through onSaveAddress, which
 * reports the controller's current values only when checkAddress passes, then closes the sheet.
 * The back icon closes the sheet without reporting anything.
 */
package com.selnenia.vivabahrain.feature.billnudging.element;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.feature.ekyc2.controller.ControllerDeliveryAddress;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class BottomSheetP2PBillingAddress extends BottomSheetBase {


    // Controllers
    private ControllerDeliveryAddress controllerDeliveryAddress;


    // Vars
    private BillingAddressListener listener = null;


    // Init values
    private String house;
    private String floor;
    private String road;
    private String block;
    private String city;
    /**
     * Paired with city; the controller only receives the city when both values are non-null.
     */
    private String cityTag;
    private String directions;



    public BottomSheetP2PBillingAddress(@NonNull Context context) {

        super(context);
        setContentView(R.layout.sheet_bn_p2p_billing_address);
    }

    /**
     * The values must be stored before initialize, because initialize reads them to prefill the
     * controller.
     */
    public void display(String house, String floor, String road, String block, String city, String cityTag, String directions, BillingAddressListener listener) {
        this.listener = listener;

        this.house = house;
        this.floor = floor;
        this.road = road;
        this.block = block;
        this.city = city;
        this.cityTag = cityTag;
        this.directions = directions;

        initialize();

        // The expanded state is set before show so the sheet opens fully rather than at its peek
        // height.
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        setOnShowListener(dialogInterface -> {

            FrameLayout bottomSheet = findViewById(
                    com.google.android.material.R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                CoordinatorLayout.LayoutParams layoutParams =
                        (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();

                // Stretches the sheet container to the full physical screen height taken from the
                // system display metrics. This runs on each show because the listener is
                // registered before show.
                layoutParams.height = Resources.getSystem().getDisplayMetrics().heightPixels;

                bottomSheet.setLayoutParams(layoutParams);
            }
        });

        show();
    }

    private void initialize() {
        findViewById(R.id.btnContinue).setOnClickListener(clickListenerSave);
        findViewById(R.id.ivBack).setOnClickListener((view) -> {
            this.dismiss();
        });

        findViewById(R.id.txtDeliveryAddress).setVisibility(View.GONE);

        View houseView = findViewById(R.id.viewHouseNumber);
        View floorView = findViewById(R.id.viewFloorNumber);
        View roadView = findViewById(R.id.viewRoadNumber);
        View blockView = findViewById(R.id.viewBlockNumber);
        View cityView = findViewById(R.id.viewCity);
        View directionsView = findViewById(R.id.viewDirections);

        // A fresh controller binds to the same views on each display, replacing any controller
        // from an earlier call.
        controllerDeliveryAddress = new ControllerDeliveryAddress();
        controllerDeliveryAddress.init(getContext(),
                houseView, floorView, roadView, blockView, cityView, directionsView);

        controllerDeliveryAddress.setHouse(house);
        controllerDeliveryAddress.setBlock(block);
        controllerDeliveryAddress.setFloor(floor);
        // If only one of city and cityTag is non-null, the city step is skipped entirely.
        if (city != null && cityTag != null) {
            controllerDeliveryAddress.setCity(city, cityTag);
        }
        controllerDeliveryAddress.setRoad(road);
        controllerDeliveryAddress.setDirections(directions);
        controllerDeliveryAddress.setHouse(house);

        // With no house number prefilled, the keyboard opens for entry; a prefilled address opens
        // without it.
        if (house == null || house.length() == 0) {
            controllerDeliveryAddress.showSoftKeyboard(getContext());
        }
    }

    // Actions
    private void onSaveAddress() {
        // If the check fails, the sheet stays open and nothing is reported.
        if (controllerDeliveryAddress.checkAddress()) {
            controllerDeliveryAddress.hideSoftKeyboard(getContext());
            // The argument order matches onSave: the display city goes into the city slot and the
            // controller's city value into cityTag.
            listener.onSave(
                    controllerDeliveryAddress.getHouse(),
                    controllerDeliveryAddress.getFloor(),
                    controllerDeliveryAddress.getRoad(),
                    controllerDeliveryAddress.getBlock(),
                    controllerDeliveryAddress.getDisplayCity(),
                    controllerDeliveryAddress.getCity(),
                    controllerDeliveryAddress.getDirections()
            );
            dismiss();
        }
    }


    // Listeners
    private final OnSingleClickListener clickListenerSave = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            if (listener == null) {
                return;
            }
            onSaveAddress();
        }
    };

    public interface BillingAddressListener {
        /**
         * city is the display text and cityTag its tag, the same pair that display accepts.
         */
        void onSave(String house, String floor, String road, String block, String city, String cityTag, String directions);
    }
}
