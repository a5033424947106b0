/*
 * Presents device-list filters as radio-style rows in a bottom sheet and reports the chosen brand
 * and offers-only flag when Apply is tapped. display() builds llDetails in a fixed order: child 0
 * is all offers, child 1 is offers only, child 2 is all brands, and a row for each brand key
 * follows. resetClick() and filterItemClick() find rows by these child indexes, so the order must
 * be kept. Each row's clickable area carries its filter value as a tag, and clicks update
 * selectedFilter, offersOnly and the row icons. The two offer rows also record their on state as a
 * tag of 1 or null on the icon.
 */
package com.selnenia.vivabahrain.feature.ekyc3.element;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

public class BottomSheetDialogDeviceFilter extends BottomSheetBase {

    private Button btnApply;
    private Button btnReset;

    protected LinearLayout llDetails;

    public interface IBottomSheetDialogDeviceFilter {

        void onShow(String filter, boolean offersOnly);

        void onDismissed();
    }

    /**
     * A null selectedFilter means all brands; offersOnly is set as a side effect of building the
     * offer rows in display().
     */
    protected String selectedFilter = null;
    protected boolean offersOnly = false;
    protected IBottomSheetDialogDeviceFilter listener = null;

    public BottomSheetDialogDeviceFilter(Context context) {

        super(context);

        setContentView(R.layout.sheet_ekyc3_devices_filter);

        // Load the components
        loadComponents();

        // initialize
        initialize();
    }

    private void loadComponents() {

        btnApply = findViewById(R.id.btnApply);
        btnReset = findViewById(R.id.btnReset);

        llDetails = findViewById(R.id.llDetails);
    }

    private void initialize() {

        btnApply.setOnClickListener(clickListenerApply);
        btnReset.setOnClickListener(clickListenerReset);

        View v = findViewById(R.id.txtDetailsClose);
        if (v != null)
            v.setOnClickListener(view -> dismiss());
    }

