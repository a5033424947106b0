/*
 * Pages a list of SimDeliveryMethod entries in a ViewPager, with one card per method showing its
 * title, its subtitle and, when non-zero, its price. Tapping a card passes its method, stored as
 * the view's tag, to the IDeliveryMethodListener given at construction. getCount reads the list's
 * size on each call.
 */
package com.selnenia.vivabahrain.feature.ekyc2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

import java.math.BigDecimal;
import java.util.ArrayList;

public class AdapterEkyc2DeliveryMethods extends PagerAdapter {
    private final Context context;
    private final IDeliveryMethodListener deliveryMethodListener;
    ArrayList<SimDeliveryMethod> methods;
    private final OnSingleClickListener clickListenerDeliveryMethod = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            // With a null listener, taps do nothing. The method passed on is the tag set in
            // instantiateItem.
            if (deliveryMethodListener != null) {
                deliveryMethodListener.onDeliveryMethodSelected((SimDeliveryMethod) view.getTag());
            }
        }
    };

    public AdapterEkyc2DeliveryMethods(Context context, ArrayList<SimDeliveryMethod> methods,
                                       IDeliveryMethodListener deliveryMethodListener) {
        this.context = context;
        this.methods = methods;
        this.deliveryMethodListener = deliveryMethodListener;
    }

    @Override
    public float getPageWidth(int position) {
        // With exactly one method the page fills the pager. With two or more, each page takes 85%
        // of the width, so the next card shows at the edge.
        if (getCount() == 1) {
            return 1.0f;
        } else {
            return 0.85f;
        }
    }

    @Override
    public int getCount() {
        return methods.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key object, so an identity
        // comparison is enough here and destroyItem can cast it back to View.
        return (view == object);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        SimDeliveryMethod simDeliveryMethod = methods.get(position);
        View view = LayoutInflater.from(context).inflate(R.layout.view_sheet_ekyc2_delivery_method,
                container, false);

        TextView txtDeliveryMethodTitle = view.findViewById(R.id.txtDeliveryMethodTitle);
        txtDeliveryMethodTitle.setText(simDeliveryMethod.getTitle());

        TextView txtDeliveryMethodDesc = view.findViewById(R.id.txtDeliveryMethodDesc);
        txtDeliveryMethodDesc.setText(simDeliveryMethod.getSubTitle());

        String priceStr = simDeliveryMethod.getPrice();
        // A null price or one BigDecimal cannot parse throws here and is swallowed, leaving the
        // three price-related views in their layout default visibility.
        try {
            BigDecimal price = new BigDecimal(priceStr);
            // Zero at any scale, such as "0" or "0.000", hides the price rows and keeps
            // txtBottomSpace as invisible spacing. Any other value shows the price and removes the
            // spacer.
            if (price.doubleValue() == 0) {
                view.findViewById(R.id.txtDeliveryMethodSubTitle).setVisibility(View.GONE);
                view.findViewById(R.id.txtDeliveryMethodPrice).setVisibility(View.GONE);
                view.findViewById(R.id.txtBottomSpace).setVisibility(View.INVISIBLE);
            } else {
                view.findViewById(R.id.txtDeliveryMethodSubTitle).setVisibility(View.VISIBLE);
                view.findViewById(R.id.txtDeliveryMethodPrice).setVisibility(View.VISIBLE);
                view.findViewById(R.id.txtBottomSpace).setVisibility(View.GONE);

                TextView txtDeliveryMethodPrice = view.findViewById(R.id.txtDeliveryMethodPrice);
                // stripTrailingZeros followed by toPlainString trims zeros without using exponent
                // form. For example, if formatBigDecimal yields 10.00, stripping gives 1E+1, but
                // it prints as 10.
                txtDeliveryMethodPrice.setText(Environment.formatBigDecimal(price).stripTrailingZeros().toPlainString());
            }
        } catch (Exception ignored) {
        }

        view.findViewById(R.id.clDeliveryMethod).setTag(simDeliveryMethod);
        view.findViewById(R.id.clDeliveryMethod).setOnClickListener(clickListenerDeliveryMethod);

        // The page must be added here because inflate was called with attachToRoot false.
        container.addView(view);
        return view;
    }

    public interface IDeliveryMethodListener {
        void onDeliveryMethodSelected(SimDeliveryMethod method);
    }
}
