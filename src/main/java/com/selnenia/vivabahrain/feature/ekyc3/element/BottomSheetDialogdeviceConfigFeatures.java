/*
 * Shows a list of device features as title and value rows inside a bottom sheet dialog. The
 * constructor sets the layout, looks up the row container and wires the close control. display
 * then rebuilds the rows from the given list, makes the sheet open fully expanded and shows it.
 * Each call to display replaces the rows from any earlier call.
 */
package com.selnenia.vivabahrain.feature.ekyc3.element;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceFeature;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;

public class BottomSheetDialogdeviceConfigFeatures extends BottomSheetBase {

    // Layout
    private LinearLayout llFeatures;

    // Constructor
    public BottomSheetDialogdeviceConfigFeatures(Context context) {
        super(context);
        setContentView(R.layout.sheet_ekyc3_deviceconfig_features);

        // Both lookups use findViewById, so they only work after setContentView above has inflated
        // the layout.
        this.loadComponents();
        this.initialize();
    }

    // ----------------------- Initialize View Functions ----------------------- //

    private void loadComponents() {
        this.llFeatures = findViewById(R.id.llFeatures);
    }

    private void initialize() {
        // Close Dialog
        View close = findViewById(R.id.txtFeaturesClose);
        // The close view is looked up defensively; if the layout lacks it, no listener is set.
        if (close != null) {
            close.setOnClickListener(v -> BottomSheetDialogdeviceConfigFeatures.this.dismiss());
        }
    }

    // ----------------------- Display Functions ----------------------- //

    public void display(ArrayList<DeviceFeature> features) {
        // Clearing first keeps rows from an earlier display call from piling up; new rows appear
        // in the list's order.
        this.llFeatures.removeAllViews();
        for (DeviceFeature feature : features) {
            View featureView = this.getFeatureView(feature);
            this.llFeatures.addView(featureView);
        }

        // Manipulate the behavior of the default bottom sheet dialog
        this.setOnShowListener(dialog -> {
            // The sheet frame is found by the Material library's own id, and STATE_EXPANDED makes
            // it open fully rather than at its peek height.
            FrameLayout sheet = BottomSheetDialogdeviceConfigFeatures.this.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (sheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // Show bottom sheet
        this.show();
    }


    // ----------------------- View Functions ----------------------- //

    private View getFeatureView(DeviceFeature feature) {
        // Each row is a fresh inflation of the item layout, filled with the feature's title and
        // value.
        View container = this.getLayoutInflater().inflate(R.layout.item_ekyc3_deviceconfig_feature, null);

        TextView title = container.findViewById(R.id.txtFeatureTitle);
        title.setText(feature.getTitle());

        TextView value = container.findViewById(R.id.txtFeatureValue);
        value.setText(feature.getValue());

        return container;
    }
}
