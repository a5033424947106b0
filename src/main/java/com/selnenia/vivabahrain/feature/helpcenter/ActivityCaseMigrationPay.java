/*
 * Confirmation screen shown before migration identity verification. It reads the ticket, user
 * name, MSISDN, current service plan and target plan title and benefits from the intent. It then
 * shows the case details, a card for the target plan and a disclaimer in which those four values
 * are bold. The proceed button works only while the disclaimer checkbox is on, and proceeding
 * forwards everything, plus a fixed ID type, to ActivityCaseMigrationIdentityVerification. Back
 * does nothing, nothing is saved, and a restored instance finishes itself.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.helpcenter.element.BottomSheetDialogPlanDetails;
import com.selnenia.vivabahrain.feature.helpcenter.model.MigratePlanBenefit;
import com.selnenia.vivabahrain.feature.helpcenter.model.SupportTicket;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;

import java.util.ArrayList;

public class ActivityCaseMigrationPay extends ActionBarActivityBase {

    private SupportTicket ticket;
    private String userName;
    private String msisdn;
    private String servicePlan;
    private String migratePlanTitle;
    private ArrayList<MigratePlanBenefit> migratePlanBenefits;

    private void loadComponents() {

    }

    /**
     * Starts false to match the disabled button set in initialize. Each disclaimer tap flips it.
     */
    private boolean disclaimerAccepted = false;

    private final OnSingleClickListener clickListenerProceed = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onProceed();
        }
    };

    private final View.OnClickListener clickListenerRenewedPlanDetails = v -> onPlanDetailsClicked();
    private final OnSingleClickListener clickListenerDisclaimer = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // Each tap switches the checkbox icon and either enables the button with the proceed
            // listener or disables it again.
            disclaimerAccepted = !disclaimerAccepted;
            ((ImageView) findViewById(R.id.ivMigrationDisclaimerCheck)).setImageResource(disclaimerAccepted ? R.drawable.ic_icon_pr_checkbox_on : R.drawable.ic_icon_pr_checkbox_off);
            if (disclaimerAccepted)
                enableButtonAct((Button) findViewById(R.id.btnAct), clickListenerProceed);
            else
                disableButtonAct((Button) findViewById(R.id.btnAct));
        }
    };


    @Override
    public void goBack() {
        // do nothing
    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // No state was saved, so a recreated instance closes itself instead of rebuilding from
        // empty fields.
        finish();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_helpcenter_case_migration_pay;
    }

    @Override
    protected void onCreate() {
        // The ticket extra is the only one checked. The user name, service plan and plan title are
        // dereferenced in initialize, so they must be present too.
        if (getIntent() == null || !getIntent().hasExtra("SupportTicket"))
            finish();
        ticket = getIntent().getParcelableExtra("SupportTicket");
        userName = getIntent().getStringExtra("USERNAME");
        msisdn = getIntent().getStringExtra("MSISDN");
        servicePlan = getIntent().getStringExtra("SERVICE_PLAN");
        migratePlanTitle = getIntent().getStringExtra("MIGRATE_PLAN_TITLE");
        migratePlanBenefits = getIntent().getParcelableArrayListExtra("MIGRATE_PLAN_BENEFITS");
        loadComponents();
        initialize();
        displayTicket();
    }

    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.helpcenter_case_migration_pay_title, true);
        changeStatusBarColor(R.color.colorwhite, false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        disableButtonAct((Button) findViewById(R.id.btnAct));
        findViewById(R.id.llMigrationDisclaimer).setOnClickListener(clickListenerDisclaimer);
        // The four values are formatted in upper case, and each is bolded at its first occurrence.
        // For example, user "ali" becomes "ALI"; if that sits at index p, the bold span covers p
        // to p+3, using the original name's length. Only msisdn is allowed to be null here.
        String txt = String.format(getString(R.string.helpcenter_case_migration_pay_disclaimer), userName.toUpperCase(), msisdn, servicePlan.toUpperCase(), migratePlanTitle.toUpperCase());
        SpannableString spannableString = new SpannableString(txt);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), txt.indexOf(userName.toUpperCase()), txt.indexOf(userName.toUpperCase()) + userName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (msisdn != null)
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), txt.indexOf(msisdn), txt.indexOf(msisdn) + msisdn.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), txt.indexOf(servicePlan.toUpperCase()), txt.indexOf(servicePlan.toUpperCase()) + servicePlan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), txt.indexOf(migratePlanTitle.toUpperCase()), txt.indexOf(migratePlanTitle.toUpperCase()) + migratePlanTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.txtMigrationDisclaimer)).setText(spannableString);
    }


    private void displayTicket() {
        View viewServiceName = findViewById(R.id.viewServiceName);
        View viewMsisdn = findViewById(R.id.viewMsisdn);
        View viewCaseType = findViewById(R.id.viewCaseType);

        ((TextView) viewServiceName.findViewById(R.id.txtCaseTitle)).setText(R.string.helpcenter_case_termination_pay_service_name);
        ((TextView) viewServiceName.findViewById(R.id.txtCaseValue)).setText(servicePlan);
        ((TextView) viewMsisdn.findViewById(R.id.txtCaseTitle)).setText(R.string.helpcenter_case_termination_pay_msisdn);
        ((TextView) viewMsisdn.findViewById(R.id.txtCaseValue)).setText(msisdn);
        ((TextView) viewCaseType.findViewById(R.id.txtCaseTitle)).setText(R.string.helpcenter_case_termination_type);
        ((TextView) viewCaseType.findViewById(R.id.txtCaseValue)).setText(R.string.helpcenter_case_migration_type_value);

        View viewPlan = findViewById(R.id.viewPlan);
        viewPlan.findViewById(R.id.clHeaderOffer).setVisibility(View.GONE);
        LinearLayout llPlan = viewPlan.findViewById(R.id.llPlanExpanded);
        // Clears any rows already in the expanded plan layout, so only the benefits built below
        // appear.
        llPlan.removeAllViews();
        String planContract = null;
        int i = 0;
        String renewAmount = null;
        // The "monthly_subscription" entry sets the monthly amount and gets no row. Every other
        // entry increments i, and only those seen while i is 0 to 3 are drawn, so at most four
        // rows appear. For example, with six benefits and the subscription third, the first four
        // of the other five are shown. "contract_duration" is recorded even when its row is not
        // drawn, and a later one overrides an earlier one.
        for (MigratePlanBenefit data : migratePlanBenefits) {
            if (data.getName().equalsIgnoreCase("monthly_subscription")) {
                renewAmount = data.getValue();
            } else {
                if (data.getName().equalsIgnoreCase("contract_duration")) {
                    planContract = data.getValue();
                }
                if (i <= 3) {
                    View view = getLayoutInflater().inflate(R.layout.item_bn_plan, null);
                    ((TextView) view.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(data.getIcon()));
                    ((TextView) view.findViewById(R.id.txtValue)).setText(data.getValue());
                    ((TextView) view.findViewById(R.id.txtDescription)).setText(data.getLabel());

                    // In right-to-left layouts, the description text direction is forced to RTL.
                    if (Environment.isRTL(this))
                        view.findViewById(R.id.txtDescription).setTextDirection(View.TEXT_DIRECTION_RTL);
                    llPlan.addView(view);
                }
                i++;
            }
        }

        // The rewards row is appended after the benefit rows when a contract period was found
        // above.
        if (planContract != null) {
            View v = getLayoutInflater().inflate(R.layout.item_bn_er_rewards_plus, null);
            String plus = String.format(getString(R.string.nto2_er_rewards_plus_period), planContract);
            ((TextView) v.findViewById(R.id.txtRewardsPlus)).setText(plus);
            llPlan.addView(v);
        }

        // INVISIBLE hides the icon strip but keeps its space in the layout, and the skeleton is
        // replaced by the real content.
        viewPlan.findViewById(R.id.llPlanIcons).setVisibility(View.INVISIBLE);
        ((SkeletonLayout) viewPlan.findViewById(R.id.skeletonViewDetails)).showOriginal();
        // Without a monthly_subscription entry, the amount shows "-".
        if (renewAmount != null)
            ((TextView) viewPlan.findViewById(R.id.txtPlanMonthlyAmount)).setText(renewAmount);
        else
            ((TextView) viewPlan.findViewById(R.id.txtPlanMonthlyAmount)).setText("-");
        viewPlan.findViewById(R.id.txtViewDetails).setOnClickListener(clickListenerRenewedPlanDetails);
    }

    private void onProceed() {
        Intent i = new Intent(this, ActivityCaseMigrationIdentityVerification.class);
        i.putExtra("SupportTicket", ticket);
        i.putExtra("USERNAME", userName);
        i.putExtra("MSISDN", msisdn);
        i.putExtra("SERVICE_PLAN", servicePlan);
        // The ID type is always sent as "bahraini id". The identity step is started for a result
        // under request code 2256.
        i.putExtra("ID_TYPE", "bahraini id");
        i.putExtra("MIGRATE_PLAN_TITLE", migratePlanTitle);
        i.putExtra("MIGRATE_PLAN_BENEFITS", migratePlanBenefits);
        startActivityForResult(i, 2256);
    }

    private void onPlanDetailsClicked() {
        // The details sheet gets the full benefit list, including the monthly subscription entry
        // and any rows beyond the four shown on the card.
        new BottomSheetDialogPlanDetails(this).display(migratePlanTitle, migratePlanBenefits);
    }
}
