/*
 * A bottom sheet that offers three sort choices, with rows tagged NONE, ALPHABETICAL_ASC and
 * ALPHABETICAL_DESC. display records the current choice, marks its row and opens the sheet fully
 * expanded. Tapping a row marks it, stores its tag, dismisses the sheet and passes the tag to the
 * listener. The close icon dismisses without notifying the listener.
 */
package com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Objects;

public class SheetSort extends BottomSheetBase {
    // COMPONENTS
    protected LinearLayout llDetails;
    protected View viewNone;
    protected View viewAlphabeticalAsc;
    protected View viewAlphabeticalDesc;
    protected ISheetSort listener = null;

    /**
     * Not null after display; an empty string means no choice.
     */
    private String selectedSort = null;

    public SheetSort(Context context) {
        super(context);
        setContentView(R.layout.sheet_ms_nto_merchants_sort);
        loadComponents();
        initialize();
    }

    private void loadComponents() {
        llDetails = findViewById(R.id.llDetails);
        viewNone = findViewById(R.id.viewNone);
        viewAlphabeticalAsc = findViewById(R.id.viewAlphabeticalAscending);
        viewAlphabeticalDesc = findViewById(R.id.viewAlphabeticalDescending);
    }

    private void initialize() {
        viewNone.setTag("NONE");
        viewNone.setOnClickListener(clickListenerSortItem);
        viewAlphabeticalAsc.setTag("ALPHABETICAL_ASC");
        viewAlphabeticalAsc.setOnClickListener(clickListenerSortItem);
        viewAlphabeticalDesc.setTag("ALPHABETICAL_DESC");
        viewAlphabeticalDesc.setOnClickListener(clickListenerSortItem);

        View ivClose = findViewById(R.id.ivClose);
        // The close icon is wired only if the layout has one.
        if (ivClose != null)
            ivClose.setOnClickListener(view -> dismiss());
    }

    /* FUNCTIONS */

    public void display(String selectedSort, ISheetSort listener) {
        this.selectedSort = selectedSort == null ? "" : selectedSort;
        this.listener = listener;
        // Each time the sheet shows, it is forced to its fully expanded state.
        this.setOnShowListener(dialog -> {
            FrameLayout sheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (sheet != null)
                BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        switch (this.selectedSort) {
            case "NONE":
                ((ImageView) Objects.requireNonNull(viewNone.findViewById(R.id.ivSortItemIcon))).setImageResource(R.drawable.option_on);
                break;

            case "ALPHABETICAL_ASC":
                ((ImageView) Objects.requireNonNull(viewAlphabeticalAsc.findViewById(R.id.ivSortItemIcon))).setImageResource(R.drawable.option_on);
                break;

            case "ALPHABETICAL_DESC":
                ((ImageView) Objects.requireNonNull(viewAlphabeticalDesc.findViewById(R.id.ivSortItemIcon))).setImageResource(R.drawable.option_on);
                break;

            // An unrecognised value leaves every row unmarked.
            default:
                break;
        }

        show();
    }

    /**
     * Dismisses first, then tells the listener; an empty choice is passed as null.
     */
    private void apply() {
        dismiss();
        if (listener != null)
            listener.onShow(selectedSort.equalsIgnoreCase("") ? null : selectedSort);
    }

    /* CLICK LISTENERS - sort click */

    protected final View.OnClickListener clickListenerSortItem = view -> sortItemClick(view, (String) view.getTag());

    protected void sortItemClick(View view, String selectedSort) {
        // Turns every row in llDetails off before marking the tapped one, so only the tapped row
        // shows as on.
        for (int c = 0; c < llDetails.getChildCount(); c++)
            ((ImageView) Objects.requireNonNull(llDetails.getChildAt(c).findViewById(R.id.ivSortItemIcon))).setImageResource(R.drawable.option_off);
        ((ImageView) Objects.requireNonNull(view.findViewById(R.id.ivSortItemIcon))).setImageResource(R.drawable.option_on);

        this.selectedSort = selectedSort;
        apply();
    }

    /* INTERFACES */

    public interface ISheetSort {
        /**
         * Receives the chosen tag, or null when the choice is empty.
         */
        void onShow(String sort);

        void onDismissed();
    }
}
