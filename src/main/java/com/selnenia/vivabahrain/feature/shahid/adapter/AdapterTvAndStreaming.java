/*
 * Supplies ViewPager pages, one per TvAndStreamingItem, each inflated from a layout that shows the
 * item's banner title and text above a rounded-corner image. Each page's clickable container
 * carries its item as a tag and uses the listener shared by all pages, so the handler finds out
 * which item was tapped by reading the clicked view's tag. Pages get narrower as the list grows,
 * so neighbouring pages show at the edges.
 */
package com.selnenia.vivabahrain.feature.shahid.adapter;

import android.content.Context;
import android.graphics.Outline;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.shahid.model.TvAndStreamingItem;

import java.util.ArrayList;

/**
 * TV & Streaming Items Adapter
 */

public class AdapterTvAndStreaming extends PagerAdapter {

    /**
     * Stored by reference, not copied, and read by both getCount and instantiateItem.
     */
    ArrayList<TvAndStreamingItem> items;
    private final Context context;
    private final View.OnClickListener clickListenerItem;

    public AdapterTvAndStreaming(Context context, ArrayList<TvAndStreamingItem> items, View.OnClickListener clickListenerItem){
        this.context = context;
        this.items = items;
        this.clickListenerItem = clickListenerItem;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Works because instantiateItem returns the page view itself as its key object.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        // Get the TV & Streaming item
        TvAndStreamingItem item = items.get(position);

        // Inflate layout
        View view = LayoutInflater.from(context).inflate(R.layout.item_accountsummary_tvandstreaming, container, false);
        // The shared click listener receives only the clicked view, so it reads the item back from
        // this tag.
        view.findViewById(R.id.clTvAndStreaming).setTag(item); // Set tag as object
        view.findViewById(R.id.clTvAndStreaming).setOnClickListener(clickListenerItem);
        // The page must be attached here; destroyItem later removes this same view, which the
        // pager passes back as the key object.
        container.addView(view);

        // Set TV & Streaming details
        ((TextView) view.findViewById(R.id.txtTitle)).setText(item.getBannerTitle());
        ((TextView) view.findViewById(R.id.txtSubTitle)).setText(item.getBannerText());

        // Set outline provider
        ((ImageView) view.findViewById(R.id.ivStreamingService)).setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Without a context the corner radius can't be read, so the outline is left as it
                // is.
                if (context == null)
                    return;
                int cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.generic_2);
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                // Clipping to the rounded outline is what actually rounds the image's corners.
                view.setClipToOutline(true);
            }
        });

        return view;

    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * Example: with three or more items each page takes 84% of the pager width, so part of the
     * next page shows. Two items take 96% each, and a single item fills the whole width.
     */
    @Override
    public float getPageWidth(int position) {

        // Set the page width based on the
        // number of items
        if (getCount() > 2)
            return 0.84f;
        else if (getCount() == 2)
            return 0.96f;
        else
            return 1.0f;

    }

}
