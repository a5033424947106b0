/*
 * Bottom sheet with two options: buy or renew an add-on, or recharge. The choice is reported to a
 * listener. The constructor sets the layout and wires the close icon. display stores the listener,
 * wires both option rows and shows the sheet. Each option dismisses the sheet before calling the
 * listener.
 */
package com.selnenia.vivabahrain.feature.accountsummary.element;

import android.content.Context;
import android.view.View;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class SheetAccSumPrepaidRecharge extends BottomSheetBase {

    private ISheetPrepaidRecharge listener;

    public SheetAccSumPrepaidRecharge(Context context) {
        super(context);

        // The content must be set before the findViewById below, or the close icon lookup finds
        // nothing.
        initializeLayout();

        findViewById(R.id.ivHeaderClose).setOnClickListener(view -> dismiss());
    }

    public interface ISheetPrepaidRecharge {
        void onBuyRenewAddon();
        void onRecharge();
    }

    /**
     * Runs from the constructor, so an override runs before subclass fields are set. Its layout
     * must still contain ivHeaderClose, viewAddonRecharge and viewRecharge, and each row needs a
     * viewClick child.
     */
    protected void initializeLayout() {
        setContentView(R.layout.sheet_acc_sum_prepaid_recharge);
    }

    public void display(ISheetPrepaidRecharge listener) {
        this.listener = listener;

        // Both rows reuse the inner id viewClick, so each lookup is scoped to its row first.
        findViewById(R.id.viewAddonRecharge).findViewById(R.id.viewClick).setOnClickListener(clickListenerBuyRenewAddon);
        findViewById(R.id.viewRecharge).findViewById(R.id.viewClick).setOnClickListener(clickListenerRecharge);

        show();
    }

    private final OnSingleClickListener clickListenerBuyRenewAddon = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            dismiss();
            // Guards against display having been called with a null listener.
            if(listener != null) {
                listener.onBuyRenewAddon();
            }
        }
    };

    private final OnSingleClickListener clickListenerRecharge = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            dismiss();
            if(listener != null) {
                listener.onRecharge();
            }
        }
    };
}
