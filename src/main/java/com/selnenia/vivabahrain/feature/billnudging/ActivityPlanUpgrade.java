/*
 * Shows a plan-upgrade offer for one line and, depending on the flow, either submits the upgrade
 * or returns the chosen plan to the caller. loadPlan fetches the nudge plan on a worker thread and
 * posts the result to the inherited handler. The handler stores it in the inherited planResult
 * field, which every later render and click handler reads. showPlanInfo then removes skeleton
 * placeholders and draws the current plan, one upgrade plan or a list of several, and the extra
 * sections. On confirm, onOk leads to startUpgrade, which for ACCOUNT_SUMMARY and REWARDS_PLUS
 * calls upgradePlan and ends in showSuccess or an error screen.
 */
package com.selnenia.vivabahrain.feature.billnudging;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.billnudging.base.ActivityPlanBase;
import com.selnenia.vivabahrain.feature.billnudging.element.BottomSheetDialogPlanDetails;
import com.selnenia.vivabahrain.feature.billnudging.model.NudgePlanFeature;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityPlanUpgrade extends ActivityPlanBase {
    private final View.OnClickListener clickListenerCurrentPlanDetails = v -> onCurrentPlanDetailsClicked();
    private final View.OnClickListener clickListenerUpgradePlanDetails = v -> onUpgradePlanDetailsClicked();
    /**
     * Toggles the current-plan section using the header view's tag as state, where a null tag
     * means collapsed. On the first click the tag is null, so isExpanded is false, the section
     * opens and the tag becomes 1. On the second click the tag is 1, so isExpanded is true, the
     * section closes and the tag is cleared.
     */
    private final View.OnClickListener clickListenerCurrentPlan = v -> {
        boolean isExpanded = v.getTag() != null;
        onCurrentPlanClicked(isExpanded);
        v.setTag(isExpanded ? null : 1);
    };

    @Override
    protected void loadPlan(){
        // Only these two flows relabel the confirm button, and REWARDS_PLUS also relabels the
        // second button as cancel; other flows keep the layout's labels.
        if (flow.equals(Flow.ACCOUNT_SUMMARY)) btnOk.setText(R.string.bn_upgrade_continue);
        else if (flow.equals(Flow.REWARDS_PLUS)) {
            btnOk.setText(R.string.nto2_er_rewards_plus_upgrade_now);
            ((Button) findViewById(R.id.btn2)).setText(R.string.cancel);
        }

        // Placeholders stay until showPlanInfo and the methods it calls run showOriginal on each
        // skeleton.
        showSkeletons();

        (new Thread(() -> {
            // The network call runs on a new thread so the UI is not blocked, and all view work is
            // posted back through handler.
            DataResult response = DataAccess.getInstance().getNudgePlanNative(
                    "PLAN_UPGRADE",
                    lineNumber,
                    new HashMap<>(),
                    true);

            handler.post(() -> {
                // A failed call and a result of the wrong type are handled alike: nothing is drawn
                // and the service error screen opens. Its type goes as the UPGRADE ordinal under
                // the enum's simple name, which is the key ActivityServiceError reads.
                if (response.failed() || !response.hasValidData(ParseProvider.NudgePlanResult.class)){
                    Analytics.with(this).track("Plan Upgrade - Screen Load Failed");

                    Intent intent = new Intent(this, ActivityServiceError.class);
                    intent.putExtra(ActivityServiceError.Type.class.getSimpleName(), ActivityServiceError.Type.UPGRADE.ordinal());
                    startActivityForResult(intent, 2145);
                } else {
                    planResult = (ParseProvider.NudgePlanResult) response.getData();

                    // An upgrade already in progress skips the offer and goes straight to the
                    // success screen with no effective date.
                    if (planResult.inProgress) showSuccess(null);
                    else {
                        showPlanInfo(planResult);

                        // Applies the server's initial checkbox state through the base class's
                        // disclaimer handler once the views are drawn.
                        onDisclaimerClicked(planResult.termsCheckBoxChecked);
                    }
                }
            });
        })).start();
    }

    protected void showPlanInfo(ParseProvider.NudgePlanResult planResult){
        // Rows 2 to 4 get their icon glyph, colour and text here, while row 1 only has its
        // skeletons removed, so its content comes from the layout.
        View viewGet = findViewById(R.id.viewGet);
        ((SkeletonLayout)viewGet.findViewById(R.id.skeletonHeading)).showOriginal();

        View viewGet1 = viewGet.findViewById(R.id.viewGet1);
        ((SkeletonLayout)viewGet1.findViewById(R.id.skeletonIcon)).showOriginal();
        ((SkeletonLayout)viewGet1.findViewById(R.id.skeletonContent)).showOriginal();

        View viewGet2 = viewGet.findViewById(R.id.viewGet2);
        ((SkeletonLayout)viewGet2.findViewById(R.id.skeletonIcon)).showOriginal();
        ((SkeletonLayout)viewGet2.findViewById(R.id.skeletonContent)).showOriginal();
        ((TextView)viewGet2.findViewById(R.id.txtIcon)).setText("\uf2b8");
        ((TextView)viewGet2.findViewById(R.id.txtIcon)).setTextColor(ContextCompat.getColor(this, R.color.light_theme));
        ((TextView)viewGet2.findViewById(R.id.txtContent)).setText(R.string.bn_you_get_extra_monthly_data);

        View viewGet3 = viewGet.findViewById(R.id.viewGet3);
        ((SkeletonLayout)viewGet3.findViewById(R.id.skeletonIcon)).showOriginal();
        ((SkeletonLayout)viewGet3.findViewById(R.id.skeletonContent)).showOriginal();
        ((TextView)viewGet3.findViewById(R.id.txtIcon)).setText("\uf359");
        ((TextView)viewGet3.findViewById(R.id.txtIcon)).setTextColor(ContextCompat.getColor(this, R.color.colorpink));
        ((TextView)viewGet3.findViewById(R.id.txtContent)).setText(R.string.bn_you_get_exclusive_benefits);

        View viewGet4 = viewGet.findViewById(R.id.viewGet4);
        ((SkeletonLayout)viewGet4.findViewById(R.id.skeletonIcon)).showOriginal();
        ((SkeletonLayout)viewGet4.findViewById(R.id.skeletonContent)).showOriginal();
        ((TextView)viewGet4.findViewById(R.id.txtIcon)).setText("\uf312");
        ((TextView)viewGet4.findViewById(R.id.txtIcon)).setTextColor(ContextCompat.getColor(this, R.color.colorgreen));
        ((TextView)viewGet4.findViewById(R.id.txtContent)).setText(R.string.bn_you_get_online_deals);

        showCurrentPlan(planResult);

        // With more than one candidate, the list view replaces the single-plan view after a 500 ms
        // delay on the main looper. With one plan or none, the single plan is drawn at once.
        if (planResult.upgradePlans.size() > 1){
            (new Handler(Looper.getMainLooper())).postDelayed(() -> {
                findViewById(R.id.viewMultiplePlans).setVisibility(View.VISIBLE);
                findViewById(R.id.viewPlan).setVisibility(View.GONE);
                showMultipleRecommendedPlans(planResult, planResult.upgradePlans);
            }, 500);
        } else {
            findViewById(R.id.viewMultiplePlans).setVisibility(View.GONE);
            findViewById(R.id.viewPlan).setVisibility(View.VISIBLE);
            showSingleUpgradePlan(planResult);
        }

        showImportantSection(planResult);

        // In VIEW_ONLY the action buttons and the disclaimer stay as the layout has them. The
        // disclaimer reads the field planResult, which loadPlan set to the same object as the
        // parameter.
        if(!flow.equals(Flow.VIEW_ONLY)){
            findViewById(R.id.llButtons).setVisibility(View.VISIBLE);

            findViewById(R.id.viewPlanDisclaimer).setVisibility(this.planResult.termsCheckBoxVisible ? View.VISIBLE : View.GONE);
        }

        if(!planResult.winners.isEmpty()) showWinnersSection(planResult);
    }

    protected void showCurrentPlan(ParseProvider.NudgePlanResult planResult){
        View viewCurrentPlan = findViewById(R.id.viewCurrentPlan);

        // A current plan with no features hides the whole card and leaves currentPlanMonthly
        // unchanged.
        if (planResult.currentPlan.getFeatures().size() == 0) {
            viewCurrentPlan.setVisibility(View.GONE);
            return;
        }

        ((SkeletonLayout)viewCurrentPlan.findViewById(R.id.skeletonHeading)).showOriginal();
        viewCurrentPlan.findViewById(R.id.ivExpandArrow).setVisibility(View.VISIBLE);
        viewCurrentPlan.findViewById(R.id.txtMonthlyPeriod).setVisibility(View.VISIBLE);
        viewCurrentPlan.findViewById(R.id.txtVatInclusive).setVisibility(View.VISIBLE);
        ((SkeletonLayout)viewCurrentPlan.findViewById(R.id.skeletonMonthlyAmount)).showOriginal();

        viewCurrentPlan.findViewById(R.id.txtViewDetails).setOnClickListener(clickListenerCurrentPlanDetails);

        LinearLayout llCurrentPlanExpanded = viewCurrentPlan.findViewById(R.id.llCurrentPlanExpanded);
        // Clearing first keeps rows from doubling if this runs again for a new result.
        llCurrentPlanExpanded.removeAllViews();

        int nCount = 0;
        for (NudgePlanFeature feature : planResult.currentPlan.getFeatures()) {
            // The monthly_subscription feature supplies the header price and never takes a row or
            // counts toward the cap.
            if (feature.getName().equalsIgnoreCase("monthly_subscription")) {
                currentPlanMonthly = feature.getRawValue();
                continue;
            }

            // Rows are added only while nCount is 0 to 3, so there are at most four. For example,
            // six other features give four rows, and nCount ends at 6.
            if (nCount > 3) { // Show up to four features only
                nCount += 1;
                continue;
            }

            View itemView = getLayoutInflater().inflate(R.layout.item_bn_current_plan, null);
            ((TextView) itemView.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(feature.getIcon()));
            ((TextView) itemView.findViewById(R.id.txtValue)).setText(feature.getValue());
            ((TextView) itemView.findViewById(R.id.txtDescription)).setText(feature.getLabel());
            if (Environment.isRTL(this))
                itemView.findViewById(R.id.txtDescription).setTextDirection(View.TEXT_DIRECTION_RTL);

            llCurrentPlanExpanded.addView(itemView);

            nCount += 1;
        }

        if (this.currentPlanMonthly != null) {
            // The price text is the bill-payment label, a space and the amount formatted to 3
            // decimals. The span shrinks only the first two characters to 70% size, so the label
            // needs at least two characters.
            SpannableString spannableString1 = new SpannableString(getString(R.string.bn_bill_payment_bd) + " " + Environment.formatBigDecimal(this.currentPlanMonthly, 3).toPlainString());
            spannableString1.setSpan(new RelativeSizeSpan(0.7f), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) viewCurrentPlan.findViewById(R.id.txtMonthlyAmount)).setText(spannableString1);
        }else ((TextView) viewCurrentPlan.findViewById(R.id.txtMonthlyAmount)).setText("-");

        viewCurrentPlan.findViewById(R.id.clCurrentPlanHeader).setOnClickListener(clickListenerCurrentPlan);
    }

    private void showSingleUpgradePlan(ParseProvider.NudgePlanResult nudgePlanResult) {
        View viewPlan = findViewById(R.id.viewPlan);
        ((SkeletonLayout) viewPlan.findViewById(R.id.skeletonHeading)).showOriginal();
        // Made visible here and set again below from offerText, which decides its final state.
        viewPlan.findViewById(R.id.txtHeaderOffer).setVisibility(View.VISIBLE);
        ((SkeletonLayout) viewPlan.findViewById(R.id.skeletonPlanIcons)).showOriginal();
        ((SkeletonLayout) viewPlan.findViewById(R.id.skeletonPlanMonthlyAmount)).showOriginal();
        viewPlan.findViewById(R.id.txtPlanMonthlyPeriod).setVisibility(View.VISIBLE);
        viewPlan.findViewById(R.id.txtPlanVatInclusive).setVisibility(View.VISIBLE);

        if (nudgePlanResult.offerText != null && nudgePlanResult.offerText.length() > 0) {
            viewPlan.findViewById(R.id.txtHeaderOffer).setVisibility(View.VISIBLE);
            ((TextView) viewPlan.findViewById(R.id.txtHeaderOffer)).setText(nudgePlanResult.offerText);
        } else viewPlan.findViewById(R.id.txtHeaderOffer).setVisibility(View.GONE);

        // getFeatureApplications comes from the base class. The skip below matches by identity, so
        // it must return one of upgradePlan's own feature objects for that row to be left out.
        NudgePlanFeature featureApplications = getFeatureApplications(nudgePlanResult.upgradePlan);
        viewPlan.findViewById(R.id.txtViewDetails).setOnClickListener(clickListenerUpgradePlanDetails);

        LinearLayout llPlanExpanded = viewPlan.findViewById(R.id.llPlanExpanded);
        llPlanExpanded.removeAllViews();

        int nCount = 0;
        String contractDuration = null;
        for (NudgePlanFeature feature : nudgePlanResult.upgradePlan.getFeatures()) {
            if (feature.getName().equalsIgnoreCase("monthly_subscription")) {
                planMonthly = feature.getRawValue();
                continue;
            }
            // contract_duration is captured for the rewards line but still drawn as a normal row.
            // If it is missing, an empty period is passed to the format instead.
            if(feature.getName().equalsIgnoreCase("contract_duration")){
                contractDuration = feature.getValue();
            }

            // The applications feature gets its own row below and takes no normal row.
            if (feature == featureApplications) {
                continue;
            }

            // Rows are added while nCount is at most 3 or 2, which caps them at four without an
            // applications feature and three with one. The monthly and applications features
            // skipped above do not count.
            if (nCount > (featureApplications == null ? 3 : 2)) { // Show up to four features if no features applications, else up to three
                nCount += 1;
                continue;
            }

            View itemView = getLayoutInflater().inflate(R.layout.item_bn_plan, null);
            ((TextView) itemView.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(feature.getIcon()));
            ((TextView) itemView.findViewById(R.id.txtValue)).setText(feature.getValue());
            ((TextView) itemView.findViewById(R.id.txtDescription)).setText(feature.getLabel());
            if (Environment.isRTL(this))
                itemView.findViewById(R.id.txtDescription).setTextDirection(View.TEXT_DIRECTION_RTL);

            llPlanExpanded.addView(itemView);
            nCount += 1;
        }

        // The rewards-plus row is appended after the feature rows in every case, even when the cap
        // dropped some features.
        View er_rewards_plus = getLayoutInflater().inflate(R.layout.item_bn_er_rewards_plus, null);

        // contractDuration holds the value of the last contract_duration feature seen; when there
        // is none, the period format gets an empty string.
        String rewardsPlusValue = String.format(getString(R.string.nto2_er_rewards_plus_period), contractDuration != null ? contractDuration : "");

        ((TextView)er_rewards_plus.findViewById(R.id.txtRewardsPlus)).setText(rewardsPlusValue);

        llPlanExpanded.addView(er_rewards_plus);

        // Without an applications feature the icon strip is made INVISIBLE rather than GONE, so it
        // keeps its space in the layout.
        if (featureApplications != null) addFeatureApplications(viewPlan, llPlanExpanded, featureApplications);
        else viewPlan.findViewById(R.id.llPlanIcons).setVisibility(View.INVISIBLE);

        ((SkeletonLayout)viewPlan.findViewById(R.id.skeletonViewDetails)).showOriginal();

        if (this.planMonthly != null) {
            SpannableString spannableString1 = new SpannableString(
                    getString(R.string.bn_bill_payment_bd) + " " + Environment.formatBigDecimal(this.planMonthly, 3).toPlainString());
            spannableString1.setSpan(new RelativeSizeSpan(0.7f), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) viewPlan.findViewById(R.id.txtPlanMonthlyAmount)).setText(spannableString1);

        }else ((TextView) viewPlan.findViewById(R.id.txtPlanMonthlyAmount)).setText("-");

        // Adds one row per benefit string, in list order. An empty list leaves viewPlanBtl as the
        // layout has it.
        if (!nudgePlanResult.btlBenefits.isEmpty()) {
            View viewPlanBtl = viewPlan.findViewById(R.id.viewPlanBtl);
            LinearLayout llBtl = viewPlanBtl.findViewById(R.id.llBtl);
            llBtl.removeAllViews();
            viewPlanBtl.setVisibility(View.VISIBLE);

            for (String benefit : nudgePlanResult.btlBenefits) {
                View itemView = getLayoutInflater().inflate(R.layout.item_bn_plan_btl, null);
                ((TextView) itemView.findViewById(R.id.txtValue)).setText(benefit);

                llBtl.addView(itemView);
            }
        }
    }

    protected void upgradePlan(){
        // The progress overlay covers the screen until the response is posted back, on success and
        // on failure alike.
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);

        String planPartCode = null;
        // Part codes are sent only when several plans were offered; with one plan both stay null.
        if (planResult.upgradePlans != null && planResult.upgradePlans.size() > 1) {
            planPartCode = planResult.upgradePlan.getPlanPartCode();
        }
        String contractPartCode = null;
        if (planResult.upgradePlans != null && planResult.upgradePlans.size() > 1) {
            contractPartCode = planResult.upgradePlan.getContractPartCode();
        }

        // Copies into effectively final locals so the lambda can capture them.
        String finalPlanPartCode = planPartCode;
        String finalContractPartCode = contractPartCode;
        (new Thread(() -> {
            DataResult response = DataAccess.getInstance().submitPlanUpgradeNative(
                    lineNumber,
                    finalPlanPartCode,
                    finalContractPartCode,
                    true);

            handler.post(() -> {
                findViewById(R.id.clProgress).setVisibility(View.GONE);
                findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
                // Failures open the nudge error screen. An API error supplies both title and body,
                // and any other failure supplies only its message as the description.
                if (response.failed()) {
                    segmentPlanUpgradeFailed();

                    Intent intent = new Intent(this, ActivityAccountSummaryNudgeError.class);
                    intent.putExtra(ActivityAccountSummaryNudgeError.Type.class.getSimpleName(), ActivityAccountSummaryNudgeError.Type.UPGRADE.ordinal());
                    if (response.failedWithApiError()) {
                        intent.putExtra("ERROR_TITLE", response.getApiError().errorTitle);
                        intent.putExtra("ERROR_DESC", response.getApiError().errorBody);
                    } else {
                        intent.putExtra("ERROR_DESC", response.getMessage());
                    }

                    startActivityForResult(intent, 2086);
                } else {
                    String effectiveDate = null;
                    // A non-String payload leaves the date null for the success screen.
                    if (response.getData() instanceof String) {
                        effectiveDate = (String) response.getData();
                    }
                    showSuccess(effectiveDate);
                }
            });
        })).start();
    }

    @Override
    protected boolean onOk(){
        // If the base check declines, nothing is submitted and false goes back to the caller.
        if (!super.onOk()) return false;

        startUpgrade();

        return true;
    }

    @Override
    protected void onCancel(){
        Analytics.with(this).track("Plan Upgrade Cancelled");
        super.onCancel();
    }

    protected void startUpgrade(){
        // Other flows make no server call here. They return the selected plan in a result intent,
        // with part codes only when several plans existed, the same rule upgradePlan uses.
        if (flow.equals(Flow.ACCOUNT_SUMMARY) || flow.equals(Flow.REWARDS_PLUS)) upgradePlan();
        else {
            Intent intent = new Intent();
            intent.putExtra("UPGRADE", 1);
            intent.putExtra("DISCOUNT_BILL_AMOUNT", planResult.discountedAmountDue);
            intent.putExtra("PLAN_TITLE", planResult.planTitle);
            intent.putExtra("NUDGE_PLAN", planResult.upgradePlan);
            intent.putExtra("PLAN_OFFER_TEXT",planResult.offerText);
            if (planResult.upgradePlans.size() > 1){
                intent.putExtra("PLAN_PART_CODE", planResult.upgradePlan.getPlanPartCode());
                intent.putExtra("CONTRACT_PART_CODE", planResult.upgradePlan.getContractPartCode());
            }

            finishWithIntent(intent);
        }
    }

    private void onUpgradePlanDetailsClicked() {
        // Both detail sheets read the stored planResult, so they depend on loadPlan having stored
        // it. The current-plan sheet gets an empty benefit list.
        new BottomSheetDialogPlanDetails(this).display(planResult.planTitle, planResult.upgradePlan.getFeatures(), planResult.btlBenefits);
    }

    private void onCurrentPlanDetailsClicked() {
        new BottomSheetDialogPlanDetails(this).display(planResult.currentPlanTitle, planResult.currentPlan.getFeatures(), new ArrayList<>());
    }

    private void onCurrentPlanClicked(boolean isExpanded) {
        findViewById(R.id.clCurrentPlanExpanded).setVisibility(isExpanded ? View.GONE : View.VISIBLE);
        ((ImageView)findViewById(R.id.ivExpandArrow)).setImageResource(
                isExpanded ? R.drawable.ic_icon_bn_arrow_down_pink : R.drawable.ic_icon_bn_arrow_up_pink);
        Analytics.with(this).track("Plan Upgrade - Current Plan Clicked");
    }

    protected void showSuccess(String effectiveDate){
        // The tracked plan name is the upgrade plan's title, or an empty string when upgradePlans
        // is null.
        Analytics.with(this).track("Plan Upgrade Successful",
                new Properties().putValue("plan_name", planResult.upgradePlans != null ? planResult.upgradePlan.getPlanTitle() : ""));

        Intent intent = new Intent(this, ActivityAccountSummaryNudgeSuccess.class);
        intent.putExtra(ActivityAccountSummaryNudgeSuccess.Type.class.getSimpleName(), ActivityAccountSummaryNudgeSuccess.Type.UPGRADE.ordinal());
        intent.putExtra("OFFER_TEXT", planResult.offerText);
        intent.putExtra("DATE", effectiveDate);
        intent.putExtra("PLAN_TITLE", planResult.planTitle);
        // Part codes go to the success screen under the same condition used when submitting.
        if (planResult.upgradePlans.size() > 1){
            intent.putExtra("PLAN_PART_CODE", planResult.upgradePlan.getPlanPartCode());
            intent.putExtra("CONTRACT_PART_CODE", planResult.upgradePlan.getContractPartCode());
        }
        intent.putExtra("NudgePlan", planResult.upgradePlan);
        startActivityForResult(intent, 2087);
    }

    protected void segmentPlanUpgradeFailed(){
        Analytics.with(this).track("Plan Upgrade Failed");
    }
}