    /**
     * allOffersCount fills both the all-offers and the all-brands titles; devices maps each brand
     * name to its count.
     */
    public void display(int allOffersCount, int offersCount, HashMap<String, Integer> devices,
                        String selectedFilter, boolean offersOnly, IBottomSheetDialogDeviceFilter listener) {

        this.selectedFilter = selectedFilter;
        this.listener = listener;

        llDetails.removeAllViews();

        // 1. add the all offers filter item
        String fTitle = String.format(getContext().getString(R.string.ekyc3_devices_filter_alloffers), allOffersCount);
        // The display() parameter offersOnly shadows the field; when it is false, this builder
        // sets the field to false, and when it is true, the next builder sets it to true, so the
        // field ends up matching the argument.
        View allOffersView = getFirstOffersFilterView(getContext().getResources().getString(R.string.ekyc3_devices_filter_alloffersvalue), fTitle, !offersOnly);
        llDetails.addView(allOffersView);

        // 2. add all offers only filter item
        fTitle = String.format(getContext().getString(R.string.ekyc3_devices_filter_offers), offersCount);
        View offersOnlyView = getOffersFilterView(getContext().getResources().getString(R.string.ekyc3_devices_filter_offersvalue), fTitle, offersOnly);
        llDetails.addView(offersOnlyView);

        // 3. add the all brands filter item
        fTitle = String.format(getContext().getString(R.string.ekyc3_devices_filter_allbrands), allOffersCount);
        // A null tag on this row stands for all brands; it is selected when no brand filter was
        // passed in.
        View allBrandsView = getFirstDeviceFilterView(null, fTitle, this.selectedFilter == null);
        llDetails.addView(allBrandsView);

        ArrayList<String> list = new ArrayList<>(devices.keySet());
        // Sorts in descending order ignoring case; for example, apple, Samsung and huawei become
        // Samsung, huawei, apple.
        Collections.sort(list, (s1, s2) -> s2.compareToIgnoreCase(s1));

        // 4. add the remaining device filter items
        for (int i = 0; i < list.size(); i++) {

            fTitle = String.format(getContext().getString(R.string.ekyc3_devices_filter_value), list.get(i), devices.get(list.get(i)));

            // Brand matching ignores case, so a stored filter of "samsung" still selects a
            // "Samsung" row.
            View view = getDeviceFilterView(list.get(i), fTitle,
                    this.selectedFilter != null && this.selectedFilter.equalsIgnoreCase(list.get(i)));
            llDetails.addView(view);
        }

        // Objects.requireNonNull throws if llSpace is absent; INVISIBLE hides the spacer view but
        // keeps its space in the layout.
        Objects.<View>requireNonNull(findViewById(R.id.llSpace))
                .findViewById(R.id.viewSpace).setVisibility(View.INVISIBLE);

        // show full height
        setOnShowListener(dialog -> {
            // Looks up the Material sheet container and expands it; if the container is not found,
            // the sheet opens in its default state.
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        show();
    }

    /**
     * Also shows the offers section header and separator above itself; when selected, it marks its
     * icon with tag 1 and clears the offersOnly field.
     */
    private View getFirstOffersFilterView(String filterValue, String title, boolean isSelected) {

        View view = getLayoutInflater().inflate(R.layout.item_ekyc3_devices_filter, null);

        ((TextView) view.findViewById(R.id.txtFilterItemTitle)).setText(title);
        // The tag goes on llFilterItemInfo because that view receives the click and is passed to
        // filterItemClick().
        view.findViewById(R.id.llFilterItemInfo).setTag(filterValue);
        view.findViewById(R.id.llFilterItemInfo).setOnClickListener(clickListenerfilterItem);

        if (isSelected) {

            ((ImageView) Objects.requireNonNull(view.findViewById(R.id.ivFilterItemIcon)))
                    .setImageResource(R.drawable.option_on);
            view.findViewById(R.id.ivFilterItemIcon).setTag(1);
            offersOnly = false;
        }

        view.findViewById(R.id.txtFilterItemHeader).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.txtFilterItemHeader)).setText(R.string.ekyc3_devices_filter_offers_title);
        view.findViewById(R.id.llSeperatorHeader).setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Has no header; when selected, it marks its icon with tag 1 and sets offersOnly, which makes
     * it the counterpart of the all-offers row.
     */
    protected View getOffersFilterView(String filterValue, String title, boolean isSelected) {

        View view = getLayoutInflater().inflate(R.layout.item_ekyc3_devices_filter, null);

        ((TextView) view.findViewById(R.id.txtFilterItemTitle)).setText(title);
        view.findViewById(R.id.llFilterItemInfo).setTag(filterValue);
        view.findViewById(R.id.llFilterItemInfo).setOnClickListener(clickListenerfilterItem);

        if (isSelected) {

            ((ImageView) Objects.requireNonNull(view.findViewById(R.id.ivFilterItemIcon)))
                    .setImageResource(R.drawable.option_on);
            view.findViewById(R.id.ivFilterItemIcon).setTag(1);
            offersOnly = true;
        }

        view.findViewById(R.id.txtFilterItemHeader).setVisibility(View.GONE);
        view.findViewById(R.id.llSeperatorHeader).setVisibility(View.GONE);

        return view;
    }

    /**
     * Shows the brands section header; unlike the offer rows, brand rows never set an icon tag.
     */
    private View getFirstDeviceFilterView(String filterValue, String title, boolean isSelected) {

        View view = getLayoutInflater().inflate(R.layout.item_ekyc3_devices_filter, null);

        ((TextView) view.findViewById(R.id.txtFilterItemTitle)).setText(title);
        view.findViewById(R.id.llFilterItemInfo).setTag(filterValue);
        view.findViewById(R.id.llFilterItemInfo).setOnClickListener(clickListenerfilterItem);

        if (isSelected) {

            ((ImageView) Objects.requireNonNull(view.findViewById(R.id.ivFilterItemIcon)))
                    .setImageResource(R.drawable.option_on);
        }

        view.findViewById(R.id.txtFilterItemHeader).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.txtFilterItemHeader)).setText(R.string.ekyc3_devices_filter_brands_title);
        view.findViewById(R.id.llSeperatorHeader).setVisibility(View.VISIBLE);

