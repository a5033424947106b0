/*
 * Feeds a ViewPager one inflated card per device in the supplied list. Each card shows the title
 * and, unless the noPrice flag is set, a starting price prefixed with "BD ". It tags the clickable
 * area with its device for a shared listener. Thumbnails come from the memory cache or an
 * asynchronous fetch. Fetch results are posted through a Handler and applied only when the image
 * view's tag still names that image. Page width shrinks as the device count grows so several cards
 * share the screen.
 */
package com.selnenia.vivabahrain.data.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.EshopDevice;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;

import java.util.ArrayList;

public class AdapterEshopDevices extends PagerAdapter {
    private final Context context;
    private final View.OnClickListener clickListenerDevice;
    /**
     * Bound to the constructing thread's Looper. Fetch callbacks post through it before updating
     * image views.
     */
    private final Handler handler = new Handler();
    /**
     * When true, the price title is removed from layout and the value is hidden, leaving its
     * space.
     */
    private boolean noPrice = false;
    /**
     * Must not be null, since getCount calls size() on it. The caller's list is held by reference.
     */
    ArrayList<EshopDevice> devices = null;

    public AdapterEshopDevices(Context context, ArrayList<EshopDevice> devices, View.OnClickListener clickListener) {
        this.context = context;
        this.devices = devices;
        this.clickListenerDevice = clickListener;
    }

    /**
     * Same as the three-argument constructor but also sets noPrice, which otherwise stays false.
     */
    public AdapterEshopDevices(Context context, ArrayList<EshopDevice> devices, boolean noPrice, View.OnClickListener clickListener) {
        this.context = context;
        this.devices = devices;
        this.noPrice = noPrice;
        this.clickListenerDevice = clickListener;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        EshopDevice device = devices.get(position);

        View viewDevice = LayoutInflater.from(context).inflate(R.layout.view_eshop_device, container, false);
        // The device tag lets the shared listener identify which card was tapped.
        viewDevice.findViewById(R.id.llDeviceClick).setTag(device);
        viewDevice.findViewById(R.id.llDeviceClick).setOnClickListener(clickListenerDevice);
        ((TextView) viewDevice.findViewById(R.id.txtTitle)).setText(device.getTitle());
        if (noPrice) {
            viewDevice.findViewById(R.id.txtPriceTitle).setVisibility(View.GONE);
            // INVISIBLE, unlike GONE on the title, keeps the value's space so card heights stay
            // the same.
            viewDevice.findViewById(R.id.txtPriceValue).setVisibility(View.INVISIBLE);
        } else {
            // String concatenation renders the amount with its default text form; an amount of
            // 12.5 shows as "BD 12.5".
            String priceText = "BD " + device.getStartingAmount();
            ((TextView) viewDevice.findViewById(R.id.txtPriceValue)).setText(priceText);
        }

        // Required by the PagerAdapter contract; the returned view is the page key.
        container.addView(viewDevice);

        ImageView ivDevice = viewDevice.findViewById(R.id.ivDevice);
        // The tag names the image this view expects, and the asynchronous callback checks it
        // before applying a bitmap.
        ivDevice.setTag(device.getImage());

        // A null result on a cache miss clears the view until the fetch completes.
        Bitmap mBackground = DataAccess.getInstance().getImageFromMemory(device.getImage(), null, ImageCacheProvider.IMAGETYPE.THUMBNAIL);
        ivDevice.setImageBitmap(mBackground);
        if (mBackground == null)
            DataAccess.getInstance().getImage(device.getImage(), null, false, ImageCacheProvider.IMAGETYPE.THUMBNAIL,
                    bitmap -> handler.post(() -> {
                        if (((String) ivDevice.getTag()).equalsIgnoreCase(device.getImage())) {
                            ivDevice.setImageBitmap(bitmap);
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
        // More than two devices gives each card 42% of the width, so about two and a third show at
        // once. Exactly two gives 48% each. One or none gives the full width.
        if (getCount() > 2)
            return 0.42f;
        else if (getCount() == 2) {
            return 0.48f;
        } else
            return 1f;
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
