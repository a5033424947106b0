/*
 * Shows the addons of one category, or of all categories, as a RecyclerView list with a filter
 * header on top. The arguments supply the category and MSISDN. loadData fetches the categories
 * result from the hosting ActivityAddonsCategories on a worker thread and builds a CategoryFilter
 * header plus one CategoryAddon per addon. It then finishes on the UI thread by adding BTL addons
 * and filters and giving the list to a new adapter. preSelectedFilter is shared state: update()
 * sets it, the UI step matches filters against it, and displayAddons clears it after applying
 * filters once.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.addons.element.BottomSheetDialogSort;
import com.selnenia.vivabahrain.feature.addons.revamp.ActivityAddonsCategories;
import com.selnenia.vivabahrain.feature.addons.revamp.adapter.AdapterAddonsCategoryListing;
import com.selnenia.vivabahrain.feature.addons.revamp.model.CategoryAddon;
import com.selnenia.vivabahrain.feature.addons.revamp.model.CategoryFilter;
import com.selnenia.vivabahrain.feature.addons.revamp.model.Filter;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonAvailable;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonCategory;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.CategoryListing;
import com.faltenreich.skeletonlayout.SkeletonLayoutUtils;
import com.hbb20.CountryCodePicker;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class FragmentAddonsCategoryListing extends FragmentAddonsBase {

    /**
     * Read from the "StcAddonCategory" argument. loadData dereferences it on the worker thread, so
     * the arguments must hold it before the first load.
     */
    private StcAddonCategory category = null;
    // "recurring" is the default before the first load; a deep link's filter replaces it.
    private String preSelectedFilter = "recurring";
    private String msisdn;
    private RecyclerView rvAddons;

    /**
     * Last successful result, assigned on the UI thread. addonClick reads the service type,
     * prepaid balance and benefit icons from it.
     */
    private ParseProvider.AddonsCategoriesResult addonsCategories = null;

    /**
     * Used only as a lookup: setting a country by name code lets the code read that country's flag
     * resource id for roaming filter icons.
     */
    private CountryCodePicker edtCCP;

    @Override
    protected int getContentView() {
        return R.layout.fragment_addons_category_listing;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onInitializeListeners(Context context) {
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        loadComponents();

        final ViewGroup llContentDetails = v.findViewById(R.id.llContentDetails);
        // Stops the layout transition from also animating ancestor containers when children of
        // this group change.
        llContentDetails.getLayoutTransition().setAnimateParentHierarchy(false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            category = bundle.getParcelable("StcAddonCategory");
            msisdn = bundle.getString("MSISDN");
        }
        // Arguments are read first so that category and msisdn are set before the load starts.
        loadData();
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    public boolean refreshIfNeeded(boolean forceRefresh) {
        loadData();

        return true;
    }

    @Override
    protected void onRefreshNeeded() {
        loadData();
    }

    @Override
    public void update(Object... args) {
        // args[0] must be an Integer ordinal of UpdateMode, or the cast or array index throws.
        // args[1] is a Sort for APPLY_SORT, or a deep link string or null for APPLY_FILTER.
        ActivityAddonsCategories.UpdateMode mode = ActivityAddonsCategories.UpdateMode.values()[(Integer) args[0]];

        if (mode.equals(ActivityAddonsCategories.UpdateMode.LOAD)) {
            if (preSelectedFilter == null) {
                preSelectedFilter = "recurring";
            }
            loadData();
        } else if (mode.equals(ActivityAddonsCategories.UpdateMode.APPLY_SORT)) {
            applySortAndFilter((BottomSheetDialogSort.Sort) args[1]);
        } else if (mode.equals(ActivityAddonsCategories.UpdateMode.APPLY_FILTER)) {
            // APPLY_FILTER only stores the filter. It takes effect at the next loadData, when
            // filters are matched against it.
            Object link = args[1];
            if (link != null) {
                Uri deepLink = Uri.parse((String) link);
                // getQueryParameter gives null for a link without a "filter" parameter, and the
                // check below then restores "recurring".
                preSelectedFilter = deepLink.getQueryParameter("filter");
            }
        }

        if (preSelectedFilter == null) {
            preSelectedFilter = "recurring";
        }
    }

    private void loadComponents() {
        rvAddons = v.findViewById(R.id.rvAddons);
        edtCCP = v.findViewById(R.id.edtCCP);
    }

    private void loadData() {
        // The casts below assume the host activity is ActivityAddonsCategories.
        if (getActivity() == null) {
            return;
        }

        ((ActivityAddonsCategories) getActivity()).removeMajorError();
        showSkeletons();

        // Filters are built here, before the thread starts, so the worker never calls getString,
        // which needs an attached fragment.
        final Filter recurringFilter = new Filter(getString(R.string.addons_addon_available_recurring), Filter.Type.RECURRING);
        final Filter oneTimeFilter = new Filter(getString(R.string.addons_addon_available_one_time), Filter.Type.ONE_TIME);
        final ActivityAddonsCategories activity = (ActivityAddonsCategories) getActivity();

        new Thread(() -> {
            // Runs off the UI thread. On a null result nothing is posted, so the skeleton rows
            // stay on screen.
            final ParseProvider.AddonsCategoriesResult result = activity.loadAddonsCategories();
            if (result == null) {
                return;
            }

            ArrayList<StcAddonAvailable> categoryAddons;

            // --- Load the addons of this category, or all of them
            if (category.isViewAll()) {
                categoryAddons = result.allAddons;
            } else {
                // A category missing from the map yields an empty list, so only the header and any
                // BTL addons appear.
                categoryAddons = result.addonsAvailable.get(category.getCategory());
                if (categoryAddons == null) {
                    categoryAddons = new ArrayList<>();
                }
            }

            final ArrayList<CategoryListing> items = new ArrayList<>();

            // --- Build filter
            final CategoryFilter filter = new CategoryFilter();
            // Recurring and one-time filters apply only to non-roaming categories. Roaming
            // categories get their per-country filters on the UI thread instead. The filters are
            // matched on the UI thread, where preSelectedFilter is set.
            if (!category.isRoaming()) {
                filter.getFilters().add(recurringFilter);
                filter.getFilters().add(oneTimeFilter);
            }
            // The filter header is always the first item, even for roaming categories, whose
            // filters are added later.
            items.add(filter);

            // --- Build items
            for (StcAddonAvailable addon : categoryAddons) {
                items.add(new CategoryAddon(addon));
            }

            // --- Complete on UI thread
            handler.post(() -> {
                // --- BTL addons of this category
                if (getActivity() instanceof ActivityAddonsCategories) {
                    // BTL addons whose category equals this category, ignoring case, are appended
                    // after the regular addons.
                    for (StcAddonAvailable btlAddon : ((ActivityAddonsCategories) getActivity()).getBtlAddonsAvailable()) {
                        if (category.getCategory().equalsIgnoreCase(btlAddon.getCategory())) {
                            items.add(new CategoryAddon(btlAddon, true));
                        }
                    }
                }

                if (category.isRoaming()) {
                    for (Filter roamingFilter : result.roamingFilters) {
                        if (roamingFilter.getCode() != null && !roamingFilter.getCode().isEmpty()) {
                            // The country picker maps the filter's country code to a flag icon.
                            edtCCP.setCountryForNameCode(roamingFilter.getCode());
                            roamingFilter.setIconResId(edtCCP.getSelectedCountryFlagResourceId());
                        }
                        // Each filter is checked against the current preSelectedFilter before the
                        // adapter is built.
                        roamingFilter.match(preSelectedFilter);
                        filter.getFilters().add(roamingFilter);
                    }
                } else {
                    recurringFilter.match(preSelectedFilter);
                    oneTimeFilter.match(preSelectedFilter);

                    // In view-all mode every BTL addon is appended, whatever its category.
                    if (category.isViewAll()) {
                        if (getActivity() instanceof ActivityAddonsCategories) {
                            for (StcAddonAvailable btlAddon : ((ActivityAddonsCategories) getActivity()).getBtlAddonsAvailable()) {
                                items.add(new CategoryAddon(btlAddon, true));
                            }
                        }
                    }
                }

                // Stored only on success, on the UI thread, together with displaying the list.
                addonsCategories = result;
                displayAddons(items);
            });
        }).start();
    }

    private void displayAddons(final ArrayList<CategoryListing> addons) {
        if (isLayoutInflaterInvalid()) {
            return;
        }

        final AdapterAddonsCategoryListing mAdapter;

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext().getApplicationContext());
        rvAddons.setLayoutManager(mLayoutManager);
        rvAddons.setItemAnimator(new DefaultItemAnimator());

        // A new adapter is built on each load, replacing the skeleton adapter, with addonClick as
        // its card callback.
        mAdapter = new AdapterAddonsCategoryListing(
                addons,
                this::addonClick);

        rvAddons.setAdapter(mAdapter);
        // Posting with no delay runs this after the current message, once the adapter is set.
        // Filters are applied only while preSelectedFilter is non-null, then it is cleared.
        // PRICE_HIGH_FIRST is applied on every load.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (preSelectedFilter != null) {
                preSelectedFilter = null;
                mAdapter.applyFilters();
            }
            mAdapter.applySort(BottomSheetDialogSort.Sort.PRICE_HIGH_FIRST);
        }, 0);
    }

    private void applySortAndFilter(BottomSheetDialogSort.Sort sort) {
        // The sort goes to whatever adapter is current. During loading that is the empty skeleton
        // adapter, which displayAddons later replaces.
        if (rvAddons.getAdapter() != null) {
            ((AdapterAddonsCategoryListing) rvAddons.getAdapter()).applySort(sort);
        }
    }

    private void showSkeletons() {
        if (isLayoutInflaterInvalid()) {
            return;
        }

        // --- Set empty array to the adapter so it shows something to the user
        final AdapterAddonsCategoryListing mAdapter = new AdapterAddonsCategoryListing(
                new ArrayList<>(),
                available -> {
                });

        // An empty adapter with a no-op click handler sits under five skeleton rows until
        // displayAddons swaps it out.
        rvAddons.setLayoutManager(new LinearLayoutManager(getContext()));
        rvAddons.setAdapter(mAdapter);

        // --- Apply skeletons
        SkeletonLayoutUtils.applySkeleton(rvAddons, R.layout.view_addons_addon_skeleton, 5).showSkeleton();
    }

    @Override
    public void goToRechargeMyPrepaidLine() {
        if (getActivity() instanceof ActivityAddonsCategories) {
            Intent intent = new Intent();
            // Hands an intent carrying GOBACKTORECHARGEMYPREPAID = 1 to the activity's
            // finishWithIntent.
            intent.putExtra("GOBACKTORECHARGEMYPREPAID", 1);
            ((ActivityAddonsCategories) getActivity()).finishWithIntent(intent);
        }
    }

    private void addonClick(StcAddonAvailable addon) {
        if (getActivity() == null || getContext() == null) {
            return;
        }

        // False when no result is loaded yet or the service type is missing; "prepaid" is compared
        // ignoring case.
        boolean isPrepaid = addonsCategories != null
                && addonsCategories.serviceType != null
                && addonsCategories.serviceType.equalsIgnoreCase("prepaid");

        // The balance and benefit icons come from the last loaded result.
        showAddonDetailsSheet(addon, msisdn, isPrepaid, addonsCategories.prepaidCurrentBalance, addonsCategories.mapBenefitsIcons);

        // Records the tap with the addon's display name as the label.
        Analytics.with(getContext()).track("AO - Addon card tapped", new Properties().putValue("Label", addon.getDisplayName()));
    }
}
