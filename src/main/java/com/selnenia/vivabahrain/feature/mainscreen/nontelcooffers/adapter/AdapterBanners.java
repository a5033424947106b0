/*
 * Pager adapter that builds one page per reward banner. Each page inflates a layout, loads the
 * banner image with Picasso and wires a tap area to the caller's listener. Pages are added to the
 * container in instantiateItem and removed in destroyItem. The inflated view itself is the page
 * key, which isViewFromObject matches by identity.
 */
package com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.nontelcooffers2.model.RewardBanner;
import com.google.android.material.imageview.ShapeableImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AdapterBanners extends PagerAdapter {

    ArrayList<RewardBanner> banners;
    private final Context context;
    private final View.OnClickListener clickListenerBanner;

    /**
     * Keeps the caller's list reference without copying it, so getCount and instantiateItem read
     * its current contents.
     */
    public AdapterBanners(Context context, ArrayList<RewardBanner> banners, View.OnClickListener clickListenerBanner) {
        super();
        this.context = context;
        this.banners = banners;
        this.clickListenerBanner = clickListenerBanner;
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RewardBanner banner = banners.get(position);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.view_ms_nto_banner, container, false);

        // Mirrors the page in right-to-left layouts; BannersViewHolder also mirrors the whole
        // pager row, so the two 180-degree flips cancel and the image shows unflipped.
        if (Environment.isRTL(context))
            view.setRotationY(180);

        View clBannerActLink = view.findViewById(R.id.clBannerActLink);

        // The banner is stored as the tag so the shared listener can tell which banner was tapped;
        // with no link the tap area is made INVISIBLE, so it still keeps its space in the layout.
        if (banner.getLink() != null && !banner.getLink().isEmpty()) {
            clBannerActLink.setTag(banner);
            clBannerActLink.setOnClickListener(this.clickListenerBanner);
        } else
            clBannerActLink.setVisibility(View.INVISIBLE);

        // banner
        ShapeableImageView sivBanner = view.findViewById(R.id.sivBanner);
        // Starts from an empty image, so a banner for which hasImage is false shows a blank image.
        sivBanner.setImageBitmap(null);

        if (banner.hasImage())
            Picasso.get().load(banner.getImage()).noPlaceholder().into(sivBanner);

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object objectView) {
        // objectView is the view that instantiateItem returned, so it can be removed directly.
        container.removeView((View) objectView);
    }

    @Override
    public float getPageWidth(int position) {
        if (getCount() > 2) {
            return 1f;
        } else if (getCount() == 2) {
            return 1f;
        } else {
            return 1f;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (object);
    }
}