        return view;
    }

    protected View getDeviceFilterView(String filterValue, String title, boolean isSelected) {

        View view = getLayoutInflater().inflate(R.layout.item_ekyc3_devices_filter, null);

        ((TextView) view.findViewById(R.id.txtFilterItemTitle)).setText(title);
        view.findViewById(R.id.llFilterItemInfo).setTag(filterValue);
        view.findViewById(R.id.llFilterItemInfo).setOnClickListener(clickListenerfilterItem);

        if (isSelected) {

            ((ImageView) Objects.requireNonNull(view.findViewById(R.id.ivFilterItemIcon)))
                    .setImageResource(R.drawable.option_on);
        }

        view.findViewById(R.id.txtFilterItemHeader).setVisibility(View.GONE);
        view.findViewById(R.id.llSeperatorHeader).setVisibility(View.GONE);

        return view;
    }

    private final View.OnClickListener clickListenerApply = v -> applyClick();

    /**
     * Dismisses first, then reports the current brand (null for all brands) and the offers-only
     * flag.
     */
    private void applyClick() {

        dismiss();

        if (this.listener != null)
            this.listener.onShow(selectedFilter, offersOnly);
    }

    private final View.OnClickListener clickListenerReset = v -> resetClick();

    /**
     * Restores the defaults directly by child index: all offers on, offers only off, all brands on
     * and every brand row off.
     */
    protected void resetClick() {

        selectedFilter = null;
        offersOnly = false;

        ((ImageView) llDetails.getChildAt(0).findViewById(R.id.ivFilterItemIcon))
                .setImageResource(R.drawable.option_on);
        ((ImageView) llDetails.getChildAt(0).findViewById(R.id.ivFilterItemIcon)).findViewById(R.id.ivFilterItemIcon).setTag(1);

        ((ImageView) llDetails.getChildAt(1).findViewById(R.id.ivFilterItemIcon))
                .setImageResource(R.drawable.option_off);
        ((ImageView) llDetails.getChildAt(1).findViewById(R.id.ivFilterItemIcon)).findViewById(R.id.ivFilterItemIcon).setTag(null);

        // Brand rows start at index 3 because indexes 0 to 2 are the fixed rows built first in
        // display().
        for (int i = 3; i < llDetails.getChildCount(); i++) {

            Objects.requireNonNull(((ImageView) llDetails.getChildAt(i).findViewById(R.id.ivFilterItemIcon)))
                    .setImageResource(R.drawable.option_off);
        }

        Objects.requireNonNull(((ImageView) llDetails.getChildAt(2).findViewById(R.id.ivFilterItemIcon)))
                .setImageResource(R.drawable.option_on);
    }

    /**
     * Casts the tag to String; the all-brands row has a null tag, which reaches filterItemClick()
     * as null.
     */
    protected final View.OnClickListener clickListenerfilterItem = v -> filterItemClick(v, (String) v.getTag());

    /**
     * Chooses a branch by comparing the tag with the two offer resource values; a null tag fails
     * both equalsIgnoreCase checks and falls to the brand branch.
     */
    protected void filterItemClick(View v, String tag) {

        // offers only
        if (getContext().getResources().getString(R.string.ekyc3_devices_filter_offersvalue).equalsIgnoreCase(tag)) {

            // Acts only when this row is not already on, so tapping an active offer row changes
            // nothing; it can be turned off only by picking the other offer row.
            if (v.findViewById(R.id.ivFilterItemIcon).getTag() == null) {

                ((ImageView) Objects.requireNonNull(v.findViewById(R.id.ivFilterItemIcon)))
                        .setImageResource(R.drawable.option_on);
                v.findViewById(R.id.ivFilterItemIcon).setTag(1);
                offersOnly = true;

                // unselect All Offers
                Objects.requireNonNull(((ImageView) llDetails.getChildAt(0).findViewById(R.id.ivFilterItemIcon)))
                        .setImageResource(R.drawable.option_off);
                // Clearing the tag lets a later tap on all offers pass its own null check and turn
                // it back on.
                llDetails.getChildAt(0).findViewById(R.id.ivFilterItemIcon).setTag(null);
            }
        }
        // All offers
        else if (getContext().getResources().getString(R.string.ekyc3_devices_filter_alloffersvalue).equalsIgnoreCase(tag)) {

            if (v.findViewById(R.id.ivFilterItemIcon).getTag() == null) {

                ((ImageView) Objects.requireNonNull(v.findViewById(R.id.ivFilterItemIcon)))
                        .setImageResource(R.drawable.option_on);
                v.findViewById(R.id.ivFilterItemIcon).setTag(1);
                offersOnly = false;

                // unselect offers only
                Objects.requireNonNull(((ImageView) llDetails.getChildAt(1).findViewById(R.id.ivFilterItemIcon)))
                        .setImageResource(R.drawable.option_off);
                llDetails.getChildAt(1).findViewById(R.id.ivFilterItemIcon).setTag(null);
            }
        }
        // a specific device filter
        else {

            // unselect all
            for (int i = 2; i < llDetails.getChildCount(); i++) {

                Objects.requireNonNull(((ImageView) llDetails.getChildAt(i).findViewById(R.id.ivFilterItemIcon)))
                        .setImageResource(R.drawable.option_off);
            }

            // select current
            ((ImageView) Objects.requireNonNull(v.findViewById(R.id.ivFilterItemIcon)))
                    .setImageResource(R.drawable.option_on);

            // For the all-brands row the tag is null, so selectedFilter is reset to null.
            selectedFilter = tag;
        }
    }

}
