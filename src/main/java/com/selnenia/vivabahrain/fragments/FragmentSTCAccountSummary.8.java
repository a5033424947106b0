package com.selnenia.vivabahrain.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.StcLineBenefit;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.accountsummary.element.SheetAccSumPrepaidRecharge;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.segment.analytics.Analytics;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.text.StringEscapeUtils;

public class FragmentSTCAccountSummary extends FragmentBase {
    private LinearLayout llContent = null;
    private TextView txtMyBalance = null;
    private View clExpand = null;
    private View llLineInfo = null;
    private TextView txtLineTitle = null;
    private TextView txtLineSubtitle = null;
    private ImageView ivLineExpandArrowDown = null;
    private View ivLineExpandArrow = null;
    private View llSeperatorLineExpand = null;
    private View txtViewLineDetails = null;
    private View svPostpaidBill = null;
    private LinearLayout llButtonsCta = null;
    private Button btnLineStatus = null;
    private View viewNormalBenefits = null;
    private View viewRoamingBenefits = null;

    private ParseProvider.AccountSummaryHomeResult homeResult = null;

    // position in llContent where the benefits views are inserted
    private int index = 0;

    /**
     * Prepaid voice header: it shows line status, expiry and roaming pay-as-you-go, and hides the
     * postpaid-only rows (bill, unbilled amount, due date, plan, credit limits, issue date).
     */
    private void displayPrepaidVoiceHeader(final StcLine line) {
        txtMyBalance.setText(R.string.accountsummary_mybalance);

        llButtonsCta.setVisibility(View.VISIBLE);
        btnLineStatus.setText(R.string.accountsummary_linestatus_recharge);
        btnLineStatus.setOnClickListener(clickListenerLineRecharge);

        txtLineSubtitle.setText(String.format(getString(R.string.accountsummary_linestatus_validuntil), line.getExpiryDateValue()));

        // Balance is shown as the number followed by " BHD".
        txtLineTitle.setText(line.getBalanceNum()+" BHD");

        // The expand arrow and "view details" are shown only while the line info row is visible.
        if (llLineInfo.getVisibility()==View.VISIBLE) {
            ivLineExpandArrowDown.setVisibility(View.VISIBLE);
            txtViewLineDetails.setVisibility(View.VISIBLE);
            llSeperatorLineExpand.setVisibility(View.VISIBLE);
            ivLineExpandArrowDown.setOnClickListener(clickListenerLineStatusExpand);
        }

        v.findViewById(R.id.clExtLineStatus).setVisibility(View.VISIBLE);
        ((TextView)v.findViewById(R.id.txtExtLineStatusValue)).setText(line.getLineStatus());

        v.findViewById(R.id.clExtValidUntil).setVisibility(View.VISIBLE);
        ((TextView)v.findViewById(R.id.txtExtValidUntilValue)).setText(line.getExpiryDateValue());

        v.findViewById(R.id.clViewBill).setVisibility(View.GONE);
        // The hidden bill row also loses its click listener, so it cannot be triggered.
        v.findViewById(R.id.clViewBill).findViewById(R.id.txtViewBillValue).setOnClickListener(null);

        v.findViewById(R.id.clUnbilledAmount).setVisibility(View.GONE);
        v.findViewById(R.id.clPaymentDueDate).setVisibility(View.GONE);

        v.findViewById(R.id.clMobilePlan).setVisibility(View.GONE);

        v.findViewById(R.id.clCreditLimit).setVisibility(View.GONE);

        v.findViewById(R.id.clRoamingCreditLimit).setVisibility(View.GONE);

        v.findViewById(R.id.clRoamingPayg).setVisibility(View.VISIBLE);
        v.findViewById(R.id.clRoamingPayg).setOnClickListener(clickListenerViewRoamingPayg);

        v.findViewById(R.id.clBillIssueDate).setVisibility(View.GONE);

        ((Button)v.findViewById(R.id.btnPayAllLines)).setText(R.string.accountsummary_ext_payallprepaidlines);
        v.findViewById(R.id.btnPayAllLines).setOnClickListener(clickListenerPayAllPrepaidLines);
    }

