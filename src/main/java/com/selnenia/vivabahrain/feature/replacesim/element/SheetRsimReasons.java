/*
 * A bottom sheet that lets the user pick one of four SIM replacement reasons and reports the
 * choice through IReasonsListener. Each reason row carries its code as a view tag. Tapping a row
 * passes that tag to selectOption, which turns on the matching row's indicator and remembers the
 * code in selectedOptionCode. display must be called to seed the selection, store the listener and
 * show the sheet. Pressing Select then turns the stored code into its localized label with
 * getOption and hands both to the listener before dismissing.
 */
package com.selnenia.vivabahrain.feature.replacesim.element;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Objects;

public class SheetRsimReasons extends BottomSheetBase {

    // Interfaces
    public interface IReasonsListener {
        /**
         * reason is the localized label and code is the value held in the row tag.
         */
        void onSelectReason(String reason, String code);
    }

    // Events
    private IReasonsListener listener = null;
    /**
     * Null until display runs; after that it holds the code of the last option chosen.
     */
    private String selectedOptionCode = null;

    // Click Listeners
    private final View.OnClickListener clickListenerSelect = view -> {
        // The listener is optional, and with none set the sheet still dismisses. getOption would
        // fail on a null code, so Select relies on display having set selectedOptionCode first.
        if (listener != null) listener.onSelectReason(getOption(selectedOptionCode), selectedOptionCode);
        dismiss();
    };
    /**
     * The row's tag is its code, so all four rows can share this one listener.
     */
    private final View.OnClickListener clickListenerSelection = view -> selectOption((String) view.getTag());

    public SheetRsimReasons(Context context) {
        super(context);

        // Set View
        setContentView(R.layout.sheet_rsim_reasons);

        // Initialize Components
        loadComponents();
        // initialize looks views up, so it must run after setContentView.
        initialize();
    }

    private void loadComponents() {
    }

    private void initialize() {
        // Wire Components to Listeners
        ((View) Objects.requireNonNull(findViewById(R.id.ivSheetClose))).setOnClickListener(view -> dismiss());

        // Components
        View viewLost = findViewById(R.id.viewLost);
        View viewDamaged = findViewById(R.id.viewDamaged);
        View viewStolen = findViewById(R.id.viewStolen);
        View viewUpgrade = findViewById(R.id.viewUpgrade);

        // Set Texts
        ((TextView) viewLost.findViewById(R.id.txtReason)).setText(R.string.rsim_replace_reason_lost);
        ((TextView) viewDamaged.findViewById(R.id.txtReason)).setText(R.string.rsim_replace_reason_damaged);
        ((TextView) viewStolen.findViewById(R.id.txtReason)).setText(R.string.rsim_replace_reason_stolen);
        ((TextView) viewUpgrade.findViewById(R.id.txtReason)).setText(R.string.rsim_replace_reason_upgrade);

        // Other Settings
        viewLost.setTag(getContext().getString(R.string.rsim_replace_reason_code_lost));
        // These codes come from string resources, while selectOption and getOption compare against
        // fixed English literals. For the indicator and the label lookup to match, these resources
        // must hold those same literals.
        viewDamaged.setTag(getContext().getString(R.string.rsim_replace_reason_code_damaged));
        viewStolen.setTag(getContext().getString(R.string.rsim_replace_reason_code_stolen));
        viewUpgrade.setTag(getContext().getString(R.string.rsim_replace_reason_code_upgrade));

        viewLost.setOnClickListener(clickListenerSelection);
        viewDamaged.setOnClickListener(clickListenerSelection);
        viewStolen.setOnClickListener(clickListenerSelection);
        viewUpgrade.setOnClickListener(clickListenerSelection);

        findViewById(R.id.btnSelect).setOnClickListener(clickListenerSelect);
    }

    public void display(String selected, final IReasonsListener listener) {
        // A null selection falls back to the Lost code, which also keeps the switch in
        // selectOption from receiving null.
        selected = selected == null ? "Lost" : selected;

        // Set selected Reason
        selectedOptionCode = selected;
        // The indicator is seeded before show, so the sheet opens with the preselected row already
        // on.
        selectOption(selected);

        // Set listener
        this.listener = listener;

        // Expand sheet
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        // Display
        show();
    }

    private void selectOption(String option) {
        ((ImageView) findViewById(R.id.viewLost).findViewById(R.id.ivState)).setImageResource(R.drawable.option_off);
        ((ImageView) findViewById(R.id.viewDamaged).findViewById(R.id.ivState)).setImageResource(R.drawable.option_off);
        ((ImageView) findViewById(R.id.viewStolen).findViewById(R.id.ivState)).setImageResource(R.drawable.option_off);
        ((ImageView) findViewById(R.id.viewUpgrade).findViewById(R.id.ivState)).setImageResource(R.drawable.option_off);

        // All four indicators are reset first, so at most one can be on. The switch is
        // case-sensitive, unlike getOption. A code matching none of the cases leaves every row
        // off, but it is still stored below.
        switch (option) {
            case "Lost":
                ((ImageView) findViewById(R.id.viewLost).findViewById(R.id.ivState)).setImageResource(R.drawable.option_on);
                break;
            case "Damaged":
                ((ImageView) findViewById(R.id.viewDamaged).findViewById(R.id.ivState)).setImageResource(R.drawable.option_on);
                break;
            case "Stolen":
                ((ImageView) findViewById(R.id.viewStolen).findViewById(R.id.ivState)).setImageResource(R.drawable.option_on);
                break;
            case "Upgrade":
                ((ImageView) findViewById(R.id.viewUpgrade).findViewById(R.id.ivState)).setImageResource(R.drawable.option_on);
                break;
        }

        selectedOptionCode = option;
    }

    /**
     * Maps a localized label back to its code, ignoring case; for example, the text of
     * rsim_replace_reason_stolen returns "Stolen". An unknown label gives an empty string.
     */
    private String getOptionCode(String value) {
        String lost = getContext().getString(R.string.rsim_replace_reason_lost);
        String damaged = getContext().getString(R.string.rsim_replace_reason_damaged);
        String stolen = getContext().getString(R.string.rsim_replace_reason_stolen);
        String upgrade = getContext().getString(R.string.rsim_replace_reason_upgrade);

        if (value.equalsIgnoreCase(lost)) return "Lost";
        else if (value.equalsIgnoreCase(damaged)) return "Damaged";
        else if (value.equalsIgnoreCase(stolen)) return "Stolen";
        else if (value.equalsIgnoreCase(upgrade)) return "Upgrade";
        else return "";
    }

    /**
     * The reverse of getOptionCode, comparing the code without regard to case, so "LOST" and
     * "lost" both return the lost label. Any other code gives an empty string.
     */
    private String getOption(String code) {
        String lost = getContext().getString(R.string.rsim_replace_reason_lost);
        String damaged = getContext().getString(R.string.rsim_replace_reason_damaged);
        String stolen = getContext().getString(R.string.rsim_replace_reason_stolen);
        String upgrade = getContext().getString(R.string.rsim_replace_reason_upgrade);

        if (code.equalsIgnoreCase("lost")) return lost;
        else if (code.equalsIgnoreCase("Damaged")) return damaged;
        else if (code.equalsIgnoreCase("Stolen")) return stolen;
        else if (code.equalsIgnoreCase("Upgrade")) return upgrade;
        else return "";
    }
}
