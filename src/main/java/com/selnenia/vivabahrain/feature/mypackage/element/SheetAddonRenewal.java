/*
 * Bottom sheet that asks the user to confirm renewing an active add-on. The constructor sets the
 * layout and wires the buttons, and display stores the callback, fills in the price text and shows
 * the sheet. Renew dismisses the sheet and then calls the callback, while cancel and the header
 * close button only dismiss it.
 */
package com.selnenia.vivabahrain.feature.mypackage.element;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonActive;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

import java.math.BigDecimal;

public class SheetAddonRenewal extends BottomSheetBase {

    public interface ISheetAddonRenewal {
        void onRenew();
    }

    /**
     * Set by display and null until then, so a renew tap before display only dismisses.
     */
    private ISheetAddonRenewal listener;

    public SheetAddonRenewal(Context context) {
        super(context);
        initializeLayout();

        OnSingleClickListener renewClickListener = new OnSingleClickListener() {
            @Override
            public void onPerformClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onRenew();
                }
            }
        };
        this.findViewById(R.id.btnRenew).setOnClickListener(renewClickListener);

        OnSingleClickListener cancelClickListener = new OnSingleClickListener() {
            @Override
            public void onPerformClick(View v) {
                dismiss();
            }
        };
        this.findViewById(R.id.btnCancel).setOnClickListener(cancelClickListener);
        this.findViewById(R.id.ivHeaderClose).setOnClickListener((view) -> {
            dismiss();
        });
    }

    /**
     * Called from the constructor before any findViewById, so a subclass's layout must keep the
     * same view ids.
     */
    protected void initializeLayout() {
        setContentView(R.layout.sheet_my_package_renew_addon);
    }

    public void display(StcAddonActive stcAddonActive, ISheetAddonRenewal listener) {
        this.listener = listener;

        BigDecimal decimal = BigDecimal.valueOf(stcAddonActive.getPrice());

        // Trailing zeros are stripped before formatBigDecimal with 2, and toPlainString keeps the
        // price out of scientific notation.
        String fullString = String.format(this.getContext().getString(R.string.my_package_addon_confirm_renew_desc), Environment.formatBigDecimal(decimal.stripTrailingZeros(),2).toPlainString());
        // The emphasized span runs from the first "BD " to the end of the message.
        int fontCustomStartIndex = fullString.indexOf("BD ");
        int fontCustomEndIndex = fullString.length();

        Spannable spannable = new SpannableString(fullString);
        Typeface font = null;
        try {
            font = Typeface.createFromAsset(getContext().getResources().getAssets(), "fonts/stcforward_bold.ttf");
            // StyleSpan takes only a style constant, so the loaded font passes just its style
            // flag; if loading the asset throws, plain bold is applied instead.
            spannable.setSpan(new StyleSpan(font.getStyle()), fontCustomStartIndex, fontCustomEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            spannable.setSpan(new StyleSpan(Typeface.BOLD), fontCustomStartIndex, fontCustomEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView txtDesc = this.findViewById(R.id.txtDesc);
        txtDesc.setText(spannable);

        show();
    }

}
