/*
 * Shows a bottom sheet, styled with the app's bottom sheet dialog theme, that offers to close it
 * or to update CPR details. The caller passes a listener through display, which then shows the
 * sheet. The update button dismisses the sheet and then notifies that listener, while the close
 * icon only dismisses.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.element;

import android.content.Context;
import android.view.View;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class BottomSheetCprUpdate extends BottomSheetBase {
    private View ivClose;
    private IBottomSheetDialogCprUpdate listener;

    public BottomSheetCprUpdate(Context context) {
        super(context, R.style.AppBottomSheetDialogTheme);
        setContentView(R.layout.sheet_eoa_cpr_update);
        loadComponents();
        initialize();
    }

    private void loadComponents() {
        ivClose = findViewById(R.id.ivClose);
    }

    private void initialize() {
        // Close
        ivClose.setOnClickListener(v -> dismiss());

        // Update details
        findViewById(R.id.btnUpdateDetails).setOnClickListener(clickListenerUpdate);
    }

    /**
     * The listener is stored before show so the update button can reach it; with a null listener
     * the sheet simply closes without notifying anyone.
     */
    public void display(IBottomSheetDialogCprUpdate listener) {
        this.listener = listener;
        show();

    }

    private final OnSingleClickListener clickListenerUpdate = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            updateClicked();
        }
    };

    private void updateClicked() {
        // Dismiss
        dismiss();

        // Alert
        if (listener != null) {
            listener.onUpdateDetails();
        }
    }

    /**
     * Listener notified when the user asks to update the CPR details
     */
    public interface IBottomSheetDialogCprUpdate {
        void onUpdateDetails();
    }
}