    private long benefitsCallKey = 0;
    /**
     * Token for the latest benefits request. Each load stores its own start time here, and its
     * callback applies its result only if the token still matches, so a slower, older request
     * cannot overwrite a newer one.
     */
    private void loadPrepaidBenefits(final boolean refresh, final StcLine line) {
        // Milliseconds since the epoch. Any later call to this method or to
        // loadPrepaidBenefitsAltered replaces the token, so results of earlier calls are dropped.
        final long currentCallKey = (new Date()).getTime();
        benefitsCallKey = currentCallKey;

        //removing old views
        llContent.setVisibility(View.VISIBLE);
        // Drop the previous normal-benefits view so repeated loads do not stack copies in
        // llContent.
        if (viewNormalBenefits!=null) {
            llContent.removeView(viewNormalBenefits);
        }
        // If no inflater is available, return with the old view already removed and nothing put in
        // its place.
        if (!checkLayoutInflater()) return;
        viewNormalBenefits = getLayoutInflater().inflate(R.layout.acct_summary_view_prepaid_voice_benefits, null);
        // Normal benefits go at index and roaming benefits right after it at index + 1. This order
        // is kept on every load.
        llContent.addView(viewNormalBenefits, index);

        final SkeletonLayout cl = viewNormalBenefits.findViewById(R.id.skeletonclbenefits);
        cl.showSkeleton();

        SkeletonLayout skeletonllbenfits1 = viewNormalBenefits.findViewById(R.id.skeletonllbenefits1);
        skeletonllbenfits1.showSkeleton();

        SkeletonLayout skeletonllbenfits2 = viewNormalBenefits.findViewById(R.id.skeletonllbenefits2);
        skeletonllbenfits2.showSkeleton();

        viewRoamingBenefits = getLayoutInflater().inflate(R.layout.acct_summary_view_roaming_benefits, null);
        llContent.addView(viewRoamingBenefits, index +1 );

        final SkeletonLayout cl2 = viewRoamingBenefits.findViewById(R.id.skeletonclroamingbenefits);
        cl2.showSkeleton();

        SkeletonLayout skeletonllroamingbenfits1 = viewRoamingBenefits.findViewById(R.id.skeletonllroamingbenefits1);
        skeletonllroamingbenfits1.showSkeleton();

        SkeletonLayout skeletonllroamingbenfits2 = viewRoamingBenefits.findViewById(R.id.skeletonllroamingbenefits2);
        skeletonllroamingbenfits2.showSkeleton();

        (new Thread(() -> {
            // Runs on a background thread; every view change goes through handler.post below.
            final DataResult dataResult = DataAccess.getInstance().getAccountSummaryBenefitsNative(line.getMsisdn(), refresh, true);

            handler.post(() -> {
                // A newer load started while this one was on the network; its views have been
                // replaced, so this result is discarded.
                if (currentCallKey !=benefitsCallKey) return;

                // The add-ons button is always hidden here, but it still gets its listener.
                viewRoamingBenefits.findViewById(R.id.clActivateAddOns).setVisibility(View.GONE);
                viewRoamingBenefits.findViewById(R.id.clActivateAddOns).setOnClickListener(clickListenerActivateAddOns);

                // The normal skeleton is always revealed. The roaming skeleton is revealed only on
                // success and hidden on failure.
                cl.showOriginal();

                if (dataResult.failed()) {
                    ((LinearLayout)viewNormalBenefits.findViewById(R.id.llBenefits)).setVisibility(View.GONE);
                    cl2.setVisibility(View.GONE);
                    ((LinearLayout)viewRoamingBenefits.findViewById(R.id.llRoamingBenefits)).setVisibility(View.GONE);

                    View viewPrepaidBenefitsError = viewNormalBenefits.findViewById(R.id.clBenefitsError);
                    viewPrepaidBenefitsError.setVisibility(View.VISIBLE);
                    viewPrepaidBenefitsError.findViewById(R.id.viewActiveBenefits).setOnClickListener(clickListenerManageAddOns);

                    if (dataResult.failedWithApiError()) {
                        // An API error shows the server's message. Any other failure shows the
                        // generic error string.
                        final String errorMsg = getSingleErrorMessage((ParseProvider.APIError) dataResult.getData());
                        ((TextView)viewPrepaidBenefitsError.findViewById(R.id.txtBenefitsError)).setText(errorMsg);
                    }
                    else {
                        ((TextView)viewPrepaidBenefitsError.findViewById(R.id.txtBenefitsError)).setText(R.string.err_generic);
                    }
                } else {
                    cl2.showOriginal();

                    ParseProvider.AccountSummaryBenefitsResult data = (ParseProvider.AccountSummaryBenefitsResult) dataResult.getData();

                    // The lists are shown if any of the four is non-empty. Only when all four are
                    // empty is the "no add-ons" state shown instead.
                    if (data.benefits.size() != 0 || data.roamingBenefits.size()!=0 || data.internationalBonus.size()!=0 || data.internationalMinutes.size()!=0) {
                        displayPrepaidBenefits(viewNormalBenefits, data.benefits, data.internationalBonus, data.internationalMinutes);
                        displayRoamingBenefits(viewRoamingBenefits, data.roamingBenefits);
                    } else {
                        viewNormalBenefits.findViewById(R.id.llBenefits).setVisibility(View.GONE);
                        ((TextView) viewNormalBenefits.findViewById(R.id.txtBenefits)).setText(R.string.accountsummary_myaddons);
                        viewNormalBenefits.findViewById(R.id.llNoAddons).setVisibility(View.VISIBLE);
                        cl2.setVisibility(View.GONE);
                        viewRoamingBenefits.findViewById(R.id.llRoamingBenefits).setVisibility(View.GONE);

                        if (getContext()!=null) Analytics.with(getContext()).track("AS - No Remaining Benefits Displayed");
                    }
                }

            });
        })).start();
    }

