/*
 * Shows the add-ons of one category, or the promoted add-ons of every category, as sorted and
 * filtered sections, and opens a details screen when a row is tapped. loadData fetches the data
 * from the host activity on a background thread, splits it into active, recurrent and one-time
 * lists, then posts the result back through handler to displayData. displayData refreshes the
 * price and data ranges and calls applySortAndFilter, which rebuilds the sections from those
 * lists. The filter and sort sheets change the sort, state filter and range fields, then rebuild
 * from the cached lists without reloading. The sort, state filter and range objects persist across
 * reloads, while the lists and the loaded result are replaced on each load.
 */
package com.selnenia.vivabahrain.feature.addons.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.addons.ActivitySTCAddonDetails;
import com.selnenia.vivabahrain.feature.addons.ActivitySTCAddonsListings;
import com.selnenia.vivabahrain.feature.addons.data.AddonRange;
import com.selnenia.vivabahrain.feature.addons.element.BottomSheetDialogFilter;
import com.selnenia.vivabahrain.feature.addons.element.BottomSheetDialogSort;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonAvailable;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonCategory;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FragmentSTCAddonsCategoryListing extends FragmentBase
{
    /**
     * Read from the "StcAddonCategory" argument. Its promotions flag and category key decide which
     * add-ons loadData collects.
     */
    private StcAddonCategory category = null;
    /**
     * Last loaded result, assigned on the handler thread after a load. addonClick reads the extras
     * it forwards from here, and clearData empties it before each reload.
     */
    private ParseProvider.AddonsCategoriesResult addonsCategories = null;
    /**
     * Kept across reloads, so a reload keeps the user's chosen order. Any value sortAddons does
     * not name falls to ascending price.
     */
    private BottomSheetDialogSort.Sort sort = BottomSheetDialogSort.Sort.PRICE_LOW_FIRST;
    /**
     * Filter bounds for the current category, assigned inside the background thread in loadData.
     * showFilteredAddons compares the selected data bounds against its min and max.
     */
    private ParseProvider.AddonsCategoryFilter filterData = null;
    /**
     * The default shows two sections, recurrent then one-time, rather than a single list.
     */
    private StcAddon.State filter = StcAddon.State.ONETIMEANDRECURRENT;
    /**
     * Each range is null when the category has no price or data values, and then that dimension is
     * not filtered. A range that exists is reused on reload so its selected bounds survive.
     */
    private AddonRange priceRange = null, dataRange = null;
    private LinearLayout llContentDetails = null, llAddons;
    /**
     * viewNocontent is non-null only while the empty-state view is attached to llContentDetails.
     * clearContent relies on this to detach it.
     */
    private View svAddons = null, viewNocontent = null;
    /**
     * The lists overlap: an active add-on also lands in the recurrent or one-time list when its
     * state matches.
     */
    private ArrayList<StcAddonAvailable> addonsRecurrent, addonsActive, addonsOnetime;
    /**
     * The add-on listener reads the add-on from the view tag that getViewAddon sets on each row.
     */
    private final View.OnClickListener clickListenerAddon = v -> addonClick((StcAddonAvailable)v.getTag()),
        clickListenerFilter = v -> showSheetFilter(),
        clickListenerSort = v -> showSheetSort();

    @Override
    protected void onInitialize(Bundle savedInstanceState)
    {
        // Must run first, because clearContent and showSkeletons inside loadData use the fields it
        // fills.
        loadComponents();

        ((ViewGroup)this.v.findViewById(R.id.llContentDetails)).getLayoutTransition().setAnimateParentHierarchy(false);

        // Without arguments, category stays null.
        final Bundle arguments = getArguments();
        if(arguments != null)
            category = arguments.getParcelable("StcAddonCategory");

        // The filter sheet opens from both the icon and the current-value label.
        this.v.findViewById(R.id.txtIconFilter).setOnClickListener(clickListenerFilter);
        this.v.findViewById(R.id.txtFilterValue).setOnClickListener(clickListenerFilter);
        this.v.findViewById(R.id.txtIconSort).setOnClickListener(clickListenerSort);

        // The first load happens here. Later loads come from the refresh and update hooks below.
        loadData();
    }

    @Override
    protected void onInitializeListeners(Context context) { }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) { }

    @Override
    protected int getContentView()
    {
        return R.layout.fragment_stc_addons_category_listing;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveState(Bundle outState) { }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    /**
     * Reloads whatever force is and always reports true.
     */
    @Override
    public boolean refreshIfNeeded(boolean force)
    {
        loadData();

        return true;
    }

    @Override
    protected void onRefreshNeeded()
    {
        loadData();
    }

    @Override
    public void update(Object... args)
    {
        loadData();
    }

    private void loadComponents()
    {
        llContentDetails = v.findViewById(R.id.llContentDetails);
        svAddons = v.findViewById(R.id.svAddons);
        llAddons = v.findViewById(R.id.llAddons);
    }

    /**
     * Resets the screen to skeletons and loads fresh data. The cast below requires the host to be
     * ActivitySTCAddonsListings.
     */
    private void loadData()
    {
        if(getActivity() == null)
            return;

        // The filter and sort bar stays hidden while loading. displayData or showNoContent shows
        // it again 300 ms later.
        this.v.findViewById(R.id.clFilterAndSort).setVisibility(View.GONE);
        // Views are cleared before the data so no row keeps showing an add-on from a list that
        // clearData is about to empty.
        clearContent();
        clearData();

        final ActivitySTCAddonsListings activity = (ActivitySTCAddonsListings)getActivity();
        activity.removeMajorError();
        showSkeletons();

        // If the activity returns null, the thread ends without posting anything, so the skeleton
        // views stay on screen.
        new Thread(() ->
        {
            final ParseProvider.AddonsCategoriesResult addonsCategories = activity.loadAddonsCategories();

            if(addonsCategories == null)
                return;

            // Fresh lists are built here and swapped into the fields only in displayData, so the
            // lists being displayed are never mutated off the handler thread.
            final ArrayList<StcAddonAvailable> addonsActive = new ArrayList<>(), addonsRecurrent = new ArrayList<>(),
                addonsOnetime = new ArrayList<>();
            this.filterData = addonsCategories.addonsAvailableFilters.get(category.getCategory());
            // Promotions gather flagged add-ons across all categories. Otherwise the category key
            // selects one list, which can be null.
            final ArrayList<StcAddonAvailable> addons = this.category.isPromotions() ? getPromotedAddons(addonsCategories.addonsAvailable)
                : addonsCategories.addonsAvailable.get(this.category.getCategory());

            // A null list skips categorizing, and displayData then shows the empty state.
            if(addons != null)
                categorizeAddons(addons, addonsActive, addonsRecurrent, addonsOnetime);

            // Posting through handler keeps the field swap and every view change on that handler's
            // thread.
            handler.post(() ->
            {
                this.addonsCategories = addonsCategories;
                displayData(addons, addonsRecurrent, addonsActive, addonsOnetime, filterData);
            });
        }).start();
    }

    /**
     * Stores the new lists, refreshes the range limits and redraws. A null add-on list means the
     * category is missing, so the empty state is shown instead.
     */
    private void displayData(ArrayList<StcAddonAvailable> addons, ArrayList<StcAddonAvailable> addonsRecurrent, ArrayList<StcAddonAvailable> addonsActive,
        ArrayList<StcAddonAvailable> addonsOnetime, ParseProvider.AddonsCategoryFilter filterData)
    {
        if(addons == null)
        {
            clearContent();
            showNoContent();
            return;
        }

        this.addonsRecurrent = addonsRecurrent;
        this.addonsActive = addonsActive;
        this.addonsOnetime = addonsOnetime;

        if(filterData != null)
        {
            // Example: if prices is non-empty and a priceRange survives from an earlier load, it
            // is kept and only its min and max are reset below. If prices is empty, priceRange
            // becomes null and prices are not filtered.
            this.priceRange = filterData.prices.size() > 0 ? (this.priceRange != null ? this.priceRange : new AddonRange()) : null;
            this.dataRange = filterData.dataAmounts.size() > 0 ? (this.dataRange != null ? this.dataRange : new AddonRange()) : null;

            if(this.priceRange != null)
            {
                this.priceRange.setMax(filterData.maxPrice);
                this.priceRange.setMin(filterData.minPrice);
            }

            if(this.dataRange != null)
            {
                this.dataRange.setMax(filterData.maxDataAmount);
                this.dataRange.setMin(filterData.minDataAmount);
                // Records whether the category has unlimited data. showFilteredAddons uses this to
                // widen the top bound.
                this.dataRange.setUnlimited(filterData.hasUnlimitedData);
            }
        }

        // Removes the skeleton placeholders before the real sections are added.
        clearContent();
        applySortAndFilter();

        handler.postDelayed(() -> this.v.findViewById(R.id.clFilterAndSort).setVisibility(View.VISIBLE), 300L);
    }

    /**
     * Walks every category's list and keeps promoted add-ons in map iteration order. An add-on
     * listed under two keys is added twice.
     */
    private ArrayList<StcAddonAvailable> getPromotedAddons(HashMap<String, ArrayList<StcAddonAvailable>> allAddonsData)
    {
        final ArrayList<StcAddonAvailable> addons = new ArrayList<>();

        for(Map.Entry<String, ArrayList<StcAddonAvailable>> data: allAddonsData.entrySet())
        for(StcAddonAvailable addon : data.getValue())
        {
            if(addon.isPromoted())
                addons.add(addon);
        }
        return addons;
    }

    /**
     * The checks are independent, not else-if: one add-on can go into active and into one of the
     * other two lists. An inactive add-on whose state is neither ONETIME nor RECURRENT goes into
     * no list.
     */
    private void categorizeAddons(ArrayList<StcAddonAvailable> addons, ArrayList<StcAddonAvailable> addonsActive,
        ArrayList<StcAddonAvailable> addonsRecurrent, ArrayList<StcAddonAvailable> addonsOnetime)
    {
        for(StcAddonAvailable addon : addons)
        {
            if (addon.isActive())
                addonsActive.add(addon);

            if (addon.getRecurrentState() == StcAddon.State.ONETIME)
                addonsOnetime.add(addon);

            if (addon.getRecurrentState() == StcAddon.State.RECURRENT)
                addonsRecurrent.add(addon);
        }
    }

    /**
     * Sets the filter label, sorts the chosen list or lists in place, and appends one section per
     * list. Callers clear llAddons first, or sections would stack.
     */
    private void applySortAndFilter()
    {
        switch(filter)
        {
            case ACTIVE:
                ((TextView)this.v.findViewById(R.id.txtFilterValue)).setText(R.string.addons_available_addons_filter_type_active_title);
                sortAddons(addonsActive);
                showFilteredAddons(addonsActive, R.string.addons_available_addons_active);
                break;
            case RECURRENT:
                ((TextView)this.v.findViewById(R.id.txtFilterValue)).setText(R.string.addons_available_addons_filter_type_recurring_title);
                sortAddons(addonsRecurrent);
                showFilteredAddons(addonsRecurrent, R.string.addons_available_addons_recurring);
                break;
            case ONETIME:
                ((TextView)this.v.findViewById(R.id.txtFilterValue)).setText(R.string.addons_available_addons_filter_type_onetime_title);
                sortAddons(addonsOnetime);
                showFilteredAddons(addonsOnetime, R.string.addons_available_addons_onetime);
                break;
            // In the combined mode, active add-ons appear only through their recurrent or one-time
            // state. Recurrent is built first, so it sits above one-time.
            case ONETIMEANDRECURRENT:
                ((TextView)this.v.findViewById(R.id.txtFilterValue)).setText(R.string.addons_available_addons_filter_type_recurring_onetime_title);
                sortAddons(addonsRecurrent);
                showFilteredAddons(addonsRecurrent, R.string.addons_available_addons_recurring);
                sortAddons(addonsOnetime);
                showFilteredAddons(addonsOnetime, R.string.addons_available_addons_onetime);
                break;
        }

        // Sections with no matching rows are removed in showFilteredAddons, so zero children means
        // nothing passed the filters.
        if(llAddons.getChildCount() == 0)
            showNoContent();
    }

    /**
     * Sorts the list in place. The comparator reads the sort field on every comparison, so it
     * always uses the latest choice. Example: prices 3.0 and 1.5 under PRICE_HIGH_FIRST give
     * Double.compare(1.5, 3.0) = -1 for (1.5, 3.0), which puts 3.0 first.
     */
    private void sortAddons(ArrayList<StcAddonAvailable> addons)
    {
        if(addons == null)
            return;

        Collections.sort(addons, (o1, o2) ->
        {
            switch(sort)
            {
                case POPULARITY_HIGH_FIRST:
                    return Double.compare(o2.getPopularity(), o1.getPopularity());
                case POPULARITY_LOW_FIRST:
                    return Double.compare(o1.getPopularity(), o2.getPopularity());
                case PRICE_HIGH_FIRST:
                    return Double.compare(o2.getPrice(), o1.getPrice());
                default:
                    return Double.compare(o1.getPrice(), o2.getPrice());
            }
        });
    }

    /**
     * Appends a titled section containing only the add-ons inside the selected price and data
     * bounds. Nothing is added when the list is null or empty, or when the inflater is unusable.
     */
    private void showFilteredAddons(ArrayList<StcAddonAvailable> addons, int titleResId)
    {
        if(isLayoutInflaterInvalid())
            return;

        if(addons != null && addons.size() > 0)
        {
            final View viewAddons = getLayoutInflater().inflate(R.layout.addons_view_addons, null);
            llAddons.addView(viewAddons);
            ((TextView)viewAddons.findViewById(R.id.txtAddonsTitle)).setText(titleResId);
            // This local shadows the llAddons field. It holds the rows of this one section, while
            // this.llAddons below is the outer container of sections.
            final LinearLayout llAddons = viewAddons.findViewById(R.id.llAddons);
            llAddons.removeAllViews();

            for(StcAddonAvailable addon : addons)
            {
                // Both price bounds are inclusive.
                final boolean isPriceSelected = priceRange == null ||
                        (addon.getPrice() <= priceRange.getSelectedBoundHigh() && addon.getPrice() >= priceRange.getSelectedBoundLow());
                // True when the high data handle sits exactly at the category maximum and the
                // range allows unlimited data. The upper bound then becomes 9999.0, so any add-on
                // whose data value is at or below 9999.0 passes the top check.
                final boolean isUnlimited = dataRange != null && filterData != null
                        && dataRange.getSelectedBoundHigh() == filterData.maxDataAmount && dataRange.hasUnlimited();
                // Example: minDataAmount is 1.0, the low handle sits at 1.0, and an add-on has
                // data 0. Its lower bound becomes -1.0, and 0 >= -1.0 passes the low check.
                final boolean isMinDataSelected = dataRange != null && filterData != null
                        && dataRange.getSelectedBoundLow() == filterData.minDataAmount && addon.getData() <= 0d;
                // At the range ends the bounds widen so unlimited and zero-data addons still pass
                final boolean isDataSelected = dataRange == null ||
                        (addon.getData() <= (isUnlimited ? 9999.0 : dataRange.getSelectedBoundHigh())
                                && addon.getData() >= (isMinDataSelected ? -1.0 : dataRange.getSelectedBoundLow()));

                // Rows must pass both checks. A null range passes its check outright.
                if(isPriceSelected && isDataSelected)
                    llAddons.addView(getViewAddon(addon));
            }
            // A section whose every add-on was filtered out is detached so no empty heading
            // remains.
            if(llAddons.getChildCount() == 0)
                this.llAddons.removeView(viewAddons);
        }
    }

    /**
     * Empties the old result's collections, nulls its identifying fields and drops the list
     * references before a reload.
     */
    private void clearData()
    {
        if(addonsCategories != null)
        {
            addonsCategories.addonsAvailable.clear();
            addonsCategories.addonsAvailableFilters.clear();
            addonsCategories.serviceType = null;
            addonsCategories.msisdn = null;
            addonsCategories = null;
        }

        if(addonsActive != null)
        {
            addonsActive.clear();
            addonsActive = null;
        }

        if(addonsRecurrent != null)
        {
            addonsRecurrent.clear();
            addonsRecurrent = null;
        }

        if(addonsOnetime != null)
        {
            addonsOnetime.clear();
            addonsOnetime = null;
        }
    }

    /**
     * Adds two placeholder sections of three and two rows as a loading state. clearContent removes
     * them once data or the empty state is shown.
     */
    private void showSkeletons()
    {
        if(isLayoutInflaterInvalid())
            return;

        final View viewAddons1 = getLayoutInflater().inflate(R.layout.addons_view_addons, null);
        llAddons.addView(viewAddons1);
        ((SkeletonLayout)viewAddons1.findViewById(R.id.skeletonAddonsTitle)).showSkeleton();
        final LinearLayout llAddons1 = viewAddons1.findViewById(R.id.llAddons);
        llAddons1.removeAllViews();
        llAddons1.addView(getViewRowSkeleton());
        llAddons1.addView(getViewRowSkeleton());
        llAddons1.addView(getViewRowSkeleton());

        final View viewAddons2 = getLayoutInflater().inflate(R.layout.addons_view_addons, null);
        llAddons.addView(viewAddons2);
        ((SkeletonLayout)viewAddons2.findViewById(R.id.skeletonAddonsTitle)).showSkeleton();
        final LinearLayout llAddons2 = viewAddons2.findViewById(R.id.llAddons);
        llAddons2.removeAllViews();
        llAddons2.addView(getViewRowSkeleton());
        llAddons2.addView(getViewRowSkeleton());
    }

    /**
     * Builds one placeholder row from the real add-on row layout. It hides the shape, shows
     * skeleton overlays and gives the title generic_padding_10 top and bottom padding in place of
     * the subtitle it hides.
     */
    private View getViewRowSkeleton()
    {
        final View addon = getLayoutInflater().inflate(R.layout.addons_item_addon, null);
        addon.findViewById(R.id.clAddonShape).setVisibility(View.INVISIBLE);
        ((SkeletonLayout)addon.findViewById(R.id.skeletonAddonPrice)).showSkeleton();
        ((SkeletonLayout)addon.findViewById(R.id.skeletonAddonAmount)).showSkeleton();
        ((SkeletonLayout)addon.findViewById(R.id.skeletonAddonTitle)).showSkeleton();
        addon.findViewById(R.id.txtAddonTitle).setPadding(addon.findViewById(R.id.txtAddonTitle).getPaddingLeft(),
                (int)getResources().getDimension(R.dimen.generic_padding_10), addon.findViewById(R.id.txtAddonTitle).getPaddingRight(),
                (int)getResources().getDimension(R.dimen.generic_padding_10));
        addon.findViewById(R.id.skeletonAddonSubtitle).setVisibility(View.GONE);
        return addon;
    }

    /**
     * Removes every section and any empty-state view, and makes the scroll view visible again. It
     * runs before every rebuild.
     */
    private void clearContent()
    {
        llAddons.removeAllViews();

        if(viewNocontent != null)
        {
            llContentDetails.removeView(viewNocontent);
            viewNocontent = null;
        }

        svAddons.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one tappable row showing the price, the title, the validity subtitle and the icon
     * text.
     */
    private View getViewAddon(StcAddonAvailable addon)
    {
        final View addonView = getLayoutInflater().inflate(R.layout.addons_item_addon, null);
        if (addon.isPromoted())
            addonView.findViewById(R.id.txtAddonRecommended).setVisibility(View.VISIBLE);

        // Environment.formatBigDecimal receives 2 as its second argument. In right-to-left locales
        // the currency label follows the number, otherwise it precedes it.
        final String addonPriceStr = Environment.formatBigDecimal(BigDecimal.valueOf(addon.getPrice()), 2).toString();
        if (Environment.isRTL(getContext()))
            ((TextView)addonView.findViewById(R.id.txtAddonPrice)).setText(addonPriceStr + " BHD");
        else
            ((TextView)addonView.findViewById(R.id.txtAddonPrice)).setText("BHD " + addonPriceStr);

        if (!addon.isActive())
            ((TextView)addonView.findViewById(R.id.txtAddonTitle)).setText(addon.getDisplayName());
        else
        {
            // Active add-ons are titled through an HTML format string, so the marker it adds is
            // rendered as styled spans.
            final String displayNameHtml = String.format(getString(R.string.addons_available_addons_display_active), addon.getDisplayName());
            ((TextView)addonView.findViewById(R.id.txtAddonTitle)).setText(Environment.fromHtml(displayNameHtml), TextView.BufferType.SPANNABLE);
        }

        addonView.findViewById(R.id.txtAddonTitle).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        // An empty or null validity only hides the subtitle. The text is still set on the next
        // line.
        if (addon.getValidity() == null || addon.getValidity().length() == 0)
            addonView.findViewById(R.id.txtAddonSubtitle).setVisibility(View.GONE);
        ((TextView)addonView.findViewById(R.id.txtAddonSubtitle)).setText(addon.getValidity());
        addonView.findViewById(R.id.txtAddonSubtitle).setTextDirection(!Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);

        ((TextView)addonView.findViewById(R.id.txtAddonAmount)).setText(addon.getIconText());
        addonView.findViewById(R.id.ivAddonArrow).setVisibility(View.VISIBLE);
        // The tag carries the add-on to clickListenerAddon.
        addonView.setTag(addon);
        addonView.setOnClickListener(clickListenerAddon);

        return addonView;
    }

    /**
     * Replaces the add-on list with an empty-state message in llContentDetails and remembers that
     * view so clearContent can detach it.
     */
    private void showNoContent()
    {
        if(isLayoutInflaterInvalid())
            return;

        viewNocontent = getLayoutInflater().inflate(R.layout.addons_view_noaddons, null);
        ((TextView)viewNocontent.findViewById(R.id.txtTitle)).setText(R.string.addons_available_addons_empty_title);
        ((TextView)viewNocontent.findViewById(R.id.txtSubTitle)).setText(R.string.addons_available_addons_empty_desc);

        svAddons.setVisibility(View.GONE);
        llContentDetails.addView(viewNocontent);

        // The filter and sort bar is still shown, so the user can widen the filters and get out of
        // the empty state.
        handler.postDelayed(() -> this.v.findViewById(R.id.clFilterAndSort).setVisibility(View.VISIBLE), 300L);
    }

    /**
     * Opens the filter sheet with the current state and ranges. On confirm, new bounds go only
     * into ranges that exist, the state filter is replaced, and the sections are rebuilt from the
     * cached lists.
     */
    private void showSheetFilter()
    {
        if(getContext() == null)
            return;

        final BottomSheetDialogFilter bottomSheetDialogFilter = new BottomSheetDialogFilter(getContext());
        bottomSheetDialogFilter.loadFilters(this.filter, priceRange, dataRange);
        bottomSheetDialogFilter.display(new BottomSheetDialogFilter.IBottomSheetDialogFilterListener()
        {
            @Override
            public void onConfirmed(Double priceLowerbound, Double priceUpperbound, Double dataLowerbound, Double dataUpperbound, StcAddon.State state)
            {
                if(priceRange != null)
                {
                    priceRange.setSelectedBoundLow(priceLowerbound);
                    priceRange.setSelectedBoundHigh(priceUpperbound);
                }

                if(dataRange != null)
                {
                    dataRange.setSelectedBoundLow(dataLowerbound);
                    dataRange.setSelectedBoundHigh(dataUpperbound);
                }

                filter = state;
                clearContent();
                applySortAndFilter();
            }
        });

        Analytics.with(getContext()).track("ADD - Filter Clicked", new Properties().putValue("event name", "button click" ));
    }

    /**
     * Opens the sort sheet with the current order. The chosen order is stored and the sections are
     * redrawn from the cached lists without reloading.
     */
    private void showSheetSort()
    {
        if(getContext() == null)
            return;

        final BottomSheetDialogSort bottomSheetDialogSort = new BottomSheetDialogSort(getContext());
        bottomSheetDialogSort.loadSort(sort);
        bottomSheetDialogSort.display(sort ->
        {
            this.sort = sort;
            clearContent();
            applySortAndFilter();
        });

        Analytics.with(getContext()).track("ADD - Sort Clicked", new Properties().putValue("event name", "button click" ));
    }

    /**
     * Forwards the loaded account fields plus the tapped add-on to the details screen. It reads
     * addonsCategories, so it relies on a completed load.
     */
    private void addonClick(StcAddonAvailable addon)
    {
        final Intent addonDetailsIntent = new Intent(getActivity(), ActivitySTCAddonDetails.class);
        addonDetailsIntent.putExtra("MSISDN", addonsCategories.msisdn);
        addonDetailsIntent.putExtra("URL_RECHARGE", addonsCategories.urlRecharge);
        addonDetailsIntent.putExtra("APPLICATIONS_ICONS", addonsCategories.applicationsIcons);
        addonDetailsIntent.putExtra("SERVICE_TYPE", addonsCategories.serviceType);
        addonDetailsIntent.putExtra("PREPAID_CURRENT_BALANCE", addonsCategories.prepaidCurrentBalance);
        addonDetailsIntent.putExtra("StcAddon", addon);
        // The request is started on the host activity with request code 2048, so that activity's
        // onActivityResult gets the result.
        getActivity().startActivityForResult(addonDetailsIntent, 2048);

        // The tracking events are sent only while a context is attached.
        if(getContext() != null)
        {
            Analytics.with(getContext()).track("ADD - Add on Clicked", new Properties().putValue("Add on name", addon.getDisplayName()));
            Analytics.with(getContext()).track("Add_On_Viewed");
        }
    }
}
