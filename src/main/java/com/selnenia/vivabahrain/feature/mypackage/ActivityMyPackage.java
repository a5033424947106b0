/*
 * Shows one prepaid line's package: a header with line validity, remaining balance, auto-recharge
 * state, an optional roaming usage link and line status, then the line's active one-time and
 * recurring add-ons, each with a change, renew or recharge action, plus a sheet of WoW offers.
 * onCreate takes the line from a Plan extra or a bare MSISDN. initialize then starts the plan load
 * through ControllerMyPlans and a WoW offer fetch on a worker thread, whose result is posted to
 * the main looper. The plan and prepaidPlan fields are shared by the click handlers. Screens
 * launched from here report back through onActivityResult, which either finishes with their intent
 * or reloads the plan.
 */
package com.selnenia.vivabahrain.feature.mypackage;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnenia.vivabahrain.DataHandlerErrorListener;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.DrawerMenuItem;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.ErrorInfo;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.StcWow;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.addons.ActivitySTCAddonsAddonFailed;
import com.selnenia.vivabahrain.feature.addons.revamp.ActivityAddonsSuccess;
import com.selnenia.vivabahrain.feature.addons.revamp.element.BottomSheetDialogAddonDetails;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonActive;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;
import com.selnenia.vivabahrain.feature.mypackage.element.SheetAddonRenewal;
import com.selnenia.vivabahrain.feature.myplans.controller.ControllerMyPlans;
import com.selnenia.vivabahrain.feature.myplans.model.Plan;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentMethod;
import com.selnenia.vivabahrain.feature.roamingpayg.ActivityRoamingPaygStatus;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class ActivityMyPackage extends ActionBarActivityBase {

    private LinearLayout llAddons;
    private SwipeRefreshLayout swipeRefresh;
    private View viewHeader;

    /**
     * Line model passed in as the Plan extra. It stays null when the screen is opened with only an
     * MSISDN, until the first successful load fills it from the prepaid plan; after that, later
     * loads and actions read the MSISDN from it.
     */
    private Plan plan = null;
    /**
     * Line number used only when no Plan extra was given; loads prefer plan.getMsisdn() whenever
     * plan is set.
     */
    private String msisdn = null;
    /**
     * Last loaded prepaid plan. getViewAddon, rechargeAndRenew and showAddonDetails read its
     * balance and benefit icons, so it is assigned before any add-on row is built.
     */
    private ParseProvider.MyPrepaidPlan prepaidPlan = null;

    /**
     * Shared by the add-on rows' detail areas; the tag holds the add-on the row was built for.
     */
    private final OnSingleClickListener clickListenerAddon = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            showAddonDetails((StcAddon) view.getTag());
        }
    };

    /**
     * Change ignores the tag and always opens the recurring add-on catalogue for the current line.
     */
    private final OnSingleClickListener clickListenerChange = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            changeAddonClick();
        }
    };

    /**
     * Recharge and renew cast the tag to StcAddonActive, so they are only attached to views that
     * getViewAddon tagged with an active add-on.
     */
    private final OnSingleClickListener clickListenerRecharge = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            rechargeForAddonClick((StcAddonActive) view.getTag());
        }
    };

    private final OnSingleClickListener clickListenerRenew = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            renewAddonClick((StcAddonActive) view.getTag());
        }
    };

    /**
     * The tag is the offer list set by loadWowOffers. The card stays hidden until that list is
     * set, so this cast only runs once the list has been loaded.
     */
    private final View.OnClickListener clickListenerWow = view -> wowClick((ArrayList<StcWow>) view.getTag());

    /**
     * Base progress hooks do nothing here; loading is shown with skeleton placeholders and the
     * screen's own clProgress overlay instead.
     */
    @Override
    public void displayProgress() {}

    @Override
    public boolean hideProgress() {
        return true;
    }

    /**
     * Request codes are not checked. A result carrying one of the four navigation flags is passed
     * up through finishWithIntent, any other result with data reloads the plan, and a result
     * without data goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            if (data.getIntExtra("GOHOMEANDREFRESH", 0) == 1) {
                finishWithIntent(data);
            }else if(data.getIntExtra("GOBACKTOMAINANDREFRESH", 0) == 1) {
                finishWithIntent(data);
            }else if(data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1) {
                finishWithIntent(data);
            } else if(data.getIntExtra("GOBACKTORECHARGEMYPREPAID", 0) == 1) {
                finishWithIntent(data);
            }else {
                // Reuses the msisdn field; when plan is set, loadMyPrepaidPlan uses
                // plan.getMsisdn() instead.
                loadMyPrepaidPlan(msisdn);
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hardware back, toolbar back and goBack all go through onDone, so any exit work belongs
     * there.
     */
    @Override
    public void onBackPressed() {
        onDone();
    }

    /**
     * Nothing is saved or restored; plan, msisdn and prepaidPlan are only filled from the intent
     * and the network load.
     */
    @Override
    protected void onRestoreState(Bundle state) {

    }

    @Override
    protected void onSaveState(Bundle state) {

    }

    @Override
    protected boolean onToolbarBackPressed() {
        onDone();
        return true;
    }

    @Override
    public void goBack() {
        onDone();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_my_package;
    }

    @Override
    protected void onCreate() {
        //region Setup Toolbar
        Toolbar t = findViewById(R.id.toolbar);
        setSupportActionBar(t);
        // The title is left blank; the header view below shows the line number instead.
        setActivityToolbarTitle("");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            t.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }
        changeStatusBarColor(R.color.colorwhite, false);
        //endregion

        if (getIntent() == null) {
            // Without an intent there is no line to load, so the screen closes before any view
            // lookups.
            finish();
            return;
        }

        // A Plan extra takes priority; when present, its MSISDN is used and the MSISDN extra is
        // not read.
        plan = getIntent().getParcelableExtra("Plan");
        if (plan == null)
            msisdn = getIntent().getStringExtra("MSISDN");
        else
            msisdn = plan.getMsisdn();

        // Views must be bound before initialize, because the first load immediately uses llAddons,
        // viewHeader and swipeRefresh.
        loadComponents();
        initialize(msisdn);
    }

    private void loadComponents() {
        llAddons = findViewById(R.id.llAddons);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        viewHeader = findViewById(R.id.viewHeader);
    }

    private void initialize(String msisdn) {
        // The two loads run side by side: the plan through the controller, and the WoW offers on a
        // separate thread.
        loadMyPrepaidPlan(msisdn);
        loadWowOffers(msisdn);

        //region Setup Swipe Container
        swipeRefresh.setOnRefreshListener(() -> {
            // The spinner stops at once because displaySkeletons disables the layout and shows
            // placeholders for the reload. WoW offers are not fetched again on a swipe.
            swipeRefresh.setRefreshing(false);
            loadMyPrepaidPlan(msisdn);
        });
        //endregion

        findViewById(R.id.clWow).setOnClickListener(clickListenerWow);

        //region Hide Progress Overlay and Spinner
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        // The modal overlay is only needed while renewAddonNow runs, so it starts hidden.
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
        //endregion
    }

    /**
     * Puts the screen into its loading state before each plan load. Header fields and two
     * placeholder add-on rows show skeletons, and the empty-state card stays hidden until the
     * result decides whether it applies.
     */
    private void displaySkeletons() {
        // Pull-to-refresh stays off until a load succeeds and the success callback re-enables it,
        // so a swipe cannot start a second load while one is running.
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
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtRoamingDataLink)).showSkeleton();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtRoamingDataLinkValue)).showSkeleton();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtAutoRecharge)).showSkeleton();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtAutoRechargeValue)).showSkeleton();

        ((SkeletonLayout) findViewById(R.id.skeletonTxtSubHeader)).showSkeleton();
        findViewById(R.id.skeletonTxtSubHeader).setVisibility(View.VISIBLE);


        // Inflated with a null parent and added as a placeholder row. The arrow and action button
        // are hidden, so placeholders offer no action.
        View viewAddon = getLayoutInflater().inflate(R.layout.view_mp_prepaid_addon, null);
        ((SkeletonLayout) viewAddon.findViewById(R.id.skeletonPoint)).showSkeleton();
        ((SkeletonLayout) viewAddon.findViewById(R.id.skeletonTxtActive)).showSkeleton();
        ((SkeletonLayout) viewAddon.findViewById(R.id.skeletonTxtIcon)).showSkeleton();
        ((SkeletonLayout) viewAddon.findViewById(R.id.skeletonTxtTitle)).showSkeleton();
        ((SkeletonLayout) viewAddon.findViewById(R.id.skeletonTxtSub)).showSkeleton();
        ((SkeletonLayout) viewAddon.findViewById(R.id.skeletonTxtValidUntil)).showSkeleton();
        ((SkeletonLayout) viewAddon.findViewById(R.id.skeletonTxtValidUntilValue)).showSkeleton();
        ((SkeletonLayout) viewAddon.findViewById(R.id.skeletonTxtRemainingDays)).showSkeleton();
        ((SkeletonLayout) viewAddon.findViewById(R.id.skeletonTxtRemainingDaysValue)).showSkeleton();
        viewAddon.findViewById(R.id.ivArrow).setVisibility(View.INVISIBLE);
        viewAddon.findViewById(R.id.txtBtnAct).setVisibility(View.GONE);
        viewAddon.findViewById(R.id.ivArrowBtnAct).setVisibility(View.GONE);
        llAddons.addView(viewAddon);

        viewAddon = getLayoutInflater().inflate(R.layout.view_mp_prepaid_addon, null);
        ((SkeletonLayout) viewAddon.findViewById(R.id.skeletonPoint)).showSkeleton();
        ((SkeletonLayout) viewAddon.findViewById(R.id.skeletonTxtActive)).showSkeleton();
        ((SkeletonLayout) viewAddon.findViewById(R.id.skeletonTxtIcon)).showSkeleton();
        ((SkeletonLayout) viewAddon.findViewById(R.id.skeletonTxtTitle)).showSkeleton();
        ((SkeletonLayout) viewAddon.findViewById(R.id.skeletonTxtSub)).showSkeleton();
        ((SkeletonLayout) viewAddon.findViewById(R.id.skeletonTxtValidUntil)).showSkeleton();
        ((SkeletonLayout) viewAddon.findViewById(R.id.skeletonTxtValidUntilValue)).showSkeleton();
        ((SkeletonLayout) viewAddon.findViewById(R.id.skeletonTxtRemainingDays)).showSkeleton();
        ((SkeletonLayout) viewAddon.findViewById(R.id.skeletonTxtRemainingDaysValue)).showSkeleton();
        viewAddon.findViewById(R.id.ivArrow).setVisibility(View.INVISIBLE);
        viewAddon.findViewById(R.id.txtBtnAct).setVisibility(View.GONE);
        viewAddon.findViewById(R.id.ivArrowBtnAct).setVisibility(View.GONE);
        llAddons.addView(viewAddon);

        // Shown again by loadMyPrepaidPlan only when both add-on lists are empty.
        findViewById(R.id.viewNoRecurringAddons).setVisibility(View.GONE);
        findViewById(R.id.txtHeaderDesc).setVisibility(View.GONE);
    }

    /**
     * Fetches WoW offers off the main thread and posts the result back. The card is hidden first,
     * and on failure it simply stays hidden.
     */
    private void loadWowOffers(String msisdn) {
        findViewById(R.id.clWow).setVisibility(View.GONE);

        new Thread(() -> {
            // Read on the worker thread; the plan's MSISDN is preferred when a Plan is available.
            String msisdn1 = plan != null ? plan.getMsisdn() : msisdn;
            DataResult wowStcDataResult = DataAccess.getInstance().getAddonsWowOffersNative(msisdn1, true);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (wowStcDataResult.succeeded()) {
                    findViewById(R.id.clWow).setVisibility(View.VISIBLE);
                    // The result data becomes the card's tag, which clickListenerWow later casts
                    // to a list of StcWow.
                    findViewById(R.id.clWow).setTag(wowStcDataResult.getData());
                }
            });
        }).start();
    }

    /**
     * Each call resets the view to skeletons and asks ControllerMyPlans for the plan together with
     * the benefit map from getMapBenefits. Errors close the screen after a dialog; success fills
     * the header and the add-ons.
     */
    private void loadMyPrepaidPlan(String msisdn) {
        displaySkeletons();

        String msisdn1 = plan != null ? plan.getMsisdn() : msisdn;
        // True when the screen was opened with only an MSISDN. After the first success fills plan,
        // it becomes false for later reloads.
        boolean isManuallyLoaded = plan == null;

        ControllerMyPlans.getInstance().getMyPrepaidPlan(msisdn1, getMapBenefits(), isManuallyLoaded, new DataHandlerErrorListener() {
            @Override
            public <T> void onDataResultError(DataResult result, ErrorInfo errorInfo, Class<T> dataType, String targetMethod) {
                // preProcessResult gets the first chance at the result; when it returns true,
                // nothing more is shown here.
                if (preProcessResult(result))
                    return;
                // Every error path finishes the activity once its dialog is handled. API errors
                // use their own display, other failures show the result, and a result that did not
                // fail but still arrived here shows the generic error text.
                if (result.failed()) {
                    if (result.failedWithApiError())
                        displayApiError(result.getApiError(), ActivityMyPackage.this::finish);
                    else
                        displayErrorDialog(result, () -> finish());
                } else
                    displayErrorDialog(getString(R.string.err_generic), ActivityMyPackage.this::finish);
            }
        }, (myPrepaidPlan, targetMethod) -> {

            ((SkeletonLayout) findViewById(R.id.skeletonTxtHeader)).showOriginal();
            // Only a successful load re-enables pull-to-refresh.
            swipeRefresh.setEnabled(true);

            ((SkeletonLayout) findViewById(R.id.skeletonTxtHeader)).showOriginal();

            prepaidPlan = myPrepaidPlan;
            // Keeps an explicitly passed Plan and otherwise takes the one from the loaded prepaid
            // plan. This must happen before displayPlanHeader, which reads the line data through
            // this.plan.
            plan = this.plan != null ? this.plan : prepaidPlan.plan;
            displayPlanHeader(myPrepaidPlan);

            // With neither one-time nor recurring add-ons, the empty-state card is shown, and
            // tapping it opens the recurring add-on catalogue.
            if (prepaidPlan.addonsActiveRecurrent.isEmpty() && prepaidPlan.addonsActiveOneTime.isEmpty()) {
                findViewById(R.id.viewNoRecurringAddons).setVisibility(View.VISIBLE);
                findViewById(R.id.txtHeaderDesc).setVisibility(View.VISIBLE);

                findViewById(R.id.viewNoRecurringAddons)
                        .findViewById(R.id.clNoRecurringAddons)
                        .setOnClickListener(clickListenerChange);

            }

            // Runs in both cases; when both lists are empty it only clears the placeholder rows.
            displayPlanAddons(myPrepaidPlan);
        });
    }

    /**
     * Opens the recharge screen for an add-on, passing the payment source as an ordinal, the line
     * and the current BD balance from prepaidPlan.
     */
    private void rechargeAndRenew(StcAddon stcAddon) {

        Intent intent = new Intent(this, ActivityMyPackageRecharge.class);
        intent.putExtra("StcAddon", stcAddon);
        intent.putExtra(ActivityPaymentMethod.Source.class.getSimpleName(), ActivityPaymentMethod.Source.MY_PACKAGE_RECHARGE.ordinal());
        intent.putExtra("AMOUNT", "32.0");
        intent.putExtra("MSISDN", plan.getMsisdn());
        intent.putExtra("PREPAID_BALANCE", prepaidPlan.remainingBalanceBd.doubleValue());
        // onActivityResult does not inspect this request code; only the returned flags matter.
        startActivityForResult(intent, 2218);
    }

    /**
     * Shows the modal overlay and re-activates the add-on by its part code on a worker thread. The
     * failure or success screen is then opened from the main thread.
     */
    private void renewAddonNow(StcAddonActive stcAddonActive) {
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);

        new Thread(() -> {
            DataResult activationResult = DataAccess.getInstance().activateAddonNative(plan.getMsisdn(), stcAddonActive.getPartCode(), true);
            new Handler(Looper.getMainLooper()).post(() -> {
                findViewById(R.id.clProgress).setVisibility(View.GONE);
                findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);

                // The overlay is hidden before preProcessResult, so it never stays up when the
                // base class handles the result.
                if (preProcessResult(activationResult))
                    return;
                if (activationResult.failed()) {
                    Intent intent = new Intent(ActivityMyPackage.this, ActivitySTCAddonsAddonFailed.class);
                    // API errors supply both a title and a body; other failures only pass the
                    // result message as the description.
                    if (activationResult.failedWithApiError()) {
                        intent.putExtra("ERROR_TITLE", activationResult.getApiError().errorTitle);
                        intent.putExtra("ERROR_DESC", activationResult.getApiError().errorBody);
                    } else {
                        intent.putExtra("ERROR_DESC", activationResult.getMessage());
                    }
                    startActivityForResult(intent, 2050);
                } else {
                    // The success screen receives the renewed add-on and the line, with ACTIVATE
                    // and FROM_RENEW both set to 1.
                    Intent intent = new Intent(ActivityMyPackage.this, ActivityAddonsSuccess.class);
                    intent.putExtra("StcAddon", stcAddonActive);
                    intent.putExtra("MSISDN", plan.getMsisdn());
                    intent.putExtra("ACTIVATE", 1);
                    intent.putExtra("FROM_RENEW", 1);
                    startActivityForResult(intent, 2049);
                }

            });
        }).start();
    }

    /**
     * Fills the header from the loaded prepaid plan. The parameter named plan is the prepaid plan
     * (validity, balances, auto-recharge, roaming link), while this.plan is the line model (icon,
     * MSISDN, admin flag, category, status). The balance shows BD with remainingBalanceBd when the
     * category equals voice ignoring case, for example VOICE. Otherwise it shows GB with
     * remainingBalanceGb. Both are formatted with 3 as the decimals argument.
     */
    private void displayPlanHeader(ParseProvider.MyPrepaidPlan plan) {
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonPoint)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtActive)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtIcon)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtTitle)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtSub)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtLineValidity)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtLineValidityValue)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtRemainingBalance)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtRemainingBalanceValue)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtRoamingDataLink)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtRoamingDataLinkValue)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtAutoRecharge)).showOriginal();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtAutoRechargeValue)).showOriginal();

        // In case of null or empty, hide Roaming data usage title and value
        if (plan.roamingDataLink == null || plan.roamingDataLink.isEmpty()){
            // The skeleton wrappers are hidden, not just the text, so the whole roaming row
            // collapses. Nothing in this file sets them visible again on a later reload.
            viewHeader.findViewById(R.id.skeletonTxtRoamingDataLink).setVisibility(View.GONE);
            viewHeader.findViewById(R.id.skeletonTxtRoamingDataLinkValue).setVisibility(View.GONE);
        }


        // The status is fixed as active here, so the active marker always shows and the suspended
        // marker only goes invisible, keeping its space.
        boolean active = true;
        viewHeader.findViewById(R.id.viewStatusActive).setVisibility(active ? View.VISIBLE : View.GONE);
        viewHeader.findViewById(R.id.viewStatusSuspended).setVisibility(!active ? View.VISIBLE : View.INVISIBLE);

        ((TextView) viewHeader.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(this.plan.getIconCode()));

        ((TextView) viewHeader.findViewById(R.id.txtTitle)).setText(this.plan.getMsisdn() + (this.plan.isAdminLine() ? " " + getString(R.string.mp_admin) : ""));
        ((TextView) viewHeader.findViewById(R.id.txtSub)).setText(R.string.my_package_line_number);

        //  Line validity
        ((TextView) viewHeader.findViewById(R.id.txtLineValidityValue)).setText(plan.lineValidity);
        ((TextView) viewHeader.findViewById(R.id.txtLineValidityValue)).setText(plan.lineValidity);

        //  Remaining balance
        String remainingBalance = this.plan.getServicePlanCategory().equalsIgnoreCase("voice")
                ? "BD " + Environment.formatBigDecimal(plan.remainingBalanceBd, 3)
                : "GB " + Environment.formatBigDecimal(plan.remainingBalanceGb, 3);
        ((TextView) viewHeader.findViewById(R.id.txtRemainingBalanceValue)).setText(remainingBalance);


        //  Roaming data usage link (Optional)
        viewHeader.findViewById(R.id.txtRoamingDataLinkValue).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onPerformClick(View view) {
                // This listener is attached even when the roaming row is hidden. It opens the
                // roaming usage screen for the current line.
                Intent intent = new Intent(ActivityMyPackage.this, ActivityRoamingPaygStatus.class);
                intent.putExtra("LINE", ActivityMyPackage.this.plan.getMsisdn());
                startActivityForResult(intent, 2137);
            }
        });

        //  Autorecharge
        ((TextView) viewHeader.findViewById(R.id.txtAutoRechargeValue)).setText(getString(plan.autoRecharge ? R.string.my_package_autorecharge_on : R.string.my_package_autorecharge_off));


        //  Line status
        ((TextView) viewHeader.findViewById(R.id.txtActive)).setText(this.plan.getLineStatus());
        // The status colour arrives as a string from the line model. Any exception while parsing
        // or applying it is swallowed, so the colours stay as they were up to that point.
        try {
            ((TextView) viewHeader.findViewById(R.id.txtActive)).setTextColor(Color.parseColor(this.plan.getLineStatusColor()));
            viewHeader.findViewById(R.id.viewStatusActive).findViewById(R.id.point).getBackground().setColorFilter(Color.parseColor(this.plan.getLineStatusColor()), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
        }

        ((SkeletonLayout) findViewById(R.id.skeletonTxtSubHeader)).showOriginal();


    }

    /**
     * Rebuilds the add-on list, replacing the placeholders: first every one-time add-on, then
     * every recurring one. Each row's subtitle names its group.
     */
    private void displayPlanAddons(ParseProvider.MyPrepaidPlan prepaidPlan) {
        llAddons.removeAllViews();

        for (StcAddonActive stcAddon : prepaidPlan.addonsActiveOneTime) {
            View viewAddon = getViewAddon(stcAddon);
            ((TextView) viewAddon.findViewById(R.id.txtSub)).setText(R.string.addons_available_addons_onetime);

            llAddons.addView(viewAddon);
        }

        for (StcAddonActive stcAddon : prepaidPlan.addonsActiveRecurrent) {
            View viewAddon = getViewAddon(stcAddon);
            ((TextView) viewAddon.findViewById(R.id.txtSub)).setText(R.string.addons_addon_recurring);
            llAddons.addView(viewAddon);
        }
    }

    /**
     * Builds one add-on row and chooses its action. Suspended add-ons use a separate layout with a
     * renewal banner and start with Renew; others start with Change. A suspended add-on switches
     * its button and banner to recharge when the BD balance is below its price. A non-suspended
     * add-on with no remaining benefits shows Renew, then renews or recharges by the same price
     * test.
     */
    private View getViewAddon(StcAddonActive stcAddonActive) {
        boolean suspended = stcAddonActive.isSuspended();
        View viewAddon = getLayoutInflater().inflate(suspended ? R.layout.view_my_package_addon_suspended : R.layout.view_mp_prepaid_addon, null);
        viewAddon.findViewById(R.id.viewStatusActive).setVisibility(suspended ? View.GONE : View.VISIBLE);
        // The suspended marker is always kept invisible; suspension is shown through the chosen
        // layout instead.
        viewAddon.findViewById(R.id.viewStatusSuspended).setVisibility(View.INVISIBLE);
        viewAddon.findViewById(R.id.txtBtnAct).setVisibility(View.VISIBLE);
        viewAddon.findViewById(R.id.ivArrowBtnAct).setVisibility(View.VISIBLE);
        // The button carries the add-on in its tag so the renew and recharge handlers can read it.
        viewAddon.findViewById(R.id.clBtnAct).setTag(stcAddonActive);
        viewAddon.findViewById(R.id.clBtnAct).setOnClickListener(suspended ? clickListenerRenew : clickListenerChange);
        ((TextView) viewAddon.findViewById(R.id.txtBtnAct)).setText(suspended ? R.string.my_package_renew : R.string.my_package_change);

        ((TextView) viewAddon.findViewById(R.id.txtTitle)).setText(stcAddonActive.getDisplayName());
        if (suspended) {//Suspended VIEW ADDON WITH SUSPENSION
            // In the suspended layout, the banner and the add-on body each contain a viewClick, so
            // each is looked up through its parent. The banner renews and the body opens the
            // details.
            viewAddon.findViewById(R.id.viewSuspension).findViewById(R.id.viewClick).setTag(stcAddonActive);
            viewAddon.findViewById(R.id.viewSuspension).findViewById(R.id.viewClick).setOnClickListener(clickListenerRenew);

            viewAddon.findViewById(R.id.viewAddon).findViewById(R.id.viewClick).setTag(stcAddonActive);
            viewAddon.findViewById(R.id.viewAddon).findViewById(R.id.viewClick).setOnClickListener(clickListenerAddon);

            viewAddon.findViewById(R.id.skeletonTxtValidUntil).setVisibility(View.GONE);
            viewAddon.findViewById(R.id.skeletonTxtValidUntilValue).setVisibility(View.GONE);
            viewAddon.findViewById(R.id.skeletonTxtRemainingDays).setVisibility(View.GONE);
            viewAddon.findViewById(R.id.skeletonTxtRemainingDaysValue).setVisibility(View.GONE);

            // For example, a balance of 2.500 against a price of 3.0 switches both targets to
            // recharge, while an equal balance keeps renewal.
            if (prepaidPlan.remainingBalanceBd.doubleValue() < stcAddonActive.getPrice()) {
                viewAddon.findViewById(R.id.clBtnAct).setOnClickListener(clickListenerRecharge);
                viewAddon.findViewById(R.id.viewSuspension).findViewById(R.id.viewClick).setOnClickListener(clickListenerRecharge);
            }
        } else {
            // Validity
            ((TextView) viewAddon.findViewById(R.id.txtValidUntilValue)).setText(stcAddonActive.getExpiryDate());

            // Remaining days
            ((TextView) viewAddon.findViewById(R.id.txtRemainingDaysValue)).setText(stcAddonActive.getRemainingDays());

            if (!stcAddonActive.hasRemainingBenefits()) { // No remaining benefits
                ((TextView) viewAddon.findViewById(R.id.txtBtnAct)).setText(R.string.my_package_renew);
                // The test is >=, so a balance exactly equal to the price, such as 3.0 against
                // 3.0, renews directly instead of recharging.
                if (prepaidPlan.remainingBalanceBd.doubleValue() >= stcAddonActive.getPrice()) {
                    viewAddon.findViewById(R.id.clBtnAct).setOnClickListener(clickListenerRenew);
                } else {
                    viewAddon.findViewById(R.id.clBtnAct).setOnClickListener(clickListenerRecharge);
                }
            } else {
                ((TextView) viewAddon.findViewById(R.id.txtBtnAct)).setText(R.string.my_package_change);


                // The label and listener are set again here, overriding the defaults chosen above.
                viewAddon.findViewById(R.id.clBtnAct).setOnClickListener(clickListenerChange);
            }

            // In the active layout, viewClick is looked up directly on the row and opens the
            // add-on details.
            viewAddon.findViewById(R.id.viewClick).setTag(stcAddonActive);
            viewAddon.findViewById(R.id.viewClick).setOnClickListener(clickListenerAddon);
        }
        return viewAddon;
    }

    /**
     * Single exit point for every back path; it only finishes the activity.
     */
    private void onDone() {
        finish();

    }

    /**
     * Opens the offer sheet and records the tap in analytics.
     */
    private void wowClick(final ArrayList<StcWow> offers) {
        showSheetWow(offers);
        Analytics.with(this).track("AO - stc WoW tapped", new Properties().putValue("Button label", "WOW"));
    }

    /**
     * Builds a bottom sheet listing the offers. Tapping a row selects only that row, stores its
     * offer on the Activate button and enables the button. Tapping Activate then sends the
     * activation on a worker thread.
     */
    private void showSheetWow(final ArrayList<StcWow> wows) {
        final BottomSheetDialog dialogSheet = new BottomSheetDialog(this);
        dialogSheet.setContentView(R.layout.acct_summary_sheet_wow);

        final Button btnActivate = dialogSheet.findViewById(R.id.btnActivate);
        final View pbLoading = dialogSheet.findViewById(R.id.pbLoading);
        final LinearLayout llOffers = dialogSheet.findViewById(R.id.llOffers);

        llOffers.removeAllViews();
        dialogSheet.findViewById(R.id.txtHeader).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        // An empty list keeps the description visible with the empty-offers message; otherwise the
        // description is hidden.
        if (wows.isEmpty()) {
            TextView txtDescription = dialogSheet.findViewById(R.id.txtDescription);
            txtDescription.setText(R.string.accountsummary_stc_wow_empty);
        } else {
            dialogSheet.findViewById(R.id.txtDescription).setVisibility(View.GONE);
        }
        // Collects the row views so that a selection can reset every row's radio icon.
        final ArrayList<View> views = new ArrayList<>();
        final View.OnClickListener clickListenerWow = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loader is visible while a request is running, so extra taps are ignored. The
                // button's listener is also removed until the result arrives.
                if (pbLoading.getVisibility() == View.VISIBLE)
                    return;

                final StcWow stcWow = (StcWow) view.getTag();
                // Held so the same listener can be attached again once the request finishes.
                final View.OnClickListener self = this;

                btnActivate.setText("");
                pbLoading.setVisibility(View.VISIBLE);
                btnActivate.setOnClickListener(null);

                new Thread(() -> {
                    String msisdn = plan.getMsisdn();
                    DataResult activationResult = DataAccess.getInstance().activateAccountSummaryOfferNative(msisdn, stcWow, true);

                    // The result returns to the main thread through handler before any view is
                    // touched.
                    handler.post(() -> {
                        btnActivate.setText(R.string.accountsummary_stc_wow_activate);
                        pbLoading.setVisibility(View.GONE);
                        // Button text, loader and listener are restored on both outcomes, so a
                        // failed request can be retried from the same sheet.
                        btnActivate.setOnClickListener(self);

                        if (activationResult.failed()) {
                            if (activationResult.failedWithApiError()) {
                                // The API error is read from the result's data here, unlike
                                // renewAddonNow, which uses getApiError.
                                displayApiError((ParseProvider.APIError) activationResult.getData());
                            } else
                                displayErrorDialog(activationResult);
                        } else {
                            // Removes the activated offer from the list. That list is the same
                            // object stored as the WoW card's tag, so reopening the sheet no
                            // longer shows this offer.
                            wows.remove(stcWow);
                            displaySTCDialog(getString(R.string.account_reset_success), getString(R.string.accountsummary_stc_wow_success), R.string.generic_ok);
                            dialogSheet.dismiss();

                        }

                    });
                }).start();

                // Tracked when the request starts, so the event is recorded whether or not
                // activation succeeds.
                Analytics.with(ActivityMyPackage.this).track("AS - stc WOW Activated", new Properties().putValue("label", stcWow.getOfferHead()));

            }
        };

        // Radio-style selection: every row is switched off, then the tapped row is switched on.
        final View.OnClickListener clickListenerItemWow = view -> {
            for (View v : views)
                ((ImageView) v.findViewById(R.id.ivIconWow)).setImageResource(R.drawable.option_off);

            ((ImageView) view.findViewById(R.id.ivIconWow)).setImageResource(R.drawable.option_on);
            // The button's tag becomes the selected offer, which clickListenerWow casts when the
            // button is pressed.
            btnActivate.setTag(view.getTag());
            btnActivate.setOnClickListener(clickListenerWow);
            btnActivate.setClickable(true);

            // The button is styled as enabled only after a selection; no listener is set on it
            // here before one is made.
            btnActivate.setTextColor(ContextCompat.getColor(ActivityMyPackage.this, R.color.colorwhite));
            btnActivate.setBackgroundResource(R.drawable.rippleeffectbuttonpinkstraight);
        };

        // Each row is tagged with its offer so a selection can hand the offer to the button.
        for (StcWow stcWow : wows) {
            View viewWow = getLayoutInflater().inflate(R.layout.acct_summary_item_wow, null);
            viewWow.setTag(stcWow);
            viewWow.setOnClickListener(clickListenerItemWow);
            ((TextView) viewWow.findViewById(R.id.txtTitleWow)).setText(stcWow.getOfferHead());
            ((TextView) viewWow.findViewById(R.id.txtSubitleWow)).setText(stcWow.getOfferTail());
            ((TextView) viewWow.findViewById(R.id.txtValueWow))
                    .setText(getString(R.string.accountsummary_bhd) + " " + stcWow.getProductPrice());

            viewWow.findViewById(R.id.txtTitleWow).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            viewWow.findViewById(R.id.txtSubitleWow).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            // In right-to-left layouts, the price is placed before the currency label instead of
            // after it.
            if (Environment.isRTL(this))
                ((TextView) viewWow.findViewById(R.id.txtValueWow))
                        .setText(stcWow.getProductPrice() + " " + getString(R.string.accountsummary_bhd));

            llOffers.addView(viewWow);
            views.add(viewWow);
        }

        // Peek height is set to the screen height from Environment, so the sheet opens at full
        // size.
        dialogSheet.getBehavior().setPeekHeight(Environment.getScreenSize(this).y);
        dialogSheet.show();
    }

    /**
     * Logs analytics, then opens the add-on's benefits in view-only mode. The source is MY_PLANS,
     * and the prepaid flag comes from the line's service type.
     */
    private void showAddonDetails(StcAddon stcAddon) {

        Analytics.with(this).screen("PC - View Plan add-ons");
        Analytics.with(this).track("PC - Add-on benefits  drawer viewed", new Properties().putValue("Label", stcAddon.getDisplayName()));
        Analytics.with(this).track("PC - View add-on benefits tapped", new Properties().putValue("Label", stcAddon.getDisplayName()));

        BottomSheetDialogAddonDetails bottomSheetDialogAddonDetails = new BottomSheetDialogAddonDetails(this, BottomSheetDialogAddonDetails.Source.MY_PLANS, plan.getMsisdn(), plan.getServiceType().equalsIgnoreCase("prepaid"), 0D);

        // Benefit icons come from the loaded prepaidPlan. The callbacks do nothing here.
        bottomSheetDialogAddonDetails.displayViewOnly(stcAddon, prepaidPlan.mapBenefitsIcons, new BottomSheetDialogAddonDetails.IBottomSheetDialogAddonDetails() {
            @Override
            public void onActivateRequested(StcAddon stcAddon) {
                //NOT USED
            }

            @Override
            public void onActivateRequestFailed(DataResult result) {
                //NOT USED
            }

            @Override
            public void onDeActivateRequested(StcAddon stcAddon) {
                //NOT USED
            }

            @Override
            public void onDeActivateRequestFailed(DataResult result) {
                //NOT USED
            }

            @Override
            public void onDismissed() {
                //NOT USED
            }

            @Override
            public void onNotEnoughPrepaidBalance() {

            }
        });
    }

    /**
     * Asks for confirmation in SheetAddonRenewal; only its confirm callback calls renewAddonNow.
     */
    private void renewAddonClick(StcAddonActive stcAddonActive) {
        SheetAddonRenewal sheetAddonRenewal = new SheetAddonRenewal(this);
        sheetAddonRenewal.display(stcAddonActive, () -> {
            renewAddonNow(stcAddonActive);
        });
    }

    /**
     * Suspended add-ons go straight to recharge. A non-suspended add-on with no benefits left
     * first shows the renewal sheet and recharges on confirm. Any other add-on recharges directly.
     */
    private void rechargeForAddonClick(StcAddonActive stcAddonActive) {
        if (stcAddonActive.isSuspended()) {
            rechargeAndRenew(stcAddonActive);
        } else {
            if (!stcAddonActive.hasRemainingBenefits()) { //OUT OF BENEFITS SHEET
                SheetAddonRenewal sheetAddonRenewal = new SheetAddonRenewal(this);
                sheetAddonRenewal.display(stcAddonActive, () -> {
                    rechargeAndRenew(stcAddonActive);
                });
            } else {
                rechargeAndRenew(stcAddonActive);
            }
        }

    }

    /**
     * Builds a menu item for this line's recurring add-on catalogue and opens it. The category is
     * the URL up to the first '?', here addonsavailable/dataminutes. It picks the native menu
     * item, and the full URL with its filter and line is then set on that item.
     */
    private void changeAddonClick() {
        StcLine line = new StcLine();
        line.setMsisdn(plan.getMsisdn());

        String url = "addonsavailable/dataminutes?filter=recurring&line=" + plan.getMsisdn();
        String category = url.substring(0, url.contains("?") ? url.indexOf("?") : url.length());

        DrawerMenuItem menuItem = getNativeMenuItem(category);
        menuItem.setUrl(url, category);

        openAvailableAddonsOnCategory(menuItem);
    }
}