    /**
     * Unlike loadPrepaidBenefits, this shows no skeleton and builds the views only after the
     * result arrives. It shares benefitsCallKey with loadPrepaidBenefits, so a call to either one
     * supersedes pending results of both.
     */
    private void loadPrepaidBenefitsAltered(final boolean refresh, final StcLine line, final int index) {
        final long currentCallKey = (new Date()).getTime();
        benefitsCallKey = currentCallKey;

        (new Thread(() -> {
            final DataResult dataResult = DataAccess.getInstance().getAccountSummaryBenefitsNative(line.getMsisdn(), refresh, true);
            handler.post(() -> {
                if (currentCallKey!=benefitsCallKey) return;
                revealPrepaidBenefits(dataResult, index);
            });
        } )).start();
    }

    /**
     * Rebuilds both benefits views from a finished result. Both old views are removed first, so a
     * failed inflater check leaves neither on screen.
     */
    private void revealPrepaidBenefits(DataResult dataResult, int index) {
        //removing old views
        llContent.setVisibility(View.VISIBLE);
        if (viewNormalBenefits!=null) {
            llContent.removeView(viewNormalBenefits);
        }
        if (viewRoamingBenefits!=null) {
            llContent.removeView(viewRoamingBenefits);
        }

        if (!checkLayoutInflater()) return;

        int position = getMyPlansViewPosition(index);

        viewNormalBenefits = getLayoutInflater().inflate(R.layout.acct_summary_view_prepaid_voice_benefits, null);
        // Placed directly after the view position returned by getMyPlansViewPosition(index),
        // normal first and then roaming.
        llContent.addView(viewNormalBenefits, position + 1);

        viewRoamingBenefits = getLayoutInflater().inflate(R.layout.acct_summary_view_roaming_benefits, null);
        llContent.addView(viewRoamingBenefits, position + 2);

        viewRoamingBenefits.findViewById(R.id.clActivateAddOns).setVisibility(View.GONE);
        viewRoamingBenefits.findViewById(R.id.clActivateAddOns).setOnClickListener(clickListenerActivateAddOns);

        if (dataResult.failed()) {
            ((LinearLayout) viewNormalBenefits.findViewById(R.id.llBenefits)).setVisibility(View.GONE);
            ((LinearLayout) viewRoamingBenefits.findViewById(R.id.llRoamingBenefits)).setVisibility(View.GONE);

            // On failure the roaming section, including its skeleton, is hidden completely.
            View skeletonclroamingbenefits = viewRoamingBenefits.findViewById(R.id.skeletonclroamingbenefits);
            skeletonclroamingbenefits.setVisibility(View.GONE);

            View viewPrepaidBenefitsError = viewNormalBenefits.findViewById(R.id.viewPrepaidBenefitsError);
            viewPrepaidBenefitsError.findViewById(R.id.clBuyAddons).setOnClickListener(clickListenerOpenDataAndMinutesAddons);
            viewPrepaidBenefitsError.setVisibility(View.VISIBLE);

            if (dataResult.failedWithApiError()) {
                String errorMsg = ((ParseProvider.APIError) dataResult.getData()).errorBody;
                String errorTitle = ((ParseProvider.APIError) dataResult.getData()).errorTitle;

                // With no title and no body, the generic text is shown. Otherwise, title and body
                // are each shown only when non-null, so one may appear without the other.
                if (errorMsg == null && errorTitle == null) {
                    ((View) viewPrepaidBenefitsError.findViewById(R.id.txtPrepaidBenefitsError)).setVisibility(View.GONE);
                    ((TextView) viewPrepaidBenefitsError.findViewById(R.id.txtPrepaidBenefitsErrorDesc)).setText(R.string.err_generic);
                } else {
                    ((TextView) viewPrepaidBenefitsError.findViewById(R.id.txtPrepaidBenefitsError)).setText(errorTitle);
                    ((View) viewPrepaidBenefitsError.findViewById(R.id.txtPrepaidBenefitsError)).setVisibility(errorTitle == null ? View.GONE : View.VISIBLE);

                    ((TextView) viewPrepaidBenefitsError.findViewById(R.id.txtPrepaidBenefitsErrorDesc)).setText(errorMsg);
                    ((View) viewPrepaidBenefitsError.findViewById(R.id.txtPrepaidBenefitsErrorDesc)).setVisibility(errorMsg == null ? View.GONE : View.VISIBLE);
                }
            } else {
                ((View) viewPrepaidBenefitsError.findViewById(R.id.txtPrepaidBenefitsError)).setVisibility(View.GONE);
                ((TextView) viewPrepaidBenefitsError.findViewById(R.id.txtPrepaidBenefitsErrorDesc)).setText(R.string.err_generic);
            }
        } else {
            ParseProvider.AccountSummaryBenefitsResult data = (ParseProvider.AccountSummaryBenefitsResult) dataResult.getData();
            // Same rule as the eager load: any non-empty list shows content, and all four empty
            // shows the no-add-ons state.
            if (!data.benefits.isEmpty() || !data.roamingBenefits.isEmpty() || !data.internationalBonus.isEmpty() || !data.internationalMinutes.isEmpty()) {
                displayPrepaidBenefits(viewNormalBenefits, data.benefits, data.internationalBonus, data.internationalMinutes);
                displayRoamingBenefits(viewRoamingBenefits, data.roamingBenefits);
            } else {
                viewNormalBenefits.findViewById(R.id.llBenefits).setVisibility(View.GONE);
                ((TextView) viewNormalBenefits.findViewById(R.id.txtBenefits)).setText(R.string.accountsummary_myaddons);
                viewNormalBenefits.findViewById(R.id.llNoAddons).setVisibility(View.VISIBLE);
                viewRoamingBenefits.findViewById(R.id.llRoamingBenefits).setVisibility(View.GONE);

                if (getContext()!=null) Analytics.with(getContext()).track("AS - No Remaining Benefits Displayed");
            }
        }
    }

