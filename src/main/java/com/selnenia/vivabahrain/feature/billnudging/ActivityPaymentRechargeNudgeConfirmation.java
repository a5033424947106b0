/*
 * Shows the receipt after a bill payment that came with a plan renewal or upgrade offer, built on
 * the base payment confirmation screen by overriding its hooks. onCreate copies the outcome flag,
 * offer type, plan, offer text and amounts from the launching Intent into fields, and only then
 * calls the base onCreate. showBillInfo lets the base fill the receipt first, then replaces the
 * headline and message according to the outcome, offer type and pending state. It also fills the
 * plan card through showPlanInfo and shows the billed, discount and total rows only for amounts
 * that were passed. The base upgrade and device carousels are hidden, and the toolbar icon either
 * closes the screen or opens help.
 */
package com.selnenia.vivabahrain.feature.billnudging;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.billnudging.element.BottomSheetDialogPlanDetails;
import com.selnenia.vivabahrain.feature.billnudging.model.NudgePlan;
import com.selnenia.vivabahrain.feature.billnudging.model.NudgePlanFeature;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentRechargeConfirmation;
import com.selnenia.vivabahrain.lib.ViewPagerWrapContent;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ActivityPaymentRechargeNudgeConfirmation extends ActivityPaymentRechargeConfirmation {
    /**
     * Outcome flag from the NUDGE_SUCCESS extra: 1 takes the full-success path, 0 takes the
     * half-success path, and -1 (absent) or any other value leaves only the default message.
     */
    private int nudgeSuccess;
    private String nudgeType;
    private NudgePlan nudgePlan;
    private String planTitle;
    private String offerText;
    private BigDecimal billedAmount;
    private BigDecimal discountAmount;
    private BigDecimal totalAmount;
    private String stcNumber;

    /**
     * Defaults match what onCreate stores when an extra is missing, so a null Intent leaves the
     * same state as an empty one.
     */
    public ActivityPaymentRechargeNudgeConfirmation() {
        nudgeSuccess = -1;
        nudgeType = null;
        nudgePlan = null;
        planTitle = null;
        offerText = null;
        billedAmount = null;
        discountAmount = null;
        totalAmount = null;
        stcNumber = null;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_payment_recharge_nudge_confirmation;
    }

    @Override
    protected void onCreate() {
        // With a null Intent, every field keeps its default and the toolbar icon is left as the
        // layout defines it.
        if (getIntent() != null) {
            nudgeSuccess = getIntent().getIntExtra("NUDGE_SUCCESS", -1);
            nudgeType = getIntent().getStringExtra("NUDGE_TYPE");
            nudgePlan = getIntent().getParcelableExtra("NUDGE_PLAN");
            planTitle = getIntent().getStringExtra("PLAN_TITLE");
            offerText = getIntent().getStringExtra("PLAN_OFFER_TEXT");
            // The cast throws ClassCastException if the extra holds a Serializable other than
            // BigDecimal; a missing extra gives null, which later hides that receipt row.
            billedAmount = getIntent().hasExtra("BILLED_AMOUNT") ? (BigDecimal) getIntent().getSerializableExtra("BILLED_AMOUNT") : null;
            discountAmount = getIntent().hasExtra("DISCOUNT_AMOUNT") ? (BigDecimal) getIntent().getSerializableExtra("DISCOUNT_AMOUNT") : null;
            totalAmount = getIntent().hasExtra("TOTAL_AMOUNT") ? (BigDecimal) getIntent().getSerializableExtra("TOTAL_AMOUNT") : null;
            stcNumber = getIntent().hasExtra("STC_NUMBER") ? getIntent().getStringExtra("STC_NUMBER") : null;

            setToolbarTitle(R.string.bn_receipt);

            // Only a full success turns the toolbar icon into a close button that goes home; every
            // other outcome swaps its image to the help icon and opens the help center.
            if (nudgeSuccess == 1) {
                findViewById(R.id.ivToolbarIcon).setOnClickListener(clickListenerClose);
            } else {
                ((ImageView) findViewById(R.id.ivToolbarIcon)).setImageResource(R.drawable.ic_icon_bn_help);
                findViewById(R.id.ivToolbarIcon).setOnClickListener(clickListenerHelp);
            }
        }
        // Called last, so all fields and the toolbar are set before the base setup runs.
        super.onCreate();
    }

    @Override
    protected void showBillInfo() {
        // The base fills the receipt first; the setText calls below then overwrite its headline
        // and message.
        super.showBillInfo();

        // On full success the up arrow is removed, leaving the toolbar close icon as the way out.
        if (nudgeSuccess == 1 && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        ((TextView) findViewById(R.id.txtPaymentSuccess)).setText(R.string.bill_payment_thankyou);
        TextView txtPaymentSuccessMessage = findViewById(R.id.txtPaymentSuccessMessage);

        View viewPlan = findViewById(R.id.viewPlan);
        viewPlan.setVisibility(View.GONE);
        viewPlan.findViewById(R.id.skeletonHeading).setVisibility(View.GONE);

        // Default message: a non-null type other than PLAN_UPGRADE gets the in-process text, while
        // a null type or PLAN_UPGRADE gets the plain success text; the branches below may
        // overwrite it.
        if (nudgeType != null && !nudgeType.equalsIgnoreCase("PLAN_UPGRADE"))
            txtPaymentSuccessMessage.setText(R.string.bn_success_bill_payment_inprocess);
        else
            txtPaymentSuccessMessage.setText(R.string.bn_success_bill_payment);

        // Full success without a plan keeps the default message and the hidden plan card; while
        // the transaction is pending the HTML variant of the message is used.
        if (nudgeSuccess == 1 && nudgePlan != null) {
            if (this.pendingTransaction)
                setTextViewHTML(txtPaymentSuccessMessage, "PLAN_UPGRADE".equalsIgnoreCase(nudgeType) ? getString(R.string.bn_success_bill_payment_inprocess_upgrade_message) : getString(R.string.bn_success_bill_payment_inprocess_renew_message), null);
            else {
                txtPaymentSuccessMessage.setText("PLAN_UPGRADE".equalsIgnoreCase(nudgeType) ? R.string.bn_success_bill_payment_upgrade_message : R.string.bn_success_bill_payment_renew_message);
            }

            viewPlan.setVisibility(View.VISIBLE);
            showPlanInfo(viewPlan, nudgePlan);
        } else if (nudgeSuccess == 0) {
            ((ImageView) findViewById(R.id.ivIcon)).setImageResource(R.drawable.ic_icon_bn_half_success);
            if (this.pendingTransaction)
                setTextViewHTML(txtPaymentSuccessMessage, "PLAN_UPGRADE".equalsIgnoreCase(nudgeType) ? getString(R.string.bn_half_success_bill_payment_inprocess_upgrade_message) : getString(R.string.bn_half_success_bill_payment_inprocess_renew_message), null);
            else
                setTextViewHTML(txtPaymentSuccessMessage, "PLAN_UPGRADE".equalsIgnoreCase(nudgeType) ? getString(R.string.bn_half_success_bill_payment_upgrade_message) : getString(R.string.bn_half_success_bill_payment_renew_message), null);

            ((TextView) findViewById(R.id.txtPaymentSuccess)).setText(R.string.bn_half_success_bill_payment_title);
        }

        View viewDiscount = findViewById(R.id.viewDiscount);
        View viewBilledAmount = findViewById(R.id.viewBilledAmount);
        View viewTotalAmount = findViewById(R.id.viewTotalAmount);
        View viewStcNumber = findViewById(R.id.viewStcNumber);

        // Each amount row is hidden when its extra is absent; otherwise the currency code goes
        // before the amount for RTL and after it for LTR, e.g. "12.500" becomes "BD 12.500" or
        // "12.500 BD".
        if (billedAmount == null)
            viewBilledAmount.setVisibility(View.GONE);
        else {
            ((TextView) viewBilledAmount.findViewById(R.id.txtPaymentConfirmationTitle)).setText(R.string.bn_receipt_bill_payment_billed_amount);
            String amount = Environment.formatBigDecimal(billedAmount, 3).toPlainString();
            ((TextView) viewBilledAmount.findViewById(R.id.txtPaymentConfirmationValue)).setText(Environment.isRTL(this) ? "BD " + amount : amount + " BD");
        }

        if (discountAmount == null)
            viewDiscount.setVisibility(View.GONE);
        else {
            ((TextView) viewDiscount.findViewById(R.id.txtPaymentConfirmationTitle)).setText(R.string.bn_receipt_bill_payment_discount);
            String amount = Environment.formatBigDecimal(discountAmount, 3).toPlainString();
            ((TextView) viewDiscount.findViewById(R.id.txtPaymentConfirmationValue)).setText(Environment.isRTL(this) ? "BD -" + amount : "-" + amount + " BD");
            ((TextView) viewDiscount.findViewById(R.id.txtPaymentConfirmationValue)).setTextColor(ContextCompat.getColor(this, R.color.colorred));
        }

        if (totalAmount == null)
            viewTotalAmount.setVisibility(View.GONE);
        else {
            ((TextView) viewTotalAmount.findViewById(R.id.txtPaymentConfirmationTitle)).setText(R.string.bn_receipt_bill_payment_total);
            String amount = Environment.formatBigDecimal(totalAmount, 3).toPlainString();
            ((TextView) viewTotalAmount.findViewById(R.id.txtPaymentConfirmationValue)).setText(Environment.isRTL(this) ? "BD " + amount : amount + " BD");
        }

        // The number row is filled only if the base left it hidden and a number was passed, so a
        // row the base already shows is kept.
        if (viewStcNumber.getVisibility() != View.VISIBLE && stcNumber != null) {
            ((TextView) viewStcNumber.findViewById(R.id.txtPaymentConfirmationTitle)).setText(R.string.bill_payment_number);
            ((TextView) viewStcNumber.findViewById(R.id.txtPaymentConfirmationValue)).setText(stcNumber);
            viewStcNumber.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void loadShopDevices(boolean titleOnly) {
        // Overridden to hide the upgrade summary and carousel instead of loading devices;
        // titleOnly is ignored.
        findViewById(R.id.txtPaymentSummaryUpgrade).setVisibility(View.GONE);
        ((ViewPagerWrapContent) findViewById(R.id.vpUpgradePlan)).setVisibility(View.GONE);
    }

    @Override
    protected void loadGuestPlans() {
       // Same suppression as loadShopDevices, in place of loading guest plans.
       findViewById(R.id.txtPaymentSummaryUpgrade).setVisibility(View.GONE);
        ((ViewPagerWrapContent) findViewById(R.id.vpUpgradePlan)).setVisibility(View.GONE);
    }

    /**
     * Fills the plan card with the offer header, up to four feature rows including an applications
     * row if there is one, the app logos and the monthly price.
     */
    private void showPlanInfo(View viewPlan, NudgePlan plan) {
        viewPlan.findViewById(R.id.txtHeaderOffer).setVisibility(View.VISIBLE);
        viewPlan.findViewById(R.id.txtPlanMonthlyPeriod).setVisibility(View.VISIBLE);
        viewPlan.findViewById(R.id.txtPlanVatInclusive).setVisibility(View.VISIBLE);

        // The header made visible just above is hidden again when the offer text is null or empty.
        if (offerText != null && offerText.length() > 0) {
            viewPlan.findViewById(R.id.txtHeaderOffer).setVisibility(View.VISIBLE);
            ((TextView) viewPlan.findViewById(R.id.txtHeaderOffer)).setText(offerText);
        } else {
            viewPlan.findViewById(R.id.txtHeaderOffer).setVisibility(View.GONE);
        }

        // Found once up front so the loop below can skip this exact object and the row limit can
        // depend on whether it exists.
        NudgePlanFeature featureApplications = getFeatureApplications(plan);

        // The listener reads nudgePlan, which is non-null here because this method runs only on
        // the branch that checks it.
        viewPlan.findViewById(R.id.txtViewDetails).setOnClickListener(clickListenerPlanDetails);

        LinearLayout llPlanExpanded = ((LinearLayout) viewPlan.findViewById(R.id.llPlanExpanded));
        // Cleared first so feature rows do not pile up if the card is filled more than once.
        llPlanExpanded.removeAllViews();

        // The check below is i <= max, so max + 1 rows are drawn: with an applications feature, i
        // = 0..2 gives three rows plus one applications row; without it, i = 0..3 gives four rows.
        int maxFeaturesDisplayed = featureApplications == null ? 3 : 2;

        int i = 0;
        BigDecimal monthlyAmount = null;
        for (NudgePlanFeature planFeature : plan.getFeatures()) {
            // The monthly_subscription feature becomes the price instead of a row; if several
            // exist, the last one wins.
            if (planFeature.getName().equalsIgnoreCase("monthly_subscription")) {
                monthlyAmount = planFeature.getRawValue();
            } else if (planFeature != featureApplications) {
                if (i <= maxFeaturesDisplayed) {
                    View viewFeature = getLayoutInflater().inflate(R.layout.item_bn_plan, null);

                    ((TextView) viewFeature.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(planFeature.getIcon()));
                    ((TextView) viewFeature.findViewById(R.id.txtValue)).setText(planFeature.getValue());
                    ((TextView) viewFeature.findViewById(R.id.txtDescription)).setText(planFeature.getLabel());

                    if (Environment.isRTL(this)) {
                        viewFeature.findViewById(R.id.txtDescription).setTextDirection(View.TEXT_DIRECTION_RTL);
                    }

                    llPlanExpanded.addView(viewFeature);
                }

                // Counts every eligible feature, including those past the limit, so it only
                // controls which rows are drawn.
                i++;
            }
        }

        if (featureApplications != null) {
            addFeatureApplications(viewPlan, llPlanExpanded, featureApplications);
        } else {
            // INVISIBLE rather than GONE keeps the strip's space in the card.
            viewPlan.findViewById(R.id.llPlanIcons).setVisibility(View.INVISIBLE);
        }

        if (monthlyAmount != null) {
            SpannableString monthlyAmountSpannable = new SpannableString(getString(R.string.bn_bill_payment_bd) + " " + Environment.formatBigDecimal(monthlyAmount, 3).toPlainString());
            // Shrinks the first two characters, the start of the currency label, to 70% of the
            // text size.
            monthlyAmountSpannable.setSpan(new RelativeSizeSpan(0.7f), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ((TextView) viewPlan.findViewById(R.id.txtPlanMonthlyAmount)).setText(monthlyAmountSpannable);
        } else {
            ((TextView) viewPlan.findViewById(R.id.txtPlanMonthlyAmount)).setText("-");
        }
    }


    /**
     * Adds one row whose value is bold and whose label is normal weight, with the description left
     * empty, then shows a logo for each recognised app.
     */
    protected void addFeatureApplications(View viewPlan, LinearLayout llPlanExpanded, NudgePlanFeature planFeature) {
        View viewFeature = getLayoutInflater().inflate(R.layout.item_bn_plan_applications, null);

        ((TextView) viewFeature.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(planFeature.getIcon()));
        ((TextView) viewFeature.findViewById(R.id.txtIcon)).setTextColor(ContextCompat.getColor(this, R.color.colororange));

        // Value and label share one TextView; the bold span ends at the value's length and the
        // normal span covers the rest.
        SpannableString value = new SpannableString(planFeature.getValue() + " " + planFeature.getLabel());
        value.setSpan(new StyleSpan(Typeface.BOLD), 0, planFeature.getValue().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        value.setSpan(new StyleSpan(Typeface.NORMAL), planFeature.getValue().length(), value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ((TextView) viewFeature.findViewById(R.id.txtValue)).setText(value);
        ((TextView) viewFeature.findViewById(R.id.txtDescription)).setText("");

        if (Environment.isRTL(this)) {
            viewFeature.findViewById(R.id.txtDescription).setTextDirection(View.TEXT_DIRECTION_RTL);
        }

        llPlanExpanded.addView(viewFeature);

        // Plan Application Icons
        View llPlanIcons = viewPlan.findViewById(R.id.llPlanIcons);
        llPlanIcons.setVisibility(View.VISIBLE);

        ArrayList<ImageView> imageViews = new ArrayList<>();

        ImageView ivLogo1 = llPlanIcons.findViewById(R.id.ivLogo1);
        ImageView ivLogo2 = llPlanIcons.findViewById(R.id.ivLogo2);
        ImageView ivLogo3 = llPlanIcons.findViewById(R.id.ivLogo3);

        // Added in reverse order, so the first recognised app fills ivLogo3, then ivLogo2, then
        // ivLogo1.
        imageViews.add(ivLogo3);
        imageViews.add(ivLogo2);
        imageViews.add(ivLogo1);

        // All three start hidden, so slots that no app fills stay empty but keep their space.
        ivLogo1.setVisibility(View.INVISIBLE);
        ivLogo2.setVisibility(View.INVISIBLE);
        ivLogo3.setVisibility(View.INVISIBLE);

        int i = 0;
        for (String application : planFeature.getRawValueArr()) {
            int resInt = getFeatureApplicationLogo(application);
            // Unknown apps use no slot, and apps past the third are dropped; e.g. ["stc tv", "x",
            // "discovery"] fills ivLogo3 and ivLogo2 and leaves ivLogo1 hidden.
            if (resInt > 0 && imageViews.size() > i) {
                imageViews.get(i).setImageResource(resInt);
                imageViews.get(i).setVisibility(View.VISIBLE);

                i++;
            }
        }
    }

    /**
     * Case-insensitive name match; -1 for unknown names, which the caller's resInt > 0 check
     * rejects.
     */
    protected int getFeatureApplicationLogo(String application) {
        if (application.equalsIgnoreCase("discovery")) {
            return R.drawable.ic_icon_bn_logo_discovery;
        } else if (application.equalsIgnoreCase("shahid vip")) {
            return R.drawable.ic_icon_bn_logo_shahid;
        } else if (application.equalsIgnoreCase("stc tv")) {
            return R.drawable.ic_icon_bn_logo_stctv;
        }
        return -1;
    }

    /**
     * Returns the first feature named "applications", ignoring case, or null; showPlanInfo
     * compares the result by identity.
     */
    protected NudgePlanFeature getFeatureApplications(NudgePlan plan) {
        for (NudgePlanFeature planFeature : plan.getFeatures()) {
            if (planFeature.getName().equalsIgnoreCase("applications")) {
                return planFeature;
            }
        }

        return null;
    }

    /**
     * Empty override keeps the success header that the base would otherwise hide.
     */
    @Override
    protected void hidePaymentSuccessHeader() {
        // Don't Hide Action
    }

    private void onPlanDetailsClicked() {
        // Opens a details sheet with the plan title and every feature, passing an empty third
        // list.
        BottomSheetDialogPlanDetails bottomSheetDialogPlanDetails = new BottomSheetDialogPlanDetails(this);
        bottomSheetDialogPlanDetails.display(planTitle, nudgePlan.getFeatures(), new ArrayList<>());
    }


    private void onHelpClicked() {
        // Opens the help center screen with the profile held by the base screen.
        openNativeScreen("helpcenter", vivaProfile);
    }

    /**
     * Listeners are fields built with the activity and are attached from onCreate and
     * showPlanInfo.
     */
    private final View.OnClickListener clickListenerPlanDetails = view -> onPlanDetailsClicked();

    private final View.OnClickListener clickListenerHelp = view -> onHelpClicked();

    private final View.OnClickListener clickListenerClose = view -> onHome();
}
