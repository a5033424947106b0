/*
 * Lets the user pick one contract-period value from a list in a bottom sheet. display builds one
 * row per entry of mapSelectedFilter and marks the row that matches selectedFilter, ignoring case.
 * It then hides the show button and opens the sheet expanded. Tapping a row goes through
 * filterItemClick, which moves the checked icon, stores the value, reports it through onShow and
 * closes the sheet shortly after. The value travels from the row to the click handler in the tag
 * of the row's container.
 */
package com.selnenia.vivabahrain.feature.ekyc2.element;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.segment.analytics.Analytics;

import java.util.ArrayList;
import java.util.Objects;

public class BottomSheetDialogPlanFilter extends BottomSheetBase {

    private LinearLayout llDetails;
    private Button btnShow;
    /**
     * Current choice, seeded by display and replaced on each row tap.
     */
    private String selectedFilter = null;

    public interface IBottomSheetDialogPlanFilter {
        void onShow(String filterValues);
        void onDismissed();
    }

    private final View.OnClickListener clickListenerShow = v -> showClick();

    private final View.OnClickListener clickListenerfilterItem = v -> filterItemClick(v, (String) v.getTag());

    public BottomSheetDialogPlanFilter(Context context) {
        super(context);
        setContentView(R.layout.sheet_ekyc2_plans_filter);
        loadComponents();
        initialize();
    }

    private void loadComponents() {
        btnShow = findViewById(R.id.btnShow);
        llDetails = findViewById(R.id.llDetails);
    }

    private void initialize() {
        btnShow.setOnClickListener(clickListenerShow);

        View v = findViewById(R.id.txtDetailsClose);
        if (v != null) {
            v.setOnClickListener(v1 -> dismiss());
        }
    }

    private IBottomSheetDialogPlanFilter listener = null;

    public void display(ArrayList<String> mapSelectedFilter, String selectedFilter, IBottomSheetDialogPlanFilter listener) {

        this.selectedFilter = selectedFilter;
        this.listener = listener;

        llDetails.removeAllViews();
        boolean isFilterItem = false;
        View v;


        for (int i = 0; i < mapSelectedFilter.size() ; i++) {

            // The duration string is a format pattern; each value is put into its placeholder, so
            // a value of 12 yields that pattern filled with "12".
            String e = getContext().getString(R.string.ekyc2_plan_details_duration);

            String filterTitle = String.format(e, mapSelectedFilter.get(i));
            String filterValue = mapSelectedFilter.get(i);
            // A null selectedFilter marks no row; otherwise the match ignores case.
            isFilterItem = selectedFilter != null && selectedFilter.equalsIgnoreCase(mapSelectedFilter.get(i));

            v = getPlanFilterView(filterValue, filterTitle, isFilterItem);
            llDetails.addView(v);
        }

        // With the show button hidden, a choice is reported by tapping a row rather than through
        // showClick.
        btnShow.setVisibility(View.GONE);

        setOnShowListener(dialog -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior <View> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        show();

        Analytics.with(getContext()).screen("EKYC - Contract Period Filter");
    }

    private View getPlanFilterView(String filterValue, String filterTitle, boolean isFilterItem) {
        View element = getLayoutInflater().inflate(R.layout.item_ekyc2_plans_filter, null);
        TextView t;

        // The value "0" gets the no-contract label instead of the formatted duration title.
        if(filterValue.equalsIgnoreCase("0")){
            t = element.findViewById(R.id.txtFilterItemTitle);
            String itemTitle = getContext().getString(R.string.ekyc2_nocontract_small);
            t.setText(itemTitle);
        }else{
            t = element.findViewById(R.id.txtFilterItemTitle);
            t.setText(filterTitle);
        }

        // The raw value, not the title, is stored in the tag that clickListenerfilterItem passes
        // on.
        element.findViewById(R.id.llFilterItemInfo).setTag(filterValue);
        element.findViewById(R.id.llFilterItemInfo).setOnClickListener(clickListenerfilterItem);

        // Only the matching row is switched to the on icon; the other rows keep the icon from the
        // layout.
        if (isFilterItem)  {
            ImageView view = Objects.requireNonNull(element.findViewById(R.id.ivFilterItemIcon));
            view.setImageResource(R.drawable.option_on);
        }

        return element;
    }

    private View getPlanFilterViewEmpty() {

        View element = getLayoutInflater().inflate(R.layout.item_ekyc2_plans_filter, null);
        TextView t;

        t = element.findViewById(R.id.txtFilterItemTitle);
        t.setText("");

        View v = Objects.requireNonNull(findViewById(R.id.ivFilterItemIcon));
        v.setVisibility(View.INVISIBLE);

        element.findViewById(R.id.llFilterItemInfo).setOnClickListener(null);
        element.findViewById(R.id.llFilterItemInfo).setClickable(false);

        return element;
    }

    private View getPlanDetailsViewEmpty() {

        View element = getLayoutInflater().inflate(R.layout.item_ekyc2_plan_details, null);
        TextView t;

        t = element.findViewById(R.id.txtDetailsTitle);
        t.setText("");

        t = element.findViewById(R.id.txtDetailsValue);
        t.setText("");

        View viewSeperator = element.findViewById(R.id.viewSeperator);
        viewSeperator.setVisibility(View.INVISIBLE);

        return element;
    }

    /**
     * Reports whatever selection is current, which may still be the value given to display.
     */
    private void showClick() {
        dismiss();
        if (listener != null) {
            listener.onShow(selectedFilter);
        }
    }

    private void filterItemClick(View v, String selectedFilterIn) {

        // Every child of llDetails must contain an ivFilterItemIcon or requireNonNull throws;
        // display adds only rows from getPlanFilterView, so every icon is reset to off here.
        for (int i = 0; i < llDetails.getChildCount(); i++) {
            View view = llDetails.getChildAt(i);
            ImageView icon = Objects.requireNonNull(view.findViewById(R.id.ivFilterItemIcon));
            icon.setImageResource((R.drawable.option_off));
        }

        // v is the tapped llFilterItemInfo container, so the icon is searched inside it and must
        // sit within that container.
        ImageView icon = Objects.requireNonNull(v.findViewById(R.id.ivFilterItemIcon));
        icon.setImageResource((R.drawable.option_on));

        selectedFilter = selectedFilterIn;
        if (listener != null) {
            listener.onShow(selectedFilter);
        }

        // Closing waits 150 ms so the newly checked icon is visible first; the listener has
        // already been told at this point.
        new Handler().postDelayed(this::dismiss, 150);
    }
}
