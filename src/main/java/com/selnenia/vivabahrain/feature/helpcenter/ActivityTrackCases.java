/*
 * Lists the user's support tickets in three tabs (all, in progress, closed), backed by a
 * ViewPager2 and HelpCenterCasesStateAdapter, with a button that opens live chat. The ticket list
 * and starting tab come from the launching intent, as do user and plan details exposed through the
 * public getters. Loading goes through dataWorker, whose task stamps lastCallTimeMs, switches to a
 * no-cases view when the list is empty and returns a copy of the list. preLoadData calls startWork
 * on a new thread, while loadSupportTickets calls it directly. onResume and results for request
 * 2048 can trigger refresh, which reloads the data and asks each fragment to update.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.feature.helpcenter.adapter.HelpCenterCasesStateAdapter;
import com.selnenia.vivabahrain.feature.helpcenter.model.MigratePlanBenefit;
import com.selnenia.vivabahrain.feature.helpcenter.model.SupportTicket;
import com.selnenia.vivabahrain.lib.SingleWorker2;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class ActivityTrackCases extends ActionBarActivityBase {

    //region Private Variables
    private static final int[] TAB_TITLES = {
            R.string.helpcenter_trackcases_all,
            R.string.helpcenter_trackcases_inprogress,
            R.string.helpcenter_trackcases_closed
    };
    /**
     * Comes from the intent or from saved state. dataWorker reads it directly and returns only
     * shallow clones, so callers never receive this list object itself.
     */
    private ArrayList<SupportTicket> supportTickets;
    /**
     * Index into the three tabs. A value outside 0–2 makes the delayed tab lookup in selectTab
     * throw.
     */
    private int selectedTabPosition = 0;
    private ViewPager2 vpCases;
    private View viewErrorMajor = null;
    /**
     * Wall-clock time of the last dataWorker run; onResume uses it to decide whether 15 minutes
     * have passed.
     */
    private long lastCallTimeMs = 0;
    private String msisdn;
    private String servicePlan;
    private String migratePlanTitle;
    private String userName;
    private ArrayList<MigratePlanBenefit> migratePlanBenefits;
    private final View.OnClickListener clickListenerChatWithAgent = v -> onChatWithAgent();
    /**
     * Recolors the custom tab view's title and icon, using the primary color when selected and the
     * onboarding text color when not. Tabs without a custom view are left alone.
     */
    private final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (tab.getCustomView() != null) {
                ((TextView) tab.getCustomView().findViewById(R.id.txtTabTitle)).setTextColor(ContextCompat.getColor(ActivityTrackCases.this, R.color.colorPrimary));
                ((TextView) tab.getCustomView().findViewById(R.id.txtTabIcon)).setTextColor(ContextCompat.getColor(ActivityTrackCases.this, R.color.colorPrimary));
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            if (tab.getCustomView() != null) {
                ((TextView) tab.getCustomView().findViewById(R.id.txtTabTitle)).setTextColor(ContextCompat.getColor(ActivityTrackCases.this, R.color.coloronboardingtext));
                ((TextView) tab.getCustomView().findViewById(R.id.txtTabIcon)).setTextColor(ContextCompat.getColor(ActivityTrackCases.this, R.color.coloronboardingtext));
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };
    /**
     * The empty-list UI change is posted through handler because preLoadData starts this task from
     * a background thread, and views must be touched on the main thread. Returning clone() gives
     * each caller its own list object, though the tickets inside it are shared.
     */
    private final SingleWorker2 dataWorker = new SingleWorker2(args -> {
        lastCallTimeMs = new Date().getTime();

        if (supportTickets.isEmpty()) {
            // hide details
            handler.post(() -> {
                findViewById(R.id.clNoCases).setVisibility(View.VISIBLE);
                findViewById(R.id.tabsCases).setVisibility(View.GONE);
                findViewById(R.id.vpCases).setVisibility(View.GONE);
            });
        }

        return supportTickets.clone();
    });
    //endregion

    //region Override
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request 2048 are handled here. REFRESH=1 reloads with a cache flush,
        // and GOBACKHOMEANDREFRESH=1 forwards the same intent as this activity's result, so a
        // request to go home passes up through each screen. Anything else, including null data,
        // falls through to the base class.
        if (requestCode != 2048) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (data != null) {
            if (data.getIntExtra("REFRESH", 0) == 1) {
                refresh(true);
                return;
            }

            if (data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1) {
                finishWithIntent(data);
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate() {
        // Only the ticket list is required. The other extras may be missing; the strings and
        // benefit list then read as null, and POS reads as 0.
        if (getIntent() == null || !getIntent().hasExtra("SupportTicketLIST")) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.helpcenter_trackcases_title, true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);

        supportTickets = getIntent().getParcelableArrayListExtra("SupportTicketLIST");
        selectedTabPosition = getIntent().getIntExtra("POS", 0);
        userName = getIntent().getStringExtra("USERNAME");
        msisdn = getIntent().getStringExtra("MSISDN");
        servicePlan = getIntent().getStringExtra("SERVICE_PLAN");
        migratePlanTitle = getIntent().getStringExtra("MIGRATE_PLAN_TITLE");
        migratePlanBenefits = getIntent().getParcelableArrayListExtra("MIGRATE_PLAN_BENEFITS");

        // btnChatting is looked up inside viewRequestAssistance rather than across the whole
        // window.
        findViewById(R.id.viewRequestAssistance).findViewById(R.id.btnChatting).setOnClickListener(clickListenerChatWithAgent);

        vpCases = findViewById(R.id.vpCases);
        TabLayout tabsCases = findViewById(R.id.tabsCases);
        setupUI(vpCases, tabsCases, selectedTabPosition);

        // Passes false, so the first load does not ask for a cache flush.
        preLoadData(false);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_helpcenter_trackcases;
    }

    @Override
    protected void onResume() {
        // created is the inherited flag, read before super.onResume(), and no refresh happens
        // while it is true. Otherwise a refresh with flush runs once more than 900000 ms (15
        // minutes) have passed since dataWorker last ran; for example, a last run at 0 and a
        // resume at 900001 refresh.
        boolean fromCreate = created;

        // refresh
        long current = new Date().getTime();
        if (!fromCreate && current - lastCallTimeMs > 900000L) {
            // refresh
            refresh(true);
        }
        super.onResume();
    }

    @Override
    protected void onSaveState(Bundle bundle) {
        // Only the tickets and the tab position are saved and restored here.
        bundle.putParcelableArrayList("SupportTicketLIST", supportTickets);
        bundle.putInt("POS", selectedTabPosition);
    }

    @Override
    protected void onRestoreState(Bundle saveInstanceState) {
        supportTickets = saveInstanceState.getParcelableArrayList("SupportTicketLIST");
        selectedTabPosition = saveInstanceState.getInt("POS", 0);
    }
    //endregion

    //region Functions

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent intent = new Intent();
        intent.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(intent);
    }

    /**
     * preLoadData returns as soon as its thread starts, so updateAllFragments runs without waiting
     * for that load to finish.
     */
    private void refresh(boolean flushCache) {
        preLoadData(flushCache);
        updateAllFragments();
    }

    /**
     * tabTitles (strings) go to the adapter, while TAB_TITLES (resource ids) label the tabs and
     * their custom views. Both list the same three entries in the same order.
     */
    private void setupUI(ViewPager2 vpData, TabLayout tabsData, int selectedTabPosition) {
        String[] tabTitles = new String[]{
                getString(R.string.helpcenter_trackcases_all),
                getString(R.string.helpcenter_trackcases_inprogress),
                getString(R.string.helpcenter_trackcases_closed)
        };

        // create adapter
        HelpCenterCasesStateAdapter adapter = new HelpCenterCasesStateAdapter(tabTitles, this);

        // With three pages, an offscreen limit of 3 keeps every page created, not only the visible
        // one and its neighbours.
        vpData.setOffscreenPageLimit(3);

        vpData.setAdapter(adapter);

        // set mode as scrollable
        tabsData.setTabMode(TabLayout.MODE_SCROLLABLE);
        // link tab to viewpager
        new TabLayoutMediator(tabsData, vpData, (tab, position) -> tab.setText(TAB_TITLES[position])).attach();
        // preparing tab - instantiate tab view
        for (int i = 0; i < tabsData.getTabCount(); i++) {
            // This loop runs after attach() because attach creates the tabs from the adapter's
            // item count.
            TabLayout.Tab mediatedTab = tabsData.getTabAt(i);
            if (mediatedTab != null) {
                mediatedTab.setCustomView(adapter.getTabView(getString(TAB_TITLES[i]), null, i, selectedTabPosition));
            }
        }

        // The listener is added after the custom views exist, so its recoloring finds txtTabTitle
        // and txtTabIcon.
        tabsData.addOnTabSelectedListener(tabSelectedListener);
        selectTab(vpData, tabsData, selectedTabPosition);
    }

    private void selectTab(ViewPager2 vpData, TabLayout tabsData, int position) {
        // The pager jumps without animation, and the matching tab is selected 100 ms later through
        // handler. requireNonNull throws if no tab exists at that position.
        vpData.setCurrentItem(position, false);
        handler.postDelayed(() -> Objects.requireNonNull(tabsData.getTabAt(position)).select(), 100);
    }

    /**
     * Hides clContainer and overlays a full-size error view on rlContent. Any earlier error view
     * is removed first, so only one is ever attached.
     */
    public void displayMajorError() {
        findViewById(R.id.clContainer).setVisibility(View.GONE);
        RelativeLayout rlContent = findViewById(R.id.rlContent);
        if (viewErrorMajor != null) {
            rlContent.removeView(viewErrorMajor);
        }

        viewErrorMajor = getLayoutInflater().inflate(R.layout.view_error_major, null);
        // Added at the last index so it draws above the other children. Inflating with a null
        // parent gives no layout params, so the size is set after addView supplies the
        // RelativeLayout params used by the cast below.
        rlContent.addView(viewErrorMajor, rlContent.getChildCount());

        RelativeLayout.LayoutParams majorLayoutParams = (RelativeLayout.LayoutParams) viewErrorMajor.getLayoutParams();
        majorLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        majorLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        viewErrorMajor.setLayoutParams(majorLayoutParams);

        // The callback receives a string from the HTML text; when it contains "reload", the
        // overlay is dropped and the data reloads with a flush.
        setTextViewHTML(viewErrorMajor.findViewById(R.id.txtErrorMajorDesc), getResources().getString(R.string.err_addons_major), (String text) -> {
            if (text.contains("reload")) {
                removeMajorError();
                refresh(true);
            }
        });
    }

    /**
     * clContainer is made visible before the null check, so calling this with no overlay still
     * restores the container.
     */
    public void removeMajorError() {
        findViewById(R.id.clContainer).setVisibility(View.VISIBLE);
        if (viewErrorMajor == null) {
            return;
        }
        RelativeLayout rlContent = findViewById(R.id.rlContent);
        rlContent.removeView(viewErrorMajor);
        viewErrorMajor = null;
    }

    private void updateAllFragments() {
        // Fragments the adapter returns as null are skipped; every other one must be a
        // FragmentBase for the cast to succeed.
        if (vpCases.getAdapter() != null) {
            HelpCenterCasesStateAdapter adp = ((HelpCenterCasesStateAdapter) vpCases.getAdapter());

            for (int i = 0; i < adp.getItemCount(); i++) {
                FragmentBase fr = (FragmentBase) adp.getFragmentById(i);
                if (fr != null) {
                    fr.update();
                }
            }
        }
    }

    private void preLoadData(boolean flushCache) {
        // load data
        Thread thread = new Thread(() -> dataWorker.startWork(flushCache));
        thread.start();
    }

    public ArrayList<SupportTicket> loadSupportTickets() {
        // Calls startWork with false on the caller's thread and casts the result to the ticket
        // list, which relies on dataWorker returning supportTickets.clone().
        return (ArrayList<SupportTicket>) dataWorker.startWork(false);
    }

    private void onChatWithAgent() {
        // Uses a tag distinct from the one ActivitySupport passes to openLiveChat.
        openLiveChat("helpcenter-faqs-trackcases");
    }
    //endregion

    public String getMsisdn() {
        // These getters return the intent values read in onCreate; each one is null when its extra
        // was absent.
        return msisdn;
    }

    public String getServicePlan() {
        return servicePlan;
    }

    public ArrayList<MigratePlanBenefit> getMigratePlanBenefits() {
        return migratePlanBenefits;
    }

    public String getMigratePlanTitle() {
        return migratePlanTitle;
    }

    public String getUserName() {
        return userName;
    }
}
