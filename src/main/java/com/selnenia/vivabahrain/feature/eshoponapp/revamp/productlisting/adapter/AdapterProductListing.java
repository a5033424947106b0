/*
 * Adapter for the device listing. It keeps every device of the current category and builds the
 * shown list from them. Each filter entry point rebuilds that list through getFilteredList
 * (offers, brand, tag, then sort), pads it with null placeholder slots through adjustList, and
 * then notifies. View types come from the position, tagUI and the grid or linear mode: 0 is the
 * empty view, 1 the tags header, and 2 and 3 the start and end device cells. Device clicks and
 * reset-filter clicks are passed to the listener.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.revamp.productlisting.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc3.model.Device;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceConfiguration;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;

public class AdapterProductListing extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ProductListingListener {
        void onDeviceClick(Device device);

        void onResetFilters();

        void onNoDevices();
    }

    /**
     * NONE adds no header slot. ONE_ROW and TWO_ROWS add a tags header (one slot in LINEAR, two in
     * GRID) and differ only in whether viewTag2 is shown.
     */
    public enum TagUI { NONE, ONE_ROW, TWO_ROWS }
    public enum OffersFilter { ALL, OFFERS }

    public enum SortOrder { DEFAULT, PRICE_LOW_TO_HIGH, PRICE_HIGH_TO_LOW }
    private enum LayoutManagerType { GRID, LINEAR }

    /**
     * Unfiltered device set of the current category. Every filter pass rebuilds list from it, so a
     * narrowing filter never loses devices for later passes.
     */
    private final ArrayList<Device> originalList;
    /**
     * What the RecyclerView shows: the filtered, sorted devices plus null slots from adjustList. A
     * null renders as the tags header, an invisible filler cell or the empty view, depending on
     * its position.
     */
    private final ArrayList<Device> list;
    private TagUI tagUI;

    private String selectedBrand = "ALL";
    /**
     * -1 means no tag filter; any other id keeps only the devices whose hasTag accepts it.
     */
    private long selectedTag = -1;
    private OffersFilter selectedOffersFilter = OffersFilter.ALL;
    private SortOrder sortOrder = SortOrder.DEFAULT;
    /**
     * LINEAR is set only by showNoDevices and clearAdapterList; every filter pass switches back to
     * GRID.
     */
    private LayoutManagerType layoutManagerType = LayoutManagerType.GRID;

    private ProductListingListener listener = null;

    /**
     * The list is copied, padded and shown as given: no offers, brand or tag filter and no sort
     * runs until an apply method is called. sortOrder must not be null, because setSortOrder
     * switches on it.
     */
    public AdapterProductListing(ArrayList<Device> list, TagUI tagUI, String sortOrder, String manufacturer, boolean offersFilter, ProductListingListener listener) {
        this.originalList = new ArrayList<>(list);
        this.list = new ArrayList<>(list);
        this.tagUI = tagUI;
        setSortOrder(sortOrder);
        this.selectedBrand = manufacturer;
        this.selectedOffersFilter = offersFilter ? OffersFilter.OFFERS : OffersFilter.ALL;
        adjustList();
        this.listener = listener;
    }

    /**
     * Parity matters only in GRID, where the two columns use different layouts. In LINEAR this is
     * always false.
     */
    private boolean isOdd(int position) {
        return layoutManagerType.equals(LayoutManagerType.GRID) && (position & 1) != 0;
    }

    @Override
    public int getItemViewType(int position) {
        switch (tagUI) {
            case ONE_ROW:
            case TWO_ROWS:
                // With a header in GRID, positions 0 and 1 form the header row, and device cells
                // then alternate: 0→1, 1→1, 2→2, 3→3, 4→2. In LINEAR only position 0 is the header
                // and every later position is the empty view.
                if (layoutManagerType.equals(LayoutManagerType.GRID)) {
                    if (position <= 1)
                        return 1;
                    else if (isOdd(position))
                        return 3;
                    else
                        return 2;
                } else {
                    if (position == 0)
                        return 1;
                    return 0;
                }
        }
        // Without a header, GRID alternates start (even) and end (odd) cells from position 0,
        // while LINEAR maps every position to the empty view.
        if (layoutManagerType.equals(LayoutManagerType.GRID)) {
            if (isOdd(position))
                return 3;
            return 2;
        }
        return 0;
    }

    private static class ViewHolderEmpty extends RecyclerView.ViewHolder {
        private Button btnResetFilters = null;

        private ViewHolderEmpty(View itemView) {
            super(itemView);
            btnResetFilters = itemView.findViewById(R.id.btnResetFilters);
        }
    }

    private static class ViewHolderTags extends RecyclerView.ViewHolder {
        private ViewHolderTags(View itemView) {
            super(itemView);
        }
    }

    private static class ViewHolderDevice extends RecyclerView.ViewHolder {
        private final TextView txtTitle;
        private final TextView txtBrand;
        private final TextView txtTag;
        private final View clDevice;
        private final TextView txtContractualPrice;
        private final View clFullPrice;
        private final TextView txtOriginalFullPrice;
        private final TextView txtFullPrice;
        private final ImageView ivDevice;

        private ViewHolderDevice(View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            txtBrand = itemView.findViewById(R.id.txtBrand);
            txtTag = itemView.findViewById(R.id.txtTag);
            clDevice = itemView.findViewById(R.id.clDevice);
            txtContractualPrice = itemView.findViewById(R.id.txtContractualPrice);
            clFullPrice = itemView.findViewById(R.id.clFullPrice);
            txtOriginalFullPrice = itemView.findViewById(R.id.txtOriginalFullPrice);
            txtFullPrice = itemView.findViewById(R.id.txtFullPrice);
            ivDevice = itemView.findViewById(R.id.ivDevice);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        View v;

        switch (viewType) {
            case 0:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_pl_empty, parent, false);
                vh = new ViewHolderEmpty(v);
                ((ViewHolderEmpty) vh).btnResetFilters.setOnClickListener(clickListenerResetFilters);
                break;
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_pl_tags, parent, false);
                vh = new ViewHolderTags(v);
                // INVISIBLE, unlike GONE, keeps the header's space in the layout.
                v.setVisibility(View.INVISIBLE);
                break;
            case 2:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_pl_device_start, parent, false);
                vh = new ViewHolderDevice(v);
                break;
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_pl_device_end, parent, false);
                vh = new ViewHolderDevice(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 0: {

            }
            break;
            case 1: {
                ViewHolderTags vh = (ViewHolderTags) holder;
                View tags = vh.itemView.findViewById(R.id.tagColumn1);
                // The same viewTag2 toggle is applied to each of the three tag columns: hidden for
                // ONE_ROW, shown for TWO_ROWS.
                tags.findViewById(R.id.viewTag2).setVisibility(
                        tagUI.equals(TagUI.ONE_ROW) ? View.GONE : View.VISIBLE);
                tags = vh.itemView.findViewById(R.id.tagColumn2);
                tags.findViewById(R.id.viewTag2).setVisibility(
                        tagUI.equals(TagUI.ONE_ROW) ? View.GONE : View.VISIBLE);
                tags = vh.itemView.findViewById(R.id.tagColumn3);
                tags.findViewById(R.id.viewTag2).setVisibility(
                        tagUI.equals(TagUI.ONE_ROW) ? View.GONE : View.VISIBLE);
            }
            break;
            default: {
                ViewHolderDevice vh = (ViewHolderDevice) holder;
                // A null entry is a padding cell. Its card becomes invisible but keeps its space
                // so the grid stays aligned, and fillViewDevice returns early for it.
                vh.clDevice.setVisibility(list.get(position) == null ? View.INVISIBLE : View.VISIBLE);
                fillViewDevice(vh, list.get(position));
            }
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Returns early when originalList is empty. The second argument reaches getFilteredList as
     * oldBrand, and when it matches the stored selectedBrand ignoring case, the brand check is
     * skipped.
     */
    public void applySort(String order, String selectedBrand) {
        if (originalList.isEmpty())
            return;

        switch (order) {
            case "PRICE_LOW_TO_HIGH":
                this.sortOrder = SortOrder.PRICE_LOW_TO_HIGH;
                break;
            case "PRICE_HIGH_TO_LOW":
                this.sortOrder = SortOrder.PRICE_HIGH_TO_LOW;
                break;
            case "DEFAULT":
            default:
                this.sortOrder = SortOrder.DEFAULT;
                break;
        }

        applyFilter(selectedBrand);
    }

    public void applyOffersFilter(boolean offers, String selectedBrand) {
        // Any filter change resets the layout to GRID, undoing an earlier showNoDevices or
        // clearAdapterList.
        layoutManagerType = LayoutManagerType.GRID;
        this.selectedOffersFilter = offers ? OffersFilter.OFFERS : OffersFilter.ALL;
        applyFilter(selectedBrand);
    }

    public void applyBrandFilter(long tagId, String newBrand, String oldBrand) {
        layoutManagerType = LayoutManagerType.GRID;
        this.selectedBrand = newBrand;
        this.selectedTag = tagId;
        // Passing the previous brand lets getFilteredList skip the brand check when the brand is
        // unchanged. For example, newBrand "BrandA" with oldBrand "ALL" keeps only devices whose
        // manufacturer equals "BrandA" ignoring case.
        applyFilter(oldBrand);
    }

    public void showNoDevices() {
        layoutManagerType = LayoutManagerType.LINEAR;
        // The list is not cleared, so adjustList appends to it. In LINEAR every position after any
        // tag header maps to view type 0, so the existing rows render as the empty layout.
        adjustList();
        notifyDataSetChanged();
    }


    public void clearAdapterList() {
        layoutManagerType = LayoutManagerType.LINEAR;
        list.clear();
        // With a tags UI the result is [null, null]: a header and then one empty view. With NONE
        // it is [null], a single empty view.
        adjustList();
        notifyDataSetChanged();
    }


    /**
     * Replaces originalList and resets the sort, brand and offers state before filtering. A tag
     * set earlier still applies unless the caller reset selectedTag.
     */
    private int applyFilter(ArrayList<Device> devices, String sortOrder, String selectedBrand, boolean showOffers, String oldBrand) {
        layoutManagerType = LayoutManagerType.GRID;

        originalList.clear();
        originalList.addAll(devices);
        setSortOrder(sortOrder);
        this.selectedBrand = selectedBrand;
        this.selectedOffersFilter = showOffers ? OffersFilter.OFFERS : OffersFilter.ALL;

        getFilteredList(selectedOffersFilter, this.selectedBrand, oldBrand);

        // With no matches, list stays empty and unpadded, nothing is notified here, and the
        // listener is told instead.
        if (list.isEmpty()) {
            if (listener != null)
                listener.onNoDevices();
            return 0;
        }

        adjustList();
        notifyDataSetChanged();
        // The count includes placeholders. Three devices with TWO_ROWS in GRID become [null, null,
        // d1, d2, d3], and since 5 is odd a filler is added, so 6 is returned.
        return list.size();
    }

    public int applyFilterToNewCategory(TagUI tagUI, ArrayList<Device> devices, String order, String selectedBrand, boolean offers, String oldBrand) {
        this.tagUI = tagUI;
        // Clearing the tag means a tag chosen in the previous category no longer filters the new
        // one.
        selectedTag = -1;
        return applyFilter(devices, order, selectedBrand, offers, oldBrand);
    }

    public int applyFilterToNewCategory(ArrayList<Device> devices, String order, String selectedBrand, boolean offers, String oldBrand) {
        selectedTag = -1;
        return applyFilter(devices, order, selectedBrand, offers, oldBrand);
    }

    /**
     * Refilters the existing originalList with the stored state; the empty result and the count
     * behave as in the overload above.
     */
    private int applyFilter(String oldBrand) {
        layoutManagerType = LayoutManagerType.GRID;

        getFilteredList(selectedOffersFilter, selectedBrand, oldBrand);

        if (list.isEmpty()) {
            if (listener != null)
                listener.onNoDevices();
            return 0;
        }

        adjustList();
        notifyDataSetChanged();
        return list.size();
    }

    public int applyFilterToNewCategory(TagUI tagUI, String oldBrand) {
        this.tagUI = tagUI;
        selectedTag = -1;
        return applyFilter(oldBrand);
    }

    private void sort(ArrayList<Device> list) {
        // Collections.sort is stable, so devices that compare equal keep their originalList order.
        Collections.sort(list, (o1, o2) -> {

            long result;

            switch (sortOrder) {
                case PRICE_HIGH_TO_LOW:
                    // Sorts descending by minimum price; a null gets a very low value, so it lands
                    // last.
                    result = Double.compare(o2 == null ? -99999999 : o2.getMinPrice().doubleValue()
                            , o1 == null ? -99999999 : o1.getMinPrice().doubleValue());
                    break;
                case PRICE_LOW_TO_HIGH:
                    // Sorts ascending; a null gets a very high value, so it also lands last.
                    result = Double.compare(o1 == null ? 99999999 : o1.getMinPrice().doubleValue()
                            , o2 == null ? 99999999 : o2.getMinPrice().doubleValue());
                    break;
                case DEFAULT:
                default:
                    // Sorts ascending by each device's own sortOrder, with nulls last.
                    // getFilteredList removes nulls before sorting, so the fallback values only
                    // matter on direct calls.
                    long lastSort = o2 == null ? 99999999 : o2.getSortOrder();
                    long currentSort = o1 == null ? 99999999 : o1.getSortOrder();
                    result = Long.compare(currentSort, lastSort);
                    break;
            }

            // The cast loses nothing, because Double.compare and Long.compare return only -1, 0 or
            // 1.
            return (int) result;
        });
    }

    /**
     * Builds list in three passes: offers and brand removals from originalList, then the tag
     * filter, then the sort. Removals are collected and applied after the loop rather than during
     * the iteration.
     */
    private void getFilteredList(OffersFilter selectedOffersFilter, String selectedBrand, String oldBrand) {
        ArrayList<Device> remove = new ArrayList<>();

        for (Device device : originalList) {

            // Null entries are always dropped here, so the later steps can call methods on every
            // device.
            if (device == null || (selectedOffersFilter.equals(OffersFilter.OFFERS) && !device.hasOffer())) {
                remove.add(device);
                continue;
            }

            // The brand check is skipped when selectedBrand is null or equals oldBrand ignoring
            // case. Otherwise devices from other manufacturers are dropped.
            if (selectedBrand != null
                    && !selectedBrand.equalsIgnoreCase(oldBrand)
                    && !device.getManufacturer().equalsIgnoreCase(selectedBrand)) {
                remove.add(device);
            }
        }

        list.clear();
        list.addAll(originalList);
        // removeAll drops every element equal to a collected one, so duplicates of a removed
        // device are removed too.
        list.removeAll(remove);

        // This runs on the already filtered list, so a device must pass the offers, brand and tag
        // filters together.
        if (this.selectedTag != -1) {
            remove.clear();
            for (Device device : list) {
                if (!device.hasTag(selectedTag)) {
                    remove.add(device);
                }
            }
            list.removeAll(remove);
        }

        sort(list);
    }

    @SuppressLint("SetTextI18n")
    private void fillViewDevice(final ViewHolderDevice vh, Device item) {
        if (vh.itemView.getContext() == null || item == null)
            return;

        vh.txtTitle.setText(item.getName());
        vh.txtBrand.setText(item.getManufacturer());
        // Each part of the card is reset before being set, because holders are recycled and would
        // otherwise keep a previous device's tag or prices.
        vh.txtTag.setVisibility(View.INVISIBLE);
        if (item.getTag() != null) {
            vh.txtTag.setVisibility(View.VISIBLE);
            vh.txtTag.setText(item.getTag());
            vh.txtTag.getBackground().setColorFilter(Color.parseColor(item.getTagColor()),PorterDuff.Mode.SRC_ATOP);
        }

        vh.clDevice.setTag(item);
        vh.clDevice.setOnClickListener(clickListenerDevice);

        vh.txtContractualPrice.setVisibility(View.GONE);
        vh.clFullPrice.setVisibility(View.GONE);
        vh.txtOriginalFullPrice.setVisibility(View.GONE);

        String devicesCurrency = vh.itemView.getContext().getString(R.string.eoa_devices_currency) + " ";

        // A device that can be bought in installments shows the contractual price.
        // FULL_AND_INSTALLMENTS shows both this and the full-price block below.
        if (item.getBuyOption().equals(Device.BuyOption.FULL_AND_INSTALLMENTS)
                || item.getBuyOption().equals(Device.BuyOption.INSTALLMENTS_ONLY)) {
            vh.txtContractualPrice.setVisibility(View.VISIBLE);

            if (item.getMinInstallmentsPrice() != null) {
                String minPrice = Environment.formatBigDecimal(item.getMinInstallmentsPrice(), 2).toPlainString();
                String contractPeriod = vh.itemView.getContext().getString(R.string.eoa_devices_contract_period);
                SpannableString spannable = new SpannableString(devicesCurrency + minPrice + contractPeriod);
                // The offsets assume the currency prefix (resource text plus a space) is exactly 3
                // characters. Positions 0 to 3 stay normal, the price from index 3 is bold and 1.2
                // times larger, and the contract period at the end stays normal; for example,
                // "12.50" gives a span over 3 to 8.
                spannable.setSpan(new RelativeSizeSpan(1.2f), 3, 3 + minPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 3, 3 + minPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.NORMAL), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.NORMAL), spannable.length() - contractPeriod.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                vh.txtContractualPrice.setText(spannable);
            } else {
                vh.txtContractualPrice.setText("-");
            }
        }

        if (item.getBuyOption().equals(Device.BuyOption.FULL_AND_INSTALLMENTS)
                || item.getBuyOption().equals(Device.BuyOption.FULL_ONLY)) {
            vh.clFullPrice.setVisibility(View.VISIBLE);

            DeviceConfiguration conf = item.getMinRetailPriceConfiguration();
            if (conf != null) {
                // The full price shown is the retail price plus its VAT amount, formatted to 2
                // decimals.
                String minFullPrice = Environment.formatBigDecimal(conf.getRetailPrice().add(conf.getRetailPriceVat()), 2).toPlainString();
                vh.txtFullPrice.setText(devicesCurrency + minFullPrice);
            } else {
                vh.txtFullPrice.setText("-");
            }

            if (conf != null && conf.getOriginalRetailPrice() != null) {
                vh.txtOriginalFullPrice.setVisibility(View.VISIBLE);
                // The struck-through price computes its VAT here: the original price times
                // Environment.VAT, rounded up to 3 decimals, is added to the original and then
                // formatted to 2 decimals.
                String originalPrice = Environment.formatBigDecimal(
                        conf.getOriginalRetailPrice()
                                .add(conf.getOriginalRetailPrice().multiply(Environment.VAT).setScale(3, RoundingMode.UP)), 2).toPlainString();
                SpannableString spannable = new SpannableString(devicesCurrency + originalPrice);
                spannable.setSpan(new StrikethroughSpan(), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                vh.txtOriginalFullPrice.setText(spannable);
            }
        }

        // The old bitmap is cleared first, because with noPlaceholder the recycled image would
        // stay visible until the new one loads.
        vh.ivDevice.setImageBitmap(null);
        Picasso.get()
                .load(item.getMainImage())
                .noPlaceholder()
                .into(vh.ivDevice);
    }

    /**
     * Pads list in place and must run after every rebuild, since view types are derived from these
     * positions. Header slots go first. In GRID, one filler is added if the count is odd so the
     * last row has both cells. In LINEAR, one trailing null is added to render as the empty view.
     */
    private void adjustList() {
        if (!tagUI.equals(TagUI.NONE)) {
            list.add(0, null);
            if (layoutManagerType.equals((LayoutManagerType.GRID)))
                list.add(1, null);
        }

        if (isOdd(list.size())) {
            list.add(null);
        }

        if (layoutManagerType.equals(LayoutManagerType.LINEAR)) {
            list.add(null);
        }
    }

    /**
     * True only in LINEAR when list has exactly the shape that clearAdapterList produces.
     */
    private boolean isEmptyList() {
        if (layoutManagerType.equals(LayoutManagerType.GRID))
            return false;

        switch (tagUI) {
            case ONE_ROW:
            case TWO_ROWS:
                return list.size() == 2 && list.get(1) == null;
            default:
                return list.size() == 1 && list.get(0) == null;
        }
    }

    /**
     * Unknown strings fall back to DEFAULT; a null string throws NullPointerException, as any
     * switch on a String does.
     */
    private void setSortOrder(String sortOrder) {
        switch (sortOrder) {
            case "PRICE_LOW_TO_HIGH":
                this.sortOrder = SortOrder.PRICE_LOW_TO_HIGH;
                break;
            case "PRICE_HIGH_TO_LOW":
                this.sortOrder = SortOrder.PRICE_HIGH_TO_LOW;
                break;
            case "DEFAULT":
            default:
                this.sortOrder = SortOrder.DEFAULT;
                break;
        }
    }

    private final OnSingleClickListener clickListenerResetFilters = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            if (listener != null) {
                listener.onResetFilters();
            }
        }
    };

    private final OnSingleClickListener clickListenerDevice = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // The device comes from the tag set in fillViewDevice, so it is the item last bound to
            // this card.
            Device device = (Device) v.getTag();
            if (listener != null)
                listener.onDeviceClick(device);
            // Tracking runs after the listener call and uses the device name as the label.
            Analytics.with(v.getContext())
                    .track("EKYC - Device Card Clicked", new Properties()
                            .putValue("Label",device.getName()));
        }
    };

    private void onFilterClicked(View v, OffersFilter filter) {
    }
}
