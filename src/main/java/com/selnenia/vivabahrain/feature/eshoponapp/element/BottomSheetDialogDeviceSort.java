/*
 * Shows a bottom sheet of seven sort options for a device list. Each option is a row inside
 * llDetails and is tagged with a sort key string such as "FEATURED" or "NAME_ZTOA". The
 * constructor inflates the layout, looks up the rows and buttons, labels each row, and wires every
 * row to one shared click listener that reads the key back from the row's tag. A caller then uses
 * display to pass the current key and a listener; the sheet marks that row and keeps the chosen
 * key in selectedSort until Apply hands it to the listener.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.element;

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

import java.util.Objects;

public class BottomSheetDialogDeviceSort extends BottomSheetBase {

    /**
     * Interface to get selected order, or if dialog is dismissed
     */
    public interface IBottomSheetDialogDeviceSort {
        /**
         * Receives the chosen sort key when Apply is tapped, or null when no row is selected.
         */
        void onShow(String order);

        void onDismissed();
    }

    /**
     * Current sort key. display turns null into "", and from then on the empty string means no row
     * is chosen.
     */
    private String selectedSort = null;
    private Button btnApply;
    private Button btnReset;
    protected LinearLayout llDetails;
    protected View viewFeatured;
    protected View viewUpfrontAsc;
    protected View viewUpfrontDesc;
    protected View viewMonthlyAsc;
    protected View viewMonthlyDesc;
    protected View viewNameAToZ;
    protected View viewNameZToA;

    private final View.OnClickListener clickListenerApply = view -> applyClick();

    private final View.OnClickListener clickListenerReset = view -> resetClick();

    /**
     * Shared by all seven rows. The tag set in initialize is the sort key, so a row without a tag
     * would pass null as its key.
     */
    protected final View.OnClickListener clickListenerSortItem = view -> sortItemClick(view, (String) view.getTag());

    protected IBottomSheetDialogDeviceSort listener = null;

    /**
     * The order matters: loadComponents needs the layout inflated by setContentView, and
     * initialize needs the fields that loadComponents fills.
     */
    public BottomSheetDialogDeviceSort(Context context) {
        super(context);
        setContentView(R.layout.sheet_eoa_devices_sort);
        loadComponents();
        initialize();
    }

    private void loadComponents() {
        btnApply = findViewById(R.id.btnApply);
        btnReset = findViewById(R.id.btnReset);
        llDetails = findViewById(R.id.llDetails);
        viewFeatured = findViewById(R.id.viewFeatured);
        viewUpfrontAsc = findViewById(R.id.viewUpfrontAsc);
        viewUpfrontDesc = findViewById(R.id.viewUpfrontDesc);
        viewMonthlyAsc = findViewById(R.id.viewMonthlyAsc);
        viewMonthlyDesc = findViewById(R.id.viewMonthlyDesc);
        viewNameAToZ = findViewById(R.id.viewNameAToZ);
        viewNameZToA = findViewById(R.id.viewNameZToA);
    }

    private void initialize() {
        btnApply.setOnClickListener(clickListenerApply);
        btnReset.setOnClickListener(clickListenerReset);

        // The featured row and the two name rows hide the ivOrder arrow. The ascending rows keep
        // the layout's default arrow image, and the descending rows swap in the descending icon.
        viewFeatured.setTag("FEATURED");
        viewFeatured.setOnClickListener(clickListenerSortItem);
        ((TextView)viewFeatured.findViewById(R.id.txtSortItemTitle)).setText(R.string.eoa_devices_sort_featured);
        viewFeatured.findViewById(R.id.ivOrder).setVisibility(View.GONE);

        viewUpfrontAsc.setTag("UPFRONT_ASC");
        viewUpfrontAsc.setOnClickListener(clickListenerSortItem);
        ((TextView)viewUpfrontAsc.findViewById(R.id.txtSortItemTitle)).setText(R.string.eoa_devices_sort_upfront);

        // Ascending and descending rows share one title string, so only the ivOrder image tells
        // them apart.
        viewUpfrontDesc.setTag("UPFRONT_DESC");
        viewUpfrontDesc.setOnClickListener(clickListenerSortItem);
        ((TextView)viewUpfrontDesc.findViewById(R.id.txtSortItemTitle)).setText(R.string.eoa_devices_sort_upfront);
        ((ImageView)viewUpfrontDesc.findViewById(R.id.ivOrder)).setImageResource(R.drawable.ic_icon_eoa_desc);

        viewMonthlyAsc.setTag("MONTHLY_ASC");
        viewMonthlyAsc.setOnClickListener(clickListenerSortItem);
        ((TextView)viewMonthlyAsc.findViewById(R.id.txtSortItemTitle)).setText(R.string.eoa_devices_sort_monthly);

        viewMonthlyDesc.setTag("MONTHLY_DESC");
        viewMonthlyDesc.setOnClickListener(clickListenerSortItem);
        ((TextView)viewMonthlyDesc.findViewById(R.id.txtSortItemTitle)).setText(R.string.eoa_devices_sort_monthly);
        ((ImageView)viewMonthlyDesc.findViewById(R.id.ivOrder)).setImageResource(R.drawable.ic_icon_eoa_desc);

        viewNameAToZ.setTag("NAME_ATOZ");
        viewNameAToZ.setOnClickListener(clickListenerSortItem);
        ((TextView)viewNameAToZ.findViewById(R.id.txtSortItemTitle)).setText(R.string.eoa_devices_sort_name_az);
        viewNameAToZ.findViewById(R.id.ivOrder).setVisibility(View.GONE);

        viewNameZToA .setTag("NAME_ZTOA");
        viewNameZToA .setOnClickListener(clickListenerSortItem);
        ((TextView)viewNameZToA.findViewById(R.id.txtSortItemTitle)).setText(R.string.eoa_devices_sort_name_za);
        viewNameZToA.findViewById(R.id.ivOrder).setVisibility(View.GONE);

        // The close label is optional in the layout, so it is wired only when present; closing
        // this way does not call the listener.
        View txtClose = findViewById(R.id.txtDetailsClose);
        if (txtClose != null) {
            txtClose.setOnClickListener(view -> dismiss());
        }
    }

    /**
     * Marks the row whose tag matches selectSort and then shows the sheet. A null or unknown key
     * marks no row, and a null listener means Apply reports nothing.
     */
    public void display(String selectSort, IBottomSheetDialogDeviceSort listener) {
        this.selectedSort = selectSort == null ? "" : selectSort;
        this.listener = listener;

        // Hides the space view inside llSpace while it keeps its room in the layout, since
        // INVISIBLE views still take part in layout; requireNonNull throws if the layout lacks
        // llSpace.
        View spaceView = Objects.<View>requireNonNull(findViewById(R.id.llSpace)).findViewById(R.id.viewSpace);
        spaceView.setVisibility(View.INVISIBLE);

        // Forces the sheet fully open when it appears, instead of resting at its peek height.
        setOnShowListener(dialog -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // mark as selected
        switch (selectedSort) {
            // selectedSort cannot be null here because of the defaulting above, so the switch
            // cannot throw; an unknown key falls to default and marks nothing.
            case "MONTHLY_ASC":
                ((ImageView) Objects.requireNonNull(viewMonthlyAsc.findViewById(R.id.ivSortItemIcon))).setImageResource(R.drawable.option_on);
                break;
            case "MONTHLY_DESC":
                ((ImageView) Objects.requireNonNull(viewMonthlyDesc.findViewById(R.id.ivSortItemIcon))).setImageResource(R.drawable.option_on);
                break;
            case "UPFRONT_ASC":
                ((ImageView) Objects.requireNonNull(viewUpfrontAsc.findViewById(R.id.ivSortItemIcon))).setImageResource(R.drawable.option_on);
                break;
            case "UPFRONT_DESC":
                ((ImageView) Objects.requireNonNull(viewUpfrontDesc.findViewById(R.id.ivSortItemIcon))).setImageResource(R.drawable.option_on);
                break;
            case "NAME_ATOZ":
                ((ImageView) Objects.requireNonNull(viewNameAToZ.findViewById(R.id.ivSortItemIcon))).setImageResource(R.drawable.option_on);
                break;
            case "NAME_ZTOA":
                ((ImageView) Objects.requireNonNull(viewNameZToA.findViewById(R.id.ivSortItemIcon))).setImageResource(R.drawable.option_on);
                break;
            case "FEATURED":
                ((ImageView) Objects.requireNonNull(viewFeatured.findViewById(R.id.ivSortItemIcon))).setImageResource(R.drawable.option_on);
                break;
            default:
                break;
        }

        // show the dialog
        show();
    }

    /**
     * Dismisses first and then reports. An empty key is sent as null, so after Reset followed by
     * Apply the listener gets onShow(null).
     */
    private void applyClick() {
        // close the dialog
        dismiss();

        // send the selected order that has set
        if (listener != null) {
            listener.onShow(selectedSort.equalsIgnoreCase("") ? null : selectedSort);
        }
    }

    /**
     * Clears the selection only inside the sheet. Nothing reaches the listener until Apply, so
     * dismissing without Apply leaves the caller's previous order untouched.
     */
    protected void resetClick() {
        selectedSort = "";

        // set details with unselect
        for (int i = 0; i < llDetails.getChildCount(); i++) {
            ImageView ivSortItemIcon = Objects.requireNonNull(llDetails.getChildAt(i).findViewById(R.id.ivSortItemIcon));
            ivSortItemIcon.setImageResource(R.drawable.option_off);
        }
    }

    /**
     * Turns every row off and then the tapped row on, so exactly one row is marked. For example,
     * tapping the row tagged "MONTHLY_DESC" sets selectedSort to "MONTHLY_DESC".
     */
    protected void sortItemClick(View view, String sort) {
        // unselect all
        for (int i = 0; i < llDetails.getChildCount(); i++) {
            ImageView ivSortItemIcon = Objects.requireNonNull(llDetails.getChildAt(i).findViewById(R.id.ivSortItemIcon));
            ivSortItemIcon.setImageResource(R.drawable.option_off);
        }

        // select only the clicked one
        ((ImageView) Objects.requireNonNull(view.findViewById(R.id.ivSortItemIcon))).setImageResource(R.drawable.option_on);
        selectedSort = sort;
    }
}
