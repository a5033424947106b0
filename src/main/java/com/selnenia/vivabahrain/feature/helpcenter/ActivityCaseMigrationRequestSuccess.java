/*
 * Shows the result of a plan-migration request by reusing the termination success screen and
 * adding migration-specific data. readKycData reads MigrationKycData from the intent and keeps it,
 * so initialize can show its migration charges after super.initialize has run. initialize then
 * reads the target plan's title and benefits from the intent. fillPlan renders up to four
 * benefits, an optional rewards-plus row and the monthly amount into the plan card. The
 * view-details link opens a bottom sheet with the same title and the full benefit list.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.helpcenter.element.BottomSheetDialogPlanDetails;
import com.selnenia.vivabahrain.feature.helpcenter.model.MigratePlanBenefit;
import com.selnenia.vivabahrain.feature.helpcenter.model.MigrationKycData;
import com.selnenia.vivabahrain.feature.helpcenter.model.TerminationKycData;
import com.selnenia.vivabahrain.lib.view.ViewCheckoutReceiptKeyValue;
import com.faltenreich.skeletonlayout.SkeletonLayout;

import java.util.ArrayList;

public class ActivityCaseMigrationRequestSuccess extends ActivityCaseTerminationRequestSuccess {
    private final View.OnClickListener clickListenerRenewedPlanDetails = view -> onPlanDetailsClicked();

    private MigrationKycData migrationKycData;
    private String migratePlanTitle;
    private ArrayList<MigratePlanBenefit> migratePlanBenefits;

    /**
     * The layout depends on the optional integer extra PROCESSING: only the value 1 selects the
     * processing layout, and any other value, or no extra at all, selects the done layout.
     */
    @Override
    protected int getContentView() {
        if (getIntent() != null && getIntent().hasExtra("PROCESSING")) {
            if (getIntent().getIntExtra("PROCESSING", 0) == 1) {
                return R.layout.activity_helpcenter_case_migration_request_processing;
            } else {
                return R.layout.activity_helpcenter_case_migration_request_done;
            }
        } else {
            return R.layout.activity_helpcenter_case_migration_request_done;
        }
    }

    /**
     * Returning a MigrationKycData where a TerminationKycData is expected means it is a subtype of
     * it. Keeping the typed field lets this class reach migration-only getters such as
     * getMigrationCharges without casting.
     */
    @Override
    protected TerminationKycData readKycData() {
        migrationKycData = getIntent().getParcelableExtra("MigrationKycData");
        return migrationKycData;
    }

    @Override
    protected void initialize() {
        super.initialize();

        // The charge line below depends on migrationKycData having been set by readKycData; a
        // missing MigrationKycData extra leaves it null and that line fails. The charge is
        // stripped of trailing zeros first, so 5.500 becomes 5.5, then passed with 3 to
        // formatBigDecimal and inserted as plain text into the order summary value string.
        migratePlanTitle = getIntent().getStringExtra("MIGRATE_PLAN_TITLE");
        migratePlanBenefits = getIntent().getParcelableArrayListExtra("MIGRATE_PLAN_BENEFITS");

        ((ViewCheckoutReceiptKeyValue) findViewById(R.id.viewMigrationCharges)).setValue(String.format(getString(R.string.helpcenter_case_termination_order_summary_value),
                Environment.formatBigDecimal(migrationKycData.getMigrationCharges().stripTrailingZeros(), 3).toPlainString()));

        fillPlan();
    }

    /**
     * fillPlan returns without doing anything when the current layout has no viewPlan.
     */
    private void fillPlan() {
        View vPlan = findViewById(R.id.viewPlan);
        if (vPlan == null)
            return;

        vPlan.findViewById(R.id.clHeaderOffer).setVisibility(View.GONE);
        LinearLayout llPlanExpanded = vPlan.findViewById(R.id.llPlanExpanded);
        // Clearing llPlanExpanded first keeps any existing child rows from mixing with the benefit
        // rows added below.
        llPlanExpanded.removeAllViews();

        // loopCounter only counts benefits that reach the display check, because
        // monthly_subscription entries leave early through continue and never take one of the four
        // row slots. For example, benefits [monthly_subscription, data, minutes,
        // contract_duration, sms, roaming] show data, minutes, contract_duration and sms. Names
        // match case-insensitively, and a later duplicate overwrites the value kept from an
        // earlier one.
        int loopCounter = 0;
        String monthlyAmount = null;
        String contractDuration = null;
        for (MigratePlanBenefit benefit : migratePlanBenefits)
        {
            if (benefit.getName().equalsIgnoreCase("monthly_subscription"))
            {
                monthlyAmount = benefit.getValue();
                continue;
            }

            // contract_duration is remembered for the promo row and is still shown as a normal
            // benefit row if it falls within the first four.
            if (benefit.getName().equalsIgnoreCase("contract_duration"))
            {
                contractDuration = benefit.getValue();
            }

            //Display only the first 4 benefits
            if (loopCounter <= 3)
            {
                View v = getLayoutInflater().inflate(R.layout.item_bn_plan, null);
                ((TextView) v.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(benefit.getIcon()));
                ((TextView) v.findViewById(R.id.txtValue)).setText(benefit.getValue());
                ((TextView) v.findViewById(R.id.txtDescription)).setText(benefit.getLabel());
                if (Environment.isRTL(this)) {
                    v.findViewById(R.id.txtDescription).setTextDirection(View.TEXT_DIRECTION_RTL);
                }
                llPlanExpanded.addView(v);
            }
            loopCounter++;
        }

        //Here we add the Er Rewards PLUS Period promo when a contract_duration benefit exists
        if (contractDuration != null) {
            // The promo row is added after all benefit rows, so it always comes last;
            // contractDuration is formatted into the nto2_er_rewards_plus_period string.
            View vErRewardsPlus = getLayoutInflater().inflate(R.layout.item_bn_er_rewards_plus, null);
            String rewardsPlusPeriodText = String.format(getString(R.string.nto2_er_rewards_plus_period), contractDuration);
            ((TextView) vErRewardsPlus.findViewById(R.id.txtRewardsPlus)).setText(rewardsPlusPeriodText);
            llPlanExpanded.addView(vErRewardsPlus);
        }

        //Hide plan icons
        vPlan.findViewById(R.id.llPlanIcons).setVisibility(View.INVISIBLE);

        ((SkeletonLayout) vPlan.findViewById(R.id.skeletonViewDetails)).showOriginal();

        //Display monthly amount if set, otherwise show a dash
        if (monthlyAmount != null)
            ((TextView) vPlan.findViewById(R.id.txtPlanMonthlyAmount)).setText(monthlyAmount);
        else
            ((TextView) vPlan.findViewById(R.id.txtPlanMonthlyAmount)).setText("-");

        // The sheet opened from here gets the unfiltered migratePlanBenefits list, including
        // monthly_subscription and any entries beyond the fourth.
        vPlan.findViewById(R.id.txtViewDetails).setOnClickListener(this.clickListenerRenewedPlanDetails);
    }

    private void onPlanDetailsClicked()
    {
        BottomSheetDialogPlanDetails planDetails = new BottomSheetDialogPlanDetails(this);
        planDetails.display(migratePlanTitle, migratePlanBenefits);
    }
}
