/*
 * Drives a three-row vertical list for the add-ons main screen: a horizontal strip of featured
 * add-on cards, a horizontally scrollable row of category tabs, and a nested list of add-on
 * listings. Each item's view type is the ordinal of its RVItem.Type, and onBindViewHolder casts
 * both the item and the holder from that type, so an item's class must match its type. The
 * selected category is shared state: every tab highlight is computed against it, and choosing a
 * tab replaces it, asks the listener for new listings and swaps them into the third row. The
 * header's horizontal offset is passed out through the listener and pushed back in by scrollHeader
 * and adjustSelectedCategory. Both of these, and onSelectCategory, look up the header only at
 * adapter position 1.
 */
package com.selnenia.vivabahrain.feature.mainscreen.addons.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.addons.revamp.model.Filter;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonAvailable;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonCategory;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;
import com.selnenia.vivabahrain.feature.mainscreen.addons.lib.SyncHorizontalScrollView;
import com.selnenia.vivabahrain.feature.mainscreen.addons.model.AddonsListings;
import com.selnenia.vivabahrain.feature.mainscreen.addons.model.FiltersView;
import com.selnenia.vivabahrain.feature.mainscreen.addons.model.HeaderView;
import com.selnenia.vivabahrain.feature.mainscreen.addons.model.PopularListings;
import com.selnenia.vivabahrain.feature.mainscreen.addons.model.RVAddonsItem;
import com.selnenia.vivabahrain.feature.mainscreen.addons.model.RVItem;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.ArrayList;

