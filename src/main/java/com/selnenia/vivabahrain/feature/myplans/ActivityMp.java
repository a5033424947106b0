/*
 * Screen that lists the user's plans under two tabs, own plans and family plans, with
 * pull-to-refresh, a sort and filter sheet, and an empty state with an action button. Each load
 * first shows four placeholder rows, then asks the shared plans controller for data. On success it
 * may move to the family tab, then fills the list or shows the empty view for the current tab. Tab
 * switches reread the controller's cached result rather than loading again. A tapped plan opens a
 * prepaid or postpaid detail screen chosen by its service type.
 */
package com.selnenia.vivabahrain.feature.myplans;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnenia.vivabahrain.DataHandlerErrorListener;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.ErrorInfo;
import com.selnenia.vivabahrain.feature.mypackage.ActivityMyPackage;
import com.selnenia.vivabahrain.feature.myplans.adapter.AdapterMyPlans;
import com.selnenia.vivabahrain.feature.myplans.controller.ControllerMyPlans;
import com.selnenia.vivabahrain.feature.myplans.element.BottomSheetDialogSortFilter;
import com.selnenia.vivabahrain.feature.myplans.lib.ViewMpTab;
import com.selnenia.vivabahrain.feature.myplans.lib.ViewMpTabs;
import com.selnenia.vivabahrain.feature.myplans.model.Plan;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class ActivityMp extends ActionBarActivityBase {

    private ViewMpTabs tabs;
    private RecyclerView rvMyPlans;
    private View viewPlansAdminOnly;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Last value picked in the sort and filter sheet; null until the user picks one, and handed to
     * the sheet each time it opens.
     */
    private String selectedSortFilter = null;

    @Override
    protected int getContentView() {
        return R.layout.activity_mp;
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

        loadComponents();
        initialize();

        // An extra TAB of 1 selects the family tab, and any other value or none keeps the default.
        // This runs after initialize has started the load, and the success callback reads the tab
        // selection only when data arrives.
        int tab = getIntent().getIntExtra("TAB", 0);
        if(tab == 1) {
            tabs.selectTabMyFamilyPlans();
        }
    }

    @Override
    protected void onSaveState(Bundle outState) {
        //exclude from retaining state
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        //exclude from retaining state
    }

    private void loadComponents() {
        tabs = findViewById(R.id.mpTabs);
        rvMyPlans = findViewById(R.id.rvMyPlans);
        viewPlansAdminOnly = findViewById(R.id.viewPlansAdminOnly);
        swipeRefresh = findViewById(R.id.swipeRefresh);
    }

    private void initialize() {
        tabs.setTabsListener(tabsListener);
        loadMyPlans();
        swipeRefresh.setOnRefreshListener(() -> {
            // The spinner is cleared at once; loadMyPlans then shows skeleton rows and disables
            // swiping until a load succeeds, so a second pull cannot start meanwhile.
            swipeRefresh.setRefreshing(false);
            loadMyPlans();
        });

        // btnAct sits inside the empty-state view; what it opens depends on the tab selected at
        // the moment of the tap.
        findViewById(R.id.btnAct).setOnClickListener((view) -> {
            onActEmpty();
        });

        findViewById(R.id.ivFilter).setOnClickListener(clickListenerSortFilter);
    }

    /**
     * Hides the tabs and filter icon, blocks pull-to-refresh and swaps the list for four blank
     * Plan rows drawn by the adapter in skeleton mode. The layout manager is set only here, and
     * later adapters reuse it.
     */
    private void displaySkeletons() {
        tabs.setVisibility(View.GONE);
        swipeRefresh.setEnabled(false);

        rvMyPlans.setVisibility(View.VISIBLE);
        viewPlansAdminOnly.setVisibility(View.GONE);
        ((SkeletonLayout) findViewById(R.id.skeletonTxtHeader)).showSkeleton();
        findViewById(R.id.ivFilter).setVisibility(View.INVISIBLE);

        ArrayList<Plan> skeletons = new ArrayList<>();
        skeletons.add(new Plan());
        skeletons.add(new Plan());
        skeletons.add(new Plan());
        skeletons.add(new Plan());
        AdapterMyPlans adapter = new AdapterMyPlans(this, true, skeletons, listenerPlans);
        rvMyPlans.setLayoutManager(new LinearLayoutManager(this));
        rvMyPlans.setAdapter(adapter);
    }

    private void loadMyPlans() {
        displaySkeletons();
        // The first handler takes failures and the lambda takes success. Unless preProcessResult
        // reports the result as handled, every failure branch ends in a dialog whose callback
        // finishes the activity.
        ControllerMyPlans.getInstance().getMyPlans(new DataHandlerErrorListener() {
            @Override
            public <T> void onDataResultError(DataResult result, ErrorInfo errorInfo, Class<T> type, String action) {
                if (preProcessResult(result)) return;

                // An API error shows the server's error, another failure shows a dialog built from
                // the result, and a result that did not fail but still reached here gets the
                // generic message.
                if (result.failed()) {
                    if (result.failedWithApiError()) {
                        displayApiError(result.getApiError(), ActivityMp.this::finish);
                    } else {
                        displayErrorDialog(result, () -> ActivityMp.this.finish());
                    }
                } else {
                    displayErrorDialog(getString(R.string.err_generic), ActivityMp.this::finish);
                }
            }
        }, (myPlans, action) -> {
            ((SkeletonLayout) findViewById(R.id.skeletonTxtHeader)).showOriginal();
            swipeRefresh.setEnabled(true);
            tabs.setVisibility(View.VISIBLE);

            //select tab automatically according to user login
            if(tabs.getTabSelection().equals(ViewMpTabs.TabSelection.TAB_MY_PLANS_SELECTED)) {
                if(isLoggedInToFamilyAccount(myPlans.familyPlans)) {
                    tabs.selectTabMyFamilyPlans();
                }
            }

            // The selection is read again because the block above may have changed it; each branch
            // replaces the skeleton adapter or shows the empty state.
            if (tabs.getTabSelection().equals(ViewMpTabs.TabSelection.TAB_MY_PLANS_SELECTED)) {
                if (myPlans.plans.isEmpty()) {
                    displayEmptyPlans();
                } else {
                    AdapterMyPlans adapter = new AdapterMyPlans(this, myPlans.plans, listenerPlans);
                    rvMyPlans.setAdapter(adapter);
                }
            } else {
                if (myPlans.familyPlans.isEmpty()) {
                    displayEmptyPlans();
                } else {
                    AdapterMyPlans adapter = new AdapterMyPlans(this, myPlans.familyPlans, listenerPlans);
                    rvMyPlans.setAdapter(adapter);
                }
            }
        });
    }

    /**
     * Matches when any plan's number, after removeCodeFromMsisdn, equals the logged-in username
     * ignoring case. Null plans and null numbers are skipped, and an empty list gives false.
     */
    private boolean isLoggedInToFamilyAccount(ArrayList<Plan> plans) {
        for (Plan plan : plans) {
            if(plan != null && plan.getMsisdn() != null) {
                if(Environment.removeCodeFromMsisdn(plan.getMsisdn()).equalsIgnoreCase(vivaProfile.getUsername())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void displayFilter(String filter) {
        // With no adapter attached the choice is only kept in selectedSortFilter.
        if (rvMyPlans.getAdapter() != null) {
            ((AdapterMyPlans) rvMyPlans.getAdapter()).filterPlans(filter);
        }
    }

    /**
     * Keeps the list INVISIBLE rather than GONE and fills the empty view with the texts for
     * whichever tab is selected.
     */
    private void displayEmptyPlans() {
        findViewById(R.id.skeletonTxtHeader).setVisibility(View.VISIBLE);
        ((SkeletonLayout) findViewById(R.id.skeletonTxtHeader)).showOriginal();
        rvMyPlans.setVisibility(View.INVISIBLE);
        viewPlansAdminOnly.setVisibility(View.VISIBLE);
        findViewById(R.id.ivFilter).setVisibility(View.INVISIBLE);

        if (tabs.getTabSelection().equals(ViewMpTabs.TabSelection.TAB_MY_PLANS_SELECTED)) {
            ((TextView) viewPlansAdminOnly.findViewById(R.id.txtEmptyTitle)).setText(R.string.mp_plans_empty_title);
            ((TextView) viewPlansAdminOnly.findViewById(R.id.txtEmptyDesc)).setText(R.string.mp_plans_empty_desc);
            ((Button) viewPlansAdminOnly.findViewById(R.id.btnAct)).setText(R.string.mp_plans_empty_act);
        } else {
            ((TextView) viewPlansAdminOnly.findViewById(R.id.txtEmptyTitle)).setText(R.string.mp_family_plans_empty_title);
            ((TextView) viewPlansAdminOnly.findViewById(R.id.txtEmptyDesc)).setText(R.string.mp_family_plans_empty_desc);
            ((Button) viewPlansAdminOnly.findViewById(R.id.btnAct)).setText(R.string.mp_family_plans_empty_act);
        }
    }

    /**
     * Layout transitions are removed while the empty view is hidden and the list shown, so the
     * swap is not animated, and fresh transitions are installed afterwards for later changes.
     */
    private void hideMyPlansAdminOnly() {
        ((ConstraintLayout) findViewById(R.id.clContainer)).setLayoutTransition(null);
        ((ConstraintLayout) findViewById(R.id.clContent)).setLayoutTransition(null);

        findViewById(R.id.skeletonTxtHeader).setVisibility(View.VISIBLE);
        ((SkeletonLayout) findViewById(R.id.skeletonTxtHeader)).showOriginal();
        rvMyPlans.setVisibility(View.VISIBLE);
        viewPlansAdminOnly.setVisibility(View.INVISIBLE);
        findViewById(R.id.ivFilter).setVisibility(View.INVISIBLE);

        ((ConstraintLayout) findViewById(R.id.clContainer)).setLayoutTransition(new LayoutTransition());
        ((ConstraintLayout) findViewById(R.id.clContent)).setLayoutTransition(new LayoutTransition());
    }

    private void onDone() {
        finish();
    }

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

    @Override
    public void displayProgress() {

    }

    @Override
    public boolean hideProgress() {

        return true;
    }

    private void onOpenPlan(Plan plan) {
        // Only the service types prepaid and postpaid, compared ignoring case, open a screen; any
        // other type opens nothing but is still tracked below.
        if (plan.getServiceType().equalsIgnoreCase("prepaid")) {
            Intent intent = new Intent(ActivityMp.this, ActivityMyPackage.class);
            intent.putExtra("Plan", plan);
            startActivityForResult(intent, 2179);
        } else if (plan.getServiceType().equalsIgnoreCase("postpaid")) {
            Intent intent = new Intent(ActivityMp.this, ActivityMpPostpaid.class);
            intent.putExtra("Plan", plan);
            startActivityForResult(intent, 2192);
        }

        // The event name embeds the package type, so a package type of X gives "PC - X tapped",
        // with the service plan as the Label property.
        Analytics.with(this).track("PC - " + plan.getPackageType() + " tapped", new Properties()
                .putValue("Label", plan.getServicePlan()));
    }

    private void onOpenPayBill(Plan plan) {
    }

    private void onActEmpty() {
        //act on those empty states
        if (tabs.getTabSelection().equals(ViewMpTabs.TabSelection.TAB_MY_PLANS_SELECTED)) {
            // The plans tab opens the native eshop screen, while the family tab opens, in a web
            // view, the family plans link from the controller's cached result.
            openNativeScreen("eshop", vivaProfile);
        } else {
            openWebview(ControllerMyPlans.getInstance().getMyPlans().familyPlansLink, "");
        }
    }

    private final View.OnClickListener clickListenerSortFilter = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            showSortFilterSheet();
        }
    };

    private void showSortFilterSheet() {
        BottomSheetDialogSortFilter bottomSheet = new BottomSheetDialogSortFilter(this);
        bottomSheet.display(selectedSortFilter, new BottomSheetDialogSortFilter.IBottomSheetDialogSortFilter() {
            @Override
            public void onShow(String selectedSortFilter) {
                // The pick is stored first so the next opening of the sheet receives it, and then
                // it is applied to the current adapter.
                ActivityMp.this.selectedSortFilter = selectedSortFilter;
                ActivityMp.this.displayFilter(selectedSortFilter);
            }

            @Override
            public void onDismissed() {

            }
        });
    }

    /**
     * Uses the controller's result from the last load instead of fetching again. Each new adapter
     * gets the list as stored, and filterPlans is not called here.
     */
    private final ViewMpTabs.IMpTabs tabsListener = (ViewMpTab selectedView, ViewMpTabs.TabSelection newTabSelection) -> {
        if (newTabSelection.equals(ViewMpTabs.TabSelection.TAB_MY_PLANS_SELECTED)) {
            if (ControllerMyPlans.getInstance().getMyPlans().plans.isEmpty()) {
                displayEmptyPlans();
            } else {
                // Runs before the adapter swap so the list comes back if the other tab had shown
                // the empty view.
                hideMyPlansAdminOnly();
                AdapterMyPlans adapter = new AdapterMyPlans(ActivityMp.this, ControllerMyPlans.getInstance().getMyPlans().plans, ActivityMp.this.listenerPlans);
                rvMyPlans.setAdapter(adapter);
            }
        } else {
            if (ControllerMyPlans.getInstance().getMyPlans().familyPlans.isEmpty()) {
                displayEmptyPlans();
            } else {
                hideMyPlansAdminOnly();
                AdapterMyPlans adapter = new AdapterMyPlans(ActivityMp.this, ControllerMyPlans.getInstance().getMyPlans().familyPlans, ActivityMp.this.listenerPlans);
                rvMyPlans.setAdapter(adapter);
            }
        }
    };

    /**
     * Shared by every adapter this screen creates, the skeleton one included; plan taps go to
     * onOpenPlan.
     */
    private final AdapterMyPlans.PlansListener listenerPlans = new AdapterMyPlans.PlansListener() {
        @Override
        public void onPlanClick(Plan plan) {
            onOpenPlan(plan);
        }

        @Override
        public void onPayBillClick(Plan plan) {
            onOpenPayBill(plan);
        }
    };
}
