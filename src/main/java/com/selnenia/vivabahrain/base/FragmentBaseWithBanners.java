/*
 * Extends the base fragment with a banner carousel: a ViewPager whose adapter reports many pages
 * and maps each page to a banner by position modulo the banner count, so the slider appears to
 * loop. onInitialize finds vpSlider, swaps in a slower scroller by reflection, applies the
 * profile's banner height, hooks page changes to refresh nearby images, and starts loadBanners.
 * loadBanners fetches the list on a worker thread, then on the handler sets sizes and counts,
 * installs the adapter and jumps to the middle page. Between onResume and onPause a background
 * thread moves one page forward about every 4 s, and stopping also snaps back to the middle.
 */
package com.selnenia.vivabahrain.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Banner;
import com.selnenia.vivabahrain.data.Cache;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;
import com.selnenia.vivabahrain.lib.CustomSpeedScroller;
import com.selnenia.vivabahrain.lib.Size;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The subclass layout must contain a ViewPager with id vpSlider whose layout params are
 * LinearLayout.LayoutParams, because the code casts them.
 */
public abstract class FragmentBaseWithBanners extends FragmentBase
{
    protected ViewPager vpSlider = null;
    /**
     * Page count the adapter reports; loadBanners sets it to banner count times 400, 200 or 100.
     * For example, 3 banners give 1200 pages and a start page of 600.
     */
    private int infiniteCount = 2400;
    /**
     * Odd window size 2*(size/2)+1, at least 3, set in loadBanners. It is the modulo for child
     * lookup in showFeaturedItem and for the adapter's insert index.
     */
    private int viewsCount = 0;
    /**
     * Screen width in pixels, used as the banner image width in sizeBanner.
     */
    private int screenWidth = 0;

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        screenWidth = Environment.getScreenSize(getActivity()).x;

        vpSlider = v.findViewById(R.id.vpSlider);
        try {
            // Replaces ViewPager's private mScroller field with a CustomSpeedScroller
            // (decelerating, 450) so animated page changes use it. If the field cannot be reached,
            // the default scroller stays and the error is ignored.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(vpSlider, new CustomSpeedScroller(getContext(), new DecelerateInterpolator(), 450));
        } catch (Exception ex) {
        }

