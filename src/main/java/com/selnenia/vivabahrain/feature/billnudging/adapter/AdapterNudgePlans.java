/*
 * Builds the pages of a horizontal pager that shows one plan card per NudgePlan, with the current
 * selection highlighted. The constructor scans all plans once to find the largest feature-row
 * count, the largest BTL-row count and the longest applications text. instantiateItem then pads
 * every card to those sizes with invisible rows and invisible shadow text so the cards line up in
 * height. Tapping an unselected card stores it as selectedPlan and calls notifyDataSetChanged,
 * which rebuilds every page because getItemPosition returns POSITION_NONE; the listener is then
 * informed. The first plan is selected and reported during construction.
 */
package com.selnenia.vivabahrain.feature.billnudging.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.billnudging.model.NudgePlan;
import com.selnenia.vivabahrain.feature.billnudging.model.NudgePlanFeature;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;

import java.util.ArrayList;

public class AdapterNudgePlans extends PagerAdapter {

    public interface INudgePlanListener {
        void onPlanSelected(NudgePlan plan);

        void onPlanDetails(NudgePlan plan);
    }

    private final Context context;
    private final ArrayList<NudgePlan> plans;
    private final String tagText;
    /**
     * Compared with equals in instantiateItem, so NudgePlan's equals decides which card is drawn
     * as selected.
     */
    private NudgePlan selectedPlan;
    private final INudgePlanListener listener;

    /**
     * Largest per-plan feature count over all plans, capped at 4; it counts every feature in the
     * list, including monthly_subscription and applications.
     */
    private int maxBenefitsSize = 0;
    private int maxBtlBenefitsSize = 0;
    /**
     * Longest "value label" applications text of any plan, or null when no plan has an
     * applications feature; it is set invisibly on each card so the applications row gets the same
     * height everywhere.
     */
    private SpannableString maxFeatureBenefitsString = null;

