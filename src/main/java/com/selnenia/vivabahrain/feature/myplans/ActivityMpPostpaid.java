/*
 * Shows the details of one postpaid line: a header card for the line and a list of contract cards,
 * built from a plan fetched by the line's MSISDN. onCreate reads a Plan parcelable from the
 * intent, binds the views and starts the first load, and a swipe-to-refresh gesture repeats it.
 * Each load first swaps the content for skeleton placeholders and two dummy contract cards, then
 * ControllerMyPlans.getMyPostpaidPlan either passes a failure to the error listener or delivers a
 * MyPostpaidPlan that displayPlanHeader and displayPlanContracts use to reveal the real views.
 * Progress bars are sized from the elapsed share of months between a start and an end date, and
 * the back key, toolbar back and goBack all close the activity through onDone.
 */
package com.selnenia.vivabahrain.feature.myplans;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnenia.vivabahrain.DataHandlerErrorListener;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.ErrorInfo;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.myplans.controller.ControllerMyPlans;
import com.selnenia.vivabahrain.feature.myplans.model.Plan;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;

import java.util.Calendar;
import java.util.Date;

public class ActivityMpPostpaid extends ActionBarActivityBase {

    /**
     * Both fields are set to the same Plan object read from the intent; the header's line details,
     * icon and status are taken from it.
     */
    private Plan originalPlan, plan;
    /**
     * Holds the last MyPostpaidPlan delivered by the load callback; it is replaced on every
     * successful refresh.
     */
    private ParseProvider.MyPostpaidPlan postpaidPlan = null;
    private LinearLayout llContracts;
    private SwipeRefreshLayout swipeRefresh;
    private View viewHeader;

    @Override
    protected int getContentView() {
        return R.layout.activity_mp_postpaid;
    }

