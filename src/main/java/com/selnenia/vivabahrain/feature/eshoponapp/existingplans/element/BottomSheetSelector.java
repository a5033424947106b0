/*
 * Shows a bottom sheet dialog for one existing plan: a header with the number stripped of its
 * code, the add-on device contracts and accessory contracts that are still running, an optional
 * message inflated from a layout the caller passes in, and one action button. The constructor sets
 * the content view, caches the action button and wires the close icon, so it must run before
 * display(). display() fills every section and then shows the sheet. The device and accessory
 * lists are cleared before they are refilled, and so is the message container when a message
 * layout is given. The action button and the message's clickable view both dismiss the sheet after
 * calling the caller's listener.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.existingplans.element;

import android.content.Context;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.eshoponapp.model.ExistingPlan;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Date;

/**
 * Only the action button is cached in a field, because enableActionButton and disableActionButton
 * restyle it on every display() call.
 */
public class BottomSheetSelector extends BottomSheetBase {
    private Button btnAct;

    public BottomSheetSelector(Context context) {
        super(context);
        // The layout must be set before loadComponents and initialize, since both look up views
        // inside it.
        setContentView(R.layout.sheet_existing_plans_selector);
        loadComponents();
        initialize();
    }

    private void loadComponents(){
        this.btnAct = this.findViewById(R.id.btnAct);
    }

    private void initialize() {
        this.findViewById(R.id.ivClose).setOnClickListener(clickListenerClose);
    }

