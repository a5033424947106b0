/*
 * Builds horizontally paged device cards for a classic ViewPager from a list of Device objects.
 * Each card shows the device name, brand, an optional coloured tag and its image loaded with
 * Picasso. Unless noPrice is set, a card also shows an instalment price, a full price, or both,
 * chosen by the device's buy option. Each card's click area is tagged with its Device, so the
 * shared click listener can tell which card was tapped.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.adapter;

import static android.graphics.Typeface.BOLD;
import static android.graphics.Typeface.NORMAL;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc3.model.Device;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceConfiguration;
import com.squareup.picasso.Picasso;

import java.math.RoundingMode;
import java.util.ArrayList;

public class AdapterEoaDevices extends PagerAdapter {

    private final Context context;
    ArrayList<Device> devices;
    /**
     * When true, both price areas are hidden and only name, brand, tag and image show.
     */
    private boolean noPrice = false;
    private final View.OnClickListener clickListenerDevice;

    public AdapterEoaDevices(Context context, ArrayList<Device> devices,  View.OnClickListener clickListenerDevice) {
        this.context = context;
        this.devices = devices;
        this.clickListenerDevice = clickListenerDevice;
    }

    public AdapterEoaDevices(Context context, ArrayList<Device> devices, boolean noPrice,  View.OnClickListener clickListenerDevice){
        this.context = context;
        this.devices = devices;
        this.noPrice = noPrice;
        this.clickListenerDevice = clickListenerDevice;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final Device device = devices.get(position);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.view_eoa_device, container, false);
        // The listener reads the Device back from this tag, so the tag must be set on the same
        // view the listener is attached to.
        view.findViewById(R.id.llDeviceClick).setTag(device);
        view.findViewById(R.id.llDeviceClick).setOnClickListener(clickListenerDevice);
        ((TextView)view.findViewById(R.id.txtTitle)).setText(device.getName());
        ((TextView)view.findViewById(R.id.txtBrand)).setText(device.getManufacturer());
        // The tag is hidden but keeps its space, so cards with and without a tag stay the same
        // height.
        view.findViewById(R.id.txtTag).setVisibility(View.INVISIBLE);
        if (device.getTag() != null) {
            TextView txtTag = view.findViewById(R.id.txtTag);
            txtTag.setVisibility(View.VISIBLE);
            txtTag.setText(device.getTag());
            // parseColor throws IllegalArgumentException on a null or malformed colour, so a tag
            // must come with a valid tag colour.
            int color = Color.parseColor(device.getTagColor());
            txtTag.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        if (noPrice) {
            view.findViewById(R.id.clPriceDecoy).setVisibility(View.GONE);
            view.findViewById(R.id.clPrice).setVisibility(View.GONE);
        } else {
            // All price rows start hidden and are then re-shown only for the buy options that
            // apply.
            view.findViewById(R.id.txtContractualPrice).setVisibility(View.GONE);
            view.findViewById(R.id.clFullPrice).setVisibility(View.GONE);
            view.findViewById(R.id.txtOriginalFullPrice).setVisibility(View.GONE);

            String currency = context.getString(R.string.eoa_devices_currency) + " ";
            // FULL_AND_INSTALLMENTS shows both the instalment and full-price rows;
            // INSTALLMENTS_ONLY shows only this instalment row.
            if (device.getBuyOption().equals(Device.BuyOption.FULL_AND_INSTALLMENTS) || device.getBuyOption().equals(Device.BuyOption.INSTALLMENTS_ONLY)) {
                view.findViewById(R.id.txtContractualPrice).setVisibility(View.VISIBLE);
                if (device.getMinInstallmentsPrice() != null) {
                    String priceStr = Environment.formatBigDecimal(device.getMinInstallmentsPrice(), 2).toPlainString();
                    String contractPeriod = context.getString(R.string.eoa_devices_contract_period);
                    SpannableString ss1 = new SpannableString(currency + priceStr + contractPeriod);
                    // Offsets assume the currency prefix, including the added space, is three
                    // characters long. A price "12.50" then gets the larger bold span over
                    // characters 3 to 8, while the prefix and the trailing contract period stay
                    // normal.
                    ss1.setSpan(new RelativeSizeSpan(1.2f), 3, 3 + priceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
                    ss1.setSpan(new StyleSpan(BOLD), 3, 3 + priceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss1.setSpan(new StyleSpan(NORMAL), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss1.setSpan(new StyleSpan(NORMAL), ss1.length() - contractPeriod.length(), ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((TextView) view.findViewById(R.id.txtContractualPrice)).setText(ss1);
                } else {
                    ((TextView) view.findViewById(R.id.txtContractualPrice)).setText("-");
                }
            }

            // FULL_AND_INSTALLMENTS and FULL_ONLY show the full price row.
            if (device.getBuyOption().equals(Device.BuyOption.FULL_AND_INSTALLMENTS) || device.getBuyOption().equals(Device.BuyOption.FULL_ONLY)) {
                view.findViewById(R.id.clFullPrice).setVisibility(View.VISIBLE);
                DeviceConfiguration deviceConfiguration = device.getMinRetailPriceConfiguration();
                if (deviceConfiguration != null) {
                    ((TextView) view.findViewById(R.id.txtFullPrice)).setText(currency + Environment.formatBigDecimal(deviceConfiguration.getRetailPrice().add(deviceConfiguration.getRetailPriceVat()), 2).toPlainString());
                } else {
                    ((TextView) view.findViewById(R.id.txtFullPrice)).setText("-");
                }
                // The struck-through former price appears only when the cheapest configuration
                // carries an original retail price.
                if (deviceConfiguration != null && deviceConfiguration.getOriginalRetailPrice() != null) {
                    view.findViewById(R.id.txtOriginalFullPrice).setVisibility(View.VISIBLE);
                    // VAT is computed on the original price, rounded up to three decimals, added,
                    // and then passed to formatBigDecimal with 2. With a rate of 0.1, 99.995
                    // yields 9.9995, which rounds up to 10.000, for a total of 109.995.
                    String priceStr = Environment.formatBigDecimal(deviceConfiguration.getOriginalRetailPrice().add(deviceConfiguration.getOriginalRetailPrice().multiply(Environment.VAT).setScale(3, RoundingMode.UP)), 2).toPlainString();
                    SpannableString ss2 = new SpannableString(currency + priceStr);
                    ss2.setSpan(new StrikethroughSpan(), 0, ss2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((TextView) view.findViewById(R.id.txtOriginalFullPrice)).setText(ss2);
                }
            }
        }

        // The card is added to the container before it is returned, as PagerAdapter requires of
        // instantiateItem.
        container.addView(view);
        // load the image
        ImageView ivDevice = view.findViewById(R.id.ivDevice);
        // The bitmap is cleared first, and noPlaceholder keeps the image empty until Picasso
        // finishes loading.
        ivDevice.setImageBitmap(null);
        Picasso.get().load(devices.get(position).getMainImage()).noPlaceholder().into(ivDevice);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position,  Object object) {
        // The object passed in is the view returned by instantiateItem, so it can be removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view,  Object object) {
        return view==object;
    }

    @Override
    public float getPageWidth(int position) {
        if (getCount() > 2)
            return (.48f);
        if (getCount() == 2)
            return (.5f);
        return (.48f);
    }
}
