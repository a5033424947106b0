/*
 * Backs a RecyclerView for one add-on category. Row 0 is expected to be the filter row (a
 * CategoryFilter) whose chips are laid out by a ConstraintLayout Flow; add-on rows follow, and an
 * empty-state row is added when no add-on is left. Two lists are kept: originalList is the
 * unfiltered source and list is what the adapter shows. Tapping a chip flips its Filter selection,
 * and applyFilters then builds a sorted, filtered copy of originalList and reconciles list with it
 * using item-level insert and remove notifications. applySort sets the order used both by the
 * shown list and by every later filter pass.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.adapter;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.addons.element.BottomSheetDialogSort;
import com.selnenia.vivabahrain.feature.addons.revamp.model.CategoryAddon;
import com.selnenia.vivabahrain.feature.addons.revamp.model.CategoryEmpty;
import com.selnenia.vivabahrain.feature.addons.revamp.model.CategoryFilter;
import com.selnenia.vivabahrain.feature.addons.revamp.model.Filter;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonAvailable;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.CategoryListing;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

public class AdapterAddonsCategoryListing extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Unfiltered source for every filter pass; it is the caller's list reference itself, not a
     * copy, and nothing here modifies it.
     */
    private final ArrayList<CategoryListing> originalList;
    /**
     * Rows currently shown. Sorting, filtering and showNoAddons change it in place, and
     * applyFilters assumes index 0 is the CategoryFilter row.
     */
    private final ArrayList<CategoryListing> list;
    private final CategoryListingListener listener;
    private final boolean isForSkeleton;
    /**
     * Last filter that applyFilters found selected, or the one set by onFilterClicked;
     * onFilterClicked uses it to keep at most one filter selected.
     */
    private Filter selectedFilter = null;
    /**
     * Chip view last drawn as selected, kept so it can be redrawn when its filter is cleared by a
     * tap on another chip.
     */
    private View selectedViewFilter = null;
    private BottomSheetDialogSort.Sort sort = BottomSheetDialogSort.Sort.PRICE_HIGH_FIRST;

    public AdapterAddonsCategoryListing(ArrayList<CategoryListing> list, CategoryListingListener listener) {
        this.isForSkeleton = false;
        this.originalList = list;
        this.list = new ArrayList<>(list);
        // A one-entry list is taken to hold only the filter row, so the empty-state row is
        // appended to show that there are no add-ons.
        if(list.size() == 1){
            this.list.add(new CategoryEmpty());
        }
        this.listener = listener;
    }

    /**
     * Same set-up as the other constructor, but it also records isForSkeleton.
     */
    public AdapterAddonsCategoryListing(boolean isForSkeleton, ArrayList<CategoryListing> list, CategoryListingListener listener) {
        this.isForSkeleton = isForSkeleton;
        this.originalList = list;
        this.list = new ArrayList<>(list);
        if(list.size() == 1){
            this.list.add(new CategoryEmpty());
        }
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // View types are CategoryListing.Type ordinals, and onCreateViewHolder and
        // onBindViewHolder test against the same ordinals.
        return list.get(position).getType().ordinal();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == CategoryListing.Type.ADDON.ordinal()){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_addons_addon, parent, false);

            return new ViewHolderAddon(view);
        } else if(viewType == CategoryListing.Type.EMPTY.ordinal()) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_addons_category_listing_empty, parent, false);

            return new ViewHolderEmpty(view);
        }
        else {
            // Any type other than ADDON and EMPTY gets the filter layout and holder.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_addons_filter, parent, false);

            return new ViewHolderFilter(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == CategoryListing.Type.ADDON.ordinal()) {
            displayAddon((ViewHolderAddon) holder, (CategoryAddon) list.get(position));
        } else if (viewType == CategoryListing.Type.EMPTY.ordinal()) {
            //nothing to display
        } else {
            // The filter row's chips are built from its Filter list on the first bind and only
            // restyled on later binds.
            displayFilters((ViewHolderFilter) holder, ((CategoryFilter) list.get(position)).getFilters());
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Sorts the shown rows in place and redraws all of them. The stored order also applies to
     * later filter passes, which sort their own copies.
     */
    public void applySort(BottomSheetDialogSort.Sort sort){
       this.sort = sort;
       sort(list);
       notifyDataSetChanged();
    }

    private void sort(ArrayList<CategoryListing> categoryAddons) {
        // The order is: filter rows first, then btl add-ons before the others, then the chosen
        // sort key, then display name and icon text, both compared ignoring case. A positive
        // result is returned as 2, and Collections.sort uses only the sign. Example: with
        // PRICE_HIGH_FIRST and prices 5 and 10, Double.compare(10, 5) gives 1, so the 10 item
        // comes first.
        Collections.sort(categoryAddons, (left, right) -> {

            if(left.getType().equals(CategoryListing.Type.FILTER)){
                return -1;
            } else if(right.getType().equals(CategoryListing.Type.FILTER)){
                return 2;
            }

            CategoryAddon categoryAddonLeft = (CategoryAddon) left;
            CategoryAddon categoryAddonRight = (CategoryAddon) right;
            if (categoryAddonLeft.isBtl() && !categoryAddonRight.isBtl()) {
                return -1;
            } else if (!categoryAddonLeft.isBtl() && categoryAddonRight.isBtl()) {
                return 2;
            }

            int result;
            switch (sort) {
                case PRICE_HIGH_FIRST:
                    result = Double.compare(categoryAddonRight.getAddon().getPrice(), categoryAddonLeft.getAddon().getPrice());
                    break;
                case POPULARITY_HIGH_FIRST:
                    result = Double.compare(categoryAddonRight.getAddon().getPopularity(), categoryAddonLeft.getAddon().getPopularity());
                    break;
                case POPULARITY_LOW_FIRST:
                    result = Double.compare(categoryAddonLeft.getAddon().getPopularity(), categoryAddonRight.getAddon().getPopularity());
                    break;
                default:
                    // Any other sort value ends up here and orders by ascending price.
                    result = Double.compare(categoryAddonLeft.getAddon().getPrice(), categoryAddonRight.getAddon().getPrice());
                    break;
            }
            // Equal keys fall back to display name, then icon text, so rows with the same price or
            // popularity still get a fixed order.
            if (result == 0) {
                result = String.CASE_INSENSITIVE_ORDER.compare(categoryAddonLeft.getAddon().getDisplayName(), categoryAddonRight.getAddon().getDisplayName());
                if (result == 0) {
                    result = String.CASE_INSENSITIVE_ORDER.compare(categoryAddonLeft.getAddon().getIconText(), categoryAddonRight.getAddon().getIconText());
                }
            }
            return result;
        });
    }

    /**
     * Reads the selection state of the chips in row 0 and folds it into one FilterType. With none
     * selected the type stays NONE; RECURRING and ONE_TIME together give ALL; a selected filter of
     * any other type sets ROAMING and is collected in roamingFilter. Returns the number of add-on
     * rows now shown, or 0 when only the empty state remains. Example: only a RECURRING chip
     * selected gives FilterType.RECURRING, so one-time add-ons are removed.
     */
    public int applyFilters() {

        FilterType type = FilterType.NONE;
        ArrayList<Filter> roamingFilter = new ArrayList<>();
        for (Filter filter : ((CategoryFilter) list.get(0)).getFilters()) {
            if (filter.isSelected()) {
                // When several filters are selected, the last one in chip order is the one
                // remembered.
                selectedFilter = filter;
                if (filter.getType().equals(Filter.Type.RECURRING)) {
                    if (type.equals(FilterType.ONE_TIME)) {
                        type = FilterType.ALL;
                    } else {
                        type = FilterType.RECURRING;
                    }
                } else if (filter.getType().equals(Filter.Type.ONE_TIME)) {
                    if (type.equals(FilterType.RECURRING)) {
                        type = FilterType.ALL;
                    } else {
                        type = FilterType.ONE_TIME;
                    }
                } else {
                    type = FilterType.ROAMING;
                    roamingFilter.add(filter);
                }
            }
        }

        int itemCount = 0;
        // A ROAMING result matches by tag or country. Every other result, NONE included, filters
        // by recurrence.
        if (type.equals(FilterType.ROAMING)) {
            itemCount = filter(roamingFilter);
        }else {
            itemCount = filter(type);
        }
        return itemCount;
    }

    /**
     * Reconciles the shown list with the filtered one. If only the filter row is left, the empty
     * state is shown. A result at least as long as the current list inserts the rows that are
     * missing, and a shorter result removes the rows it lacks. Returns the add-on count, the size
     * minus the filter row. Example: a newList of 4 against a list of 6 takes the removal path and
     * returns 3.
     */
    private int filter(FilterType type){
        ArrayList<CategoryListing> newList = getFilteredList(type);
        if (newList.size() == 1) { //only filters
            showNoAddons(newList);
            return 0;
        } else if (newList.size() >= list.size()) {
            addAddons(newList);
        } else { //newList.size() < list.size
            removeAddons(newList);
        }
        return newList.size() - 1;
    }

    /**
     * Same reconciliation as filter(FilterType), but fed by the tag and country match.
     */
    private int filter(ArrayList<Filter> filters){
        ArrayList<CategoryListing> newList = getFilteredList(filters);
        if (newList.size() == 1) { //only filters
            showNoAddons(newList);
            return 0;
        } else if (newList.size() >= list.size()) {
            addAddons(newList);
        } else { //newList.size() < list.size
            removeAddons(newList);
        }
        return newList.size() - 1;
    }

    /**
     * Resets the list to the filter row plus the empty-state row and redraws everything, because
     * both the row count and the row types change.
     */
    private void showNoAddons(ArrayList<CategoryListing> newList) {
        list.clear();
        list.add(newList.get(0));
        list.add(new CategoryEmpty());
        notifyDataSetChanged();
    }

    private void addAddons(ArrayList<CategoryListing> newList) {
        // The empty-state row is dropped first so that insert positions line up with newList,
        // where index 0 is the filter row.
        if (list.size() > 1 && list.get(1) instanceof CategoryEmpty) { //remove no addons
            list.remove(list.get(1));
            notifyItemRemoved(1);
        }
        for (CategoryListing categoryListing : newList) {
            if (categoryListing.getType().equals(CategoryListing.Type.FILTER)) {
                continue;
            }
            if (!list.contains(categoryListing)) {
                // Each missing row is inserted at its index in newList, so the shown order follows
                // the sorted filtered list; rows already present stay where they are. Example: a
                // row at newList index 3 goes in at position 3 and is reported by
                // notifyItemInserted(3).
                list.add(newList.indexOf(categoryListing), categoryListing);
                notifyItemInserted(newList.indexOf(categoryListing));
            }
        }
    }

    private void removeAddons(ArrayList<CategoryListing> newList){
        // Rows are collected first and removed afterwards, because removing from list while
        // iterating it would throw ConcurrentModificationException.
        ArrayList<CategoryListing> toRemove = new ArrayList<>();
        for (CategoryListing categoryListing : list) {
            if (categoryListing.getType().equals(CategoryListing.Type.FILTER)) {
                continue;
            }
            if (newList.contains(categoryListing)) {
                continue;
            }
            toRemove.add(categoryListing);
        }
        for (CategoryListing categoryListing : toRemove) {
            // The index is read before removal so that notifyItemRemoved reports the position the
            // row had.
            int index = list.indexOf(categoryListing);
            list.remove(categoryListing);
            notifyItemRemoved(index);
        }
    }

    /**
     * Copies and sorts originalList, then drops add-ons by recurrence. RECURRENT add-ons are
     * dropped only for ONE_TIME, ONETIME add-ons only for RECURRING, and any other recurrent state
     * is always dropped. For NONE and ALL, both recurrent and one-time add-ons stay.
     */
    private ArrayList<CategoryListing> getFilteredList(FilterType type){
        ArrayList<CategoryListing> newList = new ArrayList<>(originalList);
        sort(newList);
        ArrayList<CategoryListing> toRemove = new ArrayList<>();
        for (CategoryListing categoryListing : newList) {
            if (categoryListing.getType().equals(CategoryListing.Type.FILTER)) {
                continue;
            }

            switch (((CategoryAddon) categoryListing).getAddon().getRecurrentState()) {
                case RECURRENT:
                    if (type.equals(FilterType.ONE_TIME)) {
                        toRemove.add(categoryListing);
                    }
                    break;
                case ONETIME:
                    if (type.equals(FilterType.RECURRING)) {
                        toRemove.add(categoryListing);
                    }
                    break;
                default:
                    toRemove.add(categoryListing);
                    break;
            }
        }
        newList.removeAll(toRemove);
        return newList;
    }

    /**
     * Keeps add-ons that match any of the given filters. A TAG filter matches when the add-on's
     * tag values contain its tag value; a COUNTRY filter matches when its name equals one of the
     * add-on's countries, ignoring case; other filter types match nothing. Rows that are not
     * add-ons, such as the filter row, always pass. The contains checks stop an add-on matched by
     * several filters from being added twice, and the result is sorted like the shown list.
     */
    private ArrayList<CategoryListing> getFilteredList(ArrayList<Filter> filters) {
        ArrayList<CategoryListing> newList = new ArrayList<>();
        for (CategoryListing listing : originalList) {
            if(listing.getType().equals(CategoryListing.Type.ADDON)) {
                for (Filter filter : filters) {
                    if (filter.getType().equals(Filter.Type.TAG)) {
                        if (((CategoryAddon) listing).getAddon().getTagValues().contains(filter.getTagValue())) {
                            if (!newList.contains(listing)) {
                                newList.add(listing);
                            }
                            break;
                        }
                    } else if(filter.getType().equals(Filter.Type.COUNTRY)){
                        for (String countryValue : ((CategoryAddon) listing).getAddon().getCountriesFilter()) {
                            if (filter.getName().equalsIgnoreCase(countryValue)) {
                                if (!newList.contains(listing)) {
                                    newList.add(listing);
                                }
                                break;
                            }
                        }
                    }
                }
            } else {
                newList.add(listing);
            }
        }
        sort(newList);
        return newList;
    }


    /**
     * Holders are recycled between rows, so every piece of state set here (background, tag
     * visibility, top margins) is reset before it is applied for this add-on.
     */
    private void displayAddon(ViewHolderAddon holder, CategoryAddon categoryAddon) {
        Context context = holder.itemView.getContext();
        if (context == null) {
            return;
        }

        StcAddonAvailable addon = categoryAddon.getAddon();

        if(categoryAddon.isBtl()){
            holder.itemView.setBackgroundResource(R.color.light_theme_transparent);
        } else {
            holder.itemView.setBackground(null);
        }
        
        // The tag starts hidden and both top margins start at generic_8; each branch below that
        // shows a tag sets the label's top margin to 0.
        holder.txtAddonTag.setVisibility(View.GONE);
        ConstraintLayout.LayoutParams paramsAddonLabel = (ConstraintLayout.LayoutParams) holder.llAddonLabel.getLayoutParams();
        ConstraintLayout.LayoutParams paramsTag = (ConstraintLayout.LayoutParams) holder.txtAddonTag.getLayoutParams();
        paramsAddonLabel.topMargin = (int) context.getResources().getDimension(R.dimen.generic_8);
        paramsTag.topMargin = (int) context.getResources().getDimension(R.dimen.generic_8);
        holder.txtAddonTag.setLayoutParams(paramsTag);
        // Only one tag is shown, in this order of priority: a configured tag, then popular
        // (popularity above 0), then recommended (promoted).
        if (addon.isTagConfigured()) {
            holder.txtAddonTag.setText(addon.getTagText());
            holder.txtAddonTag.setBackgroundResource(R.drawable.shape_addons_addon_tag_bg);
            // The tag background is tinted with the add-on's colour string. Color.parseColor
            // throws IllegalArgumentException if that string cannot be parsed.
            holder.txtAddonTag.getBackground().setColorFilter(Color.parseColor(addon.getTagBgColor()), PorterDuff.Mode.SRC_ATOP);
            holder.txtAddonTag.setVisibility(View.VISIBLE);
            paramsAddonLabel.topMargin = 0;
        } else if (addon.getPopularity() > 0) {
            holder.txtAddonTag.setText(R.string.addons_addon_available_popular);
            holder.txtAddonTag.setBackgroundResource(R.drawable.shape_addons_addon_popular_bg);
            holder.txtAddonTag.setVisibility(View.VISIBLE);
            paramsAddonLabel.topMargin = 0;
        } else if (addon.isPromoted()) {
            holder.txtAddonTag.setText(R.string.addons_addon_available_recommended);
            holder.txtAddonTag.setBackgroundResource(R.drawable.shape_addons_addon_recommended_bg);
            holder.txtAddonTag.setVisibility(View.VISIBLE);
            paramsAddonLabel.topMargin = 0;
        }
        holder.llAddonLabel.setLayoutParams(paramsAddonLabel);
        holder.txtAddonLabel.setText(addon.getIconText());
        holder.txtAddonName.setText(addon.getDisplayName());
        String price;
        // A zero price shows the free label. Otherwise the price loses its trailing zeros (5.0
        // becomes 5), goes through Environment.formatBigDecimal, and is printed with toPlainString
        // so it never appears in exponent form.
        if(addon.getPrice() == 0){
            price = context.getString(R.string.addons_addon_price_free);
        } else {
            price = String.format(context.getString(R.string.addons_addon_price), Environment.formatBigDecimal(BigDecimal.valueOf(addon.getPrice()).stripTrailingZeros(), 0).toPlainString());
        }
        holder.txtAddonPrice.setText(price);
        String period = addon.getValidityText(context.getString(R.string.addons_addon_recurring), "");
        holder.txtAddonPeriod.setText(period);
        holder.txtAddonActive.setVisibility(View.GONE);
        // The add-on is stored on the click area so that the listener set in ViewHolderAddon can
        // read it back from the view.
        holder.llClick.setTag(addon);
    }

    //region Filters
    private void displayFilters(AdapterAddonsCategoryListing.ViewHolderFilter holder, ArrayList<Filter> filters) {
        // The first bind of a holder inflates its chips. Later binds only restyle them, pairing
        // viewFilters with filters by index, so filters must have at least as many entries as
        // there are chips.
        if(!holder.isReady()) {
            drawFilters(holder, filters);
            return;
        }

        // On a rebind, chip animations are switched off one second later by clearing the layout
        // transition; once it is null, no further clearing is scheduled.
        if (holder.clAddonFilter.getLayoutTransition() != null) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> holder.clAddonFilter.setLayoutTransition(null), 1000);
        }

        int index = 0;
        for (View view : holder.viewFilters) {
            displayFilter(view, filters.get(index));
            index++;
        }
    }

    /**
     * Each chip gets a generated id because Flow refers to its views by id, and it is added to
     * both the ConstraintLayout and the Flow. The chip carries its Filter as its tag, and its
     * click area carries the chip view, which is how the click listener gets both back.
     */
    private void drawFilters(AdapterAddonsCategoryListing.ViewHolderFilter holder, ArrayList<Filter> filters) {
        LayoutInflater inflater = LayoutInflater.from(holder.clAddonFilter.getContext());
        for (Filter filter : filters) {
            View viewFilterDrawn = inflater.inflate(R.layout.view_addons_filter_item, holder.clAddonFilter, false);
            viewFilterDrawn.setId(View.generateViewId());
            TextView txtFilter = viewFilterDrawn.findViewById(R.id.txtFilter);
            txtFilter.setText(filter.getTitle());

            if(filter.hasIcon()) {
                ImageView ivFilterIcon = viewFilterDrawn.findViewById(R.id.ivFilterIcon);
                ivFilterIcon.setImageResource(filter.getIconResId());
            } else {
                viewFilterDrawn.findViewById(R.id.ivFilterIcon).setVisibility(View.GONE);
            }

            viewFilterDrawn.setTag(filter);
            viewFilterDrawn.findViewById(R.id.llClick).setTag(viewFilterDrawn);
            viewFilterDrawn.findViewById(R.id.llClick).setOnClickListener(clickListenerFilter);

            holder.clAddonFilter.addView(viewFilterDrawn);
            holder.flowLayout.addView(viewFilterDrawn);
            holder.viewFilters.add(viewFilterDrawn);

            displayFilter(viewFilterDrawn, filter);
        }
    }

    /**
     * A selected chip shows the remove icon and the selected background and becomes
     * selectedViewFilter. An unselected chip hides the icon with INVISIBLE rather than GONE, so
     * the icon keeps its space.
     */
    private void displayFilter(View viewFilterDrawn, Filter filter) {
        if (filter.isSelected()) {
            viewFilterDrawn.findViewById(R.id.ivFilterRemove).setVisibility(View.VISIBLE);
            viewFilterDrawn.findViewById(R.id.clAddonFilterContent).setBackgroundResource(R.drawable.shape_addons_selectable_selected);
            selectedViewFilter = viewFilterDrawn;
        } else {
            viewFilterDrawn.findViewById(R.id.ivFilterRemove).setVisibility(View.INVISIBLE);
            viewFilterDrawn.findViewById(R.id.clAddonFilterContent).setBackgroundResource(R.drawable.shape_selectable_not_selected);
        }
    }

    /**
     * v is the click area: its tag is the chip view, and the chip view's tag is the Filter, as set
     * in drawFilters.
     */
    private final View.OnClickListener clickListenerFilter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onFilterClicked((View) v.getTag(), (Filter) ((View) v.getTag()).getTag());
        }
    };

    /**
     * Keeps at most one filter selected. A tap toggles the chip directly when the chip is already
     * selected, when none is remembered, when it is the remembered filter, or when the remembered
     * filter is no longer selected. Otherwise the remembered filter is cleared and redrawn, the
     * list is refiltered, the tapped filter is remembered, and the method runs again, this time
     * taking the toggle branch.
     */
    private void onFilterClicked(View viewFilterDrawn, Filter filter) {

        if (filter.isSelected() || selectedFilter == null || selectedFilter == filter || !selectedFilter.isSelected()) {
            filter.setSelected(!filter.isSelected());
            displayFilter(viewFilterDrawn, filter);
            applyFilters();
        } else {
            selectedFilter.setSelected(false);
            if(selectedViewFilter != null) {
                displayFilter(selectedViewFilter, selectedFilter);
            }
            int itemCount = applyFilters();
            selectedFilter = filter;
            selectedViewFilter = viewFilterDrawn;
            // If add-on rows are still shown, the second call is posted 50 ms later on the main
            // looper; if none are, it runs at once.
            if(itemCount > 0) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> onFilterClicked(viewFilterDrawn, filter), 50);
            } else {
                onFilterClicked(viewFilterDrawn, filter);
            }
            return;
        }

        // Only a filter left selected is tracked. Its label is the tag value when that is
        // non-empty, otherwise the filter code.
        if(viewFilterDrawn.getContext() != null && filter.isSelected()) {
            Analytics.with(viewFilterDrawn.getContext()).track("AO - Category filter toggled",
                    new Properties().putValue("Label", filter.getTagValue() != null && filter.getTagValue().length() > 0 ? filter.getTagValue() : filter.getCode()));
        }
    }

    //endregion

    private enum FilterType {
        /**
         * NONE means nothing is selected, ALL means recurring and one-time are both selected, and
         * ROAMING means a filter of any other type is selected.
         */
        NONE,
        ALL,
        RECURRING,
        ONE_TIME,
        ROAMING
    }

    /**
     * Not static, so its click handler can reach the adapter's listener; the add-on comes from the
     * tag that displayAddon puts on llClick.
     */
    private class ViewHolderAddon extends RecyclerView.ViewHolder {

        private final TextView txtAddonTag;
        private final View llAddonLabel;
        private final TextView txtAddonLabel;
        private final TextView txtAddonName;
        private final TextView txtAddonPrice;
        private final TextView txtAddonPeriod;
        private final View txtAddonActive;
        private final View llClick;

        private ViewHolderAddon(@NonNull View viewHolder) {
            super(viewHolder);

            txtAddonTag = viewHolder.findViewById(R.id.txtAddonTag);
            llAddonLabel = viewHolder.findViewById(R.id.llAddonLabel);
            txtAddonLabel = viewHolder.findViewById(R.id.txtAddonLabel);
            txtAddonName = viewHolder.findViewById(R.id.txtAddonName);
            txtAddonPrice = viewHolder.findViewById(R.id.txtAddonPrice);
            txtAddonPeriod = viewHolder.findViewById(R.id.txtAddonPeriod);
            txtAddonActive = viewHolder.findViewById(R.id.txtAddonActive);
            llClick = viewHolder.findViewById(R.id.llClick);
            llClick.setOnClickListener((v) -> listener.onAddonClick((StcAddonAvailable)v.getTag()));
        }
    }

    /**
     * Chips are built once per holder and kept in viewFilters; isReady turns true once that has
     * happened.
     */
    private static class ViewHolderFilter extends RecyclerView.ViewHolder {

        private final ConstraintLayout clAddonFilter;
        private final Flow flowLayout;
        private final ArrayList<View> viewFilters = new ArrayList<>();
        
        private ViewHolderFilter(@NonNull View viewHolder) {
            super(viewHolder);

            clAddonFilter = (ConstraintLayout) viewHolder;
            // Animates size changes of the chip area. The inflated root must already have a
            // LayoutTransition for this call to work.
            clAddonFilter.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            flowLayout = clAddonFilter.findViewById(R.id.flowLayout);
        }
        
        private boolean isReady(){
            return viewFilters.size() > 0;
        }

    }

    private static class ViewHolderEmpty extends RecyclerView.ViewHolder {
        private ViewHolderEmpty(@NonNull View viewHolder) {
            super(viewHolder);
        }
    }

    /**
     * Receives the add-on whose row was tapped.
     */
    public interface CategoryListingListener {
        void onAddonClick(StcAddonAvailable addon);
    }


}
