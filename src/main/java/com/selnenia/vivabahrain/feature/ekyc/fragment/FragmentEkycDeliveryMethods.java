/*
 * Builds the delivery-method step of the eKYC flow: updateUI asks the host activity for the
 * available delivery methods and inflates one tappable row per method into a list, showing each
 * method's title, subtitle and formatted price. Tapping a row stores that method, marks its icon
 * as selected, clears the icons of the other rows and enables the Continue button. Continue hands
 * the stored method back to the host through moveForward and records an analytics event. The
 * Continue button stays disabled from initialization, and after each rebuild, until a row is
 * tapped.
 */
package com.selnenia.vivabahrain.feature.ekyc.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc.IEkycActivity;
import com.selnenia.vivabahrain.feature.ekyc.model.DeliveryMethod;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.ArrayList;

public class FragmentEkycDeliveryMethods extends FragmentEkycBase {

    private Button btnContinue;
    private LinearLayout llDeliveryMethods;

    /**
     * The method picked by the last row tap; Continue reads it, and Continue only gets a listener
     * after a tap has set this.
     */
    private DeliveryMethod selectedDeliveryMethod = null;

    public FragmentEkycDeliveryMethods(final IEkycActivity activityCallBack) {
        super(activityCallBack);
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_ekyc_deliverymethods;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        // The components must be looked up first, because disableButtonContinue uses btnContinue.
        loadComponents();
        disableButtonContinue();
    }

    @Override
    protected void updateUI() {

        // Skips the rebuild when the inflater cannot be used, so no rows are inflated against a
        // detached view.
        if (isLayoutInflaterInvalid()) {
            return;
        }

        final ArrayList<DeliveryMethod> deliveryMethods = activityCallBack.getDeliveryMethods();

        LinearLayout llDeliveryMethodsLL = v.findViewById(R.id.llDeliveryMethods);

        // Clears the previous rows so that repeated updates do not add duplicate methods.
        llDeliveryMethodsLL.removeAllViews();

        for (DeliveryMethod deliveryMethod : deliveryMethods) {
            llDeliveryMethodsLL.addView(getDeliveryMethodView(deliveryMethod));
        }

        // The rebuilt rows show no selection, so Continue is disabled again until a new row is
        // tapped.
        disableButtonContinue();
    }

    private void loadComponents() {
        btnContinue = v.findViewById(R.id.btnContinue);
        llDeliveryMethods = v.findViewById(R.id.llDeliveryMethods);
    }

    private View getDeliveryMethodView(final DeliveryMethod deliveryMethod) {
        final View view = getLayoutInflater().inflate(R.layout.item_ekyc_deliverymethod, null);

        ((TextView) view.findViewById(R.id.txtTitleDeliveryMethod)).setText(deliveryMethod.getTitle());
        ((TextView) view.findViewById(R.id.txtSubitleDeliveryMethod)).setText(deliveryMethod.getSubTitle());

        // The raw price string is kept as the fallback text when it cannot be parsed as a number.
        String price = deliveryMethod.getPrice();

        try {
            final BigDecimal bigDecimalPrice = new BigDecimal(price);

            // A numeric zero in any scale, such as "0" or "0.000", is shown as the free label;
            // "2.5" is shown as "+BHD " followed by Environment.formatBigDecimal of 2.5.
            if (bigDecimalPrice.doubleValue() == 0d) {
                price = getString(R.string.ekyc_deliverymethods_free);
            } else {
                price = "+BHD " + Environment.formatBigDecimal(bigDecimalPrice);
            }
        } catch (Exception ex) {
            // non-numeric price: shown as received
        }

        ((TextView) view.findViewById(R.id.txtDeliveryMethodPrice)).setText(price);

        // The method travels on the row as its tag, so the shared click listener can recover it
        // without keeping a separate map.
        view.findViewById(R.id.llDeliveryMethod).setTag(deliveryMethod);
        view.findViewById(R.id.llDeliveryMethod).setOnClickListener(clickListenerDeliveryMethod);

        return view;
    }

    private void disableButtonContinue() {

        // Without a context the colour cannot be resolved, so the button is left in its current
        // state.
        if (getContext() == null) {
            return;
        }

        btnContinue.setBackgroundResource(R.drawable.button_disabled);
        btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        btnContinue.setOnClickListener(null);
    }

    private void enableButtonContinue() {

        if (getContext() == null) {
            return;
        }

        btnContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
        btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        // Only this method attaches the Continue listener, so Continue does nothing until a
        // delivery method is chosen.
        btnContinue.setOnClickListener(clickListenerContinue);
    }

    private void deliveryMethodClick(final View view,
                                     final DeliveryMethod deliveryMethod) {

        enableButtonContinue();

        ((ImageView) view.findViewById(R.id.ivIconDeliveryMethod)).setImageResource(R.drawable.option_on);

        selectedDeliveryMethod = deliveryMethod;

        // Resets the icon of every other row that carries a tag, so only the tapped row shows the
        // selected state.
        for (int i = 0; i < llDeliveryMethods.getChildCount(); i++) {
            if (!view.equals(llDeliveryMethods.getChildAt(i)) &&
                    llDeliveryMethods.getChildAt(i).getTag() != null) {
                ((ImageView) llDeliveryMethods.getChildAt(i).findViewById(R.id.ivIconDeliveryMethod)).setImageResource(R.drawable.option_off);
            }
        }
    }

    private void continueClick() {

        activityCallBack.moveForward(FragmentEkycDeliveryMethods.class,
                selectedDeliveryMethod);

        if (getContext() != null) {
            // Records the event with the chosen method's name as its label, and only when a
            // context is available.
            Analytics.with(getContext())
                    .track("View All Clicked",
                            new Properties().putValue("label", selectedDeliveryMethod.getName()));
        }
    }

    /**
     * One listener is shared by all rows; the method it acts on comes from the tag of the clicked
     * view.
     */
    private final View.OnClickListener clickListenerDeliveryMethod = view -> {
        final DeliveryMethod deliveryMethod = (DeliveryMethod) view.getTag();

        deliveryMethodClick(view, deliveryMethod);
    };

    private final View.OnClickListener clickListenerContinue = view -> {
        continueClick();
    };
}
