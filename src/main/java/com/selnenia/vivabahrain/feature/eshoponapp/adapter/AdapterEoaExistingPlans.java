/*
 * Builds the swipeable pages that show each of a customer's existing lines: number, admin badge,
 * name, monthly price, up to two active associated devices, an in-cart notice and one action
 * button. instantiateItem inflates one page per plan, fills it in, and picks the action by running
 * the check methods in a fixed order. The action button carries the plan as its tag, and the
 * shared click listeners read that tag back to call the matching IExistingPlanListener method.
 * Pages are plain views, so isViewFromObject and destroyItem work on the view itself.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.eshoponapp.model.ExistingPlan;

import java.util.ArrayList;
import java.util.Date;

public class AdapterEoaExistingPlans extends PagerAdapter {

    /**
     * Opens the cart. It is attached only to the plan message, which is shown when the plan's
     * error reads Already in cart. Every listener here does nothing when no planListener was
     * given.
     */
    private final View.OnClickListener clickListenerOpenCart = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(planListener != null)
                planListener.onOpenCart();
        }
    };

    /**
     * Like the listeners below, reads the plan back from the tag set on the action button, so it
     * relies on setTag having run in instantiateItem.
     */
    private final View.OnClickListener clickListenerSelectSecondDevice = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(planListener != null)
                planListener.onSelectSecondDevice((ExistingPlan) v.getTag());
        }
    };

    private final View.OnClickListener clickListenerSelect = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(planListener != null)
                planListener.onSelectExistingPlan((ExistingPlan) v.getTag());
        }
    };

    /**
     * Calls onMigradeToPlan. It is wired only for prepaid plans that pass checkMigrate.
     */
    private final View.OnClickListener clickListenerMigrate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(planListener != null)
                planListener.onMigradeToPlan((ExistingPlan) v.getTag());
        }
    };

    private final View.OnClickListener clickListenerUpgrade = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(planListener != null)
                planListener.onUpgradeToPlan((ExistingPlan) v.getTag());
        }
    };


    private final Context context;

    /**
     * getCount and instantiateItem read this list directly, so a change to its contents needs
     * notifyDataSetChanged to keep the pager in step.
     */
    ArrayList<ExistingPlan> plans;

    private final IExistingPlanListener planListener;

    /**
     * planListener may be null; clicks are then ignored.
     */
    public AdapterEoaExistingPlans(Context context, ArrayList<ExistingPlan> plans, IExistingPlanListener planListener) {
        super();
        this.context = context;
        this.plans = plans;
        this.planListener = planListener;
    }

    @Override
    public int getCount() {
        return plans.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // ViewPager only asks for positions below getCount, so get stays in range.
        ExistingPlan objExistingPlan = plans.get(position);
        View view = LayoutInflater.from(context).inflate(R.layout.view_eoa_existingplan, container,false);

        // SET NUMBER
        ((TextView) view.findViewById(R.id.txtPlanNumber)).setText(Environment.removeCodeFromMsisdn(objExistingPlan.getMsisdn()));

        // The admin badge uses GONE rather than INVISIBLE, so it takes no space when hidden.
        view.findViewById(R.id.txtPlanNumberAdmin).setVisibility(objExistingPlan.getPlan().isAdmin() ? View.VISIBLE : View.GONE);

        // SET NAME

        ((TextView) view.findViewById(R.id.txtPlanName)).setText(objExistingPlan.getName());

        // SET PRICE

        if (objExistingPlan.getPlan().getMrc() != null && objExistingPlan.getPlan().getMrc().doubleValue() > 0) {

            // Reached only for a non-null MRC above zero; a zero, negative or null MRC shows ---
            // instead.
            String priceBeforeTax = Environment.formatBigDecimal(objExistingPlan.getPlan().getMrc().stripTrailingZeros(),2).toPlainString();
            String fullPriceBeforeTax = context.getString(R.string.eoa_price_unit) + " " + priceBeforeTax + context.getResources().getString(R.string.eoa_installment_period);
            SpannableString spCurrencySymbol = new SpannableString(fullPriceBeforeTax);

            // The span offsets assume the unit text plus its space fill exactly the first three
            // characters. Those three characters and the period suffix after the price are drawn
            // at half size, and the price itself is bold. For a price string of 12.50, bold covers
            // characters 3 to 8 and everything from 8 on is half size.
            spCurrencySymbol.setSpan(new RelativeSizeSpan(0.5f), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spCurrencySymbol.setSpan(new RelativeSizeSpan(0.5f), 3 + priceBeforeTax.length(), spCurrencySymbol.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spCurrencySymbol.setSpan(new StyleSpan(Typeface.BOLD), 3, 3 + priceBeforeTax.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ((TextView) view.findViewById(R.id.txtPlanPrice)).setText(spCurrencySymbol);


        } else {

            ((TextView) view.findViewById(R.id.txtPlanPrice)).setText("---");
            ((TextView) view.findViewById(R.id.txtPlanPriceVat)).setText("---");

        }


        // SET ASSOCIATED DEVICES

        view.findViewById(R.id.viewAssociatedDevice2).setVisibility(View.INVISIBLE);
        // The second slot and its separator start hidden. INVISIBLE keeps their space, so the page
        // height does not depend on how many devices are shown.
        view.findViewById(R.id.llSeperator3).setVisibility(View.INVISIBLE);

        // devicePrice stays null only when no active contract with a device was found.
        // displayAssociatedDevice returns an empty string, not null, for a device without a price,
        // so the fallback below handles a missing device, not a missing price.
        boolean isAssociatedDeviceSet = false;
        String devicePrice = null;

        for(ExistingPlan.AddonContract objAddonContract : objExistingPlan.getAddonContracts()) {

            // A contract counts only when its end date, read with the dd/MM/yyyy pattern, is still
            // in the future and it has a device. The first match fills slot one and each later
            // match fills slot two. With three active devices, the third therefore replaces the
            // second.
            if(Environment.getDateAsLong(objAddonContract.getContractEndDate(), "dd/MM/yyyy") > new Date().getTime() &&
                    objAddonContract.getAssociatedDevice() != null) {

                if(!isAssociatedDeviceSet) {

                    devicePrice = displayAssociatedDevice(view.findViewById(R.id.viewAssociatedDevice1), objAddonContract);
                    isAssociatedDeviceSet = true;

                } else {

                    view.findViewById(R.id.llSeperator3).setVisibility(View.VISIBLE);

                    devicePrice = displayAssociatedDevice(view.findViewById(R.id.viewAssociatedDevice2), objAddonContract);
                }
            }


        }

        // With no device, slot one shows the none text and hides its price row with GONE.
        if(devicePrice == null) {

            ((TextView) view.findViewById(R.id.viewAssociatedDevice1).findViewById(R.id.txtDeviceName)).setText(R.string.eoa_existingplan_item_associateddevices_none);
            view.findViewById(R.id.viewAssociatedDevice1).findViewById(R.id.txtDevicePrice).setVisibility(View.GONE);

        }


        // SET PLAN MESSAGE

        view.findViewById(R.id.viewPlanMessage).setVisibility(View.INVISIBLE);

        // The comparison ignores case. The same Already in cart text also makes checkMigrate and
        // checkUpgrade fail.
        if(objExistingPlan.getError() != null &&
                objExistingPlan.getError().equalsIgnoreCase("Already in cart")) {
            view.findViewById(R.id.viewPlanMessage).setVisibility(View.VISIBLE);
            view.findViewById(R.id.viewPlanMessage).setOnClickListener(clickListenerOpenCart);
        }


        // Resets the button to its enabled pink look on every page, since the not-eligible
        // branches below restyle it.
        TextView tvAction = view.findViewById(R.id.txtPlanAct);
        tvAction.setBackgroundResource(R.drawable.rippleeffectbuttonhollowpinktransparent);
        tvAction.setTextColor(ContextCompat.getColor(context, R.color.colorpink));
        tvAction.setClickable(true);
        tvAction.setTag(objExistingPlan);

        // Order matters. Prepaid plans can only migrate. Postpaid plans try upgrade first, which
        // needs a non-empty error other than Already in cart plus at least one upgrade. They then
        // try select, which needs a null or empty error; either one may become
        // select-second-device. For example, a postpaid plan whose error is Already in cart fails
        // both and ends as not eligible.
        if(objExistingPlan.getPlan().isPrepaid()) {
            if(checkMigrate(objExistingPlan)) {
                tvAction.setText(R.string.eoa_migrate);
                tvAction.setOnClickListener(clickListenerMigrate);
            } else {
                tvAction.setText(R.string.eoa_noteligible);
                tvAction.setBackgroundResource(R.drawable.ripple_eoa_unselected);
                tvAction.setTextColor(ContextCompat.getColor(context, R.color.colorbuttontextdisabled));
                tvAction.setOnClickListener(null);
                tvAction.setClickable(false);
            }
        } else {
            if(checkUpgrade(objExistingPlan)) {
                if(checkSecondDevice(objExistingPlan)) {
                    tvAction.setText(R.string.eoa_selectseconddevice);
                    tvAction.setOnClickListener(clickListenerSelectSecondDevice);
                } else {
                    tvAction.setText(R.string.eoa_upgrade);
                    tvAction.setOnClickListener(clickListenerUpgrade);
                }
            } else if(checkSelect(objExistingPlan)) {
                if(checkSecondDevice(objExistingPlan)) {
                    tvAction.setText(R.string.eoa_selectseconddevice);
                    tvAction.setOnClickListener(clickListenerSelectSecondDevice);
                } else {
                    tvAction.setText(R.string.eoa_select);
                    tvAction.setOnClickListener(clickListenerSelect);
                }

            } else {
                tvAction.setText(R.string.eoa_noteligible);
                tvAction.setBackgroundResource(R.drawable.ripple_eoa_unselected);
                tvAction.setTextColor(ContextCompat.getColor(context, R.color.colorbuttontextdisabled));
                tvAction.setOnClickListener(null);
                tvAction.setClickable(false);
            }
        }

        container.addView(view);

        return view;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public float getPageWidth(int position) {
        // A single plan fills the pager. With more plans, each page takes 87 percent of the width
        // so the next one peeks in.
        return (getCount() == 1 ? 1.0f : 0.87f);
    }

    private boolean checkMigrate(final ExistingPlan objExistingPlan) {

        // True for a prepaid plan with at least one upgrade whose error is anything except Already
        // in cart, including a null or empty error.
        return objExistingPlan.getPlan().isPrepaid() &&
                objExistingPlan.getPlanUpgrades().size() > 0 &&
                ((objExistingPlan.getError() == null || objExistingPlan.getError().length() == 0 ||
                        !objExistingPlan.getError().equalsIgnoreCase("Already in cart")));
    }

    private boolean checkUpgrade(final ExistingPlan objExistingPlan) {

        // Requires an error text to be present, so a plan with a null or empty error never reaches
        // upgrade and falls through to checkSelect.
        return objExistingPlan.getError() != null && objExistingPlan.getError().length() > 0 &&
                objExistingPlan.getPlanUpgrades().size() > 0 &&
                !objExistingPlan.getError().equalsIgnoreCase("Already in cart");
    }

    private boolean checkSelect(final ExistingPlan objExistingPlan) {

        return objExistingPlan.getError() == null || objExistingPlan.getError().length() == 0;
    }

    /**
     * All four conditions must hold. A null amount fails the check instead of throwing.
     */
    private boolean checkSecondDevice(final ExistingPlan objExistingPlan) {

        // The extra device amount and the parent discount are both compared as doubles.
        return objExistingPlan.isSecondDevice() &&
                objExistingPlan.getExtraDevAddAmnt() != null && objExistingPlan.getExtraDevAddAmnt().doubleValue() > 0 &&
                objExistingPlan.getParentDidDiscountAmount() !=null && objExistingPlan.getParentDidDiscountAmount().doubleValue() > 0;

    }

    /**
     * Shows the contract's device in the given slot view and returns its formatted price, or an
     * empty string when the adjusted list price is null. The caller only tests the result for
     * null.
     */
    private String displayAssociatedDevice(View objView, ExistingPlan.AddonContract objAddonContract) {

        objView.setVisibility(View.VISIBLE);
        ((TextView) objView.findViewById(R.id.txtDeviceName)).setText(objAddonContract.getAssociatedDevice().getProductDescription());

        String priceBeforeTax;
        String fullPriceBeforeTax;

        if(objAddonContract.getAssociatedDevice().getAdjustedListPrice() == null) {

            // INVISIBLE here, unlike the GONE used when there is no device, keeps the price row's
            // space.
            objView.findViewById(R.id.txtDevicePrice).setVisibility(View.INVISIBLE);

            return "";


        } else {

            priceBeforeTax = Environment.formatBigDecimal(objAddonContract.getAssociatedDevice().getAdjustedListPrice().stripTrailingZeros(),2).toPlainString();
            fullPriceBeforeTax = context.getString(R.string.eoa_price_unit) + " " + priceBeforeTax + context.getResources().getString(R.string.eoa_installment_period);

            SpannableString spCurrencySymbol = new SpannableString(fullPriceBeforeTax);
            // Uses the same three-character layout as the plan price, but at three-quarter size.
            spCurrencySymbol.setSpan(new RelativeSizeSpan(0.75f), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
            spCurrencySymbol.setSpan(new RelativeSizeSpan(0.75f), 3+priceBeforeTax.length(), spCurrencySymbol.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
            spCurrencySymbol.setSpan(new StyleSpan(Typeface.BOLD), 3, 3+priceBeforeTax.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // sets bold

            objView.findViewById(R.id.txtDevicePrice).setVisibility(View.VISIBLE);
            ((TextView) objView.findViewById(R.id.txtDevicePrice)).setText(spCurrencySymbol);

            return priceBeforeTax;

        }

    }

    /**
     * Callbacks fired by the action button and the plan message. Every one except onOpenCart
     * receives the plan bound to the clicked page.
     */
    public interface IExistingPlanListener {
        void onOpenCart();
        void onSelectExistingPlan(ExistingPlan objExistingPlan);
        void onMigradeToPlan(ExistingPlan objExistingPlan);
        void onUpgradeToPlan(ExistingPlan objExistingPlan);
        void onSelectSecondDevice(ExistingPlan objExistingPlan);
    }
}
