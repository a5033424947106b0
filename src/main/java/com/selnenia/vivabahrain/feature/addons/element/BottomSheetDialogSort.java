/*
 * Shows a bottom sheet offering four sort orders as radio-style rows. loadSort sets the starting
 * choice; display marks it, raises the peek height to the screen height and shows the sheet. Each
 * row tap replaces the choice, and confirm hands the current choice to the listener and dismisses.
 */
package com.selnenia.vivabahrain.feature.addons.element;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;

@SuppressLint("NonConstantResourceId")
public class BottomSheetDialogSort extends BottomSheetBase {

  /**
   * Each constant is bound to one row through its view tag in initialize, and the row listener
   * casts that tag back.
   */
  public enum Sort {PRICE_HIGH_FIRST, PRICE_LOW_FIRST, POPULARITY_HIGH_FIRST, POPULARITY_LOW_FIRST}

  private IBottomSheetDialogSortListener listener = null;

  /**
   * Stays PRICE_LOW_FIRST when loadSort is not called before display.
   */
  private Sort sortState = Sort.PRICE_LOW_FIRST;

  private final View.OnClickListener clickListenerConfirmFilter = this::onClickConfirmFilter;
  /**
   * All four rows share this listener; the cast depends on the tags set in initialize.
   */
  private final View.OnClickListener clickListenerValueSort = view -> setupAddonsSort((Sort) view.getTag());

  public BottomSheetDialogSort(@NonNull Context context) {
    super(context);
    setContentView(R.layout.addons_sheet_sort);
    loadComponents();
    initialize();
  }

  private void loadComponents() {

  }

  private void initialize() {
    findViewById(R.id.llInfoPriceHighFirst).setTag(Sort.PRICE_HIGH_FIRST);
    findViewById(R.id.llInfoPriceHighFirst).setOnClickListener(this.clickListenerValueSort);
    findViewById(R.id.llInfoPriceLowFirst).setTag(Sort.PRICE_LOW_FIRST);
    findViewById(R.id.llInfoPriceLowFirst).setOnClickListener(this.clickListenerValueSort);
    findViewById(R.id.llInfoPopularityHighFirst).setTag(Sort.POPULARITY_HIGH_FIRST);
    findViewById(R.id.llInfoPopularityHighFirst).setOnClickListener(this.clickListenerValueSort);
    findViewById(R.id.llInfoPopularityLowFirst).setTag(Sort.POPULARITY_LOW_FIRST);
    findViewById(R.id.llInfoPopularityLowFirst).setOnClickListener(this.clickListenerValueSort);
    findViewById(R.id.btnConfirm).setOnClickListener(this.clickListenerConfirmFilter);
  }

  public void loadSort(Sort sort) {
    this.sortState = sort;
  }

  public void display(@NonNull IBottomSheetDialogSortListener listener) {
    this.listener = listener;

    setupAddonsSort(this.sortState);

    // Unlike the filter sheet, this one always opens at the full screen height.
    this.getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);

    show();
  }

  /**
   * Resets all four icons to off before turning on the chosen one, so only the chosen row shows as
   * on.
   */
  private void setupAddonsSort(Sort value) {
    this.sortState = value;
    ((ImageView) findViewById(R.id.ivIconPriceHighFirst)).setImageResource(R.drawable.option_off);
    ((ImageView) findViewById(R.id.ivIconPriceLowFirst)).setImageResource(R.drawable.option_off);
    ((ImageView) findViewById(R.id.ivIconPopularityHighFirst)).setImageResource(R.drawable.option_off);
    ((ImageView) findViewById(R.id.ivIconPopularityLowFirst)).setImageResource(R.drawable.option_off);

    switch (this.sortState) {
      case POPULARITY_HIGH_FIRST ->
          ((ImageView) findViewById(R.id.ivIconPopularityHighFirst)).setImageResource(R.drawable.option_on);
      case POPULARITY_LOW_FIRST ->
          ((ImageView) findViewById(R.id.ivIconPopularityLowFirst)).setImageResource(R.drawable.option_on);
      case PRICE_HIGH_FIRST ->
          ((ImageView) findViewById(R.id.ivIconPriceHighFirst)).setImageResource(R.drawable.option_on);
      case PRICE_LOW_FIRST ->
          ((ImageView) findViewById(R.id.ivIconPriceLowFirst)).setImageResource(R.drawable.option_on);
    }
  }

  /**
   * Sends the choice even if it is unchanged; the sheet closes whether or not a listener was set.
   */
  private void onClickConfirmFilter(View view) {
    if (this.listener != null)
      this.listener.onConfirmed(this.sortState);

    this.dismiss();
  }

  public interface IBottomSheetDialogSortListener {
    void onConfirmed(Sort sortStatus);
  }
}
