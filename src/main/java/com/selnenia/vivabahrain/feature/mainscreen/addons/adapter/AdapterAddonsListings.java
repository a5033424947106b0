/*
 * Backs a RecyclerView that shows a filters row followed by addon cards, keeping an unfiltered
 * source list and a displayed working list. Construction and update copy the source into the
 * working list and sort it, and applySort reorders it. applyFilters builds a filtered, sorted copy
 * from the source and then patches the working list toward it with item inserts or removals, so
 * the RecyclerView can animate each change. Clicks on the chips in the filters row toggle Filter
 * objects, redraw the chip, reapply the filters and report an analytics event. The sort mode, the
 * last selected filter and its chip view are adapter state shared by these paths.
 */
package com.selnenia.vivabahrain.feature.mainscreen.addons.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.addons.element.BottomSheetDialogSort;
import com.selnenia.vivabahrain.feature.addons.revamp.model.Filter;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonAvailable;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.CategoryListing;
import com.selnenia.vivabahrain.feature.mainscreen.addons.model.AddonView;
import com.selnenia.vivabahrain.feature.mainscreen.addons.model.EmptyView;
import com.selnenia.vivabahrain.feature.mainscreen.addons.model.FiltersView;
import com.selnenia.vivabahrain.feature.mainscreen.addons.model.RVAddonsItem;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AdapterAddonsListings extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Source list: the same object handed to the constructor, not a copy, so update also rewrites
     * the caller's list. Filters are always recomputed from it.
     */
    private final ArrayList<RVAddonsItem> originalList;
    /**
     * Working list the RecyclerView shows; every position and notify call refers to it. Normally a
     * filters row at index 0 followed by addons, or that row plus an EmptyView when nothing
     * matches.
     */
    private final ArrayList<RVAddonsItem> list;
    /**
     * Receives addon clicks, and is told of every filter chip click before the selection changes.
     */
    private final AddonsListingListener listener;
    private final boolean isForSkeleton;

    /**
     * With exactly one source item, appending the EmptyView and then removing index 0 leaves the
     * working list holding only that EmptyView. Any other size is sorted with the default mode.
     */
    public AdapterAddonsListings(ArrayList<RVAddonsItem> list, AddonsListingListener listener) {
        isForSkeleton = false;
        this.originalList = list;
        this.list = new ArrayList<>(this.originalList);
        if (this.list.size() == 1) {
            this.list.add(new EmptyView());
            this.list.remove(0);
        } else {
            sort(this.list);
        }
        this.listener = listener;
    }

    /**
     * Same setup as the two-argument constructor, plus the isForSkeleton flag.
     */
    public AdapterAddonsListings(boolean isForSkeleton, ArrayList<RVAddonsItem> list, AddonsListingListener listener) {
        this.isForSkeleton = isForSkeleton;
        this.originalList = list;
        this.list = new ArrayList<>(this.originalList);
        if (this.list.size() == 1) {
            this.list.add(new EmptyView());
            this.list.remove(0);
        } else {
            sort(this.list);
        }
        this.listener = listener;
    }

    /**
     * Replaces the source contents and resets the selected filter, its chip view and the sort mode
     * to price high first. It then re-sorts and reapplies whichever filters are marked selected in
     * the new data. The final notifyDataSetChanged redraws everything after any item-level
     * notifications fired by applyFilters.
     */
    public void update(ArrayList<RVAddonsItem> list) {
        this.originalList.clear();
        this.originalList.addAll(list);

        this.list.clear();
        this.list.addAll(list);
        if (this.originalList.size() == 1) {
            this.list.add(new EmptyView());
            this.list.remove(0);
        }

        selectedFilter = null;
        selectedViewFilter = null;
        sort = BottomSheetDialogSort.Sort.PRICE_HIGH_FIRST;

        sort(this.list);
        applyFilters();

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the item's type ordinal, which onCreateViewHolder and onBindViewHolder
        // match against CategoryListing.Type ordinals.
        return list.get(position).getType().ordinal();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == CategoryListing.Type.ADDON.ordinal()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_ms_addons_addon, parent, false);
            return new ViewHolderAddon(view);
        } else if (viewType == CategoryListing.Type.EMPTY.ordinal()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_ms_addons_browse_list_empty, parent, false);
            return new ViewHolderEmpty(view);
        } else {
            // Any view type other than ADDON and EMPTY gets the filters row layout.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_ms_addons_flow_filters, parent, false);
            return new ViewHolderFilter(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        if (viewType == CategoryListing.Type.ADDON.ordinal()) {
            displayAddon((ViewHolderAddon) holder, (AddonView) list.get(position));
        } else if (viewType == CategoryListing.Type.EMPTY.ordinal()) {
            // The empty placeholder has fixed content, so nothing is bound.
            return;
        } else {
            displayFilters((ViewHolderFilter) holder, ((FiltersView) list.get(position)).getFilters());
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Current sort mode, read by the comparator in sort. It starts as price high first, and update
     * resets it to that.
     */
    private BottomSheetDialogSort.Sort sort = BottomSheetDialogSort.Sort.PRICE_HIGH_FIRST;

    /**
     * Only reorders the working list and does not reapply filters. The full data-set change drops
     * per-item animations.
     */
    public void applySort(BottomSheetDialogSort.Sort sort) {
        this.sort = sort;
        sort(list);
        notifyDataSetChanged();
    }

    private void sort(ArrayList<RVAddonsItem> list) {
        // Comparator order: the filters row before everything, then discounted addons, then BTL
        // addons, then the chosen sort key, then display name and icon text, both
        // case-insensitive. Any item that is not a FILTER is cast to AddonView, so a list with
        // more than one element must hold only those two kinds.
        Collections.sort(list, (o1, o2) -> {
            if (o1.getType().equals(RVAddonsItem.Type.FILTER))
                return -1;
            if (o2.getType().equals(RVAddonsItem.Type.FILTER))
                return 2;

            AddonView addonView1 = (AddonView) o1;
            AddonView addonView2 = (AddonView) o2;

            if (addonView1.getAddon().isDiscounted() && !addonView2.getAddon().isDiscounted())
                return -1;
            if (!addonView1.getAddon().isDiscounted() && addonView2.getAddon().isDiscounted())
                return 2;

            if (addonView1.isBtl() && !addonView2.isBtl()) {
                return -1;
            }
            if (!addonView1.isBtl() && addonView2.isBtl()) {
                return 2;
            }

            int comparison;
            switch (sort) {
                case POPULARITY_HIGH_FIRST:
                    comparison = Double.compare(addonView2.getAddon().getPopularity(), addonView1.getAddon().getPopularity());
                    break;
                case POPULARITY_LOW_FIRST:
                    comparison = Double.compare(addonView1.getAddon().getPopularity(), addonView2.getAddon().getPopularity());
                    break;
                case PRICE_HIGH_FIRST:
                    // Arguments are swapped for descending order. For prices 10 and 5,
                    // Double.compare(5, 10) returns -1, so the item priced 10 comes first.
                    comparison = Double.compare(addonView2.getAddon().getPrice(), addonView1.getAddon().getPrice());
                    break;
                // Any other Sort value orders by price ascending.
                default:
                    comparison = Double.compare(addonView1.getAddon().getPrice(), addonView2.getAddon().getPrice());
                    break;
            }

            // Ties on the sort key fall back to name and then to icon text, so equal-priced addons
            // get a fixed order.
            if (comparison == 0) {
                Comparator<String> comparator = String.CASE_INSENSITIVE_ORDER;
                comparison = comparator.compare(addonView1.getAddon().getDisplayName(), addonView2.getAddon().getDisplayName());
                if (comparison == 0) {
                    comparison = String.CASE_INSENSITIVE_ORDER.compare(addonView1.getAddon().getIconText(), addonView2.getAddon().getIconText());
                }
            }

            return comparison;
        });
    }

    /**
     * NONE means no recurrence filter is selected and, like ALL, keeps both recurrent and one-time
     * addons. ROAMING sends filtering to tag and country matching.
     */
    private enum FilterType {
        NONE, ALL, RECURRING, ONE_TIME, ROAMING
    }

    /**
     * The last filter found selected by applyFilters or chosen by a click, and the chip view
     * showing it. onFilterClicked uses them to deselect the previous choice.
     */
    private Filter selectedFilter = null;
    private View selectedViewFilter = null;

    /**
     * Reads the selected filters from the filters row at index 0 and returns how many addons
     * remain after filtering. It returns 0 when the list is empty or does not start with a filters
     * row. Filters are scanned in order: a recurring and a one-time selection seen back to back
     * combine into ALL. Any other selected type switches to ROAMING and is collected, and a later
     * recurring or one-time filter overrides ROAMING. The collected tag and country filters are
     * used only when the scan ends on ROAMING.
     */
    public int applyFilters() {
        FilterType filterType = FilterType.NONE;
        ArrayList<Filter> filters = new ArrayList<>();
        if (list.isEmpty())
            return 0;
        if (list.get(0) instanceof FiltersView) {
            for (Filter filter : ((FiltersView) list.get(0)).getFilters()) {
                if (filter.isSelected()) {
                    selectedFilter = filter;
                    if (filter.getType().equals(Filter.Type.RECURRING)) {
                        if (filterType.equals(FilterType.ONE_TIME)) {
                            filterType = FilterType.ALL;
                        } else {
                            filterType = FilterType.RECURRING;
                        }
                    } else if (filter.getType().equals(Filter.Type.ONE_TIME)) {
                        if (filterType.equals(FilterType.RECURRING)) {
                            filterType = FilterType.ALL;
                        } else {
                            filterType = FilterType.ONE_TIME;
                        }
                    } else {
                        filterType = FilterType.ROAMING;
                        filters.add(filter);
                    }
                }
            }
            if (filterType.equals(FilterType.ROAMING))
                return filter(filters);
            return filter(filterType);
        }
        return 0;
    }

    private int filter(FilterType filterType) {
        ArrayList<RVAddonsItem> filteredList = getFilteredList(filterType);
        // A filtered list of size 1 holds only the filters row, so the working list becomes that
        // row plus an EmptyView.
        if (filteredList.size() == 1) {
            showNoAddons(filteredList);
            return 0;
        }
        // A filtered list at least as large as the shown list needs inserts; a smaller one needs
        // removals. Example: with a row plus 5 addons shown, 3 of them recurring, selecting
        // RECURRING gives a filtered size of 4 against 6, so 2 addons are removed and 3 is
        // returned.
        if (filteredList.size() >= this.list.size()) {
            addAddons(filteredList);
        } else {
            removeAddons(filteredList);
        }
        // The returned count excludes the filters row at index 0.
        return filteredList.size() - 1;
    }

    /**
     * Same diffing as the recurrence overload, but the list comes from tag and country matching.
     */
    private int filter(ArrayList<Filter> filters) {
        ArrayList<RVAddonsItem> filteredList = getFilteredList(filters);
        if (filteredList.size() == 1) {
            showNoAddons(filteredList);
            return 0;
        }
        if (filteredList.size() >= this.list.size()) {
            addAddons(filteredList);
        } else {
            removeAddons(filteredList);
        }
        return filteredList.size() - 1;
    }

    private void showNoAddons(ArrayList<RVAddonsItem> filteredList) {
        list.clear();
        // The filters row stays at index 0 above the placeholder.
        list.add(filteredList.get(0));
        list.add(new EmptyView());

        notifyDataSetChanged();
    }

    private void addAddons(ArrayList<RVAddonsItem> filteredList) {
        // Drops the EmptyView left by showNoAddons before inserting, so indexes line up with the
        // filtered list.
        if (list.size() > 1 && list.get(1) instanceof EmptyView) {
            list.remove(list.get(1));
            notifyItemRemoved(1);
        }
        for (RVAddonsItem item : filteredList) {
            if (item.getType().equals(RVAddonsItem.Type.FILTER))
                continue;
            if (!list.contains(item)) {
                // Each missing item is inserted at its index in the sorted filtered list, in
                // ascending order. This rebuilds that order as long as the items already shown
                // keep the same relative order. The filters row is skipped because it is already
                // at index 0.
                list.add(filteredList.indexOf(item), item);
                notifyItemInserted(filteredList.indexOf(item));
            }
        }
    }

    private void removeAddons(ArrayList<RVAddonsItem> filteredList) {
        // Removals are collected first, because removing from list while a for-each loop iterates
        // it would throw ConcurrentModificationException.
        ArrayList<RVAddonsItem> listToRemove = new ArrayList<>();
        for (RVAddonsItem item : list) {
            if (item.getType().equals(RVAddonsItem.Type.FILTER))
                continue;
            if (!filteredList.contains(item)) {
                listToRemove.add(item);
            }
        }
        for (RVAddonsItem item : listToRemove) {
            // The index is taken before the removal, so the notification points at the slot the
            // item occupied.
            int i = list.indexOf(item);
            list.remove(item);
            notifyItemRemoved(i);
        }
    }

    private ArrayList<RVAddonsItem> getFilteredList(FilterType filterType) {
        // Works on a sorted copy of the source, so the result is in display order whatever is
        // currently shown.
        ArrayList<RVAddonsItem> brokenList = new ArrayList<>(originalList);
        sort(brokenList);

        ArrayList<RVAddonsItem> listToRemove = new ArrayList<>();
        for (RVAddonsItem item : brokenList) {
            if (item.getType().equals(RVAddonsItem.Type.FILTER))
                continue;
            AddonView addon = (AddonView) item;
            // RECURRENT addons are dropped only for ONE_TIME and ONETIME addons only for
            // RECURRING, so NONE and ALL keep both. Addons with any other recurrent state are
            // always removed.
            switch (addon.getAddon().getRecurrentState()) {
                case RECURRENT:
                    if (filterType.equals(FilterType.ONE_TIME)) {
                        listToRemove.add(item);
                    }
                    break;
                case ONETIME:
                    if (filterType.equals(FilterType.RECURRING)) {
                        listToRemove.add(item);
                    }
                    break;
                default:
                    listToRemove.add(item);
                    break;
            }
        }

        brokenList.removeAll(listToRemove);

        return brokenList;
    }

    private ArrayList<RVAddonsItem> getFilteredList(ArrayList<Filter> filters) {
        // An addon is kept when it matches at least one filter. A TAG filter matches if the
        // addon's tag values contain the filter's tag value; a COUNTRY filter matches if its name
        // equals one of the addon's countries, ignoring case. Items that are not addons, such as
        // the filters row, are always kept.
        ArrayList<RVAddonsItem> brokenList = new ArrayList<>();

        for (RVAddonsItem item : originalList) {
            if (item.getType().equals(RVAddonsItem.Type.ADDON)) {
                for (Filter filter : filters) {
                    if (filter.getType().equals(Filter.Type.TAG)) {
                        if (((AddonView) item).getAddon().getTagValues().contains(filter.getTagValue())) {
                            // The contains check prevents duplicates when a country match is
                            // followed by another matching filter, because the country break only
                            // ends the inner country loop.
                            if (!brokenList.contains(item)) {
                                brokenList.add(item);
                            }
                            // Stops checking further filters once this addon is accepted by a tag.
                            break;
                        }
                    } else if (filter.getType().equals(Filter.Type.COUNTRY)) {
                        for (String country : ((AddonView) item).getAddon().getCountriesFilter()) {
                            if (filter.getName().equalsIgnoreCase(country)) {
                                if (!brokenList.contains(item)) {
                                    brokenList.add(item);
                                }
                                break;
                            }
                        }
                    }
                }
            } else {
                brokenList.add(item);
            }
        }

        // Sorting puts the filters row first and the addons in display order for the diff.
        sort(brokenList);

        return brokenList;
    }

    private void displayAddon(ViewHolderAddon vh, AddonView addonView) {
        Context context = vh.itemView.getContext();

        if (context == null) {
            return;
        }

        StcAddonAvailable addon = addonView.getAddon();

        // Every toggled view is reset first, because a recycled holder keeps the visibility set
        // for the addon it showed before.
        vh.txtAddonTag.setVisibility(View.GONE);
        vh.ivAddonTag.setVisibility(View.GONE);
        vh.txtAddonPrice.setVisibility(View.VISIBLE);
        vh.txtAddonPriceDiscounted.setVisibility(View.GONE);
        vh.txtAddonPriceOld.setVisibility(View.INVISIBLE);
        vh.viewAddonPriceBarred.setVisibility(View.GONE);
        vh.txtAddonLimitedTimeTag.setVisibility(View.GONE);
        vh.txtAddonRecommendedTag.setVisibility(View.GONE);
        vh.txtAddonMostPopularTag.setVisibility(View.GONE);
        vh.txtAddonExclusiveForYouTag.setVisibility(View.GONE);

        // At most one badge shows, in priority order: exclusive (BTL), recommended (promoted),
        // most popular (popularity above 0), then a configured custom tag.
        if (addonView.isBtl()) {
            vh.txtAddonExclusiveForYouTag.setVisibility(View.VISIBLE);
        } else if (addon.isPromoted()) {
            vh.txtAddonRecommendedTag.setVisibility(View.VISIBLE);
        } else if (addonView.getAddon().getPopularity() > 0) {
            vh.txtAddonMostPopularTag.setVisibility(View.VISIBLE);
        } else if (addon.isTagConfigured()) {
            vh.txtAddonTag.setVisibility(View.VISIBLE);
            vh.txtAddonTag.setText(addon.getTagText());
        }

        String addonPrice;
        // A price of exactly 0 shows the free label. Otherwise trailing zeros are stripped before
        // Environment.formatBigDecimal and the price format string are applied; for example 5.0
        // becomes 5.
        if (addon.getPrice() == 0) {
            addonPrice = context.getString(R.string.addons_addon_price_free);
        } else {
            addonPrice = String.format(context.getString(R.string.addons_addon_price), Environment.formatBigDecimal(BigDecimal.valueOf(addon.getPrice()).stripTrailingZeros(), 0).toPlainString());
        }
        vh.txtAddonPrice.setText(addonPrice);

        // A discount replaces the badge chosen above with the limited-time tag. It shows the
        // regular price as the old, barred price with the discounted price beside it. The main
        // price goes INVISIBLE rather than GONE, so it keeps its layout space.
        if (addonView.getAddon().isDiscounted()) {
            vh.txtAddonPrice.setVisibility(View.INVISIBLE);
            vh.txtAddonLimitedTimeTag.setVisibility(View.VISIBLE);
            vh.txtAddonRecommendedTag.setVisibility(View.GONE);
            vh.txtAddonMostPopularTag.setVisibility(View.GONE);
            vh.txtAddonExclusiveForYouTag.setVisibility(View.GONE);
            vh.txtAddonPriceDiscounted.setVisibility(View.VISIBLE);
            vh.viewAddonPriceBarred.setVisibility(View.VISIBLE);
            vh.txtAddonPriceOld.setVisibility(View.VISIBLE);
            vh.txtAddonPriceOld.setText(addonPrice);
            String addonPriceDiscounted;
            if (addon.getDiscountedPrice() == 0) {
                addonPriceDiscounted = context.getString(R.string.addons_addon_price_free);
            } else {
                addonPriceDiscounted = String.format(context.getString(R.string.addons_addon_price), Environment.formatBigDecimal(BigDecimal.valueOf(addon.getDiscountedPrice()).stripTrailingZeros(), 0).toPlainString());
            }
            vh.txtAddonPriceDiscounted.setText(addonPriceDiscounted);
        }

        vh.txtAddonLabel.setText(addon.getIconText());
        // Shows either the icon-font glyph or the plain icon text, never both.
        if (addon.hasIconFontText()) {
            vh.txtAddonLabel.setVisibility(View.GONE);
            vh.txtAddonFontLabel.setVisibility(View.VISIBLE);
            vh.txtAddonFontLabel.setText(Environment.getFontIconCode(addon.getIconFontText()));
        } else {
            vh.txtAddonLabel.setVisibility(View.VISIBLE);
            vh.txtAddonFontLabel.setVisibility(View.GONE);
            vh.txtAddonLabel.setText(addon.getIconText());
        }

        vh.txtAddonName.setText(addon.getDisplayName());

        String period = addon.getValidityText(context.getString(R.string.addons_addon_recurring), "");
        vh.txtAddonPeriod.setText(period);

        vh.txtAddonActive.setVisibility(View.GONE);

        // The addon rides on the click view's tag, and the listener set in ViewHolderAddon reads
        // it back.
        vh.llClick.setTag(addon);
    }

    private void displayFilters(ViewHolderFilter vh, ArrayList<Filter> filters) {

        drawFilters(vh, filters);

    }

    /**
     * Rebuilds the chips from scratch on every bind, because a recycled row may still hold chips
     * from an earlier bind.
     */
    private void drawFilters(ViewHolderFilter vh, ArrayList<Filter> filters) {
        LayoutInflater layoutInflater = LayoutInflater.from(vh.clAddonFilter.getContext());
        clearFlowChildren(vh);
        vh.viewFilters.clear();
        for (Filter filter : filters) {
            View view = layoutInflater.inflate(R.layout.view_addons_filter_item, vh.clAddonFilter, false);
            // Flow references its members by id, so each inflated chip needs a unique generated
            // id.
            view.setId(View.generateViewId());
            ((TextView) view.findViewById(R.id.txtFilter)).setText(filter.getTitle());
            if (filter.hasIcon()) {
                ((ImageView) view.findViewById(R.id.ivFilterIcon)).setImageResource(filter.getIconResId());
            } else {
                view.findViewById(R.id.ivFilterIcon).setVisibility(View.GONE);
            }
            // Tag chain used by clickListenerFilter: the click area's tag is the chip view, and
            // the chip view's tag is its Filter.
            view.setTag(filter);
            view.findViewById(R.id.llClick).setTag(view);
            view.findViewById(R.id.llClick).setOnClickListener(clickListenerFilter);

            // The chip must be a child of the ConstraintLayout before Flow can lay it out, and
            // adding it to the Flow registers its id.
            vh.clAddonFilter.addView(view);
            vh.flowLayout.addView(view);

            vh.viewFilters.add(view);

            displayFilter(view, filter);
        }
    }

    private void clearFlowChildren(ViewHolderFilter vh) {
        // Removes each chip view the Flow references from the Flow's parent, then empties the
        // reference list so no stale ids remain.
        for (int id : vh.flowLayout.getReferencedIds()) {
            View view = vh.itemView.findViewById(id);
            ((ViewGroup) vh.flowLayout.getParent()).removeView(view);
        }
        vh.flowLayout.setReferencedIds(new int[0]);
    }

    public interface AddonsListingListener {
        void onAddonClick(StcAddonAvailable addon);

        void onFilterClicked();
    }

    /**
     * A selected chip shows the remove icon and the selected background and becomes
     * selectedViewFilter. An unselected chip hides the icon with INVISIBLE, so the icon's space is
     * kept.
     */
    private void displayFilter(View view, Filter filter) {
        if (filter.isSelected()) {
            view.findViewById(R.id.ivFilterRemove).setVisibility(View.VISIBLE);
            view.findViewById(R.id.clAddonFilterContent).setBackgroundResource(R.drawable.shape_addons_selectable_selected);
            selectedViewFilter = view;
        } else {
            view.findViewById(R.id.ivFilterRemove).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.clAddonFilterContent).setBackgroundResource(R.drawable.shape_selectable_not_selected);
        }
    }

    /**
     * Unwraps the tag chain set in drawFilters to get the chip view and its Filter.
     */
    private final View.OnClickListener clickListenerFilter = view -> onFilterClicked((View) view.getTag(), (Filter) (((View) view.getTag()).getTag()));

    private void onFilterClicked(View view, Filter filter) {
        if (listener != null) {
            listener.onFilterClicked();
        }

        // Clicking an unselected filter while a different one is selected switches the selection
        // in two passes. First the old filter is deselected and redrawn and the filters are
        // reapplied. Then this method runs again with selectedFilter equal to the clicked filter,
        // so the else branch selects it. The second pass is posted 50 ms later on the main looper
        // when addons remained after the first pass, and runs at once when none did. The listener
        // is notified on both passes.
        if (!filter.isSelected() && selectedFilter != null && selectedFilter != filter && selectedFilter.isSelected()) {
            // Deselect the previous filter first, then select the clicked one
            selectedFilter.setSelected(false);
            if (selectedViewFilter != null) {
                displayFilter(selectedViewFilter, selectedFilter);
            }
            int numOfAddons = applyFilters();
            selectedFilter = filter;
            selectedViewFilter = view;
            if (numOfAddons > 0) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> onFilterClicked(view, filter), 50);
            } else {
                onFilterClicked(view, filter);
            }
        } else {
            // Toggles the clicked filter, so clicking a selected chip clears it and reapplies the
            // filters without it.
            filter.setSelected(!filter.isSelected());
            displayFilter(view, filter);
            applyFilters();
            // Analytics are sent only when a filter becomes selected. The label is its tag value
            // when that is non-empty, and its code otherwise.
            if (view.getContext() != null && filter.isSelected()) {
                Analytics.with(view.getContext())
                        .track("AO - Category filter toggled", new Properties().putValue("Label", filter.getTagValue() != null && !filter.getTagValue().isEmpty() ? filter.getTagValue() : filter.getCode()));
            }
        }
    }

    /**
     * Holds the filters row: the ConstraintLayout root that parents the chips, its Flow helper,
     * and the chip views drawn in the last bind.
     */
    private static class ViewHolderFilter extends RecyclerView.ViewHolder {
        private final ConstraintLayout clAddonFilter;
        private final Flow flowLayout;
        private final ArrayList<View> viewFilters = new ArrayList<>();

        private ViewHolderFilter(View itemView) {
            super(itemView);
            clAddonFilter = (ConstraintLayout) itemView;
            flowLayout = clAddonFilter.findViewById(R.id.flowLayout);
        }

        private boolean isReady() {
            return !viewFilters.isEmpty();
        }
    }

    /**
     * Non-static, so its click listener can reach the adapter's listener.
     */
    private class ViewHolderAddon extends RecyclerView.ViewHolder {
        private final TextView txtAddonLabel;
        private final TextView txtAddonFontLabel;
        private final TextView txtAddonName;
        private final TextView txtAddonPrice;
        private final TextView txtAddonPriceDiscounted;
        private final TextView txtAddonPriceOld;
        private final View viewAddonPriceBarred;
        private final TextView txtAddonTag;
        private final View ivAddonTag;
        private final View txtAddonRecommendedTag;
        private final View txtAddonLimitedTimeTag;
        private final View txtAddonMostPopularTag;
        private final View txtAddonExclusiveForYouTag;
        private final TextView txtAddonPeriod;
        private final View txtAddonActive;
        private final View llClick;

        private ViewHolderAddon(@NonNull View itemView) {
            super(itemView);

            txtAddonLabel = itemView.findViewById(R.id.txtAddonLabel);
            txtAddonFontLabel = itemView.findViewById(R.id.txtAddonFontLabel);
            txtAddonName = itemView.findViewById(R.id.txtAddonName);
            txtAddonPrice = itemView.findViewById(R.id.txtAddonPrice);
            txtAddonPriceDiscounted = itemView.findViewById(R.id.txtAddonPriceDiscounted);
            txtAddonPriceOld = itemView.findViewById(R.id.txtAddonPriceOld);
            viewAddonPriceBarred = itemView.findViewById(R.id.viewAddonPriceBarred);
            txtAddonTag = itemView.findViewById(R.id.txtAddonTag);
            ivAddonTag = itemView.findViewById(R.id.ivAddonTag);
            txtAddonRecommendedTag = itemView.findViewById(R.id.txtAddonRecommendedTag);
            txtAddonLimitedTimeTag = itemView.findViewById(R.id.txtAddonLimitedTimeTag);
            txtAddonMostPopularTag = itemView.findViewById(R.id.txtAddonMostPopularTag);
            txtAddonExclusiveForYouTag = itemView.findViewById(R.id.txtAddonExclusiveForYouTag);
            txtAddonPeriod = itemView.findViewById(R.id.txtAddonPeriod);
            txtAddonActive = itemView.findViewById(R.id.txtAddonActive);
            llClick = itemView.findViewById(R.id.llClick);
            // The click handler is set once per holder and reads the addon from the tag that
            // displayAddon refreshes on each bind.
            llClick.setOnClickListener(v -> listener.onAddonClick((StcAddonAvailable) v.getTag()));

        }
    }

    private static class ViewHolderEmpty extends RecyclerView.ViewHolder {
        private ViewHolderEmpty(@NonNull View itemView) {
            super(itemView);
        }
    }
}
