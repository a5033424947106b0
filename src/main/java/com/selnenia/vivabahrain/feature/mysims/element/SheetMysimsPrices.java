/*
 * Shows a bottom sheet with an eSIM price and a physical SIM price that the caller passes to
 * display. The constructor inflates the layout and wires the close button, so display can be
 * called any time after construction.
 */
package com.selnenia.vivabahrain.feature.mysims.element;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Objects;

public class SheetMysimsPrices extends BottomSheetBase {

    public SheetMysimsPrices(Context context) {
        super(context);
        // The layout must be inflated before initialize looks up views; requireNonNull there
        // throws if the close view is absent.
        setContentView(R.layout.sheet_mysims_prices);
        loadComponents();
        initialize();
    }

    private void initialize() {
        // Close button.
        Objects.<View>requireNonNull(findViewById(R.id.ivSheetClose)).setOnClickListener(view -> dismiss());
    }

    /**
     * Prices are shown exactly as passed. The sheet is set to expanded before show, so it opens at
     * full height.
     */
    public void display(String esim, String physical) {
        // Prices.
        ((TextView) findViewById(R.id.txtESimPrice)).setText(esim);
        ((TextView) findViewById(R.id.txtPhysicalSimPrice)).setText(physical);
        // Show.
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        show();
    }

    private void loadComponents() {

    }

}