    /**
     * Fills llBenefits in this order: plain benefits, then one grouped row each for international
     * bonus and international minutes, then a trailing "manage" row.
     */
    private void displayPrepaidBenefits(View viewNormalBenefits,
                                        ArrayList<StcLineBenefit> normalBenefits, ArrayList<StcLineBenefit> internationalBonus, ArrayList<StcLineBenefit> internationalMinutes) {
        // Roaming benefits can still be non-empty here, because callers test four lists but this
        // method checks only three.
        if (normalBenefits.size() == 0 && internationalBonus.size()==0 && internationalMinutes.size()==0) {
            viewNormalBenefits.findViewById(R.id.skeletonclbenefits).setVisibility(View.GONE);
            viewNormalBenefits.findViewById(R.id.llBenefits).setVisibility(View.GONE);
            return;
        }

        final LinearLayout llBenefits = (LinearLayout) viewNormalBenefits.findViewById(R.id.llBenefits);
        // Clears earlier children so a second call does not duplicate rows.
        llBenefits.removeAllViews();

        for (StcLineBenefit benefit : normalBenefits) {
            // Losing the inflater mid-loop stops the method and leaves a partial list without the
            // trailing row.
            if (!checkLayoutInflater()) return;
            View viewBenefit = getLayoutInflater().inflate(R.layout.acct_summary_item_prepaid_voice_benefit, null);
            populatePrepaidBenefit(viewBenefit, benefit);
            llBenefits.addView(viewBenefit);
        }

        // The manage-package row is added whenever the inflater is available, so it always ends up
        // last.
        if (checkLayoutInflater()) {
            if (internationalBonus.size()>0) {
                View viewBonus = getPrepaidInternationalBenefitView(internationalBonus);
                llBenefits.addView(viewBonus);
            }

            if (internationalMinutes.size()>0) {
                View viewMin = getPrepaidInternationalBenefitView(internationalMinutes);
                llBenefits.addView(viewMin);
            }

            View viewManualPrepaidBenefit = getLayoutInflater().inflate(R.layout.addons_view_benefits_expand, null);
            ((TextView) viewManualPrepaidBenefit.findViewById(R.id.txtViewAllActiveAddons)).setText(R.string.my_package_manage);
            viewManualPrepaidBenefit.findViewById(R.id.clAddonsActiveExpand).setOnClickListener(clickListenerMyPackage);

            llBenefits.addView(viewManualPrepaidBenefit);
        }
    }

