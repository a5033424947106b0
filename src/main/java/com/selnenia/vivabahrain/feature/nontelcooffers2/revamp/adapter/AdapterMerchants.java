/*
 * Shows merchants in a RecyclerView, either as grid tiles or as list rows, and narrows the shown
 * merchants by category. The constructor keeps the caller's list as the source and copies it into
 * filteredItems, which is what positions and counts index. filterMerchants and showAllMerchants
 * rebuild filteredItems from the source and let DiffUtil send the row changes. Taps go through one
 * shared OnSingleClickListener, which reads the Merchant from the clicked view's tag (set during
 * binding) and forwards it to the caller's listener.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.revamp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers2.revamp.lib.MerchantDiffCallback;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AdapterMerchants extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface MerchantClickListener {
		void onMerchantClicked(Merchant merchant);
	}

	/**
	 * Kept by reference, not copied, so changes the caller makes to this list only show after the
	 * next filterMerchants or showAllMerchants call.
	 */
	private final List<Merchant> originalItems;
	/**
	 * The list actually displayed. It is replaced in place with clear and addAll, never
	 * reassigned.
	 */
	private final List<Merchant> filteredItems;
	private final MerchantClickListener clickListenerMerchant;
	private boolean isGridMode;
	/**
	 * One listener is shared by every holder, and it depends on viewClick's tag holding the bound
	 * Merchant. When no caller listener was given, taps do nothing.
	 */
	private final OnSingleClickListener clickListener = new OnSingleClickListener() {
		@Override
		public void onPerformClick(View v) {
			if (AdapterMerchants.this.clickListenerMerchant != null) {
				AdapterMerchants.this.clickListenerMerchant.onMerchantClicked((Merchant) v.getTag());
			}
		}
	};

	public AdapterMerchants(List<Merchant> items, boolean isGridMode, MerchantClickListener clickListenerMerchant) {
		this.originalItems = items;
		this.filteredItems = new ArrayList<>(items);
		this.isGridMode = isGridMode;
		this.clickListenerMerchant = clickListenerMerchant;
	}

	@Override
	public int getItemCount() {
		return this.filteredItems.size();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// The layout is chosen from the flag at creation time, so holders that already exist keep
		// the layout they were built with.
		if (isGridMode) {
			View v = inflater.inflate(R.layout.view_nto2_revamp_merchant_griditem, parent, false);
			return new GridViewHolder(v);
		} else {
			View v = inflater.inflate(R.layout.view_nto2_revamp_merchant_listitem, parent, false);
			return new ListViewHolder(v);
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		Merchant merchant = this.filteredItems.get(position);
		// Binding is chosen by the holder's class rather than the current flag, so each holder is
		// filled to match its own layout even after setGridMode changes.
		if (holder instanceof GridViewHolder) {
			displayGridViewItem((GridViewHolder) holder, merchant);
		} else if (holder instanceof ListViewHolder) {
			displayListViewItem((ListViewHolder) holder, merchant);
		}
	}

	/**
	 * Only changes the flag. Existing holders are not rebuilt here, and new ones pick up the mode
	 * when they are created.
	 */
	public void setGridMode(boolean isGridMode) {
		this.isGridMode = isGridMode;
	}

	/**
	 * Matching ignores case. The name "ramadan" selects merchants flagged isRamadan instead of
	 * comparing categories: "RAMADAN" keeps only Ramadan merchants, while "Food" keeps merchants
	 * whose category is "food" in any case. A name that matches nothing empties the shown list.
	 */
	public void filterMerchants(String categoryName) {
		List<Merchant> newItems = new ArrayList<>();

		if (categoryName.equalsIgnoreCase("ramadan")) {
			for (Merchant merchant : this.originalItems) {
				if (merchant.isRamadan()) {
					newItems.add(merchant);
				}
			}
		} else {
			for (Merchant merchant : this.originalItems) {
				if (merchant.getCategory().equalsIgnoreCase(categoryName)) {
					newItems.add(merchant);
				}
			}
		}

		// The diff must be computed against the old contents before filteredItems is overwritten,
		// and dispatched only after the new contents are in place. Otherwise the notifications
		// would not match what getItemCount and onBindViewHolder then report.
		DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new MerchantDiffCallback(this.filteredItems, newItems));
		this.filteredItems.clear();
		this.filteredItems.addAll(newItems);
		diffResult.dispatchUpdatesTo(this);
	}

	/**
	 * Restores every source merchant, in source order, using the same diff-then-replace steps as
	 * filterMerchants. Copying first keeps the clear on filteredItems from touching the source
	 * list.
	 */
	public void showAllMerchants() {
		List<Merchant> newItems = new ArrayList<>(this.originalItems);

		DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new MerchantDiffCallback(this.filteredItems, newItems));
		this.filteredItems.clear();
		this.filteredItems.addAll(newItems);
		diffResult.dispatchUpdatesTo(this);
	}

	private void displayGridViewItem(GridViewHolder holder, Merchant merchant) {
		if (merchant.getToolTip() != null && !merchant.getToolTip().isEmpty()) {
			holder.txtTooltip.setVisibility(View.VISIBLE);
			holder.txtTooltip.setText(merchant.getToolTip());
		} else {
			holder.txtTooltip.setVisibility(View.GONE);
		}

		// Cancels any load still pending for this recycled view and clears its old picture. This
		// stops a slow earlier request from painting another merchant's image here, and leaves
		// merchants without an image blank.
		Picasso.get().cancelRequest(holder.ivMerchant);
		holder.ivMerchant.setImageBitmap(null);
		if (merchant.getImageTail() != null && !merchant.getImageTail().isEmpty()) {
			Picasso.get()
					.load(merchant.getImageTail())
					.noPlaceholder()
					.into(holder.ivMerchant);
		}

		holder.ivHala.setVisibility(merchant.isHalaMerchant(null) ? View.VISIBLE : View.GONE);

		// The shared click listener reads this tag, so it has to be set on every bind.
		holder.viewClick.setTag(merchant);
	}

	/**
	 * Follows the same steps as the grid binding, and also fills the name and details text that
	 * only the list layout has.
	 */
	private void displayListViewItem(ListViewHolder holder, Merchant merchant) {
		if (merchant.getToolTip() != null && !merchant.getToolTip().isEmpty()) {
			holder.txtTooltip.setVisibility(View.VISIBLE);
			holder.txtTooltip.setText(merchant.getToolTip());
		} else {
			holder.txtTooltip.setVisibility(View.GONE);
		}

		Picasso.get().cancelRequest(holder.ivMerchant);
		holder.ivMerchant.setImageBitmap(null);
		if (merchant.getImageTail() != null && !merchant.getImageTail().isEmpty()) {
			Picasso.get()
					.load(merchant.getImageTail())
					.noPlaceholder()
					.into(holder.ivMerchant);
		}

		holder.ivHala.setVisibility(merchant.isHalaMerchant(null) ? View.VISIBLE : View.GONE);

		holder.txtMerchant.setText(merchant.getName());
		holder.txtReward.setText(merchant.getDetails());

		holder.viewClick.setTag(merchant);
	}

	/**
	 * Looks up the tile's views once and attaches the shared click listener to the clickable area.
	 */
	private class GridViewHolder extends RecyclerView.ViewHolder {

		private final ImageView ivMerchant;
		private final View ivHala;
		private final TextView txtTooltip;
		private final View viewClick;

		public GridViewHolder(@NonNull View itemView) {
			super(itemView);

			this.ivMerchant = itemView.findViewById(R.id.ivMerchant);
			this.ivHala = itemView.findViewById(R.id.ivHala);
			this.txtTooltip = itemView.findViewById(R.id.txtTooltip);
			this.viewClick = itemView.findViewById(R.id.llMerchantClicker);
			this.viewClick.setOnClickListener(clickListener);
		}
	}

	private class ListViewHolder extends RecyclerView.ViewHolder {

		private final ImageView ivMerchant;
		private final TextView txtMerchant;
		private final TextView txtReward;
		private final View ivHala;
		private final TextView txtTooltip;
		private final View viewClick;

		public ListViewHolder(@NonNull View itemView) {
			super(itemView);

			this.ivMerchant = itemView.findViewById(R.id.ivMerchant);
			this.txtMerchant = itemView.findViewById(R.id.txtMerchant);
			this.txtReward = itemView.findViewById(R.id.txtReward);
			this.ivHala = itemView.findViewById(R.id.ivHala);
			this.txtTooltip = itemView.findViewById(R.id.txtTooltip);
			this.viewClick = itemView.findViewById(R.id.llMerchantClicker);
			this.viewClick.setOnClickListener(clickListener);
		}
	}
}
