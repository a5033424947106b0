/*
 * Shows the success screen after a plan renewal or upgrade, built from the NudgePlan passed in the
 * intent together with optional offer text and a plan title. onCreate reads the intent first, then
 * renders the plan's feature rows, applications row, monthly price and BTL benefits. It then
 * requests digital engagement content for the receipt screen. When that content arrives, the first
 * page-load popup is shown, or failing that the first page-load spin. Each exit returns a result
 * intent to the caller with flags such as BACK, or HOME with BACK_TO_MERCHANT.
 */
package com.selnenia.vivabahrain.feature.billnudging;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.billnudging.element.BottomSheetDialogPlanDetails;
import com.selnenia.vivabahrain.feature.billnudging.model.NudgePlan;
import com.selnenia.vivabahrain.feature.billnudging.model.NudgePlanFeature;
import com.selnenia.vivabahrain.feature.engagementfw.controller.ControllerDigitalEngagement;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementData;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementPopup;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementSpin;
import com.selnenia.vivabahrain.feature.engagementfw.ui.SheetPopup;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ActivityAccountSummaryNudgeSuccess extends ActionBarActivityBase implements ControllerDigitalEngagement.IDigitalEngagementListener {

    protected String offerText = null;
    protected NudgePlan plan = null;
    protected String planTitle = null;
    /**
     * Not passed in; showPlan sets it from the plan's monthly_subscription feature.
     */
    protected BigDecimal planMonthly = null;

    @Override
    protected void onCreate() {
        initialize();

        // initialize finishes the activity and leaves plan null when the NudgePlan extra is
        // missing, so rendering and the engagement lookup are skipped.
        if (plan == null) {
            return;
        }

        showPlan();

        // Runs only after showPlan has filled the views. It passes this activity as the
        // IDigitalEngagementListener, so loading progress arrives in the two callbacks below.
        checkDigitalEngagement(DataAccess.getInstance().getCurrentProfile().getUsername(),
                EngagementData.Screen.RENEWAL_UPGRADE_RECEIPT,
                (LinearLayout) findViewById(R.id.llPaymentSummary),
                1,
                this);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_bn_account_summary_success;
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    /**
     * Returns BACK=1 to the caller instead of finishing silently; onBackPressed routes here, so
     * the system back key produces the same result.
     */
    @Override
    public void goBack() {
        Intent result = new Intent();
        result.putExtra("BACK", 1);
        finishWithIntent(result);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void goBackHomeAndRefresh() {
        super.goBackHomeAndRefresh();
    }

    @Override
    public void onDigitalEngagementLoading() {
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDigitalEngagementLoadingComplete(ArrayList<EngagementPopup> popups, ArrayList<EngagementSpin> spins) {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);

        // you can show only one UI element at only time
        for (EngagementPopup popup : popups) {
            if (popup.isPageLoad()) {
                new SheetPopup(this).display(popup);

                // A popup that is not marked appear-always is removed for the current user through
                // DataAccess right after it is displayed.
                if (!popup.isAppearAlways())
                    DataAccess.getInstance().removeEngagementPopup(DataAccess.getInstance().getCurrentProfile().getUsername(), popup);

                return;
            }
        }

        for (EngagementSpin spin : spins) {
            if (spin.isPageLoad()) {
                displaySpinToWin(spin, DataAccess.getInstance().getCurrentProfile().getUsername());

                return;
            }
        }
    }

    protected void initialize() {
        // The plan extra is required; without it the activity finishes and every field stays null.
        if (getIntent() == null || !getIntent().hasExtra("NudgePlan")) {
            finish();
            return;
        }

        plan = getIntent().getParcelableExtra("NudgePlan");
        offerText = getIntent().getStringExtra("OFFER_TEXT");
        planTitle = getIntent().getStringExtra("PLAN_TITLE");

        findViewById(R.id.btn1).setOnClickListener(clickListenerHome);
        findViewById(R.id.ivClose).setOnClickListener(clickListenerClose);

        // The unlocked-rewards banner is made visible unconditionally, and its click ends this
        // screen with the HOME and BACK_TO_MERCHANT flags.
        View view = findViewById(R.id.viewNto2Er);
        view.setVisibility(View.VISIBLE);
        view.findViewById(R.id.viewUnlockedRewardsClick).setOnClickListener(clickListenerNto2Er);
    }

    private void showPlan() {
        View viewPlan = findViewById(R.id.viewPlan);
        viewPlan.findViewById(R.id.skeletonHeading).setVisibility(View.GONE);

        if (offerText == null || offerText.isEmpty()) {
            viewPlan.findViewById(R.id.txtHeaderOffer).setVisibility(View.GONE);
        } else {
            viewPlan.findViewById(R.id.txtHeaderOffer).setVisibility(View.VISIBLE);
            ((TextView) viewPlan.findViewById(R.id.txtHeaderOffer)).setText(offerText);
        }

        NudgePlanFeature planApplications = getFeatureApplications(plan);

        viewPlan.findViewById(R.id.txtViewDetails).setOnClickListener(clickListenerPlanDetails);

        LinearLayout llPlanExpanded = viewPlan.findViewById(R.id.llPlanExpanded);
        llPlanExpanded.removeAllViews();
        View view = null;
        int count = 0;
        // Rows are added while count is at most limit, so limit + 1 normal rows are shown. Without
        // an applications feature that is 4 rows (counts 0 to 3). With one it is 3 rows plus the
        // applications row, so 4 rows either way.
        int limit = (planApplications == null) ? 3 : 2;

        for (NudgePlanFeature feature : plan.getFeatures()) {
            // The monthly subscription feature never takes a row; its raw value only feeds the
            // price line below.
            if (feature.getName().equalsIgnoreCase("monthly_subscription")) {
                planMonthly = feature.getRawValue();
                continue;
            }

            // The applications feature gets its own row below and takes no normal row.
            if (feature == planApplications) {
                // The comparison is by identity with the object returned from
                // getFeatureApplications.
                continue;
            }

            // Checked before inflating, so the break stops the loop once limit + 1 rows exist.
            if (count > limit) {
                break;
            }

            view = getLayoutInflater().inflate(R.layout.item_bn_plan, null);
            ((TextView) view.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(feature.getIcon()));
            ((TextView) view.findViewById(R.id.txtValue)).setText(feature.getValue());
            ((TextView) view.findViewById(R.id.txtDescription)).setText(feature.getLabel());

            if (Environment.isRTL(this)) {
                view.findViewById(R.id.txtDescription).setTextDirection(View.TEXT_DIRECTION_RTL);
            }

            llPlanExpanded.addView(view);

            count++;
        }

        if (planApplications != null) {
            // adds the applications row with its value in bold and shows the app logos
            addFeatureApplications(viewPlan, llPlanExpanded, planApplications);
        } else {
            // INVISIBLE rather than GONE, so the logo strip keeps its space in the layout.
            viewPlan.findViewById(R.id.llPlanIcons).setVisibility(View.INVISIBLE);
        }

        if (planMonthly != null) {
            // The first two characters of the text, which starts with the bn_bill_payment_bd
            // string, are shrunk to 70% size. The amount after them is formatted by
            // Environment.formatBigDecimal with 3 as its second argument.
            SpannableString ss = new SpannableString(getString(R.string.bn_bill_payment_bd) + " " + Environment.formatBigDecimal(planMonthly, 3).toPlainString());
            ss.setSpan(new RelativeSizeSpan(0.7f), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) viewPlan.findViewById(R.id.txtPlanMonthlyAmount)).setText(ss);
        } else {
            ((TextView) viewPlan.findViewById(R.id.txtPlanMonthlyAmount)).setText("-");
        }

        // Each BTL benefit string becomes one row, and the BTL section is made visible only when
        // the list has entries.
        if (!plan.btlBenefits.isEmpty()) {
            View viewPlanBtl = viewPlan.findViewById(R.id.viewPlanBtl);
            LinearLayout llBtl = viewPlanBtl.findViewById(R.id.llBtl);

            llBtl.removeAllViews();
            viewPlanBtl.setVisibility(View.VISIBLE);

            for (String btlBenefit : plan.btlBenefits) {
                view = getLayoutInflater().inflate(R.layout.item_bn_plan_btl, null);
                ((TextView) view.findViewById(R.id.txtValue)).setText(btlBenefit);
                llBtl.addView(view);
            }
        }
    }

    /**
     * Builds the applications row with the value in bold and the label in normal weight. For value
     * "3" and label "apps", the text is "3 apps", with characters 0 to 1 bold and 1 to 6 normal.
     * The description is emptied because the label is already part of the value text.
     */
    protected void addFeatureApplications(View viewPlan, LinearLayout llPlanExpanded, NudgePlanFeature feature) {
        View view = getLayoutInflater().inflate(R.layout.item_bn_plan_applications, null);
        ((TextView) view.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(feature.getIcon()));
        ((TextView) view.findViewById(R.id.txtIcon)).setTextColor(ContextCompat.getColor(this, R.color.colororange));

        SpannableString ss = new SpannableString(feature.getValue() + " " + feature.getLabel());
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, feature.getValue().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.NORMAL), feature.getValue().length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) view.findViewById(R.id.txtValue)).setText(ss);
        ((TextView) view.findViewById(R.id.txtDescription)).setText("");

        if (Environment.isRTL(this)) {
            view.findViewById(R.id.txtDescription).setTextDirection(View.TEXT_DIRECTION_RTL);
        }

        llPlanExpanded.addView(view);

        view = viewPlan.findViewById(R.id.llPlanIcons);
        view.setVisibility(View.VISIBLE);

        // The logos are stored in reverse order, so the first recognised app fills ivLogo3, then
        // ivLogo2, then ivLogo1.
        ArrayList<ImageView> logos = new ArrayList<>();
        ImageView iv1 = view.findViewById(R.id.ivLogo1);
        ImageView iv2 = view.findViewById(R.id.ivLogo2);
        ImageView iv3 = view.findViewById(R.id.ivLogo3);

        logos.add(iv3);
        logos.add(iv2);
        logos.add(iv1);

        // All three logos are hidden first, so slots without a matching app stay invisible.
        iv1.setVisibility(View.INVISIBLE);
        iv2.setVisibility(View.INVISIBLE);
        iv3.setVisibility(View.INVISIBLE);

        int index = 0;
        int appIconId;

        for (String appName : feature.getRawValueArr()) {
            appIconId = getFeatureApplicationLogo(appName);

            // Unknown names, which return -1, are skipped without using a slot, and apps beyond
            // the third recognised one are ignored because logos.size() limits index.
            if (appIconId > 0 && logos.size() > index) {
                logos.get(index).setImageResource(appIconId);
                logos.get(index).setVisibility(View.VISIBLE);

                index++;
            }
        }
    }

    /**
     * Matching ignores case; -1 means no logo, and the caller tests for values above zero.
     */
    protected int getFeatureApplicationLogo(String name) {
        if (name.equalsIgnoreCase("discovery"))
            return R.drawable.ic_icon_bn_logo_discovery;

        if (name.equalsIgnoreCase("shahid vip"))
            return R.drawable.ic_icon_bn_logo_shahid;

        if (name.equalsIgnoreCase("stc tv"))
            return R.drawable.ic_icon_bn_logo_stctv;

        return -1;
    }

    /**
     * Returns the first feature named "applications", ignoring case, or null when none exists;
     * showPlan relies on this same object for its identity check.
     */
    protected NudgePlanFeature getFeatureApplications(NudgePlan plan) {
        for (NudgePlanFeature feature : plan.getFeatures()) {
            if (feature.getName().equalsIgnoreCase("applications")) {
                return feature;
            }
        }

        return null;
    }

    private final View.OnClickListener clickListenerPlanDetails = view -> {
        onPlanDetailsClicked();
    };

    protected final View.OnClickListener clickListenerHome = view -> onHomeClicked();

    private void onHomeClicked() {
        goBackHomeAndRefresh();
    }

    /**
     * Unlike on the error screen, the close icon also goes home and refreshes, exactly like the
     * bottom button.
     */
    protected final View.OnClickListener clickListenerClose = view -> onHomeClicked();

    /**
     * Opens a bottom sheet with the title from the intent, the full feature list (monthly and
     * applications entries included) and the BTL benefits.
     */
    private void onPlanDetailsClicked() {
        new BottomSheetDialogPlanDetails(this).display(planTitle, plan.getFeatures(), plan.btlBenefits);
    }

    private final OnSingleClickListener clickListenerNto2Er = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            // The analytics event is sent before the screen finishes, so the click is tracked even
            // though the activity closes right after.
            Analytics.with(ActivityAccountSummaryNudgeSuccess.this)
                    .track("NTS - Unlocked Rewards Banner Clicked");

            onViewExclusiveRewards();
        }
    };

    private void onViewExclusiveRewards() {
        Intent intent = new Intent();
        intent.putExtra("HOME", 1);
        // Both flags are set to 1 in the same result intent, so the caller receives them together.
        intent.putExtra("BACK_TO_MERCHANT", 1);
        finishWithIntent(intent);
    }

    public enum Type {
        UPGRADE, RENEW
    }
}
