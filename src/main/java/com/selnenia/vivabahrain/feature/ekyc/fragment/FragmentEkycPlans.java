/*
 * Lists the plans supplied by the activity as inflated cards showing data allowance, an optional
 * tag badge, name, validity and price. From a card the user can buy the plan or open its details
 * in a bottom sheet. Each card's two buttons carry their Plan as the view tag, and two shared
 * listeners read it back. Buying from a card or from the details sheet calls moveForward with the
 * plan and tracks an analytics event with the plan name.
 */
package com.selnenia.vivabahrain.feature.ekyc.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc.IEkycActivity;
import com.selnenia.vivabahrain.feature.ekyc.model.Plan;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.Objects;

public class FragmentEkycPlans extends FragmentEkycBase {
    private LinearLayout llPlans;
    /**
     * The same listeners serve every card; the Plan comes from the tag set in getPlanView.
     */
    private final View.OnClickListener clickListenerBuyPlan = (view) -> buyPlanClick((Plan) view.getTag());
    private final View.OnClickListener clickListenerViewDetails = (view) -> viewDetailsClick((Plan) view.getTag());

    public FragmentEkycPlans(IEkycActivity activityCallBack) {
        super(activityCallBack);
    }

    /**
     * Life cycle of the fragment
     */
    @Override
    protected int getContentView() {
        return R.layout.fragment_ekyc_plans;
    }


    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        loadComponents();
    }

    @Override
    protected void updateUI() {
        // The list is rebuilt from scratch. If the inflater becomes unusable partway, the loop
        // stops and leaves a partial list.
        llPlans.removeAllViews();

        for (Plan plan : activityCallBack.getPlans()) {
           if (isLayoutInflaterInvalid()) break;
           View planItem = getPlanView(plan);
           llPlans.addView(planItem);
        }
    }

    private void loadComponents() {
        llPlans = v.findViewById(R.id.llPlans);
    }

    private View getPlanView(Plan plan) {
        View view = getLayoutInflater().inflate(R.layout.item_ekyc_plan, null);

        // Shows the text of the "data" attribute, or blank when the plan has none.
        if (plan.getAttributeByName("data") != null){
            ((TextView) view.findViewById(R.id.txtValue)).setText(plan.getAttributeByName("data").getText());

        }else{
            ((TextView) view.findViewById(R.id.txtValue)).setText( "");

        }
        // With no tag text the badge is hidden. Otherwise its background is tinted with the
        // trimmed colour string, parsed by Color.parseColor and applied with SRC_ATOP.
        if (plan.getTagText() == null){
            view.findViewById(R.id.type).setVisibility(View.GONE);
        }else{
            view.findViewById(R.id.type).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.type)).setText(plan.getTagText());
            if (plan.getTagBackgroundColor() != null) {
                view.findViewById(R.id.type).getBackground().setColorFilter(Color.parseColor(plan.getTagBackgroundColor().trim()), PorterDuff.Mode.SRC_ATOP);
            }
        }


        ((TextView) view.findViewById(R.id.txtplanName)).setText(plan.getName());

        // A null or empty validity shows "-".
        String validity = (plan.getValidity() != null && plan.getValidity().length() != 0) ?
                plan.getValidity() : "-";
        ((TextView) view.findViewById(R.id.txtvalidityValue)).setText(validity);

        String price = plan.getPrice();
        try {
            // Formats with argument 2, then stripTrailingZeros and toPlainString. For example,
            // 5.50 becomes "5.5", and 10.00 becomes "10" rather than "1E+1". If parsing fails, the
            // raw price is kept.
            price = Environment.formatBigDecimal(new BigDecimal(plan.getPrice()), 2).stripTrailingZeros().toPlainString();
        } catch (Exception ignore){}
        ((TextView) view.findViewById(R.id.txtpriceValue)).setText("BHD " + price);
        // In RTL locales the price text is forced to RTL direction.
        if (Environment.isRTL(requireContext())) {
            view.findViewById(R.id.txtpriceValue).setTextDirection(View.TEXT_DIRECTION_RTL);
        }

        view.findViewById(R.id.txtViewDetails).setTag(plan);
        view.findViewById(R.id.txtViewDetails).setOnClickListener(clickListenerViewDetails);

        view.findViewById(R.id.txtbuy).setTag(plan);
        view.findViewById(R.id.txtbuy).setOnClickListener(clickListenerBuyPlan);

        return view;
    }

    private void showSheetDetails(Plan plan){
        // Needs a context and a usable inflater. Each requireNonNull throws if the sheet layout
        // lacks that view.
        if (getContext() == null || isLayoutInflaterInvalid()) return;

        BottomSheetDialog  bottomSheetDialog = new BottomSheetDialog(getContext());
        bottomSheetDialog.setContentView(R.layout.sheet_ekyc_item_plan_details);
        ((View) Objects.requireNonNull(bottomSheetDialog.findViewById(R.id.btnBuyPlan))).setOnClickListener((view) -> handler.postDelayed(()-> {
            bottomSheetDialog.dismiss();
            buyPlanClick(plan);
        }, 300L));

        LinearLayout llDetails = bottomSheetDialog.findViewById(R.id.llDetails);
        // Removes every child except the last one. New rows are then inserted ahead of it.
        for (int i =0, total = (Objects.requireNonNull(llDetails).getChildCount() - 1); i < total; i++){
            llDetails.removeViewAt(0);
        }

        ((TextView) Objects.requireNonNull(bottomSheetDialog.findViewById(R.id.planTitle))).setText(plan.getName());


        View view = getLayoutInflater().inflate(R.layout.item_ekyc_plan_details, null);
        ((TextView) view.findViewById(R.id.txtDetailsTitle)).setText(R.string.ekyc_plans_price);

        String price = plan.getPrice();
        try {
            price = Environment.formatBigDecimal(new BigDecimal(plan.getPrice()), 2).stripTrailingZeros().toPlainString();
        } catch (Exception ignore){}
        ((TextView) view.findViewById(R.id.txtDetailsValue)).setText("BHD " + price);

        // The price row goes to index 0, at the top.
        llDetails.addView(view, 0);

        for (Plan.Attribute attribute : plan.getAttributes()) {
            view = getLayoutInflater().inflate(R.layout.item_ekyc_plan_details, null);

            ((TextView) view.findViewById(R.id.txtDetailsTitle)).setText(attribute.getName());

            ((TextView) view.findViewById(R.id.txtDetailsValue)).setText(attribute.getText());
            // Each attribute is inserted just before the last child, so attributes keep their
            // order after the price. For example, with the price row plus the kept child (2
            // children), the first attribute lands at index 1.
            llDetails.addView(view, (llDetails.getChildCount() - 1));
        }

        bottomSheetDialog.show();
    }

    private void buyPlanClick(Plan plan) {
        // The activity advances the flow with the chosen plan; the analytics event uses the
        // "Label" key.
        activityCallBack.moveForward(FragmentEkycPlans.class, plan);

        if (getContext() != null) {
            Analytics.with(getContext()).track("EKYC - Buy Plan Clicked", new Properties().putValue("Label", plan.getName()));
        }
    }

    private void viewDetailsClick(Plan plan) {
        showSheetDetails(plan);

        if (getContext() != null) {
            Analytics.with(getContext()).track("EKYC - View Details Clicked", new Properties().putValue("Label", plan.getName()));
        }
    }


}