    /**
     * Renders only the first entry of the group. The whole list is stored as the view's tag for
     * the click handler. The list must be non-empty, and both callers check size() > 0 first.
     */
    private View getPrepaidInternationalBenefitView(ArrayList<StcLineBenefit> internationalBonus) {
        View viewInternationalBenefit = getLayoutInflater().inflate(R.layout.acct_summary_item_prepaid_voice_benefit, null);
        populatePrepaidBenefit(viewInternationalBenefit, internationalBonus.get(0));
        String valuStr;
        // Values 2 to 10 inclusive use the _var string, and all others use the plain one. For
        // example, 5 selects _var, while 1 or 11 selects the plain string.
        if (internationalBonus.get(0).getValue()>=2 && internationalBonus.get(0).getValue()<=10) {
            valuStr = String.format(getString(R.string.accountsummary_mybenefits_mins_var), internationalBonus.get(0).getValueStr());
        }
        else {
            valuStr = String.format(getString(R.string.accountsummary_mybenefits_mins), internationalBonus.get(0).getValueStr());
        }
        ((TextView) viewInternationalBenefit.findViewById(R.id.txtSubTitle)).setText(valuStr);

        viewInternationalBenefit.findViewById(R.id.txtSubSubTitle).setVisibility(View.VISIBLE);
        viewInternationalBenefit.findViewById(R.id.ivSelector).setVisibility(View.VISIBLE);

        ((TextView) viewInternationalBenefit.findViewById(R.id.txtSubSubTitle))
                .setText(String.format(getString(R.string.accountsummary_mybenefits_for_country), internationalBonus.get(0).getApiDisplayName()));

        // Read back in clickListenerGroupedPrepaidVoiceBenefits through an unchecked cast, so the
        // tag must stay an ArrayList<StcLineBenefit>.
        viewInternationalBenefit.setTag(internationalBonus);
        viewInternationalBenefit.setBackgroundResource(R.drawable.ripple_item);
        viewInternationalBenefit.setOnClickListener(clickListenerGroupedPrepaidVoiceBenefits);

        return viewInternationalBenefit;
    }

