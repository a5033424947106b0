/*
 * Lists the active one-time and recurring add-ons of a prepaid number, and lets the user view an
 * add-on's details, renew it, recharge first when the balance is too low, or deactivate the
 * suspended add-on. onCreate reads the number and an optional part code from the intent, then
 * loadMyPrepaidPlan fetches the plan through ControllerMyPlans while skeleton placeholders stand
 * in for the content. On success the rows are built into llAddons, and each row's tag carries its
 * add-on back to the shared click listeners. Renewal and deactivation call DataAccess on a
 * background thread and post the outcome to the main looper, then open a result screen.
 * onActivityResult either finishes with the returned intent or reloads the plan. prepaidPlan is
 * the shared state, and the row builders and actions read it after a successful load.
 */
package com.selnenia.vivabahrain.feature.addons.revamp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnenia.vivabahrain.DataHandlerErrorListener;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.ErrorInfo;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.addons.ActivitySTCAddonsAddonFailed;
import com.selnenia.vivabahrain.feature.addons.revamp.element.BottomSheetDialogAddonDetails;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonActive;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;
import com.selnenia.vivabahrain.feature.mypackage.ActivityMyPackageRecharge;
import com.selnenia.vivabahrain.feature.mypackage.element.SheetAddonRenewal;
import com.selnenia.vivabahrain.feature.myplans.controller.ControllerMyPlans;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentMethod;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ActivityAddonSuspended extends ActionBarActivityBase {

    /**
     * Read from the MSISDN extra and passed unchanged to every request and launched screen; stays
     * null when the extra is absent.
     */
    private String msisdn = null;
    /**
     * Set only when the launching intent has the extra; after a successful deactivation it is
     * forwarded to the success screen.
     */
    private String addonPartCodeToActivate = null;
    private LinearLayout llAddons;
    private SwipeRefreshLayout swipeRefresh;
    private View viewHeader;
    /**
     * Stays null until the first successful load; getViewAddon, rechargeAndRenew, showAddonDetails
     * and deActivate all dereference it.
     */
    private ParseProvider.MyPrepaidPlan prepaidPlan = null;

    /**
     * Neither requestCode nor resultCode is checked, so results from the recharge, failure and
     * success screens are all handled by the returned intent alone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any of the five flags set to 1 ends this screen and passes the returned intent to
        // finishWithIntent, so the navigation request travels further back.
        if (data != null && data.getIntExtra("GOHOMEANDREFRESH", 0) == 1) {
            finishWithIntent(data);
            return;
        }

        if (data != null && data.getIntExtra("GOBACKTOMAINANDREFRESH", 0) == 1) {
            finishWithIntent(data);
            return;
        }

        if (data != null && data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1) {
            finishWithIntent(data);
            return;
        }

        if (data != null && data.getIntExtra("GOBACKTORECHARGEMYPREPAID", 0) == 1) {
            finishWithIntent(data);
            return;
        }

        if (data != null && data.getIntExtra("TO_ACTIVATE_ADDON", 0) == 1) {
            finishWithIntent(data);
            return;
        }

        // With no returned intent the plan is not reloaded; the base class handles the result.
        if (data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Any other returned intent means an action may have changed the add-ons, so the plan is
        // fetched again and the rows are rebuilt.
        loadMyPrepaidPlan(msisdn);
    }

    /**
     * The system back button, the toolbar back button and goBack all go through onDone, which only
     * finishes.
     */
    @Override
    public void onBackPressed() {
        onDone();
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

    /**
     * Shows the modal overlay used while a renewal or deactivation request runs.
     */
    @Override
    public void displayProgress() {
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean hideProgress() {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
        return true;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_addon_suspended;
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

        if (getIntent() == null) {
            finish();
            return;
        }

        msisdn = getIntent().getStringExtra("MSISDN");
        if (getIntent().hasExtra("ADDON_PART_CODE_TO_ACTIVATE"))
            addonPartCodeToActivate = getIntent().getStringExtra("ADDON_PART_CODE_TO_ACTIVATE");

        // Must run before initialize, because loadMyPrepaidPlan and displaySkeletons use llAddons,
        // swipeRefresh and viewHeader at once.
        loadComponents();

        initialize(msisdn);
    }

    private void loadComponents() {

        llAddons = findViewById(R.id.llAddons);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        viewHeader = findViewById(R.id.viewHeader);
    }

    private void initialize(final String msisdn) {

        loadMyPrepaidPlan(msisdn);

        // The pull spinner is cleared at once because the skeletons show loading instead;
        // displaySkeletons then disables the gesture until the next successful load.
        swipeRefresh.setOnRefreshListener(() -> {

            swipeRefresh.setRefreshing(false);
            loadMyPrepaidPlan(msisdn);
        });

        // The first load shows skeletons and not the overlay, so the overlay starts hidden.
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
    }

    /**
     * Puts the screen into its loading state. Swipe-to-refresh is turned off so no second load
     * starts, existing rows are removed, and one placeholder row is shown with its arrow and
     * action hidden.
     */
    private void displaySkeletons() {

        swipeRefresh.setEnabled(false);

        llAddons.removeAllViews();

        ((SkeletonLayout) findViewById(R.id.skeletonTxtHeader)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonOr)).showSkeleton();

        // A single placeholder row built from the same layout as the real rows; displayPlanAddons
        // removes it later.
        View view = getLayoutInflater().inflate(R.layout.view_addon_suspended, null);
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtIcon)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtTitle)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtSub)).showSkeleton();
        view.findViewById(R.id.ivArrow).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.txtBtnAct).setVisibility(View.GONE);
        view.findViewById(R.id.ivArrowBtnAct).setVisibility(View.GONE);
        llAddons.addView(view);

        findViewById(R.id.txtHeaderDesc).setVisibility(View.GONE);
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtTitle)).showSkeleton();
        ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtSub)).showSkeleton();
        viewHeader.findViewById(R.id.txtBtnAct).setVisibility(View.GONE);
        // Drops the deactivate listener so the header action cannot be used while loading; it is
        // wired again only when the load returns add-ons.
        viewHeader.findViewById(R.id.txtBtnAct).setOnClickListener(null);
    }

    private void loadMyPrepaidPlan(final String msisdn) {

        displaySkeletons();

        // The error listener and the success lambda are the only paths out of the loading state.
        // Every error branch ends by finishing the screen, so swipe-to-refresh is re-enabled only
        // on success.
        ControllerMyPlans.getInstance().getMyPrepaidPlan(msisdn, getMapBenefits(), true, new DataHandlerErrorListener() {
            @Override
            public <T> void onDataResultError(DataResult result, ErrorInfo errorInfo, Class<T> clazz, String id) {

                // When preProcessResult returns true, the result has already been dealt with and
                // nothing more happens here.
                if (preProcessResult(result))
                    return;

                if (result.failed()) {

                    if (result.failedWithApiError())
                        displayApiError(result.getApiError(), ActivityAddonSuspended.this::finish);
                    else
                        displayErrorDialog(result, () -> finish());

                } else
                    displayErrorDialog(getString(R.string.err_generic), ActivityAddonSuspended.this::finish);
            }
        }, (plan, id) -> {

            ((SkeletonLayout) findViewById(R.id.skeletonTxtHeader)).showOriginal();
            ((SkeletonLayout) findViewById(R.id.skeletonOr)).showOriginal();
            ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtTitle)).showOriginal();
            ((SkeletonLayout) viewHeader.findViewById(R.id.skeletonTxtSub)).showOriginal();
            // Undoes the skeleton state from displaySkeletons before the rows are built.
            viewHeader.findViewById(R.id.txtBtnAct).setVisibility(View.VISIBLE);
            swipeRefresh.setEnabled(true);

            prepaidPlan = plan;

            // With no active add-on there is nothing to renew or deactivate, so an error is shown
            // and the screen closes. This is also why deActivate can take element 0 of one of the
            // lists.
            if (prepaidPlan.addonsActiveRecurrent.isEmpty() && prepaidPlan.addonsActiveOneTime.isEmpty()) {

                displayApiError(R.string.err_oops, R.string.err_generic, ActivityAddonSuspended.this::finish);

            } else {
                displayPlanAddons(prepaidPlan);

                // The header action leads to deactivation only after add-ons have loaded.
                viewHeader.findViewById(R.id.txtBtnAct).setOnClickListener(clickListenerDeactivate);
            }
        });
    }

    /**
     * Opens the recharge screen with the add-on to renew, the payment source as an enum ordinal, a
     * fixed amount string, the number and the current balance as a double. The result arrives in
     * onActivityResult, which either passes it on or reloads the plan.
     */
    private void rechargeAndRenew(final StcAddon planToRenew) {

        Intent intent = new Intent(this, ActivityMyPackageRecharge.class);
        intent.putExtra("StcAddon", planToRenew);
        intent.putExtra(ActivityPaymentMethod.Source.class.getSimpleName(), ActivityPaymentMethod.Source.MY_PACKAGE_RECHARGE.ordinal());
        intent.putExtra("AMOUNT", "32.0");
        intent.putExtra("MSISDN", msisdn);
        intent.putExtra("PREPAID_BALANCE", prepaidPlan.remainingBalanceBd.doubleValue());
        startActivityForResult(intent, 2218);
    }

    /**
     * Renews directly from the balance. The network call runs off the main thread, and the outcome
     * is posted back to the main looper because it touches views and starts activities.
     */
    private void renewAddonNow(StcAddonActive currentAddon) {

        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);

        new Thread(() -> {

            DataResult activateResult = DataAccess.getInstance().activateAddonNative(msisdn, currentAddon.getPartCode(), true);

            new Handler(Looper.getMainLooper()).post(() -> {

                findViewById(R.id.clProgress).setVisibility(View.GONE);
                findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);

                if (preProcessResult(activateResult))
                    return;

                if (activateResult.failed()) {

                    Intent intent = new Intent(ActivityAddonSuspended.this, ActivitySTCAddonsAddonFailed.class);

                    // An API error supplies both a title and a description; any other failure
                    // supplies only the result message as the description.
                    if (activateResult.failedWithApiError()) {
                        intent.putExtra("ERROR_TITLE", activateResult.getApiError().errorTitle);
                        intent.putExtra("ERROR_DESC", activateResult.getApiError().errorBody);
                    } else
                        intent.putExtra("ERROR_DESC", activateResult.getMessage());

                    startActivityForResult(intent, 2050);

                } else {

                    // The ACTIVATE and FROM_RENEW flags tell the success screen that this was a
                    // renewal.
                    Intent intent = new Intent(ActivityAddonSuspended.this, ActivityAddonsSuccess.class);
                    intent.putExtra("StcAddon", currentAddon);
                    intent.putExtra("MSISDN", msisdn);
                    intent.putExtra("ACTIVATE", 1);
                    intent.putExtra("FROM_RENEW", 1);
                    startActivityForResult(intent, 2049);
                }
            });
        }).start();
    }

    /**
     * One-time add-ons are listed before recurring ones, and the subtitle tells the two kinds
     * apart. Clearing the container first removes the skeleton row or rows from an earlier load.
     */
    private void displayPlanAddons(ParseProvider.MyPrepaidPlan myPrepaidPlan) {

        llAddons.removeAllViews();

        for (StcAddonActive addon : myPrepaidPlan.addonsActiveOneTime) {

            View view = getViewAddon(addon);
            ((TextView) view.findViewById(R.id.txtSub)).setText(R.string.addons_available_addons_onetime);
            llAddons.addView(view);
        }

        for (StcAddonActive addon : myPrepaidPlan.addonsActiveRecurrent) {

            View view = getViewAddon(addon);
            ((TextView) view.findViewById(R.id.txtSub)).setText(R.string.addons_addon_recurring);
            llAddons.addView(view);
        }
    }

    /**
     * The add-on is stored as the tag of both clickable views, because the shared listeners read
     * it back from the clicked view.
     */
    private View getViewAddon(StcAddonActive addon) {

        View view = getLayoutInflater().inflate(R.layout.view_addon_suspended, null);
        view.findViewById(R.id.txtBtnAct).setVisibility(View.VISIBLE);
        view.findViewById(R.id.clBtnAct).setTag(addon);
        ((TextView) view.findViewById(R.id.txtBtnAct)).setText(R.string.my_package_renew);
        ((TextView) view.findViewById(R.id.txtTitle)).setText(addon.getDisplayName());
        view.findViewById(R.id.viewClick).setTag(addon);
        view.findViewById(R.id.viewClick).setOnClickListener(clickListenerAddon);
        // This renew listener is replaced below when the balance is short. For example, a balance
        // of 2.5 with a price of 3.0 leads to recharge, while a balance of exactly 3.0 keeps
        // direct renewal.
        view.findViewById(R.id.clBtnAct).setOnClickListener(clickListenerRenew);

        // Not enough balance to renew directly: recharge first
        if (prepaidPlan.remainingBalanceBd.doubleValue() < addon.getPrice())
            view.findViewById(R.id.clBtnAct).setOnClickListener(clickListenerRecharge);

        return view;
    }

    private void onDone() {
        finish();
    }

    /**
     * Records three analytics events, then opens the details sheet in view-only mode with the
     * benefit icons of the loaded plan.
     */
    private void showAddonDetails(StcAddon addon) {

        Analytics.with(this).screen("PC - View Plan add-ons");
        Analytics.with(ActivityAddonSuspended.this).track("PC - Add-on benefits  drawer viewed", new Properties().putValue("Label", addon.getDisplayName()));
        Analytics.with(ActivityAddonSuspended.this).track("PC - View add-on benefits tapped", new Properties().putValue("Label", addon.getDisplayName()));

        BottomSheetDialogAddonDetails dialogAddonDetails = new BottomSheetDialogAddonDetails(this, BottomSheetDialogAddonDetails.Source.MY_PLANS, msisdn, true, 0.0);
        // Every callback is left empty, so nothing done in the sheet changes this screen.
        dialogAddonDetails.displayViewOnly(addon, prepaidPlan.mapBenefitsIcons, new BottomSheetDialogAddonDetails.IBottomSheetDialogAddonDetails() {

            @Override
            public void onActivateRequested(StcAddon addon) {
            }

            @Override
            public void onDeActivateRequested(StcAddon addon) {
            }

            @Override
            public void onDismissed() {
            }

            @Override
            public void onActivateRequestFailed(DataResult dataResult) {
            }

            @Override
            public void onDeActivateRequestFailed(DataResult dataResult) {
            }

            @Override
            public void onNotEnoughPrepaidBalance() {
            }
        });
    }

    /**
     * Nothing is renewed until the renewal sheet invokes its callback; only then does
     * renewAddonNow run.
     */
    private void renewAddonClick(final StcAddonActive addon) {

        SheetAddonRenewal sheetAddonRenewal = new SheetAddonRenewal(this);
        sheetAddonRenewal.display(addon, () -> renewAddonNow(addon));
    }

    /**
     * Asks for confirmation in a custom dialog, then deactivates the suspended add-on for the
     * whole number with no part code passed.
     */
    private void deActivate() {

        View v = getLayoutInflater().inflate(R.layout.dialog_addons_confirmation_deactivate, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(v).setCancelable(true);
        Button btnOk = v.findViewById(R.id.btnOk);
        Button btnClose = v.findViewById(R.id.btnClose);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setOnCancelListener(dialog1 -> {
        });
        dialog.setCanceledOnTouchOutside(true);
        // Any exception from show is swallowed; the button listeners are still attached
        // afterwards.
        try {
            dialog.show();
        } catch (Exception e) {
        }
        btnClose.setOnClickListener(v1 -> dialog.dismiss());
        // The overlay is shown before the request, and the dialog is dismissed right after the
        // thread starts, without waiting for the result.
        btnOk.setOnClickListener(view -> {

            displayProgress();
            new Thread(() -> {

                DataResult dataResult = DataAccess.getInstance().deActivateSuspendedAddonNative(msisdn, true);

                new Handler(Looper.getMainLooper()).post(() -> {

                    // When checkDataResultError returns true, no success screen is opened.
                    if (checkDataResultError(dataResult))
                        return;

                    Intent intent = new Intent(ActivityAddonSuspended.this, ActivityAddonsSuccess.class);
                    // The success screen receives the first recurring add-on of the loaded plan,
                    // or the first one-time add-on when there is no recurring one.
                    intent.putExtra("StcAddon", prepaidPlan.addonsActiveRecurrent.isEmpty() ? prepaidPlan.addonsActiveOneTime.get(0) : prepaidPlan.addonsActiveRecurrent.get(0));
                    intent.putExtra("MSISDN", msisdn);
                    intent.putExtra("DEACTIVATE", 1);

                    // The part code from the launching intent is passed on so the success screen
                    // has the add-on that was asked for.
                    if (addonPartCodeToActivate != null)
                        intent.putExtra("ADDON_PART_CODE_TO_ACTIVATE", addonPartCodeToActivate);

                    startActivityForResult(intent, 2049);
                });

            }).start();
            dialog.dismiss();
        });
    }

    /**
     * Casts the tag to StcAddon; getViewAddon stores an StcAddonActive there.
     */
    private final OnSingleClickListener clickListenerAddon = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {

            StcAddon addon = (StcAddon) view.getTag();
            showAddonDetails(addon);
        }
    };

    /**
     * Used only on rows whose price is above the remaining balance.
     */
    private final OnSingleClickListener clickListenerRecharge = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {

            rechargeAndRenew((StcAddonActive) view.getTag());
        }
    };

    /**
     * Used on rows the balance can pay for.
     */
    private final OnSingleClickListener clickListenerRenew = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {

            renewAddonClick((StcAddonActive) view.getTag());
        }
    };

    /**
     * Attached to the header action only after a load that returned add-ons.
     */
    private final OnSingleClickListener clickListenerDeactivate = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {

            deActivate();
        }
    };

    /**
     * Nothing is saved; after recreation onCreate reads the extras again and reloads the plan.
     */
    @Override
    protected void onSaveState(Bundle savedInstanceState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }
}
