/*
 * Shows a plan's details in a bottom sheet and hands the plan back when the user picks it. display
 * fills llDetails with rows in a fixed order: the price row, then prepaid attributes or postpaid
 * benefits, a deals row when there are deals, link rows, footer notes and a final blank row. It
 * then opens the sheet expanded. The plan and listener stored by display are read later by
 * getPlanClick, so display must run before the get-plan button can report a plan. Link rows keep
 * their URL in the view tag and open it through an ACTION_VIEW intent.
 */
package com.selnenia.vivabahrain.feature.ekyc2.element;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Plan;
import com.selnenia.vivabahrain.feature.ekyc2.model.PlanFooter;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPrepaidPlan;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.segment.analytics.Analytics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class BottomSheetDialogPlanDetails extends BottomSheetBase {

    private LinearLayout llDetails;
    private Button btnGetPlan;
    /**
     * Set by display and passed to the listener on get-plan; null until display runs.
     */
    private Ekyc2Plan plan = null;

    public interface IBottomSheetDialogPlanDetails {
        void onGetPlan(Ekyc2Plan plan);
        void onDismissed();
    }

    private final OnSingleClickListener clickListenerGetPlan = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            getPlanClick();
        }
    };

    public BottomSheetDialogPlanDetails(Context context) {
        super(context);
        setContentView(R.layout.sheet_ekyc2_plan_details);
        loadComponents();
        initialize();
    }

    private void loadComponents() {
        btnGetPlan = findViewById(R.id.btnBuyPlan);
        llDetails = findViewById(R.id.llDetails);
    }

    private void initialize() {
        btnGetPlan.setOnClickListener(clickListenerGetPlan);

        View v = findViewById(R.id.txtDetailsClose);
        if (v != null) {
            v.setOnClickListener(v1 -> dismiss());
        }
    }

    private IBottomSheetDialogPlanDetails listener = null;

    public void display(Ekyc2Plan planIn, IBottomSheetDialogPlanDetails listenerIn) {
        plan = planIn;
        listener = listenerIn;

        // Cleared first so calling display again on the same sheet replaces the rows instead of
        // appending to them.
        llDetails.removeAllViews();

        TextView t = findViewById(R.id.txtPlanTitle);
        if (t != null) {
            t.setText(plan.getName());
        }

        // Only postpaid prices get VAT and rounding; every other plan shows its raw price.
        boolean isPostpaidPlan = plan instanceof SimPostpaidPlan;

        BigDecimal priceInPlan;
        if (isPostpaidPlan) {
            BigDecimal planPriceWithVat = plan.getPriceWithVat();
            // When the plan carries no VAT-inclusive price, one is derived from the base price
            // through Environment.
            if (planPriceWithVat == null) {
                planPriceWithVat = Environment.getAmountWithVat(plan.getPrice());
            }

            // Rounds up to one decimal place, e.g. 10.23 becomes 10.3 while 10.20 stays 10.2.
            BigDecimal rounded = planPriceWithVat.setScale(1, RoundingMode.UP);
            priceInPlan = rounded;
        } else {
            priceInPlan = plan.getPrice();
        }

        // A missing price, or one equal to zero at any scale such as 0.000, shows the free label
        // instead of an amount.
        boolean isPlanPriceNull = priceInPlan == null || priceInPlan.compareTo(BigDecimal.ZERO) == 0;

        // stripTrailingZeros turns 10.50 into 10.5 but 10.0 into 1E+1, so toPlainString keeps the
        // formatted amount out of exponent form.
        String price = isPlanPriceNull ? getContext().getString(R.string.ekyc2_plans_plan_free) : "BD " + Environment.formatBigDecimal(priceInPlan.stripTrailingZeros()).toPlainString();

        // An old price of 0 at any scale is hidden here. A null result leaves the old-price column
        // off.
        String oldPrice = plan.getOldPrice() == null ? null : plan.getOldPrice().compareTo(BigDecimal.ZERO) == 0 ? null : "BD " + Environment.formatBigDecimal(plan.getOldPrice().stripTrailingZeros()).toPlainString();

        // The price row always comes first, with the old price beside it when there is one.
        View v = getPlanDetailsView(getContext().getString(R.string.ekyc_plans_price),
                price,
                oldPrice);
        llDetails.addView(v);

        String title = "";
        String value = "";

        // Any plan that is not a SimPrepaidPlan is cast to SimPostpaidPlan here and again at the
        // footer step, so display expects one of these two types.
        if (plan instanceof SimPrepaidPlan) {
            SimPrepaidPlan planPrepaid = (SimPrepaidPlan) plan;

            ArrayList<SimPrepaidPlan.Attribute> attributes = planPrepaid.getAttributes();
            for (SimPrepaidPlan.Attribute attr : attributes) {
                title = attr.getName();
                value = attr.getText();

                v = getPlanDetailsView(title, value, null);
                llDetails.addView(v);
            }

            // The deals row is added only when there is at least one deal, joined into a single
            // string with the localized junction text.
            if (planPrepaid.getExclusiveDeals().size() > 0) {
                title = getContext().getString(R.string.ekyc2_plan_deals);
                value = planPrepaid.toStringExclusiveDeals(getContext().getString(R.string.ekyc2_plan_deals_junction));

                v = getPlanDetailsView(title, value, null);
                llDetails.addView(v);
            }

            attributes = planPrepaid.getLinkAttributes();
            for (SimPrepaidPlan.Attribute attr : attributes) {
                title = attr.getName();
                value = attr.getText();

                // Link attributes use the link row, where the text is tappable and opens
                // attr.getLink().
                v = getPlanLinkDetailsView(title,value,attr.getLink());
                llDetails.addView(v);
            }

        } else {
            SimPostpaidPlan planPostpaid = (SimPostpaidPlan) plan;

            ArrayList<SimPostpaidPlan.Benefit> benefits = planPostpaid.getBenefits();
            for (SimPostpaidPlan.Benefit benefit : benefits) {
                title = benefit.getName();
                value = benefit.getValue();
                String oldValue = benefit.getOldValue();

                // Benefits may carry an old value, which shows in the old-value column of the same
                // row.
                v = getPlanDetailsView(title, value, oldValue);
                llDetails.addView(v);
            }

            if (planPostpaid.getExclusiveDeals().size() > 0) {
                title = getContext().getString(R.string.ekyc2_plan_deals);
                value = planPostpaid.toStringExclusiveDeals(getContext().getString(R.string.ekyc2_plan_deals_junction));

                v = getPlanDetailsView(title, value, null);
                llDetails.addView(v);
            }

            benefits = planPostpaid.getLinkBenefits();
            for (SimPostpaidPlan.Benefit benefit : benefits) {
                title = benefit.getName();
                value = benefit.getValue();
                String link = benefit.getLink();

                v = getPlanLinkDetailsView(title, value, link);
                llDetails.addView(v);
            }

        }

        // Footers are read from the same subtype chosen by isPostpaidPlan and each becomes a plain
        // info text row.
        ArrayList<PlanFooter> footers = isPostpaidPlan ? ((SimPostpaidPlan)plan).getFooters() : ((SimPrepaidPlan)plan).getFooters();
        for (PlanFooter footer : footers) {
            v = getLayoutInflater().inflate(R.layout.item_ekyc2_plan_info, null);
            TextView txtFooter = v.findViewById(R.id.txtpPlanDealsInfo);
            txtFooter.setText(footer.getText());
            llDetails.addView(v);
        }

        // A blank row with its separator hidden is always added last, after the footers.
        v = getPlanDetailsViewEmpty();
        llDetails.addView(v);

        // Registered before show so the sheet opens fully expanded instead of at its peek height;
        // nothing happens if the material sheet container is not found.
        setOnShowListener(dialog -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior <View> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        show();

        // Records a screen view each time display runs, after the sheet is shown.
        Analytics.with(getContext()).screen("EKYC - Plans Details");
    }

    /**
     * Builds one title and value row; the old-value container is only made visible for a non-empty
     * vOld, otherwise it stays as the layout inflates it.
     */
    private View getPlanDetailsView(String title, String value, String vOld) {

        View element = getLayoutInflater().inflate(R.layout.item_ekyc2_plan_details, null);
        TextView t;

        t = element.findViewById(R.id.txtDetailsTitle);
        t.setText(title);

        t = element.findViewById(R.id.txtDetailsValue);
        t.setText(value);

        if (vOld != null && vOld.length() > 0) {
            View vContainer = element.findViewById(R.id.clDetailsValueOldContainer);
            vContainer.setVisibility(View.VISIBLE);

            t = element.findViewById(R.id.txtDetailsValueOld);
            t.setText(vOld);
        }

        return element;
    }

    /**
     * Reuses the details row layout but hides the plain value and shows the link text instead; the
     * whole value container is the click target, with the URL kept in its tag and read back on
     * click.
     */
    private View getPlanLinkDetailsView(String title, String value, String link) {

        View element = getLayoutInflater().inflate(R.layout.item_ekyc2_plan_details, null);
        TextView t;

        t = element.findViewById(R.id.txtDetailsTitle);
        t.setText(title);

        View v = element.findViewById(R.id.txtDetailsValue);
        v.setVisibility(View.GONE);

        v = element.findViewById(R.id.txtDetailsLink);
        v.setVisibility(View.VISIBLE);

        t = element.findViewById(R.id.txtDetailsLink);
        t.setText(value);

        //addclick listener
        v = element.findViewById(R.id.clDetailsValue);
        v.setTag(link);
        v.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onPerformClick(View view) {
                openExternalLink((String) view.getTag());
            }
        });

        return element;
    }

    /**
     * Any failure, such as no app able to handle the URL, is caught and ignored, so a bad link
     * simply does nothing.
     */
    private void openExternalLink(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));

            getContext().startActivity(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Same layout as the detail rows, with empty texts and an invisible separator so it takes
     * space without showing content.
     */
    private View getPlanDetailsViewEmpty() {

        View element = getLayoutInflater().inflate(R.layout.item_ekyc2_plan_details, null);
        TextView t;

        t = element.findViewById(R.id.txtDetailsTitle);
        t.setText("");

        t = element.findViewById(R.id.txtDetailsValue);
        t.setText("");

        View viewSeperator = element.findViewById(R.id.viewSeperator);
        viewSeperator.setVisibility(View.INVISIBLE);

        return element;
    }

    /**
     * Closes the sheet, then passes the plan from the last display call to the listener if one was
     * given.
     */
    private void getPlanClick() {
        dismiss();
        if (listener != null) {
            listener.onGetPlan(plan);
        }
    }
}