        // Applied only when positive; otherwise the layout's own height stays.
        if(vivaProfile.getHeightBanner() > 0) {
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) vpSlider.getLayoutParams();
            p.height = vivaProfile.getHeightBanner();
            vpSlider.setLayoutParams(p);
        }

        vpSlider.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Refreshes the selected page and up to two pages on each side, skipping indices
                // outside 0..count-1. For example, position 0 refreshes only pages 0, 1 and 2.
                int nextPage = position + 1;
                int pageAfterNext = position + 2;
                int previousPage = position - 1;
                int pageBeforePrevious = position - 2;

                showFeaturedItem(position);

                if(nextPage < vpSlider.getAdapter().getCount())
                    showFeaturedItem(nextPage);
                if(pageAfterNext < vpSlider.getAdapter().getCount())
                    showFeaturedItem(pageAfterNext);
                if(previousPage >= 0)
                    showFeaturedItem(previousPage);
                if(pageBeforePrevious >= 0)
                    showFeaturedItem(pageBeforePrevious);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        loadBanners();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        startAutoSlide();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        stopAutoSlide();
    }



    private boolean keepSliding = true;
    private Thread thAutoSlide = null;
    private Object lockObject = new Object();
    /**
     * Sets keepSliding under lockObject and starts a thread only when none is alive, so resuming
     * while an old loop still runs lets that loop continue.
     */
    public void startAutoSlide() {
        boolean startNew;
        synchronized (lockObject){
            keepSliding = true;
            startNew = thAutoSlide == null || !thAutoSlide.isAlive();
        }
        if (startNew) {
            thAutoSlide = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean sliding;
                    // Checks the flag before the first wait; if it is already cleared, the thread
                    // clears thAutoSlide and exits.
                    synchronized (lockObject) {
                        sliding = keepSliding;
                        if (!sliding) thAutoSlide = null;
                    }
                    while (sliding) {
                        // Waits 400 × 10 ms, about 4 s, checking the flag every 10 ms so a stop
                        // takes effect within one step instead of after the full wait.
                        for (int i = 0; i < 400; i++) {
                            try {
                                Thread.sleep(10);
                            } catch (Exception ex) {
                            }

                            synchronized (lockObject){
                                sliding = keepSliding;
                                if (!sliding) thAutoSlide = null;
                            }
                            if (!sliding)
                                break;
                        }

                        if (sliding) {
                            // The page change is posted to handler because ViewPager must be
                            // changed on its UI thread. It moves one page forward with animation,
                            // e.g. from 600 to 601; exceptions are ignored.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        vpSlider.setCurrentItem(vpSlider.getCurrentItem() + 1, true);
                                    } catch (Exception ex) {
                                    }
                                }
                            });
                        }
                    }
                }
            });
            thAutoSlide.start();
        }
    }

    /**
     * Clears the flag so the loop ends within about 10 ms. After 200 ms it jumps without animation
     * to page infiniteCount/2, so the slider sits mid-range again.
     */
    public void stopAutoSlide() {
        synchronized (lockObject){
            keepSliding = false;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                vpSlider.setCurrentItem((infiniteCount / 2), false);
            }
        }, 200);
    }

    /**
     * Builds banner pages from a shallow copy of the given list, so later changes to the caller's
     * list do not alter the adapter.
     */
    public class AdapterBanners extends PagerAdapter {
        //viewpager-specific loader
        private LayoutInflater inflater = null;
        private ArrayList<Banner> banners = null;

        public AdapterBanners(Context context, ArrayList<Banner> data)
        {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            banners = (ArrayList<Banner>) data.clone();
        }

        @Override
        public int getCount() {
            // Zero banners give zero pages; otherwise infiniteCount pages that cycle through the
            // banners.
            if(getRealCount() == 0)
                return 0;
            else
                return infiniteCount;
        }

        public int getRealCount() {
            return banners.size();
        }

        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // For example, with 3 banners page 602 gives 602 % 3 = 2, the third banner.
            int selectedPosition = position % getRealCount();

            Banner banner = banners.get(selectedPosition);

            View itemView = inflater.inflate(R.layout.viewpager_banner, null, false);

            final ImageView ivImage = itemView.findViewById(R.id.ivImage);
            // The banner is kept in the image's tag; the click listener and showFeaturedItem read
            // it back from there.
            ivImage.setTag(banner);
            Environment.setRippleEffectonClick(ivImage, ivImage.getContext());
            ivImage.setOnClickListener(clickListenerBanner);

            // Cleared first. A bitmap already in memory is shown at once; otherwise getImage
            // fetches it and the result is set through handler.
            ivImage.setImageBitmap(null);
            if(banner.getPicUrl() != null && banner.getPicUrl().length() > 0){
                Bitmap image = DataAccess.getInstance().getImageFromMemory(banner.getPicUrl(), sizeBanner, ImageCacheProvider.IMAGETYPE.NORMAL);
                if(image == null) {
                    DataAccess.getInstance().getImage(banner.getPicUrl(), sizeBanner, true, ImageCacheProvider.IMAGETYPE.NORMAL, new DataAccess.IBitmapFetcher() {
                        @Override
                        public void onBitmapReady(final Bitmap image) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ivImage.setImageBitmap(image);
                                }
                            });
                        }
                    });
                }else{
                    ivImage.setImageBitmap(image);
                }
            }

            try{
                // Insert index is the page position modulo (viewsCount − 1), capped at the child
                // count. viewsCount is at least 3 once banners load, so the divisor is at least 2.
                // Failures to add are ignored.
                container.addView(itemView, Math.min(position % (viewsCount-1), container.getChildCount()));
            }catch (Exception ex){}


            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Each page object is its inflated view, so removal and isViewFromObject work on that
            // view directly.
            container.removeView((View) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == (View) o;
        }
    }


    /**
     * Maps a page index to a pager child by position % viewsCount, then shows its image from
     * memory or fetches it. For example, with viewsCount 5, page 602 gives child 2. A missing
     * child is skipped.
     */
    private void showFeaturedItem(int position){
        int selectedPosition = position % viewsCount;

        View view = vpSlider.getChildAt(selectedPosition);
        if (view != null) {
            final ImageView ivImage = view.findViewById(R.id.ivImage);
            Banner selectedBanner = (Banner) ivImage.getTag();

            final Bitmap image = DataAccess.getInstance().getImageFromMemory(selectedBanner.getPicUrl(), sizeBanner, ImageCacheProvider.IMAGETYPE.NORMAL);
            if (image == null) {
                    DataAccess.getInstance().getImage(selectedBanner.getPicUrl(), sizeBanner, true, ImageCacheProvider.IMAGETYPE.NORMAL, new DataAccess.IBitmapFetcher() {
                        @Override
                        public void onBitmapReady(final Bitmap image) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ivImage.setImageBitmap(image);
                                }
                            });
                        }
                    });
                } else {
                    ivImage.setImageBitmap(image);

                }
            }
    }

    /**
     * Target size for banner images, set in loadBanners from the screen width and the profile's
     * banner height.
     */
    private Size sizeBanner = null;
    private View.OnClickListener clickListenerBanner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Banner item = (Banner) v.getTag();
            bannerClick(item);
        }
    };

    private void bannerClick(Banner banner){
        if(banner.getUrl() != null && banner.getUrl().length() > 0){
            String url = banner.getUrl();
            if(!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }catch (Exception ex){}
        }
    }

    /**
     * Data access runs on a new thread; only the slider update is posted to handler.
     */
    private void loadBanners()
    {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DataResult dr = null;

                ArrayList<Banner> list = DataAccess.getInstance().getCurrentProfile().getBanners();
                // With a non-empty profile list, a VALID cache uses that list as it is. TIMEDOUT
                // still shows the list but calls getBanners and discards its result. Any other
                // state, or a null or empty list, uses getBanners' result.
                if(list != null && list.size() > 0){
                    //memory
                    if(DataAccess.getInstance().getBannersCacheState() == Cache.CACHESTATE.VALID){

                        dr = new DataResult(DataResult.DATACODE.SUCCESS);
                        dr.setData(list);
                    }
                    else if(DataAccess.getInstance().getBannersCacheState() == Cache.CACHESTATE.TIMEDOUT){
                        DataAccess.getInstance().getBanners();
                        dr = new DataResult(DataResult.DATACODE.SUCCESS);
                        dr.setData(list);
                    }
                    else{
                        dr = DataAccess.getInstance().getBanners();
                    }
                }
                else{
                    dr = DataAccess.getInstance().getBanners();
                }

                final DataResult finalDr = dr;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only a successful result holding an ArrayList updates the slider, and
                        // only while an activity is attached.
                        if(finalDr.getCode() == DataResult.DATACODE.SUCCESS && finalDr.getData() != null && finalDr.getData() instanceof ArrayList) {
                            final ArrayList<Banner> list = (ArrayList<Banner>) finalDr.getData();

                            if(getActivity() != null) {
                                sizeBanner = new Size(screenWidth, vivaProfile.getHeightBanner());
                                if(vivaProfile.getHeightBanner() > 0) {
                                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) vpSlider.getLayoutParams();
                                    p.height = vivaProfile.getHeightBanner();
                                    vpSlider.setLayoutParams(p);
                                }

                                // For example, 5 banners give offSet 2, viewsCount 5,
                                // infiniteCount 1000 and start page 500. One banner gives offSet
                                // 0, raised to 1, then viewsCount 3 and infiniteCount 400.
                                int offSet = list.size() / 2;
                                if (offSet == 0) offSet++;

                                viewsCount = (offSet * 2) + 1;
                                if(list.size() < 5)
                                    infiniteCount = list.size() * 400;
                                else if(list.size() < 10)
                                    infiniteCount = list.size() * 200;
                                else
                                    infiniteCount = list.size() * 100;

                                AdapterBanners adapter = new AdapterBanners(getContext(), list);
                                vpSlider.setAdapter(adapter);
                                // Keeps offSet pages on each side, matching the window viewsCount
                                // = 2·offSet + 1 that showFeaturedItem indexes into.
                                vpSlider.setOffscreenPageLimit(offSet);
                                // Posted to the pager's queue with no delay, so the jump to the
                                // middle page runs after the current handler task finishes.
                                vpSlider.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        vpSlider.setCurrentItem((infiniteCount / 2), false);
                                    }
                                }, 0);
                            }
                        }
                    }
                });
            }
        });
        thread.start();
    }
}
