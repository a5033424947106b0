/*
 * Shows one prepaid line's plan header and its active add-ons, taking the line from the "Plan"
 * intent extra. On creation and on each swipe-to-refresh, skeleton placeholders are shown, the
 * plan is fetched through ControllerMyPlans, and on success the header and add-on rows are filled
 * and the result is kept in prepaidPlan for the add-on details sheet. Every error path shows a
 * dialog that closes the screen when dismissed. Tapping an add-on row opens a view-only details
 * sheet, and the recharge button on a suspended add-on opens either own-line or other-line
 * recharge.
 */
package com.selnenia.vivabahrain.feature.myplans;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnenia.vivabahrain.DataHandlerErrorListener;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.ErrorInfo;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.addons.revamp.element.BottomSheetDialogAddonDetails;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonActive;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;
import com.selnenia.vivabahrain.feature.myplans.controller.ControllerMyPlans;
import com.selnenia.vivabahrain.feature.myplans.model.Plan;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ActivityMpPrepaid extends ActionBarActivityBase {

    /**
     * Disabled while a load is in flight and re-enabled only by the success callback, so a second
     * refresh cannot start while one is running.
     */
    private SwipeRefreshLayout swipeRefresh;
    private View viewHeader;
    /**
     * Holds placeholder rows during loading and real add-on rows afterwards; it is cleared before
     * each fill.
     */
    private LinearLayout llAddons;
    /**
     * Read from the intent once; supplies the msisdn, icon, title, line status, category and
     * service type used by every display method.
     */
    private Plan plan;
    /**
     * Stays null until the first successful load; showAddonDetails reads its benefit icons, and
     * rows become clickable only once a result has been drawn.
     */
    private ParseProvider.MyPrepaidPlan prepaidPlan = null;

    /**
     * Hardware back, toolbar back and goBack all route through onDone, so closing behaviour is
     * changed in one place.
     */
    @Override
    public void onBackPressed() {
        onDone();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        onDone();
        // Returning true marks the toolbar back press as handled.
        return true;
    }

    @Override
    public void goBack() {
        onDone();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_mp_prepaid;
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle("");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }
        changeStatusBarColor(R.color.colorwhite, false);

        // Without the "Plan" extra there is no line to load; returning here keeps loadComponents
        // and initialize from running with a null plan.
        if (getIntent() == null || (!getIntent().hasExtra("Plan"))) {
            finish();
            return;
        }

        this.plan = getIntent().getParcelableExtra("Plan");

        // Views must be bound before initialize, because it shows skeletons on them straight away.
        loadComponents();

        initialize();
    }

    private void loadComponents() {
        llAddons = findViewById(R.id.llAddons);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        viewHeader = findViewById(R.id.viewHeader);
    }

    private void initialize() {
        loadMyPrepaidPlan();
        swipeRefresh.setOnRefreshListener(() -> {
            // The spinner is switched off at once because the skeletons serve as the loading
            // indicator.
            swipeRefresh.setRefreshing(false);
            loadMyPrepaidPlan();
        });
    }

    /**
     * Puts every header field into skeleton state and replaces the add-on rows with two
     * placeholder rows; displayPlanAddons clears these before adding real rows.
     */
    private void displaySkeletons() {
        swipeRefresh.setEnabled(false);
        llAddons.removeAllViews();
        ((SkeletonLayout) findViewById(R.id.skeletonTxtHeader)).showSkeleton();

        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonPoint)).showSkeleton();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtActive)).showSkeleton();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtIcon)).showSkeleton();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtTitle)).showSkeleton();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtSub)).showSkeleton();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtLineValidity)).showSkeleton();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtLineValidityValue)).showSkeleton();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtRemainingBalance)).showSkeleton();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtRemainingBalanceValue)).showSkeleton();



        ((SkeletonLayout) findViewById(R.id.skeletonTxtSubHeader)).showSkeleton();
        // Needed on refresh because displayPlanAddons sets this sub-header to GONE when a line has
        // no add-ons.
        findViewById(R.id.skeletonTxtSubHeader).setVisibility(View.VISIBLE);


        // Inflated without a parent, so the root's XML layout parameters are not applied and
        // addView gives the row the container's defaults.
        View view = getLayoutInflater().inflate(R.layout.view_mp_prepaid_addon, null);
        ((SkeletonLayout) view.findViewById(R.id.skeletonPoint)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtActive)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtIcon)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtTitle)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtSub)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtValidUntil)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtValidUntilValue)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtRemainingDays)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtRemainingDaysValue)).showSkeleton();

        // The arrow is hidden so the placeholder does not look tappable; its click area has no
        // listener.
        view.findViewById(R.id.ivArrow).setVisibility(View.INVISIBLE);
        llAddons.addView(view);


        // The second placeholder is built the same way, giving the list two rows while loading.
        view = getLayoutInflater().inflate(R.layout.view_mp_prepaid_addon, null);
        ((SkeletonLayout) view.findViewById(R.id.skeletonPoint)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtActive)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtIcon)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtTitle)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtSub)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtValidUntil)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtValidUntilValue)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtRemainingDays)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtRemainingDaysValue)).showSkeleton();

        view.findViewById(R.id.ivArrow).setVisibility(View.INVISIBLE);
        llAddons.addView(view);
    }


    private void loadMyPrepaidPlan() {

        // Skeletons go up before the request so stale values are never shown alongside a new load.
        displaySkeletons();

        ControllerMyPlans.getInstance().getMyPrepaidPlan(plan.getMsisdn(), getMapBenefits(), false, new DataHandlerErrorListener() {
            @Override
            public <T> void onDataResultError(DataResult result, ErrorInfo errorInfo, Class<T> caller, String tag) {
                // When preProcessResult returns true the result has already been dealt with, so no
                // dialog is shown here.
                if (preProcessResult(result)) return;

                // An API error shows its own message, any other failure shows a dialog built from
                // the result, and a non-failed result reaching this listener shows the generic
                // error; each closes the activity afterwards.
                if (result.failed()) {
                    if (result.failedWithApiError())
                        displayApiError(result.getApiError(), ActivityMpPrepaid.this::finish);
                    else
                        displayErrorDialog(result, ActivityMpPrepaid.this::finish);
                } else {
                    displayErrorDialog(getString(R.string.err_generic), ActivityMpPrepaid.this::finish);
                }
            }
        }, (myPrepaidPlan, stcObservableProfile) -> {
            ((SkeletonLayout) findViewById(R.id.skeletonTxtHeader)).showOriginal();
            // Refresh comes back only on success; on error the activity closes instead.
            swipeRefresh.setEnabled(true);
            ((SkeletonLayout) findViewById(R.id.skeletonTxtHeader)).showOriginal();
            displayPlanHeader(myPrepaidPlan);
            displayPlanAddons(myPrepaidPlan);

            // Stored after the rows are drawn, so it holds the result the visible rows came from.
            prepaidPlan = myPrepaidPlan;
        });
    }

    /**
     * Reveals the header and fills it from both sources: icon, title, msisdn (with the admin label
     * for admin lines) and status from plan, and validity and balance from the result; a category
     * equal to "voice" ignoring case shows "BD " plus remainingBalanceBd, any other category "GB "
     * plus remainingBalanceGb, each formatted with 3 passed to Environment.formatBigDecimal.
     */
    private void displayPlanHeader(ParseProvider.MyPrepaidPlan myPrepaidPlan) {
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonPoint)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtActive)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtIcon)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtTitle)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtSub)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtLineValidity)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtLineValidityValue)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtRemainingBalance)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtRemainingBalanceValue)).showOriginal();


        // The header always shows the active status view; only add-on rows can show the suspended
        // one.
        viewHeader.findViewById(R.id.viewStatusActive).setVisibility(View.VISIBLE);
        viewHeader.findViewById(R.id.viewStatusSuspended).setVisibility(View.INVISIBLE);

        ((TextView) viewHeader.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(plan.getIconCode()));
        ((TextView) viewHeader.findViewById(R.id.txtTitle)).setText(plan.getServicePlan());
        ((TextView) viewHeader.findViewById(R.id.txtSub)).setText(String.valueOf(plan.getMsisdn()) +
                (plan.isAdminLine() ? " " + getString(R.string.mp_admin) : ""));

        ((TextView) viewHeader.findViewById(R.id.txtLineValidityValue)).setText(myPrepaidPlan.lineValidity);
        ((TextView) viewHeader.findViewById(R.id.txtLineValidityValue)).setText(myPrepaidPlan.lineValidity);
        ((TextView) viewHeader.findViewById(R.id.txtRemainingBalanceValue)).setText(plan.getServicePlanCategory().equalsIgnoreCase("voice") ? "BD " + Environment.formatBigDecimal(myPrepaidPlan.remainingBalanceBd, 3) : "GB " + Environment.formatBigDecimal(myPrepaidPlan.remainingBalanceGb, 3));

        ((TextView) viewHeader.findViewById(R.id.txtActive)).setText(plan.getLineStatus());
        // Color.parseColor throws on a missing or unparseable colour, and the empty catch then
        // keeps the layout's default colours while the status text set above stays.
        try {
            ((TextView) viewHeader.findViewById(R.id.txtActive)).setTextColor(Color.parseColor(plan.getLineStatusColor()));
            // SRC_ATOP tints the status dot's background drawable with the same colour as the
            // status text.
            viewHeader.findViewById(R.id.viewStatusActive).findViewById(R.id.point).getBackground().setColorFilter(Color.parseColor(plan.getLineStatusColor()), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception ignored) {
        }

    }

    /**
     * Replaces the placeholders with one row per active add-on, one-time add-ons first, then
     * recurrent, each row's sub line set to its type label.
     */
    private void displayPlanAddons(ParseProvider.MyPrepaidPlan myPrepaidPlan) {
        llAddons.removeAllViews();
        // With both lists empty the sub-header is hidden and the list stays empty; with, say, 0
        // one-time and 2 recurrent add-ons, the sub-header shows above two rows labelled
        // recurring.
        if (myPrepaidPlan.addonsActiveOneTime.size() == 0 && myPrepaidPlan.addonsActiveRecurrent.size() == 0) {
            findViewById(R.id.skeletonTxtSubHeader).setVisibility(View.GONE);
            return;
        }

        ((SkeletonLayout) findViewById(R.id.skeletonTxtSubHeader)).showOriginal();
        for (StcAddonActive addonActive: myPrepaidPlan.addonsActiveOneTime) {
            View view = getViewAddon(addonActive);
            ((TextView) view.findViewById(R.id.txtSub)).setText(R.string.addons_available_addons_onetime);
            llAddons.addView(view);
        }

        for (StcAddonActive addonActive: myPrepaidPlan.addonsActiveRecurrent) {
            View view = getViewAddon(addonActive);
            ((TextView) view.findViewById(R.id.txtSub)).setText(R.string.addons_addon_recurring);
            llAddons.addView(view);
        }
    }

    /**
     * Builds one add-on row; the caller sets the sub line and adds the row to the list.
     */
    private View getViewAddon(StcAddonActive stcAddonActive) {
        View view = getLayoutInflater().inflate(R.layout.view_mp_prepaid_addon, null);
        // This flag chooses the status badge, the recharge button and whether the validity fields
        // are shown.
        boolean isSuspended = stcAddonActive.isSuspended();

        view.findViewById(R.id.viewStatusActive).setVisibility(isSuspended ? View.INVISIBLE : View.VISIBLE);
        view.findViewById(R.id.viewStatusSuspended).setVisibility(isSuspended ? View.VISIBLE : View.INVISIBLE);
        // GONE lets active rows take no space for the button, while the two status views swap in
        // place with INVISIBLE keeping their slot.
        view.findViewById(R.id.btnRecharge).setVisibility(isSuspended ? View.VISIBLE : View.GONE);
        // One shared listener serves every row, since recharge depends only on plan and not on the
        // add-on.
        view.findViewById(R.id.btnRecharge).setOnClickListener(clickListenerRecharge);

        ((TextView) view.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(plan.getIconCode()));
        ((TextView) view.findViewById(R.id.txtTitle)).setText(stcAddonActive.getDisplayName());

        if(isSuspended){
            // Hiding the skeleton wrappers hides the expiry and remaining-days labels and values
            // inside them for suspended add-ons.
            view.findViewById(R.id.skeletonTxtValidUntil).setVisibility(View.GONE);
            view.findViewById(R.id.skeletonTxtValidUntilValue).setVisibility(View.GONE);
            view.findViewById(R.id.skeletonTxtRemainingDays).setVisibility(View.GONE);
            view.findViewById(R.id.skeletonTxtRemainingDaysValue).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.txtValidUntilValue)).setText(stcAddonActive.getExpiryDate());
            ((TextView) view.findViewById(R.id.txtRemainingDaysValue)).setText(stcAddonActive.getRemainingDays());
        }

        // The add-on is stored as the tag so the shared clickListenerAddon can tell which row was
        // tapped.
        view.findViewById(R.id.viewClick).setTag(stcAddonActive);
        view.findViewById(R.id.viewClick).setOnClickListener(clickListenerAddon);

        return view;
    }

    private final OnSingleClickListener clickListenerAddon = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            // Reads back the add-on that getViewAddon stored as the tag.
            showAddonDetails((StcAddon) view.getTag());
        }
    };

    private final OnSingleClickListener clickListenerRecharge = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            openRechargePage();
        }
    };

    private void onDone() {
        finish();
    }

    private void openRechargePage() {
        // Both numbers pass through Environment.removeCodeFromMsisdn before a case-insensitive
        // compare, so the same line written with and without its code still counts as the
        // signed-in user's own line.
        if (Environment.removeCodeFromMsisdn(plan.getMsisdn()).equalsIgnoreCase(Environment.removeCodeFromMsisdn(vivaProfile.getUsername()))) {
            openRechargeMyPrepaid();
        } else {
            // For another line only the msisdn is set on the StcLine handed to the recharge flow.
            StcLine stcLine = new StcLine();
            stcLine.setMsisdn(plan.getMsisdn());
            openRechargeAllPrepaid(stcLine);
        }
    }

    private void showAddonDetails(StcAddon stcAddon) {
        // One screen event and two track events are sent, each track labelled with the add-on's
        // display name.
        Analytics.with(this).screen("PC - View Plan add-ons");
        Analytics.with(this).track("PC - Add-on benefits  drawer viewed", new Properties().putValue("Label", stcAddon.getDisplayName()));
        Analytics.with(this).track("PC - View add-on benefits tapped", new Properties().putValue("Label", stcAddon.getDisplayName()));

        // The sheet gets the MY_PLANS source, this line's msisdn, a prepaid flag from a
        // case-insensitive "prepaid" service type, and a balance of 0.0.
        BottomSheetDialogAddonDetails bottomSheetDialogAddonDetails = new BottomSheetDialogAddonDetails(ActivityMpPrepaid.this, BottomSheetDialogAddonDetails.Source.MY_PLANS, plan.getMsisdn(), plan.getServiceType().equalsIgnoreCase("prepaid"), 0.0);

        // Benefit icons come from the last successful load; all callbacks are empty, so activate,
        // deactivate, dismiss or low-balance events from the sheet change nothing on this screen.
        bottomSheetDialogAddonDetails.displayViewOnly(stcAddon, prepaidPlan.mapBenefitsIcons, new BottomSheetDialogAddonDetails.IBottomSheetDialogAddonDetails() {
            @Override
            public void onActivateRequestFailed(DataResult result) {
            }

            @Override
            public void onActivateRequested(StcAddon stcAddon) {
            }

            @Override
            public void onDeActivateRequestFailed(DataResult result) {
            }

            @Override
            public void onDeActivateRequested(StcAddon stcAddon) {
            }

            @Override
            public void onDismissed() {
            }

            @Override
            public void onNotEnoughPrepaidBalance() {
            }
        });
    }


    /**
     * Left empty because loading is shown with skeletons, not a progress view.
     */
    @Override
    public void displayProgress() {

    }

    @Override
    public boolean hideProgress() {
        return true;
    }

    /**
     * Nothing is written to or read from the bundle; the screen's data comes only from the "Plan"
     * extra and the network load.
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }
}
