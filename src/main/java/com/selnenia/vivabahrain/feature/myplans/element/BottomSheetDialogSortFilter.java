/*
 * Shows a bottom sheet with six single-choice rows: four plan-type filters and two status orders.
 * The user picks one row and the choice is reported back on Apply. display() records the starting
 * key (null becomes "ALL_PLANS"), marks that row's icon, arranges for the sheet to open expanded
 * and shows it. Each row click turns every icon in llDetails off, turns its own on and stores a
 * string key in selectedSort. Apply dismisses the sheet and passes that key to the listener's
 * onShow.
 */
package com.selnenia.vivabahrain.feature.myplans.element;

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

@SuppressWarnings("CanBeFinal")
public class BottomSheetDialogSortFilter extends BottomSheetBase {

    /**
     * Container whose children are walked on every row click; each child must contain
     * ivSortFiltertemIcon, or requireNonNull throws NullPointerException.
     */
    protected LinearLayout llDetails;
    private Button btnApply;
    private View viewPostpaid;
    private View viewPrepaid;
    private View viewBroadband;
    private View viewAllPlans;
    private View viewStatusAToZ;
    private View viewStatusZToA;

    /**
     * Holds one of the string keys such as "POSTPAID"; stays null until display() sets it.
     */
    private String selectedSort              = null;

    /**
     * Set by display(); Apply skips the callback when it is null.
     */
    protected BottomSheetDialogSortFilter.IBottomSheetDialogSortFilter listener = null;


    /**
     * Order matters: the content view must be set before loadComponents() looks up views, and
     * initialize() uses the fields that loadComponents() fills.
     */
    public BottomSheetDialogSortFilter(Context context) {
        super(context);
        setContentView(R.layout.sheet_mp_sort_filter);
        loadComponents();
        initialize();
    }

    private void loadComponents() {
        btnApply       = findViewById(R.id.btnApply);
        llDetails      = findViewById(R.id.llDetails);
        viewPostpaid   = findViewById(R.id.viewPostpaid);
        viewPrepaid    = findViewById(R.id.viewPrepaid);
        viewBroadband  = findViewById(R.id.viewBroadband);
        viewAllPlans   = findViewById(R.id.viewAllPlans);
        viewStatusAToZ = findViewById(R.id.viewStatusAToZ);
        viewStatusZToA = findViewById(R.id.viewStatusZToA);
    }

    /**
     * All six rows share one item layout, so each row's title TextView is set here, next to its
     * click handler.
     */
    private void initialize() {
        btnApply.setOnClickListener(clickListenerApply);
        viewPostpaid.setOnClickListener(clickListenerPostpaid);
        ((TextView)viewPostpaid.findViewById(R.id.txtSortFilterItemTitle)).setText(R.string.mp_filter_postpaid);
        viewPrepaid.setOnClickListener(clickListenerPrepaid);
        ((TextView)viewPrepaid.findViewById(R.id.txtSortFilterItemTitle)).setText(R.string.mp_filter_prepaid);
        viewBroadband.setOnClickListener(clickListenerBroadband);
        ((TextView)viewBroadband.findViewById(R.id.txtSortFilterItemTitle)).setText(R.string.mp_filter_broadband);
        viewAllPlans.setOnClickListener(clickListenerAllPlans);
        ((TextView)viewAllPlans.findViewById(R.id.txtSortFilterItemTitle)).setText(R.string.mp_filter_allplans);
        viewStatusAToZ.setOnClickListener(clickListenerStatusAToZ);
        ((TextView)viewStatusAToZ.findViewById(R.id.txtSortFilterItemTitle)).setText(R.string.mp_sort_status_az);
        viewStatusZToA.setOnClickListener(clickListenerStatusZToA);
        ((TextView)viewStatusZToA.findViewById(R.id.txtSortFilterItemTitle)).setText(R.string.mp_sort_status_za);

        // The close icon is optional; the null check lets the layout leave it out.
        View ivClose = findViewById(R.id.ivFilterClose);
        if (ivClose != null) ivClose.setOnClickListener((view) -> dismiss());
    }

