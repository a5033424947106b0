/*
 * Feeds a ViewPager one inflated page per deal in the supplied list. Each page shows the deal's
 * texts and tags its buy button with the deal, so one listener shared by all pages can tell which
 * deal was tapped. The background image is clipped to rounded corners. It is taken from the
 * in-memory thumbnail cache when available and otherwise fetched asynchronously. Fetch results are
 * posted through a Handler and applied only if the image view's tag still names the same image.
 */
package com.selnenia.vivabahrain.data.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.EshopDeal;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;

import java.util.ArrayList;

public class AdapterEshopDeals extends PagerAdapter {
    private final Context context;
    private final View.OnClickListener clickListenerButton;
    /**
     * Created with no Looper argument, so it binds to the thread that constructs the adapter.
     * Fetched bitmaps are posted there before touching views.
     */
    private final Handler handler = new Handler();
    /**
     * Must not be null, since getCount calls size() on it. The reference is stored as given, so
     * later changes to the caller's list show through.
     */
    ArrayList<EshopDeal> deals = null;

    public AdapterEshopDeals(Context context, ArrayList<EshopDeal> deals, View.OnClickListener clickListener) {
        this.context = context;
        this.deals = deals;
        this.clickListenerButton = clickListener;
    }

    @Override
    public int getCount() {
        return deals.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        EshopDeal deal = deals.get(position);

        View viewDevice = LayoutInflater.from(context).inflate(R.layout.view_eshop_deal, container, false);

        ((TextView) viewDevice.findViewById(R.id.txtOfferText)).setText(deal.getOfferText());
        ((TextView) viewDevice.findViewById(R.id.txtCategory)).setText(deal.getTitle());
        ((TextView) viewDevice.findViewById(R.id.txtOfferContent)).setText(deal.getContent());
        ((TextView) viewDevice.findViewById(R.id.txtBuy)).setText(deal.getButtonText());

        // Tagging with the deal lets the shared listener read the clicked view's tag to find the
        // deal.
        viewDevice.findViewById(R.id.txtBuy).setTag(deal);
        viewDevice.findViewById(R.id.txtBuy).setOnClickListener(clickListenerButton);

        // The PagerAdapter contract requires the page to be added to the container here. The
        // returned view becomes the key that isViewFromObject and destroyItem receive.
        container.addView(viewDevice);

        ImageView ivOfferBg = viewDevice.findViewById(R.id.ivOfferBg);

        ivOfferBg.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Radius in pixels from a dimension resource, reread on every outline query, so it
                // tracks the current configuration.
                int DIMENSION = context.getResources().getDimensionPixelSize(R.dimen.eshop_deal_view_corner);
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), DIMENSION);
                // Without clipping, the rounded outline would only shape shadows and the image
                // would still draw with square corners.
                view.setClipToOutline(true);
            }
        });

        // Records which image this view expects, so the asynchronous callback below can reject a
        // result meant for another image.
        ivOfferBg.setTag(deal.getImage());
        // A cache miss returns null, which clears the view until the fetch delivers a bitmap.
        Bitmap mBackground = DataAccess.getInstance().getImageFromMemory(deal.getImage(), null, ImageCacheProvider.IMAGETYPE.THUMBNAIL);
        ivOfferBg.setImageBitmap(mBackground);
        if (mBackground == null)
            DataAccess.getInstance().getImage(deal.getImage(), null, false, ImageCacheProvider.IMAGETYPE.THUMBNAIL,
                    bitmap -> handler.post(() -> {
                        // The case-insensitive tag check drops bitmaps that arrive after the view
                        // was assigned a different image.
                        if (((String) ivOfferBg.getTag()).equalsIgnoreCase(deal.getImage())) {
                            ivOfferBg.setImageBitmap(bitmap);
                        }
                    }));

        return viewDevice;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public float getPageWidth(int position) {
        // A single deal fills the full width. With two or more, each page takes 95% of the width
        // so the next page's edge shows.
        if (getCount() == 1) {
            return 1f;
        } else
            return 0.95f;
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned from instantiateItem is the page view itself, so identity comparison is
        // enough.
        return view == object;
    }
}
