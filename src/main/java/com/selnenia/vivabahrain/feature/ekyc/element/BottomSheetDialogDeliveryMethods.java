/*
 * Bottom sheet that lists delivery methods as selectable rows with a price label and reports the
 * chosen one through IBottomSheetDialogDeliveryMethods. display rebuilds the rows, preselects one
 * by calling the row click listener directly, expands the sheet to full screen and shows it. A row
 * click stores its DeliveryMethod, marks its option icon and enables Continue. Continue then
 * dismisses the sheet and passes the stored method on. The close icon instead dismisses and calls
 * onDismissed.
 */
package com.selnenia.vivabahrain.feature.ekyc.element;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc.model.DeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.math.BigDecimal;
import java.util.ArrayList;

public class BottomSheetDialogDeliveryMethods extends BottomSheetBase {

    private Button btnContinue;
    private LinearLayout llDeliveryMethods;

    /**
     * Continue is enabled only inside deliveryMethodClick, which also sets this field, so
     * onContinue receives the method clicked last.
     */
    private DeliveryMethod selectedDeliveryMethod = null;

    //region private dialog listeners
    private final View.OnClickListener clickListenerDeliveryMethod = view ->
            deliveryMethodClick(view, (DeliveryMethod) view.getTag());
    //endregion

    //region private member items

    private final View.OnClickListener clickListenerContinue = view-> continueClick();

    private IBottomSheetDialogDeliveryMethods listener = null;
    //endregion

    public BottomSheetDialogDeliveryMethods(@NonNull Context context) {
        super(context, R.style.BottomSheetDialogDefaultTheme);
        setContentView(R.layout.sheet_ekyc_deliverymethods);
        loadComponents();
        initialize();
    }

    private void loadComponents() {
        this.btnContinue = findViewById(R.id.btnContinue);
        this.llDeliveryMethods = findViewById(R.id.llDeliveryMethods);
    }

    private void initialize() {
        disableButtonContinue();
        View viewClose = findViewById(R.id.ivSheetClose);
        if (viewClose != null) {
            viewClose.setOnClickListener(view -> {
                // In this class only this close path calls onDismissed; continueClick reports
                // onContinue instead.
                dismiss();
                if (this.listener != null)
                    this.listener.onDismissed();
            });
        }
    }

