/*
 * Bottom bar showing a total price, a title and a pay action. The price is parsed from an XML
 * attribute into a BigDecimal, which the pay click later hands to its listener. setPrice changes
 * only the shown text, so the listener still receives the value parsed at inflation, or zero.
 */
package com.selnenia.vivabahrain.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;

import java.math.BigDecimal;

public class ViewTotalPay extends ConstraintLayout {
  private TextView txtPriceValue;
  private TextView txtCheckout;
  /**
   * Stays ZERO when no price attribute is set or when it fails to parse.
   */
  private BigDecimal price = BigDecimal.ZERO;

  public ViewTotalPay(Context context) {
    super(context);
    init(context, null);
  }

  public ViewTotalPay(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public ViewTotalPay(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  private void init(Context context, AttributeSet attrs){
    LayoutInflater mInflater = LayoutInflater.from(context);
    View view = mInflater.inflate(R.layout.view_lib_total_pay, this, true);

    TextView txtPayTitle = view.findViewById(R.id.txtPayTitle);
    txtPriceValue = view.findViewById(R.id.txtPriceValue);
    txtCheckout = view.findViewById(R.id.txtPay);

    if(attrs != null){
      try (TypedArray a = context.obtainStyledAttributes(
          attrs,
          R.styleable.ViewTotalPay,
          0,
          0)) {

        String priceValue = a.getString(R.styleable.ViewTotalPay_PayPriceValue);
        if(priceValue != null) {
          try {
            // Parsing goes through double: for example "10" becomes 10.0, and stripTrailingZeros
            // turns it into 1E+1 before formatBigDecimal prepares it for display. A parse failure
            // leaves price at zero and the layout's text unchanged.
            price = BigDecimal.valueOf(Double.parseDouble(priceValue));
            txtPriceValue.setText(Environment.formatBigDecimal(price.stripTrailingZeros(), 2).toPlainString());
          } catch (Exception ex){
          }
        }

        // Unlike the other attributes, this one is applied even when missing, which gives an empty
        // title.
        txtPayTitle.setText(a.getString(R.styleable.ViewTotalPay_PayPriceTitle));

        String paynow = a.getString(R.styleable.ViewTotalPay_PayAct);
        if(paynow != null) {
          txtCheckout.setText(paynow);
        }

      }
    }
  }

  public void setPrice(String price){
    txtPriceValue.setText(price);
  }

  public void setPayListener(String text, IPay clickListener){
    txtCheckout.setText(text);
    // The lambda reads the price field at click time, not at registration. A null listener makes
    // the tap do nothing, and each call replaces the previous click handler.
    txtCheckout.setOnClickListener(v -> {
      if(clickListener != null) clickListener.onPayClicked(ViewTotalPay.this, price);
    });
  }


  public interface IPay {
    public void onPayClicked(ViewTotalPay totalPay, BigDecimal price);
  }

}