    public void display(final ExistingPlan existingPlan,
                        final int actTextRes, final View.OnClickListener actListener,
                        @LayoutRes int layoutRes, View.OnClickListener listener, Spannable spannable){
        // The plan is stored on the button because enableActionButton passes btnAct itself to the
        // caller's listener, which can read the plan back through getTag().
        this.btnAct.setTag(existingPlan);
        // A null action listener shows the button in its disabled style, with the same text and no
        // click handler.
        if(actListener!=null) {
            this.enableActionButton(actTextRes,actListener);
        }else{
            this.disableActionButton(actTextRes);
        }

        String msisdn = existingPlan.getMsisdn();
        msisdn = Environment.removeCodeFromMsisdn(msisdn);
        String header = String.format(this.getContext().getString(R.string.ep_contracts_under_plan), msisdn);
        ((TextView) this.findViewById(R.id.txtHeader)).setText(header);

        // Both limit notices are hidden on every call, so nothing shown by an earlier call stays
        // visible.
        this.findViewById(R.id.viewMaxContractsReached).setVisibility(View.GONE);
        this.findViewById(R.id.viewMaxDevicesReached).setVisibility(View.GONE);
        this.displayAssociatedDevices(existingPlan);
        this.displayAssociatedAccessories(existingPlan);
        // -1 means no message layout; for example, layoutRes = -1 skips inflation and hides the
        // separator instead.
        if(layoutRes != -1){
            View view = LayoutInflater.from(this.getContext()).inflate(layoutRes, null);
            LinearLayout msgLayout = this.findViewById(R.id.llMessage);
            // Clearing first keeps a repeated display() from stacking message views from earlier
            // calls.
            msgLayout.removeAllViews();
            ((TextView) view.findViewById(R.id.txtDescription)).setText(spannable);
            msgLayout.addView(view);

            if(listener!=null){
                View viewClick = view.findViewById(R.id.viewClick);
                // If the inflated layout has no viewClick, nothing is wired and the message cannot
                // be clicked; otherwise the click reaches the caller's listener and then dismisses
                // the sheet.
                if(viewClick!=null) viewClick.setOnClickListener(v->{
                    listener.onClick(viewClick);
                    this.dismiss();
                });
            }

            // Second copy of the message view, added but kept invisible
            View viewFlipper = LayoutInflater.from(this.getContext()).inflate(layoutRes, null);
            ((TextView) viewFlipper.findViewById(R.id.txtDescription)).setText(spannable);
            msgLayout.addView(viewFlipper);
            // INVISIBLE keeps the copy's space in the layout, unlike GONE.
            viewFlipper.setVisibility(View.INVISIBLE);
        }else{
            this.findViewById(R.id.viewSeperator).setVisibility(View.INVISIBLE);
        }

        // The listener is registered before show() so that it runs for this show and forces the
        // sheet to open fully expanded.
        this.setOnShowListener(dialog -> {
            FrameLayout bottomSheet = this.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if(bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        this.show();
    }

    private void displayAssociatedDevices(ExistingPlan existingPlan){
        LinearLayout llDevices = this.findViewById(R.id.llDevices);
        llDevices.removeAllViews();
        int total = 0;
        // Each contract's end date is parsed with the dd/MM/yyyy pattern and compared with the
        // current time, so any contract whose end is not later than now is skipped.
        for(ExistingPlan.AddonContract addonContract : existingPlan.getAddonContracts()){
            boolean contractActive = Environment.getDateAsLong(addonContract.getContractEndDate(), "dd/MM/yyyy") > new Date().getTime();
            if(!contractActive){
                continue;
            }
            // A contract with no associated device adds no row and does not count toward the
            // total.
            if(addonContract.getAssociatedDevice()!=null){
                View view = displayAssociatedDevice(existingPlan,addonContract);
                if(view!=null){
                    llDevices.addView(view);
                    total++;
                }
            }
        }
        if(total>0) {
            String msg = "";
            // The count picks the wording; for example, three active devices format the plural
            // string with 3, while exactly one uses the singular string with no number.
            if(total>1){
                msg = String.format(this.getContext().getString(R.string.ep_multiple_devices),total);
            }else{
                msg = this.getContext().getString(R.string.ep_one_device);
            }
            ((TextView)this.findViewById(R.id.txtDevices)).setText(msg);
            this.findViewById(R.id.txtDevices).setVisibility(View.VISIBLE);
            llDevices.setVisibility(View.VISIBLE);
        } else{
            this.findViewById(R.id.txtDevices).setVisibility(View.GONE);
            llDevices.setVisibility(View.GONE);
        }
    }

    private View displayAssociatedDevice(ExistingPlan existingPlan,ExistingPlan.AddonContract addonContract){
        // Rows are inflated with a null parent, so the caller adds them to llDevices.
        View view = this.getLayoutInflater().inflate(R.layout.view_exisiting_plan_selector_item, null);
        ((TextView) view.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode("\uf2f5"));
        ((TextView) view.findViewById(R.id.txtTitle)).setText(addonContract.getAssociatedDevice().getProductDescription());
        view.setVisibility(View.VISIBLE);
        String msg;
        // Without a price, the description uses the duration-only string with the literal 2 as its
        // argument and not the contract's own duration.
        if(addonContract.getAssociatedDevice().getAdjustedListPrice()==null) {
            msg = this.getContext().getString(R.string.ep_contracts_under_plan_duration, 2);
            ((TextView) view.findViewById(R.id.txtDescription)).setText(msg);
        }else{
            // stripTrailingZeros can leave a negative scale, which prints with an exponent (100.00
            // becomes 1E+2); formatBigDecimal is called with 2, and toPlainString prints the
            // result without exponent notation.
            String price = Environment.formatBigDecimal(addonContract.getAssociatedDevice().getAdjustedListPrice().stripTrailingZeros(),2).toPlainString();
            msg = this.getContext().getString(R.string.ep_contracts_under_plan_price_and_duration,price,addonContract.getContractDuration());
            ((TextView) view.findViewById(R.id.txtDescription)).setText(msg);
        }

        return view;
    }

    private void displayAssociatedAccessories(ExistingPlan existingPlan){
        LinearLayout llAccessories = this.findViewById(R.id.llAccessories);
        llAccessories.removeAllViews();
        int total = 0;
        // This follows the same filter, count and label rules as displayAssociatedDevices, but it
        // has no null-device check, so every active accessory entry adds a row.
        for(ExistingPlan.CollectedAccessoryDetails collectedAccessoryDetails : existingPlan.getCollectedAccessoriesDetails()){
            boolean contractActive = Environment.getDateAsLong(collectedAccessoryDetails.getContractEndDate(), "dd/MM/yyyy") > new Date().getTime();
            if(!contractActive){
                continue;
            }
            View view = displayAssociatedAccessory(existingPlan,collectedAccessoryDetails);
            if(view!=null){
                llAccessories.addView(view);
                total++;
            }
        }
        if(total>0) {
            String msg = "";
            if(total>1){
                msg = String.format(this.getContext().getString(R.string.ep_multiple_accessories),total);
            }else{
                msg = this.getContext().getString(R.string.ep_one_accessory);
            }
            ((TextView)this.findViewById(R.id.txtAccessories)).setText(msg);
            this.findViewById(R.id.txtAccessories).setVisibility(View.VISIBLE);
            llAccessories.setVisibility(View.VISIBLE);
        } else{
            this.findViewById(R.id.txtAccessories).setVisibility(View.GONE);
            llAccessories.setVisibility(View.GONE);
        }
    }

    private View displayAssociatedAccessory(ExistingPlan existingPlan,ExistingPlan.CollectedAccessoryDetails collectedAccessoryDetails){
        View view = this.getLayoutInflater().inflate(R.layout.view_exisiting_plan_selector_item, null);
        ((TextView) view.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode("\uf2b7"));
        ((TextView) view.findViewById(R.id.txtTitle)).setText(collectedAccessoryDetails.getProductDescription());
        view.setVisibility(View.VISIBLE);
        String msg;
        // As for devices, a missing price falls back to the duration-only string with the literal
        // 2.
        if(collectedAccessoryDetails.getAdjustedListPrice()==null) {
            msg = this.getContext().getString(R.string.ep_contracts_under_plan_duration, 2);
            ((TextView) view.findViewById(R.id.txtDescription)).setText(msg);
        }else{
            String price = Environment.formatBigDecimal(collectedAccessoryDetails.getAdjustedListPrice().stripTrailingZeros(),2).toPlainString();
            msg = this.getContext().getString(R.string.ep_contracts_under_plan_price_and_duration,price,collectedAccessoryDetails.getContractDuration());
            ((TextView) view.findViewById(R.id.txtDescription)).setText(msg);
        }

        return view;
    }

    /**
     * Set on the close icon in initialize(); a click passes through closeClicked and dismisses the
     * sheet.
     */
    private final OnSingleClickListener clickListenerClose = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            closeClicked();
        }
    };

    private void closeClicked(){
        this.dismiss();
    }

    private void disableActionButton(int txtPlanAction){
        this.btnAct.setText(txtPlanAction);
        this.btnAct.setBackgroundResource(R.drawable.button_disabled);
        this.btnAct.setTextColor(ContextCompat.getColor(this.btnAct.getContext(), R.color.colorsubtext));
        // Removing the listener makes the disabled button inert, because only the background and
        // text colour mark it as disabled.
        this.btnAct.setOnClickListener(null);
    }

    private void enableActionButton(int txtPlanAction, View.OnClickListener listener){
        this.btnAct.setText(txtPlanAction);
        this.btnAct.setBackgroundResource(R.drawable.rippleeffectbuttonhollowpinktransparent);
        this.btnAct.setTextColor(ContextCompat.getColor(this.btnAct.getContext(), R.color.colorlink));
        // The wrapper calls the caller's listener with btnAct so the tagged plan can be read, and
        // only then dismisses the sheet.
        this.btnAct.setOnClickListener(v->{
            listener.onClick(this.btnAct);
            this.dismiss();
        });
    }
}