    public void display(Order order, ArrayList<DeliveryMethod> deliveryMethods, IBottomSheetDialogDeliveryMethods listener) {
        LinearLayout llDeliveryMethods = this.findViewById(R.id.llDeliveryMethods);
        // Without the container the method returns before storing the listener or showing
        // anything.
        if (llDeliveryMethods == null)
            return;
        this.listener = listener;
        // Existing rows are cleared and Continue is disabled, so a repeated display starts with no
        // selection.
        llDeliveryMethods.removeAllViews();
        disableButtonContinue();
        View viewSelect = null, viewDefault = null;
        for (DeliveryMethod deliveryMethod : deliveryMethods) {
            View view = getDeliveryMethodView(deliveryMethod);
            if (viewDefault == null)
                viewDefault = view;
            llDeliveryMethods.addView(view);
            // With no order, or no method on it, any row named "bullet" (in any case) is clicked;
            // otherwise the row whose name matches the order's method, ignoring case, is clicked.
            // Each match calls the click listener directly, so if several rows match, the last one
            // ends up stored.
            if (order == null || order.getDeliveryMethod() == null) {
                if (deliveryMethod.getName().equalsIgnoreCase("bullet")) {
                    viewSelect = view.findViewById(R.id.llDeliveryMethod);
                    this.clickListenerDeliveryMethod.onClick(viewSelect);
                }
            }
            else if (order.getDeliveryMethod().getName().equalsIgnoreCase(deliveryMethod.getName())) {
                viewSelect = view.findViewById(R.id.llDeliveryMethod);
                this.clickListenerDeliveryMethod.onClick(viewSelect);
            }
        }
        // When nothing matched, the first row is selected; for example, an order whose method is
        // not in the list falls back to the first listed method. With an empty list neither branch
        // runs and Continue stays disabled.
        if (viewSelect == null && viewDefault != null) {
            this.clickListenerDeliveryMethod.onClick(viewDefault.findViewById(R.id.llDeliveryMethod));
        }
        // The peek height at screen height plus the expanded state open the sheet fully, and the
        // show listener stretches its container to the display height.
        getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);
        this.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        this.setOnShowListener(dialog -> {
            FrameLayout bottomSheet = this.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                layoutParams.height = Resources.getSystem().getDisplayMetrics().heightPixels;
                bottomSheet.setLayoutParams(layoutParams);
            }
        });
        show();
    }

    private View getDeliveryMethodView(DeliveryMethod deliveryMethod) {
        View view = getLayoutInflater().inflate(R.layout.item_ekyc_deliverymethod, null);
        ((TextView) view.findViewById(R.id.txtTitleDeliveryMethod)).setText(deliveryMethod.getTitle());
        ((TextView) view.findViewById(R.id.txtSubitleDeliveryMethod)).setText(deliveryMethod.getSubTitle());
        String price = deliveryMethod.getPrice();
        // Prices are parsed as BigDecimal. "0" or "0.000" shows the free label, and "1.5" shows
        // "+BHD " followed by the formatted amount. Text that does not parse is shown unchanged
        // because the exception is ignored.
        try {
            BigDecimal priceNum = new BigDecimal(price);
            if (priceNum.doubleValue() == 0) {
                price = getContext().getResources().getString(R.string.ekyc_deliverymethods_free);
            }
            else {
                price = "+BHD " + Environment.formatBigDecimal(priceNum);
            }
        }catch (Exception ex) {

        }
        ((TextView) view.findViewById(R.id.txtDeliveryMethodPrice)).setText(price);
        // The row's tag carries its DeliveryMethod, which clickListenerDeliveryMethod casts back
        // when the row is tapped.
        view.findViewById(R.id.llDeliveryMethod).setTag(deliveryMethod);
        view.findViewById(R.id.llDeliveryMethod).setOnClickListener(this.clickListenerDeliveryMethod);
        return view;
    }

    private void disableButtonContinue() {
        this.btnContinue.setBackgroundResource(R.drawable.button_disabled);
        this.btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        // Removing the listener makes the disabled look real: taps do nothing until a method is
        // selected.
        this.btnContinue.setOnClickListener(null);
    }

    private void enableButtonContinue() {
        this.btnContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
        this.btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        this.btnContinue.setOnClickListener(this.clickListenerContinue);
    }

    private void deliveryMethodClick(View view, DeliveryMethod deliveryMethod) {
        // Enables Continue, turns the clicked row's icon on and stores its method. It then walks
        // the container's children and turns the icon off on each child that is not the clicked
        // view and carries a tag.
        enableButtonContinue();
        ((ImageView) view.findViewById(R.id.ivIconDeliveryMethod)).setImageResource(R.drawable.option_on);
        this.selectedDeliveryMethod = deliveryMethod;
        for (int ind = 0; ind < llDeliveryMethods.getChildCount(); ind++) {
            if (!view.equals(llDeliveryMethods.getChildAt(ind))) {
                if (llDeliveryMethods.getChildAt(ind).getTag() != null) {
                    ((ImageView) llDeliveryMethods.getChildAt(ind).findViewById(R.id.ivIconDeliveryMethod)).setImageResource(R.drawable.option_off);
                }
            }
        }
    }

    private void continueClick() {
        // Dismisses first, then hands the stored selection to the listener if one was given.
        dismiss();
        if (this.listener != null)
            this.listener.onContinue(this.selectedDeliveryMethod);
    }

    public interface IBottomSheetDialogDeliveryMethods {
        void onContinue(DeliveryMethod deliveryMethod);

        void onDismissed();
    }
}