    private void populatePrepaidBenefit(View viewBenefit, StcLineBenefit benefit) {
        // When detached from a context, the row is left unpopulated.
        if (getContext() == null) return;
        ((TextView) viewBenefit.findViewById(R.id.txtIcon)).setVisibility(View.VISIBLE);
        ((TextView) viewBenefit.findViewById(R.id.txtIcon)).setText(StringEscapeUtils.unescapeJava(benefit.getIcon().replace("\\", "\\u")));
        ((TextView) viewBenefit.findViewById(R.id.txtTitle)).setText(benefit.getDisplayName());
        ((TextView) viewBenefit.findViewById(R.id.txtTitle)).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        viewBenefit.findViewById(R.id.txtSubTitle).setVisibility(View.VISIBLE);
        viewBenefit.findViewById(R.id.llSubSubSpace).setVisibility(View.INVISIBLE);

        // Unlimited takes priority over the value. Units MB, GB and TB, matched
        // case-insensitively, use the gigs format. Any other unit is joined to the value with a
        // space and trimmed, so an empty unit leaves no trailing space.
        if (benefit.isUnlimited()) {
            ((TextView) viewBenefit.findViewById(R.id.txtSubTitle)).setText(R.string.accountsummary_mybenefits_unlimited);
        }
        else if (benefit.getUnitType().equalsIgnoreCase("MB") || benefit.getUnitType().equalsIgnoreCase("GB") || benefit.getUnitType().equalsIgnoreCase("TB")) {
            final String benefitValue;
            benefitValue = String.format(getString(R.string.accountsummary_mybenefits_gigs), benefit.getValueStr(), benefit.getUnitType());
            ((TextView) viewBenefit.findViewById(R.id.txtSubTitle)).setText(benefitValue);
        }
        else {
            ((TextView) viewBenefit.findViewById(R.id.txtSubTitle)).setText((benefit.getValueStr() + " " + benefit.getUnitType()).trim());
        }
    }

    /**
     * Broadband header: it shows remaining data and hides every expand control, also clearing the
     * arrow's listener, so line details cannot be opened.
     */
    private void displayPrepaidBBHeader(StcLine line) {
        txtMyBalance.setText(R.string.accountsummary_myremainingdata);

        llButtonsCta.setVisibility(View.VISIBLE);
        btnLineStatus.setText(R.string.accountsummary_linestatus_recharge);
        btnLineStatus.setOnClickListener(clickListenerLineRecharge);

        txtLineTitle.setText(line.getBalanceValue());
        txtLineSubtitle.setText(String.format(getString(R.string.accountsummary_linestatus_validuntil), line.getExpiryDateValue()));

        ivLineExpandArrowDown.setVisibility(View.GONE);
        txtViewLineDetails.setVisibility(View.GONE);
        llSeperatorLineExpand.setVisibility(View.GONE);
        ivLineExpandArrow.setOnClickListener(null);
        clExpand.setVisibility(View.GONE);
    }

    //====================== EVENTS HANDLERS
    private final View.OnClickListener clickListenerLineStatusExpand = view -> lineStatusExpandClick();

    private final View.OnClickListener clickListenerManageAddOns = view -> manageAddOnsClick();

    private final View.OnClickListener clickListenerActivateAddOns = view -> activateAddOnsClick();

    private final View.OnClickListener clickListenerOpenDataAndMinutesAddons = view -> openDataAndMinutesAddons();

