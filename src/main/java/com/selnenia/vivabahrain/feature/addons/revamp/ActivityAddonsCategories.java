/*
 * Shows addon categories as scrollable tabs over a ViewPager2, one listing page per category,
 * built from the category list, line number and optional tab position and link passed in the
 * launching intent. Category data is fetched on a background thread through a SingleWorker2 whose
 * lambda keeps the parsed result and its load time, and the public loadAddonsCategories() returns
 * that same cached result. The activity pushes LOAD, APPLY_SORT or APPLY_FILTER updates into each
 * page fragment the adapter holds. Results from request code 2049 either force a reload or close
 * this screen while forwarding the returned intent. A failed fetch swaps the content for an error
 * view whose reload link clears it and refetches.
 */
package com.selnenia.vivabahrain.feature.addons.revamp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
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
import com.selnenia.vivabahrain.feature.addons.element.BottomSheetDialogSort;
import com.selnenia.vivabahrain.feature.addons.revamp.adapter.FragmentAdapterAddonsCategories;
import com.selnenia.vivabahrain.feature.addons.revamp.fragment.FragmentAddonsCategoryListing;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonAvailable;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonCategory;
import com.selnenia.vivabahrain.lib.SingleWorker2;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class ActivityAddonsCategories extends ActionBarActivityBase {
    private ViewPager2 vpAddons;
    private ArrayList<StcAddonCategory> categories;
    /**
     * Filled once in onCreate from the optional intent extra; the getter hands out this same list,
     * not a copy.
     */
    private final ArrayList<StcAddonAvailable> btlAddonsAvailable = new ArrayList<>();
    private String msisdn = null;
    private int selectedTabPosition = 0;
    /**
     * Epoch milliseconds of the last load that returned a result; 0 until the first one succeeds.
     */
    private long lastCallTimeMs = 0;
    /**
     * Cached load result; once set, getMsisdn() takes the line number from it rather than from the
     * intent.
     */
    private ParseProvider.AddonsCategoriesResult addonsCategories = null;
    private View viewErrorMajor = null;
    private BottomSheetDialogSort.Sort sort = BottomSheetDialogSort.Sort.PRICE_HIGH_FIRST;
    private final View.OnClickListener clickListenerSort = v -> showSheetSort();
    /**
     * Recolours the title and icon of custom tab views on selection changes; tabs without a custom
     * view are left alone.
     */
    private final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (tab.getCustomView() == null)
                return;
            ((TextView) tab.getCustomView().findViewById(R.id.txtTabTitle)).setTextColor(ContextCompat.getColor(ActivityAddonsCategories.this, R.color.colorPrimary));
            ((TextView) tab.getCustomView().findViewById(R.id.txtTabIcon)).setTextColor(ContextCompat.getColor(ActivityAddonsCategories.this, R.color.colorPrimary));
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            if (tab.getCustomView() == null)
                return;
            ((TextView) tab.getCustomView().findViewById(R.id.txtTabTitle)).setTextColor(ContextCompat.getColor(ActivityAddonsCategories.this, R.color.coloronboardingtext));
            ((TextView) tab.getCustomView().findViewById(R.id.txtTabIcon)).setTextColor(ContextCompat.getColor(ActivityAddonsCategories.this, R.color.coloronboardingtext));
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };
    private final ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            // Ignores pages that have no matching category entry, so categories.get below cannot
            // go out of range.
            if (position >= categories.size())
                return;

            // Page 0 is tracked as the all-addons view and every other page as a category tap,
            // labelled with that category's name.
            Analytics.with(ActivityAddonsCategories.this)
                    .track((position == 0) ? "AO - All addons viewed" : "AO - Addon category tab tapped",
                            new Properties().putValue("Label", categories.get(position).getCategory()));
        }
    };
    // args: [0] msisdn, [1] force reload; cached result is reused for 15 minutes
    private final SingleWorker2 dataWorker =
            new SingleWorker2(args -> {
                // Age is measured against 900_000 ms. Example: loaded at 10:00, a non-forced call
                // at 10:14 returns the cache, while one at 10:16 reloads.
                if (!(Boolean) args[1] && addonsCategories != null && (new Date().getTime() - lastCallTimeMs) <= 900_000)
                    return addonsCategories;

                // A failed load overwrites the cache with null and leaves lastCallTimeMs
                // unchanged, so the next call fetches again.
                if ((addonsCategories = loadAddonsCategories((String) args[0])) != null) {
                    lastCallTimeMs = new Date().getTime();
                }

                return addonsCategories;
            });

    @Override
    protected boolean onToolbarBackPressed() {
        finishWithIntent(null);
        return true;
    }

    @Override
    public void onBackPressed() {
        finishWithIntent(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (vpAddons != null)
            vpAddons.unregisterOnPageChangeCallback(pageChangeCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request 2049 are inspected. REFRESH is checked first and reloads in
        // place; either go-back flag closes this screen and passes the same intent back to the
        // caller.
        if (requestCode == 2049) {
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

            // No data or no recognised flag falls through to the base handling.
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate() {
        // Both the category list and the line number are required; without either, the screen
        // closes before any view is set up.
        if (getIntent() == null || !getIntent().hasExtra("StcAddonCategoryLIST") ||
                !getIntent().hasExtra("MSISDN")) {
            finishWithIntent(null);
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.addons, true);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        findViewById(R.id.ivSort).setOnClickListener(clickListenerSort);

        vpAddons = findViewById(R.id.vpAddons);
        msisdn = getIntent().getStringExtra("MSISDN");

        if (getIntent().hasExtra("StcAddonAvailableLIST")) {
            ArrayList<StcAddonAvailable> list = getIntent().getParcelableArrayListExtra("StcAddonAvailableLIST");
            btlAddonsAvailable.addAll(list);
        }

        if (getIntent().hasExtra("StcAddonCategoryLIST")) {
            categories = getIntent().getParcelableArrayListExtra("StcAddonCategoryLIST");
            selectedTabPosition = getIntent().getIntExtra("POS", 0);
            String nativeLink = getIntent().getStringExtra("NATIVE_LINK");

            TabLayout tabLayout = findViewById(R.id.tabsAddons);
            setupUI(vpAddons, tabLayout, selectedTabPosition, nativeLink);
        }

        // Not forced, so a result younger than 15 minutes is reused.
        preLoadData(false);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_addons_categories;
    }

    @Override
    protected void onResume() {
        // When created is false, a forced refresh runs only if the last successful load is older
        // than 15 minutes; while lastCallTimeMs is still 0 that test always passes.
        if (!created) {
            if (new Date().getTime() - lastCallTimeMs > 900_000)
                refresh(true);
        }

        super.onResume();
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {
        // Only the line number, category list and tab position are saved; the available-addons
        // list and the cached result are not.
        savedInstanceState.putString("MSISDN", msisdn);
        savedInstanceState.putParcelableArrayList("StcAddonCategoryLIST", categories);
        savedInstanceState.putInt("POS", selectedTabPosition);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        msisdn = savedInstanceState.getString("MSISDN");
        categories = savedInstanceState.getParcelableArrayList("StcAddonCategoryLIST");
        selectedTabPosition = savedInstanceState.getInt("POS", 0);
    }

    @Override
    public void goBack() {
        finishWithIntent(null);
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent intent = new Intent();
        intent.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(intent);
    }

    /**
     * The fragments are told to LOAD right after the background load is started, not after it
     * finishes.
     */
    private void refresh(boolean force) {
        preLoadData(force);
        updateAllFragments();
    }

    private void setupUI(ViewPager2 viewPager, TabLayout tabLayout, int selectedIndex, String nativeLink) {
        FragmentAdapterAddonsCategories adapter = new FragmentAdapterAddonsCategories(msisdn, categories, this);
        // The limit equals the category count, so every page is created and kept, which lets the
        // update loops reach every page fragment.
        viewPager.setOffscreenPageLimit(categories.size());
        viewPager.setAdapter(adapter);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // Tabs exist only once the mediator is attached, so custom views must be set after this
        // call.
        new TabLayoutMediator(
                tabLayout,
                viewPager,
                (tab, position) -> tab.setText(categories.get(position).getLabel())
        ).attach();

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(adapter.getTabView(i, selectedIndex));
            }
        }

        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        viewPager.registerOnPageChangeCallback(pageChangeCallback);
        selectTab(viewPager, tabLayout, selectedIndex);
        // Posted 50 ms later so the selected page's fragment can be created first. If it still
        // isn't found, the filter with nativeLink is not applied.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            FragmentAddonsCategoryListing fragment = (FragmentAddonsCategoryListing) adapter.getFragmentById(selectedIndex);
            if (fragment != null)
                fragment.update(UpdateMode.APPLY_FILTER.ordinal(), nativeLink);
        }, 50);
    }

    private void selectTab(ViewPager2 viewPager, TabLayout tabLayout, int selectedIndex) {
        // Jumps without animation; the matching tab is selected 100 ms later.
        viewPager.setCurrentItem(selectedIndex, false);

        // requireNonNull throws if selectedIndex has no tab, for example a POS extra at or beyond
        // the category count.
        handler.postDelayed(() ->
                Objects.requireNonNull(tabLayout.getTabAt(selectedIndex)).select(), 100);
    }

    /**
     * Hides the main container and shows a full-size error view, replacing any earlier one so only
     * one is ever attached. A link callback whose text contains "reload" removes the error and
     * forces a fresh load.
     */
    public void displayMajorError() {
        findViewById(R.id.clContainer).setVisibility(View.GONE);
        RelativeLayout rlContent = findViewById(R.id.rlContent);

        if (viewErrorMajor != null) {
            rlContent.removeView(viewErrorMajor);
        }

        // Inflated without a parent; the RelativeLayout params read below are the ones addView
        // assigns.
        viewErrorMajor = getLayoutInflater().inflate(R.layout.view_error_major, null);
        rlContent.addView(viewErrorMajor, rlContent.getChildCount());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewErrorMajor.getLayoutParams();
        lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        viewErrorMajor.setLayoutParams(lp);
        TextView txtErrorMajorDesc = viewErrorMajor.findViewById(R.id.txtErrorMajorDesc);
        String errorDesc = getResources().getString(R.string.err_addons_major);
        setTextViewHTML(txtErrorMajorDesc, errorDesc, text -> {
            if (text.contains("reload")) {
                removeMajorError();
                refresh(true);
            }
        });
    }

    /**
     * Can be called with no error view present; the container is still made visible.
     */
    public void removeMajorError() {
        findViewById(R.id.clContainer).setVisibility(View.VISIBLE);

        if (viewErrorMajor == null)
            return;

        ((RelativeLayout) findViewById(R.id.rlContent)).removeView(viewErrorMajor);
        viewErrorMajor = null;
    }

    /**
     * Sends LOAD with the line number to each page fragment the adapter returns, skipping null
     * ones.
     */
    private void updateAllFragments() {
        if (vpAddons.getAdapter() == null)
            return;

        FragmentAdapterAddonsCategories adapter = (FragmentAdapterAddonsCategories) vpAddons.getAdapter();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            FragmentBase fragment = (FragmentBase) adapter.getFragmentById(position);

            if (fragment != null)
                fragment.update(UpdateMode.LOAD.ordinal(), msisdn);
        }
    }

    /**
     * Pushes the current sort choice and line number to each available page fragment.
     */
    private void applySortOnListings() {
        if (vpAddons.getAdapter() == null)
            return;

        FragmentAdapterAddonsCategories adapter = (FragmentAdapterAddonsCategories) vpAddons.getAdapter();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            FragmentBase fragment = (FragmentBase) adapter.getFragmentById(position);

            if (fragment != null)
                fragment.update(UpdateMode.APPLY_SORT.ordinal(), sort, msisdn);
        }
    }

    /**
     * Starts a new thread on every call so the worker's network load stays off the main thread.
     */
    private void preLoadData(boolean force) {
        new Thread(() -> dataWorker.startWork(getMsisdn(), force)).start();
    }

    /**
     * Returns null when preProcessResult handles the result, when the call failed, or when the
     * data is not an AddonsCategoriesResult. The last two also post the major error to the main
     * thread.
     */
    private ParseProvider.AddonsCategoriesResult loadAddonsCategories(String msisdn) {
        DataResult dataResult = DataAccess.getInstance().getAddonsCategoriesNative(msisdn, getMapBenefits(), true);

        if (preProcessResult(dataResult))
            return null;

        if (dataResult.failed()) {
            handler.post(ActivityAddonsCategories.this::displayMajorError);
            return null;
        }

        if (!dataResult.hasValidData(ParseProvider.AddonsCategoriesResult.class)) {
            handler.post(ActivityAddonsCategories.this::displayMajorError);
            return null;
        }

        return (ParseProvider.AddonsCategoriesResult) dataResult.getData();
    }

    private void showSheetSort() {
        BottomSheetDialogSort sheetDialogSort = new BottomSheetDialogSort(this);
        sheetDialogSort.loadSort(sort);
        sheetDialogSort.display(newSort -> {
            sort = newSort;
            applySortOnListings();
        });

        Analytics.with(this).track("ADD - Sort Clicked",
                new Properties().putValue("event name", "button click"));
    }

    /**
     * Runs on the caller's thread and never forces, so a result younger than 15 minutes is
     * returned from the cache.
     */
    public ParseProvider.AddonsCategoriesResult loadAddonsCategories() {
        return (ParseProvider.AddonsCategoriesResult) dataWorker.startWork(getMsisdn(), false);
    }

    public ArrayList<StcAddonAvailable> getBtlAddonsAvailable() {
        return btlAddonsAvailable;
    }

    private String getMsisdn() {
        return addonsCategories == null ? msisdn : addonsCategories.msisdn;
    }

    /**
     * Ordinals are passed to fragments as int codes, so reordering these constants changes what
     * each fragment receives.
     */
    public enum UpdateMode {
        LOAD,
        APPLY_SORT,
        APPLY_FILTER
    }
}
