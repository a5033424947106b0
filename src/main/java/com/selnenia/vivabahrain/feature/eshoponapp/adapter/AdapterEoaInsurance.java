/*
 * Builds the swipeable insurance option cards for a device, one per DeviceInsurance, each showing
 * a title, product name, price and contract period, with one card marked as chosen. A card counts
 * as chosen when its part code matches selectedInsurance or, when nothing is selected, when its
 * final price is zero. The chosen card gets the selected shape, a check mark and no click
 * listener. Other cards stay clickable and report their DeviceInsurance, taken from the card's
 * tag, through IDeviceInsuranceListener.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeviceInsurance;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

import java.math.BigDecimal;
import java.util.ArrayList;

public class AdapterEoaInsurance extends PagerAdapter {

    /**
     * Reads the insurance from the tag set on clInsurance. The click is ignored when no listener
     * was given.
     */
    private final OnSingleClickListener clickListenerDeviceInsurance = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            if(deviceInsuranceListener != null)
                deviceInsuranceListener.onDeviceInsuranceSelected((DeviceInsurance) v.getTag());
        }
    };

    /**
     * When true, prices get the per-month qualifier and the period line can be shown.
     */
    private final boolean isOnInstallment;
    private final Context context;
    private final ArrayList<DeviceInsurance> deviceInsuranceList;
    private final DeviceInsurance selectedInsurance;
    private final IDeviceInsuranceListener deviceInsuranceListener;

    public AdapterEoaInsurance(Context context, boolean isOnInstallment, ArrayList<DeviceInsurance> deviceInsuranceList, DeviceInsurance selectedInsurance, IDeviceInsuranceListener deviceInsuranceListener) {
        super();
        this.context = context;

        this.selectedInsurance = selectedInsurance;
        this.deviceInsuranceList = deviceInsuranceList;
        this.deviceInsuranceListener = deviceInsuranceListener;

        this.isOnInstallment = isOnInstallment;
    }

    @Override
    public int getCount() {
        return deviceInsuranceList.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        DeviceInsurance objDeviceInsurance = deviceInsuranceList.get(position);

        View view_insurance = LayoutInflater.from(context).inflate(R.layout.item_sheet_eoa_insurance, container,false);

        // Visibility is reset first. A zero final price then hides the title, price and
        // description, so a free option shows only its product name.
        view_insurance.findViewById(R.id.txtInsuranceTitle).setVisibility(View.VISIBLE);
        view_insurance.findViewById(R.id.txtInsurancePrice).setVisibility(View.VISIBLE);
        view_insurance.findViewById(R.id.txtInsuranceDesc).setVisibility(View.VISIBLE);

        if(objDeviceInsurance.getFinalPrice().doubleValue() == 0) {

            view_insurance.findViewById(R.id.txtInsuranceTitle).setVisibility(View.INVISIBLE);
            view_insurance.findViewById(R.id.txtInsurancePrice).setVisibility(View.INVISIBLE);
            view_insurance.findViewById(R.id.txtInsuranceDesc).setVisibility(View.INVISIBLE);

        }

        ((TextView) view_insurance.findViewById(R.id.txtInsuranceTitle)).setText(R.string.eoa_cart_protection_title);
        ((TextView) view_insurance.findViewById(R.id.txtInsurancSubtitle)).setText(objDeviceInsurance.getProductName());

        // PRICE

        String priceBeforeTax = Environment.formatBigDecimal(objDeviceInsurance.getFinalPrice().stripTrailingZeros(),3).toPlainString();
        // The price is formatted to three decimals. The qualifier stays empty unless on
        // installment, in which case the qualifier spans below cover nothing.
        String qualifier = "";

        // The formatted text is parsed back to test for zero. Any exception in this block is
        // swallowed, leaving the price view with its layout text.
        try {
            if(new BigDecimal(priceBeforeTax).doubleValue() == 0)
            {
                ((TextView) view_insurance.findViewById(R.id.txtInsurancePrice)).setText(R.string.eoa_cart_item_insurance_free);
            } else {

                if (isOnInstallment)
                    qualifier = context.getString(R.string.eoa_cart_item_insurance_permonth);

                // The fixed BD prefix with its space is three characters, which is where the price
                // starts. For a price of 5.000 and a qualifier of length q, characters 0 to 8 are
                // bold and characters 8 to 8+q are normal weight at 0.8 size.
                SpannableString spCurrencySymbol = new SpannableString("BD " + priceBeforeTax + qualifier);
                spCurrencySymbol.setSpan(new RelativeSizeSpan(0.8f), 3 + priceBeforeTax.length(), 3 + priceBeforeTax.length() + qualifier.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
                spCurrencySymbol.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 3 + priceBeforeTax.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // sets bold
                spCurrencySymbol.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 3 + priceBeforeTax.length(), 3 + priceBeforeTax.length() + qualifier.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // sets normal

                ((TextView) view_insurance.findViewById(R.id.txtInsurancePrice)).setText(spCurrencySymbol);
            }
        } catch (Exception ignored) {}

        // PERIOD

        String duration = String.format(context.getString(R.string.eoa_cart_item_insurance_period), objDeviceInsurance.getContractDuration());
        ((TextView) view_insurance.findViewById(R.id.txtInsuranceDesc)).setText(duration);

        // Overrides the visibility set earlier: the period shows only on installment with a
        // non-zero price.
        view_insurance.findViewById(R.id.txtInsuranceDesc).setVisibility(isOnInstallment && objDeviceInsurance.getFinalPrice().doubleValue() != 0 ? View.VISIBLE : View.INVISIBLE);

        view_insurance.findViewById(R.id.clInsurance).setTag(objDeviceInsurance);
        view_insurance.findViewById(R.id.clInsurance).setOnClickListener(clickListenerDeviceInsurance);
        // Default unselected look and click handling, replaced below for the chosen card.
        view_insurance.findViewById(R.id.clInsurance).setBackgroundResource(R.drawable.ripple_eoa_insurance);

        view_insurance.findViewById(R.id.llInsuranceCheck).setVisibility(View.GONE);

        // If something is selected, only the card whose part code matches it, ignoring case, is
        // marked. If nothing is selected, zero-price cards are marked instead, so a free option
        // acts as the default. For example, with no selection and cards priced 0 and 5, the first
        // is checked and untappable while the second stays clickable.
        if(selectedInsurance != null || objDeviceInsurance.getFinalPrice().doubleValue() != 0) {
            if (selectedInsurance != null && selectedInsurance.getProductPartCode().equalsIgnoreCase(objDeviceInsurance.getProductPartCode())) {
                view_insurance.findViewById(R.id.clInsurance).setBackgroundResource(R.drawable.shape_eoa_insurance_selected);

                view_insurance.findViewById(R.id.llInsuranceCheck).setVisibility(View.VISIBLE);

                view_insurance.findViewById(R.id.clInsurance).setOnClickListener(null);

            }
        } else {
            view_insurance.findViewById(R.id.clInsurance).setBackgroundResource(R.drawable.shape_eoa_insurance_selected);

            view_insurance.findViewById(R.id.llInsuranceCheck).setVisibility(View.VISIBLE);

            view_insurance.findViewById(R.id.clInsurance).setOnClickListener(null);
        }

        container.addView(view_insurance);

        return view_insurance;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public float getPageWidth(int position) {
        // A single option fills the pager. With more, each card takes 85 percent of the width so
        // the next one peeks in.
        return (getCount() == 1 ? 1.0f : 0.85f);
    }

    /**
     * Called with the insurance of a tapped card that is not marked as chosen.
     */
    public interface IDeviceInsuranceListener {
        void onDeviceInsuranceSelected(DeviceInsurance objDeviceInsurance);
    }
}
