/*
 * Shows digital gift cards in a RecyclerView, two cards per row. Each DigitalGiftCardsRow has a
 * first card and an optional second one. The view holder finds the sub-views of both card
 * containers once, when it is created. Binding writes the card data and stores the card object as
 * the tag of its click area. The click listener, created once per holder, reads that tag and
 * passes the card to DgcListener. In skeleton mode the txtBd labels are never made visible.
 */
package com.selnenia.vivabahrain.feature.digitalgiftcards.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCard;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCardsRow;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Objects;

public class AdapterDigitalGiftCards extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * The list is kept by reference, so getItemCount and binding always read its current contents.
	 */
	private final ArrayList<DigitalGiftCardsRow> list;
	private final DgcListener listener;
	/**
	 * Fixed for the adapter's lifetime, so recycled holders always see the same mode.
	 */
	private final boolean isForSkeleton;

	/**
	 * Normal, non-skeleton mode. A null listener throws NullPointerException here rather than on
	 * the first click.
	 */
	public AdapterDigitalGiftCards(Context context, ArrayList<DigitalGiftCardsRow> list,
			DgcListener listener)
	{
		this.isForSkeleton = false;
		this.list = list;
		this.listener = Objects.requireNonNull(listener);
	}

	public AdapterDigitalGiftCards(Context context, boolean iSForSkeleton,
			ArrayList<DigitalGiftCardsRow> list, DgcListener listener)
	{
		this.isForSkeleton = iSForSkeleton;
		this.list = list;
		this.listener = Objects.requireNonNull(listener);
	}

	@Override
	@NonNull
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View rowView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.row_dgc, parent, false);

		return new ViewHolderCards(rowView);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
	{
		ViewHolderCards holder1 = (ViewHolderCards) holder;
		DigitalGiftCardsRow row = list.get(position);
		displayCards(holder1, row);
	}

	@Override
	public int getItemCount()
	{
		return list.size();
	}

	private void displayCards(ViewHolderCards holder, DigitalGiftCardsRow row)
	{
		holder.txtCard1.setText(row.getCard1().getName());
		// stripTrailingZeros turns 5.500 into 5.5 before formatBigDecimal. toPlainString keeps
		// values such as 10.000, which strip to 1E+1, out of exponent form.
		holder.txtPriceValue1.setText(Environment.formatBigDecimal(
				row.getCard1().getMinPrice().stripTrailingZeros(), 3).toPlainString());
		// Holders are recycled and noPlaceholder is used, so without clearing the bitmap the
		// previous row's image would show until Picasso finishes loading.
		holder.ivCard1.setImageBitmap(null);
		Picasso.get().load(row.getCard1().getImage()).noPlaceholder().into(holder.ivCard1);
		// The click listener set in the holder reads this tag, so it always reports the card bound
		// most recently.
		holder.llCardClicker1.setTag(row.getCard1());

		// Visibility is only ever set to VISIBLE and never reset, so in skeleton mode the view
		// keeps whatever state the layout gives it.
		if (!isForSkeleton)
		{
			holder.txtBd1.setVisibility(View.VISIBLE);
		}

		if (row.hasSecondCard())
		{
			holder.viewCard2.setVisibility(View.VISIBLE);
			holder.txtCard2.setText(row.getCard2().getName());
			holder.txtPriceValue2.setText(Environment.formatBigDecimal(
					row.getCard2().getMinPrice().stripTrailingZeros(), 3).toPlainString());
			holder.ivCard2.setImageBitmap(null);
			Picasso.get().load(row.getCard2().getImage()).noPlaceholder().into(holder.ivCard2);
			holder.llCardClicker2.setTag(row.getCard2());
			if (!isForSkeleton)
			{
				holder.txtBd2.setVisibility(View.VISIBLE);
			}
		}

		else
		{
			// INVISIBLE rather than GONE, so the empty second slot still takes its space in the
			// row.
			holder.viewCard2.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}

	/**
	 * Non-static so the click lambdas can reach the adapter's listener field.
	 */
	private class ViewHolderCards extends RecyclerView.ViewHolder
	{
		private final TextView txtCard1;
		private final TextView txtCard2;

		private final TextView txtPriceValue1;
		private final TextView txtPriceValue2;

		private final TextView txtBd1;
		private final TextView txtBd2;
		private final View llCardClicker1, llCardClicker2;
		private final View viewCard2;
		private final ImageView ivCard1;
		private final ImageView ivCard2;

		private ViewHolderCards(@NonNull View itemView)
		{
			super(itemView);
			View viewCard1 = itemView.findViewById(R.id.viewCard1);
			viewCard2 = itemView.findViewById(R.id.viewCard2);
			txtCard1 = viewCard1.findViewById(R.id.txtCard);
			txtCard2 = viewCard2.findViewById(R.id.txtCard);
			txtPriceValue1 = viewCard1.findViewById(R.id.txtPriceValue);
			txtPriceValue2 = viewCard2.findViewById(R.id.txtPriceValue);
			txtBd1 = viewCard1.findViewById(R.id.txtBd);
			txtBd2 = viewCard2.findViewById(R.id.txtBd);

			llCardClicker1 = viewCard1.findViewById(R.id.llCardClicker);
			llCardClicker2 = viewCard2.findViewById(R.id.llCardClicker);

			ivCard1 = viewCard1.findViewById(R.id.ivCard);
			ivCard2 = viewCard2.findViewById(R.id.ivCard);

			// The tag is always set in displayCards before the view is shown, so the cast sees a
			// DigitalGiftCard.
			llCardClicker1.setOnClickListener(v -> listener.onCardClick((DigitalGiftCard)v.getTag()));
			llCardClicker2.setOnClickListener(v -> listener.onCardClick((DigitalGiftCard)v.getTag()));
		}
	}

	public interface DgcListener
	{
		void onCardClick(DigitalGiftCard dgc);
	}
}
