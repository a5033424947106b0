/*
 * Shows a list of merchants as voucher rows in a RecyclerView, with a single placeholder row when
 * the list is empty. The constructor adds a null entry to the list it is given when that list is
 * empty. getItemViewType maps that null to the empty layout. onBindViewHolder sends every position
 * through displayListViewItem, which uses the selected tab to pick either the empty message or the
 * row texts. Each row container carries its Merchant as a view tag, and the shared click listener
 * reads that tag and passes the merchant to the MerchantClickListener.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.claimvouchers.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers2.claimvouchers.ActivityCv;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AdapterVouchers
        extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // --> Constants [START]
    private static final int TYPE_ITEM = 1;
    /**
     * View type for null entries; getItemViewType returns it, and onCreateViewHolder inflates the
     * empty layout for any type other than TYPE_ITEM.
     */
    private static final int TYPE_EMPTY = 0;
    // <-- Constants [END]
    // --> Attributes [START]
    private final MerchantClickListener clickListenerMerchant;
    /**
     * The caller's list object, not a copy, so the constructor's added null lands in the caller's
     * list. Every adapter position indexes straight into it.
     */
    private final List<Merchant> originalItems;
    private final ActivityCv.Tab selectedTab;
    /**
     * Formatted into the subtitle strings of rows on the claimed tab and the default tab.
     */
    private String selectedLine = null;
    /**
     * One instance is attached to every clickable row container. It reads the Merchant that
     * displayListViewItem stored as the container's tag.
     */
    private final OnSingleClickListener clickListener = new OnSingleClickListener() {

        @Override
        public void onPerformClick(final View v) {
            if (clickListenerMerchant != null) {
                clickListenerMerchant.onMerchantClicked((Merchant) v.getTag());
            }
        }
    };
    // <-- Attributes [END]

    // --> Init [START]
    public AdapterVouchers(String selectedLine, final ActivityCv.Tab selectedTab, final List<Merchant> originalItems, MerchantClickListener listener) {
        super();
        this.originalItems = originalItems;
        // A null entry stands for the "no vouchers" placeholder row
        if (this.originalItems.isEmpty()) {
            // With an empty input, getItemCount returns 1 and position 0 binds as the placeholder.
            this.originalItems.add(null);
        }
        this.selectedLine = selectedLine;
        this.selectedTab = selectedTab;
        this.clickListenerMerchant = listener;
    }
    // <-- Init [END]

    // --> Common [START]
    @Override
    public int getItemViewType(int position) {
        // For a list holding only the added null, position 0 yields TYPE_EMPTY (0); any real
        // merchant yields TYPE_ITEM (1).
        return (originalItems.get(position) == null) ? TYPE_EMPTY : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return originalItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Both layouts use ListViewHolder. Views a layout lacks come back null from findViewById,
        // which is why the holder checks clViewContainer before using it.
        View itemView = (viewType == TYPE_ITEM) ? inflater.inflate(R.layout.view_cv_voucher, parent, false) : inflater.inflate(R.layout.view_cv_empty, parent, false);
        return new ListViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Merchant item = originalItems.get(position);
        // Every holder is created by onCreateViewHolder as a ListViewHolder, so the cast matches
        // what this adapter produces.
        displayListViewItem((ListViewHolder) holder, item);
    }
    // <-- Common [END]

    // --> Render [START]
    private void displayListViewItem(final ListViewHolder viewHolder, final Merchant merchant) {
        if (merchant == null) {
            // All three messages are hidden first, so only the one chosen below shows, even on a
            // recycled view.
            viewHolder.itemView.findViewById(R.id.clNoAvailableVouchers).setVisibility(View.GONE);
            viewHolder.itemView.findViewById(R.id.clNoClaimedVouchers).setVisibility(View.GONE);
            viewHolder.itemView.findViewById(R.id.clNoExpiredVouchers).setVisibility(View.GONE);

            // Any tab other than CLAIMED or EXPIRED falls to default and shows the
            // no-available-vouchers message.
            switch (selectedTab) {
                case CLAIMED:
                    viewHolder.itemView.findViewById(R.id.clNoClaimedVouchers).setVisibility(View.VISIBLE);
                    break;
                case EXPIRED:
                    viewHolder.itemView.findViewById(R.id.clNoExpiredVouchers).setVisibility(View.VISIBLE);
                    break;
                default:
                    viewHolder.itemView.findViewById(R.id.clNoAvailableVouchers).setVisibility(View.VISIBLE);
            }
        } else {
            if ((merchant.getImageTail() != null) && !merchant.getImageTail().isEmpty()) {
                Picasso.get().load(merchant.getImageTail()).into(viewHolder.ivTail);
            } else {
                // Cancelling the pending Picasso load stops an earlier merchant's image from
                // arriving in this recycled view after it has been cleared.
                Picasso.get().cancelRequest(viewHolder.ivTail);
                viewHolder.ivTail.setImageBitmap(null);
            }
            viewHolder.txtTitle.setText(merchant.getDetails());
            // Restored on every bind because the EXPIRED branch hides the arrow and subtitle.
            viewHolder.ivArrow.setVisibility(View.VISIBLE);
            viewHolder.txtSubTitle.setVisibility(View.VISIBLE);

            // Used only by the default branch.
            final String strEligible = String.format(viewHolder.itemView.getContext().getResources().getString(R.string.cv_eligible), selectedLine);

            switch (selectedTab) {
                case CLAIMED:
                    final String strClaimedFor = String.format(viewHolder.itemView.getContext().getResources().getString(R.string.cv_claimed_for), selectedLine);
                    viewHolder.txtSubTitle.setText(strClaimedFor);
                    // Uses the first redeemed voucher; a null redeemed date shows "-". Otherwise
                    // the date is converted from the yyyy-MM-dd pattern to dd MMM yyyy.
                    final String strClaimedDate = String.format(viewHolder.itemView.getContext().getResources().getString(R.string.cv_claimed_date), merchant.getVouchersRedeemded().get(0).getRedeemedOn() == null ? "-" : Environment.convertDateFormat(merchant.getVouchersRedeemded().get(0).getRedeemedOn(), "yyyy-MM-dd", "dd MMM yyyy"));
                    viewHolder.txtValidity.setText(strClaimedDate);
                    break;
                case EXPIRED:
                    viewHolder.ivArrow.setVisibility(View.GONE);
                    viewHolder.txtSubTitle.setVisibility(View.GONE);
                    // Reads the validTo of the first available voucher, converted with the same
                    // date patterns as the other branches.
                    final String strExpiredDate = String.format(viewHolder.itemView.getContext().getResources().getString(R.string.cv_expired_date), Environment.convertDateFormat(merchant.getVouchersAvailable().get(0).getValidTo(), "yyyy-MM-dd", "dd MMM yyyy"));
                    viewHolder.txtValidity.setText(strExpiredDate);
                    break;
                default:
                    viewHolder.txtSubTitle.setText(strEligible);
                    final String strValidity = String.format(viewHolder.itemView.getContext().getResources().getString(R.string.cv_validity), Environment.convertDateFormat(merchant.getVouchersAvailable().get(0).getValidTo(), "yyyy-MM-dd", "dd MMM yyyy"));
                    viewHolder.txtValidity.setText(strValidity);
            }

            // This tag is what clickListener casts back to a Merchant when the row is tapped.
            viewHolder.clViewContainer.setTag(merchant);
        }
    }
    // <-- Render [END]

    // --> Classes [START]
    private class ListViewHolder
            extends
            RecyclerView.ViewHolder {

        private final View ivArrow;
        private final ImageView ivTail;
        private final View clViewContainer;
        private final TextView txtTitle;
        private final TextView txtSubTitle;
        private final TextView txtValidity;

        public ListViewHolder(View view) {
            super(view);

            ivArrow = view.findViewById(R.id.ivArrow);
            ivTail = view.findViewById(R.id.ivTail);
            clViewContainer = view.findViewById(R.id.clViewContainer);
            txtTitle = view.findViewById(R.id.txtTitle);
            txtSubTitle = view.findViewById(R.id.txtSubTitle);
            txtValidity = view.findViewById(R.id.txtValidity);

            // Expired vouchers are not clickable
            if ((clViewContainer != null) && !selectedTab.equals(ActivityCv.Tab.EXPIRED)) {
                // Attached once when the holder is created, so the tab given to the constructor
                // decides clickability for every row.
                clViewContainer.setOnClickListener(clickListener);
            }
        }
    }
    // <-- Classes [END]

    public interface MerchantClickListener {

        /**
         * Receives the Merchant taken from the tapped row's tag.
         */
        void onMerchantClicked(final Merchant merchant);
    }
}
