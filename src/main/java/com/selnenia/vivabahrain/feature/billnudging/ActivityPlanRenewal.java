/*
 * Shows a contract-renewal offer for one line and lets the user submit the renewal. loadPlan
 * fetches the renewal nudge on a worker thread and posts back through handler to the main thread.
 * There the result is stored in planResult and either goes straight to the success screen, when a
 * renewal is already in progress, or is drawn by showPlanInfo as one plan card or a delayed
 * multi-plan list. Confirming goes through onOk, which submits the renewal here via renewPlan or
 * returns the plan data to the caller, depending on flow. Load and submit failures open error
 * screens, and analytics events mark cancel, load failure, submit failure and success.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.billnudging.base.ActivityPlanBase;
import com.selnenia.vivabahrain.feature.billnudging.element.BottomSheetDialogPlanDetails;
import com.selnenia.vivabahrain.feature.billnudging.model.NudgePlanFeature;
import com.selnenia.vivabahrain.feature.nontelcooffers2.ActivityErRenewPlanError;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.HashMap;

/**
 * Reads and writes state held by ActivityPlanBase (flow, lineNumber, handler, planResult,
 * planMonthly), so planResult must be loaded before onOk, showSuccess or the details sheet run.
 */
public class ActivityPlanRenewal extends ActivityPlanBase {

    /**
     * Created once per activity and attached on every showSingleRenewPlan call, so re-rendering
     * reuses one listener; it reads planResult at click time.
     */
    private final View.OnClickListener clickListenerRenewedPlanDetails = v -> {
        ActivityPlanRenewal.this.onRenewedPlanDetailsClicked();
    };

    @Override
    protected void initialize() {
        // The base setup runs first, so the title and second button text set after it take effect
        // over any it assigns.
        super.initialize();

        setToolbarTitle(R.string.planrenewal);

        ((Button) findViewById(R.id.btn2)).setText(R.string.bn_renew_no);

        // A link click does not open the clicked URL: any link opens the current profile's
        // terms-and-conditions URL, and nothing happens when no profile is loaded.
        setTextViewHTML(
                findViewById(R.id.txtPlanDisclaimer),
                getString(R.string.bn_renewal_disclaimer),
                clickedUrl -> {
                    VivaProfile vivaProfile = DataAccess.getInstance().getCurrentProfile();
                    if (vivaProfile != null)
                        openExternal(vivaProfile.getTermsAndConditionsUrl());
                }
        );
    }

    @Override
    protected void onCancel() {
        // The event is tracked before the base cancel handling runs.
        Analytics.with(this).track("Plan Upgrade Cancelled");
        super.onCancel();

    }

