/*
 * Shows merchants as fixed-size cards in a RecyclerView, each with a name, an optional tooltip and
 * an image loaded by Picasso. Taps go to a MerchantClickListener with the merchant for that card.
 * Every holder shares one click listener, which reads the merchant from the click view's tag;
 * binding rewrites that tag, so a recycled card always reports the merchant it now shows. Each
 * card's size is set once, when its holder is created, from the width given to the constructor.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AdapterNtoMerchant extends RecyclerView.Adapter<AdapterNtoMerchant.ViewHolder> {

    public static interface MerchantClickListener {
        public void onMerchantClicked(Merchant merchant);
    }

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Stored by reference, not copied, so getItemCount and binding read the caller's list as it
     * changes; the caller must notify the adapter after changing it.
     */
    private final ArrayList<Merchant> list;
    private final MerchantClickListener merchantClickListener;
    /**
     * Truncated to int and used as the card's layout width in pixels; the height is derived as 1.5
     * times this value.
     */
    private final float width;

    public AdapterNtoMerchant(Context context, float width, ArrayList<Merchant> list, MerchantClickListener merchantClickListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        this.merchantClickListener = merchantClickListener;
        this.width = width;
    }

    /**
     * Inflates without attaching (false), so RecyclerView can add the view itself; the ViewHolder
     * constructor then sizes the card and wires the shared click listener.
     */
    @Override
    public AdapterNtoMerchant.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.itemview_nto_merchant, viewGroup, false);
        return new AdapterNtoMerchant.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AdapterNtoMerchant.ViewHolder viewHolder, int i) {
        Merchant merchant = list.get(i);
        viewHolder.txtMerchant.setText(merchant.getName());
        if (merchant.getToolTip() != null && merchant.getToolTip().length() > 0) {
            viewHolder.txtToolTip.setVisibility(View.VISIBLE);
            viewHolder.txtToolTip.setText(merchant.getToolTip());
        } else {
            // INVISIBLE rather than GONE keeps the tooltip's space, so cards with and without a
            // tooltip lay out alike.
            viewHolder.txtToolTip.setVisibility(View.INVISIBLE);
        }
        // noPlaceholder sets no interim image, so clearing first stops a recycled card from
        // showing the previous merchant's image while the new one loads.
        viewHolder.ivMerchant.setImageBitmap(null);
        Picasso.get().load(merchant.getImageTail()).noPlaceholder().into(viewHolder.ivMerchant);
        // The shared clickListenerMerchant reads this tag to know which merchant was tapped.
        viewHolder.clickView.setTag(merchant);
    }

    /**
     * One listener instance serves every holder; with a null callback, taps are ignored.
     */
    private final View.OnClickListener clickListenerMerchant = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (merchantClickListener != null) {
                merchantClickListener.onMerchantClicked((Merchant) v.getTag());
            }
        }
    };

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView  txtMerchant;
        private final TextView  txtToolTip;
        private final ImageView ivMerchant;
        private final View      clickView;

        ViewHolder(View itemView) {
            super(itemView);
            txtMerchant = itemView.findViewById(R.id.txtMerchant);
            txtToolTip = itemView.findViewById(R.id.txtTooltip);
            ivMerchant = itemView.findViewById(R.id.ivMerchant);
            Environment.roundImageViewCorners(ivMerchant, context.getResources().getDimensionPixelSize(R.dimen.nto_merchant_view_corner));
            clickView = itemView.findViewById(R.id.llMerchantClicker);
            clickView.setOnClickListener(clickListenerMerchant);

            ConstraintLayout clMerchantContainer = itemView.findViewById(R.id.clMerchantContainer);
            // Example: width 300.7 gives a card 300 wide and (int) 451.05 = 451 tall.
            clMerchantContainer.getLayoutParams().width = (int) width;
            clMerchantContainer.getLayoutParams().height = (int) (width * 1.5);
        }
    }
}
