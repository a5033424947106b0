/*
 * Bottom-sheet dialog that shows a title, a description and one action, all built from a
 * GlobalMessage. The constructor inflates the layout and wires the views, and display then makes
 * the sheet non-cancelable, expanded and visible. When the message has button text, the action
 * dismisses the sheet and finishes the activity stack.
 */
package com.selnenia.vivabahrain.lib;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBaseDialog;
import com.selnenia.vivabahrain.lib.model.GlobalMessage;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Objects;

public class SheetGlobalMessage extends BottomSheetBaseDialog {
    public SheetGlobalMessage(@NonNull Context context, GlobalMessage message) {
        super(context);
        // Must run before initialize, because its findViewById calls need the inflated layout.
        setContentView(R.layout.sheet_lib_global_message);
        loadComponents();
        initialize(message);
    }


    private void initialize(GlobalMessage message) {
        // When button text is given, btnAct finishes the task via onAct. Otherwise btnAct shows OK
        // and, like btnGoBack, dismisses the sheet.
        if(message.getButton() != null && !message.getButton().isEmpty()) {
            ((Button) Objects.requireNonNull(findViewById(R.id.btnAct))).setText(message.getButton());
            ((View) Objects.requireNonNull(findViewById(R.id.btnAct))).setOnClickListener(clickListenerAct);
        }else {
            ((Button) Objects.requireNonNull(findViewById(R.id.btnAct))).setText(R.string.generic_ok);
            ((View) Objects.requireNonNull(findViewById(R.id.btnAct))).setOnClickListener(view -> {
                dismiss();
            });
            ((View) Objects.requireNonNull(findViewById(R.id.btnGoBack))).setOnClickListener(view -> {
                dismiss();
            });
        }
        Objects.requireNonNull((TextView)findViewById(R.id.txtTitle)).setText(message.getTitle());
        Objects.requireNonNull((TextView)findViewById(R.id.txtDescription)).setText(message.getSubTitle());

        // Stops the sheet from being swiped down to close.
        getBehavior().setDraggable(false);
    }

    public void display(){
        setCancelable(false);
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        show();
    }

    private void onAct() {
        // Clearing the dismiss listener first keeps any listener from running during this dismiss.
        setOnDismissListener(null);
        dismiss();
        // finishAffinity ends the activity held by the base dialog and the activities below it in
        // the task that share its affinity.
        activity.finishAffinity();
    }

    private void loadComponents() {
    }

    private final View.OnClickListener clickListenerAct = v -> { onAct(); };
}