    private final OnSingleClickListener clickListenerMyPackage = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            myPackageClick();
        }
    };

    private final View.OnClickListener clickListenerPayAllPrepaidLines = view -> payAllPrepaidLinesClick();

    /**
     * Relies on the tag set in getPrepaidInternationalBenefitView; any other tag type throws
     * ClassCastException at click time.
     */
    @SuppressWarnings("unchecked")
    private final View.OnClickListener clickListenerGroupedPrepaidVoiceBenefits = view -> groupedPrepaidVoiceBenefitsClicked((ArrayList<StcLineBenefit>) view.getTag());

    private final View.OnClickListener clickListenerViewRoamingPayg = view -> viewRoamingPaygClicked();

    private final View.OnClickListener clickListenerLineRecharge = view -> showSheetRecharge();

    /**
     * The recharge sheet offers two actions. Renew/buy add-on goes to myPackageClick, and recharge
     * goes to debitCreditClick.
     */
    public void showSheetRecharge() {
        if (getContext() == null) return;

        new SheetAccSumPrepaidRecharge(getContext()).display(new SheetAccSumPrepaidRecharge.ISheetPrepaidRecharge() {
            @Override
            public void onBuyRenewAddon() {
                myPackageClick();
            }

            @Override
            public void onRecharge() {
                debitCreditClick();
            }
        });
    }

    private void showSheetSelectLines() {
        // Needs homeResult for the current line and the line list. Without it, no sheet is shown.
        if (getContext() == null || homeResult == null) return;

        final BottomSheetDialog dialog = new BottomSheetDialog(getContext());
        dialog.setContentView(R.layout.sheet_addons_select_lines);

        final LinearLayout llLines = (LinearLayout) dialog.findViewById(R.id.llLines);
        final ArrayList<View> lineViews = new ArrayList<>();

        View.OnClickListener clickListenerLine = view -> {
            for (View lineView : lineViews) {
                ((ImageView) lineView.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_off);
            }
            ((ImageView) view.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_on);
            // The confirm button's tag always holds the currently selected line. It starts as
            // homeResult.line.
            dialog.findViewById(R.id.btnConfirm).setTag(view.getTag());

            // The expand toggle runs only while the postpaid bill panel is visible.
            if (svPostpaidBill.getVisibility() == View.VISIBLE) {
                lineStatusExpandClick();
            }
        };

        dialog.findViewById(R.id.btnConfirm).setTag(homeResult.line);

        for (StcLine line : homeResult.lines) {
            // If detached mid-loop, the method returns and the dialog is never shown.
            if (!checkLayoutInflater() || getContext() == null) return;

            View viewLine = getLayoutInflater().inflate(R.layout.acct_summary_item_line, null);
            // Each line is inserted before the layout's last child, so that child stays at the
            // end. The spacer appended later goes after it.
            llLines.addView(viewLine, llLines.getChildCount() - 1);
            lineViews.add(viewLine);

            viewLine.findViewById(R.id.llLineInfo).setTag(line);
            viewLine.findViewById(R.id.llLineInfo).setOnClickListener(clickListenerLine);

            ((ImageView) viewLine.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_off);
            // The current line is marked selected by MSISDN, compared case-insensitively.
            if (line.getMsisdn().equalsIgnoreCase(homeResult.line.getMsisdn())) {
                ((ImageView) viewLine.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_on);
            }

            ((TextView) viewLine.findViewById(R.id.txtTitleLine)).setText(line.getNickname() != null && line.getNickname().trim().length() > 0 ? line.getNickname() : line.getMsisdnStripped());

            TextView txtSubitleLine = (TextView) viewLine.findViewById(R.id.txtSubitleLine);
            txtSubitleLine.setText(line.getServicePlan());
            txtSubitleLine.setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

            viewLine.findViewById(R.id.txtTitleLine).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }

        // invisible trailing item used as spacing at the end of the list
        View viewSpace = getLayoutInflater().inflate(R.layout.acct_summary_item_line, null);
        viewSpace.findViewById(R.id.llLineInfo).setVisibility(View.INVISIBLE);
        llLines.addView(viewSpace);

        // The selected line is read from the tag when confirm is pressed. The action and the
        // dismiss run 300 ms later.
        dialog.findViewById(R.id.btnConfirm).setOnClickListener(view -> handler.postDelayed(() -> {
            lineConfirmClick((StcLine) view.getTag());
            dialog.dismiss();
        }, 300L));

        // Peek height equals the full screen height, so the sheet opens fully expanded.
        dialog.getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);
        dialog.show();
    }

}
