/*
 * Recycler adapter for the merchant offers list. It keeps the full merchant list and builds a
 * filtered, sorted copy of rows, showing each merchant as a grid cell or a list row depending on
 * the mode. Rows are merchants, the banner list inserted as one carousel row, or filter rows.
 * filterMerchants and showAllMerchants rebuild the rows from originalItems, using the tag set kept
 * by addFilter, removeFilter and clearFilters. In list mode the carousel sits at index 3, or at
 * the end when fewer merchants match; setGridMode adds or removes it.
 */
package com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.adapter;

import android.animation.LayoutTransition;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.model.FilterView;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers2.revamp.lib.MerchantDiffCallback;
import com.selnenia.vivabahrain.feature.nontelcooffers2.model.RewardBanner;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.selnenia.vivabahrain.lib.ViewPagerWrapContent;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdapterMerchants extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final MerchantClickListener clickListenerMerchant;
    private final BannerListener bannerListener;
    /**
     * Full source list; this adapter never modifies it, and every rebuild starts from it.
     */
    private final List<Merchant> originalItems;
    /**
     * Rows actually displayed, begun as a copy of originalItems. The same list object is always
     * refilled in place, never replaced.
     */
    private final List<Object> filteredItems;
    /**
     * Tag names chosen by the user, passed to matchAnyTag on every rebuild; addFilter keeps
     * duplicates out.
     */
    private final ArrayList<String> filters = new ArrayList<>();
    /**
     * Carousel data; this same list object is inserted into filteredItems as a row, which is how
     * getItemViewType and setGridMode recognise the banner row.
     */
    private final List<RewardBanner> banners;
    /**
     * Read in onCreateViewHolder to pick the grid or list layout and by each rebuild to decide
     * whether the banner row is added; grid mode never gets the banner row.
     */
    private boolean isGridMode;

    public AdapterMerchants(List<Merchant> originalItems, List<RewardBanner> banners, boolean isGridMode,
                            MerchantClickListener clickListenerMerchant, BannerListener bannerListener) {
        this.originalItems = originalItems;
        this.filteredItems = new ArrayList<>(originalItems);
        this.banners = banners;
        this.isGridMode = isGridMode;
        this.clickListenerMerchant = clickListenerMerchant;
        this.bannerListener = bannerListener;
    }

    // Improve possible random quick double click
    private final OnSingleClickListener clickListener = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            // The merchant listener is optional; the tapped merchant is the tag set on the click
            // view during binding.
            if (clickListenerMerchant != null)
                clickListenerMerchant.onMerchantClicked((Merchant) view.getTag());
        }
    };

    // Improve possible random quick double click
    private final OnSingleClickListener clickListenerBanner = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            // Banner taps come from AdapterBanners pages, whose tap area carries its RewardBanner
            // as tag; bannerListener is called without a null check, so it must be non-null.
            bannerListener.onBannerClicked((RewardBanner) view.getTag());
        }
    };

    // Improve possible random quick double click
    private final OnSingleClickListener clickListenerFeaturedMerchant = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            if (clickListenerMerchant != null)
                clickListenerMerchant.onFeaturedMerchantClicked((Merchant) view.getTag());
        }
    };

    @Override
    public int getItemCount() {
        return this.filteredItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // View types are 0 for a merchant and 2 for a filter row. Any other object, such as the
        // banner list inserted as a row, gets 1.
        if (filteredItems.get(position) instanceof Merchant)
            return 0;
        else if (filteredItems.get(position) instanceof FilterView)
            return 2;

        return 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // The merchant layout depends on isGridMode at the moment the holder is created.
        if (viewType == 0) {
            if (this.isGridMode) {
                View view = inflater.inflate(R.layout.view_ms_nto_merchants_griditem, parent, false);
                return new GridViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.view_ms_nto_merchants_listitem, parent, false);
                return new ListViewHolder(view);
            }
        } else if (viewType == 1) {
            View view = inflater.inflate(R.layout.viewpager_ms_nto_banners, parent, false);
            return new BannersViewHolder(view);
        }
        // Filter Items
        else {
            View view = inflater.inflate(R.layout.view_ms_nto_merchants_filters, parent, false);
            return new FilterViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Binds by holder class rather than by view type. The row object is cast to Merchant for
        // both merchant holders, while the banner holder binds this.banners rather than the row
        // object.
        if (holder instanceof GridViewHolder) {
            Merchant merchant = (Merchant) filteredItems.get(position);
            displayGridViewItem((GridViewHolder) holder, merchant);
        } else if (holder instanceof ListViewHolder) {
            Merchant merchant = (Merchant) filteredItems.get(position);
            displayListViewItem((ListViewHolder) holder, merchant, position);
        } else if (holder instanceof BannersViewHolder) {
            displayBanners((BannersViewHolder) holder, this.banners);
        } else if (holder instanceof FilterViewHolder) {
            displayFilters((FilterViewHolder) holder);
        }
    }

    /**
     * Keeps the banner row in step with the mode: grid mode removes it from its slot if present,
     * and list mode inserts it there if missing.
     */
    public void setGridMode(boolean isGridMode) {
        if (!this.banners.isEmpty()) {
            // The banner slot is index 3, or the end of a shorter list. Example with 5 rows:
            // safeIndexAt is 3 and the row at index 3 is checked. Example with 2 rows: safeIndexAt
            // is 2, equal to the size.
            int safeIndexAt = Math.min(filteredItems.size(), 3);
            int checkIndexAt = safeIndexAt;

            // When the slot is the end of the list, index size is out of range, so the last
            // existing row is checked instead. With 2 rows that is index 1; with 0 rows it becomes
            // -1.
            if (safeIndexAt == filteredItems.size()) {
                checkIndexAt--;
            }

            if (isGridMode) {
                // The banner row is recognised by being an ArrayList; with an empty row list
                // nothing is removed.
                if (checkIndexAt >= 0 && filteredItems.get(checkIndexAt) instanceof ArrayList)
                    filteredItems.remove(checkIndexAt);
            } else {
                // An empty row list (checkIndexAt -1) or a missing banner row at the checked index
                // inserts the banners at safeIndexAt. With 0 rows, the banner row becomes the only
                // row.
                if (checkIndexAt < 0 || !(filteredItems.get(checkIndexAt) instanceof ArrayList))
                    filteredItems.add(safeIndexAt, this.banners);
            }
        }
        this.isGridMode = isGridMode;
    }

    /**
     * Only empties the tag list; the rows are rebuilt only by the next filterMerchants or
     * showAllMerchants call.
     */
    public void clearFilters() {
        this.filters.clear();
    }

    /**
     * Adds the tag once and refilters, with onlyHalalMerchants off for that rebuild. A tag already
     * present is ignored and triggers no rebuild.
     */
    public void addFilter(String merchCategory, String sortOrder, ParseProvider.MerchantFilterTag filterTag) {
        if (!this.filters.contains(filterTag.tagName)) {
            this.filters.add(filterTag.tagName);
            this.filterMerchants(merchCategory, sortOrder, false);
        }
    }

    /**
     * Removes one occurrence of the tag, which is a no-op if it is absent. It always refilters,
     * with onlyHalalMerchants off.
     */
    public void removeFilter(String merchCategory, String sortOrder, ParseProvider.MerchantFilterTag filterTag) {
        this.filters.remove(filterTag.tagName);
        this.filterMerchants(merchCategory, sortOrder, false);
    }

    /**
     * Sorts in place by the order key. Every comparator casts items to Merchant, so this must run
     * before the banner row is added. An unknown key leaves the order unchanged like NONE, while a
     * null key throws NullPointerException from the string switch. Integer.compare avoids the
     * overflow a subtraction could hit with large redeemed counts.
     */
    private void applySort(ArrayList<Object> filteredItems, String sortOrder) {
        switch (sortOrder) {
            case "NONE":
                return;

            case "ALPHABETICAL_ASC":
                Collections.sort(filteredItems, (s1, s2) -> ((Merchant) s1).getName().compareToIgnoreCase(((Merchant) s2).getName()));
                break;

            case "ALPHABETICAL_DESC":
                Collections.sort(filteredItems, (s1, s2) -> ((Merchant) s2).getName().compareToIgnoreCase(((Merchant) s1).getName()));
                break;

            case "REDEEMED_ASC":
                Collections.sort(filteredItems, (s1, s2) -> Integer.compare(((Merchant) s1).getTotalRedeemedTickets(), ((Merchant) s2).getTotalRedeemedTickets()));
                break;

            case "REDEEMED_DESC":
                Collections.sort(filteredItems, (s1, s2) -> Integer.compare(((Merchant) s2).getTotalRedeemedTickets(), ((Merchant) s1).getTotalRedeemedTickets()));
                break;
        }
    }

    /**
     * Rebuilds the rows from originalItems. It keeps the merchants of the category that pass
     * matchAnyTag on the chosen tags, also requiring isHalaMerchant when onlyHalalMerchants is
     * set, then sorts, adds the banner row in list mode, and dispatches only the differences to
     * the RecyclerView.
     */
    public void filterMerchants(String merchCategory, String sortOrder, boolean onlyHalalMerchants) {
        ArrayList<Object> filteredItems = new ArrayList<>();

        // The category "ramadan", in any case, selects merchants by their isRamadan flag instead
        // of by their category field.
        if (merchCategory.equalsIgnoreCase("ramadan")) {
            // Ramadan special case
            for (Merchant merchant : originalItems) {
                if (merchant.isRamadan()) {
                    if (onlyHalalMerchants) {
                        if (merchant.isHalaMerchant(null) && (merchant.matchAnyTag(this.filters)))
                            filteredItems.add(merchant);
                    } else {
                        if (merchant.matchAnyTag(this.filters))
                            filteredItems.add(merchant);
                    }
                }
            }
        } else {
            // Normal filtering case
            for (Merchant merchant : originalItems) {
                // "all", in any case, keeps every category; otherwise the merchant's category must
                // equal the requested one, ignoring case.
                if (merchCategory == null || merchCategory.equalsIgnoreCase("all") || merchant.getCategory().equalsIgnoreCase(merchCategory)) {
                    if (onlyHalalMerchants) {
                        if (merchant.isHalaMerchant(null) && merchant.matchAnyTag(this.filters))
                            filteredItems.add(merchant);
                    } else {
                        if (merchant.matchAnyTag(this.filters))
                            filteredItems.add(merchant);
                    }
                }
            }
        }

        // Sorting runs before the banner row is inserted because the comparators cast every item
        // to Merchant.
        applySort(filteredItems, sortOrder);

        // Example: 7 matches put the banner row at index 3, after the first three merchants. 2
        // matches put it at index 2, the end. With no matches it is the only row.
        if (!isGridMode && !this.banners.isEmpty())
            filteredItems.add(Math.min(filteredItems.size(), 3), this.banners);

        // The diff must be computed while this.filteredItems still holds the old rows; clearing it
        // first would make the old and new lists look the same.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new MerchantDiffCallback(this.filteredItems, filteredItems));
        this.filteredItems.clear();
        this.filteredItems.addAll(filteredItems);
        // Sends the insert, remove, move and change events that the diff found, so unchanged rows
        // are not rebound.
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Replaces all rows, the banner row included, with an empty list and dispatches the removals
     * through a diff.
     */
    public void clearMerchants() {
        ArrayList<Object> filteredItems = new ArrayList<>();

        if (!isGridMode && !this.banners.isEmpty())
            Math.min(filteredItems.size(), 3);

        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new MerchantDiffCallback(this.filteredItems, filteredItems));
        this.filteredItems.clear();
        this.filteredItems.addAll(filteredItems);
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Same rebuild as filterMerchants but ignoring category. It replaces the rows and calls
     * notifyDataSetChanged instead of diffing, so every row rebinds without item animations.
     */
    public void showAllMerchants(String sortOrder, boolean onlyHalalMerchants) {
        ArrayList<Object> filteredItems = new ArrayList<>();

        if (onlyHalalMerchants) {
            for (Merchant merchant : this.originalItems) {
                if (merchant.isHalaMerchant(null) && merchant.matchAnyTag(this.filters))
                    filteredItems.add(merchant);
            }
        } else {
            for (Merchant merchant : this.originalItems)
                if (merchant.matchAnyTag(this.filters))
                    filteredItems.add(merchant);
        }

        applySort(filteredItems, sortOrder);

        if (!isGridMode && !this.banners.isEmpty())
            filteredItems.add(Math.min(filteredItems.size(), 3), this.banners);

        this.filteredItems.clear();
        this.filteredItems.addAll(filteredItems);
        notifyDataSetChanged();
    }

    /**
     * Binds a grid cell. The tooltip is shown only when non-empty, the image is loaded from
     * getImageTail, the badge follows isHalaMerchant, and the merchant becomes the click view's
     * tag for clickListener.
     */
    private void displayGridViewItem(GridViewHolder gridViewHolder, Merchant merchant) {
        // Tool tip (Top View)
        if (merchant.getToolTip() != null && !merchant.getToolTip().isEmpty()) {
            gridViewHolder.txtTooltip.setVisibility(View.VISIBLE);
            gridViewHolder.txtTooltip.setText(merchant.getToolTip());
        } else {
            gridViewHolder.txtTooltip.setVisibility(View.GONE);
        }

        // Cancels any load still running for this recycled ImageView and blanks it. This stops an
        // earlier merchant's image from landing on the cell, or staying there when this merchant
        // has no image.
        Picasso.get().cancelRequest(gridViewHolder.ivMerchant);
        gridViewHolder.ivMerchant.setImageBitmap(null);

        if (merchant.getImageTail() != null && !merchant.getImageTail().isEmpty())
            Picasso.get().load(merchant.getImageTail()).noPlaceholder().into(gridViewHolder.ivMerchant);

        gridViewHolder.ivHala.setVisibility(merchant.isHalaMerchant(null) ? View.VISIBLE : View.GONE);
        gridViewHolder.viewClick.setTag(merchant);
    }

    /**
     * Binds a list row the same way as a grid cell, and also fills the name, category, address and
     * details texts and sets the separator; position is needed to look at the next row.
     */
    private void displayListViewItem(ListViewHolder listViewHolder, Merchant merchant, int position) {
        // Tool tip (Top View)
        if (merchant.getToolTip() != null && !merchant.getToolTip().isEmpty()) {
            listViewHolder.txtTooltip.setVisibility(View.VISIBLE);
            listViewHolder.txtTooltip.setText(merchant.getToolTip());
        } else {
            listViewHolder.txtTooltip.setVisibility(View.GONE);
        }

        Picasso.get().cancelRequest(listViewHolder.ivMerchant);
        listViewHolder.ivMerchant.setImageBitmap(null);

        // Image Url
        if (merchant.getImageTail() != null && !merchant.getImageTail().isEmpty())
            Picasso.get().load(merchant.getImageTail()).noPlaceholder().into(listViewHolder.ivMerchant);

        // Like the grid cell, the badge follows isHalaMerchant and the tag set below is what
        // clickListener reads on tap.
        listViewHolder.ivHala.setVisibility(merchant.isHalaMerchant(null) ? View.VISIBLE : View.GONE);
        listViewHolder.txtMerchant.setText(merchant.getName());
        listViewHolder.txtCategory.setText(merchant.getCategory());
        listViewHolder.txtLocation.setText(merchant.getAddress());
        listViewHolder.txtReward.setText(merchant.getDetails());

        // Item Click
        listViewHolder.viewClick.setTag(merchant);

        // hide the separator above a banners row
        if (this.getItemCount() > position + 1 && this.getItemViewType(position + 1) == 1)
            listViewHolder.viewSeperator.setVisibility(View.GONE);
        else
            listViewHolder.viewSeperator.setVisibility(View.VISIBLE);
    }

    private void displayBanners(BannersViewHolder bannersViewHolder, List<RewardBanner> banners) {
        bannersViewHolder.displayBanners(banners);
    }

    private void displayFilters(FilterViewHolder filterViewHolder) {
    }

    /**
     * The click listener is attached once when the holder is created; each bind only changes the
     * tag it reads.
     */
    private class GridViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivMerchant;
        private final View ivHala;
        private final TextView txtTooltip;
        private final View viewClick;

        public GridViewHolder(View itemView) {
            super(itemView);

            this.ivMerchant = itemView.findViewById(R.id.ivMerchant);
            this.ivHala = itemView.findViewById(R.id.ivHala);
            this.txtTooltip = itemView.findViewById(R.id.txtTooltip);

            this.viewClick = itemView.findViewById(R.id.llMerchantClicker);
            viewClick.setOnClickListener(clickListener);
        }
    }

    /**
     * Like GridViewHolder, the click listener is attached once here; the separator view is looked
     * up so each bind can show or hide it.
     */
    private class ListViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivMerchant;
        private final TextView txtMerchant;
        private final TextView txtCategory;
        private final TextView txtLocation;
        private final TextView txtReward;
        private final View ivHala;
        private final TextView txtTooltip;
        private final View viewClick;
        private final View viewSeperator;

        public ListViewHolder(View itemView) {
            super(itemView);

            this.ivMerchant = itemView.findViewById(R.id.ivMerchant);
            this.txtMerchant = itemView.findViewById(R.id.txtMerchant);
            this.txtCategory = itemView.findViewById(R.id.txtCategory);
            this.txtLocation = itemView.findViewById(R.id.txtLocation);
            this.txtReward = itemView.findViewById(R.id.txtReward);
            this.ivHala = itemView.findViewById(R.id.ivHala);
            this.txtTooltip = itemView.findViewById(R.id.txtTooltip);

            this.viewClick = itemView.findViewById(R.id.llMerchantClicker);
            this.viewClick.setOnClickListener(clickListener);

            this.viewSeperator = itemView.findViewById(R.id.viewSeperator);
        }
    }

    /**
     * Has no child views of its own.
     */
    private static class FilterViewHolder extends RecyclerView.ViewHolder {

        public FilterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Carousel row holding a banner pager plus a strip of pointer dots for the current page.
     */
    private class BannersViewHolder extends RecyclerView.ViewHolder {
        private final ViewPagerWrapContent vpBanners;
        private final HorizontalScrollView hsvPointers;
        private final LinearLayout llPointers;


        public BannersViewHolder(View itemView) {
            super(itemView);

            // Mirrors the whole row in right-to-left layouts; each AdapterBanners page flips
            // itself back.
            if (Environment.isRTL(itemView.getContext()))
                itemView.setRotationY(180);

            this.vpBanners = itemView.findViewById(R.id.vpBanners);
            this.vpBanners.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // The dot update runs 300 ms after the selection, posted to the looper of the
                    // thread that delivers the callback.
                    Handler handler = new Handler(Looper.myLooper());
                    handler.postDelayed(() -> adjustTopBannersPointers(position), 300);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            this.hsvPointers = itemView.findViewById(R.id.hsvPointers);
            this.llPointers = itemView.findViewById(R.id.llPointers);
        }

        /**
         * Gives the dot for the page the selected drawable and the wider width, and every other
         * dot the unselected drawable and width. The position wraps by the dot count. Example with
         * 4 dots: page 5 maps to dot 1.
         */
        private void adjustTopBannersPointers(int adjustByPosition) {
            int safePosition = adjustByPosition;
            if (llPointers.getChildCount() != 1)
                safePosition = adjustByPosition % llPointers.getChildCount();

            // The dot strip is mirrored with the row, so the index is reversed. Example with 4
            // dots: dot 1 becomes 4 - 1 - 1 = 2, and page 0 maps to dot 3.
            if (Environment.isRTL(itemView.getContext()))
                safePosition = (llPointers.getChildCount() - safePosition) - 1;

            for (int i = 0; i < llPointers.getChildCount(); i++) {
                View viewPointer = llPointers.getChildAt(i).findViewById(R.id.viewPointer);
                // children starts with Pointers
                if (safePosition == i) {
                    viewPointer.setBackgroundResource(R.drawable.shape_eoa_hp_pointer_selected);
                    viewPointer.getLayoutParams().width = (int) itemView.getResources().getDimension(R.dimen.eoa_hp_pointer_width_selected);
                } else {
                    viewPointer.getLayoutParams().width = (int) itemView.getResources().getDimension(R.dimen.eoa_hp_pointer_size);
                    viewPointer.setBackgroundResource(R.drawable.shape_eoa_hp_pointer_unselected);
                }
            }
        }

        /**
         * Creates a fresh AdapterBanners on every bind, sharing the banner tap listener. Clipping
         * is turned off so neighbouring pages can draw beyond the pager's padding, and up to 5
         * pages on each side of the current one are kept alive.
         */
        private void displayBanners(List<RewardBanner> banners) {
            AdapterBanners bannersAdapter = new AdapterBanners(itemView.getContext(), (ArrayList<RewardBanner>) banners, clickListenerBanner);
            vpBanners.setClipToPadding(false);
            vpBanners.setClipChildren(false);
            vpBanners.setOffscreenPageLimit(5);
            vpBanners.setAdapter(bannersAdapter);
            vpBanners.setVisibility(View.VISIBLE);

            // The dot strip is hidden for zero or one banner. Otherwise the dots are rebuilt from
            // scratch, one per banner, with the first selected to match page 0.
            if (banners.size() <= 1) {
                hsvPointers.setVisibility(View.GONE);
            } else {
                llPointers.removeAllViews();
                for (int i = 0; i < banners.size(); i++) {
                    View pointerView = LayoutInflater.from(itemView.getContext()).inflate(R.layout.view_ms_nto_pointer, null);
                    View viewPointer = pointerView.findViewById(R.id.viewPointer);
                    viewPointer.getLayoutParams().width = (int) (itemView.getContext().getResources().getDimension(i == 0 ? R.dimen.eoa_hp_pointer_width_selected : R.dimen.eoa_hp_pointer_size));
                    viewPointer.setBackgroundResource(i == 0 ? R.drawable.shape_eoa_hp_pointer_selected : R.drawable.shape_eoa_hp_pointer_unselected);
                    ((ViewGroup) pointerView).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING); // to animate pointers on change
                    ((ViewGroup) pointerView).getLayoutTransition().setDuration(300); // duration
                    // Each dot's own layout transition animates its width change when
                    // adjustTopBannersPointers resizes it.
                    llPointers.addView(pointerView);
                }
            }
        }
    }

    /**
     * Called with the RewardBanner whose tap area was pressed.
     */
    public interface BannerListener {
        void onBannerClicked(RewardBanner banner);
    }

    /**
     * onMerchantClicked is called from both grid and list cells with the tapped merchant.
     */
    public interface MerchantClickListener {
        void onMerchantClicked(Merchant merchant);

        void onFeaturedMerchantClicked(Merchant merchant);
    }
}