public class AdapterAddonsMain extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor stores the caller's list itself, so the removal and append done by update()
     * also change the caller's list. Positions 0, 1 and 2 are expected to hold the popular row,
     * the tab header and the listings.
     */
    private final ArrayList<RVItem> items;
    private final IAddonsMainListener listener;
    /**
     * Must be non-null before any tab is bound, because adjustTabsSelection calls getCategory() on
     * it for every tab.
     */
    private StcAddonCategory selectedCategory;
    /**
     * Used only to look up live view holders by adapter position and to drive smooth scrolling, so
     * it must be the RecyclerView this adapter is attached to.
     */
    private final RecyclerView parentRecyclerView;
    public AdapterAddonsMain(RecyclerView recyclerView,
                             ArrayList<RVItem> items,
                             StcAddonCategory selectedCategory,
                             IAddonsMainListener listener){
        this.items = items;
        this.selectedCategory = selectedCategory;
        this.listener = listener;
        this.parentRecyclerView = recyclerView;
    }


    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder and onBindViewHolder turn this ordinal back into the enum with
        // values()[viewType], so each view type is just the index of an RVItem.Type constant.
        return items.get(position).getListingType().ordinal();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        RVItem.Type type = RVItem.Type.values()[viewType];
        View view;

        switch (type){
            case POPULAR_ADDONS:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_ms_addons_most_popular_items, parent, false);
                return new ViewHolderPopularAddons(view);

            case BROWSE_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_ms_addons_browse, parent, false);
                return new ViewHolderBrowseAddonsHeader(view);

            // Every type other than POPULAR_ADDONS and BROWSE_HEADER gets the listings layout.
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_ms_addons_browse_list, parent, false);
                return new ViewHolderBrowseAddonsList(view);

        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RVItem item = items.get(position);

        // The type is taken again from the item rather than from the holder, so the casts below
        // only hold while the item at this position has the same type it had when the holder was
        // created.
        RVItem.Type type = RVItem.Type.values()[getItemViewType(position)];

        switch (type){
            case POPULAR_ADDONS:
                displayPopularAddons((PopularListings) item, (ViewHolderPopularAddons) holder);
                break;

            case BROWSE_HEADER:
                displayHeaderView((HeaderView)  item, (ViewHolderBrowseAddonsHeader) holder);
                break;

            // The item is cast to AddonsListings here, so any other item class under a
            // non-popular, non-header type throws ClassCastException.
            default:
                displayList( (AddonsListings) item, (ViewHolderBrowseAddonsList) holder);
                break;
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * onCategorySelected returns the listings that update() places into row 2. onHeaderScrolledX
     * receives the tab strip's horizontal offset whenever it is reported.
     */
    public interface IAddonsMainListener {
        void onAddonSelected(StcAddon addon);
        void onHeaderScrolledX(int x);
        AddonsListings onCategorySelected(StcAddonCategory category);
    }

    /**
     * Holds only the card container; displayPopularAddons clears it and refills it on each bind.
     */
    private static class ViewHolderPopularAddons extends RecyclerView.ViewHolder {

        private final LinearLayout llMostPopular;

        public ViewHolderPopularAddons(View ui) {
            super(ui);

            llMostPopular = ui.findViewById(R.id.llMostPopular);
        }
    }

    private static class ViewHolderBrowseAddonsList extends RecyclerView.ViewHolder {

        private final RecyclerView rvAddons;

        public ViewHolderBrowseAddonsList(View ui) {
            super(ui);

            rvAddons = ui.findViewById(R.id.rvAddons);
            // The inner list's size changes with its content, and nested scrolling is off, so
            // scroll gestures are left to the outer list.
            rvAddons.setHasFixedSize(false);
            rvAddons.setNestedScrollingEnabled(false);

        }

    }

    /**
     * Not static, because its constructor attaches listenerScrollX, an instance field of this
     * adapter.
     */
    private class ViewHolderBrowseAddonsHeader extends RecyclerView.ViewHolder {

        private final SyncHorizontalScrollView hsvTabs;
        private final LinearLayout llTabs;

        public ViewHolderBrowseAddonsHeader(View ui) {
            super(ui);

            View view = ui.findViewById(R.id.clBrowseAddonContainer);
            hsvTabs = view.findViewById(R.id.hsvTabs);
            hsvTabs.setScrollXListener(listenerScrollX);

            llTabs = view.findViewById(R.id.llTabs);
            // Starting with no children makes displayHeaderView build the tabs on the first bind.
            // On later binds it only refreshes the highlighting.
            llTabs.removeAllViews();

        }

    }

    /**
     * Forwards each reported horizontal offset of the tab strip to the host listener.
     */
    private final SyncHorizontalScrollView.IScrollXListener listenerScrollX =
            new SyncHorizontalScrollView.IScrollXListener() {
                @Override
                public void onScrolledX(int x) {
                    listener.onHeaderScrolledX(x);
                }
            };


    /**
     * Scrolls the tab strip to x without echoing the move back through listenerScrollX. Reporting
     * is turned off first and turned on again inside the same posted runnable, after scrollTo.
     * Nothing happens when the header row is not currently laid out.
     */
    public void scrollHeader(int x){
        ViewHolderBrowseAddonsHeader header = (ViewHolderBrowseAddonsHeader)
                parentRecyclerView.findViewHolderForAdapterPosition(1);
        if (header != null) {
            header.hsvTabs.disableScrollChangeReporting();
            header.hsvTabs.post(()->{
                header.hsvTabs.scrollTo(x,
                        header.hsvTabs.getScrollY());
                header.hsvTabs.enableScrollChangeReporting();
            });
        }
    }

    /**
     * Inflates one featured card, fills its icon, name, validity and price, appends it to
     * llMostPopular and returns it so the caller can set its badges. It is inflated without a
     * parent, so it only gets LinearLayout parameters once addView has run.
     */
    private View getPopularAddonView(ViewHolderPopularAddons ui, StcAddonAvailable addon) {

        View mostPopularLayout = LayoutInflater.from(ui.itemView.getContext())
                .inflate(R.layout.view_ms_addons_most_popular_item, null);

        // When the add-on has an icon-font code, the font label is shown with the glyph from
        // Environment; otherwise the plain label is shown with getIconText().
        if (addon.hasIconFontText()) {
            mostPopularLayout.findViewById(R.id.txtAddonLabel).setVisibility(View.GONE);
            mostPopularLayout.findViewById(R.id.txtAddonFontLabel).setVisibility(View.VISIBLE);
            ((TextView) mostPopularLayout.findViewById(R.id.txtAddonFontLabel)).setText(
                    Environment.getFontIconCode(addon.getIconFontText()));
        } else {
            mostPopularLayout.findViewById(R.id.txtAddonLabel).setVisibility(View.VISIBLE);
            mostPopularLayout.findViewById(R.id.txtAddonFontLabel).setVisibility(View.GONE);
            ((TextView) mostPopularLayout.findViewById(R.id.txtAddonLabel)).setText(addon.getIconText());
        }

        ((TextView) mostPopularLayout.findViewById(R.id.txtAddonName)).setText(addon.getDisplayName());

        // Cyber-protect add-ons show a fixed recurring label instead of the formatted validity
        // string.
        if(addon.isCyberProtect()) {
            ((TextView) mostPopularLayout.findViewById(R.id.txtAddonValidity)).setText(R.string.addons_addon_recurring);
        }
        else {
            String valid = String.format(ui.itemView.getContext().getString(R.string.ms_addons_popular_validity),
                    addon.getValidity());
            ((TextView) mostPopularLayout.findViewById(R.id.txtAddonValidity)).setText(valid);
        }

        TextView txtPrice = mostPopularLayout.findViewById(R.id.txtAddonPrice);
        // Discounted cards use the link colour and show the discounted price. A price of exactly
        // 0.0 shows the free string. For example, an add-on with isDiscounted() true and
        // getDiscountedPrice() 0.0 shows the free string whatever its regular price is.
        txtPrice.setTextColor(ContextCompat.getColor(ui.itemView.getContext(),
                addon.isDiscounted() ? R.color.colorlink :
                        R.color.colortext));
        txtPrice.setText(addon.isDiscounted() ?
                (addon.getDiscountedPrice() == 0.0 ? ui.itemView.getContext().getString(R.string.addons_addon_details_free) :
                        ("BD " + Environment.formatBigDecimal(BigDecimal.valueOf(addon.getDiscountedPrice()), 2).toString())) :
                (addon.getPrice() == 0.0 ? ui.itemView.getContext().getString(R.string.addons_addon_details_free) :
                        ("BD " + Environment.formatBigDecimal(BigDecimal.valueOf(addon.getPrice()), 2).toString())));
        // The card must be added before its parameters are read. Until addView supplies default
        // LinearLayout parameters, getLayoutParams() returns null for a view inflated with a null
        // parent.
        ui.llMostPopular.addView(mostPopularLayout);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mostPopularLayout.getLayoutParams();
        // The card's width is overridden with the fixed dimension so that every card in the strip
        // has the same width.
        params.width = (int) ui.itemView.getContext().getResources()
                .getDimension(R.dimen.ms_addons_most_popular_width);

        mostPopularLayout.setLayoutParams(params);

        // The add-on rides on the Buy button's tag; clickListenerPopularAddon reads it back and
        // casts it to StcAddon.
        mostPopularLayout.findViewById(R.id.txtBuy).setTag(addon);
        mostPopularLayout.findViewById(R.id.txtBuy).setOnClickListener(clickListenerPopularAddon);

        return mostPopularLayout;
    }

    /**
     * Cards are appended in a fixed order: discounted, then BTL, then promoted, then popular. Each
     * group adds its own badge and its own way of showing the original price.
     */
    private void displayPopularAddons(PopularListings listings, ViewHolderPopularAddons ui) {

        ui.llMostPopular.removeAllViews();

        // When all four lists are empty, the row's height is set to 0, which collapses it.
        if (listings.getDiscountedAddons().isEmpty()
                && listings.getBtlAddons().isEmpty()
                && listings.getPromotedAddons().isEmpty()
                && listings.getPopularAddons().isEmpty()) {
            ui.itemView.getLayoutParams().height = 0;

        } else {

            // Discounted cards show the regular price with a strike through it beside the
            // discounted price, plus the limited-time tag.
            for (StcAddonAvailable addon : listings.getDiscountedAddons()) {

                View layout = getPopularAddonView(ui, addon);

                layout.findViewById(R.id.ivLimitedTime).setVisibility(View.GONE);
                layout.findViewById(R.id.txtAddonLimitedTime).setVisibility(View.GONE);

                // The struck-through text is built from getPrice(), not the discounted price. A
                // regular price of 0 gives the free string with a strike through it.
                String price = addon.getPrice() == 0 ? ui.itemView.getContext().getString(R.string.addons_addon_details_free) :
                        ("BD " + Environment.formatBigDecimal(BigDecimal.valueOf(addon.getPrice()), 2).toString());

                SpannableString strikeThroughPrice = new SpannableString(price);

                // The strikethrough covers the whole string, from index 0 to its length.
                strikeThroughPrice.setSpan(new StrikethroughSpan(), 0, strikeThroughPrice.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                ((TextView) layout.findViewById(R.id.txtAddonPriceOriginal)).setText(strikeThroughPrice);

                layout.findViewById(R.id.clTagTypes).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.clTagTypes).findViewById(R.id.txtAddonLimitedTimeTag).setVisibility(View.VISIBLE);

            }

            // BTL cards hide the original price and give it zero width, so it takes no horizontal
            // space, and they show the exclusive-for-you tag.
            for (StcAddonAvailable addon : listings.getBtlAddons()) {

                View layout = getPopularAddonView(ui, addon);
                layout.findViewById(R.id.txtAddonPriceOriginal).setVisibility(View.INVISIBLE);
                layout.findViewById(R.id.txtAddonPriceOriginal).getLayoutParams().width = 0;

                layout.findViewById(R.id.ivLimitedTime).setVisibility(View.GONE);
                layout.findViewById(R.id.txtAddonLimitedTime).setVisibility(View.GONE);

                layout.findViewById(R.id.clTagTypes).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.clTagTypes).findViewById(R.id.txtAddonExclusiveForYouTag).setVisibility(View.VISIBLE);

            }

            // Promoted cards hide the original price in the same way and show the recommended tag.
            for (StcAddonAvailable addon : listings.getPromotedAddons()) {

                View layout = getPopularAddonView(ui, addon);

                layout.findViewById(R.id.ivLimitedTime).setVisibility(View.GONE);
                layout.findViewById(R.id.txtAddonLimitedTime).setVisibility(View.GONE);
                layout.findViewById(R.id.txtAddonPriceOriginal).setVisibility(View.INVISIBLE);
                layout.findViewById(R.id.txtAddonPriceOriginal).getLayoutParams().width = 0;

                layout.findViewById(R.id.clTagTypes).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.clTagTypes).findViewById(R.id.txtAddonRecommendedTag).setVisibility(View.VISIBLE);

            }

            // Popular cards hide the original price in the same way and show the most-popular tag.
            for (StcAddonAvailable addon : listings.getPopularAddons()) {

                View layout = getPopularAddonView(ui, addon);

                layout.findViewById(R.id.ivLimitedTime).setVisibility(View.GONE);
                layout.findViewById(R.id.txtAddonLimitedTime).setVisibility(View.GONE);
                layout.findViewById(R.id.txtAddonPriceOriginal).setVisibility(View.INVISIBLE);
                layout.findViewById(R.id.txtAddonPriceOriginal).getLayoutParams().width = 0;

                layout.findViewById(R.id.clTagTypes).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.clTagTypes).findViewById(R.id.txtAddonMostPopularTag).setVisibility(View.VISIBLE);

            }

        }
    }

    /**
     * Tabs are built only when llTabs is empty. Once it has children, view.getTabs() is not read
     * again for this holder, and each existing tab's highlight is recomputed from the category
     * stored in its tag.
     */
    private void displayHeaderView(HeaderView view, ViewHolderBrowseAddonsHeader ui) {

        if(ui.llTabs.getChildCount() > 0){

            for (int i = 0; i < ui.llTabs.getChildCount(); i++) {
                View v = ui.llTabs.getChildAt(i);
                adjustTabsSelection(v, (StcAddonCategory) v.getTag());
            }

        }
        else {

            for (StcAddonCategory category : view.getTabs()) {

                View categoryLayout = LayoutInflater.from(ui.itemView.getContext())
                        .inflate(R.layout.view_ms_addons_browse_tab, null);

                // The category tag is what clickListenerCategory, adjustSelectedCategory and
                // onSelectCategory read back from each tab.
                categoryLayout.setTag(category);

                ((TextView) categoryLayout.findViewById(R.id.txtTabIconSelected))
                        .setText(Environment.getFontIconCode(category.getIcon()));

                ((TextView) categoryLayout.findViewById(R.id.txtTabIcon))
                        .setText(Environment.getFontIconCode(category.getIcon()));

                ((TextView) categoryLayout.findViewById(R.id.txtTabTitleSelected))
                        .setText(Environment.getFontIconCode(category.getLabel()));

                ((TextView) categoryLayout.findViewById(R.id.txtTabTitle))
                        .setText(Environment.getFontIconCode(category.getLabel()));


                // A category with an image shows it through Picasso in both image views and hides
                // the font icons; a category without one does the reverse.
                if(category.containsImage()){
                    categoryLayout.findViewById(R.id.txtTabIcon).setVisibility(View.GONE);
                    categoryLayout.findViewById(R.id.txtTabIconSelected).setVisibility(View.GONE);
                    categoryLayout.findViewById(R.id.ivTabIcon).setVisibility(View.VISIBLE);
                    categoryLayout.findViewById(R.id.ivTabIconSelected).setVisibility(View.VISIBLE);

                    Picasso.get().load(category.getImage()).into(((ImageView)categoryLayout.findViewById(R.id.ivTabIcon)));
                    Picasso.get().load(category.getImage()).into(((ImageView)categoryLayout.findViewById(R.id.ivTabIconSelected)));

                }
                else{
                    categoryLayout.findViewById(R.id.txtTabIcon).setVisibility(View.VISIBLE);
                    categoryLayout.findViewById(R.id.txtTabIconSelected).setVisibility(View.VISIBLE);
                    categoryLayout.findViewById(R.id.ivTabIcon).setVisibility(View.GONE);
                    categoryLayout.findViewById(R.id.ivTabIconSelected).setVisibility(View.GONE);
                }

                // The highlight is set before the tab is added, so it never appears in the wrong
                // state.
                adjustTabsSelection(categoryLayout, category);

                categoryLayout.setTag(category);

                // Tapping a tab goes through onSelectCategory with the tagged category.
                categoryLayout.setOnClickListener(clickListenerCategory);

                ui.llTabs.addView(categoryLayout);

            }

        }
    }

    /**
     * Moves the tab strip to x and refreshes every tab's highlight against the current
     * selectedCategory without changing the selection. Nothing happens when the header row is not
     * laid out.
     */
    public void adjustSelectedCategory(int x){

        ViewHolderBrowseAddonsHeader header = (ViewHolderBrowseAddonsHeader)
                parentRecyclerView.findViewHolderForAdapterPosition(1);

        if(header != null) {

            header.hsvTabs.setScrollX(x);

            for (int i = 0; i < header.llTabs.getChildCount(); i++) {
                View v = header.llTabs.getChildAt(i);
                adjustTabsSelection(v, (StcAddonCategory) v.getTag());
            }
        }
    }

    private final View.OnClickListener clickListenerCategory = view -> {
        StcAddonCategory category = (StcAddonCategory) view.getTag();

        onSelectCategory(category);

    };

    /**
     * The tag is set in getPopularAddonView to the card's StcAddonAvailable.
     */
    private final View.OnClickListener clickListenerPopularAddon = view -> {
        AdapterAddonsMain.this.listener.onAddonSelected(((StcAddon) view.getTag()));
    };

    /**
     * The selection is stored first, because adjustTabsSelection reads it. Visible tabs are then
     * re-highlighted, and the listings the listener returns for the category replace row 2 through
     * update(). The listener is called even when the header is not laid out.
     */
    public void onSelectCategory(StcAddonCategory category) {

        selectedCategory = category;

        ViewHolderBrowseAddonsHeader header = (ViewHolderBrowseAddonsHeader)
                parentRecyclerView.findViewHolderForAdapterPosition(1);

        if(header != null) {

            for (int i = 0; i < header.llTabs.getChildCount(); i++) {
                View v = header.llTabs.getChildAt(i);
                adjustTabsSelection(v, (StcAddonCategory) v.getTag());
            }
        }

        update(listener.onCategorySelected(selectedCategory));

    }

    private void adjustTabsSelection(View layout, StcAddonCategory category) {

        // Matching is case-insensitive on getCategory(), so "Data" and "DATA" count as the same
        // category. A null selectedCategory throws here.
        boolean isSelected = selectedCategory.getCategory().equalsIgnoreCase(category.getCategory());

        // The selected and unselected layouts overlap. The hidden one is INVISIBLE rather than
        // GONE, so it keeps its space in the layout.
        layout.findViewById(R.id.llAddonTabSelected).setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        layout.findViewById(R.id.llAddonTab).setVisibility(isSelected ? View.INVISIBLE : View.VISIBLE);

    }

    /**
     * If the nested list already has an adapter, only its data is swapped. Otherwise a new
     * AdapterAddonsListings is created, wired to the host listener and given a layout manager.
     */
    private void displayList(AddonsListings listings, ViewHolderBrowseAddonsList ui) {
        if(ui.rvAddons.getAdapter() != null){
            ((AdapterAddonsListings) ui.rvAddons.getAdapter()).update(
                    listings.getListings());
        }
        else {
            AdapterAddonsListings adapter =
                    new AdapterAddonsListings(listings.getListings(), new AdapterAddonsListings.AddonsListingListener() {
                        @Override
                        public void onAddonClick(StcAddonAvailable addon) {
                            AdapterAddonsMain.this.listener.onAddonSelected(addon);
                        }

                        @Override
                        public void onFilterClicked(){
                            // More than two items means the listings row exists. The auto-scroll
                            // runs only when the popular row at position 0 is still the first
                            // visible row.
                            if(items.size() > 2){

                                LinearLayoutManager llm = (LinearLayoutManager) parentRecyclerView.getLayoutManager();

                                if(llm != null) {
                                    int first = llm.findFirstVisibleItemPosition();
                                    if (first == 0) {
                                        // Scroll the category header to the top once the filter UI has settled
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        // After 400 ms, the outer list smooth-scrolls so that the
                                        // tab header at position 1 aligns with the top edge. The
                                        // anonymous override returns the same snap value as
                                        // SlowSmoothScroller.
                                        handler.postDelayed(() -> {
                                            SlowSmoothScroller smoothScroller = new
                                                    SlowSmoothScroller(parentRecyclerView.getContext()){
                                                @Override
                                                protected int getVerticalSnapPreference() {
                                                    return LinearSmoothScroller.SNAP_TO_START;
                                                }
                                            };
                                            smoothScroller.setTargetPosition(1);
                                            llm.startSmoothScroll(smoothScroller);
                                        }, 400);

                                    }
                                }

                            }
                        }
                    });
            ui.rvAddons.setLayoutManager(new LinearLayoutManager(ui.itemView.getContext()));
            ui.rvAddons.setAdapter(adapter);

            // Only the first FiltersView found is checked. applyFilters runs at most once, when
            // any of its filters is already selected: the inner break stops the filter loop and
            // the outer break stops the search.
            for(RVAddonsItem item: listings.getListings()){
                if(item instanceof FiltersView){
                    for(Filter filter : ((FiltersView) item).getFilters()){
                        if(filter.isSelected()){
                            adapter.applyFilters();
                            break;
                        }
                    }
                    break;
                }
            }
        }

    }

    /**
     * Rows are fixed by position: 0 is the popular row, 1 the category header and 2 the listings.
     * This removes index 2 and appends, so the new listings only land back at index 2 while items
     * holds exactly three entries. When the listings row is laid out, its nested adapter is
     * refreshed directly; otherwise this adapter is notified, so the row is bound from items when
     * it shows.
     */
    private void update(AddonsListings listings) {
        // The holder is looked up before the list is changed; it is non-null only when row 2 is
        // laid out.
        ViewHolderBrowseAddonsList holder = (ViewHolderBrowseAddonsList)
                parentRecyclerView.findViewHolderForAdapterPosition(2);
        // remove(2) throws IndexOutOfBoundsException when items has fewer than three entries.
        items.remove(2);
        items.add(listings);
        if (holder != null) {
            AdapterAddonsListings adapter = (AdapterAddonsListings) holder.rvAddons.getAdapter();
            // This cast assumes displayList has already set the nested adapter, which it does on
            // every bind of row 2.
            adapter.update(listings.getListings());
        } else {
            notifyItemChanged(2);
        }
    }

    /**
     * A LinearSmoothScroller whose speed is set by a fixed milliseconds-per-inch value and which
     * aligns its target's top with the list's top.
     */
    public static class SlowSmoothScroller extends LinearSmoothScroller {

        private static final float MILLISECONDS_PER_INCH = 80f;

        public SlowSmoothScroller(Context context) {
            super(context);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Converts milliseconds per inch into milliseconds per pixel; a larger constant gives
            // a slower scroll. For example, at a densityDpi of 480 this gives 80 / 480 ≈ 0.167 ms
            // per pixel, so a 1200-pixel scroll takes about 200 ms.
            return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
        }

        @Override
        protected int getVerticalSnapPreference() {
            // SNAP_TO_START makes the scroll end with the target's top edge at the top of the
            // list.
            return LinearSmoothScroller.SNAP_TO_START;
        }

    }

}
