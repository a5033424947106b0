/*
 * Receipt row showing a key, a value, an optional subtext with an optional icon, and a separator
 * line. Initial content comes from XML attributes, and the setValue overloads replace it at
 * runtime. Each overload also decides whether the subtext and icon show. The icon can come from a
 * drawable attribute, a resource id, or a URL loaded with Picasso.
 */
package com.selnenia.vivabahrain.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.selnenia.vivabahrain.R;
import com.squareup.picasso.Picasso;

public class ViewCheckoutReceiptKeyValue extends ConstraintLayout {
  private View viewSeperator;
  private TextView txtKey;
  private TextView txtValue;
  private ImageView ivSubtext;
  private TextView txtSubtext;

  public ViewCheckoutReceiptKeyValue(Context context) {
    super(context);
    init(context, null);
  }

  public ViewCheckoutReceiptKeyValue(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public ViewCheckoutReceiptKeyValue(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  private void init(Context context, AttributeSet attrs){
    LayoutInflater mInflater = LayoutInflater.from(context);
    View view = mInflater.inflate(R.layout.view_lib_checkout_receipt_key_value, this, true);

    ivSubtext = view.findViewById(R.id.ivSubText);
    txtSubtext = view.findViewById(R.id.txtSubText);
    txtKey = view.findViewById(R.id.txtKey);
    txtValue = view.findViewById(R.id.txtValue);
    viewSeperator = view.findViewById(R.id.viewSeperator);

    // With no attributes, the children keep the text and visibility defined in the layout.
    if(attrs != null){
      try (TypedArray a = context.obtainStyledAttributes(
          attrs,
          R.styleable.ViewCheckoutReceiptKeyValue,
          0,
          0)) {

        String key = a.getString(R.styleable.ViewCheckoutReceiptKeyValue_checkoutReceiptItemKey);
        if(key != null) {
          txtKey.setText(key);
        }

        String value = a.getString(R.styleable.ViewCheckoutReceiptKeyValue_checkoutReceiptItemValue);
        if(value != null) {
          txtValue.setText(value);
        }

        // Both subtext parts are hidden first and shown only when a subtext is given, so an icon
        // attribute without subtext text stays hidden.
        txtSubtext.setVisibility(GONE);
        ivSubtext.setVisibility(GONE);
        String subtext = a.getString(R.styleable.ViewCheckoutReceiptKeyValue_checkoutReceiptItemSubtext);
        if(subtext != null) {
          txtSubtext.setText(subtext);
          txtSubtext.setVisibility(VISIBLE);
          Drawable subtextIcon = a.getDrawable(R.styleable.ViewCheckoutReceiptKeyValue_checkoutReceiptItemSubtextIcon );
          if (subtextIcon != null) {
            ivSubtext.setVisibility(VISIBLE);
            ivSubtext.setImageDrawable(subtextIcon);
          }
        }

        // The separator shows unless the attribute is explicitly set to false.
        boolean isSeperator = a.getBoolean(R.styleable.ViewCheckoutReceiptKeyValue_checkoutReceiptItemSeperator, true);
        viewSeperator.setVisibility(isSeperator ? VISIBLE : GONE);

      }
    }
  }

  public void setValue(String value){
    // The one- and two-argument forms hide the subtext and icon, so switching a row back to a
    // plain key and value also clears those.
    ivSubtext.setVisibility(GONE);
    txtSubtext.setVisibility(GONE);
    txtValue.setText(value);
  }

  public void setValue(String key, String value){
    ivSubtext.setVisibility(GONE);
    txtSubtext.setVisibility(GONE);
    txtValue.setText(value);
    txtKey.setText(key);
  }

  public void setValue(String key, String value, String subtext){
    // The icon is hidden even if an earlier call showed it, while the subtext view is shown even
    // for a null argument, then displaying empty text.
    ivSubtext.setVisibility(GONE);
    txtSubtext.setVisibility(VISIBLE);
    txtSubtext.setText(subtext);
    txtValue.setText(value);
    txtKey.setText(key);
  }

  public void setValue(String key, String value, String subtext, String ivUrl){
    // The icon stays hidden for a null or empty URL; otherwise Picasso loads it asynchronously, so
    // the image can appear after this call returns.
    ivSubtext.setVisibility(GONE);
    if(ivUrl != null && !ivUrl.isEmpty()) {
      ivSubtext.setVisibility(VISIBLE);
      Picasso.get().load(ivUrl).into(ivSubtext);
    }
    txtSubtext.setVisibility(VISIBLE);
    txtSubtext.setText(subtext);
    txtValue.setText(value);
    txtKey.setText(key);
  }

  public void setValue(String key, String value, String subtext, int ivResourceId){
    // This form always shows the icon, taking the drawable from the resource id.
    ivSubtext.setVisibility(VISIBLE);
    ivSubtext.setImageResource(ivResourceId);
    txtSubtext.setVisibility(VISIBLE);
    txtSubtext.setText(subtext);
    txtValue.setText(value);
    txtKey.setText(key);
  }

  public void setWithSeperator(boolean seperator){
    // Runtime counterpart of the separator attribute read in init.
    viewSeperator.setVisibility(seperator ? VISIBLE : GONE);
  }



}