    @Override
    protected void onCreate() {
        // init toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is blank so the toolbar shows only the back icon.
        setActivityToolbarTitle("");
        if (getSupportActionBar() != null) {
            // enable home icon
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        // change status bar color
        changeStatusBarColor(R.color.colorwhite, false);

        // get intent data
        if (getIntent() == null || !getIntent().hasExtra("Plan")) {
            finish();
        }
        // The extra key "Plan" must match the key the launching screen used, or the header code
        // later has no plan to read.
        originalPlan = plan = getIntent().getParcelableExtra("Plan");

        // load components
        loadComponents();

        // initialize
        initialize();

        // log analytics event
        Analytics.with(this).track("PC - My Contracts landing screen viewed");
    }

    /**
     * Hardware back does not rely on the default behaviour but goes through onDone, like every
     * other exit path.
     */
    @Override
    public void onBackPressed() {
        // call on done
        onDone();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        // call on done
        onDone();
        // Returns true after closing the activity.
        return true;
    }

    private void onDone() {
        // close activity
        finish();
    }

    @Override
    public void goBack() {
        // call on done
        onDone();
    }

    @Override
    public void displayProgress() {
    }

    @Override
    public boolean hideProgress() {
        return true;
    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    // function to load components objects
    private void loadComponents() {
        // load components
        llContracts = findViewById(R.id.llContracts);
        // These views are looked up once here, so loadComponents must run before initialize, which
        // uses swipeRefresh and viewHeader.
        swipeRefresh = findViewById(R.id.swipeRefresh);
        viewHeader = findViewById(R.id.viewHeader);
    }

    // method to initialize screen
    private void initialize() {
        // load my plan details
        loadMyPostpaidPlan();

        // add swipe refresh listener
        swipeRefresh.setOnRefreshListener(() -> {
            // stop refresh
            swipeRefresh.setRefreshing(false);

            // load my plan details
            loadMyPostpaidPlan();
        });
    }

    // method which displays skeleton
    private void displaySkeletons() {
        // disable swipe refresh
        swipeRefresh.setEnabled(false);

        // clear views
        llContracts.removeAllViews();

        // show skeleton for header
        ((SkeletonLayout) findViewById(R.id.skeletonTxtHeader)).showSkeleton();

        // show skeleton for summary view
        viewHeader.findViewById(R.id.txtFamilyPlanTag).setVisibility(View.GONE);
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonPoint)).showSkeleton();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtActive)).showSkeleton();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtIcon)).showSkeleton();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtTitle)).showSkeleton();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtSub)).showSkeleton();
        // Progress bar and date rows are hidden during loading because there is nothing to
        // skeleton in them; the header code shows them again only when a contract period exists.
        viewHeader.findViewById(R.id.llCurrentProgress).setVisibility(View.GONE);
        viewHeader.findViewById(R.id.skeletonStartDate).setVisibility(View.GONE);
        viewHeader.findViewById(R.id.skeletonEndDate).setVisibility(View.GONE);
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtContractPeriod)).showSkeleton();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtContractPeriodValue)).showSkeleton();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonMonthlyInstallment)).showSkeleton();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonMonthlyInstallmentValue)).showSkeleton();
        // The VAT note is hidden here and shown again only when the header has a positive monthly
        // installment.
        viewHeader.findViewById(R.id.txtVatInclusive).setVisibility(View.GONE);

        // setup skeleton
        ((SkeletonLayout) findViewById(R.id.skeletonTxtSubHeader)).showSkeleton();
        // Made visible again because a previous load with no contracts sets this label to GONE.
        findViewById(R.id.skeletonTxtSubHeader).setVisibility(View.VISIBLE);

        // add placeholder contract views
        View view;
        // Two placeholder cards are shown while loading; displayPlanContracts removes them with
        // removeAllViews before adding real cards.
        for (int i = 0; i < 2; i++) {
            // inflate view
            view = getLayoutInflater().inflate(R.layout.view_mp_postpaid_contract, null);

            // setup skeleton
            view.findViewById(R.id.ivInfo).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.llCurrentProgress).setVisibility(View.GONE);
            view.findViewById(R.id.skeletonStartDate).setVisibility(View.GONE);
            view.findViewById(R.id.skeletonEndDate).setVisibility(View.GONE);
            view.findViewById(R.id.txtVatInclusive).setVisibility(View.GONE);
            ((SkeletonLayout) view.findViewById(R.id.skeletonTxtIcon)).showSkeleton();
            ((SkeletonLayout) view.findViewById(R.id.skeletonTxtTitle)).showSkeleton();
            ((SkeletonLayout) view.findViewById(R.id.skeletonTxtSub)).showSkeleton();
            ((SkeletonLayout) view.findViewById(R.id.skeletonTxtContractPeriod)).showSkeleton();
            ((SkeletonLayout) view.findViewById(R.id.skeletonTxtContractPeriodValue)).showSkeleton();
            ((SkeletonLayout) view.findViewById(R.id.skeletonMonthlyInstallment)).showSkeleton();
            ((SkeletonLayout) view.findViewById(R.id.skeletonMonthlyInstallmentValue)).showSkeleton();
            ((SkeletonLayout) view.findViewById(R.id.skeletonTxtDeviceName)).showSkeleton();
            ((SkeletonLayout) view.findViewById(R.id.skeletonTxtDeviceNameValue)).showSkeleton();

            // add view
            llContracts.addView(view);
        }
    }

    // method which loads my postpaid plan details from api
    private void loadMyPostpaidPlan() {
        // display skeletons
        displaySkeletons();

        // prepare data handler
        ControllerMyPlans.getInstance().getMyPostpaidPlan(plan.getMsisdn(),

                // error listener
                new DataHandlerErrorListener() {
                    // If preProcessResult reports the result as handled, nothing more is shown;
                    // otherwise each branch shows a dialog and passes finish() as its follow-up
                    // action, so this screen closes rather than being left on skeletons.
                    @Override
                    public <T> void onDataResultError(DataResult result, ErrorInfo errorInfo, Class<T> expectedDataType, String logTag) {
                        // call pre process method
                        if (preProcessResult(result)) {
                            // all errors handled
                            return;
                        }

                        // check the error
                        if (result.failed()) {
                            // check api error
                            if (result.failedWithApiError()) {
                                // display api error message
                                displayApiError(result.getApiError(), () -> {
                                    // close activity
                                    finish();
                                });
                            } else {
                                // display another error situation
                                displayErrorDialog(result, () -> {
                                    // close activity
                                    finish();
                                });
                            }
                        } else {
                            // display generic error message
                            displayErrorDialog(getString(R.string.err_generic), () -> {
                                // close activity
                                finish();
                            });
                        }
                    }
                },

                // callback
                (plan, error) -> {
                    // update skeleton layouts
                    ((SkeletonLayout) findViewById(R.id.skeletonTxtHeader)).showOriginal();
                    // Swipe refresh was disabled in displaySkeletons so a second load cannot start
                    // while one is pending; it is enabled again only once data arrives.
                    swipeRefresh.setEnabled(true);

                    // update skeleton
                    ((SkeletonLayout) findViewById(R.id.skeletonTxtHeader)).showOriginal();

                    // display header
                    displayPlanHeader(plan);

                    // display contracts (if found)
                    displayPlanContracts(plan);

                    // set as current plan
                    postpaidPlan = plan;
                });
    }

    // method which displays postpaid plan header
    private void displayPlanHeader(ParseProvider.MyPostpaidPlan postpaidPlan) {
        // display family data
        if (originalPlan.isFamilyLine()) {
            // The tag is visible only for the family head; for a family member its text is still
            // set to the member string, but it stays GONE.
            viewHeader.findViewById(R.id.txtFamilyPlanTag).setVisibility(originalPlan.isFamilyHead() ? View.VISIBLE : View.GONE);
            ((TextView) viewHeader.findViewById(R.id.txtFamilyPlanTag)).setText(originalPlan.isFamilyHead() ? R.string.mp_family_plans_family_head : R.string.mp_family_plans_family_member_title);
            ((TextView) findViewById(R.id.txtHeader)).setText(R.string.mp_family_plan_details);
        }

        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonPoint)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtActive)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtIcon)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtTitle)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtSub)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtContractPeriod)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtContractPeriodValue)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonMonthlyInstallment)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonMonthlyInstallmentValue)).showOriginal();

        // The active status view is always the one shown, and the suspended view is hidden; the
        // status text and dot colour below come from the plan's line status.
        viewHeader.findViewById(R.id.viewStatusActive).setVisibility(View.VISIBLE);
        viewHeader.findViewById(R.id.viewStatusSuspended).setVisibility(View.INVISIBLE);
        ((TextView) viewHeader.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(plan.getIconCode()));
        ((TextView) viewHeader.findViewById(R.id.txtTitle)).setText(plan.getServicePlan());
        ((TextView) viewHeader.findViewById(R.id.txtSub)).setText(plan.getMsisdn() + (plan.isAdminLine() ? " " + getString(R.string.mp_admin) : (plan.isFamilyLine() && !plan.isFamilyHead() ? getString(R.string.mp_family_plan_details_family_member) : "")));

        // A zero or negative installment hides both installment rows instead of showing a zero
        // amount; a positive one also reveals the VAT-inclusive note.
        if (postpaidPlan.monthlyInstallment.doubleValue() > 0.0) {
            // set monthly installment value
            String monthlyInstallmentValue = Environment.formatBigDecimal(postpaidPlan.monthlyInstallment.stripTrailingZeros(), 3).toPlainString();
            // The resource string is used as a format pattern, with the stripped, formatted amount
            // as its only argument.
            String monthlyInstallmentValueText = String.format(getString(R.string.mp_monthly_installment_value), monthlyInstallmentValue);
            ((TextView) viewHeader.findViewById(R.id.txtMonthlyInstallmentValue)).setText(monthlyInstallmentValueText);
            viewHeader.findViewById(R.id.txtVatInclusive).setVisibility(View.VISIBLE);
        } else {
            // hide monthly installment
            viewHeader.findViewById(R.id.skeletonMonthlyInstallment).setVisibility(View.GONE);
            viewHeader.findViewById(R.id.skeletonMonthlyInstallmentValue).setVisibility(View.GONE);
        }

        // A non-empty contract period turns on the dates and the progress bar; null or empty hides
        // them along with the period rows themselves.
        if (postpaidPlan.contractPeriod != null && !postpaidPlan.contractPeriod.isEmpty()) {
            // set contract period data
            viewHeader.findViewById(R.id.skeletonStartDate).setVisibility(View.VISIBLE);
            viewHeader.findViewById(R.id.skeletonEndDate).setVisibility(View.VISIBLE);
            viewHeader.findViewById(R.id.clContractProgress).setVisibility(View.VISIBLE);
            viewHeader.findViewById(R.id.llCurrentProgress).setVisibility(View.VISIBLE);
            ((TextView) viewHeader.findViewById(R.id.txtStartDateValue)).setText(postpaidPlan.startDate);
            ((TextView) viewHeader.findViewById(R.id.txtEndDateValue)).setText(postpaidPlan.endDate);

            ((TextView) viewHeader.findViewById(R.id.txtLineContractPeriodValue)).setText(postpaidPlan.contractPeriod);
            // The ConstraintSet is cloned from the live layout first, so applyTo keeps every other
            // constraint and only changes the progress bar's percent width.
            ConstraintSet set = new ConstraintSet();
            ConstraintLayout clProgressBar = viewHeader.findViewById(R.id.clContractProgress);

            set.clone(clProgressBar);
            // getCurrentProgress returns a fraction from 0 to 1, which matches the range
            // constrainPercentWidth expects.
            set.constrainPercentWidth(R.id.llCurrentProgress, getCurrentProgress(postpaidPlan.startDate, postpaidPlan.endDate));
            set.applyTo(clProgressBar);

        } else {
            viewHeader.findViewById(R.id.clContractProgress).setVisibility(View.GONE);
            viewHeader.findViewById(R.id.skeletonStartDate).setVisibility(View.GONE);
            viewHeader.findViewById(R.id.skeletonEndDate).setVisibility(View.GONE);
            viewHeader.findViewById(R.id.skeletonTxtContractPeriod).setVisibility(View.GONE);
            viewHeader.findViewById(R.id.skeletonTxtContractPeriodValue).setVisibility(View.GONE);
        }

        ((TextView) viewHeader.findViewById(R.id.txtActive)).setText(plan.getLineStatus());
        // Color.parseColor throws on a missing or badly formed colour string; the empty catch
        // leaves the status text and dot in their layout colours in that case.
        try {
            ((TextView) viewHeader.findViewById(R.id.txtActive)).setTextColor(Color.parseColor(plan.getLineStatusColor()));
            viewHeader.findViewById(R.id.viewStatusActive).findViewById(R.id.point).getBackground().setColorFilter(Color.parseColor(plan.getLineStatusColor()), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
        }

        // The shared SIMs rows are only switched on when the count is positive; with zero they are
        // left as they are.
        if (postpaidPlan.sharedSims > 0) {
            viewHeader.findViewById(R.id.skeletonTxtSharedSims).setVisibility(View.VISIBLE);
            viewHeader.findViewById(R.id.skeletonTxtSharedSimsValue).setVisibility(View.VISIBLE);
            ((TextView) viewHeader.findViewById(R.id.txtSharedSimsValue)).setText(String.valueOf(postpaidPlan.sharedSims));
        }
    }

    // method which displays plan contracts list
    private void displayPlanContracts(ParseProvider.MyPostpaidPlan postpaidPlan) {
        // clear contracts view
        llContracts.removeAllViews();

        // check if no contracts added
        if (postpaidPlan.contracts.isEmpty()) {
            // With no contracts the "contracts" label is hidden and the list stays empty, since
            // the placeholders were already removed above.
            findViewById(R.id.skeletonTxtSubHeader).setVisibility(View.GONE);
            return;
        }

        // enable contracts label
        ((SkeletonLayout) findViewById(R.id.skeletonTxtSubHeader)).showOriginal();

        // create and add contracts views
        for (ParseProvider.MyPostpaidContract contract : postpaidPlan.contracts) {
            // create new contract view
            View view = getViewContract(contract);

            // add view
            llContracts.addView(view);
        }
    }

    // method which returns contract view
    private View getViewContract(ParseProvider.MyPostpaidContract contract) {
        // inflate contract view layout
        View view = getLayoutInflater().inflate(R.layout.view_mp_postpaid_contract, null);

        // set contract info view state
        view.findViewById(R.id.ivInfo).setVisibility((contract.isVanityContract() && contract.terminationCharges.doubleValue() > 0.0) ? View.VISIBLE : View.INVISIBLE);
        // The contract is stored as the view tag so the single shared click listener can find
        // which card was tapped.
        view.findViewById(R.id.ivInfo).setTag(contract);
        // Every card uses the same listener instance, clickListenerContractInfo, which reads the
        // contract back from the tag.
        view.findViewById(R.id.ivInfo).setOnClickListener(clickListenerContractInfo);

        // set contract labels
        ((TextView) view.findViewById(R.id.txtTitle)).setText(contract.title);
        ((TextView) view.findViewById(R.id.txtSingleTitle)).setText(contract.title);
        ((TextView) view.findViewById(R.id.txtSub)).setText(contract.subTitle);
        // When there is no subtitle, the two-line title and subtitle pair is replaced by the
        // single-title view so the title is not left above an empty line.
        if (contract.subTitle == null || contract.subTitle.length() == 0) {
            view.findViewById(R.id.txtTitle).setVisibility(View.GONE);
            view.findViewById(R.id.txtSub).setVisibility(View.GONE);
            view.findViewById(R.id.txtSingleTitle).setVisibility(View.VISIBLE);
        }

        // Vanity contracts never show a monthly installment, and their icon is an image chosen
        // from the lowercased title instead of a font glyph.
        if (contract.isVanityContract()) {
            view.findViewById(R.id.skeletonMonthlyInstallment).setVisibility(View.GONE);
            view.findViewById(R.id.skeletonMonthlyInstallmentValue).setVisibility(View.GONE);

            if (contract.title != null) {
                // Both the background tint and the image are looked up from the title in
                // lowercase, so the lookup does not depend on the title's letter case.
                view.findViewById(R.id.txtIcon).getBackground().setColorFilter(ContextCompat.getColor(this, getVanityBgSelected(contract.title.toLowerCase())), PorterDuff.Mode.SRC_ATOP);
                ((ImageView) view.findViewById(R.id.ivIcon)).setImageResource(getVanityIconSelected(contract.title.toLowerCase()));
                view.findViewById(R.id.ivIcon).setVisibility(View.VISIBLE);
            }

            ((TextView) view.findViewById(R.id.txtIcon)).setText("");

        } else {
            // Non-vanity cards use one fixed tint for the icon background and draw the contract's
            // font icon code as text.
            view.findViewById(R.id.txtIcon).getBackground().setColorFilter(Color.parseColor("#4F008C"), PorterDuff.Mode.SRC_ATOP);
            ((TextView) view.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(contract.icon));

            // As in the header, a zero or negative installment hides both installment rows.
            if (contract.monthlyInstallment.doubleValue() > 0.0) {
                // set monthly installment value
                String monthlyInstallmentValue = Environment.formatBigDecimal(contract.monthlyInstallment.stripTrailingZeros(), 3).toPlainString();
                String monthlyInstallmentValueText = String.format(getString(R.string.mp_contract_monthly_installment_value), monthlyInstallmentValue);
                ((TextView) view.findViewById(R.id.txtMonthlyInstallmentValue)).setText(monthlyInstallmentValueText);

            } else {
                // hide monthly installment
                view.findViewById(R.id.skeletonMonthlyInstallment).setVisibility(View.GONE);
                view.findViewById(R.id.skeletonMonthlyInstallmentValue).setVisibility(View.GONE);
            }
        }

        // Both dates must be non-empty for the progress bar; if either is missing, the bar and
        // both date rows are hidden.
        if (contract.startDate != null && contract.startDate.length() > 0 && contract.endDate != null && contract.endDate.length() > 0) {
            ((TextView) view.findViewById(R.id.txtStartDateValue)).setText(contract.startDate);
            ((TextView) view.findViewById(R.id.txtEndDateValue)).setText(contract.endDate);
            view.findViewById(R.id.llCurrentProgress).setVisibility(View.VISIBLE);

            // Clone, change and apply on the card's own ConstraintLayout, so only this card's bar
            // width changes.
            ConstraintSet set = new ConstraintSet();
            ConstraintLayout clProgressBar = view.findViewById(R.id.clContractProgress);

            set.clone(clProgressBar);
            set.constrainPercentWidth(R.id.llCurrentProgress, getCurrentProgress(contract.startDate, contract.endDate));
            set.applyTo(clProgressBar);

        } else {
            view.findViewById(R.id.clContractProgress).setVisibility(View.GONE);
            view.findViewById(R.id.skeletonStartDate).setVisibility(View.GONE);
            view.findViewById(R.id.skeletonEndDate).setVisibility(View.GONE);
        }

        // The contract period rows are shown only when a period string is present.
        if (contract.contractPeriod != null && contract.contractPeriod.length() > 0) {
            ((TextView) view.findViewById(R.id.txtContractPeriodValue)).setText(contract.contractPeriod);

        } else {
            view.findViewById(R.id.skeletonTxtContractPeriod).setVisibility(View.GONE);
            view.findViewById(R.id.skeletonTxtContractPeriodValue).setVisibility(View.GONE);
        }

        // The device rows are hidden when the contract has no device name.
        if (contract.deviceName != null && contract.deviceName.length() > 0) {
            ((TextView) view.findViewById(R.id.txtDeviceNameValue)).setText(contract.deviceName);

        } else {
            view.findViewById(R.id.skeletonTxtDeviceName).setVisibility(View.GONE);
            view.findViewById(R.id.skeletonTxtDeviceNameValue).setVisibility(View.GONE);
        }

        // Hidden first so that only renewable contracts show the renewable block.
        view.findViewById(R.id.llRenewable).setVisibility(View.GONE);
        if (contract.isRenewableContract) {
            // the message gets two bold parts: its leading part and the second bold string inside it
            // 1- prepare the message
            String renewableInfo = getString(R.string.mp_contract_renewable_message);

            // 2- prepare the two bold strings [leadingBold and innerBold]
            String leadingBold = getString(R.string.mp_contract_renewable_message_bold1);
            String innerBold = getString(R.string.mp_contract_renewable_message_bold2);

            SpannableString spannableRenewableInfo = new SpannableString(renewableInfo);
            // innerBold is found inside the message by indexOf. The first bold range is taken as 0
            // to leadingBold.length, so it only matches if the message starts with leadingBold. For
            // example, if leadingBold has 9 characters and innerBold is 12 characters found at
            // index 30, the spans cover 0 to 9 and 30 to 42.
            int startIndex = renewableInfo.indexOf(innerBold);
            // indexOf is called again here; the end is the start plus the length of innerBold, so
            // both spans stay within the matched text when it is found.
            int endIndex = renewableInfo.indexOf(innerBold) + innerBold.length();
            try {
                // The font is loaded only to read its style flags; StyleSpan carries those flags,
                // not the font itself.
                Typeface stcBold = Typeface.createFromAsset(getResources().getAssets(), "fonts/stcforward_extrabold.ttf");
                // The first bold span always starts at index 0 and spans the length of
                // leadingBold.
                spannableRenewableInfo.setSpan(new StyleSpan(stcBold.getStyle()), 0, leadingBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableRenewableInfo.setSpan(new StyleSpan(stcBold.getStyle()), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception ex) {
                // If loading the font asset throws, both spans fall back to plain Typeface.BOLD
                // over the same ranges.
                spannableRenewableInfo.setSpan(new StyleSpan(Typeface.BOLD), 0, leadingBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableRenewableInfo.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            ((TextView) view.findViewById(R.id.txtRenewableInfo)).setText(spannableRenewableInfo);

            // Shown only after the styled text is set.
            view.findViewById(R.id.llRenewable).setVisibility(View.VISIBLE);
        }

        return view;
    }

    // returns the elapsed share of the contract period in months, rounded to one decimal
    private float getCurrentProgress(String startDate, String endDate) {
        // The current date, start and end are compared by calendar year and month only; the day of
        // the month is ignored.
        Calendar c = Calendar.getInstance();
        Date currentDate = new Date();
        c.setTime(currentDate);

        Calendar cStart = Calendar.getInstance();
        // Both dates are parsed with the day/month/two-digit-year pattern; a null from either
        // parse returns a progress of 0, so the bar has no width.
        Date dateStart = Environment.getDateByFormat(startDate, "dd/MM/yy");
        Calendar cEnd = Calendar.getInstance();
        Date dateEnd = Environment.getDateByFormat(endDate, "dd/MM/yy");

        if (dateEnd == null || dateStart == null) {
            return 0;
        }
        cEnd.setTime(dateEnd);
        cStart.setTime(dateStart);

        // Months between start and end, for example a start in January and an end in January two
        // years later gives 12 * 2 + 0 = 24.
        long totalMonths = (12 * (cEnd.get(Calendar.YEAR) - cStart.get(Calendar.YEAR)) + (cEnd.get(Calendar.MONTH) - cStart.get(Calendar.MONTH)));
        // Months elapsed since the start by the same rule; with that start and the current month
        // being March of the next year this is 12 * 1 + 2 = 14.
        long currentMonths = (12 * (c.get(Calendar.YEAR) - cStart.get(Calendar.YEAR)) + (c.get(Calendar.MONTH) - cStart.get(Calendar.MONTH)));

        // With a positive total the share is elapsed / total, 14 / 24 = 0.583; with zero or
        // negative total it is 1 once the start month is reached, else 0.
        float calcPercentage = totalMonths > 0 ? (currentMonths * 1f) / totalMonths : (currentMonths >= 0 ? 1f : 0f);
        // Clamped to 0..1 so that a date before the start or after the end still gives a valid bar
        // width.
        calcPercentage = Math.max(0f, Math.min(1f, calcPercentage));

        // Rounded to one decimal: 0.583 * 10 = 5.83 rounds to 6, giving 0.6.
        return Math.round(calcPercentage * 10f) / 10f;
    }

    // listeners
    // on contract info clicked
    private final OnSingleClickListener clickListenerContractInfo = new OnSingleClickListener() {
        // The tapped view is the card's info icon, whose tag getViewContract set to its contract.
        @Override
        public void onPerformClick(View v) {
            // get the contract
            ParseProvider.MyPostpaidContract contract = (ParseProvider.MyPostpaidContract) v.getTag();

            // display info dialog
            String message = String.format(ActivityMpPostpaid.this.getString(R.string.mp_contract_termination_fees_message), Environment.formatBigDecimal(contract.terminationCharges.stripTrailingZeros(), 0).toPlainString());
            // The dialog gets a title, the message built from the termination charges above with 0
            // passed to formatBigDecimal, and the action string resource.
            displaySTCDialog(
                    getString(R.string.mp_contract_termination_fees),
                    message,
                    R.string.mp_contract_termination_fees_act
            );
        }
    };
}