    /**
     * The sort key null is treated as "ALL_PLANS". A key that matches no case marks no row, but it
     * is still stored and returned unchanged by Apply.
     */
    public void display(String sort, BottomSheetDialogSortFilter.IBottomSheetDialogSortFilter listener) {
        selectedSort = (sort == null) ? "ALL_PLANS" : sort;
        this.listener = listener;
        // requireNonNull fails fast if llSpace is missing; INVISIBLE hides viewSpace but keeps its
        // room in the layout, unlike GONE.
        View headerSpace = Objects.<View>requireNonNull(findViewById(R.id.llSpace)).findViewById(R.id.viewSpace);
        headerSpace.setVisibility(View.INVISIBLE);
        // Open the sheet fully expanded
        setOnShowListener(dialogInterface -> {
            // The Material sheet container is looked up when the dialog is shown; if it is not
            // found, the sheet opens in its default state.
            FrameLayout layout = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if(layout != null) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(layout);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        // A string switch compares with equals, so matching is case-sensitive; for example
        // "postpaid" matches no case. Only the matching row is turned on here, and the other icons
        // are left as they are.
        switch (selectedSort) {
            case "ALL_PLANS":
                ((ImageView)Objects.requireNonNull(viewAllPlans.findViewById(R.id.ivSortFiltertemIcon))).setImageResource(R.drawable.option_on);
                break;
            case "POSTPAID":
                ((ImageView)Objects.requireNonNull(viewPostpaid.findViewById(R.id.ivSortFiltertemIcon))).setImageResource(R.drawable.option_on);
                break;
            case "PREPAID":
                ((ImageView)Objects.requireNonNull(viewPrepaid.findViewById(R.id.ivSortFiltertemIcon))).setImageResource(R.drawable.option_on);
                break;
            case "BROADBAND":
                ((ImageView)Objects.requireNonNull(viewBroadband.findViewById(R.id.ivSortFiltertemIcon))).setImageResource(R.drawable.option_on);
                break;
            case "STATUS_A_TO_Z":
                ((ImageView)Objects.requireNonNull(viewStatusAToZ.findViewById(R.id.ivSortFiltertemIcon))).setImageResource(R.drawable.option_on);
                break;
            case "STATUS_Z_TO_A":
                ((ImageView)Objects.requireNonNull(viewStatusZToA.findViewById(R.id.ivSortFiltertemIcon))).setImageResource(R.drawable.option_on);
                break;
        }
        show();
    }

    /**
     * Field initializers run before the constructor body, so these listeners already exist when
     * initialize() attaches them.
     */
    private final View.OnClickListener clickListenerApply = (view) -> applyClick();
    /**
     * Dismisses before notifying, and maps an empty key to null. selectedSort is set by display(),
     * so Apply is expected only after display() has shown the sheet.
     */
    private void applyClick() {
        this.dismiss();
        if (listener != null) listener.onShow((selectedSort.equalsIgnoreCase("") ? null : selectedSort));
    }

    private final View.OnClickListener clickListenerPostpaid = (view) -> postpaidClick();
    @SuppressWarnings("CanBeFinal")
    private void postpaidClick() {
        // Resets every row in llDetails, then marks this one, so one icon ends up on. For example,
        // after picking Postpaid and then Broadband, Postpaid's icon goes back to option_off.
        for (int i = 0 ; i < llDetails.getChildCount() ; i++)
            ((ImageView)Objects.requireNonNull(llDetails.getChildAt(i).findViewById(R.id.ivSortFiltertemIcon))).setImageResource(R.drawable.option_off);
        ((ImageView)Objects.requireNonNull(viewPostpaid.findViewById(R.id.ivSortFiltertemIcon))).setImageResource(R.drawable.option_on);
        // Stored key that Apply hands to onShow.
        selectedSort = "POSTPAID";
    }

    private final View.OnClickListener clickListenerPrepaid = (view) -> prepaidClick();
    private void prepaidClick() {
        // Same reset-then-mark pattern as postpaidClick, with the key "PREPAID".
        for (int i = 0 ; i < llDetails.getChildCount() ; i++)
            ((ImageView)Objects.requireNonNull(llDetails.getChildAt(i).findViewById(R.id.ivSortFiltertemIcon))).setImageResource(R.drawable.option_off);
        ((ImageView)Objects.requireNonNull(viewPrepaid.findViewById(R.id.ivSortFiltertemIcon))).setImageResource(R.drawable.option_on);
        selectedSort = "PREPAID";
    }

    private final View.OnClickListener clickListenerBroadband = (view) -> broadbandClick();
    private void broadbandClick() {
        // Same pattern as postpaidClick, with the key "BROADBAND".
        for (int i = 0 ; i < llDetails.getChildCount() ; i++)
            ((ImageView)Objects.requireNonNull(llDetails.getChildAt(i).findViewById(R.id.ivSortFiltertemIcon))).setImageResource(R.drawable.option_off);
        ((ImageView)Objects.requireNonNull(viewBroadband.findViewById(R.id.ivSortFiltertemIcon))).setImageResource(R.drawable.option_on);
        selectedSort = "BROADBAND";
    }

    private final View.OnClickListener clickListenerAllPlans = (view) -> allPlansClick();
    private void allPlansClick() {
        // Same pattern, with the key "ALL_PLANS", which display() also uses as the default.
        for (int i = 0 ; i < llDetails.getChildCount() ; i++)
            ((ImageView)Objects.requireNonNull(llDetails.getChildAt(i).findViewById(R.id.ivSortFiltertemIcon))).setImageResource(R.drawable.option_off);
        ((ImageView)Objects.requireNonNull(viewAllPlans.findViewById(R.id.ivSortFiltertemIcon))).setImageResource(R.drawable.option_on);
        selectedSort = "ALL_PLANS";
    }

    private final View.OnClickListener clickListenerStatusAToZ = (view) -> statusAToZClick();
    private void statusAToZClick() {
        // Same pattern, with the key "STATUS_A_TO_Z".
        for (int i = 0 ; i < llDetails.getChildCount() ; i++)
            ((ImageView)Objects.requireNonNull(llDetails.getChildAt(i).findViewById(R.id.ivSortFiltertemIcon))).setImageResource(R.drawable.option_off);
        ((ImageView)Objects.requireNonNull(viewStatusAToZ.findViewById(R.id.ivSortFiltertemIcon))).setImageResource(R.drawable.option_on);
        selectedSort = "STATUS_A_TO_Z";
    }

    private final View.OnClickListener clickListenerStatusZToA = (view) -> statusZToAClick();
    private void statusZToAClick() {
        // Same pattern, with the key "STATUS_Z_TO_A".
        for (int i = 0 ; i < llDetails.getChildCount() ; i++)
            ((ImageView)Objects.requireNonNull(llDetails.getChildAt(i).findViewById(R.id.ivSortFiltertemIcon))).setImageResource(R.drawable.option_off);
        ((ImageView)Objects.requireNonNull(viewStatusZToA.findViewById(R.id.ivSortFiltertemIcon))).setImageResource(R.drawable.option_on);
        selectedSort = "STATUS_Z_TO_A";
    }


    // Listeners
    public interface IBottomSheetDialogSortFilter {
        /**
         * Receives the chosen key, or null when the stored key is empty.
         */
        void onShow(String sort);
        void onDismissed();
    }

}
