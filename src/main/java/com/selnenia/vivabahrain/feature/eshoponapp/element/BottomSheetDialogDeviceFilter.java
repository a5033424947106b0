/*
 * Specializes the ekyc3 device filter sheet, reusing its fields and row builders, to offer a
 * single choice among offers only, all brands or one brand. display builds the rows in a fixed
 * order: offers at index 0, all brands at index 1, then one row per brand. filterItemClick and
 * resetClick update the radio icons and the shared selectedFilter and offersOnly state.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.element;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selnenia.vivabahrain.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

public class BottomSheetDialogDeviceFilter extends com.selnenia.vivabahrain.feature.ekyc3.element.BottomSheetDialogDeviceFilter {

    public BottomSheetDialogDeviceFilter(Context context) {
        super(context);
    }


    @Override
    public void display(int count, int offerscount, HashMap<String, Integer> brands,
                        String selectedfilter,
                        boolean offersonly,
                        IBottomSheetDialogDeviceFilter listener) {
        // Filter state and listener go into the inherited fields before the rows are rebuilt, and
        // old rows are removed so repeated calls do not stack them.
        this.selectedFilter = selectedfilter;
        this.offersOnly = offersonly;
        this.listener = listener;
        llDetails.removeAllViews();

        // Offers
        String filterValueText = String.format(getContext().getString(R.string.ekyc3_devices_filter_offers), offerscount);
        View offerfilterview =  getOffersFilterView(getContext().getResources().getString(R.string.ekyc3_devices_filter_offersvalue),
                filterValueText,
                offersonly);
        llDetails.addView(offerfilterview);

        // All Brands
        filterValueText = String.format(getContext().getString(R.string.ekyc3_devices_filter_allbrands), count);
        // All brands is checked only when no brand is selected and offers only is off; this row is
        // built with a null brand.
        View filterview =  getDeviceFilterView(null,filterValueText, (selectedfilter == null) && !offersonly);
        llDetails.addView(filterview);

        // Brands
        ArrayList<String> brandkeys = new ArrayList<>(brands.keySet());
        // Brand names are sorted in descending order ignoring case; for example, alpha, Beta,
        // gamma become gamma, Beta, alpha.
        Collections.sort(brandkeys,(brand1, brand2) -> brand2.compareToIgnoreCase(brand1));

        for(int i = 0; i < brandkeys.size(); i++) {
            filterValueText = String.format(getContext().getString(R.string.ekyc3_devices_filter_value), brandkeys.get(i), brands.get(brandkeys.get(i)));
            View view =   getDeviceFilterView(brandkeys.get(i),filterValueText, (selectedfilter != null) && selectedfilter.equalsIgnoreCase(brandkeys.get(i)));
            llDetails.addView(view);
        }


        // Hides the spacer view inside llSpace while keeping its room in the layout.
        Objects.<View>requireNonNull(findViewById(R.id.llSpace)).findViewById(R.id.viewSpace).setVisibility(View.INVISIBLE);

        setOnShowListener(dialog -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        show();

    }

    @Override
    protected void filterItemClick(View view, String filter) {
        // Reset all
        for(int i = 0; i < llDetails.getChildCount(); i++) {
            View filterRow = llDetails.getChildAt(i);
            ((ImageView)Objects.requireNonNull(filterRow.findViewById(R.id.ivFilterItemIcon))).setImageResource(R.drawable.option_off);
        }

        // Set current
        ((ImageView)Objects.requireNonNull(view.findViewById(R.id.ivFilterItemIcon))).setImageResource(R.drawable.option_on);
        // The offers row is recognized when its filter value matches the offers string, ignoring
        // case. Choosing it clears any brand, and choosing a brand turns offers only off.
        if (getContext().getResources().getString(R.string.ekyc3_devices_filter_offersvalue).equalsIgnoreCase(filter)) {
            this.offersOnly = true;
            this.selectedFilter = null;
        } else {
            this.offersOnly = false;
            this.selectedFilter = filter;
        }
    }

    @Override
    protected void resetClick() {
        this.selectedFilter = null;
        this.offersOnly = false;

        // Reset all
        for(int i = 0; i < llDetails.getChildCount(); i++) {
            View filterRow = llDetails.getChildAt(i);
            ((ImageView)Objects.requireNonNull(filterRow.findViewById(R.id.ivFilterItemIcon))).setImageResource(R.drawable.option_off);
        }

        // All brands
        ((ImageView)Objects.requireNonNull(llDetails.getChildAt(1).findViewById(R.id.ivFilterItemIcon))).setImageResource(R.drawable.option_on);
    }


}
