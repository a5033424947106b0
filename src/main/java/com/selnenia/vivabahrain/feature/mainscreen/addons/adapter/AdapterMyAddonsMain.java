package com.selnenia.vivabahrain.feature.mainscreen.addons.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonActive;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonHistory;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;
import com.selnenia.vivabahrain.feature.mainscreen.addons.model.myaddons.AddonView;
import com.selnenia.vivabahrain.feature.mainscreen.addons.model.myaddons.EmptyView;
import com.selnenia.vivabahrain.feature.mainscreen.addons.model.myaddons.FiltersView;
import com.selnenia.vivabahrain.feature.mainscreen.addons.model.myaddons.HeaderView;
import com.selnenia.vivabahrain.feature.mainscreen.addons.model.myaddons.RVItem;

import java.math.BigDecimal;
import java.util.ArrayList;

public class AdapterMyAddonsMain extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Filter types: active or expired Add-ons.
     */
    public enum FilterType {
        ACTIVE,
        EXPIRED
    }

    /****************************************************************
     * Listener.
     ****************************************************************/

    /**
     * Listener
     */
    public interface IMyAddonsMainListener {
        /**
         * Called when an {@link StcAddon} is selected.
         *
         * @param selectedAddon The selected Addon.
         */
        void onAddonSelected(StcAddon selectedAddon);

        /**
         * Call when addons have been filtered.
         *
         * @param selectedType The selected type.
         * @param isEmpty      True if no {@link StcAddon} will be shown for this type. False otherwise.
         */
        void onTypeSelected(FilterType selectedType, boolean isEmpty);
    }

    /**
     * Listener that is notified by this adapter.
     */
    private final IMyAddonsMainListener listener;

    /****************************************************************
     * Variables.
     ****************************************************************/

    /**
     * Recyclerview parent.
     */
    private final RecyclerView parentRecyclerView;

    /**
     * Current selected filter. Active Add-ons.
     */
    private FilterType selectedFilterType = FilterType.ACTIVE;

    /**
     * Recurrent active Add-ons.
     */
    private final ArrayList<StcAddonActive> recurrentActiveAddons;

    /**
     * One time active Add-ons.
     */
    private final ArrayList<StcAddonActive> oneTimeActiveAddons;

    /**
     * Recurrent expired Add-ons.
     */
    private final ArrayList<StcAddonHistory> recurrentExpiredAddons;

    /**
     * One time expired Add-ons.
     */
    private final ArrayList<StcAddonHistory> oneTimeExpiredAddons;

    /**
     * Current items of the adapter.
     */
    private final ArrayList<RVItem> items;

    /**
     * Constructor
     *
     * @param parentRecyclerView   The recyclerview's parent.
     * @param recurrentActiveAddon List of {@link StcAddonActive} with recurrent addon type.
     * @param oneTimeActiveAddon   List of {@link StcAddonActive} with one-time addon type.
     * @param oneTimeExpiredAddon  List of {@link StcAddonHistory} with one-time addon type.
     * @param recurrentExpiredAddon List of {@link StcAddonHistory} with recurrent addon type.
     * @param listener             The Listener.
     */
    public AdapterMyAddonsMain(RecyclerView parentRecyclerView,
                               ArrayList<StcAddonActive> recurrentActiveAddon,
                               ArrayList<StcAddonActive> oneTimeActiveAddon,
                               ArrayList<StcAddonHistory> oneTimeExpiredAddon,
                               ArrayList<StcAddonHistory> recurrentExpiredAddon,
                               IMyAddonsMainListener listener) {
        this.parentRecyclerView = parentRecyclerView;
        this.recurrentActiveAddons = new ArrayList<>();
        this.oneTimeActiveAddons = new ArrayList<>();
        this.recurrentExpiredAddons = new ArrayList<>();
        this.oneTimeExpiredAddons = new ArrayList<>();

        // The adapter keeps its own lists, so later changes to the caller's lists are not picked
        // up. A null argument throws here.
        this.recurrentActiveAddons.addAll(recurrentActiveAddon);
        this.oneTimeActiveAddons.addAll(oneTimeActiveAddon);
        this.oneTimeExpiredAddons.addAll(oneTimeExpiredAddon);
        this.recurrentExpiredAddons.addAll(recurrentExpiredAddon);

        items = new ArrayList<>();
        // The filter always starts as ACTIVE, so the first list built holds the active Add-ons.
        // During construction the listener is told only when the chosen list is empty; a non-empty
        // start sends no callback. The call uses the constructor argument, because the field is
        // assigned only after this block.
        if (selectedFilterType.equals(FilterType.ACTIVE)) {
            if (!filterForActiveAddons()) {
                listener.onTypeSelected(FilterType.ACTIVE, true);
            }
        } else {
            if (!filterForExpiredAddons()) {
                listener.onTypeSelected(FilterType.EXPIRED, true);
            }
        }
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the ordinal of RVItem.Type. onCreateViewHolder and onBindViewHolder
        // turn it back with values()[ordinal], so both sides stay in step within one run of the
        // app.
        return items.get(position).getListingType().ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View row;
        int index = viewType;
        RVItem.Type type = RVItem.Type.values()[index];

        switch (type) {
            // This type corresponds to the two tabs - Active or Expired
            case TYPE_FILTER: {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_ms_addons_mine_tabs, parent, false);
                viewHolder = new ViewHolderTabs(row);
            }
            break;
            // This type corresponds to the headers - Recurrent or One-Time
            case HEADER: {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_ms_addons_mine_header, parent, false);
                viewHolder = new ViewHolderHeader(row);
            }
            break;

            // This type corresponds to the empty message
            case EMPTY: {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_ms_addons_mine_empty, parent, false);
                viewHolder = new ViewHolderEmpty(row);
            }
            break;
            // default is the Add-on view
            default: {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_ms_addons_mine_addon, parent, false);
                viewHolder = new ViewHolderAddon(row);
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RVItem model = items.get(position);
        // The casts below only hold if the item at this position matches the holder created for
        // its view type.
        RVItem.Type type = RVItem.Type.values()[getItemViewType(position)];
        switch (type) {
            case TYPE_FILTER: {
                displayTabs(selectedFilterType, (ViewHolderTabs) holder);
            }
            break;

            case HEADER: {
                displayHeaderView((HeaderView) model, (ViewHolderHeader) holder);
            }
            break;
            case EMPTY: {
                displayEmptyView((EmptyView) model, (ViewHolderEmpty) holder);
            }
            break;
            default: {
                displayAddon((AddonView) model, (ViewHolderAddon) holder);
            }
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Filter Active Add-ons.
     * Method populates the list of items displayed by this adapter.
     *
     * @return False if there are no active Add-ons, true otherwise.
     */
    private boolean filterForActiveAddons() {
        // The list is always rebuilt from scratch with the tabs at position 0. It then holds
        // either a single EmptyView, or for each non-empty group a header followed by its Add-ons,
        // recurrent first. For example, 2 recurrent and 1 one-time Add-on give 1 + (1 + 2) + (1 +
        // 1) = 6 items. An empty result is always exactly 2 items, which showExpiredAddons and
        // showActiveAddons rely on.
        items.clear();
        FiltersView filterView = new FiltersView();
        items.add(filterView);

        if (recurrentActiveAddons.isEmpty() && oneTimeActiveAddons.isEmpty()) {
            items.add(new EmptyView(this.parentRecyclerView.getContext().getString(R.string.ms_addons_mine_active_no_addons)));
            // False tells callers that only the tabs and the empty message are listed.
            return false;
        }
        if (!recurrentActiveAddons.isEmpty()) {
            HeaderView headerView = new HeaderView(this.parentRecyclerView.getContext().getString(R.string.ms_addons_mine_recurring));
            items.add(headerView);
            for (StcAddonActive recurrentAddonActive : recurrentActiveAddons) {
                items.add(new AddonView(recurrentAddonActive));
            }
        }
        if (!oneTimeActiveAddons.isEmpty()) {
            HeaderView headerView = new HeaderView(this.parentRecyclerView.getContext().getString(R.string.ms_addons_mine_onetime));
            items.add(headerView);
            for (StcAddonActive oneTimeAddonActive : oneTimeActiveAddons) {
                items.add(new AddonView(oneTimeAddonActive));
            }
        }
        return true;
    }


    /**
     * Filter Expired Add-ons.
     * Method populates the list of items displayed by this adapter.
     *
     * @return False if there are no expired Add-ons, true otherwise.
     */
    private boolean filterForExpiredAddons() {
        // Same layout as filterForActiveAddons, built from the expired lists and with the expired
        // empty message.
        items.clear();
        FiltersView filterView = new FiltersView();
        items.add(filterView);

        if (recurrentExpiredAddons.isEmpty() && oneTimeExpiredAddons.isEmpty()) {
            items.add(new EmptyView(this.parentRecyclerView.getContext().getString(R.string.ms_addons_mine_expired_no_addons)));
            return false;
        }
        if (!recurrentExpiredAddons.isEmpty()) {
            HeaderView headerView = new HeaderView(this.parentRecyclerView.getContext().getString(R.string.ms_addons_mine_recurring));
            items.add(headerView);
            for (StcAddonHistory recurrentAddonActive : recurrentExpiredAddons) {
                items.add(new AddonView(recurrentAddonActive));
            }
        }

        if (!oneTimeExpiredAddons.isEmpty()) {
            HeaderView headerView = new HeaderView(this.parentRecyclerView.getContext().getString(R.string.ms_addons_mine_onetime));
            items.add(headerView);
            for (StcAddonHistory oneTimeAddonActive : oneTimeExpiredAddons) {
                items.add(new AddonView(oneTimeAddonActive));
            }
        }
        return true;
    }

    /****************************************************************
     * Display Views.                                               *
     ****************************************************************/

    /**
     * Display the Active and Expired tabs according to the selected filter.
     */
    private void displayTabs(FilterType selectedFilter, ViewHolderTabs viewHolder) {
        if (selectedFilterType.equals(FilterType.ACTIVE)) {
            viewHolder.clAddonActiveSelectedContent.setVisibility(View.VISIBLE);
            viewHolder.clAddonActiveContent.setVisibility(View.INVISIBLE);
            viewHolder.clAddonExpiredContent.setVisibility(View.VISIBLE);
            viewHolder.clAddonExpiredSelectedContent.setVisibility(View.INVISIBLE);
        }
        else {
            viewHolder.clAddonActiveSelectedContent.setVisibility(View.INVISIBLE);
            viewHolder.clAddonActiveContent.setVisibility(View.VISIBLE);
            viewHolder.clAddonExpiredContent.setVisibility(View.INVISIBLE);
            viewHolder.clAddonExpiredSelectedContent.setVisibility(View.VISIBLE);
        }

        // Only the unselected tab's plain content is VISIBLE and can take clicks. The INVISIBLE
        // one gets no touch events, and showExpiredAddons and showActiveAddons also return early
        // when their tab is already selected.
        viewHolder.clAddonExpiredContent.setOnClickListener(clickListenerExpired);
        viewHolder.clAddonActiveContent.setOnClickListener(clickListenerActive);
    }

    /**
     * Display the Header View for the Add-ons.
     *
     * @param model      The model that we are going to display in the UI.
     * @param viewHolder The UI holder that is going to show up the model data.
     */
    private void displayHeaderView(HeaderView model, ViewHolderHeader viewHolder) {
        viewHolder.txtHeader.setText(model.getHeaderText());
    }

    /**
     * Display the Add-on Empty View.
     *
     * @param model      The model that we are going to display in the UI.
     * @param viewHolder The UI holder that is going to show up the model data.
     */
    private void displayEmptyView(EmptyView model, ViewHolderEmpty viewHolder) {
        // Without custom content the empty layout keeps the text it was inflated with.
        if (model.containsCustomContent())
            viewHolder.txtSubTitle.setText(model.getContent());
    }

    /**
     * Display the information of an Add-ons.
     *
     * @param model      The Add-on that is going to be shown in the UI.
     * @param viewHolder The UI holder.
     */
    private void displayAddon(AddonView model, ViewHolderAddon viewHolder) {
        double addPrice = model.getAddon().getPrice();
        // Holders are recycled, so the suspended label is reset on every bind. Only the active
        // branch can show it again; expired Add-ons always leave it GONE.
        viewHolder.txtAddonSuspended.setVisibility(View.GONE);
        if (selectedFilterType.equals(FilterType.ACTIVE)) {
            viewHolder.llAddonLabel.setBackgroundResource(R.drawable.shape_ms_addons_addon_label_bg);
            viewHolder.txtAddonActive.setVisibility(model.getAddon().isSuspended() ? View.INVISIBLE : View.VISIBLE);
            viewHolder.txtAddonSuspended.setVisibility(model.getAddon().isSuspended() ? View.VISIBLE : View.GONE);
            viewHolder.txtAddonExpired.setVisibility(View.INVISIBLE);
            // The discounted price only replaces the list price for active Add-ons. Expired
            // Add-ons always show getPrice().
            if (model.getAddon().isDiscounted()) {
                addPrice = model.getAddon().getDiscountedPrice();
            }
        } else {
            viewHolder.llAddonLabel.setBackgroundResource(R.drawable.shape_ms_addons_addon_expired_label_bg);
            viewHolder.txtAddonActive.setVisibility(View.INVISIBLE);
            viewHolder.txtAddonExpired.setVisibility(View.VISIBLE);
        }

        viewHolder.txtAddonLabel.setText(model.getAddon().getIconText());

        if (model.getAddon().hasIconFontText()) {
            viewHolder.txtAddonLabel.setVisibility(View.GONE);
            viewHolder.txtAddonFontLabel.setVisibility(View.VISIBLE);
            viewHolder.txtAddonFontLabel.setText(Environment.getFontIconCode(model.getAddon().getIconFontText()));
        } else {
            viewHolder.txtAddonLabel.setVisibility(View.VISIBLE);
            viewHolder.txtAddonFontLabel.setVisibility(View.GONE);
            viewHolder.txtAddonLabel.setText(model.getAddon().getIconText());
        }

        viewHolder.txtAddonName.setText(model.getAddon().getDisplayName());

        // A price of exactly 0 shows the "free" string. Otherwise BigDecimal.valueOf(double) goes
        // through Double.toString and stripTrailingZeros removes the zero fraction, for example
        // 3.0 becomes 3 and 2.50 becomes 2.5. stripTrailingZeros can give 10.0 a negative scale
        // (1E+1), and toPlainString writes the result without an exponent.
        String text = addPrice == 0 ? viewHolder.itemView.getContext().getString(R.string.addons_addon_price_free) :
                String.format(viewHolder.itemView.getContext().getString(R.string.addons_addon_price), Environment.formatBigDecimal(BigDecimal.valueOf(addPrice).stripTrailingZeros(), 0).toPlainString());
        viewHolder.txtAddonPrice.setText(text);
        String period = model.getAddon().getValidityText(
                viewHolder.itemView.getContext().getString(R.string.addons_addon_recurring), "");
        viewHolder.txtAddonPeriod.setText(period);
        // The holder's click listener is attached once, when the holder is created. The tag is
        // what tells it which Add-on the row shows now, so it must be set on every bind.
        viewHolder.llClick.setTag(model.getAddon());
    }


    /**
     * Show the expired Add-ons.
     */
    private void showExpiredAddons() {
        // The early return avoids rebuilding the list and calling the listener again when the tab
        // is already selected.
        if (this.selectedFilterType.equals(FilterType.EXPIRED)) {
            return;
        }
        this.selectedFilterType = FilterType.EXPIRED;

        filterForExpiredAddons();
        // The whole list changes structure, so every item is invalidated rather than individual
        // ranges.
        notifyDataSetChanged();
        // Empty when only the tabs and the empty message are shown
        listener.onTypeSelected(selectedFilterType, (getItemCount() == 2 && getItemViewType(1) == RVItem.Type.EMPTY.ordinal()) ? true : false);
    }

    /**
     * Show the active Add-ons.
     */
    private void showActiveAddons() {
        if (this.selectedFilterType.equals(FilterType.ACTIVE)) {
            return;
        }
        // Sets the filter before rebuilding, because displayTabs and displayAddon read
        // selectedFilterType during the bind that follows.
        this.selectedFilterType = FilterType.ACTIVE;

        filterForActiveAddons();
        notifyDataSetChanged();
        // Empty when only the tabs and the empty message are shown
        listener.onTypeSelected(selectedFilterType, (getItemCount() == 2 && getItemViewType(1) == RVItem.Type.EMPTY.ordinal()) ? true : false);
    }


    /****************************************************************
     * OnClickListener.
     ****************************************************************/

    private final View.OnClickListener clickListenerAddon = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the StcAddon set in displayAddon. The cast fails if anything else ever
            // sets a tag on llClick.
            listener.onAddonSelected((StcAddon) view.getTag());
        }
    };

    /**
     * These lambdas call into the adapter's current state, so clicks always act on the latest
     * selected filter.
     */
    private final View.OnClickListener clickListenerExpired = view -> showExpiredAddons();

    private final View.OnClickListener clickListenerActive = view -> showActiveAddons();

    /****************************************************************
     * View holders.
     ****************************************************************/

    /**
     * The viewholder that holds the view for the tabs.
     */
    private static class ViewHolderTabs extends RecyclerView.ViewHolder {
        /**
         * The tabs layout holds a plain and a "selected" view for each tab, and displayTabs shows
         * exactly one of each pair.
         */
        private final View clAddonActiveContent;
        private final View clAddonActiveSelectedContent;
        private final View clAddonExpiredContent;
        private final View clAddonExpiredSelectedContent;


        public ViewHolderTabs(View view) {
            super(view);
            clAddonActiveContent = view.findViewById(R.id.clAddonActiveContent);
            clAddonActiveSelectedContent = view.findViewById(R.id.clAddonActiveSelectedContent);
            clAddonExpiredContent = view.findViewById(R.id.clAddonExpiredContent);
            clAddonExpiredSelectedContent = view.findViewById(R.id.clAddonExpiredSelectedContent);
        }
    }

    /**
     * Viewholder class representing a Recurrent and One-Time tag header.
     */
    private static class ViewHolderHeader extends RecyclerView.ViewHolder {
        private final TextView txtHeader;

        public ViewHolderHeader(View itemView) {
            super(itemView);
            txtHeader = itemView.findViewById(R.id.txtHeader);
        }
    }

    /**
     * Viewholder class representing an empty message.
     */
    private static class ViewHolderEmpty extends RecyclerView.ViewHolder {
        private final TextView txtSubTitle;

        public ViewHolderEmpty(View itemView) {
            super(itemView);
            txtSubTitle = itemView.findViewById(R.id.txtSubTitle);
        }
    }

    /**
     * Viewholder class representing the Recurrent Add-ons, or One-Time Add-ons.
     */
    private class ViewHolderAddon extends RecyclerView.ViewHolder {
        private final View llClick;
        private final View llAddonLabel;
        private final TextView txtAddonLabel;
        private final TextView txtAddonFontLabel;
        private final TextView txtAddonName;
        private final TextView txtAddonPeriod;
        private final View txtAddonExpired;
        private final View txtAddonActive;
        private final View txtAddonSuspended;
        private final TextView txtAddonPrice;

        public ViewHolderAddon(View view) {
            super(view);
            llClick = view.findViewById(R.id.llClick);
            // Set once here for the holder's lifetime. The Add-on it reports comes from the tag
            // that each bind updates.
            llClick.setOnClickListener(clickListenerAddon);
            llAddonLabel = view.findViewById(R.id.llAddonLabel);
            txtAddonLabel = view.findViewById(R.id.txtAddonLabel);
            txtAddonFontLabel = view.findViewById(R.id.txtAddonFontLabel);
            txtAddonName = view.findViewById(R.id.txtAddonName);
            txtAddonPeriod = view.findViewById(R.id.txtAddonPeriod);
            txtAddonExpired = view.findViewById(R.id.txtAddonExpired);
            txtAddonActive = view.findViewById(R.id.txtAddonActive);
            txtAddonSuspended = view.findViewById(R.id.txtAddonSuspended);
            txtAddonPrice = view.findViewById(R.id.txtAddonPrice);
        }
    }
}
