/*
 * Supplies the pages of a trending-devices pager, one page per item with no looping. Each page is
 * inflated and coloured from the item's font, strike-through and background colours, and gets an
 * optional nudge tag and an image. Depending on the device's buy option it shows an instalment
 * price, a full cash price, or both. The page's click area carries the item as its tag with the
 * caller's listener, so one listener serves every page. Pages are narrower than the pager, so the
 * next one partly shows.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.homepage.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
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
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopTrendingDevice;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class AdapterEoaTrendingDevices extends PagerAdapter {

    private final Context context;
    /**
     * Set on each page's click area, which is tagged with its ShopTrendingDevice.
     */
    private final View.OnClickListener clickListenerDevice;
    ArrayList<ShopTrendingDevice> devices;

    public AdapterEoaTrendingDevices(Context context, ArrayList<ShopTrendingDevice> trendingDeviceArrayList,
                                     View.OnClickListener clickListenerDevice) {

        this.context = context;
        this.devices = trendingDeviceArrayList;
        this.clickListenerDevice = clickListenerDevice;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {


        ShopTrendingDevice content = devices.get(position);
        LayoutInflater li = LayoutInflater.from(context);
        View headerView = li.inflate(R.layout.view_eoa_hp_trending_device, container, false);

        //  add click listener
        headerView.findViewById(R.id.llDeviceClick).setTag(content);
        headerView.findViewById(R.id.llDeviceClick).setOnClickListener(clickListenerDevice);

        TextView txtTitle = headerView.findViewById(R.id.txtTitle);
        TextView txtContractualPrice = headerView.findViewById(R.id.txtContractualPrice);
        TextView txtFullPrice = headerView.findViewById(R.id.txtFullPrice);
        TextView txtOriginalFullPrice = headerView.findViewById(R.id.txtOriginalFullPrice);
        TextView txtStartingFrom = headerView.findViewById(R.id.txtStartingFrom);
        TextView txtFullPriceLabel = headerView.findViewById(R.id.txtFullPriceLabel);

        // Every colour string goes through Color.parseColor, so each must be a form it accepts,
        // such as "#RRGGBB"; only the background and nudge colours are trimmed first.
        txtTitle.setTextColor(Color.parseColor(content.getFontColor()));
        txtContractualPrice.setTextColor(Color.parseColor(content.getFontColor()));
        txtFullPrice.setTextColor(Color.parseColor(content.getFontColor()));
        txtOriginalFullPrice.setTextColor(Color.parseColor(content.getStrikeThroughFontColor()));
        txtStartingFrom.setTextColor(Color.parseColor(content.getFontColor()));
        txtFullPriceLabel.setTextColor(Color.parseColor(content.getFontColor()));
        Drawable drawable = headerView.findViewById(R.id.clDevice).getBackground();
        drawable.setColorFilter(Color.parseColor(content.getBgColor().trim()), PorterDuff.Mode.SRC_ATOP);

        txtTitle.setText(("" + content.getDevice().getName()).trim());


        View viewNudge = headerView.findViewById(R.id.viewEoaServiceTag);
        // The nudge tag starts INVISIBLE, keeping its space, and is shown only for non-empty nudge
        // text. Inside it, the icon is GONE unless a nudge icon is given, and the tag background
        // is tinted with the nudge colour.
        viewNudge.setVisibility(View.INVISIBLE);
        if (content.getNudgeText() != null && content.getNudgeText().length() > 0) {
            viewNudge.setVisibility(View.VISIBLE);
            //  configure the nudge style
            viewNudge.findViewById(R.id.clEoaTagContent).setVisibility(View.VISIBLE);

            ((TextView) viewNudge.findViewById(R.id.txtEoaTag)).setText(content.getNudgeText());

            TextView txtEoaTagIcon = viewNudge.findViewById(R.id.txtEoaTagIcon);
            txtEoaTagIcon.setVisibility(View.GONE);
            if (content.getNudgeIcon() != null && content.getNudgeIcon().length() > 0) {
                txtEoaTagIcon.setVisibility(View.VISIBLE);
                txtEoaTagIcon.setText(Environment.getFontIconCode(content.getNudgeIcon()));
            }
            drawable = viewNudge.findViewById(R.id.clEoaTagContent).getBackground();
            drawable.setColorFilter(Color.parseColor(content.getNudgeBgColor().trim()), PorterDuff.Mode.SRC_ATOP);
        }


        //  reset the device contents
        txtContractualPrice.setVisibility(View.INVISIBLE);
        // Each price view starts hidden and is shown only by the buy-option blocks below:
        // FULL_AND_INSTALLMENTS passes both checks and shows both prices, while INSTALLMENTS_ONLY
        // or FULL_ONLY shows just one.
        headerView.findViewById(R.id.clFullPrice).setVisibility(View.INVISIBLE);
        txtOriginalFullPrice.setVisibility(View.INVISIBLE);

        String currency = context.getString(R.string.eoa_devices_currency) + " ";

        //  include full price or contractual
        //  Buy option
        if (content.getDevice().getBuyOption().equals(Device.BuyOption.FULL_AND_INSTALLMENTS)
                || content.getDevice().getBuyOption().equals(Device.BuyOption.INSTALLMENTS_ONLY)) {
            txtContractualPrice.setVisibility(View.VISIBLE);
            // "-" remains when the device has no minimum instalment price; otherwise the text
            // joins the currency, the value to two places and the period string.
            txtContractualPrice.setText("-");

            if (content.getDevice().getMinInstallmentsPrice() != null) {
                String priceValue = Environment.formatBigDecimal(content.getDevice().getMinInstallmentsPrice(), 2).toPlainString();
                String period = context.getString(R.string.eoa_hp_device_period);
                SpannableString priceString = new SpannableString(currency + priceValue + period);
                txtContractualPrice.setText(priceString);
            }
        }

        if (content.getDevice().getBuyOption().equals(Device.BuyOption.FULL_AND_INSTALLMENTS)
                || content.getDevice().getBuyOption().equals(Device.BuyOption.FULL_ONLY)) {
            headerView.findViewById(R.id.clFullPrice).setVisibility(View.VISIBLE);
            DeviceConfiguration minCash = content.getDevice().getMinRetailPriceConfiguration();
            txtFullPrice.setText("-");

            if (minCash != null) {
                // The cash price shown is the cheapest configuration's retail price plus its
                // stored VAT amount.
                BigDecimal cash = minCash.getRetailPrice().add(minCash.getRetailPriceVat());
                String cashPriceRounded = Environment.formatBigDecimal(cash, 2).toPlainString();
                txtFullPrice.setText(currency + cashPriceRounded);
            }
            if (minCash != null && minCash.getOriginalRetailPrice() != null) {
                txtOriginalFullPrice.setVisibility(View.VISIBLE);

                // The original price has no stored VAT, so VAT is computed from Environment.VAT,
                // rounded up to three decimals, and added. For example, 12.345 at a rate of 0.1
                // gives 1.2345, which rounds up to 1.235, for a total of 13.580 before formatting
                // to two places.
                BigDecimal cash = minCash.getOriginalRetailPrice().add(
                        minCash.getOriginalRetailPrice().multiply(Environment.VAT).setScale(3, RoundingMode.UP));

                String cashPriceRounded = Environment.formatBigDecimal(cash, 2).toPlainString();
                SpannableString priceString = new SpannableString(currency + cashPriceRounded);
                // The strike-through covers the whole string, currency included.
                priceString.setSpan(new StrikethroughSpan(), 0, priceString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtOriginalFullPrice.setText(priceString);
            }
        }

        container.addView(headerView);

        ImageView sivBanner = headerView.findViewById(R.id.ivDevice);
        sivBanner.setImageBitmap(null);
        // With noPlaceholder and the bitmap cleared above, the image stays empty until Picasso
        // delivers it, even though the page is already attached.
        Picasso.get()
                .load(devices.get(position).getImage())
                .noPlaceholder()
                .into(sivBanner);

        return headerView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }


    @Override
    public float getPageWidth(int position) {
        // Each page takes 58% of the pager's width whatever the count, so part of the following
        // device stays visible.
        if (getCount() > 2)
            return 0.58f;
        else return 0.58f;
    }
}
