/*
 * Shows a phone number's addon categories as scrollable tabs, each backed by a listing fragment in
 * a ViewPager2, and keeps the category data loaded in the background. onCreate reads the number,
 * category list and start position from the intent, then setupUI wires the adapter, tabs and
 * listeners before preLoadData starts the first load. Loads go through dataWorker, which caches
 * the result in addonsCategories and stamps lastCallTimeMs, so repeated calls within 15 minutes
 * reuse it unless forced. A failed load posts a full-screen error whose reload link clears the
 * error and forces a refresh.
 */
package com.selnenia.vivabahrain.feature.addons;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.addons.adapter.AddonsListingsStateAdapter;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonCategory;
import com.selnenia.vivabahrain.lib.SingleWorker2;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

public class ActivitySTCAddonsListings extends ActionBarActivityBase {
    private ViewPager2 vpAddons;
    /**
     * Number from the intent or restored state; getMsisdn prefers the one in a loaded result.
     */
    private String msisdn = null;
    private ArrayList<StcAddonCategory> categories;
    private int selectedTabPosition = 0;
    private String categoryName = null;
    /**
     * Time of the last successful load in epoch milliseconds; stays 0 until a load succeeds.
     */
    private long lastCallTimeMs = 0;
    /**
     * Last loaded result, shared between the worker thread and the main thread; set to null when a
     * load fails.
     */
    private ParseProvider.AddonsCategoriesResult addonsCategories = null;
    private View viewErrorMajor = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered here because setupUI registered it, and it reads categories and this
        // activity.
        if (vpAddons != null)
            vpAddons.unregisterOnPageChangeCallback(pageChangeCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 2048, REFRESH reloads in place, and either go-back flag closes this screen
        // with the same data passed on. Any other result, or a result without these flags, goes to
        // the base class.
        if (requestCode == 2048) {
            if (data != null) {
                if (data.getIntExtra("REFRESH", 0) == 1) {
                    refresh(true);
                    return;
                } else if (data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1) {
                    finishWithIntent(data);
                    return;
                } else if (data.getIntExtra("GOBACKTORECHARGEMYPREPAID", 0) == 1) {
                    finishWithIntent(data);
                    return;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate() {
        // Both the category list and the number are needed, so the screen closes at once if either
        // is missing.
        if (getIntent() == null || !(getIntent().hasExtra("StcAddonCategoryLIST") && getIntent().hasExtra("MSISDN"))) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.addons, true);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        // Setup the view
        vpAddons = findViewById(R.id.vpAddons);
        msisdn = getIntent().getStringExtra("MSISDN");

        // Get tab title and initialize the viewpager2+tablayout
        if (getIntent().hasExtra("StcAddonCategoryLIST")) {
            categories = getIntent().getParcelableArrayListExtra("StcAddonCategoryLIST");
            // Start tab defaults to the first one when POS is absent.
            selectedTabPosition = getIntent().getIntExtra("POS", 0);
            TabLayout tabAddons = findViewById(R.id.tabsAddons);
            setupUI(vpAddons, tabAddons, selectedTabPosition);
        } else categoryName = getIntent().getStringExtra("CATEGORY_NAME");
        preLoadData(false);
    }


    @Override
    protected int getContentView() {
        return R.layout.activity_stc_addons_listings;
    }

    @Override
    protected void onResume() {
        // 900000 ms is 15 minutes (15 × 60 × 1000), the same age limit that dataWorker uses.
        if (!created && new Date().getTime() - lastCallTimeMs > 900000L)
            refresh(true);
        super.onResume();
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // Uses the same keys as the launching intent.
        outState.putString("MSISDN", this.msisdn);
        outState.putParcelableArrayList("StcAddonCategoryLIST", this.categories);
        outState.putInt("POS", selectedTabPosition);
    }

    @Override
    protected void onRestoreState(Bundle inState) {
        this.msisdn = inState.getString("MSISDN");
        this.categories = inState.getParcelableArrayList("StcAddonCategoryLIST");
        this.selectedTabPosition = inState.getInt("POS", 0);
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent data = new Intent();
        data.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(data);
    }

    // Reload the addon categories and update the fragments
    private void refresh(boolean forceUpdate) {
        // The load runs on its own thread, so updateAllFragments below runs at once and does not
        // wait for the new data.
        preLoadData(forceUpdate);
        updateAllFragments();
    }

    private void setupUI(final ViewPager2 viewPager, TabLayout tabLayout, int selectedTabPosition) {
        final AddonsListingsStateAdapter adapter = new AddonsListingsStateAdapter(this.msisdn, this.categories, ActivitySTCAddonsListings.this);
        // Keeps every category page alive, so each listing fragment stays created and can be
        // reached by updateAllFragments.
        viewPager.setOffscreenPageLimit(categories.size());
        viewPager.setAdapter(adapter);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // attach() creates the tabs, so the custom views in the loop below can only be set after
        // this call.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(categories.get(position).getLabel())).attach();   // viewPager & tabLayout synced

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // Only the tab at selectedTabPosition starts in the primary color; later color changes
            // come from tabSelectedListener.
            if (tab != null) tab.setCustomView(adapter.getTabView(i, selectedTabPosition));
        }

        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        viewPager.registerOnPageChangeCallback(pageChangeCallback);

        selectTab(viewPager, tabLayout, selectedTabPosition);
    }

    private void selectTab(final ViewPager2 viewPager, TabLayout tabAddons, int selectedTabPosition) {
        // The page jumps straight to the position without a scroll animation.
        viewPager.setCurrentItem(selectedTabPosition, false);
        // The tab is selected 100 ms later through the handler. requireNonNull throws if the
        // position has no tab.
        handler.postDelayed(() -> {
            Objects.requireNonNull(tabAddons.getTabAt(selectedTabPosition)).select();
        }, 100);
    }

    // Show the full-screen error with a reload link
    public void displayMajorError() {
        findViewById(R.id.clContainer).setVisibility(View.GONE);
        RelativeLayout rlContent = findViewById(R.id.rlContent);
        // Any earlier error view is removed first, so at most one is attached.
        if (viewErrorMajor != null) rlContent.removeView(viewErrorMajor);
        // Added at the last index so it draws above the other children. It is inflated without a
        // parent, so addView gives it RelativeLayout params, which the cast below relies on.
        rlContent.addView(viewErrorMajor = getLayoutInflater().inflate(R.layout.view_error_major, null), rlContent.getChildCount());
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewErrorMajor.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        viewErrorMajor.setLayoutParams(layoutParams);
        TextView txtErrorMajorDesc = viewErrorMajor.findViewById(R.id.txtErrorMajorDesc);
        setTextViewHTML(
                txtErrorMajorDesc,
                getResources().getString(R.string.err_addons_major),
                value -> {
                    // Only a link whose value contains "reload" acts; it clears the error and
                    // forces a new load.
                    if (value.contains("reload")) {
                        removeMajorError();
                        refresh(true);
                    }
                }
        );
    }

    public void removeMajorError() {
        findViewById(R.id.clContainer).setVisibility(View.VISIBLE);
        // The container is shown again even when no error view exists.
        if (viewErrorMajor == null) return;
        RelativeLayout rlContent = findViewById(R.id.rlContent);
        rlContent.removeView(viewErrorMajor);
        viewErrorMajor = null;
    }

    // Dispatch msisdn change into the ViewPager2 fragments
    private void updateAllFragments() {
        if (vpAddons.getAdapter() == null) return;
        AddonsListingsStateAdapter adapter = (AddonsListingsStateAdapter) vpAddons.getAdapter();
        // Positions whose fragment has not been created yet return null and are skipped.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            FragmentBase fragment = (FragmentBase) adapter.getFragmentById(i);
            if (fragment != null)
                fragment.update(this.msisdn);
        }
    }

    private void preLoadData(boolean forceLoad) {
        // Runs the worker on a new thread so the data call stays off the calling thread; the
        // result is only kept in addonsCategories.
        new Thread(() -> dataWorker.startWork(getMsisdn(), forceLoad)).start();
    }

    /**
     * Runs on the worker's thread, so each error display is posted to the handler for the main
     * thread. It returns null on every failure path, which tells dataWorker not to update the load
     * time.
     */
    private ParseProvider.AddonsCategoriesResult loadAddonsCategories(String msisdn) {
        DataResult result = DataAccess.getInstance().getAddonsCategoriesNative(msisdn, new HashMap<>(), true);

        // When preProcessResult returns true, the method returns null without showing the major
        // error.
        if (preProcessResult(result)) return null;
        if (result.failed()) {
            handler.post(this::displayMajorError);
            return null;
        }

        if (!result.hasValidData(ParseProvider.AddonsCategoriesResult.class)) {
            handler.post(this::displayMajorError);
            return null;
        }

        return (ParseProvider.AddonsCategoriesResult) result.getData();
    }

    public ParseProvider.AddonsCategoriesResult loadAddonsCategories() {
        // Not forced, so it returns the cached result when a successful load is under 15 minutes
        // old, or loads again otherwise.
        return (ParseProvider.AddonsCategoriesResult) dataWorker.startWork(getMsisdn(), false);
    }

    private String getMsisdn() {
        if (addonsCategories == null) return msisdn;
        return addonsCategories.msisdn;
    }

    private final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Tabs without a custom view keep their default look.
            if (tab.getCustomView() != null) {
                TextView txtTabTitle = tab.getCustomView().findViewById(R.id.txtTabTitle);
                txtTabTitle.setTextColor(ContextCompat.getColor(ActivitySTCAddonsListings.this, R.color.colorPrimary));

                TextView txtTabIcon = tab.getCustomView().findViewById(R.id.txtTabIcon);
                txtTabIcon.setTextColor(ContextCompat.getColor(ActivitySTCAddonsListings.this, R.color.colorPrimary));
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            if (tab.getCustomView() != null) {
                TextView txtTabTitle = tab.getCustomView().findViewById(R.id.txtTabTitle);
                txtTabTitle.setTextColor(ContextCompat.getColor(ActivitySTCAddonsListings.this, R.color.coloronboardingtext));

                TextView txtTabIcon = tab.getCustomView().findViewById(R.id.txtTabIcon);
                txtTabIcon.setTextColor(ContextCompat.getColor(ActivitySTCAddonsListings.this, R.color.coloronboardingtext));
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    private final ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // Analytics is only sent for positions that have a category.
            if (position < categories.size()) {
                Analytics.with(ActivitySTCAddonsListings.this).track(
                        "ADD - Category Tab Clicked",
                        new Properties()
                                .putValue("Category tab name", categories.get(position).getLabel()));
            }
        }
    };

    // Reloads when forced, not loaded yet or older than 15 minutes
    private final SingleWorker2 dataWorker = new SingleWorker2(args -> {
        // args[0] is the number and args[1] the force flag. For example, after a success at time
        // T, an unforced call at T + 600000 ms reuses the cache, and one at T + 900001 ms reloads.
        if ((boolean) args[1] || addonsCategories == null || new Date().getTime() - lastCallTimeMs > 900000L)
            if (((addonsCategories = loadAddonsCategories((String) args[0])) != null))
                lastCallTimeMs = new Date().getTime();
        // May be null when the load fails.
        return addonsCategories;
    });
}
