/*
 * Bottom sheet for picking one of four current line types, each shown by a ViewSTSLineType filled
 * from ControllerSTS's switch-from lines by fixed index. Clicking a row first marks that row
 * inside ViewSTSLineType's click wrapper; clickListenerOption then records the row's Line and
 * clears the other three, which keeps at most one row marked. display preselects the row whose
 * type code matches, stores the listener and shows the sheet expanded. Continue passes the current
 * selectedLine to the listener and dismisses.
 */
package com.selnenia.vivabahrain.feature.switchtostc.ui.view;

import android.content.Context;
import android.view.View;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.feature.switchtostc.controller.ControllerSTS;
import com.selnenia.vivabahrain.feature.switchtostc.model.Line;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Objects;

public class SheetCurrentLineTypes extends BottomSheetBase {
    public interface ILineTypesListener {
        public void onSelectLinetype(Line linetype);
    }

    /**
     * Both stay null until display supplies a listener and a row is chosen or preselected, so
     * Continue passes null if no row was ever selected.
     */
    private ILineTypesListener listener     = null;
    private Line               selectedLine = null;

    /**
     * Reports before dismissing. The header close button dismisses without reporting anything.
     */
    private final View.OnClickListener clickListenerSelect = v -> {
        if (listener != null) {
            listener.onSelectLinetype(selectedLine);
        }

        dismiss();
    };

    /**
     * The clicked row has already marked itself in its click wrapper, so this listener only
     * records the Line and clears the others; the equals checks keep the clicked row marked.
     */
    private final View.OnClickListener clickListenerOption = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // mark the selected line as selected
            selectedLine = ((ViewSTSLineType) v).getLine();

            // remove selection from others
            if (!viewFiber.equals(v)) {
                viewFiber.removeSelection();
            }

            if (!viewBroadband.equals(v)) {
                viewBroadband.removeSelection();
            }

            if (!viewPostpaidVoice.equals(v)) {
                viewPostpaidVoice.removeSelection();
            }

            if (!viewPrepaidVoice.equals(v)) {
                viewPrepaidVoice.removeSelection();
            }
        }
    };

    private ViewSTSLineType viewFiber;
    private ViewSTSLineType viewBroadband;
    private ViewSTSLineType viewPostpaidVoice;
    private ViewSTSLineType viewPrepaidVoice;

    public SheetCurrentLineTypes(Context context) {
        super(context);

        // The content must be set before loadComponents, because findViewById looks up the rows in
        // this layout.
        setContentView(R.layout.sheet_sts_current_line_type);

        loadComponents();

        initialize();
    }

    private void loadComponents() {
        viewFiber         = findViewById(R.id.viewFiber);
        viewBroadband     = findViewById(R.id.viewBroadband);
        viewPostpaidVoice = findViewById(R.id.viewPostpaidVoice);
        viewPrepaidVoice  = findViewById(R.id.viewPrepaidVoice);
    }

    private void initialize() {
        // set click listeners
        Objects.requireNonNull(this.<View>findViewById(R.id.ivHeaderClose)).setOnClickListener(v -> dismiss());

        // get switch from lines
        ArrayList<Line> switchFromLines = ControllerSTS.getInstance().getSwitchFromLines(getContext());

        // set line types info
        viewFiber.setLineTypeInfo(switchFromLines.get(0));
        // Indexes 0 to 3 map to the fiber, broadband, postpaid voice and prepaid voice rows. The
        // list must therefore hold at least four lines in that order, or get throws
        // IndexOutOfBoundsException.
        viewBroadband.setLineTypeInfo(switchFromLines.get(1));
        viewPostpaidVoice.setLineTypeInfo(switchFromLines.get(2));
        viewPrepaidVoice.setLineTypeInfo(switchFromLines.get(3));

        // set on click listeners
        viewFiber.setOnClickListener(clickListenerOption);
        viewBroadband.setOnClickListener(clickListenerOption);
        viewPostpaidVoice.setOnClickListener(clickListenerOption);
        viewPrepaidVoice.setOnClickListener(clickListenerOption);

        // next click listener
        findViewById(R.id.btnContinue).setOnClickListener(clickListenerSelect);
    }

    public void display(String selectedTypeCode, ILineTypesListener listener) {
        // The listener is replaced on each call. Only the first row whose type code equals
        // selectedTypeCode is marked. If no code matches, no row is preselected. Rows are not
        // cleared here, so a row marked earlier stays marked.
        this.listener = listener;

        // auto-select the current selected item
        if (viewFiber.getLine().getTypeCode().equals(selectedTypeCode)) {
            selectedLine = viewFiber.getLine();
            viewFiber.setSelected();
        }
        else if (viewBroadband.getLine().getTypeCode().equals(selectedTypeCode)) {
            selectedLine = viewBroadband.getLine();
            viewBroadband.setSelected();
        }
        else if (viewPostpaidVoice.getLine().getTypeCode().equals(selectedTypeCode)) {
            selectedLine = viewPostpaidVoice.getLine();
            viewPostpaidVoice.setSelected();
        }
        else if (viewPrepaidVoice.getLine().getTypeCode().equals(selectedTypeCode)) {
            selectedLine = viewPrepaidVoice.getLine();
            viewPrepaidVoice.setSelected();
        }

        // expand
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        // show sheet
        this.show();
    }
}
