/*
 * Shows a failure sheet whose OK button dismisses it and asks the caller to make contact through
 * onContactMe. Any dismissal reports onDismissed, and both the screen view and the OK tap are
 * recorded under the same event names that the error sheet uses.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.element;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;

public class BottomSheetDialogSumsubFail extends BottomSheetBase {

    public interface IBottomSheetDialogSumsubFail {
        void onContactMe();

        void onDismissed();
    }

    private IBottomSheetDialogSumsubFail listener = null;

    public BottomSheetDialogSumsubFail(Context context) {
        super(context, R.style.BottomSheetDialogDefaultTheme);
        setContentView(R.layout.sheet_eoa_sumsub_fail);
        loadComponents();
        initialize();
    }

    private void loadComponents() {
        TextView btnOk = findViewById(R.id.btnOk);

        if (btnOk != null) {
            btnOk.setOnClickListener(clickListenerOk);
        }
    }

    private void initialize() {
        View ivSheetClose = findViewById(R.id.ivSheetClose);

        if (ivSheetClose != null) {
            ivSheetClose.setOnClickListener(view -> dismiss());
        }
    }

    public void display(IBottomSheetDialogSumsubFail listener) {
        this.listener = listener;

        // Runs on every dismissal, including the one caused by OK, so an OK tap leads to both
        // onContactMe and onDismissed. A null listener is allowed here.
        setOnDismissListener(dialogInterface -> {
            if (this.listener != null) {
                this.listener.onDismissed();
            }
        });

        show();

        Analytics.with(getContext()).screen("EOA - Sumsub Fail");
    }

    private final OnSingleClickListener clickListenerOk = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onOkClick();
        }
    };

    /**
     * Dismisses first and then asks the caller to make contact, skipping the callback when no
     * listener is set.
     */
    private void onOkClick() {
        dismiss();

        if (listener != null) {
            listener.onContactMe();
        }

        Analytics.with(getContext()).track("EOA - Sumsub Fail Confirmed");
    }
}