    @Override
    protected void loadPlan() {
        // Only the account-summary and rewards-plus flows relabel the buttons here; other flows
        // keep the labels from initialize.
        if (flow.equals(ActivityPlanBase.Flow.ACCOUNT_SUMMARY)) {
            btnOk.setText(R.string.bn_renew_continue);
        } else if (flow.equals(Flow.REWARDS_PLUS)) {
            btnOk.setText(R.string.nto2_er_rewards_plus_renew_now);
            ((Button) findViewById(R.id.btn2)).setText(R.string.cancel);
        }

        // Placeholders stay until showPlanInfo swaps each skeleton back to its original view.
        showSkeletons();

        // The request runs off the main thread; every view change is posted back through handler
        // instead of being made on the worker thread.
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().getNudgePlanNative("CONTACT_RENEWAL", lineNumber, new HashMap<>(), true);
            handler.post(() -> {
                // Checking the data type first keeps the cast below from failing; on any failure
                // the error screen opens and nothing else is drawn.
                if (result.failed() || !result.hasValidData(ParseProvider.NudgePlanResult.class)) {
                    Analytics.with(this).track("Plan Upgrade - Screen Load Failed");

                    Intent i = new Intent(this, ActivityContractRenewalServiceError.class);
                    i.putExtra(ActivityContractRenewalServiceError.Type.class.getSimpleName(), ActivityContractRenewalServiceError.Type.RENEW.ordinal());
                    startActivityForResult(i, 2145);
                    return;
                }

                planResult = (ParseProvider.NudgePlanResult) result.getData();
                // When a renewal is already in progress the plan is not shown; the user goes
                // straight to the success screen.
                if (planResult.inProgress) {
                    showSuccess();
                } else {
                    showPlanInfo(planResult);
                    // Applies the server's default checkbox state once the plan views are drawn.
                    onDisclaimerClicked(planResult.termsCheckBoxChecked);
                }
            });
        }).start();
    }

    private void showPlanInfo(ParseProvider.NudgePlanResult planResult) {
        // The renewal screen has no current-plan section, so it is hidden.
        findViewById(R.id.viewCurrentPlan).setVisibility(View.GONE);


        // Row 1 only has its skeletons revealed; rows 2 to 4 also get a font icon, color and fixed
        // text.
        View viewGet = findViewById(R.id.viewGet);
        ((SkeletonLayout) viewGet.findViewById(R.id.skeletonHeading)).showOriginal();

        View viewGet1 = viewGet.findViewById(R.id.viewGet1);
        ((SkeletonLayout) viewGet1.findViewById(R.id.skeletonIcon)).showOriginal();
        ((SkeletonLayout) viewGet1.findViewById(R.id.skeletonContent)).showOriginal();

        View viewGet2 = viewGet.findViewById(R.id.viewGet2);
        ((SkeletonLayout) viewGet2.findViewById(R.id.skeletonIcon)).showOriginal();
        ((SkeletonLayout) viewGet2.findViewById(R.id.skeletonContent)).showOriginal();
        ((TextView) viewGet2.findViewById(R.id.txtIcon)).setText("\uF2B8");
        ((TextView) viewGet2.findViewById(R.id.txtIcon)).setTextColor(ContextCompat.getColor(this, R.color.light_theme));
        ((TextView) viewGet2.findViewById(R.id.txtContent)).setText(R.string.bn_you_get_extra_monthly_data);

        View viewGet3 = viewGet.findViewById(R.id.viewGet3);
        ((SkeletonLayout) viewGet3.findViewById(R.id.skeletonIcon)).showOriginal();
        ((SkeletonLayout) viewGet3.findViewById(R.id.skeletonContent)).showOriginal();
        ((TextView) viewGet3.findViewById(R.id.txtIcon)).setText("\uF359");
        ((TextView) viewGet3.findViewById(R.id.txtIcon)).setTextColor(ContextCompat.getColor(this, R.color.colorpink));
        ((TextView) viewGet3.findViewById(R.id.txtContent)).setText(R.string.bn_you_get_exclusive_benefits);

        View viewGet4 = viewGet.findViewById(R.id.viewGet4);
        ((SkeletonLayout) viewGet4.findViewById(R.id.skeletonIcon)).showOriginal();
        ((SkeletonLayout) viewGet4.findViewById(R.id.skeletonContent)).showOriginal();
        ((TextView) viewGet4.findViewById(R.id.txtIcon)).setText("\uF312");
        ((TextView) viewGet4.findViewById(R.id.txtIcon)).setTextColor(ContextCompat.getColor(this, R.color.colorgreen));
        ((TextView) viewGet4.findViewById(R.id.txtContent)).setText(R.string.bn_you_get_online_deals);

        // With two or more upgrade plans the list replaces the single card after a 500 ms delay on
        // a new main-looper handler; with one or zero, the single card is filled at once. For
        // example, 3 plans gives the delayed list, 1 plan gives showSingleRenewPlan.
        if (planResult.upgradePlans.size() > 1) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                findViewById(R.id.viewMultiplePlans).setVisibility(View.VISIBLE);
                findViewById(R.id.viewPlan).setVisibility(View.GONE);

                showMultipleRecommendedPlans(planResult, planResult.upgradePlans);
            }, 500);
        } else {
            findViewById(R.id.viewMultiplePlans).setVisibility(View.GONE);
            findViewById(R.id.viewPlan).setVisibility(View.VISIBLE);
            showSingleRenewPlan(planResult);
        }

        showImportantSection(planResult);

        // The VIEW_ONLY flow never shows the action buttons or the disclaimer; other flows show
        // the disclaimer only when the server asks for it.
        if (!flow.equals(Flow.VIEW_ONLY)) {
            findViewById(R.id.llButtons).setVisibility(View.VISIBLE);
            findViewById(R.id.viewPlanDisclaimer).setVisibility(planResult.termsCheckBoxVisible ? View.VISIBLE : View.GONE);
        }

        if (!planResult.winners.isEmpty()) {
            showWinnersSection(planResult);
        }

    }

    private void showSingleRenewPlan(ParseProvider.NudgePlanResult planResult) {
        View viewPlan = findViewById(R.id.viewPlan);
        ((TextView) viewPlan.findViewById(R.id.txtHeading)).setText(R.string.bn_renewed_plan);
        ((SkeletonLayout) viewPlan.findViewById(R.id.skeletonHeading)).showOriginal();

        // Made visible here, then the offer-text check below decides its final visibility.
        viewPlan.findViewById(R.id.txtHeaderOffer).setVisibility(View.VISIBLE);

        ((SkeletonLayout) viewPlan.findViewById(R.id.skeletonPlanIcons)).showOriginal();
        ((SkeletonLayout) viewPlan.findViewById(R.id.skeletonPlanMonthlyAmount)).showOriginal();

        viewPlan.findViewById(R.id.txtPlanMonthlyPeriod).setVisibility(View.VISIBLE);
        viewPlan.findViewById(R.id.txtPlanVatInclusive).setVisibility(View.VISIBLE);

        if (planResult.offerText != null && !planResult.offerText.isEmpty()) {
            viewPlan.findViewById(R.id.txtHeaderOffer).setVisibility(View.VISIBLE);
            ((TextView) viewPlan.findViewById(R.id.txtHeaderOffer)).setText(planResult.offerText);
        } else {
            viewPlan.findViewById(R.id.txtHeaderOffer).setVisibility(View.GONE);
        }

        NudgePlanFeature featureApplications = getFeatureApplications(planResult.upgradePlan);
        viewPlan.findViewById(R.id.txtViewDetails).setOnClickListener(clickListenerRenewedPlanDetails);

        LinearLayout llPlanExpanded = viewPlan.findViewById(R.id.llPlanExpanded);
        // Clearing first keeps rows from stacking up if the card is drawn again.
        llPlanExpanded.removeAllViews();

        // The row limit is inclusive, so this allows expandedTotal + 1 rows: 4 feature rows
        // without an applications feature, 3 with one.
        int expandedTotal = featureApplications == null ? 3 : 2;
        int count = 0;

        String contractPeriod = null;
        for (NudgePlanFeature feature : planResult.upgradePlan.getFeatures()) {
            // The monthly price is not listed as a row; its raw value is kept for the amount line,
            // and skipping here leaves count unchanged.
            if (feature.getName().equalsIgnoreCase("monthly_subscription")) {
                planMonthly = feature.getRawValue();
                continue;
            }

            // The contract duration is captured for the rewards text but still gets its own row,
            // since there is no continue here.
            if (feature.getName().equalsIgnoreCase("contract_duration")) {
                contractPeriod = feature.getValue();
            }

            // The applications feature gets its own row below and takes no normal row.
            if (feature == featureApplications) {
                continue;
            }

            // Worked case: with an applications feature, expandedTotal is 2 and rows are inflated
            // for counts 0, 1 and 2; a fourth listed feature is counted but not shown.
            if (count <= expandedTotal) {
                View viewPlanExpanded = getLayoutInflater().inflate(R.layout.item_bn_plan, null);
                ((TextView) viewPlanExpanded.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(feature.getIcon()));
                ((TextView) viewPlanExpanded.findViewById(R.id.txtValue)).setText(feature.getValue());
                ((TextView) viewPlanExpanded.findViewById(R.id.txtDescription)).setText(feature.getLabel());
                if (Environment.isRTL(this)) {
                    viewPlanExpanded.findViewById(R.id.txtDescription).setTextDirection(View.TEXT_DIRECTION_RTL);
                }

                llPlanExpanded.addView(viewPlanExpanded);
            }
            // Counts every feature that reaches this point, including those past the limit.
            count++;
        }

        // The rewards row always follows the feature rows and comes before any applications row.
        View viewRewards = getLayoutInflater().inflate(R.layout.item_bn_er_rewards_plus, null);
        // If no feature is named contract_duration, an empty period is passed to the format in
        // place of contractPeriod.
        String txtRewards = String.format(getString(R.string.nto2_er_rewards_plus_period), contractPeriod != null ? contractPeriod : "");
        ((TextView) viewRewards.findViewById(R.id.txtRewardsPlus)).setText(txtRewards);
        llPlanExpanded.addView(viewRewards);

        if (featureApplications != null) {
            addFeatureApplications(viewPlan, llPlanExpanded, featureApplications);
        } else {
            viewPlan.findViewById(R.id.llPlanIcons).setVisibility(View.INVISIBLE);
        }

        ((SkeletonLayout) viewPlan.findViewById(R.id.skeletonViewDetails)).showOriginal();

        // planMonthly is only assigned in the loop above, so with no monthly_subscription feature
        // it keeps its earlier value.
        if (planMonthly != null) {
            // For example, the label, a space, then the formatted amount; the span shrinks
            // characters 0 and 1, the start of the label, to 70% size.
            SpannableString amount = new SpannableString(getString(R.string.bn_bill_payment_bd) + " " + Environment.formatBigDecimal(planMonthly, 3).toPlainString());
            amount.setSpan(new RelativeSizeSpan(0.7f), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) viewPlan.findViewById(R.id.txtPlanMonthlyAmount)).setText(amount);
        } else {
            ((TextView) viewPlan.findViewById(R.id.txtPlanMonthlyAmount)).setText("-");
        }

        viewPlan.findViewById(R.id.llPlanIcons).setVisibility(View.INVISIBLE);

        // Any exception while building the benefits list is caught and ignored, so the rest of the
        // card still shows.
        try {
            if (!planResult.btlBenefits.isEmpty()) {
                View viewPlanMore = viewPlan.findViewById(R.id.viewPlanBtl);
                LinearLayout llBtl = viewPlanMore.findViewById(R.id.llBtl);
                llBtl.removeAllViews();

                viewPlanMore.setVisibility(View.VISIBLE);

                for (String benefit : planResult.btlBenefits) {
                    View viewPlanBtl = getLayoutInflater().inflate(R.layout.item_bn_plan_btl, null);
                    ((TextView) viewPlanBtl.findViewById(R.id.txtValue)).setText(benefit);

                    llBtl.addView(viewPlanBtl);
                }
            }
        } catch (Exception e) {

        }
    }


    private void showSuccess() {
        // The plan name is sent as an empty string when no upgrade plan is set.
        Analytics.with(this).track("Plan Upgrade Successful", new Properties()
                .putValue("plan_name", planResult.upgradePlan != null ? planResult.upgradePlan.getPlanTitle() : ""));

        Intent intent = new Intent(this, ActivityAccountSummaryNudgeSuccess.class);
        intent.putExtra(ActivityAccountSummaryNudgeSuccess.Type.class.getSimpleName(), ActivityAccountSummaryNudgeSuccess.Type.RENEW.ordinal());
        intent.putExtra("OFFER_TEXT", planResult.offerText);
        intent.putExtra("PLAN_TITLE", planResult.planTitle);
        // Part codes go out only with more than one plan, matching what renewPlan submits.
        if (planResult.upgradePlans.size() > 1) {
            intent.putExtra("PLAN_PART_CODE", planResult.upgradePlan.getPlanPartCode());
            intent.putExtra("CONTRACT_PART_CODE", planResult.upgradePlan.getContractPartCode());
        }
        intent.putExtra("NudgePlan", planResult.upgradePlan);
        // Request code 2085 identifies this launch when its result comes back.
        startActivityForResult(intent, 2085);
    }

    private void renewPlan() {
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);

        // With a single plan both part codes stay null; upgradePlans is null-checked here before
        // its size is read.
        String planPart = planResult.upgradePlans != null && planResult.upgradePlans.size() > 1 ? planResult.upgradePlan.getPlanPartCode() : null;
        String contractPart = planResult.upgradePlans != null && planResult.upgradePlans.size() > 1 ? planResult.upgradePlan.getContractPartCode() : null;

        new Thread(() -> {
            DataResult submitResult = DataAccess.getInstance().submitPlanRenewalNative(lineNumber, planPart, contractPart,true);

            handler.post(() -> {
                // The progress overlay is hidden before either branch, so it never stays up after
                // the call returns.
                findViewById(R.id.clProgress).setVisibility(View.GONE);
                findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);

                if (submitResult.failed()) {
                    Analytics.with(this).track("Plan Upgrade Failed");

                    Intent intent = new Intent(this, ActivityErRenewPlanError.class);
                    // The type extra uses the key and RENEW ordinal of
                    // ActivityAccountSummaryNudgeError.Type.
                    intent.putExtra(ActivityAccountSummaryNudgeError.Type.class.getSimpleName(), ActivityAccountSummaryNudgeError.Type.RENEW.ordinal());
                    // An API error supplies both a title and a body; any other failure passes only
                    // the result message as the description.
                    if (submitResult.failedWithApiError()) {
                        intent.putExtra("ERROR_TITLE", submitResult.getApiError().errorTitle);
                        intent.putExtra("ERROR_DESC", submitResult.getApiError().errorBody);
                    } else {
                        intent.putExtra("ERROR_DESC", submitResult.getMessage());
                    }

                    // Returning here keeps the success screen from opening after a failed submit.
                    startActivityForResult(intent, 2084);
                    return;
                }

                showSuccess();
            });
        }).start();
    }

    @Override
    protected boolean onOk() {
        // The base check can veto confirmation; then nothing is submitted and false is returned.
        if (!super.onOk()) return false;

        // These two flows submit the renewal from this screen; every other flow hands the plan
        // back to the calling screen instead.
        if (flow.equals(Flow.ACCOUNT_SUMMARY) || flow.equals(Flow.REWARDS_PLUS)) {
            renewPlan();
        } else {
            // RENEW is set to 1 and the result carries the discounted amount, title, plan and
            // offer text, with part codes only when there are several plans.
            Intent intent = new Intent();
            intent.putExtra("RENEW", 1);
            intent.putExtra("DISCOUNT_BILL_AMOUNT", planResult.discountedAmountDue);

            intent.putExtra("PLAN_TITLE", planResult.planTitle);
            intent.putExtra("NUDGE_PLAN", planResult.upgradePlan);
            intent.putExtra("PLAN_OFFER_TEXT", planResult.offerText);
            if (planResult.upgradePlans.size() > 1) {
                intent.putExtra("PLAN_PART_CODE", planResult.upgradePlan.getPlanPartCode());
                intent.putExtra("CONTRACT_PART_CODE", planResult.upgradePlan.getContractPartCode());
            }
            finishWithIntent(intent);
        }

        return true;
    }

    private void onRenewedPlanDetailsClicked() {
        // Only reachable from the listener that showSingleRenewPlan attaches, by which point
        // planResult and its upgrade plan have been loaded.
        new BottomSheetDialogPlanDetails(this).display(planResult.planTitle, planResult.upgradePlan.getFeatures(), planResult.btlBenefits);
    }

}