    public AdapterNudgePlans(Context context, String tagText, ArrayList<NudgePlan> plans, INudgePlanListener listener) {
        this.context = context;
        this.plans = plans;
        // plans.get(0) throws on an empty list, so at least one plan is required; the listener
        // parameter is told about this default before the field is assigned.
        this.selectedPlan = plans.get(0);
        listener.onPlanSelected(plans.get(0));
        this.tagText = tagText;
        this.listener = listener;

        for (NudgePlan plan : plans) {
            // Example: plans with 6, 2 and 3 features cap to 4, 2 and 3, giving maxBenefitsSize 4.
            maxBenefitsSize = Math.max(Math.min(4, plan.getFeatures().size()), maxBenefitsSize);
            maxBtlBenefitsSize = Math.max(Math.min(3, plan.getBtlBenefits().size()), maxBtlBenefitsSize);

            NudgePlanFeature featureApplication = getFeatureApplications(plan);
            if (featureApplication != null) {
                SpannableString planBenefits = new SpannableString(featureApplication.getValue() + " " + featureApplication.getLabel());
                // The value part is bold and the rest, including the separating space, is normal.
                planBenefits.setSpan(new StyleSpan(Typeface.BOLD), 0, featureApplication.getValue().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                planBenefits.setSpan(new StyleSpan(Typeface.NORMAL), featureApplication.getValue().length(), planBenefits.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The earlier string is kept only when it is strictly longer in characters, so on
                // equal length the later plan's text wins.
                if (maxFeatureBenefitsString != null && maxFeatureBenefitsString.length() > planBenefits.length())
                    planBenefits = maxFeatureBenefitsString;
                maxFeatureBenefitsString = planBenefits;
            }
        }
    }

    @Override
    public int getCount() {
        return plans.size();
    }

    @Override
    public float getPageWidth(int position) {

        // A single card fills the pager; otherwise each page takes 0.87 of the width, leaving part
        // of the next card visible.
        if (getCount() == 1)
            return 1.f;

        return 0.87f;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        NudgePlan plan = plans.get(position);

        View view = LayoutInflater.from(context).inflate(R.layout.view_bn_plan, container, false);

        if (plan.equals(selectedPlan))
            setPlanViewSelected(view, plan);
        else
            setPlanViewUnSelected(view, plan);

        view.findViewById(R.id.txtPlanMonthlyPeriod).setVisibility(View.VISIBLE);
        view.findViewById(R.id.txtPlanVatInclusive).setVisibility(View.VISIBLE);

        // The offer header is hidden when the tag text is null or empty.
        if (tagText != null && tagText.length() > 0) {
            ((TextView) view.findViewById(R.id.txtHeaderOffer)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.txtHeaderOffer)).setText(tagText);
        } else
            view.findViewById(R.id.txtHeaderOffer).setVisibility(View.GONE);

        NudgePlanFeature featureApplications = getFeatureApplications(plan);

        // The tag carries the plan to the shared details listener.
        view.findViewById(R.id.txtViewDetails).setTag(plan);
        view.findViewById(R.id.txtViewDetails).setOnClickListener(clickListenerNudgePlanDetails);

        LinearLayout llPlanExpanded = view.findViewById(R.id.llPlanExpanded);
        // Cleared first because rows are appended below in a fixed order: features, placeholders,
        // rewards plus, then applications.
        llPlanExpanded.removeAllViews();

        int innerCounter = 0;
        // Local copy reduced by one so the applications row takes the last slot. The placeholder
        // loop uses it too.
        int maxBenefitsSize = this.maxBenefitsSize;
        if (featureApplications != null)
            maxBenefitsSize--;
        boolean notAdded = true;

        String contractDuration = "";

        // This loop must run before the price block below, since it is what fills
        // plan.planMonthly.
        for (NudgePlanFeature feature : plan.getFeatures()) {

            // The monthly subscription only feeds the price header; it takes no row and does not
            // advance innerCounter.
            if (feature.getName().equalsIgnoreCase("monthly_subscription")) {
                plan.planMonthly = feature.getRawValue();
                continue;
            }

            // The contract duration is remembered for the rewards-plus text and still falls
            // through to get a normal row.
            if (feature.getName().equalsIgnoreCase("contract_duration"))
                contractDuration = feature.getValue();

            // The applications feature gets its own row below and takes no normal row.
            if (feature == featureApplications)
                continue;

            // innerCounter keeps counting past the limit, so for a plan with more features the
            // placeholder count below goes negative and adds nothing.
            if (innerCounter < maxBenefitsSize) {
                View featureView = LayoutInflater.from(context).inflate(R.layout.item_bn_plan, null);
                ((TextView) featureView.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(feature.getIcon()));
                ((TextView) featureView.findViewById(R.id.txtValue)).setText(feature.getValue());
                ((TextView) featureView.findViewById(R.id.txtDescription)).setText(feature.getLabel());

                if (Environment.isRTL(context))
                    featureView.findViewById(R.id.txtDescription).setTextDirection(View.TEXT_DIRECTION_RTL);

                // Setting empty for last item other than applications
                if (innerCounter == maxBenefitsSize - 1 && featureApplications == null && maxFeatureBenefitsString != null) {
                    ((TextView) featureView.findViewById(R.id.txtShadowValue)).setText(maxFeatureBenefitsString);
                    // The invisible shadow text is still measured, so this row takes the height of
                    // the longest applications text; notAdded then stops a second, blank
                    // applications row from being added.
                    featureView.findViewById(R.id.txtShadowValue).setVisibility(View.INVISIBLE);
                    notAdded = false;
                }

                llPlanExpanded.addView(featureView);
            }
            innerCounter++;
        }

        // placeholder views
        for (int k = 0; k < maxBenefitsSize - innerCounter; k++) {
            // Example: limit 4 with an applications feature becomes 3; a plan with one normal row
            // gets 2 invisible placeholders.
            View featureView = LayoutInflater.from(context).inflate(R.layout.item_bn_plan, null);
            llPlanExpanded.addView(featureView);
            featureView.setVisibility(View.INVISIBLE);
        }

        // rewards plus
        View rewardsPlusView = LayoutInflater.from(context).inflate(R.layout.item_bn_er_rewards_plus, null);
        // contractDuration stays empty when the plan has no contract_duration feature.
        String rewardsPlusPeriod = String.format(context.getString(R.string.nto2_er_rewards_plus_period), contractDuration);
        ((TextView) rewardsPlusView.findViewById(R.id.txtRewardsPlus)).setText(rewardsPlusPeriod);
        // Added after the padded feature rows so it sits at the same height on every card.
        llPlanExpanded.addView(rewardsPlusView);

        if (featureApplications != null)
            addFeatureApplications(view, llPlanExpanded, featureApplications);
        else {
            // INVISIBLE rather than GONE keeps the logo strip's space, so cards with and without
            // logos stay aligned.
            view.findViewById(R.id.llPlanIcons).setVisibility(View.INVISIBLE);

            // Only when no feature row already carries the shadow text and some plan has an
            // applications row; for example, a plan whose only features are price and
            // applications-free rows beyond the limit is still padded.
            if (notAdded && maxFeatureBenefitsString != null)
                addEmptyFeatureApplications(view, llPlanExpanded);
        }

        ((SkeletonLayout) view.findViewById(R.id.skeletonViewDetails)).showOriginal();

        if (plan.planMonthly != null) {
            // The amount is formatted to 3 decimals; the span shrinks the first two characters of
            // the combined text to 70%, so the label must be at least two characters long or
            // setSpan throws.
            SpannableString spannableString = new SpannableString(context.getString(R.string.bn_bill_payment_bd) + " " + Environment.formatBigDecimal(plan.planMonthly,3).toPlainString());
            spannableString.setSpan(new RelativeSizeSpan(0.7f), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ((TextView) view.findViewById(R.id.txtPlanMonthlyAmount)).setText(spannableString);
        } else
            ((TextView) view.findViewById(R.id.txtPlanMonthlyAmount)).setText("-");


        // BTL
        View btlView = view.findViewById(R.id.viewPlanBtl);
        LinearLayout llBtl = btlView.findViewById(R.id.llBtl);
        llBtl.removeAllViews();

        // Shown only when some plan has BTL benefits; otherwise the layout's own visibility
        // stands.
        if (maxBtlBenefitsSize > 0)
            btlView.setVisibility(View.VISIBLE);

        int counter = 0;
        if (plan.btlBenefits.size() > 0) {
            for (String feature : plan.btlBenefits) {
                // Stops at the cross-plan cap of at most 3 rows.
                if (counter == maxBtlBenefitsSize)
                    break;
                View featureView = LayoutInflater.from(context).inflate(R.layout.item_bn_plan_btl, null);
                ((TextView) featureView.findViewById(R.id.txtValue)).setText(feature);
                llBtl.addView(featureView);
                counter++;
            }
        }

        // placeholder views
        for (int k = 0; k < maxBtlBenefitsSize - counter; k++) {
            // Pads shorter lists so every card has the same number of BTL rows.
            View featureView = LayoutInflater.from(context).inflate(R.layout.item_bn_plan_btl, null);
            llBtl.addView(featureView);
            featureView.setVisibility(View.INVISIBLE);
        }

        // The returned view is the page key; isViewFromObject compares by identity and destroyItem
        // removes this same view.
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    private void setPlanViewSelected(View view, NudgePlan plan) {

        view.findViewById(R.id.btnSelect).setVisibility(View.VISIBLE);
        ((Button) view.findViewById(R.id.btnSelect)).setText(R.string.bn_selected);
        // Listeners are cleared so tapping the selected card does nothing.
        view.findViewById(R.id.btnSelect).setOnClickListener(null);
        view.findViewById(R.id.llPlan).setOnClickListener(null);

        view.findViewById(R.id.viewSelected).setBackgroundResource(R.drawable.shape_bn_plan_selected);
    }

    private void setPlanViewUnSelected(View view, NudgePlan plan) {

        view.findViewById(R.id.btnSelect).setVisibility(View.VISIBLE);
        ((Button) view.findViewById(R.id.btnSelect)).setText(R.string.eoa_select);

        // Tags on both the card and the button let the single shared listener know which plan was
        // tapped.
        view.findViewById(R.id.llPlan).setTag(plan);
        view.findViewById(R.id.btnSelect).setTag(plan);

        view.findViewById(R.id.llPlan).setOnClickListener(clickListenerNudgePlanSelection);
        view.findViewById(R.id.btnSelect).setOnClickListener(clickListenerNudgePlanSelection);

        view.findViewById(R.id.viewSelected).setBackgroundResource(R.drawable.shape_bn_plan_unselected);
    }

    private final View.OnClickListener clickListenerNudgePlanSelection = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The data set is refreshed before the listener runs, so every page is rebuilt with
            // the new highlight.
            selectedPlan = (NudgePlan) v.getTag();
            notifyDataSetChanged();
            listener.onPlanSelected(selectedPlan);
        }
    };

    private final OnSingleClickListener clickListenerNudgePlanDetails = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // Reports the plan stored in the details link's tag without changing the selection.
            listener.onPlanDetails((NudgePlan) v.getTag());
        }
    };

    private void addFeatureApplications(View mainView, LinearLayout llPlanExpanded, NudgePlanFeature feature) {
        View applicationsView = LayoutInflater.from(context).inflate(R.layout.item_bn_plan_applications, null);

        ((TextView) applicationsView.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(feature.getIcon()));
        ((TextView) applicationsView.findViewById(R.id.txtIcon)).setTextColor(ContextCompat.getColor(context, R.color.colororange));

        // Applications
        SpannableString planBenefits = new SpannableString(feature.getValue() + " " + feature.getLabel());
        planBenefits.setSpan(new StyleSpan(Typeface.BOLD), 0, feature.getValue().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        planBenefits.setSpan(new StyleSpan(Typeface.NORMAL), feature.getValue().length(), planBenefits.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ((TextView) applicationsView.findViewById(R.id.txtValue)).setText(planBenefits);
        // Invisible shadow text sized by the longest applications string across plans, so this row
        // matches the others in height.
        applicationsView.findViewById(R.id.txtShadowValue).setVisibility(View.INVISIBLE);
        ((TextView) applicationsView.findViewById(R.id.txtShadowValue)).setText(maxFeatureBenefitsString);
        ((TextView) applicationsView.findViewById(R.id.txtDescription)).setText("");

        if (Environment.isRTL(context))
            applicationsView.findViewById(R.id.txtDescription).setTextDirection(View.TEXT_DIRECTION_RTL);

        llPlanExpanded.addView(applicationsView);

        // Icons
        View llIcons = mainView.findViewById(R.id.llPlanIcons);
        llIcons.setVisibility(View.VISIBLE);

        ArrayList<ImageView> icons = new ArrayList<>();

        ImageView ivLogo1 = llIcons.findViewById(R.id.ivLogo1);
        ImageView ivLogo2 = llIcons.findViewById(R.id.ivLogo2);
        ImageView ivLogo3 = llIcons.findViewById(R.id.ivLogo3);

        // Slots are filled in reverse order: the first recognized logo goes to ivLogo3, then
        // ivLogo2, then ivLogo1.
        icons.add(ivLogo3);
        icons.add(ivLogo2);
        icons.add(ivLogo1);

        ivLogo1.setVisibility(View.INVISIBLE);
        ivLogo2.setVisibility(View.INVISIBLE);
        ivLogo3.setVisibility(View.INVISIBLE);

        int iconCount = 0;
        for (String logo : feature.getRawValueArr()) {
            int drawable = getFeatureApplicationLogo(logo);
            // Unknown names return -1 and take no slot; logos beyond three are ignored. Example:
            // ["stc tv", "other", "discovery"] fills ivLogo3 and ivLogo2 and leaves ivLogo1
            // invisible.
            if (drawable > 0 && icons.size() > iconCount) {
                icons.get(iconCount).setImageResource(drawable);
                icons.get(iconCount).setVisibility(View.VISIBLE);
                iconCount++;
            }
        }
    }

    private void addEmptyFeatureApplications(View mainView, LinearLayout llPlanExpanded) {
        View applicationsView = LayoutInflater.from(context).inflate(R.layout.item_bn_plan_applications, null);

        // Icon hidden and text empty, so only the invisible shadow text gives this row its size.
        applicationsView.findViewById(R.id.txtIcon).setVisibility(View.INVISIBLE);

        // Applications
        SpannableString planBenefits = new SpannableString("");

        ((TextView) applicationsView.findViewById(R.id.txtValue)).setText(planBenefits);
        applicationsView.findViewById(R.id.txtShadowValue).setVisibility(View.INVISIBLE);
        ((TextView) applicationsView.findViewById(R.id.txtShadowValue)).setText(maxFeatureBenefitsString);
        ((TextView) applicationsView.findViewById(R.id.txtDescription)).setText("");

        if (Environment.isRTL(context))
            applicationsView.findViewById(R.id.txtDescription).setTextDirection(View.TEXT_DIRECTION_RTL);

        llPlanExpanded.addView(applicationsView);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged drop and rebuild every page, which is how a
        // selection change redraws all cards.
        return POSITION_NONE;
    }

    private int getFeatureApplicationLogo(String name) {

        // Names match case-insensitively; any other name returns -1, which the caller skips.
        if (name.equalsIgnoreCase("discovery"))
            return R.drawable.ic_icon_bn_logo_discovery;
        else if (name.equalsIgnoreCase("shahid vip"))
            return R.drawable.ic_icon_bn_logo_shahid;
        else if (name.equalsIgnoreCase("stc tv"))
            return R.drawable.ic_icon_bn_logo_stctv;

        return -1;
    }

    private NudgePlanFeature getFeatureApplications(NudgePlan plan) {

        NudgePlanFeature featureApplications = null;

        // Returns the first feature named "applications" in any case, or null; instantiateItem
        // relies on this same instance to skip it by identity.
        for (NudgePlanFeature feature : plan.getFeatures()) {
            if (feature.getName().equalsIgnoreCase("applications")) {
                featureApplications = feature;
                break;
            }
        }

        return featureApplications;
    }
}
